package com.altavel.mwdao.ui;

import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.altavel.mwdao.main.RemwordActionbarActivity;

/**
 * Shows one task from the "task" extras: title in the action bar, content below.
 */
public class TaskDetailInfos extends RemwordActionbarActivity {

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = getIntent().getBundleExtra("task");
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(bundle.getString("title"));

		TextView content = new TextView(this);
		content.setText(bundle.getString("content"));
		ScrollView scrollView = new ScrollView(this);
		scrollView.addView(content);
		setContentView(scrollView);
	}
}
