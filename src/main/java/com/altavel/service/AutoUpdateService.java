/*
 * Downloads an application package in the background while showing progress in a status-bar
 * notification, then turns that notification into an install prompt. onCreate builds an ongoing,
 * non-clearable notification, and onStart posts it and starts a worker thread. The worker sends a
 * SocketClient request, then reads progress and completion messages until the download ends or is
 * cancelled. It never touches the notification itself: it stores the percentage in progerss and
 * sends code 0 (progress), 1 (install) or 2 (failed) to handlerStatic.
 */
package com.altavel.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.webkit.URLUtil;

import com.altavel.mwdao.R;
import com.altavel.mwdao.common.RemwordApp;
import com.altavel.mwdao.database.SocketClient;
import com.altavel.mwdao.ui.MainInterface;

import java.io.File;

import org.bson.BSON;
import org.bson.BasicBSONObject;

public class AutoUpdateService extends Service {
	RemwordApp mainApp=null;
	SocketClient socket=null;
	  NotificationManager updateNotificationManager = null;
	  private String currentTempFilePath = "";//临时下载文件路径
	  private boolean isdownload=true;
	  private int totalsize=0;
	  private int cursize=0;
	  private int progerss=0;
	  private boolean issuccess=false;

	  private Intent updateIntent = null;
	    private PendingIntent updatePendingIntent = null;
	    private Notification updateNotification = null;

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}
	
	@Override
	  public void onStart(Intent intent, int startid) {	
		updateNotificationManager.notify(mainApp.APKNUM, updateNotification);
		 downloadTheFile(mainApp.apkdownurl);
	}
	
	  @Override
	    public void onCreate() {
	       mainApp= (RemwordApp) getApplication();
		  updateNotificationManager = (NotificationManager)this.getSystemService(
				    android.content.Context.NOTIFICATION_SERVICE);
		  updateNotification = new Notification();
		  //设置下载过程中，点击通知栏，回到主界面
	      updateIntent = new Intent(this, MainInterface.class);
	      updatePendingIntent = PendingIntent.getActivity(this, 0, updateIntent, 0);
	      //设置通知栏显示内容
	      updateNotification.icon = R.drawable.rf_apkdown;
		  updateNotification.tickerText = mainApp.getString(R.string.startdownloadapk);
	      updateNotification.setLatestEventInfo(this,mainApp.getString(R.string.app_name) , "0%", updatePendingIntent);
		  //设置为进行中且不可清除
		  updateNotification.flags|=Notification.FLAG_ONGOING_EVENT;
	      updateNotification.flags|=Notification.FLAG_NO_CLEAR;
	    }


	private void downloadTheFile(final String strPath) {
		try {
			Runnable task = new Runnable() {
				@Override
				public void run() {
					try {
						doDownloadTheFile(strPath);
					} catch (Exception ex) {
						// Any exception from the download, including socket reads, lands here: the
						// socket is closed, the busy flag cleared and a failure message posted.
						if (socket != null) {
							socket.closeSocket();
						}
						mainApp.apkdowning = false;
						handlerStatic.sendEmptyMessage(2);
					}
				}
			};
			new Thread(task).start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	private void doDownloadTheFile(String strPath) throws Exception {
		// A non-network URL returns without any handler message, so the notification posted by
		// onStart stays as it is.
		if (!URLUtil.isNetworkUrl(strPath))
			return;
		currentTempFilePath = CreateTempFile();
		isdownload = true;
		issuccess = false;
		// A null path means the temp file could not be prepared; the loop is skipped, issuccess
		// stays false and no message is sent.
		if (currentTempFilePath != null) {


			socket = new SocketClient(mainApp);
			mainApp.apkdowning = true;
			BasicBSONObject temp = new BasicBSONObject();
			temp.append("opt", mainApp.DOWNUPDATEFILE);
			temp.append("url", strPath);
			temp.append("path", currentTempFilePath);
			socket.sendMsg(BSON.encode(temp));
			long starttime = System.currentTimeMillis();
			long endtime = 0;
			while (isdownload) {
				// Cancellation is seen only between reads, so it takes effect after the current
				// ReadMessage returns, and it ends the loop without a failure message.
				if(mainApp.apkdowncacel){
					socket.closeSocket();
					break;
				}

				BasicBSONObject Recevier_data = socket.ReadMessage();
				if (Recevier_data.getInt("opt") == 414) {
					cursize = Recevier_data.getInt("current");
					totalsize = Recevier_data.getInt("total");
					if (totalsize > 0) {
						// Widening to long keeps cursize * 100 from overflowing int once cursize
						// passes about 21.4 million. Example: current 3,000,000 of total
						// 12,000,000 gives 300,000,000 / 12,000,000 = 25.
						progerss = (int) (((long) cursize * 100) / totalsize);
						 endtime = System.currentTimeMillis();
						 // The notification is refreshed at most once per 1.5 seconds; progress
						 // messages inside that window only change progerss.
						 if(endtime-starttime>1500){//等待1.5秒，防止频繁修改进度条
							 handlerStatic.sendEmptyMessage(0);
							 starttime=endtime;
						 }
					}
				}
				else if (Recevier_data.getInt("opt") == 413) {

					// Code 413 ends the download: success 1 posts a final 100% update, and
					// anything else posts a failure. The socket is closed either way.
					isdownload = false;
					if (Recevier_data.getInt("success") == 1) {
						progerss = 100;
						handlerStatic.sendEmptyMessage(0);
						issuccess = true;
					} else{
						issuccess=false;
						handlerStatic.sendEmptyMessage(2);
					}
					socket.closeSocket();
					break;
				}
			}
			mainApp.apkdowning = false;

		}
		// This is posted after the 100% update, and the handler takes messages in order, so the
		// install prompt replaces the progress text.
		if (issuccess) {
			handlerStatic.sendEmptyMessage(1);
		}
	}
    /**
     * Created in a field initializer, so it runs on the thread that constructs the service; the
     * worker thread reaches the notification and toast only through it.
     */
    Handler handlerStatic = new Handler(){
        @Override
        public void handleMessage(Message msg)
        {
            switch(msg.what)
            {
                case 0:
                    updateNotification.setLatestEventInfo(AutoUpdateService.this, mainApp.getString(R.string.app_name)+mainApp.getString(R.string.apkdownloading), progerss+"%", updatePendingIntent);
                    updateNotificationManager.notify(mainApp.APKNUM, updateNotification);
                    break;
                case 1:
                    File file = new File(currentTempFilePath);
                    openFile(file);
                    break;
               case 2:
                   updateNotificationManager.cancel(mainApp.APKNUM);
                   mainApp.getToast(mainApp.getString(R.string.failedversion)).show();
                   break;
                default:
                    break;
            }
        }
    };
    private void openFile(File apkFile)
    {
        stopService(updateIntent);
		mainApp.editor.putBoolean("IsUpdate", true);
		mainApp.editor.commit();
        	Uri uri = Uri.fromFile(apkFile);
            Intent installIntent = new Intent(Intent.ACTION_VIEW);  
            installIntent.setDataAndType(uri, "application/vnd.android.package-archive");  
            // Tapping the notification now opens the downloaded package with the system installer;
            // auto-cancel is added to the flags set in onCreate.
            updatePendingIntent = PendingIntent.getActivity(this, 0, installIntent, 0);
			//设置提示音，点击后自动清除
			updateNotification.defaults=Notification.DEFAULT_SOUND;
			updateNotification.flags|=Notification.FLAG_AUTO_CANCEL;
            updateNotification.setLatestEventInfo(this, mainApp.getString(R.string.app_name), mainApp.getString(R.string.apkdownloadok), updatePendingIntent);
            updateNotificationManager.notify(mainApp.APKNUM, updateNotification);
    }
    
    /**
     * Always targets temp.apk under mainApp.temppath, deleting any earlier copy first so each
     * download starts from an empty file. Any exception while creating the folder or file yields
     * null.
     */
    private String  CreateTempFile() {
		String tempFilePathName = mainApp.temppath+ "/temp.apk";
		File tempFolder = new File( mainApp.temppath);
		if (!tempFolder.exists()) {
			try {
				tempFolder.mkdir();
			} catch (Exception e) {
				return null;
			}
		}
		File file = new File(tempFilePathName);
		try {
			if (file.exists())
				file.delete();
			file.createNewFile();
		} catch (Exception ex) {
			tempFilePathName = null;
		}
		return tempFilePathName;
	}
}
