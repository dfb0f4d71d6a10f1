/*
 * Click listener that plays a word's audio through RemwordApp.PlayWord, starting a new thread for
 * every click so the UI thread is not blocked.
 */
package com.altavel.mwdao.reminterface;

import android.app.Activity;
import android.view.View;

import com.altavel.mwdao.common.RemwordApp;

public class OnPlayClickListener implements View.OnClickListener {
	Activity activity;
	RemwordApp mainApp;
	String work;
	String dict_id;
	int voice;

	/**
	 * 
	 * @param activity 基类Activity对象
	 * @param pWord 单词
	 * @param pDict_id  词典id
	 */
	public OnPlayClickListener(Activity activity,String pWord,String pDict_id) {
		// voice defaults to 0.
		this(activity,pWord,pDict_id,0);
	}
	
	public OnPlayClickListener(Activity activity,String pWord,String pDict_id,int pvoice) {
		this.activity = activity;
		// The activity's Application must be a RemwordApp, or this cast throws when the listener
		// is built.
		mainApp=(RemwordApp)activity.getApplication();
		work = pWord;
		dict_id = pDict_id;
		voice = pvoice;
	}

	@Override
	public void onClick(View v) {
		new Thread(){
			public void run() {
				// 检测播放自己有的音
				if (!mainApp.PlayWord(activity, work, dict_id, voice)) {
				}
			}
		}.start();
	}

	
}
