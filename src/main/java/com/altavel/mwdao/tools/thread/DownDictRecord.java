package com.altavel.mwdao.tools.thread;

import android.os.Handler;

import com.altavel.mwdao.bean.CData;
import com.altavel.mwdao.common.RemwordApp;

import java.util.ArrayList;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shared static state for dictionary downloads; the pool has one worker, so queued jobs run one
 * after another in submission order.
 */
public class DownDictRecord {
	public static String TAG = DownDictRecord.class.getSimpleName();
	public static ArrayList<DownDictThread> threads = new ArrayList<DownDictThread>();
	public static Vector<String> localVector = new Vector<String>();
	public static boolean allBreak = false;
	public static ExecutorService pool = Executors.newSingleThreadExecutor();
	public static final int WHAT=-74;
	private static final int LIMIT = 1;

	public static void downdata(CData info, Handler handler01, RemwordApp mainApp) {
		DownDictThread ditThread = null;
		ditThread = new DownDictThread(info, handler01, mainApp);
		pool.execute(ditThread);
		// Added to threads after submission, so a fast-failing job may try to remove itself before
		// it is listed.
		threads.add(ditThread);
		 
	}

	public static void downdata(CData info, Handler handler01, RemwordApp mainApp, int actionFlag) {
		DownDictThread ditThread = null;
		ditThread = new DownDictThread(info, handler01, mainApp);
		// actionFlag 1 downloads; any other value imports, and 3 selects opt 85 instead of 43.
		ditThread.actionFlag = actionFlag;
		pool.execute(ditThread);
		threads.add(ditThread);

	}
	
	
}
