/*
 * Queues DownDictThread jobs on a single-thread executor, so the jobs run one at a time in
 * submission order. Each job is kept in the static threads list until the job removes itself.
 */
package com.altavel.mwdao.tools.thread;

import android.os.Handler;

import com.altavel.mwdao.bean.CData;
import com.altavel.mwdao.common.RemwordApp;

import java.util.ArrayList;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DownDictRecord {
	public static String TAG = DownDictRecord.class.getSimpleName();
	/**
	 * Only add and remove are overridden as synchronized, so those two calls from the pool thread
	 * and from callers do not interleave.
	 */
	public static ArrayList<DownDictThread> threads = new ArrayList<DownDictThread>() {
		@Override
		public synchronized boolean add(DownDictThread t) { return super.add(t); }
		@Override
		public synchronized boolean remove(Object o) { return super.remove(o); }
	};
	public static Vector<String> localVector = new Vector<String>();
	public static boolean allBreak = false;
	public static ExecutorService pool = Executors.newSingleThreadExecutor();
	public static final int WHAT=-74;
	private static final int LIMIT = 1;

	public static void downdata(CData info, Handler handler01, RemwordApp mainApp) {
		DownDictThread ditThread = null;
		ditThread = new DownDictThread(info, handler01, mainApp);
		// Added to threads before submission, so a fast-failing job is listed before it removes itself.
		threads.add(ditThread);
		pool.execute(ditThread);
		 
	}

	/**
	 * actionFlag is set before execute so that run sees it. A value of 1 downloads through
	 * BookRefresh, 3 imports with opt 85, and any other value imports with opt 43.
	 */
	public static void downdata(CData info, Handler handler01, RemwordApp mainApp, int actionFlag) {
		DownDictThread ditThread = null;
		ditThread = new DownDictThread(info, handler01, mainApp);
		ditThread.actionFlag = actionFlag;
		threads.add(ditThread);
		pool.execute(ditThread);

	}
	
	
}
