/*
 * Static registry and pool for DownOfflineThread tasks. downdata builds a task and AddDownThread
 * takes a prepared one; both list the task before executing it, because under CallerRunsPolicy
 * execute may run the job on the caller, whose Remove must then find it listed. RemoveAllHandler
 * detaches every listed thread from the UI.
 */
package com.altavel.mwdao.tools.thread;

import android.os.Handler;

import com.altavel.mwdao.bean.VoiceData;
import com.altavel.mwdao.common.RemwordApp;

import java.util.ArrayList;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class OfflineDownThreadPool {

	public static ArrayList<DownOfflineThread> threads = new ArrayList<DownOfflineThread>() {
		@Override
		public synchronized boolean add(DownOfflineThread t) { return super.add(t); }
		@Override
		public synchronized boolean remove(Object o) { return super.remove(o); }
	};
	private static final int LIMIT = 1;
	/**
	 * Same sizing as DownPackRecord: one core thread, up to three, ten queued, then the caller
	 * runs the task.
	 */
	public static ThreadPoolExecutor pool = new ThreadPoolExecutor(LIMIT,
			LIMIT + 2, 60, TimeUnit.SECONDS,
			new ArrayBlockingQueue<Runnable>(10),
			new ThreadPoolExecutor.CallerRunsPolicy());

	public static void downdata(VoiceData info, Handler handler,
			RemwordApp mainApp, int OfflineType) {
		DownOfflineThread voiceThread = new DownOfflineThread(info, handler,
				mainApp, OfflineType);
		threads.add(voiceThread);
		pool.execute(voiceThread);
	}

	/**
	 * Lets the caller set fields such as IScheckDicts or socket before the task starts.
	 */
	public static void AddDownThread(DownOfflineThread Dthread) {
		threads.add(Dthread);
		pool.execute(Dthread);
	}
	 /**
     * 移除所有线程的handler
     */
    public static void RemoveAllHandler() {
		// Threads still listed keep running; only their messages stop.
		int size=threads.size();
		for(int i=0;i<size;i++){
			threads.get(i).RemoveHandler();
		}
	}

}
