/*
 * Checks connectivity, reads the installed version and offers an update. On confirm it shows a
 * progress dialog and downloads on a worker thread through a SocketClient. It sends a
 * DOWNUPDATEFILE request with the URL and temp path, then reads progress and finish replies and
 * posts progress to handlerStatic. A finished archive with the installed package's name and
 * matching signatures is opened with ACTION_VIEW and the app shuts down; otherwise the file is
 * deleted and a failure toast shows. progerss, dialog and iscancel are shared by the worker and
 * the handler's thread.
 */
package com.altavel.mwdao.main;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.webkit.URLUtil;

import com.altavel.mwdao.R;
import com.altavel.mwdao.common.RemwordApp;
import com.altavel.mwdao.database.SocketClient;
import com.altavel.mwdao.ui.dialog.ButtonDialog;
import com.altavel.mwdao.ui.dialog.ProgressBarDialog;

import java.io.File;
import java.util.Arrays;

import org.bson.BSON;
import org.bson.BasicBSONObject;

public class AutoUpdate {

	public Activity activity = null;
	/**
	 * Filled by getCurrentVersion in the constructor; they stay 0 and "" if the package lookup
	 * fails.
	 */
	public int versionCode = 0;
	public String versionName = "";
	
	private String currentTempFilePath = "";
	private String strURL = "";
	private static final String TAG = "AutoUpdate";

	RemwordApp mainApp;

	private int totalsize =0;
	private int cursize = 0;
	/**
	 * Percent from 0 to 100, written by the download thread and read by handler case 0.
	 */
	private int progerss = 0;
	private boolean issuccess = false;
	private ProgressBarDialog dialog;
	private boolean isdownload = true;
	private SocketClient socket = null;
	/**
	 * Volatile because the cancel listener sets it on the UI thread while the download loop reads
	 * it. It is checked before each read, so a cancel takes effect only after the current
	 * ReadMessage returns.
	 */
	private volatile boolean iscancel = false;

	public AutoUpdate(Activity activity) {
		this.activity = activity;
		mainApp = (RemwordApp) this.activity.getApplication();
		getCurrentVersion();
	}

	/**
	 * checks whether a network connection is available
	 */
	public boolean check() {
		return isNetworkAvailable(activity);
	}

	/**
	 * @return true if the active network is connected, false otherwise
	 * */
	private boolean isNetworkAvailable(Context ctx) {
		boolean connected = false; // Be pessimistic.
		try {
			final ConnectivityManager cm = (ConnectivityManager) ctx
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			final NetworkInfo info = cm.getActiveNetworkInfo();
			connected = (info != null && info.isConnected());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return connected;
	}

	/**
	 * vname goes into the title. Confirm closes the prompt, shows progress and starts the
	 * download; cancel only closes the prompt.
	 */
	public void showUpdateDialog(String downloadurl,String Uplog,String vname){
		strURL = downloadurl;
		final ButtonDialog downloaddialog = new ButtonDialog(activity);
		downloaddialog.setTitle(mainApp.getString(R.string.updateRemind)+"  (版本为:"+vname+")");
		downloaddialog.setContent(Uplog);
		downloaddialog.setCancelable(true);
		downloaddialog.setConfirm(mainApp.getString(R.string.updatesoft),new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				downloaddialog.dismiss();
				showWaitDialog();
				downloadTheFile(strURL);
			}
		});
		
		downloaddialog.setCancel(mainApp.getString(R.string.cancel),new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				downloaddialog.dismiss();
			}
		});
		downloaddialog.show();
	}
	
	public void showWaitDialog(){
		dialog = new ProgressBarDialog(activity,2,mainApp.isLight);
		dialog.show();
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				iscancel = true;
				dialog.dismiss();
			}
		});
	}
	
	
	public void getCurrentVersion() {
		try {
			PackageManager pm = activity.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(activity.getPackageName(),
					0);
			versionCode = pi.versionCode;
			versionName = pi.versionName;
			Log.i("code", pi.versionCode + "");
			Log.i("name", pi.versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * starts the download on a background thread
	 */
	private void downloadTheFile(final String strPath) {
		try {
			Runnable task = new Runnable() {
				public void run() {
					try {
						doDownloadTheFile(strPath);
					} catch (Exception ex) {
						if (socket != null) {
							socket.closeSocket();
						}
						handlerStatic.sendEmptyMessage(1);
						handlerStatic.sendEmptyMessage(2);
					}
				}
			};

			new Thread(task).start();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * downloads the update through the local service and opens it when done
	 */
	private void doDownloadTheFile(String strPath) throws Exception {

		String filepath ="";
		// URLUtil.isNetworkUrl accepts only http and https; anything else is logged and nothing is
		// downloaded.
		if (!URLUtil.isNetworkUrl(strPath)) {
			Log.i(TAG, "getDataSource() It's a wrong URL!");
		} else {
			filepath = CreateTempFile();
			// CreateTempFile gives null when the directory or file cannot be made; then no request
			// is sent, and issuccess stays false so nothing is opened.
			if (filepath != null) {
				currentTempFilePath = filepath;
				socket = new SocketClient(mainApp);
				BasicBSONObject basicBSONObject = new BasicBSONObject();
				basicBSONObject.append("opt", mainApp.DOWNUPDATEFILE);
				basicBSONObject.append("url", strPath);
				basicBSONObject.append("path", filepath);
				socket.sendMsg(BSON.encode(basicBSONObject));
				long starttime = System.currentTimeMillis();
				long endtime = starttime;
				while(isdownload){
					if(iscancel){
						socket.closeSocket();
						break;
					}
					basicBSONObject = socket.ReadMessage();
					// 414: progress report, 413: download finished
					if(basicBSONObject.getInt("opt")==414){
						cursize = basicBSONObject.getInt("current");
						totalsize = basicBSONObject.getInt("total");
						if(totalsize>0){
							// Example: 3,000,000 of 12,000,000 bytes gives 300,000,000 /
							// 12,000,000 = 25. The long cast stops cursize * 100 overflowing int
							// past about 21.4 million bytes.
							progerss = (int) ((long) cursize * 100 / totalsize);
							endtime = System.currentTimeMillis();
							// Sends a progress message at most about once a second, sparing the UI
							// thread.
							if(endtime-starttime>1000){
								handlerStatic.sendEmptyMessage(0);
								starttime = endtime;
							}
						}
						
					}else{
						if(basicBSONObject.getInt("opt")==413){
							isdownload = false;
							if(basicBSONObject.getInt("success")==1){
								progerss = 100;
								handlerStatic.sendEmptyMessage(0);
								issuccess = true;
							}else{
								issuccess = false;
								handlerStatic.sendEmptyMessage(2);
							}
							socket.closeSocket();
							break;
						}
					}
				}
			}
			// Closes the progress dialog whatever the outcome, before any install attempt.
			handlerStatic.sendEmptyMessage(1);
			if(issuccess){
				File file = new File(filepath);
				if (hasInstalledSignature(filepath)) {
					openFile(file);
				} else {
					file.delete();
					handlerStatic.sendEmptyMessage(2);
				}
			}
		}
	}

	/**
	 * True only when the archive parses with signatures, has the installed package's name, and its
	 * signature array equals the installed one element by element; any exception gives false.
	 */
	private boolean hasInstalledSignature(String path) {
		try {
			PackageManager pm = activity.getPackageManager();
			PackageInfo archive = pm.getPackageArchiveInfo(path, PackageManager.GET_SIGNATURES);
			if (archive == null || archive.signatures == null || archive.signatures.length == 0
					|| !activity.getPackageName().equals(archive.packageName)) {
				return false;
			}
			PackageInfo installed = pm.getPackageInfo(activity.getPackageName(), PackageManager.GET_SIGNATURES);
			return Arrays.equals(archive.signatures, installed.signatures);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Starts the viewer or installer, then stops the database, sets fullyExit and closes the app,
	 * so nothing runs after this call.
	 */
	private void openFile(File f) {
		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(android.content.Intent.ACTION_VIEW);

		String type = getMIMEType(f);

		intent.setDataAndType(
				Uri.fromFile(f),
				type);
		activity.startActivity(intent);
		mainApp.stopDatabase();
		mainApp.fullyExit = true;
		mainApp.close(activity);
	}

	/**
	 * Bound to the looper of the thread that built AutoUpdate: case 0 shows progress, case 1
	 * dismisses and clears the dialog, and case 2 shows the failure toast.
	 */
	Handler handlerStatic = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				dialog.setProgress(progerss);
				dialog.SetUpDateText("云词当前已经下载："+progerss+"%");
				break;
			case 1:
				if (dialog != null) {
					dialog.dismiss();
					dialog = null;
				}
				break;
			case 2:
				mainApp.getToast(mainApp.getString(R.string.failedversion)).show();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * deletes the temporary file
	 */
	public void delFile() {
		File myFile = new File(currentTempFilePath);
		if (myFile.exists()) {
			myFile.delete();
		}
	}

	private String getMIMEType(File f) {
		String type = "";
		String fName = f.getName();
		String end = fName.substring(fName.lastIndexOf(".") + 1, fName.length())
				.toLowerCase();

		if (end.equals("m4a") || end.equals("mp3") || end.equals("mid")
				|| end.equals("xmf") || end.equals("ogg") || end.equals("wav")) {
			type = "audio";
		} else if (end.equals("3gp") || end.equals("mp4")) {
			type = "video";
		} else if (end.equals("jpg") || end.equals("gif") || end.equals("png")
				|| end.equals("jpeg") || end.equals("bmp")) {
			type = "image";
		}else if (end.equals("apk")) {
			type = "application/vnd.android.package-archive";
		} else {
			type = "*";
		}
		if (end.equals("apk")) {
			/* android.permission.INSTALL_PACKAGES */
		} else {
			type += "/*";
		}
		return type;
	}

	/**
	 * creates an empty temp.apk in the temp directory
	 */
	private String CreateTempFile() {
		String path = mainApp.temppath;
		String filepath = path+"/temp.apk";
		File dir = new File(path);
		if(!dir.exists()){
			try{
				dir.mkdir();
			}catch(Exception e)
			{
				return null;
			}
		}
		File myFile = new File(filepath);
		try {
			if (myFile.exists()) {
				myFile.delete();
			}
			myFile.createNewFile();
		} catch (Exception e) {
			filepath = null;
		}
		return filepath;
	}
}
