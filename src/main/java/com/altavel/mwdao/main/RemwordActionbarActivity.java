/*
 * Base activity that tracks whether any of the app's screens is in the foreground and starts the
 * query service only when none are. Each instance adds a map to `mainApp.States`, keyed by its
 * construction time, and keeps a `state` entry in it. `onResume` sets `state` to 0 and stops the
 * service. `onStop` sets it to 1 and, after a two-second wait, starts the service if no registered
 * map still has `state` 0. `onDestroy` removes the instance's map, and clearing `StartService`
 * turns off both the stopping and the starting.
 */
package com.altavel.mwdao.main;

import android.os.Bundle;
import android.text.TextUtils;

import com.actionbarsherlock.app.SherlockActivity;
import com.altavel.mwdao.R;
import com.altavel.mwdao.common.RemwordApp;

import org.bson.BasicBSONObject;

import java.util.HashMap;
import java.util.Iterator;

/**
 * 基础界面：记录自身状态，全部界面停止后启动查询服务
 */
public class RemwordActionbarActivity extends SherlockActivity {
	public RemwordApp mainApp;  	//程序控制类
	@Override
	protected void onCreate(Bundle SavedInstanceStates) {
		mainApp = (RemwordApp)this.getApplication();
		// The restore path re-initialises user data only when the username is empty, and logs in
		// only when the user is not already logged in.
		if(SavedInstanceStates!=null){
	        if(TextUtils.isEmpty(mainApp.username)){
	        	mainApp.IniService("ini");
	        	mainApp.IniUserDate();
	        }		
			if(!mainApp.islogin){
		        //登录
		        BasicBSONObject yhname=mainApp.UserLogin();
		        if(yhname.getInt("ok")>0) mainApp.islogin=true;
	        }
		}
        // The theme and background are applied before `super.onCreate`.
        setTheme(mainApp.THEME);
        getWindow().setBackgroundDrawableResource(mainApp.isLight?R.color.Light:R.color.Dark);
		super.onCreate(SavedInstanceStates);
		
		stateMap = new HashMap<String,Integer>();
		// The key is this instance's timestamp, which is how `onDestroy` finds the map again.
		stateMap.put(time, 0);
		mainApp.States.add(stateMap);
	}
	private HashMap<String,Integer> stateMap;
	public boolean StartService=true;
	String time=""+System.currentTimeMillis();
	@Override
	protected void onResume() {
		if(StartService) mainApp.StopQueryService();
		 //设置一个标记
		stateMap.put("state", 0);

		super.onResume();
	}
	@Override
    protected void onStart() {
		super.onStart();
	}
	@Override
	protected void onPause() {
		super.onPause();
	}
	@Override
	protected void onStop() {
		super.onStop();
		stateMap.put("state", 1);
		if(StartService)
		new Thread(){
			@Override
			public void run() {
				try {
					sleep(2000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if(mainApp!=null){
					boolean isstart=true;
					// Maps without a `state` entry, from screens created but never resumed, do not
					// block the start.
					for (HashMap<String, Integer> stateMap : mainApp.States) {
						if(stateMap!=null&&stateMap.containsKey("state")&&stateMap.get("state")==0) isstart=false;
				    }
					if(isstart) {
						mainApp.SaveDate();
						mainApp.StartQueryService(4);
					}
				}
			}
		}.start();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}
	@Override
    protected void onDestroy() {
		Iterator<HashMap<String, Integer>> it = mainApp.States.iterator();
	    while (it.hasNext()) {
	    	HashMap<String, Integer> stateMap = it.next();
	        // Every map holding this instance's timestamp key is removed.
	        if(stateMap.containsKey(time)) it.remove();
	    }
		super.onDestroy();
	}
	

}
