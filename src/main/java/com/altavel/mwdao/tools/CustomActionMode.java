/*
 * Drives a contextual action bar for a long-pressed list row and turns each menu button into a
 * Message for the screen's Handler. setData must run first. It stores the row's BSON object, whose
 * "position" field highlights the row in the adapter. SetHandlerOpt fills three slots that map
 * menu ids 1–3 to a Message what value and a do_what value, and style picks which buttons exist.
 * On a click the stored object gets do_what and travels as msg.obj. When the mode closes, the
 * highlight is cleared and the optional long-press callback is reset.
 */
package com.altavel.mwdao.tools;

import android.os.Handler;
import android.os.Message;

import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.altavel.mwdao.R;
import com.altavel.mwdao.common.RemwordApp;
import com.altavel.mwdao.tools.adapter.MBaseAdapter;

import org.bson.BasicBSONObject;

public class CustomActionMode implements ActionMode.Callback {
	/**
	 * Selects the button set. 1 shows delete only, 2 adds move up and move down, and 3 adds forget
	 * and share. Any other value leaves the menu empty.
	 */
	private int style;

	private Message message;
	private MBaseAdapter mAdapter;
	private RemwordApp context;
	private Handler mHandler;
	private BasicBSONObject object;
	/**
	 * Optional. When set, onDestroyActionMode clears its long-click flag.
	 */
	private longItemCallback longItemback = null;
	
	/**
	 * Slot n answers menu id n. The value -10 stays until SetHandlerOpt is called, so a click
	 * before then sends what -10 with do_what -10.
	 */
	private int HandlerOpt1 = -10, HandlerOpt2 = -10, HandlerOpt3 = -10;
	private int dowhatOpt1 = -10, dowhatOpt2 = -10, dowhatOpt3 = -10;

	public CustomActionMode(int style, MBaseAdapter mAdapter, Handler mainHandler, RemwordApp context) {
		this.mAdapter = mAdapter;
		this.mHandler = mainHandler;
		this.style = style;
		this.context = context;
	}
	
	public CustomActionMode(int style, MBaseAdapter mAdapter, Handler mainHandler, RemwordApp context,longItemCallback llhack) {
		this(style, mAdapter,mainHandler,context);
		this.longItemback = llhack;
	}

	@Override
	public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
		// Reads object, so setData must already have been called. The highlight is applied again
		// without a refresh, because setData has already refreshed.
		mAdapter.setPressedItem(object.getInt("position"));
		// Item ids 1–3 are reused across styles, so onActionItemClicked maps by id, not by
		// meaning. In style 3, id 2 is forget; in style 2, it is move up.
		if (style == 1) {
			// Each icon follows context.isLight, choosing the light or the dark drawable.
			menu.add(Menu.NONE, 1, Menu.NONE, "删除")
					.setIcon(context.isLight?R.drawable.content_discard_light:R.drawable.content_discard_dark)
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		} else if (style == 2) {
			menu.add(Menu.NONE, 1, Menu.NONE, "删除")
					.setIcon(context.isLight?R.drawable.content_discard_light:R.drawable.content_discard_dark)
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			menu.add(Menu.NONE, 2, Menu.NONE, "上移")
					.setIcon(context.isLight?R.drawable.rf_dict_pack_move_up:R.drawable.rf_dict_pack_move_up_dark)
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			menu.add(Menu.NONE, 3, Menu.NONE, "下移")
					.setIcon(context.isLight?R.drawable.rf_dict_pack_move_down:R.drawable.rf_dict_pack_move_down_dark)
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		} else if (style == 3) {
			menu.add(Menu.NONE, 1, Menu.NONE, "删除")
					.setIcon(context.isLight?R.drawable.content_discard_light:R.drawable.content_discard_dark)
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			menu.add(Menu.NONE, 2, Menu.NONE, "忘记")
					.setIcon(context.isLight?R.drawable.abs_forget_light:R.drawable.abs_forget_dark)
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			menu.add(Menu.NONE, 3, Menu.NONE, "分享")
					.setIcon(context.isLight?R.drawable.abs_social_share_light:R.drawable.abs_social_share_dark)
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		}
		return true;
	}

	@Override
	public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
		// false tells the framework the menu was not changed, so nothing is rebuilt here.
		return false;
	}

	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		// The Message is obtained from mHandler, so sendToTarget delivers it on that handler's
		// thread.
		message = mHandler.obtainMessage();
		switch (item.getItemId()) {
		case 1:
			message.what = HandlerOpt1;
			// The stored object is the caller's own instance and is changed in place. Example:
			// after SetHandlerOpt(5,6,7,1,2,3), pressing id 2 sends what 6 with do_what 2.
			object.append("do_what", dowhatOpt1);
			break;
		case 2:
			message.what = HandlerOpt2;
			object.append("do_what", dowhatOpt2);
			break;
		case 3:
			message.what = HandlerOpt3;
			object.append("do_what", dowhatOpt3);
			break;
		}
		message.obj = object;
		message.sendToTarget();
		// The mode is not finished here, so it stays open after the message is sent.
		return true;
	}

	@Override
	public void onDestroyActionMode(ActionMode actionMode) {
		// -1 matches no row, so the highlight disappears after the refresh.
		mAdapter.setPressedItem(-1);
		mAdapter.notifyDataSetChanged();
		if (longItemback!=null) {
			longItemback.setCliclLongFlag(false);
		}
	}

	/**
	 * Takes the three what values for ids 1–3 first, then the three do_what values for the same
	 * ids.
	 */
	public void SetHandlerOpt(int hopt1, int hopt2, int hopt3, int dowhat1, int dowhat2, int dowhat3) {
		HandlerOpt1 = hopt1;
		HandlerOpt2 = hopt2;
		HandlerOpt3 = hopt3;
		dowhatOpt1 = dowhat1;
		dowhatOpt2 = dowhat2;
		dowhatOpt3 = dowhat3;
	}

	/**
	 * Keeps a reference to pobject, not a copy. The object must hold an int "position" field.
	 */
	public void setData(BasicBSONObject pobject) {
		this.object = pobject;
		mAdapter.setPressedItem(pobject.getInt("position"));
		mAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Lets the list owner learn that the long-press action mode has ended.
	 */
	public interface longItemCallback {
		public void setCliclLongFlag(boolean cliclLong);
	}
	
}
