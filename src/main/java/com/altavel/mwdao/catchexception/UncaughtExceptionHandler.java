/*
 * Turns an uncaught exception into a bug report: prints the stack trace into a string, starts the
 * report screen in a new task with the trace, the app's current username and the failing
 * activity's class name, then kills the process.
 */
package com.altavel.mwdao.catchexception;

import android.app.Activity;
import android.content.Intent;
import android.os.Process;

import com.altavel.mwdao.common.RemwordApp;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * 未捕获异常受控处理：打开错误报告界面，结束进程
 */
public class UncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {

	private Activity activity;

	public UncaughtExceptionHandler(Activity activity) {
		this.activity = activity;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		StringWriter trace = new StringWriter();
		ex.printStackTrace(new PrintWriter(trace));
		Intent intent = new Intent(activity, BugReportActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra(BugReportActivity.STACKTRACE, trace.toString());
		intent.putExtra("Username", ((RemwordApp) activity.getApplication()).username);
		intent.putExtra("context", activity.getClass().getName());
		activity.startActivity(intent);
		// The process ends right after the start request, so the report screen has only the intent
		// extras to work with.
		Process.killProcess(Process.myPid());
	}
}
