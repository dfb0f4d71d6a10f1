/*
 * Keeps a static pool and a list of started DownDictThread tasks. downdata builds a task from
 * CData, records it in the list and executes it on the pool.
 */
package com.altavel.mwdao.tools.thread;

import android.os.Handler;

import com.altavel.mwdao.bean.CData;
import com.altavel.mwdao.common.RemwordApp;

import java.util.ArrayList;
import java.util.Vector;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class DownPackRecord {
	public static  String TAG = DownDictRecord.class.getSimpleName();
	/**
	 * Only add and remove are synchronized; reads such as get and size are not.
	 */
	public static ArrayList<DownDictThread> threads = new ArrayList<DownDictThread>() {// 记录选择下载的记录
		@Override
		public synchronized boolean add(DownDictThread t) { return super.add(t); }
		@Override
		public synchronized boolean remove(Object o) { return super.remove(o); }
	};
	public static Vector<Integer> itemvec = new java.util.Vector<Integer>();
	private static final int LIMIT = 1;
	/**
	 * One core thread, at most three, and a queue of ten. With one running and ten queued, two
	 * more threads start, so the fourteenth outstanding task runs on the caller's thread.
	 */
	public static ThreadPoolExecutor pool = new ThreadPoolExecutor(LIMIT,
			LIMIT + 2, 60, TimeUnit.SECONDS,
			new ArrayBlockingQueue<Runnable>(10),
			new ThreadPoolExecutor.CallerRunsPolicy());

	public static void downdata(CData info, Handler handler, RemwordApp mainApp) {
		DownDictThread ditThread = new DownDictThread(info,handler,mainApp);
		mainApp.mainLog(5, TAG, "ditThread="+ditThread);
		// Added before execute: with CallerRunsPolicy, execute may run the whole download at once.
		threads.add(ditThread);
		pool.execute(ditThread);

	}

}
