/*
 * Shows the offline image packs as a list and lets the user download, stop, reorder and act on
 * them. Every UI change goes through `handler`. Code 0 asks an `OfflineResourceThread` for the
 * list. Code 1 refills `offlist`, the adapter's backing list, and attaches the handler to type-2
 * download threads. Code 3 then paints those threads' progress into visible rows. Item clicks open
 * a `ButtonDialog`, and `status` tells the shared `click` listener which action to run. A long
 * press starts a `CustomActionMode` that carries the selected id and position. Its callbacks post
 * codes 4, 5 and 6, which use `SelectPos` and `selectflag` to act on or move one pack per reload.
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

import java.util.ArrayList;

import org.bson.BSON;
import org.bson.BasicBSONObject;
import org.bson.types.BasicBSONList;

public class LocalOfflineImages extends SherlockFragment{
	private OfflineResources activity;
	TextView NomessageText;
	LinearLayout listMainLinear;
	ListView listview;
	ListOffLineAdapter offlineadapter;
	/**
	 * Backing list handed to the adapter; code 1 refills this same object in place, so the adapter
	 * keeps seeing the current data.
	 */
	private ArrayList<Voiceinfo> offlist = new ArrayList<Voiceinfo>();	
	private View convertView;
	private TextView convertView_status,convertView_progress_text;
	private ProgressBar convertView_bar;
	private CustomActionMode custommode = null;
	private ActionMode mMode = null;
	private RemwordApp mainApp = null;
	ProgressBarDialog progressbar; 
	private ButtonDialog dialog = null;
	/**
	 * 0 while the dialog offers a download, 3 while it offers to stop a running thread; `click`
	 * branches on it.
	 */
	private int status = 0;
	
	/**
	 * True while a long press has opened the action mode, so each list reload pushes the refreshed
	 * selection back into it.
	 */
	private boolean clickLongflag = false;
	private String SelectVoiceId = null;
    private int SelectPos = 0;
    /**
     * Lets a move step change `SelectPos` only once until the next reload sets it back to true.
     */
    private boolean selectflag = true;
    /**
     * Voice ids of the current list in display order; null until a non-empty list has arrived.
     */
    public String[] listids = null;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = (OfflineResources) this.getActivity();
		mainApp = (RemwordApp) this.getActivity().getApplication();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		dialog = new ButtonDialog(activity);
		View view = inflater.inflate(R.layout.rf_offlinelist, null);
		
		NomessageText = (TextView) view.findViewById(R.id.rf_no_message_info);
		listview = (ListView) view.findViewById(R.id.rf_offline_listview);
		listMainLinear = (LinearLayout) view.findViewById(R.id.rf_message_content_lin);
		
		offlineadapter = new ListOffLineAdapter(this.getActivity(), R.layout.rf_listvoice_item,offlist,1);
		listview.setAdapter(offlineadapter);
		listview.setOnItemClickListener(new ItemClickListener());
		listview.setOnItemLongClickListener(longClick);
		progressbar = new ProgressBarDialog(this.getActivity());
		custommode = new CustomActionMode(2,offlineadapter,handler,mainApp);
		// These codes are the values handled by the `handler` switch below, so the action mode's
		// callbacks reach those cases.
		custommode.SetHandlerOpt(4, 5, 6, 0, -1, 1);
		return view;
	}
	
	/**
	 * Packs the selected id and position into the action mode's data; case 4 reads "voiceid" back
	 * out of the message object.
	 */
	private void setItemLongData()
    {
        BasicBSONObject temp = new BasicBSONObject();
        temp.append("voiceid", SelectVoiceId);
        temp.append("position", SelectPos);
        custommode.setData(temp);
    }
	
	@Override
	public void onResume() {
		// Every resume posts 0, so the list is reloaded whenever the fragment becomes visible
		// again.
		handler.sendEmptyMessage(0);
		super.onResume();
	}
	
	@Override
	public void onPause() {
		if(mMode != null)
		{
			// Cleared before finishing so a later reload does not push a selection into a closed
			// mode.
			clickLongflag = false;
			mMode.finish();
		}
		super.onPause();
	}
	
	@Override
	public void onDestroy() {
		// Detaches this fragment's handler from type-2 download threads, then drops pending
		// messages, so nothing is posted to a destroyed view.
		int tempSize = OfflineDownThreadPool.threads.size();
		for (int i = 0; i < tempSize; i++) {
			DownOfflineThread dThread = OfflineDownThreadPool.threads.get(i);
			if (dThread.OfflineType == 2) {
				dThread.RemoveHandler();
			}
		}
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
	
	AdapterView.OnItemLongClickListener longClick = new AdapterView.OnItemLongClickListener()
	{
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) 
		{
			clickLongflag = true;
			Voiceinfo vinfo = offlist.get(position);
	        SelectVoiceId = vinfo.voiceid;
	        SelectPos = position;
			setItemLongData();
			mMode = activity.startActionMode(custommode);
			return true;
		}
	};
	
	public Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg) 
		{
			switch (msg.what) 
			{
			// Error path: `msg.obj` carries the text to toast.
			case -1:
				mainApp.getToast(msg.obj.toString()).show();
				progressbar.dismiss();
				break;	
			case 0:
			{
				progressbar.show();
				// The thread gets this handler so it can post its reply back here.
				OfflineResourceThread OfflineThread = new OfflineResourceThread(this, mainApp,2);
                OfflineThread.data.append("actionFlag", 2);
                OfflineThread.voiceAction = 0;
                OfflineThread.start();
				break;
			}
			case 1:
				listids = null;
				if (msg.obj== null) 
				{
					offlineadapter.notifyDataSetChanged();
					progressbar.dismiss();
				}
				else
				{
					// Clears and refills rather than replacing, keeping the adapter's reference
					// valid.
					offlist.removeAll(offlist);
	                offlist.addAll(SynListVoice((BasicBSONList) msg.obj));	
	                if(offlist != null)
					{
						if(clickLongflag){
							selectflag = true;
							// After a reorder reload, re-arms one move step and updates the action
							// mode with the item's new position.
							setItemLongData();
						}
						offlineadapter.notifyDataSetChanged();
						int size = offlist.size();
						if(size > 0)
						{
							listids = new String[offlist.size()];
							for (int i = 0; i < size; i++) {
								Voiceinfo info = (Voiceinfo) offlist.get(i);
								listids[i] = info.voiceid;
							}								
							// Re-attaches this handler to running type-2 downloads so their
							// progress arrives as code 3 after the list was rebuilt.
							int size1 = OfflineDownThreadPool.threads.size();
							for (int j = 0; j < size1; j++) {
							    DownOfflineThread dThread = OfflineDownThreadPool.threads.get(j);
							    if(dThread.OfflineType == 2)
							    {
							    	dThread.SetHandler(this);
							    }
							}
						}
					}
					else
					{
						listMainLinear.setVisibility(View.GONE);
						NomessageText.setVisibility(View.GONE);
					}		
	                progressbar.dismiss();
				}
				break;
			case 3:
				VoiceData msgobj = (VoiceData) msg.obj;
				// Only messages with `importVoice` 2 are drawn, the value `click` sets when
				// starting a download from this screen.
				if (msgobj.importVoice == 2) { 
					refreshUI(msgobj);
				}
				msg.obj = null;
				break;
			case 4:
			{
				if (mMode != null) {
					mMode.finish();
				}
				
				// Clears the selection and detaches the handler from every pooled thread, whatever
				// its type, before sending the selected id with `voiceAction` 2.
				SelectPos = -1;				
				progressbar.show();
				int tempSize = OfflineDownThreadPool.threads.size();
				for (int i = 0; i < tempSize; i++) {
					DownOfflineThread dThread = OfflineDownThreadPool.threads.get(i);
					dThread.RemoveHandler();	
				}
				String id = ((BasicBSONObject) msg.obj).getString("voiceid");
				OfflineResourceThread OfflineThread = new OfflineResourceThread(
						handler, mainApp, 1);
				OfflineThread.voiceAction = 2;
				OfflineThread.data.append("id", id);
				OfflineThread.start();
				break;
			}
			case 5:
				// Moves the selected item up. For example, `SelectPos` 3 becomes 2, and
				// `GetSortList` then swaps entries 2 and 3, so the selected item lands at position
				// 2.
				if(selectflag)
				{
					selectflag = false;
					SelectPos--;					
				}
				
					if(SelectPos >= 0){
						BasicBSONObject data = new BasicBSONObject();
						data.append("opt", mainApp.NOTEDICTVSORT);
						data.append("list", GetSortList());
						BasicBSONObject response = mainApp.sendMsg(BSON.encode(data));
						Log.e("object", response + "");
						handler.sendEmptyMessage(0);
					}
					else
					{
						// Already at the top: restores position 0 and re-arms the flag without
						// sending anything.
						SelectPos = 0;					
						selectflag = true;
					}									
				break;
			case 6:
				// Moves down by swapping `SelectPos` with the next entry. For example, `SelectPos`
				// 1 in a list of 4 swaps entries 1 and 2, then `SelectPos` becomes 2. It is
				// skipped when the item is last or a step has not been reloaded yet.
				if(selectflag && SelectPos < offlist.size() - 1)
				{
					BasicBSONObject data = new BasicBSONObject();
					data.append("opt", mainApp.NOTEDICTVSORT);
					data.append("list", GetSortList());
					BasicBSONObject response = mainApp.sendMsg(BSON.encode(data));
					Log.e("object", response + "");
					handler.sendEmptyMessage(0);
					if(selectflag)
					{
						selectflag = false;
						SelectPos++;					
					}
				}			
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * Keeps only entries that have a non-negative "count"; a null list gives an empty result.
	 */
	public ArrayList<Voiceinfo> SynListVoice(BasicBSONList list) {
		ArrayList<Voiceinfo> info = new ArrayList<Voiceinfo>();
		if (list != null) {
			int size = list.size();
			for (int i = 0; i < size; i++) {
				BasicBSONObject item = (BasicBSONObject) list.get(i);
				if (item.containsField("count")&& item.getInt("count") >= 0) {
					Voiceinfo vinfo = new Voiceinfo();
					structVoicePack(vinfo, item);
					info.add(vinfo);
				}
			}
		}
		return info;
	}
	
	private void structVoicePack(Voiceinfo vinfo, BasicBSONObject temp) {
		vinfo.voiceid = temp.getString("id");
		vinfo.title = temp.getString("name");
		vinfo.capatity = this.getResources()
				.getString(R.string.notessnum) + temp.getInt("total");
		if (temp.containsField("progress")) {
			vinfo.progress = temp.getDouble("progress");
		}
		if (temp.containsField("size")) {
			vinfo.voice_size = temp.getString("size");
		}
		// The count minus total difference becomes the shown update number. For example, count 12
		// and total 10 give suffix 2 and set the flag. Otherwise the suffix is "0", which
		// `ItemClickListener` compares against.
		if (temp.getInt("count") - temp.getInt("total") > 0) {
			vinfo.needupdate = this.getResources().getString(
					R.string.needupdate)
					+ (temp.getInt("count") - temp.getInt("total"));
			vinfo.needupdateFlag = true;
		} else {
			vinfo.needupdate = this.getResources().getString(
					R.string.needupdate) + "0";
			vinfo.needupdateFlag = false;
		}		
	}
	
	class ItemClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
				long arg3) {
			// Rows without a tag are ignored.
			if (arg1.getTag() != null) {
				if (mMode != null) {
					mMode.finish();

				}
				Voiceinfo vinfo = new Voiceinfo();
				vinfo = offlist.get(arg2);
				// A running thread for this pack leads to the stop dialog; otherwise a download is
				// offered only when updates are pending.
				DownOfflineThread thread = mainApp.traversingThread(vinfo.voiceid);
				if (thread != null) {
					
					onPauseDownOrImport(thread);
					
				} else {
					String temp = LocalOfflineImages.this.getResources().getString(R.string.needupdate) + "0";
					if(temp.equals(vinfo.needupdate))
					{
						mainApp.getToast(LocalOfflineImages.this.getResources().getString(R.string.download_status)).show();
					}
					else
					{
						status = 0;
						dialog.goneButton();
						dialog.setContent("是否下载该图片包？");
						dialog.setCancel("取消", click);
						dialog.setConfirm("确定", click);
						dialog.setData(vinfo);
						dialog.show();
					}
					
				}
			}
		}
	}
	
	private void onPauseDownOrImport(DownOfflineThread thread) {
		status = 3;
		dialog.goneButton();
		// `step` picks the prompt; the dialog appears only when the thread's `had_save` is set.
		if(thread.data.step == 2) {
			dialog.setContent("是否取消导入？");
		}else if(thread.data.step == 1) {
			dialog.setContent("是否暂停下载？");
		}else {
			dialog.setContent("是否取消下载？");
		}
		dialog.setCancel("取消", click);
		dialog.setConfirm("确定", click);
		dialog.setData(thread.data);
		if (thread.data.had_save) {
			dialog.show();
		}
	}
	
	private void refreshUI(VoiceData msgobj) {
		// The list child index is the list position minus the first visible position; rows off
		// screen give null and are skipped.
		int first = listview.getFirstVisiblePosition();
		convertView = listview.getChildAt(getResourcePostion(msgobj.voiceid)
				- first);
		if (convertView != null) {
			convertView_status = (TextView) convertView
					.findViewById(R.id.rf_listvoice_num);
			if (convertView_status != null) {
				convertView_progress_text = (TextView) convertView
						.findViewById(R.id.rf_listvoice_updatenum);
				convertView_bar = (ProgressBar) convertView
						.findViewById(R.id.rf_listvoice_progress);
				convertView_progress_text.setText(msgobj.progress_text);
				convertView_status.setText(msgobj.progress_status);
				convertView_bar.setIndeterminate(false);
				convertView_bar.setVisibility(View.VISIBLE);
				convertView_bar.setMax(msgobj.total);
				convertView_bar.setProgress(msgobj.progress);
			}
		}
	}

	/**
	 * Returns the index of the matching id, or `offlist.size()` when none matches.
	 */
	public int getResourcePostion(String id) {
		int postion = 0;
		for (Voiceinfo info : offlist) {
			if (info.voiceid.equals(id)) {
				break;
			}
			postion++;
		}
		return postion;
	}
	
	View.OnClickListener click = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			
			if (v.getId() == dialog.confirm.getId()) {
				if(status == 0) {
					Voiceinfo vinfo = (Voiceinfo) dialog.getData();
					// A negative space figure just closes the dialog; otherwise free space is
					// checked before starting.
					int need_memory = (int) mainApp.SDcardNeedSpace(vinfo.voice_size);
					if(need_memory < 0) {
						dialog.hide();
						return ;
					} else {
					if(mainApp.IsSDAvailale(need_memory) == false) {
						mainApp.getToast("SD卡存储空间不足").show();
						dialog.hide();
						return;
					}
					}
					DownOfflineThread thread = mainApp.traversingThread(vinfo.voiceid);
					// A download starts only if no thread already exists for this id.
					if (thread == null) {
						VoiceData vdata = new VoiceData();
						vdata.voiceid = vinfo.voiceid;
						vdata.importVoice = 2;
						startDown(vdata, handler);
					} 
				}else if(status == 3) {
					VoiceData vinfo = (VoiceData) dialog
							.getData();
					DownOfflineThread thread = mainApp.traversingThread(vinfo.voiceid);
					if(thread != null){
						// Step 1 or later clears `had_save` before breaking; step 0 breaks only
						// with an open socket; `Remove()` runs in both cases.
						if(thread.data.step >= 1) {
							thread.data.had_save = false;
							thread.breakDownLoad();
						} else if(thread.socket != null) {
							thread.breakDownLoad();
						}
						thread.Remove();
					}
				}
				dialog.hide();
			} else if (v.getId() == dialog.cancel.getId()) {
				dialog.hide();
			}
			// Redraws rows after any dialog button.
			offlineadapter.notifyDataSetChanged();
		}
	};
	
	public void startDown(VoiceData info, Handler handler) {
		OfflineDownThreadPool.downdata(info, handler, mainApp,2);
	}
	
	/**
	 * Builds id/pos pairs in list order, with `SelectPos` and the next entry swapped. For example,
	 * with 4 items and `SelectPos` 1, the result is id0→0, id1→2, id2→1, id3→3.
	 */
	private ArrayList<BasicBSONObject> GetSortList()
    {
        ArrayList<BasicBSONObject> slist = new ArrayList<BasicBSONObject>();
        int size = offlist.size();
        for (int i = 0; i < size; i++)
        {
            Voiceinfo item = offlist.get(i);
            if(SelectPos == i)
            {
                BasicBSONObject object = new BasicBSONObject();
                object.append("id", item.voiceid);
                object.append("pos", i+1);
                slist.add(object);

                Voiceinfo item1 = offlist.get(i+1);
                BasicBSONObject object1 = new BasicBSONObject();
                object1.append("id", item1.voiceid);
                object1.append("pos", i);
                slist.add(object1);
                i++;
            }
            else
            {
                BasicBSONObject object = new BasicBSONObject();
                object.append("id", item.voiceid);
                object.append("pos", i);
                slist.add(object);
            }
        }
        return slist;
    }
}
