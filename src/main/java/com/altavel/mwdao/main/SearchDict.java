/*
 * An action-bar activity that searches a remote dictionary catalogue by keyword and shows the
 * matches in a paged list. StartSearch reads the search box, resets paging and bumps searchId when
 * the key changes, then calls QueryDict. QueryDict fetches five results per page on a background
 * thread and appends them to mList on the UI thread. A footer button asks for the next page
 * through QueryDict while the reply's goon value is nonzero. Tapping a row opens BookIntroduction
 * with that entry's id, name and publish fields.
 */
package com.altavel.mwdao.main;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.altavel.mwdao.R;
import com.altavel.mwdao.catchexception.UncaughtExceptionHandler;
import com.altavel.mwdao.common.RemwordApp;
import com.altavel.mwdao.tools.adapter.CloudDictAdapter;
import com.altavel.mwdao.ui.BookIntroduction;

import java.util.ArrayList;

import org.bson.BasicBSONObject;

public class SearchDict extends RemwordActionbarActivity {

	String TAG = "SearchDict";
	RemwordApp mainApp;

	SearchView searchView;
	ListView mListView;
	TextView textView;
	ProgressBar bar;
	ArrayList<BasicBSONObject> mList = new ArrayList<BasicBSONObject>();
	String SearchKey = "";
	String LastSearchKey = "";

	LayoutInflater inflater;
	CloudDictAdapter mAdapter;

	View NetQueryView;
	Button NetQueryButton;
	ProgressBar netQueryBar;

	/**
	 * Paging window: each QueryDict call advances Skip by the previous Limit, so after a reset to
	 * 0 and 0 the requests use skip 0, 5, 10 and so on, each with limit 5.
	 */
	int Skip = 0;
	int Limit = 0;
	/**
	 * Holds the goon value from the last reply whose ok field was 1; a nonzero value keeps the
	 * next-page footer on the list.
	 */
	int goon = 0;
	/**
	 * Bumped for each new key so that replies from an older search are dropped instead of being
	 * appended to the newer list.
	 */
	int searchId = 0;
	Thread.UncaughtExceptionHandler previousHandler;

	SearchDict activity = this;

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		mainApp = (RemwordApp) getApplication();
		setTheme(mainApp.THEME);
		getWindow().setBackgroundDrawableResource(
				mainApp.isLight ? R.color.Light : R.color.Dark);
		super.onCreate(savedInstanceState);
		// This handler is installed for the whole process and the previous one is restored in
		// onDestroy.
		previousHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandler(
				this));
		setContentView(R.layout.rf_search_dict);
		inflater = getLayoutInflater();
		getSupportActionBar().setLogo(R.drawable.rf_dict_title_bg);
		mListView = (ListView) findViewById(R.id.rf_search_dict_list);
		textView = (TextView) findViewById(R.id.rf_search_dict_info);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				final BasicBSONObject temp = mList.get(position);
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				mainApp.isIntoBookIntroduction = true;
				bundle.putString("dict_id", temp.getString("id"));
				bundle.putString("name", temp.getString("name"));
				bundle.putString("useLimit", "part");
				bundle.putString("publish", temp.getString("publish"));
				intent.putExtra("dict_info", bundle);
				intent.setClass(activity, BookIntroduction.class);
				startActivity(intent);
			}
		});

		NetQueryView = inflater
				.inflate(R.layout.rf_search_dictionary, null);
		// Setting even a null listener makes the footer clickable, so it takes its own touches
		// rather than passing a row click for a position past the end of mList.
		NetQueryView.setOnClickListener(null);

		NetQueryButton = (Button) NetQueryView
				.findViewById(R.id.search_initnet_select_button);

		netQueryBar = (ProgressBar) NetQueryView
				.findViewById(R.id.search_initnet_select_Sp);

		NetQueryButton
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// With no network only a toast is shown; otherwise the button gives way to
						// the progress bar until the reply swaps them back.
						if (!activity.mainApp.isNetworkAvailable(activity)) {
							activity.mainApp
									.getToast(
											activity.mainApp
													.getString(R.string.netinfo))
									.show();
						} else {
							NetQueryButton.setVisibility(View.INVISIBLE);
							netQueryBar.setVisibility(View.VISIBLE);
							QueryDict();
						}
					}
				});

		mAdapter = new CloudDictAdapter(mList, this, getLayoutInflater(),
				mListView, mainApp);

		bar = (ProgressBar) findViewById(R.id.rf_cloud_dict_progressbar);

		bar.setVisibility(View.GONE);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		searchView = new SearchView(this);
		searchView.setDecoratedHint("搜索资料");
		searchView.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		searchView.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean ok = true;
				if (event.getAction() == KeyEvent.ACTION_UP
						&& keyCode == KeyEvent.KEYCODE_ENTER) {
					StartSearch();
				} else {
					ok = false;
				}
				return ok;
			}
		});
		getSupportActionBar().setCustomView(searchView);
	}

	public void StartSearch() {
		SearchKey = mainApp.ConverStr(searchView.getText().toString().trim());
		// A key that is empty after trimming and conversion starts no search and leaves the
		// keyboard open.
		if (SearchKey.length() == 0 || "".equals(SearchKey))
			return;
		// Submitting the same key again does not query; it only hides the keyboard.
		if (!SearchKey.equals(LastSearchKey)) {
			// The first search hides the empty list behind the full progress bar, while later
			// searches clear the rows already shown.
			if (mList.size() == 0) {
				mListView.setVisibility(View.GONE);
				bar.setVisibility(View.VISIBLE);
				textView.setVisibility(View.GONE);
			} else {
				mList.clear();
				mAdapter.notifyDataSetChanged();
			}
			searchId++;
			Skip = 0;
			Limit = 0;
			LastSearchKey = SearchKey;
			QueryDict();
		}
		// getCurrentFocus may return null, and that exception is swallowed here.
		try {
			((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
					.hideSoftInputFromWindow(this.getCurrentFocus()
							.getWindowToken(),
							InputMethodManager.HIDE_NOT_ALWAYS);
		} catch (Exception e) {

		}
	}

	public void QueryDict() {
		// Skip, Limit and SearchKey are read again by the worker thread, so a new StartSearch that
		// runs before the request is built changes what is sent.
		Skip = Skip + Limit;
		Limit = 5;
		final int id = searchId;
		new Thread(){
			@Override
			public void run() {
				// Runs off the UI thread; the reply is appended to mList on the UI thread below,
				// followed by notifyDataSetChanged.
				final BasicBSONObject bsonObject = mainApp.getBNData(
						mainApp.NETQUERYDATA, new String[] { "key" },
						new String[] { SearchKey }, new String[] { "skip",
								"limit", "type" }, new int[] { Skip, Limit,
								3 });
				final ArrayList<BasicBSONObject> temp = (ArrayList<BasicBSONObject>) bsonObject
						.get("list");
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// A reply for an outdated search leaves the list and footer untouched.
						if (id != searchId)
							return;
						// A reply without a list appends nothing and keeps the previous goon
						// value.
						if (temp != null) {
							mList.addAll(temp);
							if (bsonObject.getInt("ok") == 1)
								goon = bsonObject.getInt("goon");
						}
						NetQueryButton.setVisibility(View.VISIBLE);
						netQueryBar.setVisibility(View.INVISIBLE);
						// On the first reply the footer is added before the adapter is set, the
						// order that older ListView versions require.
						if (mListView.getAdapter() == null) {
							mListView.addFooterView(NetQueryView);
							mListView.setAdapter(mAdapter);
						}

						if (goon == 0) {
							removeFooterView();
						} else if (mListView.getFooterViewsCount() == 0)
							mListView.addFooterView(NetQueryView);

						if (mListView.getVisibility() == View.GONE) {
							mListView.setVisibility(View.VISIBLE);
							bar.setVisibility(View.GONE);
							textView.setVisibility(View.GONE);
						}
						// No results after the reply shows the info text in place of the list.
						if (mList.size() == 0) {
							mListView.setVisibility(View.GONE);
							bar.setVisibility(View.GONE);
							textView.setVisibility(View.VISIBLE);
						}
						mAdapter.notifyDataSetChanged();
					}
				});

			};
		}.start();
	}
	
	public void removeFooterView(){
		if(mListView.getFooterViewsCount()>0)
			mListView.removeFooterView(NetQueryView);
	}
	
	@Override
	protected void onDestroy() {
		// Restores the process-wide handler that onCreate replaced.
		Thread.setDefaultUncaughtExceptionHandler(previousHandler);
		super.onDestroy();
	}
}
