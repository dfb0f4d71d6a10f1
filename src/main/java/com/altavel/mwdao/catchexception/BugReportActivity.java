/*
 * Crash report screen. On creation it gathers the stack trace, user and class name from its
 * intent, together with device, OS, model and app version details. It saves the app's settings,
 * then posts a report to the app's report URL from a background thread. The report is BSON-encoded
 * and deflated by compress before rpc sends it. When the request ends, the progress dialog is
 * dismissed and the app's closecrash routine runs on the UI thread.
 */
package com.altavel.mwdao.catchexception;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.altavel.mwdao.R;
import com.altavel.mwdao.common.RemwordApp;
import com.altavel.mwdao.ui.dialog.ProgressBarDialog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.Deflater;

import org.bson.BSON;
import org.bson.BasicBSONObject;

public class BugReportActivity extends Activity {

	public static final int TOAST_STRING = 0;

	/**
	 * Intent extra key under which the stack trace arrives.
	 */
	public static final String STACKTRACE = "remword4.stacktrace";
	private String reporturl = RemwordApp.reporturl;
	/**
	 * Connect and read timeouts in milliseconds, 30 seconds each.
	 */
	private int conntimeout = 30000;
	private int readtimeout = 30000;

	String deviceID;
	String platform;
	String mode;
	ProgressBarDialog progress = null;
	private String Version="";

	RemwordApp mainApp;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// The theme is set before super.onCreate and setContentView so the layout inflates with
		// it.
		setTheme(R.style.Theme_Sherlock_Light);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bug_report_view);

		mainApp = (RemwordApp) this.getApplication();

		final String stackTrace = getIntent().getStringExtra(
				STACKTRACE);// "stacktrace";
		final String Username = getIntent().getStringExtra("Username");// "用户名称";
		final String ClassName = getIntent().getStringExtra("context");// "出错的类名";

		String imei="";
		String Deviceid="";
		// Any failure here is swallowed, leaving imei, Deviceid or Version as empty strings in the
		// report.
		try
		{
			TelephonyManager telephonyManager=(TelephonyManager)getSystemService("phone");
			imei = telephonyManager.getLine1Number();
			Deviceid = android.provider.Settings.Secure.getString(BugReportActivity.this.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
			PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
			Version = info.versionName;
		}catch(Exception e){

		}

		// Unlike the block above, an exception in this lookup is not caught here.
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		deviceID = "DeviceID:" + tm.getDeviceId() + "\n";
		platform = "Platform:" + android.os.Build.VERSION.RELEASE + "\n";
		mode = "Mode:" + android.os.Build.MODEL+"   imei_num:"+imei+"  deviceid_num:"+Deviceid+"\n";

		// The dialog is shown and the settings are saved on the UI thread before the upload
		// starts.
		progress = mainApp.showProgress(BugReportActivity.this, false);
		progress.show();
		mainApp.SaveDate();// 保存配置文件
		
		// Network work runs off the main thread, since Android disallows it there; UI updates
		// return to the main thread through runOnUiThread.
		new Thread() {

			@Override
			public void run() {

				String userdetail = "用户名称:" + Username + "\n";
				BasicBSONObject msg = new BasicBSONObject();

				// The device ID string, not the user name, goes under user_name; the user name is
				// carried inside detail.
				msg.append("user_name", deviceID);
				msg.append("detail", userdetail
						+ "平台:"
						+ platform + "\n" + "手机信息:"
						+ mode + "\n" + "软件版本:"
						+ Version + " \n"
						+ "出错类名:" + ClassName);
				msg.append("error", stackTrace);
				msg.append("opt", "1021");

				// The BSON bytes are deflated before posting, so the server receives zlib data,
				// not raw BSON.
				byte[] params = compress(BSON.encode(msg));

				// The result is ignored, so the screen closes whether or not the report was
				// accepted.
				invokeRemoteMethod(BugReportActivity.this, reporturl, params);

				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						
						progress.dismiss();
						mainApp.closecrash(BugReportActivity.this);
					}
				});

			}

		}.start();

	}

	/**
	 * Returns true only when rpc yields a non-empty response body; any error or empty reply gives
	 * false.
	 */
	public boolean invokeRemoteMethod(Context context, String urlAddress,
			byte[] postData) {
		byte[] result = rpc(context, urlAddress, postData);
		if (result != null) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Sends postData as a POST body when it is given, otherwise makes a plain request, and returns
	 * the whole response body or null.
	 */
	private byte[] rpc(Context context, String urlAddress, byte[] postData) {
		byte[] buff = null;
		HttpURLConnection conn = null;
		try {
			URL url = new URL(urlAddress);
			conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(conntimeout);
			conn.setReadTimeout(readtimeout);
			if (postData != null) {
				conn.setUseCaches(false);
				conn.setDoOutput(true);// 允许输出流
				conn.setRequestMethod("POST");// 请求方式
				conn.setRequestProperty("Connection", "Keep-Alive");// 维持长连接
				conn.setRequestProperty("Content-Type",
						"application/form-data");// 设置请求header的MIME类型
				OutputStream output = conn.getOutputStream();
				output.write(postData);
				output.flush();
				output.close();
			}
			InputStream is = conn.getInputStream();
			ByteArrayOutputStream outStream = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int length = 0;
			// Reads at most 1024 bytes per call until end of stream; for example, a 3000-byte
			// reply needs at least three reads.
			while ((length = is.read(buffer)) != -1) {
				outStream.write(buffer, 0, length);
			}
			outStream.close();
			is.close();
			buff = outStream.toByteArray();
			// An empty body is reported as null, the same as a failure.
			if (buff.length <= 0) {
				buff = null;
			}
		} catch (Exception e) {
			Log.e("tag", "" + e);
			buff = null;
		} finally {
			// The connection is closed whether or not the request succeeded.
			if (conn != null) {
				conn.disconnect();
			}
		}
		return buff;
	}

	/**
	 * 对提供的字节数组进行压缩
	 */
	public byte[] compress(byte[] data) {
		byte[] input = data;
		// A default Deflater writes the zlib header and checksum; BEST_COMPRESSION favors size
		// over speed.
		Deflater compressor = new Deflater();
		compressor.setLevel(Deflater.BEST_COMPRESSION);
		// 给压缩器对象提供需要压缩的数据
		compressor.setInput(input);
		// 压缩结束
		compressor.finish();
		// The output buffer is sized to the input as a first guess and grows if the output is
		// larger.
		ByteArrayOutputStream bos = new ByteArrayOutputStream(data.length);
		byte[] buf = new byte[1024];
		// Because finish() was called, each deflate pass drains up to 1 KB, and finished() turns
		// true after the last block.
		while (!compressor.finished()) {
			// 压缩数据
			int count = compressor.deflate(buf);
			bos.write(buf, 0, count);
		}
		// Releases the deflater's native memory; the compressor cannot be used after this.
		compressor.end();
		try {
			bos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		byte[] compressedData = bos.toByteArray();
		return compressedData;
	}
}
