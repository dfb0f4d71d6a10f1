/*
 * Activity driven by the extra "ok", which defaults to 1. With 1 it loads the bundled index.html
 * into a new HTML5WebView and waits for OnEnd. OnEnd starts the service with "ini", runs query 27
 * for key "ini", logs the reply and finishes. Any other value finishes at once and calls SaveDate.
 */
package com.altavel.mwdao.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.altavel.mwdao.common.RemwordApp;
import com.altavel.mwdao.reminterface.OnLoadingCompletedListener;
import com.altavel.mwdao.tools.HTML5WebView;

import org.bson.BasicBSONObject;

public class DataBaseInit extends Activity implements OnLoadingCompletedListener {

	RemwordApp mainApp;

	Intent intent;

	int ok = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mainApp = (RemwordApp) getApplication();
		intent = getIntent();
		ok = intent.getIntExtra("ok", 1);
		if (ok == 1) {
			HTML5WebView html5WebView = new HTML5WebView(this);
			html5WebView.setOnLoadingCompletedListener(this);
			html5WebView.loadUrl("file:///android_asset/index.html", "", "", "", "", 0);
		} else {
			finish();
			mainApp.SaveDate();
		}

	}

	@Override
	public void OnEnd() {
		mainApp.IniService("ini");
		BasicBSONObject basicBSONObject = mainApp.getBNData(27, new String[] { "key" }, new String[] { "ini" },
				new String[] { "skip", "limit", "type" }, new int[] { 0, 1, 1 });
		mainApp.mainLog(5,"ini", basicBSONObject.toString());
		finish();
	}

	@Override
	public void OnStart() {
	}

}
