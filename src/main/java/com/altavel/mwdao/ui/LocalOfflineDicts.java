/*
 * Shows the offline dictionary resources in a list, in one of two modes: every dictionary
 * (IsSigleState false) or the sub-resources of one chosen dictionary, whose ids take the form
 * "dictid-type". Background OfflineResourceThread and DownOfflineThread instances report back
 * through the single Handler, and each message code selects a step: reload, fill the list,
 * progress, remove, move up or down, sub-list or download info, and error. Download threads live
 * in the static OfflineDownThreadPool.threads list, so the fragment attaches its handler to them
 * when the list loads and detaches it on removal or destruction. One shared ButtonDialog serves
 * both starting and stopping a download, and the status field set before it is shown tells the
 * click listener which path to take.
 */
package com.altavel.mwdao.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.ActionMode;
import com.altavel.mwdao.R;
import com.altavel.mwdao.bean.VoiceData;
import com.altavel.mwdao.bean.Voiceinfo;
import com.altavel.mwdao.common.RemwordApp;
import com.altavel.mwdao.tools.CustomActionMode;
import com.altavel.mwdao.tools.thread.DownOfflineThread;
import com.altavel.mwdao.tools.thread.OfflineDownThreadPool;
import com.altavel.mwdao.tools.thread.OfflineResourceThread;
import com.altavel.mwdao.ui.dialog.ButtonDialog;
import com.altavel.mwdao.ui.dialog.ProgressBarDialog;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;

import org.bson.BSON;
import org.bson.BasicBSONObject;
import org.bson.types.BasicBSONList;

public class LocalOfflineDicts extends SherlockFragment {

	private OfflineResources activity;
	ArrayList<Voiceinfo> offlist = new ArrayList<Voiceinfo>();

	ListOffLineAdapter offlineadapter;

	LinearLayout headerView;

	TextView headerText;

	TextView NomessageText;

	ListView listview;

	private View convertView;

	private TextView convertView_progress_text;

	private TextView convertView_status;

	private ProgressBar convertView_bar;

	LinearLayout listMainLinear;

	ProgressBarDialog progressbar;

	private CustomActionMode custommode = null; // 长按出来的上移下移批量删除

	private ActionMode mMode = null;

	private RemwordApp mainApp = null;

	public String[] listids = null;

	/**
	 * True while a long-press selection is active, so a list reload passes the current selection
	 * to the action mode again.
	 */
	private boolean clickLongflag = false;

	private String SelectVoiceId = null;

	/**
	 * Index of the long-pressed row; the move-up and move-down messages shift it so that it
	 * follows the item as it moves.
	 */
	private int SelectPos = 0;

	/**
	 * Keeps each move message from adjusting SelectPos more than once until the list reloads and
	 * sets it back to true.
	 */
	private boolean selectflag = true;

	private ButtonDialog dialog = null;

	/**
	 * Set to 0 before the start-download dialog and to 3 before the pause or cancel dialog; the
	 * shared click listener branches on it.
	 */
	private int status = 0;

	public boolean IsSigleState = false;//是否是单个词典离线

	public Voiceinfo selectvinfo;//选中的词典

	public boolean isneedask = true;

	private DecimalFormat dcmFmt = new DecimalFormat("0.00"); 

	public Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0://重新读取离线词典列表
				{
				progressbar.show();
				headerView.setVisibility(View.GONE);
				IsSigleState = false;
				activity.invalidateOptionsMenu();//更新菜单状态
				// Passes this handler so the list result comes back here; leaving
				// single-dictionary mode first means the menu and the header match the full list.
				OfflineResourceThread OfflineThread = new OfflineResourceThread(this, mainApp, 0);
				OfflineThread.data.append("actionFlag", 2);
				OfflineThread.voiceAction = 0;
				OfflineThread.start();
				break;
				}
			case 1:
				listids = null;
				progressbar.dismiss();

				// A null payload leaves the list contents as they are and only redraws the rows.
				if (msg.obj != null) {
					offlist.removeAll(offlist);

					offlist.addAll(SynListVoice((BasicBSONList) msg.obj));
					if (offlist != null) {
						if (clickLongflag) {
							selectflag = true;
							// Sends the stored selection to the action mode again, because the
							// rows it pointed at have just been replaced.
							setItemLongData();
						}
						offlineadapter.notifyDataSetChanged();
						int size = offlist.size();
						if(size>0){
							// listids holds the ids in display order and is rebuilt on every load;
							// it stays null when the list is empty.
							listids = new String[offlist.size()];
							for(int i = 0;i<size;i++){
								Voiceinfo info = offlist.get(i);
								listids[i]=info.voiceid;
							}
							int tempSize = OfflineDownThreadPool.threads.size();
							//更改所有正在下载资源的回调
							for(int i = 0;i<tempSize;i++){
								DownOfflineThread dThread = OfflineDownThreadPool.threads.get(i);
								// Only type-0 download threads are re-pointed at this handler, so
								// their progress messages (code 3) update these rows.
								if(dThread.OfflineType==0){
									dThread.SetHandler(handler);
								}
							}
						}
					} else {
						listMainLinear.setVisibility(View.GONE);
						NomessageText.setVisibility(View.GONE);
					}
				}else{
					//如果是单个离线计划的话，在没有可以下载的时候，不需要刷新
					if(!IsSigleState)
					offlineadapter.notifyDataSetChanged();
				}
				break;
			case 3:
				VoiceData msgobj = (VoiceData) msg.obj;
				// Progress for any other import type is dropped; clearing obj releases the
				// VoiceData after use.
				if (msgobj.importVoice == 2) 
					refreshUI(msgobj);
				 msg.obj = null;
				break;
			case 4:
				if(mMode!=null)
				mMode.finish();
				// Clears the selection and detaches every download thread before the request is
				// sent, so no progress update targets a row that is about to go.
				SelectPos = -1;
				progressbar.show();
				
				//移除正在下载资源的回调
				int tempSize = OfflineDownThreadPool.threads.size();
				for(int i = 0;i<tempSize;i++){
					OfflineDownThreadPool.threads.get(i).RemoveHandler();
				}
				
				BasicBSONObject bson = (BasicBSONObject) msg.obj;
				String id = bson.getString("voiceid");
				
				OfflineResourceThread OfflineThread = new OfflineResourceThread(handler,mainApp,0);
				// Sends the selected voiceid with action 2; the list is not changed here but in
				// the replies that come back to this handler.
				OfflineThread.voiceAction=2; 
				OfflineThread.data.append("id", id);
				
				OfflineThread.start();

				break;
			case 5:
				// Moving up swaps the selected item with the one above it: SelectPos is
				// decremented once so that GetSortList swaps pair (SelectPos-1, SelectPos). For
				// example, selecting row 2 makes the pair (1, 2).
				if (selectflag) {
					selectflag = false;
					SelectPos = SelectPos - 1;
				}
				// At the top row the decrement gives -1, so nothing is sent and the selection is
				// set back to row 0.
				if (SelectPos >= 0) {
					BasicBSONObject data = new BasicBSONObject();
					data.append("opt", mainApp.NOTEDICTVSORT);
					data.append("list", GetSortList());

					BasicBSONObject object = mainApp.sendMsg(BSON.encode(data));
					Log.e("object", object + "");

					handler.sendEmptyMessage(0);
				} else {
					SelectPos = 0;
					selectflag = true;
				}

				break;
			case 6:
				// Moving down swaps the selected item with the next one; the guard keeps
				// GetSortList from reading past the last row, and SelectPos then follows the item
				// down.
				if (selectflag && SelectPos < offlist.size() - 1) {
					BasicBSONObject data = new BasicBSONObject();
					data.append("opt", mainApp.NOTEDICTVSORT);
					data.append("list", GetSortList());

					BasicBSONObject object = mainApp.sendMsg(BSON.encode(data));
					Log.e("object", object + "");
					
					handler.sendEmptyMessage(0);
					if (selectflag) {
						selectflag = false;
						SelectPos++;
					}
				}
				break;
			case -1://显示错误信息
				mainApp.getToast(msg.obj.toString()).show();
				progressbar.dismiss();
				break;
			case 7://读取每个离线字典
				if(progressbar!=null)
					progressbar.dismiss();
				// arg1 0 carries the sub-resources of one dictionary; arg1 1 carries download info
				// for a resource.
				if(msg.arg1==0){
					BasicBSONObject bsonlist = (BasicBSONObject)msg.obj;
					String dictid = bsonlist.getString("id");
					BasicBSONList dictlist = (BasicBSONList)bsonlist.get("list");
					if(dictlist!=null){
						int size = dictlist.size();
						ArrayList<Voiceinfo> listinfo = new ArrayList<Voiceinfo>();
						for(int i = 0;i<size;i++){
							BasicBSONObject object = (BasicBSONObject) dictlist.get(i);
							int type = object.getInt("type");
							Voiceinfo vinfo = new Voiceinfo();
							vinfo.voiceid = dictid+"-"+type;
							vinfo.title = object.getString("name");
							vinfo.dictype = type;
							// Remaining bytes are the total length minus the bytes already
							// fetched. For example, datalength 2097152 and dataoffset 1048576
							// leave 1048576, shown as "1024.00KB" not yet downloaded.
							double least = object.getDouble("datalength")-object.getDouble("dataoffset");
							if(least>0){
								vinfo.capatity = "尚有："+DataFormat(least)+"未下载";
								vinfo.needupdate = "需要更新";
								vinfo.needupdateFlag = true;
								// voice_size is set only for resources that still need data, and
								// the click path later uses it for the space check.
								vinfo.voice_size = object.getDouble("datalength")+"";
							}else{
								vinfo.capatity = "文件大小："+DataFormat(object.getDouble("datalength"));
								vinfo.needupdate = "暂无更新";
								vinfo.needupdateFlag = false;
							}
							vinfo.offlinetype = 0;
							vinfo.IsDictChild = true;
							listinfo.add(vinfo);
						}
						headerView.setVisibility(View.VISIBLE);
						if(selectvinfo!=null)
							headerText.setText(selectvinfo.title);
						// Replaces the list in place because the adapter holds this same ArrayList
						// instance.
						offlist.removeAll(offlist);
						offlist.addAll(listinfo);
						offlineadapter.notifyDataSetChanged();
						IsSigleState = true;
						activity.invalidateOptionsMenu();//更新菜单状态
					}
				}else if(msg.arg1==1){
					@SuppressWarnings("unchecked")
					ArrayList<BasicBSONObject> list = (ArrayList<BasicBSONObject>)msg.obj;
					// Only the first entry is used; an empty list starts nothing.
					if(list.size()>0){
						BasicBSONObject object = list.get(0);
						VoiceData downdata = new VoiceData();
						downdata.voiceid = object.getString("id");
						downdata.importVoice = 2;
						downdata.files = object;
						// isneedask is a one-shot switch: when it is false the download starts at
						// once without asking, and it is then set back to true so the next
						// download asks again.
						if(isneedask)
							StartDown(downdata);
						else{
							//不需要询问时直接下载
							isneedask = true;
							startDown(downdata,handler);
						}
					}
				}
				
				break;
			}
		}
	};

	/**
	 * Fills a row from one dictionary record: name, entry count, and optional progress and size. A
	 * positive "count" marks the row as needing an update.
	 */
	private void structVoicePack(Voiceinfo vinfo, BasicBSONObject temp) {

		vinfo.voiceid = temp.getString("id");
		// 得到电子词典名称
		vinfo.title = temp.getString("name");
		// 电子词典共有条目
		vinfo.capatity = getResources().getString(R.string.notessnum)+temp.getInt("total_count");

		if (temp.containsField("progress")) {
			vinfo.progress = temp.getDouble("progress");
		}
		if (temp.containsField("size")) {
			vinfo.voice_size = temp.getString("size");
		}
		if (temp.getInt("count") > 0) {
			vinfo.needupdate = "需要更新";
			vinfo.needupdateFlag = true;
		} else {
			vinfo.needupdate = "";
			vinfo.needupdateFlag = false;
		}
		vinfo.offlinetype = 0;
	}

	@Override
	public void onPause() {
		// clickLongflag is cleared before the mode ends so that a later reload does not send the
		// selection to the action mode again.
		if (mMode != null) {
			clickLongflag = false;
			mMode.finish();
		}
		super.onPause();
	}

	@Override
	public void onDestroy() {
		if (progressbar != null)
			progressbar.dismiss();
		if (dialog != null)
			dialog.dismiss();
		// Detaches this handler from the type-0 download threads so they stop posting into the
		// fragment once it is destroyed.
		int tempSize = OfflineDownThreadPool.threads.size();
		for (int i = 0; i < tempSize; i++) {
			DownOfflineThread dThread = OfflineDownThreadPool.threads.get(i);
			if (dThread.OfflineType == 0) {
				dThread.RemoveHandler();
			}
		}
		super.onDestroy();
	}

	AdapterView.OnItemLongClickListener longclick = new AdapterView.OnItemLongClickListener() {
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long id) {
			// Long press works only in the full dictionary list. Returning true uses up the event,
			// so no item click follows it.
			if(!IsSigleState){
				if (mMode != null) {
					mMode.finish();
				}
				clickLongflag = true;

				Voiceinfo vinfo = offlist.get(position);
				SelectVoiceId = vinfo.voiceid;
				SelectPos = position;
				setItemLongData();
				mMode = activity.startActionMode(custommode);
			}
			return true;
		}

	};

	private void setItemLongData() {
		BasicBSONObject temp = new BasicBSONObject();
		temp.append("voiceid", SelectVoiceId);
		temp.append("position", SelectPos);
		custommode.setData(temp);
	}

	@SuppressWarnings("static-access")
	private void onPauseDownOrImport(DownOfflineThread thread) {
		status = 3;
		dialog.goneButton();
		if (thread.data.step == 2)
			dialog.setContent("是否取消导入？");
		else if (thread.data.step == 1)
			dialog.setContent("是否暂停下载？");
		else
			dialog.setContent("是否取消下载？");

		dialog.setCancel("取消", click);
		dialog.setConfirm("确定", click);
		dialog.setData(thread.data);

		if (thread.data.had_save) {
			dialog.show();
		}
	}

	View.OnClickListener click = new View.OnClickListener() {

		public void onClick(View v) {
			if (v.getId() == dialog.confirm.getId()) {
				if (status == 0) {
					VoiceData vdata = (VoiceData) dialog.getData();
					int need_memory;
					// In sub-resource mode the space needed comes from the item's own needsize; in
					// list mode it comes from the selected dictionary's voice_size.
					if(IsSigleState)
						need_memory = (int)mainApp.SDcardNeedSpace(vdata.needsize);
					else
						need_memory = (int)mainApp.SDcardNeedSpace(selectvinfo.voice_size);
					
					if(need_memory<0)
					{
						dialog.hide();
						return;
					}
					if (!mainApp.IsSDAvailale(need_memory)) {
						mainApp.getToast("SD卡存储空间不足").show();
						dialog.hide();
						return;
					}
					DownOfflineThread thread;
					if(IsSigleState)
						thread = mainApp.traversingThreadbytype(vdata.voiceid,vdata.type);
					else
						thread = mainApp.traversingThread(vdata.voiceid);
					// A download starts only when no thread for this id (and type) is running yet,
					// so confirming twice does not start a second one.
					if(thread==null){
						if(IsSigleState){
							DownOfflineThread DictsThread = new DownOfflineThread(vdata,handler,mainApp,0);
							OfflineDownThreadPool.AddDownThread(DictsThread);
						}else
						startDown(vdata, handler);
					}
				} else if (status == 3) {
					VoiceData vdata = (VoiceData) dialog.getData();
					DownOfflineThread thread;
					// A VoiceData with files came from a whole-dictionary download and is looked
					// up by id alone; otherwise id plus type finds the sub-resource thread.
					if(vdata.files!=null)
						thread = mainApp.traversingThread(vdata.voiceid);
					else
						thread = mainApp.traversingThreadbytype(vdata.voiceid,vdata.type);
					if (thread != null) {
						// From step 1 on, had_save is cleared before the break. Before step 1 the
						// thread is interrupted only if it already opened a socket.
						if (thread.data.step >= 1) {
							thread.data.had_save = false;
							thread.breakDownLoad();
						} else {
							if (thread.socket != null) {
								thread.breakDownLoad();
							}
						}
						thread.Remove();

						// Afterwards the view is reloaded for the current mode: the dictionary's
						// sub-list again (only when the network is up), or the full list through
						// message 0.
						if(IsSigleState){
							if (mainApp.isNetworkAvailable(activity)) {
								//重新获得多个字典资源的下载地址
								OfflineResourceThread OfflineThread = new OfflineResourceThread(
										handler, mainApp, 0);
								OfflineThread.data.append("dict_id", selectvinfo.voiceid);//词典的id
								OfflineThread.voiceAction = 7;//单个词典离线
								OfflineThread.start();
							}
						}else
							handler.sendEmptyMessage(0);
					}
				}
				dialog.hide();
			} else if (v.getId() == dialog.cancel.getId()) {
				dialog.hide();
			}
			offlineadapter.notifyDataSetChanged();
		}
	};
	
	
	/**
	 * Asks once, then starts every sub-resource that needs an update and has no running thread,
	 * taking the id and type from its "dictid-type" id.
	 */
	public void AllDown(){
		final ButtonDialog alldialog = new ButtonDialog(activity);
        alldialog.setContent("确定要全部更新吗？");
        alldialog.setConfirm(mainApp.getString(R.string.confirm), new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				alldialog.dismiss();
				int size = offlist.size();
				for(int i = 0;i<size;i++){
					Voiceinfo vinfo = offlist.get(i);
					// Only a dictionary's sub-resources ("dictid-type" ids) are downloaded; with the
					// dictionaries listed again (a download ended meanwhile) nothing starts.
					if(vinfo.needupdateFlag && vinfo.IsDictChild){
						String[] idtype = vinfo.voiceid.split("-");
						VoiceData downdata = new VoiceData();
						downdata.voiceid=idtype[0];
						downdata.importVoice = 2;
						downdata.type = Integer.parseInt(idtype[1]);
						DownOfflineThread thread = mainApp.traversingThreadbytype(downdata.voiceid,downdata.type);
						if(thread==null)
							startDown(downdata, handler);
					}
					offlineadapter.notifyDataSetChanged();
				}
				
			}
    	});
        alldialog.setCancel(mainApp.getString(R.string.cancel), new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				alldialog.dismiss();
			}
    	});
		alldialog.show();
	}
	
	@SuppressWarnings("static-access")
	private void refreshUI(VoiceData msgobj){
		int first = listview.getFirstVisiblePosition();
		// The row index is relative to the first visible row; rows that are scrolled off or not
		// found get null from getChildAt and are skipped.
		convertView = listview.getChildAt(getResourcePostion(msgobj)-first);
		if (convertView != null) {
			convertView_status = (TextView) convertView
					.findViewById(R.id.rf_listvoice_num);
			if (convertView_status != null) {
				convertView_progress_text = (TextView) convertView
						.findViewById(R.id.rf_listvoice_updatenum);

				convertView_bar = (ProgressBar) convertView
						.findViewById(R.id.rf_listvoice_progress);
				convertView_progress_text.setText(msgobj.down_progress_text);
				// Only the row's text, status and progress bar change, so ongoing progress does
				// not reload the whole list.
				convertView_status
						.setText(msgobj.text_status);
				convertView_bar.setIndeterminate(false);
				convertView_bar.setVisibility(View.VISIBLE);
				convertView_bar.setMax(msgobj.total);
				convertView_bar.setProgress(msgobj.current);
			}
		}
	}

	/**
	 * Returns the index of the row whose id matches; in sub-resource mode the id is built as
	 * voiceid-type. If nothing matches, the result equals offlist.size().
	 */
	public int getResourcePostion(VoiceData msgobj) {
		Iterator<Voiceinfo> it = offlist.iterator();
		int postion = 0;
		while (it.hasNext()) {
			Voiceinfo info = it.next();
			String id = msgobj.voiceid;
			if(IsSigleState)
				id = id+"-"+msgobj.type;
			if (info.voiceid.equals(id)) {
				break;
			}
			postion++;
		}
		return postion;
	}

	/**
	 * A null list gives an empty result, which case 1 then shows as an empty list.
	 */
	public ArrayList<Voiceinfo> SynListVoice(BasicBSONList list) {
		ArrayList<Voiceinfo> info = new ArrayList<Voiceinfo>();
		if (list != null) {
			int size = list.size();
			for (int i = 0; i < size; i++) {
				BasicBSONObject item = (BasicBSONObject) list.get(i);
				Voiceinfo vinfo = new Voiceinfo();
				structVoicePack(vinfo, item);
				info.add(vinfo);
			}

		}

		return info;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Both casts require that the host activity is OfflineResources and that the application
		// is RemwordApp.
		activity = (OfflineResources)getActivity();
		mainApp = (RemwordApp) getActivity().getApplication();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.rf_offlinelist, null);
		headerView = (LinearLayout) view.findViewById(R.id.rf_offlinheardlinear);
		headerText = (TextView) view.findViewById(R.id.rf_offlineheader);
		NomessageText = (TextView) view.findViewById(R.id.rf_no_message_info);
		listview = (ListView) view.findViewById(R.id.rf_offline_listview);
		listMainLinear = (LinearLayout) view
				.findViewById(R.id.rf_message_content_lin);
		offlineadapter = new ListOffLineAdapter(getActivity(),
				R.layout.rf_listvoice_item, offlist,0);
		listview.setAdapter(offlineadapter);
		listview.setOnItemLongClickListener(longclick);
		listview.setOnItemClickListener(new ItemClickListener());

		progressbar = new ProgressBarDialog(getActivity());
		dialog = new ButtonDialog(getActivity());

		// The codes passed here are this handler's own message codes, so action-mode buttons are
		// handled in handleMessage.
		custommode = new CustomActionMode(2,
				offlineadapter,handler, mainApp); // 长按出来的上移下移和批量删除
		custommode.SetHandlerOpt(4, 5,
				6, 0, -1,1);
		
		return view;
	}

	@Override
	public void onResume() {
		// A reload happens only in list mode, so a sub-list that is open is still shown when the
		// user returns.
		if(!IsSigleState)
			handler.sendEmptyMessage(0);
		super.onResume();
	}

	/**
	 * Sets up the shared dialog to ask before downloading; the caller must set status to 0 first
	 * so that confirm takes the start path.
	 */
	private void StartDown(VoiceData info) {

		dialog.goneButton();
		dialog.setContent("是否下载该资料？");
		dialog.setCancel("取消", click);
		dialog.setConfirm("确定", click);

		dialog.setData(info);
		dialog.show();
	}

	public void startDown(VoiceData info, Handler handler01) {
		OfflineDownThreadPool.downdata(info, handler01, mainApp, 0);
	}
	
	/**
	 * Builds the new order with only the pair at SelectPos swapped. For example, with [A,B,C] and
	 * SelectPos 1 the result is A:0, B:2, C:1, and the loop skips the second item of the pair.
	 */
	private ArrayList<BasicBSONObject> GetSortList() {
		ArrayList<BasicBSONObject> slist = new ArrayList<BasicBSONObject>();
		int size = offlist.size();
		for (int i = 0; i < size; i++) {
			Voiceinfo item = offlist.get(i);
			if (SelectPos == i) {
				BasicBSONObject object = new BasicBSONObject();
				object.append("id", item.voiceid);
				object.append("pos", i + 1);
				slist.add(object);

				Voiceinfo item1 = offlist.get(i + 1);
				BasicBSONObject object1 = new BasicBSONObject();
				object1.append("id", item1.voiceid);
				object1.append("pos", i);
				slist.add(object1);
				i++;
			} else {
				BasicBSONObject object = new BasicBSONObject();
				object.append("id", item.voiceid);
				object.append("pos", i);
				slist.add(object);
			}
		}
		return slist;
	}
	
	/**
	 * Values over 1048576 bytes are shown in MB and all others in KB, each with two decimals. For
	 * example, 1572864 gives "1.50MB" and exactly 1048576 gives "1024.00KB".
	 */
	public String DataFormat(double data){
		String size  = "";
		if(data>(1024*1024)){
			size = dcmFmt.format(data/(1024*1024))+"MB";
		}else{
			size = dcmFmt.format(data/(1024))+"KB";
		}
		return size;
	}
	
	class ItemClickListener implements ListView.OnItemClickListener {

		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
				long arg3) {
			// Rows without a tag are ignored.
			if (arg1.getTag() != null) {
				if (mMode != null) {
					mMode.finish();
				}
				Voiceinfo vinfo = offlist.get(arg2);
				DownOfflineThread thread;
				// Clicking a dictionary row sets selectvinfo. Sub-resource rows rely on it,
				// because their downloads use selectvinfo.voiceid with the row's type.
				if(!vinfo.IsDictChild){
					selectvinfo = vinfo;
					thread = mainApp
							.traversingThread(selectvinfo.voiceid);
				}
				else
					thread = mainApp
					.traversingThreadbytype(selectvinfo.voiceid,vinfo.dictype);
				if (thread != null) {
					onPauseDownOrImport(thread);
				} else {
					status = 0;
					//如果是单个词典的计划，一键离线
					if(vinfo.IsDictChild){
						if(!vinfo.needupdateFlag)
							mainApp	.getToast(getResources().getString(R.string.download_status)).show();
						else{
							// Every part after the first one in the "dictid-type" id is read as a
							// type. For "12-3" one dialog is prepared, with type 3.
							String[] idstype = vinfo.voiceid.split("-");
							int length = idstype.length;
							for(int i = 1;i<length;i++){
								VoiceData vdata = new VoiceData();
								vdata.voiceid = selectvinfo.voiceid;
								vdata.importVoice = 2;
								vdata.type = Integer.parseInt(idstype[i]);
								vdata.needsize = vinfo.voice_size;
								StartDown(vdata);
							}
						}
						
					}else{
						if (mainApp.isNetworkAvailable(activity)) {
							// The dictionary's sub-resources are requested only when it needs an
							// update; the reply arrives as message 7 with arg1 0.
							if(vinfo.needupdateFlag){
								//请求该词典各子项的下载信息
								VoiceData vdata = new VoiceData();
								vdata.voiceid = selectvinfo.voiceid;
								vdata.importVoice = 2;
								vdata.needsize = vinfo.voice_size;
								
								progressbar.show();
								OfflineResourceThread OfflineThread = new OfflineResourceThread(
										handler, mainApp, 0);
								OfflineThread.data.append("dict_id", selectvinfo.voiceid);//词典的id
								OfflineThread.voiceAction = 7;//单个词典离线
								OfflineThread.start();
							}else{
								mainApp.getToast(getResources().getString(R.string.download_status)).show();
							}
						}else
						mainApp.getToast(mainApp.getString(R.string.netinfo)).show();
					}
				}
			}
		}
	}

}
