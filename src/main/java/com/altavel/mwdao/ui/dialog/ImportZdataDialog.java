package com.altavel.mwdao.ui.dialog;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.altavel.mwdao.R;
import com.altavel.mwdao.bean.CData;
import com.altavel.mwdao.common.RemwordApp;
import com.altavel.mwdao.tools.thread.DictThread;
import com.altavel.mwdao.tools.thread.DownDictRecord;
import com.altavel.mwdao.tools.thread.DownDictThread;

import java.io.File;
import java.util.Iterator;

import org.bson.BasicBSONObject;

public class ImportZdataDialog {
	private Activity context 	= null;
	private RemwordApp mainApp 	= null;
	private CData data			= null;
	
	private ButtonDialog importDialog = null;
	private ButtonDialog deleteFileDialog = null;
	private Handler bookListHandler		 = null;
	
	private ProgressBar import_progressbar 		= null;		// 显示离线包导入时的进度条
	private TextView import_progressbar_status  = null;		// 显示导入状态
	private TextView import_progressbar_text  	= null;		// 显示导入的进度
	private TextView import_local_dict_name 	= null;		// 显示需要导入的词典名
	
	private int actionflag 					= 2;		//默认为2离线资料包文件动作，3表示离线资源包文件动作
	/**
	 * Cleared after the first progress message shows the dialog, and again by the cancel button.
	 * After that, message 43 dismisses the dialog instead of showing it.
	 */
	private boolean flagshow 				= true;		//加此变量来控制什么时候显示试图，什么时候不显示
	/**
	 * Selects what the cancel button reads from the dialog's data: a DownDictThread when true, or
	 * a BSON object whose "id" is looked up in DownDictRecord.threads when false.
	 */
	private boolean setdataflag=false;			//标记是否已通过setImportHandler设置了导入线程
	public ImportZdataDialog(Activity context,RemwordApp mainApp,CData data,Handler importhandler, int actionflag)
	{
		this.context = context;
		this.mainApp = mainApp;
		this.data=data;
		this.bookListHandler=importhandler;
		this.actionflag=actionflag;
		initDialog();
	}
	/**
	 * Redirects the thread's messages to this dialog and keeps the thread as dialog data for
	 * cancelling. The dialog is shown only while the activity is not finishing.
	 */
	public void setImportHandler(DownDictThread thread,String name)
	{
		thread.SetHandler(this.importDictHandler);
		this.importDialog.setData(thread);
		this.setdataflag=true;
		import_local_dict_name.setText(name);
		if (this.context!=null&& !this.context.isFinishing()) 
			this.importDialog.show();
	}
	
	/**
	 * 检查离线资料包信息，添加离线ID在下载线程池或者直接添加导入
	 * 
	 */
	public void importDictCheck()
	{
		File file = new File(data.path);
		data.isimport=1;			// 判断当前数据应用来自离线包的导入，其他应用为添加
		// The limit is in megabytes rounded up; e.g. 3,500,000 bytes gives 4.0.
		double filelimit=Math.ceil(file.length()/(1024.0*1024));
		this.mainApp.mainLog(5, "FileSize", "file.length = "+file.length()+",    ---->>>> "+(int)file.length()/(1024*1024)+",  filelimit = "+(int)filelimit);
		if (!mainApp.IsSDAvailale((int)filelimit))		// 判断SD卡存储空间是否足够
		{
			// When space is short, the activity is passed to mainApp.ShiftFile rather than showing
			// a toast.
			mainApp.ShiftFile(context,true);
		}
		else if(DownDictRecord.threads.size()>0)		// 当前已有离线包导入
		{
			// 0 queues this import, 1 means another file with a known path is queued, and 2 means
			// this same path is already queued. Threads whose path is null are skipped, as in the
			// loop below.
			int state = 0;
			Iterator<DownDictThread> iterator = DownDictRecord.threads.iterator();
			while(iterator.hasNext())
			{
				DownDictThread thread = iterator.next();
				if(thread.data.path == null)				// 文件位置未确认的线程跳过
				{
					continue;
				}
				state = 1;
				if(this.data.path.equals(thread.data.path))
				{
					state = 2;
					if(thread.data.step == 2 ) 
					{
						if(actionflag==2){
							this.DisplayToast("正在导入该离线资料");
						}else if(actionflag==3){
							this.DisplayToast("正在导入该离线资源包");
						}
					}else{
						if(actionflag==2){
							this.DisplayToast("该离线资料已添加，正等待导入...");
						}else{
							this.DisplayToast("该离线资源包已添加，正等待导入...");
						}
					}
					break;
				}
			}
			if(state == 0)
			{
				if(actionflag==2){
					this.DisplayToast("该离线资料已添加，正等待导入...");
				}else if(actionflag==3){
					this.DisplayToast("该离线资源包已添加，正等待导入...");
				}
				DownDictRecord.downdata(data, this.importDictHandler, this.mainApp,actionflag);
			}
			else if(state == 1)
			{
				this.DisplayToast("不支持多本导入");
			}
		}
		else{
			DownDictRecord.downdata(data, this.importDictHandler, this.mainApp,actionflag);
		}
	}
	
	private Handler importDictHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			if (!Thread.currentThread().isInterrupted())
			{
				switch (msg.what)
				{
				// Ends the import: the dialog closes and, for flag 2, the list refreshes. With obj
				// present and arg2 -13 a fixed long toast appears; otherwise the BSON "error"
				// field is shown when it exists.
				case -74:
					BasicBSONObject obj=(BasicBSONObject) msg.obj;
					if (importDialog!=null)
					importDialog.dismiss();
					if (actionflag==2) {
						bookListHandler.sendEmptyMessage(0);
					}
					if (msg.obj != null && msg.arg2==-13)
					{
						Toast.makeText(context, "该词典不存在", Toast.LENGTH_LONG).show();
					}else{
						if(obj.get("error")!=null){
							DisplayToast(obj.getString("error"));
						}
					}
					break;
				// Sent by the deletion thread when a SecurityException stops the file delete.
				case 0:
					DisplayToast("离线包删除失败");
					if (actionflag==2) {
						bookListHandler.sendEmptyMessage(0);
					}
					break;
			    // Posted by RefreshImportUI after success, which sets deleteFileDialog's data just
			    // before posting, so cdata is the imported item. For flag 2, a DictThread with
			    // dictAction 1 reloads the group, using "000" when groupid is null; for flag 3,
			    // message 1 goes to bookListHandler.
			    case 10:
			    	CData cdata=(CData) deleteFileDialog.getData();
			    	if (actionflag==2) {
			    		DictThread mThread = new DictThread(mainApp, bookListHandler);
				    	mThread.dictAction = 1;
				    	if (cdata.groupid!=null) {
				    		mThread.data.append("groupid", cdata.groupid);
						}else {
							mThread.data.append("groupid", "000");
						}
						mThread.start();
					}else if(actionflag==3){
						//刷新离线资源包的页面
						bookListHandler.sendEmptyMessage(1);
					}
			    	deleteFileDialog.show();
					break;
				// On the first progress update the dialog is shown, provided the activity is alive
				// and the dialog is not already showing; flagshow keeps later updates from showing
				// it again.
				case 11:
					CData dictUI  = (CData) msg.obj;
					RefreshImportUI(dictUI); 
					if (flagshow) {//保证只显示一次
						flagshow=false;
						if (context!=null&& !context.isFinishing()) {
							if (!importDialog.isShowing()) {
								importDialog.show();
							}
						}
					}
					break;

				// Start notice: the BSON name and object go onto the dialog, and a fresh CData
				// resets the progress views to the waiting state.
				case 43:
					mainApp.mainLog(5, "case 43","opt = 43 and add dict to list, notify");
					if(msg.obj != null)
					{
						BasicBSONObject dictobj =(BasicBSONObject)msg.obj;
						import_local_dict_name.setText(dictobj.getString("name"));				// 从传递的数据中，显示当前离线包的名称
						importDialog.setData(dictobj);
						if (flagshow&&context!=null&& !context.isFinishing()) {//保证只显示一次
							importDialog.show();
						}else {
							importDialog.dismiss();
						}
						CData data = new CData();
						RefreshImportUI(data);
					}
					break;
				default:
					break;
				}
			}
		}
	};

	View.OnClickListener click = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// Both branches treat the thread the same way. A waiting thread is flagged to stop and
			// taken out of the shared queue, so importDictCheck no longer counts it. A running
			// one, at step 2, is closed with closeSync.
			if (setdataflag) {
				DownDictThread thread=(DownDictThread) importDialog.getData();
				if(thread != null)
				{
					if(thread.data.step != 2 ) 											// 等待导入，说明线程没有启动，停止线程
					{
						thread.flag = false;
						DownDictRecord.threads.remove(thread);
					}else{
						thread.closeSync();
					}
				}
			}else {
				BasicBSONObject temp = (BasicBSONObject)importDialog.getData();
				DownDictThread thread = traversingThread(temp.getString("id"));				// 遍历当前所有线程数据，暂停正在运行线程
				if(thread != null)
				{
					if(thread.data.step != 2 ) 											// 等待导入，说明线程没有启动，停止线程
					{
						thread.flag = false;
						DownDictRecord.threads.remove(thread);
					}else{
						thread.closeSync();
					}
				}
			}
			flagshow=false;
			importDialog.dismiss();
			
		}
	};

	View.OnClickListener onClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			if (v.getId() == deleteFileDialog.confirm.getId())
			{
				new Thread()
				{
					@Override
					public void run()
					{
						// Reads the CData stored by RefreshImportUI on success, so the file
						// deleted is the one just imported.
						CData data=(CData) deleteFileDialog.getData();
						try
						{
							File file = new File(data.path);
							file.delete();

						}
						catch (SecurityException e)
						{
							importDictHandler.sendEmptyMessage(0); 
						}
					}
				}.start();
			}
			deleteFileDialog.dismiss();
		}
		
	};
	
	/**
	 * success 1 or 0 ends the import. Only 1 stores the data and posts message 10 to open the
	 * delete prompt; either value refreshes the list for flag 2 and closes the dialog. Any other
	 * success value leaves the dialog open for further updates.
	 */
	private void RefreshImportUI(CData data)
	{	
		if(data.step == 2)
		{
			import_progressbar.setMax(data.total);
			import_progressbar.setProgress(data.current);
			import_progressbar_status.setText(data.text_status);
			import_progressbar_text.setText(data.down_progress_text);
		}else{
			
			import_progressbar.setMax(0);
			import_progressbar.setProgress(0);
			import_progressbar_status.setText("等待导入...");
			import_progressbar_text.setText("");
		}
		if (data.success == 1 || data.success == 0)
		{
			if (data.success == 1)
			{
				deleteFileDialog.setData(data);
				importDictHandler.sendEmptyMessage(10); 
			}
			if (actionflag==2) {
				bookListHandler.sendEmptyMessage(0);
			}
			importDialog.dismiss();
		}

	}

	private void initDialog()
	{
		View importView = this.context.getLayoutInflater().inflate(R.layout.rf_download_progress, null);

		import_progressbar = (ProgressBar) importView.findViewById(R.id.rf_dict_import_progressbar);
		import_local_dict_name = (TextView) importView.findViewById(R.id.rf_import_local_offline_name);
		import_progressbar_status = (TextView) importView.findViewById(R.id.rf_import_progressbar_status);
		import_progressbar_text = (TextView) importView.findViewById(R.id.rf_import_progressbar_text);
		
		import_local_dict_name.setTextColor(this.context.getResources().getColorStateList(mainApp.isLight ? R.drawable.rf_listview_item_text_title_status : R.drawable.rf_listview_item_text_title_status_dark));

		importDialog = new ButtonDialog(context);
		// Only flags 2 and 3 set a title; any other value keeps ButtonDialog's default.
		if(actionflag==2){
			importDialog.setTitle("资料导入");
		}else if(actionflag==3){
			importDialog.setTitle("资料离线资源包导入");
		}
		importDialog.setCancelable(false);
		importDialog.setConfirm("取消导入", click);
		importDialog.setView(importView);

		deleteFileDialog = new ButtonDialog(context);
		deleteFileDialog.setTitle("系统提示");
		deleteFileDialog.setContent("数据已经成功导入，原始离线包已经不需要了。请问是否需要删除？");
		deleteFileDialog.setCancel("否", onClickListener);
		deleteFileDialog.setConfirm("是", onClickListener);
	}
	
	/**
	 * Linear search of the shared queue returning the first thread whose data.id equals id, or
	 * null when none match; id must not be null, because equals is called on it.
	 */
	private DownDictThread traversingThread(String id)
	{
		DownDictThread dict_thread = null;
		Iterator<DownDictThread> iterator = DownDictRecord.threads.iterator();
		while (iterator.hasNext())
		{
			DownDictThread thread = iterator.next();
			if (id.equals(thread.data.id))
			{
				dict_thread = thread;
				break;
			}
		}
		return dict_thread;
	}

	private void DisplayToast(String text)
	{
		this.mainApp.getToast(text).show();			
	}
}
