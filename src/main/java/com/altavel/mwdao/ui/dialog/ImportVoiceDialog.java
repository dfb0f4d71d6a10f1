/*
 * Builds two dialogs over one progress layout: a progress dialog that the user cannot dismiss,
 * whose only button cancels the import, and a yes/no prompt that offers to delete the package file
 * after a successful import. importVoiceCheck checks free space and the static queue in
 * OfflineDownThreadPool, then queues the data with importVoiceHandler as its callback. The import
 * thread reports back through that handler using message codes 49, 3, 1, 5 and 0, which show,
 * refresh or close the dialogs and notify voiceListHandler. initDialog runs inside the
 * constructor, so the views exist before any message can arrive.
 */
package com.altavel.mwdao.ui.dialog;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.altavel.mwdao.R;
import com.altavel.mwdao.bean.VoiceData;
import com.altavel.mwdao.common.RemwordApp;
import com.altavel.mwdao.tools.thread.DownOfflineThread;
import com.altavel.mwdao.tools.thread.OfflineDownThreadPool;

import java.io.File;

import org.bson.BasicBSONObject;

/**
 * 
 * 类说明：离线包导数据处理对话框，以及删除文件和界面上的数据
 */
public class ImportVoiceDialog {
	private Activity context 	= null;				// 用户接收活动上下文
	private RemwordApp mainApp 	= null;				// 用户接收主应用
	private VoiceData data		= null;				// 用户接收VoiceData数据
	private ButtonDialog importDialog 	 = null; 	// 导入对话框
	private ButtonDialog deleteFileDialog= null;	// 删除文件对话框，用于提示导入完成后是否删除文件
	private Handler voiceListHandler		 = null; 	// 上层用户传递的一个Handler,通知上层更新
	
	private ProgressBar import_progressbar			= null;		// 显示离线包导入时的进度条
	private TextView	import_progressbar_status  	= null;		// 显示导入状态
	private TextView	import_progressbar_text  	= null;		// 显示导入的进度
	private TextView	import_local_dict_name 		= null;		// 显示需要导入的离线资源包名
	
	/**
	 * The constructor always overwrites this, so the initial 4 never reaches
	 * OfflineDownThreadPool.downdata.
	 */
	private int OfflineType = 4;
	/**
	 * 
	 * @param context
	 * @param mainApp
	 * @param data
	 * @param voiceListHandler
	 * @param OfflineType : 离线包类型，传给导入线程池
	 */
	public ImportVoiceDialog(Activity context,RemwordApp mainApp, VoiceData data, Handler voiceListHandler, int OfflineType)
	{
		this.context 			= context;
		this.mainApp 			= mainApp;
		this.data				= data;
		this.voiceListHandler 	= voiceListHandler;
		this.OfflineType		= OfflineType;
		initDialog();
	}
	
	/**
	 * 检查离线包信息，添加离线ID在下载线程池或者直接添加导入
	 */
	public void importVoiceCheck()
	{
		// Size is rounded up to whole megabytes, so any non-empty file under 1 MB checks for 1 MB
		// of free space; e.g. 2,500,000 bytes gives 3.
		File file = new File(data.path);									// 获取离线包文件大小（MB）
		int fileSize = (int) Math.ceil(file.length() / (1024.0 * 1024));
		if (!mainApp.IsSDAvailale(fileSize))								// SD卡空间不足
		{
			this.DisplayToast("SD卡存储空间不足");
		}
		else if (OfflineDownThreadPool.threads.size() > 0)					// 判断下载队列中是否存在离线资料包导入
		{
			int status = 0;													// 0：可导入；1：已有其他离线包在导入，不支持多包同时导入；2：当前离线包已在队列中
			// Each queued thread with a known path sets status to 1, and only a matching path
			// raises it to 2 and ends the loop. Status therefore stays 0 only when every queued
			// thread has a null path; for example, one queued thread for another file gives 1, and
			// this import is refused.
			for (DownOfflineThread thread : OfflineDownThreadPool.threads)
			{
				if(thread.data.path == null)								// 目前状态下的文件位置没确认
				{
					continue;
				}
				status = 1;
				if (this.data.path.equals(thread.data.path)) 				// 判断要添加的离线包是否存储在下载队列中
				{
					status = 2;
					if(thread.data.step == 2 ) 							// 如果添加的离线资料正在导入，则显示正在导入
					{
						this.DisplayToast("正在导入该离线资源包");
					}else{
						this.DisplayToast("该离线资源包已添加，正等待导入...");
					}
					break;
				}
			}
			if(status == 0)
			{
				this.DisplayToast("该离线包已添加，正等待导入");
				OfflineDownThreadPool.downdata(data, importVoiceHandler, mainApp, OfflineType);	// 把数据添加到导入线程中
			}
			else if(status == 1){
				this.DisplayToast("不支持多本导入");
			}
		}
		else
		{
			OfflineDownThreadPool.downdata(data, importVoiceHandler, mainApp, OfflineType);		// 把数据添加到导入线程中
		}
	}
	/**
	 * 导入离线包Handler
	 */
	private Handler importVoiceHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{	
			if (!Thread.currentThread().isInterrupted())
			{
				switch (msg.what)
				{
				// The BSON object is stored as the dialog's data so the cancel listener can later
				// find the import thread by its "id". The VoiceData built here carries only
				// voiceid, so RefreshImportUI sees whatever step VoiceData has by default.
				case 49:						// 开始导入时，显示对话框
					mainApp.mainLog(5, "ImportVoiceDialog", "case 49");
					BasicBSONObject temp = (BasicBSONObject) msg.obj;
					import_local_dict_name.setText(temp.getString("name"));			// 显示资料包名称
					importDialog.setData(temp);
					importDialog.show();
					VoiceData data = new VoiceData();
					data.voiceid=temp.getString("id");
					RefreshImportUI(data);			// 显示等待导入状态
					break;
					
				case 3:							// 刷新界面，更新导入进度条显示
					VoiceData dictUI  = (VoiceData) msg.obj;
					RefreshImportUI(dictUI); 
					break;
					
				// The delete prompt appears only when both succes and importVoice are 1, but
				// voiceListHandler is told to refresh in every case.
				case 1:							// 离线资料导入成功，提示是否删除离线文件
					if(importDialog!=null){
						importDialog.dismiss();
					}
					if (msg != null && msg.obj != null)
					{
						VoiceData vdata = (VoiceData) msg.obj;
						if (vdata.succes == 1 && vdata.importVoice == 1)
						{
							deleteFileDialog.show();
						}
					}
					voiceListHandler.sendEmptyMessage(0);
					break;
					
				case 5:							// 删除离线文件失败
					DisplayToast("离线包删除失败");
					break;
				// A toast is shown only when obj is present and arg2 is -2, with obj's string form
				// as the text; the dialog is closed either way.
				case 0:							// 导入结束，关闭导入对话框
					if (msg != null && msg.obj != null)
					{
						if (msg.arg2 == -2)
						{
							// 提示导入失败
							DisplayToast(msg.obj + "");
						}
					}
					if (importDialog != null)					// 关闭导入对话框
					{
						importDialog.dismiss();
					}
					break;
				default:
					break;
				}

			}
		}
	};
	
	/**
	 * 取消导入
	 */
	View.OnClickListener click = new View.OnClickListener()
	{

		@Override
		public void onClick(View v)
		{
			// This is the object stored by case 49, the only place importDialog is shown, so it is
			// a BasicBSONObject carrying "id".
			BasicBSONObject object = (BasicBSONObject) importDialog.getData();
			DownOfflineThread thread = mainApp.traversingThread(object.getString("id"));
			if (thread != null)
			{
				// Step 2 marks an import in progress: had_save is cleared and the running transfer
				// is broken off. A thread still waiting is only flagged to stop.
				if (thread.data.step == 2)
				{
					thread.data.had_save = false;
					thread.breakDownLoad();
				}
				else
				{
					thread.flag = false;
				}

			}
			importDialog.dismiss();

		}
	};

	/**
	 * 删除文件对话框，二次确认
	 */
	View.OnClickListener onClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// Both buttons share this listener, so only the confirm button's id starts the
			// deletion, while either button closes the prompt.
			if (v.getId() == deleteFileDialog.confirm.getId())
			{
				// Deletion runs off the UI thread, and only a SecurityException is reported back,
				// as message 5.
				new Thread()
				{
					@Override
					public void run()
					{
						try
						{
							File file = new File(data.path);
							file.delete();

						}
						catch (SecurityException e)
						{
							importVoiceHandler.sendEmptyMessage(5); 											// 删除文件失败提示
						}

					}
				}.start();

			}
			deleteFileDialog.dismiss();
		}

	};

	/**
	 * 刷新进度条，status，提示信息
	 * 
	 * @param data
	 *            显示进度信息的数据
	 */
	private void RefreshImportUI(VoiceData data)
	{
		// Step 2 gives a determinate bar from total and progress. Any other step switches to an
		// indeterminate bar with the waiting text; for example, step 0 shows "等待导入...".
		if (data.step == 2)
		{
			import_progressbar.setIndeterminate(false);
			import_progressbar.setMax(data.total);
			import_progressbar.setProgress(data.progress);
			import_progressbar_status.setText(data.progress_status);
			import_progressbar_text.setText(data.progress_text);
		}
		else
		{
			import_progressbar.setIndeterminate(true);
			import_progressbar.setMax(0);
			import_progressbar.setProgress(0);
			import_progressbar_status.setText("等待导入...");
			import_progressbar_text.setText("");
		}

	}

	private void initDialog()
	{
		View importView = this.context.getLayoutInflater().inflate(R.layout.rf_download_progress, null);

		import_progressbar 			= (ProgressBar) importView.findViewById(R.id.rf_dict_import_progressbar);
		import_local_dict_name 		= (TextView) importView.findViewById(R.id.rf_import_local_offline_name);
		import_progressbar_status 	= (TextView) importView.findViewById(R.id.rf_import_progressbar_status);
		import_progressbar_text 	= (TextView) importView.findViewById(R.id.rf_import_progressbar_text);
		
		// The name colour list is picked from mainApp.isLight, with separate resources for the
		// light and dark themes.
		import_local_dict_name.setTextColor(this.context.getResources().getColorStateList(mainApp.isLight ? R.drawable.rf_listview_item_text_title_status : R.drawable.rf_listview_item_text_title_status_dark));

		importDialog = new ButtonDialog(context);
		importDialog.setTitle("资源包导入");
		importDialog.setCancelable(false); 		// 提示框不可取消
		importDialog.setConfirm("取消导入", click);
		importDialog.setView(importView);

		deleteFileDialog = new ButtonDialog(context);
		deleteFileDialog.setTitle("系统提示");
		deleteFileDialog.setContent("数据已经成功导入，原始离线包已经不需要了。请问是否需要删除？");
		deleteFileDialog.setCancel("否", onClickListener);
		deleteFileDialog.setConfirm("是", onClickListener);
	}

	private void DisplayToast(String text)
	{
		mainApp.getToast(text).show();
	}


}
