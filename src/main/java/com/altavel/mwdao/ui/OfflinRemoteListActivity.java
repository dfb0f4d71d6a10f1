/*
 * Shows a list of offline packages fetched from a server, where the "curpos" extra picks
 * dictionaries (0), voice packs (1) or picture packs (2). onCreate posts message 1 to the handler,
 * which shows a progress dialog and starts an OfflineResourceThread with action 6. Message 2
 * carries the list and installs CloudDictAdapter for dictionaries or VoiceListAdapter otherwise.
 * Tapping a dictionary opens BookIntroduction; tapping another kind asks for confirmation, and
 * confirming starts action 5 whose success (message 51) stores the id and type on the app and
 * closes the screen. The fields list, id and selectData are shared by the handler, the item
 * listener and the dialog listener, all on the main thread.
 */
package com.altavel.mwdao.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.altavel.mwdao.R;
import com.altavel.mwdao.common.RemwordApp;
import com.altavel.mwdao.main.RemwordActionbarActivity;
import com.altavel.mwdao.tools.adapter.CloudDictAdapter;
import com.altavel.mwdao.tools.thread.OfflineResourceThread;
import com.altavel.mwdao.ui.dialog.ButtonDialog;
import com.altavel.mwdao.ui.dialog.ProgressBarDialog;

import java.util.ArrayList;

import org.bson.BasicBSONObject;

/**
 * <strong>联网获取离线词典，语音，图片数据列表</strong>
 * 
 * @see OfflineResourceThread
 * @see CloudDictAdapter
 */
public class OfflinRemoteListActivity extends RemwordActionbarActivity {

	private static final String TAG = OfflinRemoteListActivity.class
			.getSimpleName();

	/**
	 * Alias of the activity so the anonymous listeners and the handler can pass it as a Context or
	 * call finish on it.
	 */
	private OfflinRemoteListActivity context = this;

	private ActionBar actionbar;
	
	private ListView listView;

	/**
	 * id holds the "id" of the last tapped row; ids holds the "listids" extra, the ids a
	 * non-dictionary row is refused for.
	 */
	private String id = null;
	private String[] ids = null;

	private RemwordApp mainApp = null;

	private ArrayList<BasicBSONObject> list;

	private LayoutInflater inflater;

	private VoiceListAdapter mAdapter;

	/**
	 * Set only when a tap is accepted and cleared on cancel or a refused tap; both the confirm
	 * button and case 51 check it for null before acting.
	 */
	private BasicBSONObject selectData = null;

	/**
	 * Chooses the title, the adapter and the tap behaviour; values other than 0, 1 and 2 get no
	 * title and use VoiceListAdapter without a count line.
	 */
	private int offlineType = 0;

	private CloudDictAdapter dictAdapter = null;

	private Intent intent;

	/**
	 * Built with the no-argument constructor while the activity is created, so messages from the
	 * worker threads are handled on the main thread, where touching views and dialogs is allowed.
	 */
	Handler handler = new Handler() {

		// 服务器返回数据
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			if (!Thread.currentThread().isInterrupted()) {
				switch (msg.what) {
				case 1:
					mDialog.show();
					// A new thread is made for each request; action 6 is the one used to load the
					// list.
					OfflineResourceThread vThread = new OfflineResourceThread(handler, mainApp,offlineType);
					vThread.voiceAction = 6;
					vThread.start();
					break;
				case 2: // 离线资源线程回调句柄
					// Only a non-null list replaces the adapter and hides the progress dialog.
					if (msg.obj != null) {
						list = (ArrayList<BasicBSONObject>) msg.obj;
						if (offlineType == 0) {
							dictAdapter = new CloudDictAdapter(list, context, inflater, listView, mainApp);
							listView.setAdapter(dictAdapter);
						} else {
							mAdapter = new VoiceListAdapter(offlineType);
							listView.setAdapter(mAdapter);
						}
						mDialog.hide();
					}
					break;
				// 更新本地数据
				case 51:
					// arg2 above zero counts as success; the app fields are set before finish so
					// the screen that follows can read the chosen id and type.
					if (msg.arg2 > 0) {
						DisplayToast(getResources().getString(R.string.success));
						if ( selectData == null ){
							mainApp.mainLog(5, TAG, "case 51--> selectData is null");
							break;
						}
						mainApp.download_Resourceid = id;
						mainApp.downloadFlag = offlineType;
						finish();
					} else {
						DisplayToast(getResources().getString(R.string.operateFalse));
					}
					break;

				case 0:
					// Only arg2 == -2 is handled here: the progress dialog is hidden and msg.obj
					// is shown as text, so a null obj appears as "null".
					if (msg != null && msg.arg2 == -2) {
						if (mDialog != null) {
							if (mDialog.isShowing()) {
								mDialog.hide();
							}
						}
						DisplayToast(msg.obj + "");
					}
					break;
				// Sent by the item listener when a voice pack has a count of 0.
				case -100:
					DisplayToast("error");
					break;
				default:
					break;
				}
			}
		}
	};

	private ProgressBarDialog mDialog;
	private Thread.UncaughtExceptionHandler previousExceptionHandler = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		mainApp = (RemwordApp) this.getApplication();
		setTheme(mainApp.THEME);
		getWindow().setBackgroundDrawableResource(mainApp.isLight? R.color.Light : R.color.Dark);
		super.onCreate(savedInstanceState);
		// Installed here and the previous one restored in onDestroy, so it only covers this screen's lifetime.
		previousExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(new com.altavel.mwdao.catchexception.UncaughtExceptionHandler(this));
		setContentView(R.layout.rf_voice_list);

		actionbar = getSupportActionBar();
		actionbar.setLogo(R.drawable.remword4);
		actionbar.setDisplayHomeAsUpEnabled(true);
		
		listView = (ListView) findViewById(R.id.rf_voice_download_list);
		listView.setOnItemClickListener(onItemClickListener);
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		intent = getIntent();
		// Defaulting to an empty array keeps the duplicate loop in the item listener from failing
		// when the extra is absent.
		ids = intent.getStringArrayExtra("listids");
		if (ids == null) {
			ids = new String[0];
		}
		offlineType = intent.getIntExtra("curpos", 0);
		switch (offlineType) {
		case 0:
			actionbar.setTitle(getResources().getString(R.string.netdictspacket));
			break;
		case 1:
			actionbar.setTitle(getResources().getString(R.string.netvoicepacket));
			break;
		case 2:
			actionbar.setTitle(getResources().getString(R.string.netpicpacket));
			break;
		default:
			break;
		}
		
		mDialog = new ProgressBarDialog(context);
		mDialog.setMessage(getResources().getString(R.string.dialogmsg1));
		mDialog.setCancelable(true);

		// Both buttons of this dialog share the onClick listener, which tells them apart by view
		// id.
		mDialog2 = new ButtonDialog(context);

		mDialog2.setTitle(getResources().getString(R.string.dialogtitle));
		mDialog2.setContent("是否添加到本地?");
		mDialog2.setConfirm(getResources().getString(R.string.YES), onClick);
		mDialog2.setCancel(getResources().getString(R.string.NO), onClick);

		// Loading goes through the handler, so the dialog is shown and the thread started after
		// onCreate has returned.
		handler.sendEmptyMessage(1);
	}

	private void DisplayToast(String str) {
		mainApp.getToast(str).show();
	}

	AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
				long arg3) {
			// arg2 is the row position, used directly as an index into list, which is already set
			// whenever an adapter exists.
			id = list.get(arg2).getString("id"); // 获取条目标识
			BasicBSONObject temp = list.get(arg2);

			switch (offlineType) {
			case 0:
				break;
			case 1:
				// A voice pack with no entries is rejected before any dialog appears.
				if (temp.getInt("count") == 0) {
					handler.sendEmptyMessage(-100);
					return;
				}
				break;
			case 2:
				break;

			default:
				break;
			}
			// flag stays true for dictionaries because the loop runs only when offlineType is not
			// 0. Example: ids {"a","b"} and a tap on "b" shows the toast, leaves flag false and
			// clears selectData.
			boolean flag = true;
			if (offlineType != 0) {
				for (String tempID : ids) {
					if (id.equals(tempID)) {
						DisplayToast(getResources().getString(R.string.Addvoice));
						flag = false;
						break;
					} else {
						flag = true;
					}
				}
			}

			if (flag) {
				selectData = temp;
				if (offlineType == 0) {
					// Dictionaries skip the confirmation dialog: the selected object is stored on
					// the app and its id and name go to BookIntroduction in a "dict_info" bundle
					// flagged ISFromOffline.
					mainApp.OfflineDictsObject = selectData;
					Intent intent = new Intent();
					Bundle bundle = new Bundle();
					bundle.putString("dict_id", temp.getString("id"));
					bundle.putString("name", temp.getString("name"));
					bundle.putString("useLimit", "part");
					bundle.putInt("type", 3);
					bundle.putString("publish", null);
					bundle.putBoolean("ISFromOffline", true);
					intent.putExtra("dict_info",bundle);
					intent.setClass(context, BookIntroduction.class);
					context.startActivity(intent);
				}else{
					mDialog2.show();
				}
			}else{
				selectData = null;
			}
		}
	};
	
	private ButtonDialog mDialog2;

	/**
	 * Reads the outer list directly, so a new adapter must be set whenever list is replaced.
	 */
	class VoiceListAdapter extends BaseAdapter {

		int OfflineType = 0;

		public VoiceListAdapter( int offlinetype ){
			this.OfflineType = offlinetype;
		}
		
		@Override
		public int getCount() {
			return list != null ? list.size() : 0;
		}

		@Override
		public Object getItem(int arg0) {
			// Item lookup is not used; the item listener indexes list itself.
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup arg2) {
			ViewHolder viewHolder = null;

			BasicBSONObject temp = list.get(position);
			
			// Missing keys are filled in on the shared objects, so later reads of "count", for
			// example by the item listener, find the default 0 instead of nothing.
			if(temp.getString("size") == null){
				temp.append("size", "");
			}
			if(temp.get("count") == null){
				temp.append("count", 0);
			}
			if(temp.getString("url") == null){
				temp.append("url", "");
			}
			
			// Rows are recycled through the ViewHolder tag; text colours follow the theme and are
			// set only when a row is first inflated.
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = inflater.inflate(R.layout.rf_voice_download_list_item, null);
				viewHolder.title = (TextView) convertView.findViewById(R.id.rf_voice_download_item_name);
				viewHolder.count = (TextView) convertView.findViewById(R.id.rf_voice_download_count);
				viewHolder.size = (TextView) convertView.findViewById(R.id.rf_voice_download_size);
				viewHolder.title
						.setTextColor(getResources()
								.getColorStateList(
										mainApp.isLight ? R.drawable.rf_listview_item_text_title_status
												: R.drawable.rf_listview_item_text_title_status_dark));
				viewHolder.count.setTextColor(getResources()
						.getColorStateList(mainApp.isLight? R.drawable.rf_listview_item_text_info_status
										: R.drawable.rf_listview_item_text_info_status_dark));
				viewHolder.size
						.setTextColor(getResources()
								.getColorStateList(
										mainApp.isLight ? R.drawable.rf_listview_item_text_info_status
												: R.drawable.rf_listview_item_text_info_status_dark));
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			viewHolder.title.setText(temp.getString("name"));
			if (OfflineType == 1) {
				viewHolder.count.setText(getResources().getString(R.string.voiceCount) + temp.getInt("count"));
			} else if (OfflineType == 2) {
				viewHolder.count.setText(getResources().getString(R.string.picCount) + temp.getInt("count"));
			}
			viewHolder.size.setText(getResources().getString(R.string.filesize) + temp.getString("size"));
			return convertView;
		}
	}

	static class ViewHolder {
		TextView title, count, size;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dialogs are dismissed so no window stays attached to the finished activity, then the
		// exception handler saved in onCreate is put back.
		if (mDialog != null) {
			mDialog.dismiss();
		}
		if (mDialog2 != null) {
			mDialog2.dismiss();
		}
		Thread.setDefaultUncaughtExceptionHandler(previousExceptionHandler);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// The Up arrow simply closes the screen; the super call still runs afterwards.
			context.finish();
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	private View.OnClickListener onClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			// Any view other than the confirm button counts as cancel and clears selectData.
			if (v.getId() == mDialog2.confirm.getId()) {
				if ( selectData == null ){
					mainApp.mainLog(5, TAG, "onClick--> selectData = null");
					mDialog2.hide();
					return;
				}
				// The selected object goes to the thread under the "voice" key; case 51 in the
				// handler processes the local-update result.
				OfflineResourceThread vThread = new OfflineResourceThread(handler, mainApp, offlineType);
				vThread.voiceAction = 5;
				vThread.data.append("voice", selectData);
				vThread.start();
			} else {
				selectData = null;
			}
			// Reached after both confirm and cancel; only the null-selection path hides the dialog
			// earlier and returns.
			mDialog2.hide();
		}
	};
}
