/*
 * Shows the locally stored offline voice packs in a list, lets the user start, pause or cancel
 * each pack's download or import, and lets them reorder packs from a long-press action mode. Most
 * work runs through the handler. onResume posts message 0, which starts a background fetch; the
 * list reply is handled as message 1 and rebuilds offlist in place. Download threads report
 * progress as message 3, and the action-mode buttons arrive as 4, 5 and 6. SelectPos, selectflag
 * and clickLongflag are shared between the long-click listener, the reload and the move cases, and
 * each move ends by reloading the list through message 0.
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

/**
 * 离线本地资源
 */
public class LocalOfflineVoices extends SherlockFragment {

	
	TextView NomessageText;	//无消息提示
	
	
	/**
	 * 离线语音包列表
	 */
	private ArrayList<Voiceinfo> offlist = new ArrayList<Voiceinfo>();
	/**
	 * 离线语音包对应的listview
	 */
	ListView listview;
	
	/**
	 * 离线的appter
	 */
	ListOffLineAdapter offlineadapter;
	
	/**
	 * 菜单项
	 */
	private CustomActionMode custommode = null;

	/**
	 * Action mode started by a long press; it is finished before handling an item click, on pause
	 * and when pinning.
	 */
	private ActionMode mMode = null;
	/**
	 * 全局实例
	 */
	private RemwordApp mainApp = null;
	/**
	 * Host activity, cast in onCreate; hosting this fragment in any other activity type throws
	 * ClassCastException.
	 */
	private OfflineResources activity;
	
    /**
     * 提示对话框
     */
    private ButtonDialog dialog = null;
    /**
     * item的视图内容
     */
    private View convertView;
    
    private TextView convertView_status;
    
    private ProgressBar convertView_bar;
    
    private TextView convertView_progress_text;
    
    /**
     * 状态
     * 0：点击item,弹出框提示，用户准备下载语音包，弹出对应的dialog提示
     * 3：点击取消下载，是否取消
     * 
     */
    private int status = 0;
    

    LinearLayout listMainLinear;
    /**
     * 是否选中过item，长按之后就选中了被长按的item
     */
    private boolean clickLongflag = false;
    
    /**
     * Voice id of the long-pressed row, handed to the action mode by setItemLongData.
     */
    private String SelectVoiceId = null;
    
    /**
     * Row index used by GetSortList as the upper row of the pair to swap; set to -1 when pinning.
     */
    private int SelectPos = 0;
    //设置移动的标志位，无论单击还是长按点击两次以上listview无法捕捉位置信息
    private boolean selectflag=true;
    
    ProgressBarDialog progressbar;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	activity = (OfflineResources) getActivity();
    	mainApp = (RemwordApp)getActivity().getApplication();
    	
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater,
    		ViewGroup container, Bundle savedInstanceState) {
	    dialog = new ButtonDialog(activity);
	    View view = inflater.inflate(R.layout.rf_offlinelist, null);
	    NomessageText = (TextView)view.findViewById(R.id.rf_no_message_info);
	    
	    listview = (ListView)view.findViewById(R.id.rf_offline_listview);
	    listMainLinear = (LinearLayout)view.findViewById(R.id.rf_message_content_lin);
		// The adapter is given offlist itself, so rows change by mutating offlist and calling
		// notifyDataSetChanged.
		offlineadapter = new ListOffLineAdapter(getActivity(),R.layout.rf_listvoice_item,offlist,1);
		listview.setAdapter(offlineadapter);
		listview.setOnItemClickListener(new ItemClickListener());
		listview.setOnItemLongClickListener(longClick);
		progressbar = new ProgressBarDialog(getActivity());
	    // The six codes passed to the action mode match handler cases 4, 5, 6, 0, -1 and 1 below.
	    custommode= new CustomActionMode(2,offlineadapter,handler,mainApp);
	    custommode.SetHandlerOpt(4, 5, 6, 0, -1, 1);
	    return view;
    }
    
    /**
     * Packs the selected id and position as BSON for the action mode; it runs on long press and
     * again after each reload while clickLongflag is set.
     */
    private void setItemLongData(){
		 //设置当前选中项数据
		 BasicBSONObject temp = new BasicBSONObject();
		 temp.append("voiceid", SelectVoiceId);
		 temp.append("position", SelectPos);
		 custommode.setData(temp);
	 }
    
    /**
     * 长按此item事件
     */
    AdapterView.OnItemLongClickListener longClick=new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int arg2,
				long arg3) {
			// Stays true until onPause, so later reloads keep refreshing the action mode's
			// selection data.
			clickLongflag = true;
			Voiceinfo vinfo = offlist.get(arg2);
			SelectVoiceId = vinfo.voiceid;
			SelectPos = arg2;
			Log.e("SelectPos", "当前选中位置:"+SelectPos);
			//设置当前选中项数据
			setItemLongData();
			mMode=activity.startActionMode(custommode);
			return true;
		}
	};
    
    public Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what)
			{
				//初始化语音包列表
				case 0:
				{
					progressbar.show();
					// The thread is given this handler so its list reply comes back here and is
					// handled in case 1.
					OfflineResourceThread OfflineThread = new OfflineResourceThread(this, mainApp, 1);
					OfflineThread.data.append("actionFlag", 2);
					OfflineThread.voiceAction = 0;
					OfflineThread.start();
					
				}
				break;
				//接收到服务器的返回的列表
				case 1:
					//第一此添加显示listview
					listids = null;
					// A null reply leaves offlist unchanged but still redraws and hides the
					// progress dialog.
					if(msg.obj==null)
					{
						offlineadapter.notifyDataSetChanged();
						progressbar.dismiss();
						return;
					}
					
					// The list is cleared and refilled in place rather than replaced, because the
					// adapter holds this same list reference.
					offlist.removeAll(offlist);
					offlist.addAll(SynListVoice((BasicBSONList)msg.obj));
					
					if(offlist!=null){
						//判断是否长按
						if(clickLongflag){
							//设置动画移动效果
							selectflag = true;
							//设置当前选中项数据
							setItemLongData();
						}
						//刷新下，然后判断下位置是否需要进行更新
						offlineadapter.notifyDataSetChanged();
						int size = offlist.size();
						if(size>0){
							listids = new String[offlist.size()];
							for(int i=0;i<size;i++){
								Voiceinfo info = offlist.get(i);
								listids[i]=info.voiceid;
							}
							//假如线程池已经存在该语音包正在下载或导入，设置当前fragment的handler为最新的处理handler
							int size1 = OfflineDownThreadPool.threads.size();
							for(int j=0;j<size1;j++){
								DownOfflineThread dThread = OfflineDownThreadPool.threads.get(j);
								if(dThread.OfflineType==1){
									dThread.SetHandler(this);
								}
							}
						}
					}else{
						listMainLinear.setVisibility(View.GONE);
						NomessageText.setVisibility(View.GONE);
					}
					progressbar.dismiss();
					break;
				//刷新视图，可能来自后台服务不断更新的消息,因为回掉数据可能也是会变化的
				case 3:
					// Progress is drawn only for entries marked importVoice 2, the mark set when a
					// download is started from this screen.
					VoiceData msgobj = (VoiceData) msg.obj;
					//说明正在导入运行中
					if(msgobj.importVoice==2)
					{
						//直接更新进度条视图
						refreshUI(msgobj);
					}
					// Clears the reference to the progress object once it has been handled.
					msg.obj = null;
					break;
				case 4:
					//置顶，点击置顶按钮进行上移操作
					if(mMode!=null){
						mMode.finish();
					}
					
					SelectPos = -1;
					
					progressbar.show();
					//置顶后先释放所有下载线程监听器，然后初始化当前控制器，重新获取一遍数据
					int tempSize = OfflineDownThreadPool.threads.size();
					for(int i=0;i<tempSize;i++){
						OfflineDownThreadPool.threads.get(i).RemoveHandler();
					}
					
					//将当前选择项置顶
					String id = ((BasicBSONObject)msg.obj).getString("voiceid");
					OfflineResourceThread OfflineThread = new OfflineResourceThread(handler, mainApp, 1);
					OfflineThread.voiceAction = 2;
					OfflineThread.data.append("id",id);
					OfflineThread.start();					
					break;
				case 5:
					//在接收到初始化语音包列表请求后，所有非导入的下载或暂停状态的item均已释放，某下载线程可能处在等待导入状态
					if(selectflag){
						selectflag = false;
						// On the first press after a reload the selection steps up one so
						// GetSortList swaps it with the row above: a selection at 2 becomes 1, and
						// rows 1 and 2 trade places; a selection at 0 becomes -1 and takes the
						// else branch.
						SelectPos = SelectPos-1;
					}
					if(SelectPos>=0){
						//组包发送更新协议，并刷新列表
						BasicBSONObject data = new BasicBSONObject();
						data.append("opt",mainApp.NOTEDICTVSORT);
						data.append("list",GetSortList());
						// The server's answer is only logged; the new order is shown by the reload
						// that follows.
						BasicBSONObject object = mainApp.sendMsg(BSON.encode(data));
						Log.e("object",""+object);
						handler.sendEmptyMessage(0);
						break;
					}else{
						// At the top nothing is sent; the position resets to 0 and the flag is
						// rearmed.
						SelectPos = 0;
						//当前开关设为可点击选中状态，再次点击按钮时listview可获得最新的点击item位置信息
						selectflag = true;
					}
					break;
				case 6:
					//选中项不是最后一项时，组包发送更新协议，并刷新列表
					if(selectflag && SelectPos<offlist.size()-1){
						// The bound keeps GetSortList's i+1 lookup in range: with 4 rows and
						// SelectPos 2, rows 2 and 3 swap and SelectPos becomes 3, so a further
						// press fails the check and is ignored.
						BasicBSONObject data = new BasicBSONObject();
						data.append("opt",mainApp.NOTEDICTVSORT);
						data.append("list",GetSortList());
						BasicBSONObject object = mainApp.sendMsg(BSON.encode(data));
						Log.e("object",""+object);
						handler.sendEmptyMessage(0);
						if(selectflag){
							selectflag = false;
							// Moves the selection with the row until the next reload rearms
							// selectflag.
							SelectPos++;
						}
					}
					break;
				case -1:
					// Shows the text carried by the message as a toast and hides the progress
					// dialog.
					mainApp.getToast(msg.obj.toString()).show();
					progressbar.dismiss();
					break;
				default:
					break;
			}
		}
	};
    
	/**
	 * Builds the pause or cancel prompt from the thread's step: 2 is an import, 1 a running
	 * download, anything else an idle entry. The status and data are set either way, but the
	 * dialog only appears when had_save is true.
	 */
	private void onPauseDownOrImport(DownOfflineThread thread){
		status = 3;
		dialog.goneButton();
		if(thread.data.step==2){
			dialog.setContent("是否取消导入？");//该语音包正在导入，是否取消导入？
		}else if(thread.data.step==1){
			dialog.setContent("是否暂停下载？");//该语音包正在下载，是否暂停该语音包下载？
		}else{
			dialog.setContent("是否取消下载？");//该语音包未下载(暂停或取消)，是否取消下载?
		}
		dialog.setCancel("取消", click);
		dialog.setConfirm("确定", click);
		dialog.setData(thread.data);
		if(thread.data.had_save){
			dialog.show();
		}
	}
	
    @Override
	public void onResume() {
    	Log.e("LocalOfflineVoices", "onResume>>>>>");
    	// The list is reloaded every time the fragment resumes.
    	handler.sendEmptyMessage(0);
		super.onResume();
	}

	@Override
	public void onPause() {
		if(mMode!=null)
		{
			// Ends the long-press selection so reloads after returning no longer push selection
			// data.
			clickLongflag = false;
			mMode.finish();
		}
    	super.onPause();
	}
	
	@Override
	public void onDestroy() {
		// Only type 1 threads are detached, and pending messages are removed so a queued reload or
		// progress update is not handled after destroy.
		int tempSize = OfflineDownThreadPool.threads.size();
		for(int i=0;i<tempSize;i++){
			DownOfflineThread dThread = OfflineDownThreadPool.threads.get(i);
			if(dThread.OfflineType==1){
				dThread.RemoveHandler();
			}
		}
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
	
    class ItemClickListener implements AdapterView.OnItemClickListener
	{
		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
				long arg3) {
			// Rows whose view has no tag ignore clicks.
			if(arg1.getTag()!=null){
				if(mMode!=null){
					mMode.finish();
				}
				
				Voiceinfo vinfo = new Voiceinfo();
				vinfo = offlist.get(arg2);
				// Whether the pack is already in the download pool decides between the pause or
				// cancel prompt and the download prompt.
				DownOfflineThread thread = mainApp.traversingThread(vinfo.voiceid);
				if(thread!=null)
				{//在线程池中存在，暂停或取消
					onPauseDownOrImport(thread);
				}else{//未下载或导入，确认是否下载
					// This matches the exact text structVoicePack builds when count is not above
					// total, so a pack with nothing new only gets a toast.
					String temp = getResources().getString(R.string.needupdate)+"0";
					if(temp.equals(vinfo.needupdate)){
						mainApp.getToast(getResources().getString(R.string.download_status)).show();
					}else{
						status = 0;
						dialog.goneButton();
						dialog.setContent("是否下载该语音包？");
						dialog.setCancel("取消", click);
						dialog.setConfirm("确定", click);
						dialog.setData(vinfo);
						dialog.show();
					}
				}
			}
			
		}
	}
    View.OnClickListener click = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			VoiceData vinfo;
			DownOfflineThread thread;
			// Confirm and cancel are told apart by comparing the clicked view's id with the
			// dialog's buttons.
			if(v.getId()==dialog.confirm.getId())
			{
				if(status==0)
				{//判断tf卡剩余空间是否充足
					Voiceinfo vinfo1 = (Voiceinfo)dialog.getData();
					// A negative required size closes the dialog without starting anything.
					int need_memory = (int) mainApp.SDcardNeedSpace(vinfo1.voice_size);
					if(need_memory<0){
						dialog.hide();
						return ;
					}
					if(!mainApp.IsSDAvailale(need_memory)){
						mainApp.getToast("SD卡存储空间不足").show();
						dialog.hide();
						return;
					}
					//确认完成，进入此处说明是点击确定，判断该语音包之前是否下载过
					thread = mainApp.traversingThread(vinfo1.voiceid);
					if(thread==null)
					{//之前未下载过，下载语音包
						VoiceData vdata = new VoiceData();
						vdata.voiceid=vinfo1.voiceid;
						//导入项,标识符
						vdata.importVoice = 2;
						startDown(vdata,handler);
						
					}
				}else if(status==3)
				{
					vinfo = (VoiceData) dialog.getData();
					
					//取消该语音包的下载或导入操作，判读该语音包是在下载还是在导入，
					DownOfflineThread thread1 = mainApp.traversingThread(vinfo.voiceid);
					if(thread1!=null){
						// An active transfer is marked unsaved before being interrupted; an idle
						// one is interrupted only if its socket is open. The thread is removed
						// from the pool in both cases.
						if(thread1.data.step>=1){
							//如果正在下载或导入过程中，标记未保存并中断
							thread1.data.had_save = false;
							thread1.breakDownLoad();
						}else{
							//如果下载前已获得连接socket，直接关闭
							if(thread1.socket!=null){
								thread1.breakDownLoad();
							}
						}
						thread1.Remove();
					}
				}
				
				dialog.hide();
			}else if(v.getId()==dialog.cancel.getId())
			{
				dialog.hide();
			}
			// Redraws rows so each reflects its pack's new state.
			offlineadapter.notifyDataSetChanged();
		}
	};
	/**
	 * 更新视图
	 * @param msgobj
	 */
	private void refreshUI(VoiceData msgobj)
	{
		/*正在导入的项的绘制总是在最下面，当导入项的位置还未绘制时是获取不到该项的计数时不能输出导入进度的，所以
		 *需要判断计数目前属于没有第几项，假如在最上面时总能绘制出来直接操作就行，如果在中间则从上面进行添加
		 */ 
		int first=listview.getFirstVisiblePosition();
		// getChildAt takes an index relative to the first visible row and returns null when the
		// row is off screen, or when the id is absent (getResourcePostion then returns the list
		// size), so the update is skipped.
		convertView = listview.getChildAt(getResourcePostion(msgobj.voiceid)-first);
		if(convertView!=null)
		{
			convertView_status = (TextView)convertView.findViewById(R.id.rf_listvoice_num);
			if(convertView_status!=null){
				convertView_progress_text = (TextView)convertView.findViewById(R.id.rf_listvoice_updatenum);
				convertView_bar = (ProgressBar)convertView.findViewById(R.id.rf_listvoice_progress);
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
	 * Linear search for the first row with this id; returns offlist.size() when none matches, e.g.
	 * searching "c" in [a, b] returns 2.
	 */
	public int getResourcePostion(String id){
		int postion = 0;
		for(Voiceinfo info:offlist)
		{
			if(info.voiceid.equals(id))
			{
				break;
			}
			postion++;
		}
		return postion;
	}
  
    public void startDown(VoiceData info,Handler handler01)
    {
    	// The type passed here is the same 1 that case 1 and onDestroy filter on.
    	OfflineDownThreadPool.downdata(info,handler01,mainApp,1);
    }
	
	/**
	 * 解析语音包列表的列表数据
	 * @param list
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public ArrayList<Voiceinfo> SynListVoice(BasicBSONList list)
	{
		ArrayList<Voiceinfo> info = new ArrayList<Voiceinfo>();
		if(list!=null)
		{
			int size = list.size();
			for(int i=0;i<size;i++)
			{
				// Entries with no count or a negative count are dropped from the list.
				BasicBSONObject item = (BasicBSONObject)list.get(i);
				//判断是否存在值，及值是否大于等于0，小于0说明该语音包不再提供
				if(item.containsField("count")&&item.getInt("count")>=0)
				{
					Voiceinfo vinfo = new Voiceinfo();
					structVoicePack(vinfo,item);
					info.add(vinfo);
				}
			}
		}
		return info;
	}
	
	/***
	 * 解析数据填充
	 * @param vinfo
	 * @param temp
	 */
	private void structVoicePack(Voiceinfo vinfo,BasicBSONObject temp){
		// Fills display fields from one server entry; progress and size are set only when present.
		vinfo.voiceid = temp.getString("id");
		vinfo.title   = temp.getString("name");
		vinfo.capatity  = getResources().getString(R.string.notessnum)+temp.getInt("total");
		if(temp.containsField("progress"))
		{
			vinfo.progress  = temp.getDouble("progress");
		}
		
		if(temp.containsField("size")){
			vinfo.voice_size = temp.getString("size");
		}
		
		// The update count is count minus total: count 120 with total 100 gives the needupdate
		// text plus "20" and sets the flag, while count 100 or less gives the text plus "0".
		if(temp.getInt("count")-temp.getInt("total")>0)
		{
			vinfo.needupdate = getResources().getString(R.string.needupdate)+(temp.getInt("count")-temp.getInt("total"));
			vinfo.needupdateFlag = true;
		}else
		{
			vinfo.needupdate = getResources().getString(R.string.needupdate)+"0";
			vinfo.needupdateFlag = false;
		}
	}
	
	/**
	 * Voice ids in list order, rebuilt by each non-null reply; it stays null when the list is
	 * empty.
	 */
	public String[] listids = null;
	
	/**
	 * 组现成下载列表的排序的list数据
	 * @return
	 */
	private ArrayList<BasicBSONObject> GetSortList(){
		// Lists every row with its position, with the rows at SelectPos and SelectPos+1 exchanged:
		// for [a, b, c] and SelectPos 1 it yields a:0, b:2, c:1.
		ArrayList<BasicBSONObject> slist = new ArrayList<BasicBSONObject>();
		int size = offlist.size();
		for(int i=0;i<size;i++){
			Voiceinfo item = offlist.get(i);
			Log.e("SelectPos", "SelectPos>>>>>>>>>>>>>>>>>>>:"+SelectPos);
			if(SelectPos==i){
				BasicBSONObject object = new BasicBSONObject();
				object.append("id", item.voiceid);
				object.append("pos", i+1);
				slist.add(object);
				// Reads the next row, so SelectPos must be below size-1; the move cases keep it
				// there before calling.
				Voiceinfo item1 = offlist.get(i+1);
				BasicBSONObject object1 = new BasicBSONObject();
				object1.append("id", item1.voiceid);
				object1.append("pos", i);
				slist.add(object1);
				i++;		
			}else{
				BasicBSONObject object = new BasicBSONObject();
				object.append("id", item.voiceid);
				object.append("pos", i);
				slist.add(object);
			}
		}
		return slist;
	}
}
