/*
 * Shows a modal dropdown of groups anchored to a view, loads them on a background DictThread and
 * reports the chosen group to a GroupCallBack. show stores the title view and posts message 1, and
 * the handler then calls getData, which starts a DictThread with action 422 and the current type.
 * The result comes back as message 422: initList puts an "all" entry first, marks the current
 * group through changeData and copies the list into the inherited group data. A tap updates the
 * title, tells the callback, moves the check mark and closes the popup.
 */
package com.altavel.mwdao.tools.customWidget;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.actionbarsherlock.internal.widget.IcsListPopupWindow;
import com.altavel.mwdao.R;
import com.altavel.mwdao.common.RemwordApp;
import com.altavel.mwdao.tools.thread.DictThread;

import java.util.ArrayList;

import org.bson.BasicBSONObject;

public class DNPopupWindow extends GroupAbstract { 
	public static final String TAG = "DNPopupWindow";
	/**
	 * Uses the adapter inherited from GroupAbstract, so it shows the same groupList the parent
	 * fills.
	 */
	private IcsListPopupWindow pWindow;
	/**
	 * Sent with each load; it also picks the title for "all": 1 shows the dict string, 2 the note
	 * string.
	 */
	private int type = 0;
	/**
	 * Null is read as "all" the next time changeData runs.
	 */
	private String currentGroupid = null;
	private int currentPosition = 0;
	/**
	 * Only set by show, and groupOnItemClick writes to it, so show must run before any tap.
	 */
	private TextView title;
	
	private Activity context;
	private RemwordApp mainApp ;
	private GroupCallBack callBack;
	
	
	
	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	

	public String getCurrentGroupid() {
		return currentGroupid;
	}

	public void setCurrentGroupid(String currentGroupid) {
		this.currentGroupid = currentGroupid;
	}

	public DNPopupWindow(Activity context, RemwordApp mainApp ,GroupCallBack callBack) {
		super(context,mainApp);
		this.context = context;
		this.mainApp = mainApp;
		this.callBack = callBack;
		initPWindow();
	}

	private void initPWindow(){
		
		pWindow = new IcsListPopupWindow(getContext());
		// 190 dp is turned into pixels through mainApp.
		pWindow.setContentWidth(mainApp.dip2px(context, 190));
		pWindow.setModal(true);
		pWindow.setAdapter(getAdapter());
		pWindow.setOnItemClickListener(onItemClickListener);
	}
	
	private void initList(Object obj){
		if(obj != null ){
			ArrayList<BasicBSONObject> list = (ArrayList<BasicBSONObject>)obj;
			// Data is replaced only when more than one group arrives; two groups A and B become
			// three rows: all, A, B. A result of zero or one group keeps the rows already shown.
			if(list.size() > 1){
				BasicBSONObject item = new BasicBSONObject();
				item.append("group_id", "all");
				item.append("group_name", getContext().getString(R.string.groupall));
				list.add(0, item);
				changeData(list);
				notifyGroupListChanged(list);
			}
		}
	}

	private void changeData(ArrayList<BasicBSONObject> list){
		for (BasicBSONObject basicBSONObject : list) {
			if(currentGroupid == null ){
				currentGroupid = "all";
			}
			if(currentGroupid.equals(basicBSONObject.getString("group_id"))){
				basicBSONObject.append("isChecked", 1);
			}else{
				basicBSONObject.append("isChecked", 0);
			}
		}
	}
	
	@Override
	protected void groupOnItemClick(AdapterView<?> arg0, View arg1, int arg2,
			long arg3) {
		BasicBSONObject obj = getGroupList().get(arg2);
		String groupid = obj.getString("group_id");
		if("all".equals(groupid)){
			if(type == 1){
				title.setText(getContext().getString(R.string.dict));
			}else if(type == 2){
				title.setText(getContext().getString(R.string.note));
			}
		}else{
			title.setText(obj.getString("group_name"));
		}
		callBack.getGroupSubList(groupid,type);
		// The callback runs first, so inside it getCurrentGroupid still returns the previous
		// group.
		currentGroupid = obj.getString("group_id");
		changeData(getGroupList());
		getAdapter().notifyDataSetChanged();
		dismiss();
	}
	
	private Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			// Messages reaching an interrupted thread are dropped.
			if(Thread.currentThread().isInterrupted()){
				return;
			}
			switch (msg.what) {
				case 1:
					getData();
					break;
				case 422:
					getMainApp().mainLog(5, TAG, "case 422");
					initList(msg.obj);
					break;
			}
		}
	};
	
	public void show(TextView title,View view){
		if(pWindow != null){
			this.title = title;
			// Loading goes through the handler, so the popup first shows the current rows and they
			// are replaced when message 422 arrives.
			handler.sendEmptyMessage(1);
			pWindow.setAnchorView(view);
			pWindow.show();
		}
	}
	
	protected void getData() {
		DictThread dictThread = new DictThread(getMainApp(),handler);
		dictThread.dictAction = 422;
		dictThread.data.append("type", type);
		dictThread.start();
	}

	public boolean isShowing() {
		if (pWindow == null) {
			return false;
		}
		return pWindow.isShowing();
	}

	public void dismiss() {
		if (pWindow != null) {
			pWindow.dismiss();
		}
	}
	
	public interface GroupCallBack {
		void getGroupSubList(String groupid,int type);
	}
	
	

}
