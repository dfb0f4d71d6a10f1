/*
 * Shows one reusable Toast on the main looper for about three seconds. show posts a runnable that
 * displays the toast and reposts itself every 3300 ms. A background thread waits 3000 ms and then
 * calls stopToast, which removes the pending repost and cancels the toast, so each show normally
 * displays the toast once.
 */
package com.altavel.mwdao.tools;

import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

/**
 * toast管理类
 */
public class CustomToast {
	/**
	 * toast对象信息
	 */
	private Toast toast = null;
	/**
	 * Handler对象，控制toast
	 */
	private Handler handler = null;
	/**
	 * 存放Context
	 */
	private Context context = null;

	public CustomToast(Context pcontext) {
		context = pcontext;
		// Bound to the main looper, so show can be called from any thread and the runnable still
		// runs on the main thread.
		handler = new Handler(context.getMainLooper());
		toast = Toast.makeText(context, "", Toast.LENGTH_SHORT);
	}

	public CustomToast(Context pcontext, int time) {
		context = pcontext;
		handler = new Handler(context.getMainLooper());
		// time 1 gives a long toast and 0 a short one.
		if (time == 1) {
			toast = Toast.makeText(context, "", Toast.LENGTH_LONG);
		} else if (time == 0) {
			toast = Toast.makeText(context, "", Toast.LENGTH_SHORT);
		}
	}

	public void setText(String ptext) {
		toast.setText(ptext);
	}

	/**
	 * 控制toast
	 */
	private Runnable toastThread = new Runnable() {

		@Override
		public void run() {
			toast.show();
			handler.postDelayed(toastThread, 3300);
		}
	};

	/**
	 * 显示toast
	 */
	public void show() {
		handler.post(toastThread);
		// 3秒后停止toast
		Thread timeThread = new Thread() {
			@Override
			public void run() {
				try {
					Thread.sleep(3000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				stopToast();
			}
		};
		timeThread.start();
	}

	/**
	 * 停止toast
	 */
	public void stopToast() {
		handler.removeCallbacks(toastThread);
		toast.cancel();
	}
}
