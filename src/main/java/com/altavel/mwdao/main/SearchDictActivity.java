/*
 * A search activity that adds nothing to PluginSearchActivity; onCreate only calls the parent.
 */
package com.altavel.mwdao.main;

import android.os.Bundle;

public class SearchDictActivity extends PluginSearchActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

}
