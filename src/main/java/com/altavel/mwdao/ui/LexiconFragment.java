/*
 * Shows the user's local dictionaries in a list and drives their download and update from the same
 * screen. Work runs on DictThread and DownDictThread background threads, and every result comes
 * back as a numbered message to bookListHandler, which updates the list and the progress rows on
 * the UI thread. The list in localList and the static DownDictRecord.localVector must stay in the
 * same order, so that indexOf(id) on the vector gives the row of a dictionary. Dialog
 * confirmations branch on dialogState. Long-press opens a CustomActionMode that calls back into
 * move, delete and dealDelete. Each change to updateComplete is followed by
 * activity.reSetOptionMenu() so the menu matches it.
 */
package com.altavel.mwdao.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.ActionMode;
import com.altavel.mwdao.R;
import com.altavel.mwdao.bean.CData;
import com.altavel.mwdao.bean.Dict;
import com.altavel.mwdao.common.RemwordApp;
import com.altavel.mwdao.reminterface.DictInterface;
import com.altavel.mwdao.tools.CustomActionMode;
import com.altavel.mwdao.tools.LoadImageAysnc;
import com.altavel.mwdao.tools.adapter.LocalDictAdapter;
import com.altavel.mwdao.tools.handler.DictHandler;
import com.altavel.mwdao.tools.thread.DictThread;
import com.altavel.mwdao.tools.thread.DownDictRecord;
import com.altavel.mwdao.tools.thread.DownDictThread;
import com.altavel.mwdao.ui.dialog.ButtonDialog;

import java.text.DecimalFormat;
import java.util.ArrayList;

import org.bson.BSON;
import org.bson.BasicBSONObject;
import org.bson.types.BasicBSONList;

/**
 * 本地词典列表
 */
@SuppressWarnings({ "deprecation", "serial" })

public class LexiconFragment extends SherlockFragment implements DictInterface,CustomActionMode.longItemCallback{
	
	/**
	 * 设置主题模式
	 */
	public static int THEME = R.style.Theme_Sherlock;

	private final String TAG = "LexiconFragment";
	
	//activity接口
	private MainInterface activity;
	
	//本地词典列表控件
	private ListView bookListView = null;
	// Built over the same localList instance, so case 17 and dealDelete change the list in place
	// and then only need notifyDataSetChanged.
	public LocalDictAdapter mAdapter = null;
	private LayoutInflater inflater = null;
	
	//添加词典
	private LinearLayout lexiconPromptAdddict = null;
	
	//全局类
	public RemwordApp mainApp = null;
	
	// Replaced by each new request; it only ever refers to the most recently started DictThread.
	private DictThread mThread = null;
	private ArrayList<Dict> localList = null;
	private ActionMode mMode = null;
	private CustomActionMode custommode = null;
	// True only when onCreate already started the startup check (action 7), so onResume does not
	// start a second request; case 17 clears it after the first list result arrives.
	private boolean auto_checkdict = false;
	
	private LoadImageAysnc loadImageAysnc = null;
	
	//下载图标等待（Loading of icon）
	private RelativeLayout progressbar = null;
	
	/**
	 * updateComplete是否完成词典更新，变化后通过reSetOptionMenu刷新菜单项。
	 * true: 已完成词典更新
	 * false: 没有完成词典更新
	 */
	public boolean updateComplete = true;

	//重复下载或更新时，脏数据刷新UI相关变量
	private ImageView dict_marks = null;
	private RelativeLayout book_layout_one = null;
	private RelativeLayout book_layout_two = null;
	private ProgressBar dict_download_progressBar = null;
	private TextView dict_download_status = null;
	private TextView download_progress = null;
	private DecimalFormat dcmFmt = new DecimalFormat("0.00");
	
	//提示框
	private ButtonDialog bDialog = null;
	// 1 = confirm updating the renewable dictionaries list, 2 = confirm downloading one Dict, 3 =
	// confirm cancelling a running DownDictThread; the dialog data holds the matching object for
	// each state.
	private int dialogState = 0;
	
	//词典句柄
	public DictHandler dHandler = null;
	// Handed to DictHandler so that handler can call back into this fragment through
	// DictInterface.
	public DictInterface context = this;
	
	//广告位
	ImageView adpositon1 = null;
	ImageView adpositon2 = null;
	// Row index of the long-pressed dictionary; getSortList and move read and shift it.
	private int SelectPos = 0;
	private String SelectNoteid = "";
	// Lets move run once, then blocks further moves until a list result (case 17 while
	// long-pressed, or case 0) sets it back to true.
	private boolean selectflag = true;
	// True while the long-press action mode is open; case 17 then reapplies the selection to the
	// reloaded list.
	private boolean clickLongflag = false;

	// Download threads outlive the fragment, so on each resume every non-import thread (isimport
	// != 1) is pointed at this instance's bookListHandler. Any recorded thread, import or not,
	// marks updates as still running.
	private void resetHandler() {
		Log.e("DownDictRecord.threads", DownDictRecord.threads.toString());
		if(DownDictRecord.threads != null && DownDictRecord.threads.size()>0){
			for(DownDictThread thread : DownDictRecord.threads) {
				//在更新时，因为用的是本次的handler，所以在返回的时候，就会丢失handler，因此，在此处需要重新关联handler
				if (thread.data.isimport != 1) {
					thread.SetHandler(bookListHandler);
				}
			}
			updateComplete = false;
			activity.reSetOptionMenu();
		}else{
			updateComplete = true;
			activity.reSetOptionMenu();
		}
	}
	
	//初始化提示框
	private void initDialog(){
		// Both buttons share onClickListener, which tells them apart by comparing the clicked view
		// id with bDialog.confirm and bDialog.cancel.
		bDialog = new ButtonDialog(activity);
		bDialog.setTitle(activity.getResources().getString(R.string.dialogtitle));
		bDialog.setCancel(activity.getResources().getString(R.string.cancel), onClickListener);
		bDialog.setConfirm(activity.getResources().getString(R.string.confirm), onClickListener);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The host activity must implement MainInterface, otherwise this cast throws
		// ClassCastException.
		activity = (MainInterface) getActivity();
		mainApp = activity.mainApp;
		loadImageAysnc = new LoadImageAysnc(mainApp);
		localList = new ArrayList<Dict>();
		
		//自动检查更新时，更新词典的线程在此处启动
		Object object = mainApp.DefaultSetting.get("auto_checkdict");
		mainApp.mainLog(5, TAG, "auto_checkdict: " + object);
		if (mainApp.DefaultSetting != null) {
			// The last used group is restored from the "dictlastid" setting, falling back to
			// "all".
			groupid = mainApp.DefaultSetting.getString("dictlastid")==null?"all":mainApp.DefaultSetting.getString("dictlastid");
		}
		// The setting is parsed as text, so a non-numeric value throws NumberFormatException; only
		// the value 1, outside dark mode, starts the startup check here.
		if (object != null && Integer.parseInt("" + object) == 1 && !activity.darkflag) {
			auto_checkdict = true;

			mThread =new DictThread(mainApp,bookListHandler);
			mThread.dictAction = 7;
			mThread.data.append("flag", "onCreate");
			mThread.data.append("groupid", groupid);
			mThread.start();
		}
		
		//词典
		dHandler = new DictHandler(context,mainApp);
		//初始化提示框
		initDialog();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Runs after onCreateView, which is where bookListView is assigned.
		bookListView.setSelection(-1);
		mainApp.IsMayClosed = false;
		// When onCreate did not start a request, message 13 runs a network-checked action 7 if
		// mainApp.IsAutoChkdicted is set; otherwise message 1 loads the plain list.
		if (!auto_checkdict) {
			if(mainApp.IsAutoChkdicted){
				bookListHandler.sendEmptyMessage(13);
			}else{
				bookListHandler.sendEmptyMessage(1);
			}
		}
		resetHandler();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mainApp.mainLog(5, TAG, "--------------onCreateView--------------");
		this.inflater = inflater;
		// Inflated without a parent; the fragment framework attaches the returned view itself.
		contentView = inflater.inflate(R.layout.rf_local_lexicon, null);
		bookListView = (ListView) contentView.findViewById(R.id.rf_book_list_view);
		
		//下载图标等待或者其他的操作提示（notice）
		progressbar = (RelativeLayout) contentView.findViewById(R.id.rf_cloud_dict_progressbar1);

		bookListView.setOnItemClickListener(this.onItemClickListener);
		bookListView.setLongClickable(true);
		bookListView.setOnItemLongClickListener(this.itemLongClick);
		
		//广告
		adpositon1 = (ImageView) contentView.findViewById(R.id.rf_lexicon_topadshow);
		adpositon2 = (ImageView) contentView.findViewById(R.id.rf_lexicon_bottomadshow);
		mainApp.Ad(activity,adpositon1, 0);
		mainApp.Ad(activity,adpositon2, 1);
		
		//添加指导提示
		lexiconPromptAdddict = (LinearLayout) contentView.findViewById(R.id.rf_lexicon_prompt_adddict);
		if(mainApp.isLight==true){
			lexiconPromptAdddict.setBackgroundResource(R.drawable.rf_lexicon_adddict_prompt);
		}else{
			lexiconPromptAdddict.setBackgroundResource(R.drawable.rf_lexicon_adddict_prompt_dark);
		}
		
		//设置绑定数据
		mAdapter = new LocalDictAdapter(localList, bookListView, activity);
		bookListView.setAdapter(mAdapter);
		//Handler的指向刷新
		custommode = new CustomActionMode(2, mAdapter, dHandler,mainApp,this);
		// Must come after mAdapter and dHandler exist, since both are passed to CustomActionMode.
		custommode.SetHandlerOpt(1,2,3, -10, -10, -10);
		
		return contentView;
	}
	
	/**
	 *检查是否还有下载的词典 
	 */
	private void checkDownDictThreadSize() {
		// Only non-import threads count. When none remain, the pause flag is cleared and updates
		// are marked complete; otherwise nothing changes.
		ArrayList<DownDictThread> downThread = new ArrayList<DownDictThread>();
		for(DownDictThread thread : DownDictRecord.threads){
			if (thread.data.isimport != 1) {
				downThread.add(thread);
			}
		}

		if (downThread.size() == 0) {
			DownDictRecord.allBreak = false;
			updateComplete = true;
			activity.reSetOptionMenu();
		}
	}
	
	/**
	 * 将长按选中的词典信息交给CustomActionMode保存
	 */
	private void setLongItemPosition(){
		// delete() reads back the same three keys "id", "position" and "groupid" from its message
		// object.
		BasicBSONObject object = new BasicBSONObject();
		object.append("id", SelectNoteid);
		object.append("position", SelectPos);
		object.append("groupid", groupid);
		custommode.setData(object);
	}
	//提示框
	private void DisplayToast(String msg) {
		mainApp.getToast(msg).show();
	}

	/**
	 * 存储当前组里所存在的词典
	 */
	private void refreshVector() {
		// Clears localVector and refills it in localList order, so that indexOf(id) is again the
		// row index after a row is removed.
		if (DownDictRecord.localVector != null) DownDictRecord.localVector.removeAll(DownDictRecord.localVector);
		for (Dict tempDict : localList) DownDictRecord.localVector.add(tempDict.id);
		mainApp.mainLog(5, TAG, DownDictRecord.localVector.toString());
	}
	
	/**
	 *取消词典的下载或者更新
	 *@param thread DownDictThread下载。相应的词典数据
	 */
	private void cancelDownOrImport(DownDictThread thread) {
		// Step 2 asks to cancel an import, step 1 asks to pause, any other step asks to cancel the
		// download. The dialog is shown only when the data has local storage (hava_save), though
		// dialogState is set in either case.
		dialogState = 3;
		if(thread.data.step == 2){
			bDialog.setContent(activity.getResources().getString(R.string.iscancel_import));
		}else if(thread.data.step == 1){
			bDialog.setContent(activity.getResources().getString(R.string.pauseDownload));
		}else{
			bDialog.setContent(activity.getResources().getString(R.string.iscancel_download));
		}
		bDialog.setData(thread.data);
		
		//本地有存储时才弹出提示框
		if(thread.data.hava_save){
			bDialog.show();
		}
	}
		
	/**
	 * 利用可视化的position来刷新
	 * @param data 下载或更新的数据
	 * @param mIndex 词典在列表中的位置
	 */
	private void RefreshUI(CData data,int mIndex){
		// Converts an adapter position to a child index: with mIndex 7 and first visible row 5,
		// child 2 is updated. Off-screen rows give null and are left for the adapter to draw
		// later, and a negative mIndex (id not in the list) is ignored.
		int first = bookListView.getFirstVisiblePosition();
		if(mIndex >= 0){
			View convertView = bookListView.getChildAt(mIndex-first);
			if(convertView != null){
				dict_marks = (ImageView) convertView.findViewById(R.id.rf_download_update_mark);
				book_layout_one = (RelativeLayout) convertView.findViewById(R.id.layout_two_one2_1);
				book_layout_two = (RelativeLayout) convertView.findViewById(R.id.layout_two_two2_2);
				dict_download_progressBar = (ProgressBar) convertView.findViewById(R.id.rf_dict_download_progress); 
				dict_download_status = (TextView) convertView.findViewById(R.id.rf_dict_download_status); 
				download_progress = (TextView) convertView.findViewById(R.id.rf_dict_loading_progress_text);

				
				// Only steps above 0 switch the row to its progress layout; step 0 leaves the row
				// as it is.
				if(data.step > 0){
					dict_marks.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.rf_download_pause));
					dict_download_progressBar.setIndeterminate(false);
					dict_download_progressBar.setMax(data.total);
					dict_download_progressBar.setProgress(data.current);
					dict_download_status.setText(data.text_status);
					download_progress.setText(data.down_progress_text);
					book_layout_one.setVisibility(View.GONE);
					book_layout_two.setVisibility(View.VISIBLE);
				}
			}
		}
	}
	// A null list returns an empty list and leaves localVector untouched. Otherwise localVector is
	// rebuilt in the same order as the returned list, keeping ids and rows aligned.
	public ArrayList<Dict> getLocalLexiconList(BasicBSONList list){
		if (list == null) return new ArrayList<Dict>();
		if (DownDictRecord.localVector != null) DownDictRecord.localVector.removeAll(DownDictRecord.localVector);
		ArrayList<Dict> tempLocalList = new ArrayList<Dict>();
		
		 int size=list.size();
		 for(int i=0;i<size;i++){
		     BasicBSONObject temp = (BasicBSONObject) list.get(i);
			 Dict mDict = new Dict();
			 DownDictRecord.localVector.add(temp.getString("id"));
			 structureDict(mDict, temp, i);
			 tempLocalList.add(mDict);
		 }
		 return tempLocalList;
	}
	/**
	 * 
	 * @param mDict
	 * @param temp
	 * @param i 排序的值
	 */
	public void structureDict(Dict mDict,BasicBSONObject temp,int i){
		 mDict.id = temp.getString("id");
		 mDict.name = temp.getString("name");
		 mDict.desc = temp.getString("desc");
		 mDict.size = temp.getString("size");
		 mDict.count = temp.getInt("count");
		 if(temp.containsField("private"))
			 	mDict.privates = temp.getInt("private");
		 if(temp.containsField("order"))
			 mDict.order = temp.getInt("order");
		 mDict.total_count = temp.getInt("total_count");
		 mDict.read_count = temp.getInt("read_count");
		 mDict.voice = temp.getInt("voice", 0);
		 if(temp.get("progress")!=null){
			 mDict.progress = temp.getDouble("progress");
		 }
		 
		 if(temp.getString("user")!=null){
			 mDict.user = temp.getString("user");
		 }else{
			 mDict.user = "";
		 }
		 
		 if(temp == null || "0000-00-00 00:00:00".equals(temp.getString("expire").trim())
				 ||  "".equals(temp.getString("expire").trim())){
			 mDict.expire = mainApp.getString(R.string.free_lifetime);
		 }else{
			 mDict.expire = temp.getString("expire").trim();
		 }
		 mDict.logo = temp.getString("logo");
		 mDict.logo_md5 = temp.getString("logo_md5");
	}
	
	//进入词条浏览
	public void getLocalEntryMode(Dict dict) {
		Bundle bundle = new Bundle();	
		Intent intent = new Intent();
		bundle.putString("dict_id", dict.id);
		bundle.putString("dict_name", dict.name);
		bundle.putString("desc", dict.desc);
		bundle.putString("expire", dict.expire);
		bundle.putInt("count", dict.count);
		bundle.putInt("total_count", dict.total_count);
		bundle.putInt("voice", dict.voice);
		bundle.putInt("currentState", 2);
		bundle.putInt("private", dict.privates);
		bundle.putInt("order", dict.order);
		intent.putExtra("dict_info", bundle);
		intent.setClass(activity, DictEntrys.class);
		startActivity(intent);
	}
	
	@Override
	public void onPause() {
		mainApp.mainLog(5, TAG, "------------onPause---------------");
		// Closing the action mode and clearing clickLongflag stops a later list load from
		// reapplying a stale selection.
		if(mMode != null){
			clickLongflag = false;
			mMode.finish();
		}
		super.onPause();
	}

	@Override
	public void onDestroy() {
		// The dialog is dismissed so it does not outlive the activity window.
		super.onDestroy();
		if (bDialog != null) {
			bDialog.dismiss();
		}
	}

	@Override
	public void notifyListView(Message message) {
		// The add-dictionary prompt shows only when there are fewer than 2 dictionaries in total
		// and at most 1 row; for example, total 1 and one row shows the prompt and hides the
		// bottom ad. The message argument is ignored.
		if(dictTotal < 2) {
			if (localList.size() > 1) {
				lexiconPromptAdddict.setVisibility(View.GONE);
			}
			else {	
				adpositon2.setVisibility(View.GONE);
				lexiconPromptAdddict.setVisibility(View.VISIBLE);
			}
		}
		else {
			lexiconPromptAdddict.setVisibility(View.GONE);
		}
		mAdapter.notifyDataSetChanged();
	}

	// Created with the thread that constructs the fragment, normally the UI thread, so the cases
	// below may touch views. Background threads post to it by message code.
	public Handler bookListHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (Thread.currentThread().isInterrupted()) return;
			switch (msg.what) {
			//告知失败
			case 0:
				if (activity == null || activity.isFinishing()) return;
				progressbar.setVisibility(View.GONE);
				selectflag = true;
				checkDownDictThreadSize();
				if(msg.obj != null) DisplayToast(msg.obj.toString());
				break;

			// Reloads the list for the current groupid with action 1; the thread reports back
			// through this handler.
			case 1:
				mThread = new DictThread(mainApp, bookListHandler);
				mThread.dictAction = 1;
				mThread.data.append("groupid", groupid);
				mThread.start();
				
				checkDownDictThreadSize();
				break;
				
			//请求词典更新
			case 2:
				// msg.obj is the dictionary id; action 63 asks for its update details.
				progressbar.setVisibility(View.VISIBLE);
				//异步请求词典更新
				mThread = new DictThread(mainApp, bookListHandler);
				mThread.data.append("dict_id", msg.obj);
				mThread.dictAction = 63;
				mThread.start();
				break;
				
			//检查需要更新的词典
			case 4:
				// A dictionary counts as needing an update when its count is above 0; dialogState
				// 1 makes confirm fetch update details for each of them.
				ArrayList<Dict> renewable_dict = new ArrayList<Dict>();
				for (Dict dict : localList) {
					if (dict.count > 0) {
						renewable_dict.add(dict);
					}
				}
				if (renewable_dict.size() > 0) {
					updateComplete = false;
					activity.reSetOptionMenu();
					dialogState = 1;
					if(!activity.isFinishing()){
						bDialog.setContent(activity.getResources().getString(R.string.needupdatecheck) + renewable_dict.size()+activity.getResources().getString(R.string.needupdatedicts));
						bDialog.setData(renewable_dict);
						bDialog.show();
					}
				} else {
					updateComplete = true;
					activity.reSetOptionMenu();
				}
				break;
				
			case 11:
				// Progress from a download thread. The row is found by id through localVector, and
				// a result of -1 is skipped in RefreshUI.
				CData dictUI = (CData) msg.obj;
				int mIndex = DownDictRecord.localVector.indexOf(dictUI.id);
				
				//如果是更新，并且本地有存储（hava_save），防止部分下载成功，部分显示下载失败
				if(!dictUI.hava_save){
					dictUI.success = 0;
				}
				//只要有下载或者更新，就在下载完成或者下载失败，又或者取消时，刷新action bar
				if(updateComplete){
					updateComplete = false;
					activity.reSetOptionMenu();
				}
				
				RefreshUI(dictUI,mIndex);

				break;
			case 12:
				DisplayToast(activity.getResources().getString(R.string.intenetFalse));
				break;
			case 13:
				// Without a network connection, message 12 shows the connection error and no
				// request starts.
				if (mainApp == null || activity == null || activity.isFinishing()) return;
				if (!mainApp.isNetworkAvailable(activity)) {
					bookListHandler.sendEmptyMessage(12);
					break;
				}
				if (localList != null) {
					updateComplete = false;
					mThread = new DictThread(mainApp,bookListHandler);
					mThread.dictAction = 7;
					mThread.data.append("flag", "case 13");
					mThread.data.append("groupid", groupid);
					mThread.start();
				} else {
					// Posts 29 with arg2 = 1, which shows the update-complete toast.
					Message message = bookListHandler.obtainMessage();
					message.what = 29;
					message.arg2 = 1;
					message.sendToTarget();
				}
				break;

			//获取本地词典列表
			case 17:
				if (activity == null || activity.isFinishing()) return;
				progressbar.setVisibility(View.GONE);
				if (localList != null) {
					// msg.obj holds optional "total" and "groupcount" fields and a "dicts" list.
					BasicBSONObject dictobj = (BasicBSONObject) msg.obj;
					//-----------------------获取词典总数---------------------------
					if(dictobj.containsField("total")){
						dictTotal = dictobj.getInt("total");
					}
					//-----------------------获取分组的总数---------------------------
					if(dictobj.containsField("groupcount")){
						int groupcount = dictobj.getInt("groupcount");
	
						//只要分组数目有大于1的情况下，就允许显示跳转箭头
						if(groupcount > 1){
							// More than one group shows the group-switch arrow.
							activity.controlSelectedIamge(0, 1);
						}else{
							activity.controlSelectedIamge(0, 0);
						}
					}
					
					//-----------------------获取本地词典列表---------------------------
					localList.removeAll(localList);
					localList.addAll(getLocalLexiconList((BasicBSONList) dictobj.get("dicts")));
					if (localList.size() == 0) {
						updateComplete = true;
						activity.reSetOptionMenu();
					}
					
					//在页面处于长按(选中）状态时，重新指定页面的焦点
					//如果不进行处理的话，上下滑动的时候，选中行没有变化，有点不好看
					if(clickLongflag) {
						selectflag = true;
						setLongItemPosition();
					}
					
					notifyListView(null);// 更新listview
					
					//不做词典更新检查时，开始下载新添加的词典
					if (auto_checkdict || msg.arg2 != 29) {
						if (mainApp.newDictID != null) {
							DownDictRecord.allBreak = false;

							Message msgobj = bookListHandler.obtainMessage();
							msgobj.what = 2;
							msgobj.obj = mainApp.newDictID;
							msgobj.sendToTarget();
							mainApp.newDictID = null;
						}
					}else{
						bookListHandler.sendEmptyMessage(4);
					}
					auto_checkdict = false;
				} else {
					updateComplete = true;
					activity.reSetOptionMenu();
				}
				
				break;
			//更新,删除,新增,新增失败,删除失败等
			case 29:
				if (activity == null || activity.isFinishing()) return;
				progressbar.setVisibility(View.GONE);
				// arg2 == 1 marks an update completion; any other value is treated as a delete and
				// reloads the list if the startup check flag is still set.
				if(msg.arg2 == 1){
					DisplayToast(activity.getResources().getString(R.string.dict_update_complete));
				}else{
					DisplayToast(activity.getResources().getString(R.string.deleteAction));
					updateComplete = true;
					activity.reSetOptionMenu();
					if (auto_checkdict) {
						bookListHandler.sendEmptyMessage(1);
					}
				}

				break;
				
			//获取更新的远端后台词典详情
			case 63:
				// getSourceList posts two shapes: arg1 0 carries a BSON with "id" and a file
				// "list", while arg1 1 carries a list of file objects, of which only the first is
				// used.
				if (msg.obj != null) {	
					int downcount = 0;
					if (msg.arg1 == 0) {

						BasicBSONObject msgobj = (BasicBSONObject) msg.obj;
						BasicBSONList list = (BasicBSONList) msgobj.get("list");
						// An empty file list, or a thread already running for this dict, stops
						// here after hiding progressbar and rechecking the running downloads.
						if (list == null || list.isEmpty() || mainApp.traversingDictThread(msgobj.getString("id")) != null) {
							progressbar.setVisibility(View.GONE);
							checkDownDictThreadSize();
							break;
						}

						for (int i = 0; i < list.size(); i++) {
							BasicBSONObject object = (BasicBSONObject) list.get(i);
							if (object.getInt("type") == 1 || object.getInt("type") == 2) {
								CData data = new CData();
								data.id = msgobj.getString("id");
								data.type = object.getInt("type");
								data.isimport = 2;
								// Only files of type 1 or 2 with data left start a download; for
								// example, datalength 5000 with dataoffset 5000 leaves 0 and is
								// skipped.
								if (object.getLong("datalength") - object.getLong("dataoffset") > 0) {
									downcount++;
									startDown(data);
									updateComplete = false;
									activity.reSetOptionMenu();//更新操作时，因为在onCreate中进行了处理，此处重新设置菜单项
									mAdapter.notifyDataSetChanged();
								}
							}
						}

					} else if (msg.arg1 == 1) {

						ArrayList<BasicBSONObject> list1 = (ArrayList<BasicBSONObject>)msg.obj;
						
						if (list1.size() > 0) {
							BasicBSONObject object = (BasicBSONObject) list1.get(0);
							// Size is counted in whole MB, rounded up, for the SD space check.
							long size = (long) Math.ceil(object.getLong("size")/(1024.0*1024));
							
							if(mainApp.IsSDAvailale((int) size)) { 
								
								CData temp = new CData();
								temp.id = object.getString("id");
								temp.isimport = 2;
								temp.files = object;
								// Counted even when a thread for this id already exists, so
								// updateComplete stays false in that case.
								downcount++;
								if (mainApp.traversingDictThread(temp.id) == null) {
									startDown(temp);// 开始更新下载
									updateComplete = false;
									activity.reSetOptionMenu();//更新操作时，因为在onCreate中进行了处理，此处重新设置菜单项
									mAdapter.notifyDataSetChanged();
								}
								
							} else {
								DisplayToast(activity.getResources().getString(R.string.dict_update_complete));
								progressbar.setVisibility(View.GONE);
								// Returns without the downcount check, so updateComplete keeps its
								// current value.
								return;
							}
						}
						
					}
					
					// Nothing was started, so updates are marked complete.
					if (downcount == 0) {
						updateComplete = true;
						activity.reSetOptionMenu();//更新操作时，因为在onCreate中进行了处理，此处重新设置菜单项
					}
					progressbar.setVisibility(View.GONE);
				}
				break;
			}
		}
	};

	View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v.getId() == bDialog.confirm.getId()) {//confirm
				if (dialogState == 1) {//提示需要更新的词典
					DownDictRecord.allBreak = false;// 一切暂停标记
					updateComplete = false;
					activity.reSetOptionMenu();
					@SuppressWarnings("unchecked")
					final
					ArrayList<Dict> renewable_dict = (ArrayList<Dict>) bDialog.getData();
					// getSourceList makes a blocking network call, so the loop runs off the UI
					// thread. Dictionaries that already have a thread are skipped, and setting
					// allBreak stops the loop after sending 29 to the activity's handler.
					new Thread(new Runnable() {

						@Override
						public void run() {
							for (Dict dict : renewable_dict) {
								if (mainApp.traversingDictThread(dict.id) != null) continue;
								if (DownDictRecord.allBreak) {
									activity.handler.sendEmptyMessage(29);
									break;
								} else {
									getSourceList(dict.id); //获取更新的远端后台词典详情
								}
							}
						}
					}).start();
				} else if (dialogState == 2) {
					DownDictRecord.allBreak = false;// 一切暂停标记
					Dict dict = (Dict) bDialog.getData();

					// 考虑SD卡大小
					int need_memory = (int) mainApp.SDcardNeedSpace(dict.size);
					if (need_memory < 0) {
						bDialog.hide();
						return;
					}
					// 考虑存储路径
					if (!mainApp.IsSDAvailale(need_memory)) {
						bDialog.hide();
						mainApp.ShiftFile(activity, true);
						return;
					}

					Message msg = bookListHandler.obtainMessage();
					msg.what = 2;
					msg.obj = dict.id;
					msg.sendToTarget();
				} else if (dialogState == 3) {
					CData data = (CData) bDialog.getData();

					// 中断的是下载的线程
					ArrayList<DownDictThread> threadlist = mainApp.traversingThreadList(data.id,0,DownDictRecord.threads);
					mainApp.mainLog(5, TAG, "thread_size=" + threadlist.size());
					if (threadlist.size() > 0) {
						for(DownDictThread thread : threadlist) {
							//服务器点击下载距离获取数据有时间间隔，强行退出界面后，此操作需要阻止
							if(thread.data.step < 1){
								thread.flag = false;
								DownDictRecord.threads.remove(thread);
								if(thread.socket != null){
									closeDownThread(thread);
								}
								mainApp.mainLog(5, TAG, "取消下载后thread_size=" + DownDictRecord.threads.size());
							}else{
								closeDownThread(thread);
							}
						}
						mAdapter.notifyDataSetChanged();// 更新listview
					}

				}
				bDialog.hide();
			} else if (v.getId() == bDialog.cancel.getId()) {//cancel
				// Declining the update prompt marks updates complete again.
				if (dialogState == 1) {
					updateComplete = true;
					activity.reSetOptionMenu();
				}

				bDialog.hide();
			}
		}
	};

	private AdapterView.OnItemLongClickListener itemLongClick = new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
			// Any earlier action mode is finished first, so only one is open at a time.
			if (mMode != null) mMode.finish();
			clickLongflag = true;
			bookListView.setSelection(arg2);
			String id = localList.get(arg2).id;
			// A row without an id starts no action mode.
			if(id == null){
				return false;
			}
			SelectNoteid = id;
			SelectPos = arg2;
			selectflag = true;
			setLongItemPosition();
			mMode = activity.startActionMode(custommode);
			return true;
		}
	};

	/**
	 * itemClick
	 */
	AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
			mAdapter.setPressedItem(-1);
			mAdapter.notifyDataSetChanged();
			Dict dict = localList.get(arg2);
			mainApp.mainLog(5, TAG, "onitemclick点击时thread_size= " + DownDictRecord.threads.size());

			// Dictionaries with entries open the entry browser. Otherwise the click either asks to
			// cancel the running thread or asks to start a download (dialogState 2).
			if(dict.total_count > 0 ){
				getLocalEntryMode(dict);
			}else{
				DownDictThread thread = mainApp.traversingDictThread(dict.id);
				
				//点击开关进行下载或更新
				if(thread != null){
					cancelDownOrImport(thread);
				}else{
					dialogState = 2;
					bDialog.setContent(activity.getResources().getString(R.string.IsupdateDict));
					bDialog.setData(dict);
					bDialog.show();
				}
			}
		}
	};

	/**
	 * 申请词典更新
	 */
	private void getSourceList(String dict_id) {
		// Runs on the calling thread and blocks on the request. ok == 1 becomes message 63, with
		// arg1 1 when "files" is present and arg1 0 otherwise; anything else becomes message 0
		// with the error text and ok in arg2.
		BasicBSONObject object = mainApp.getBNData(63, new String[] { "dict_id" }, new String[] { dict_id }, null, null);
		mainApp.mainLog(5, TAG, object.toString());

		int ok = object.getInt("ok");
		Message message = bookListHandler.obtainMessage();
		if (ok == 1) {
			message.what = 63;
			if (object.get("files") != null) {
				message.obj = object.get("files");
				message.arg1 = 1;
			} else {
				object.append("id", dict_id);
				message.obj = object;
				message.arg1 = 0;
			}
		} else {
			message.what = 0;
			message.obj = object.getString("error");
			message.arg2 = ok;
		}
		message.sendToTarget();
	}

	/**
	 * 开始下载
	 * 
	 * @param data
	 *            请求的数据
	 */
	private void startDown(CData data) {
		// Does nothing while the shared pause flag allBreak is set.
		if (!DownDictRecord.allBreak) DownDictRecord.downdata(data, bookListHandler, mainApp);
	}
	
	/**
	 * 下载线程同步
	 * @param thread
	 */
	private void closeDownThread(DownDictThread thread){
		// After closing, the data is marked unsaved and failed so the row and later checks treat
		// it as not finished.
		thread.closeSync();
		thread.data.hava_save = false;
		thread.data.success = 0;
	}


	@Override
	public void getList(Message message) {

	}

	// Swaps positions SelectPos and SelectPos + 1 and sends every id with its new pos
	// synchronously. For example, rows A, B, C with SelectPos 1 send A:0, B:2, C:1. It reads the
	// row after SelectPos, so SelectPos must be below size - 1.
	private void getSortList() {
		ArrayList<BasicBSONObject> slist = new ArrayList<BasicBSONObject>();
		for(int i =0;i<localList.size();i++){
			Dict item=localList.get(i);
			//选中项与下一项交换位置
			if(SelectPos==i){
				BasicBSONObject object = new BasicBSONObject();
				object.append("id", item.id);
				object.append("pos", i+1);
				slist.add(object);
				item=localList.get(i+1);
				object = new BasicBSONObject();
				object.append("id", item.id);
				object.append("pos", i);
				slist.add(object);
				i+=1;
			}
			else{
				BasicBSONObject object = new BasicBSONObject();
				object.append("id", item.id);
				object.append("pos", i);
				slist.add(object);
			}
		}
		BasicBSONObject data=new BasicBSONObject();
		data.append("opt", mainApp.NOTEDICTVSORT);
		data.append("list", slist);
		BasicBSONObject object=mainApp.sendMsg(BSON.encode(data));
		Log.e("object",""+object);
	}

	@Override
	public void delete(Message message){
		// The spinner is shown before the null check. Action 15 reports to dHandler, not
		// bookListHandler.
		progressbar.setVisibility(View.VISIBLE);
		if(message == null) return;
		mThread = new DictThread(mainApp, dHandler);
		mThread.dictAction = 15;
		mThread.data.append("dict_id", ((BasicBSONObject)message.obj).getString("id"));
		mThread.data.append("position", ((BasicBSONObject)message.obj).getInt("position"));
		mThread.data.append("groupid", ((BasicBSONObject)message.obj).getString("groupid"));
		mThread.start();
	}

	@Override
	public void move(Message msg) {
		 // Code 2 moves up: SelectPos is decremented first, then swapped with the row below it, so
		 // from 2 the rows at 1 and 2 swap and the selection lands on 1. Going past the top
		 // restores 0 and re-enables moving.
		 if(msg.what==2){
			 if(selectflag){
				 selectflag=false;
				 SelectPos--;
				if(SelectPos>=0){
					 getSortList();
					 bookListHandler.sendEmptyMessage(1);
				 }else{
					 selectflag=true;
					 SelectPos=0;
				 }
			 }
		 }else{
				// Any other code moves down: it swaps the selected row with the next one, then
				// moves SelectPos down by one. The last row cannot move down.
				if(selectflag&&SelectPos<localList.size()-1){
					getSortList();
					bookListHandler.sendEmptyMessage(1);
					if(selectflag){
						selectflag=false;
						SelectPos++;
					}}
		 }
	}

	@Override
	public void setCliclLongFlag(boolean clickLongFlag) {
		this.clickLongflag = clickLongFlag;
	}

	@Override
	public void dealDelete(Message msg) {
		if(mMode!=null){
			clickLongflag = false;
			mMode.finish();
		}
		progressbar.setVisibility(View.GONE);
		mAdapter.setPressedItem(-1);
		// arg2 == 1 means the delete succeeded and msg.obj is the deleted id. An id missing from
		// localVector gives remove(-1), whose exception is caught and leaves dictTotal unchanged.
		// refreshVector then re-aligns ids with rows.
		if(msg.arg2 == 1){
			progressbar.setVisibility(View.GONE);
			int index = DownDictRecord.localVector.indexOf(msg.obj.toString());
			
			try {
				localList.remove(index);
				dictTotal--;	
			} catch (IndexOutOfBoundsException e) {
				
			}
			notifyListView(null);
			refreshVector();
			DisplayToast("操作成功");
		}else{
			String info = activity.getResources().getString(R.string.intenetFalse);
			DisplayToast(info);
		}
	}
	// Set from "total" in case 17 and read by notifyListView to decide whether the add-dictionary
	// prompt shows.
	private int dictTotal = 0;
	// Group sent with list and check requests; onCreate restores it from settings.
	public String groupid = "all";
	private View contentView;
}
