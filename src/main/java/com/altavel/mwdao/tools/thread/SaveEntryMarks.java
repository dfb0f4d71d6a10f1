/*
 * Adds or replaces a bookmark in a dictionary's server-side bookmark list. The constructor posts
 * message 1 to this object's own Handler, which starts a DictThread fetch (action 22). The reply
 * (what 22) either opens a naming dialog when addmarks is 1 or saves straight away. Saving merges
 * mainApp.marksObject into stackLists and sends the whole list back with DictThread action 21; the
 * reply (what 15) shows a toast and hands the list to the optional callback. Everything after
 * construction runs through the Handler, so the object must be built on a thread with a Looper.
 */
package com.altavel.mwdao.tools.thread;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.altavel.mwdao.R;
import com.altavel.mwdao.common.RemwordApp;
import com.altavel.mwdao.ui.dialog.ButtonDialog;

import java.util.ArrayList;

import org.bson.BasicBSONObject;

/**
 * 用于保存用户的书签到服务器端
 * */
public class SaveEntryMarks {
	private RemwordApp mainApp = null;
	private Activity activity = null;
	/**
	 * A fetched list that already holds 21 or more entries blocks adding, so this path keeps the
	 * list at no more than 21 entries.
	 */
	private int bookmarkLimit = 20; //最大的书签数
	private String dict_id = null;
	private EditText learnPlanEdit = null;
	private LayoutInflater inflater = null;
	
	private ButtonDialog learnPlanDialog = null;
	private ArrayList<BasicBSONObject> stackLists = new ArrayList<BasicBSONObject>();
	private int addmarks;
	private marksCallback callBack =null;
	
	/**
	 * 获取服务器上的书签后保存书签
	 */
	public SaveEntryMarks(String dict_id , RemwordApp mainApp , Activity activity,int addmarks) {
		this.dict_id = dict_id;
		this.mainApp = mainApp;
		this.activity = activity;
		this.addmarks =addmarks;
		inflater = activity.getLayoutInflater();
		// handler is a field initializer, so it already exists at this point. The message is
		// handled later on the Looper, after the five-argument constructor has also set callBack.
		handler.sendEmptyMessage(1);
	}
	
	/**
	 * 保存书签并自定义名称
	 */
	public SaveEntryMarks(String dict_id , RemwordApp mainApp , Activity activity,int addmarks, marksCallback callbacl) {
		this(dict_id, mainApp, activity, addmarks);
		this.callBack = callbacl;
	}
	
	private void initInputDialog (){
		View learn_plan_view = inflater.inflate(R.layout.rf_dict_learn_plan, null);
		//只是为了隐藏掉TEXT
		TextView tempTextView = (TextView) learn_plan_view.findViewById(R.id.rf_dict_setting_learn_plan_text);
		tempTextView.setVisibility(View.GONE);
		learnPlanEdit = (EditText) learn_plan_view.findViewById(R.id.rf_dict_setting_learn_plan_edittext);
		learnPlanEdit.setInputType(InputType.TYPE_CLASS_TEXT);
		learnPlanEdit.setSelectAllOnFocus(true);
		// Prefills the edit field with the current marks_name, which the user can keep or
		// overwrite.
		learnPlanEdit.setText(mainApp.marksObject.getString("marks_name") + "");
			
		learnPlanDialog = new ButtonDialog(activity);
		learnPlanDialog.setView(learn_plan_view);
		learnPlanDialog.setTitle("书签添加");
		learnPlanDialog.setConfirm("确定", onClickListener);
		learnPlanDialog.setCancel("取消", onClickListener);
		learnPlanDialog.show();
	}
	
	View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Only the confirm button saves, and an empty field keeps the old marks_name; both
			// buttons close the dialog.
			if (v.getId() == learnPlanDialog.confirm.getId()) {
				if (!TextUtils.isEmpty(learnPlanEdit.getText())) {
                 mainApp.marksObject.append("marks_name", learnPlanEdit.getText()+"");
				}
				saveBookmarksthread();
			}
			learnPlanDialog.dismiss();
		}
	};
	
	public void saveBookmarksthread(){
		// An empty or missing fetched list is replaced by a new one holding only marksObject. A
		// non-empty list whose first entry lacks "stack" is sent unchanged.
		if (stackLists!=null&&stackLists.size()>0) {
			if (stackLists.get(0).containsField("stack")) {
				// An entry at index 0 whose addmarks is 0 acts as a single reused slot: a named
				// add goes in after it, while an addmarks 0 save replaces it. For example, [slot,
				// A] becomes [slot, new, A] with addmarks 1, and [new, A] with addmarks 0.
				if (addmarks == 1) {
					if (stackLists.size() >= bookmarkLimit+1) {
						String str = activity.getResources().getString(R.string.MarkNumlimit);
						str = str.replace("[0]", bookmarkLimit + "");
						mainApp.getToast(str).show();
						return;
					} else {
						if (stackLists.get(0).getInt("addmarks") == 0){
							stackLists.add(1, mainApp.marksObject);					
						}else{
							stackLists.add(0, mainApp.marksObject);
						}
					}
				}else if(addmarks == 0){
					if (stackLists.get(0).getInt("addmarks") == 0){
						stackLists.remove(0);					
					}
					stackLists.add(0, mainApp.marksObject);
				}

			}
		}else{
			stackLists = new ArrayList<BasicBSONObject>();
			stackLists.add(mainApp.marksObject);
		}
			
		// The merged list is sent as "readpos" for this dict_id, and this same handler receives
		// the result as what 15.
		DictThread entryThread = new DictThread(mainApp , handler);
		entryThread.dictAction = 21;
		entryThread.data.append("dict_id", dict_id);
		entryThread.data.append("key_action", "readpos");
		entryThread.data.append("readpos", stackLists);
		entryThread.start();
	}
	
	 public interface marksCallback{
		  void  reSetMarksBack(ArrayList<BasicBSONObject> objlist);
		  
	 }
	
	/**
	 * Created without a Looper argument, so it binds to the constructing thread's Looper; both
	 * DictThreads post back here.
	 */
	Handler handler =new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if(!Thread.currentThread().isInterrupted()){
				switch (msg.what) {
				case 15:
					// Only named additions report success; addmarks 0 saves finish silently.
					if (addmarks == 1){
						mainApp.getToast("书签添加成功").show();
						if (callBack!=null) {
							callBack.reSetMarksBack(stackLists);
						}
					}
					break;
				case 1: //开始保存书签
					getDictSettings(dict_id);
					break;
				case 22: //获取书签
					if (msg.obj != null) {//判断是否有书签
					BasicBSONObject bb = (BasicBSONObject) msg.obj;	
					// Unchecked cast of the server's "readpos"; a missing field leaves stackLists
					// null, which saveBookmarksthread treats like an empty list.
					stackLists = (ArrayList<BasicBSONObject>) bb.get("readpos");	
				if (addmarks == 1){
					initInputDialog();
				}else{
					saveBookmarksthread();
				}
			}
			break;
		}
			}
		}
	};
	
	/**
	 * 获取服务器上面的书签
	 * */
	private void getDictSettings(String dict_id){
		DictThread mThread = new DictThread(mainApp, handler);
		mThread.dictAction = 22;
		mThread.data.append("dict_id", dict_id);
		mThread.start();
	}
	
}
