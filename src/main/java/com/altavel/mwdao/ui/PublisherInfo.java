/*
 * Shows one publisher's profile header and a paged list of their dictionaries, filled by
 * background DictThread requests that all report back through one Handler. onCreate reads the user
 * and count from the "user_publish" bundle, builds the views in initWidget, then sends message 1,
 * which starts a fetch with the current skip and limit. Message 2 fills the header, starts an
 * avatar download answered by message 3, and appends the returned page to dictList. Message 0
 * hides the spinner and closes the screen when arg2 is -2. The scroll listener sends message 1
 * again only while isDynamic is set, and tapping a row opens BookIntroduction.
 */
package com.altavel.mwdao.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.altavel.mwdao.R;
import com.altavel.mwdao.catchexception.UncaughtExceptionHandler;
import com.altavel.mwdao.common.RemwordApp;
import com.altavel.mwdao.main.RemwordActionbarActivity;
import com.altavel.mwdao.tools.adapter.CloudDictAdapter;
import com.altavel.mwdao.tools.thread.DictThread;

import java.util.ArrayList;
import java.util.Map;

import org.bson.BasicBSONObject;

public class PublisherInfo extends RemwordActionbarActivity
{
	private final String TAG = PublisherInfo.class.getSimpleName();

	private PublisherInfo context = this;

	private RemwordApp mApp = null;

	private ListView listView = null;

	private ArrayList<BasicBSONObject> dictList = null;

	private CloudDictAdapter mAdapter = null;

	private DictThread mThread = null;

	private LayoutInflater inflater = null;

	private Intent intent = null;

	private Bundle bundle = null;

	private String user;

	private String pubnum;

	private ActionBar actionBar = null;

	private BasicBSONObject object = null;

	private RelativeLayout publish_layout;

	private ImageView publisherAvatar;

	private RemwordApp mainApp = null;

	private TextView publisherDesc;

	/**
	 * Offset of the next page to request; it only grows, by limit, after a full page arrives.
	 */
	private int skip = 0;

	/**
	 * Page size sent with every list request; a returned page shorter than this is treated as the
	 * last one.
	 */
	private int limit = 10;

	/**
	 * True only after a full page has arrived and before the next request is sent; the scroll
	 * listener clears it before requesting, so one scroll end triggers at most one fetch.
	 */
	private boolean isDynamic = false;

	private ProgressBar loadingBar = null;

	private View actionBarView;

	private TextView dictCount;
	private Thread.UncaughtExceptionHandler previousExceptionHandler = null;
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case android.R.id.home :

				// Up closes the screen, and the call still falls through to the superclass.
				context.finish();

				break;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		mainApp = (RemwordApp) getApplication();

		// The theme and window background are applied before super.onCreate and setContentView so
		// the inflated views pick them up.
		this.setTheme(mainApp.THEME);
		
		this.getWindow().setBackgroundDrawableResource(
				mainApp.isLight ? R.color.Light : R.color.Dark);

		super.onCreate(savedInstanceState);

		previousExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandler(
				this));

		setContentView(R.layout.rf_publisher_info);

		mainApp = (RemwordApp) getApplication();

		mApp = (RemwordApp) getApplication();

		actionBar = getSupportActionBar();

		intent = getIntent();

		// Precondition: the launching intent carries a "user_publish" bundle holding "user" and
		// "pubnum"; both are read here with no fallback.
		bundle = intent.getBundleExtra("user_publish");

		user = bundle.getString("user");

		pubnum = bundle.getString("pubnum");

		initWidget();

		// The first page request is sent only after initWidget, because the handler's replies
		// write into the views it creates.
		handler.sendEmptyMessage(1);
	}

	/**
	 * 初始化控件
	 * 
	 */
	private void initWidget()
	{
		/* ActionBar初始化 */

		actionBar.setLogo(R.drawable.rf_dict_title_bg);

		actionBar.setDisplayUseLogoEnabled(true);

		actionBar.setDisplayHomeAsUpEnabled(true);

		actionBar.setDisplayShowTitleEnabled(true);

		actionBar.setDisplayShowCustomEnabled(true);

		actionBar.setTitle(user);

		inflater = getLayoutInflater();

		dictList = new ArrayList<BasicBSONObject>();

		listView = (ListView) findViewById(R.id.rf_publisher_info_list);

		listView.setOnItemClickListener(itemClick);

		listView.setOnScrollListener(scroll);

		loadingBar = (ProgressBar) findViewById(R.id.rf_cloud_dict_progressbar);

		actionBarView = getLayoutInflater().inflate(
				R.layout.rf_publisher_dict_count, null);

		dictCount = (TextView) actionBarView.findViewById(R.id.rf_publisher_count);

		dictCount.setText(pubnum);

		ActionBar.LayoutParams lp = new ActionBar.LayoutParams(
				ActionBar.LayoutParams.WRAP_CONTENT,
				ActionBar.LayoutParams.WRAP_CONTENT);

		// Clears the horizontal gravity bits, keeps the vertical ones and adds RIGHT, so the count
		// view sits at the right end of the action bar.
		lp.gravity = (lp.gravity & ~Gravity.HORIZONTAL_GRAVITY_MASK)
				| Gravity.RIGHT;

		getSupportActionBar()
				.setCustomView(actionBarView, lp);

		/* 信息头部 */

		publish_layout = (RelativeLayout) inflater.inflate(
				R.layout.rf_publish_dict_header, null);

		publisherAvatar = (ImageView) publish_layout
				.findViewById(R.id.rf_publisher_avatar);

		publisherDesc = (TextView) publish_layout
				.findViewById(R.id.rf_publisher_desc);

		// The header takes list position 0, so item clicks index dictList with position - 1, and
		// getCount in the scroll listener includes it.
		listView.addHeaderView(publish_layout);

		/* 清除第一选中效果 */

		listView.clearChildFocus(publish_layout);

		listView.clearChildFocus(publisherAvatar);

		listView.clearChildFocus(publisherDesc);

		publish_layout.setOnClickListener(click);

		publisherAvatar.setOnClickListener(click);

		publisherDesc.setOnClickListener(click);

		mAdapter = new CloudDictAdapter(dictList, context, inflater, listView,
				mApp);

		/* 定制数据 */

		mAdapter.setIsPublish(1);

		listView.setAdapter(mAdapter);
	}

	private View.OnClickListener click = new View.OnClickListener()
	{

		@Override
		public void onClick(View v)
		{

		}
	};

	private Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			if (!Thread.currentThread().isInterrupted())
			{

				switch (msg.what)
				{

					case 0 :

						loadingBar.setVisibility(View.GONE);

						// A reply with arg2 of -2 shows msg.obj as a toast and closes the screen;
						// any other value only hides the spinner.
						if (msg.arg2 == -2)
						{
							DisplayToast(msg.obj + "");

							finish();
						}

						break;

					case 1 :

						loadingBar.setVisibility(View.VISIBLE);

						// Each request gets a new DictThread carrying user, skip and limit; skip
						// is whatever the last full page left it at.
						mThread = new DictThread(mApp, handler);

						mThread.dictAction = 18;

						mThread.data.append("user", user);

						mThread.data.append("skip", skip);

						mThread.data.append("limit", limit);

						mThread.start();

						break;

					case 2 :

						if (msg.obj != null)
						{
							object = (BasicBSONObject) msg.obj;

							// The reply's "user" map supplies des, avatar and avatar_md5, and its
							// "list" holds the page of dictionaries.
							Map map = (Map) object.get("user");

							if (map != null)
							{
								if (map.get("des") != null)
								{
									publisherDesc.setText("" + map.get("des"));
								}

								else
								{
									publisherDesc.setText("该作者未留下任何描述...");
								}

								// The placeholder stays until the handler's case 3 receives a
								// bitmap; this runs for every page whose reply carries a user map.
								publisherAvatar
										.setImageResource(R.drawable.rf_publisher_avatar);

								String rul = "" + map.get("avatar");

								String md5 = "" + map.get("avatar_md5");

								DictThread mThread = new DictThread(mainApp,
										handler);

								mThread.data.append("url", rul);

								mThread.data.append("md5", md5);

								mThread.data.append("case", 3);

								mThread.dictAction = 10;

								mThread.start();
							}

							ArrayList<BasicBSONObject> temp = (ArrayList<BasicBSONObject>) object.get("list");

							// Example with limit 10: a page of 10 sets isDynamic and moves skip
							// from 0 to 10; a page of 7 clears isDynamic and leaves skip, so no
							// further loads happen.
							if (temp.size() < limit)
							{
								isDynamic = false;
							}

							else
							{
								isDynamic = true;

								skip += limit;
							}

							// Pages are appended, never replaced, so rows accumulate across loads.
							dictList.addAll((ArrayList<BasicBSONObject>) object.get("list"));

							actionBarView.setVisibility(View.VISIBLE);

							mAdapter.notifyDataSetChanged();

							loadingBar.setVisibility(View.GONE);
						}

						break;

					case 3 :

						if (msg.obj != null)
						{
							Bitmap bitmap = (Bitmap) msg.obj;

							publisherAvatar.setImageBitmap(bitmap);
						}

						break;
				}
			}
		}
	};

	private AdapterView.OnItemClickListener itemClick = new AdapterView.OnItemClickListener()
	{

		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
				long arg3)
		{
			// Position 0 is the header, so row position 1 maps to dictList index 0.
			BasicBSONObject temp = dictList.get(arg2 - 1);

			// The incoming bundle and intent are reused, so the started activity also receives
			// "user_publish" alongside the new "dict_info" extra.
			bundle.putString("dict_id", temp.getString("id"));

			bundle.putString("name", temp.getString("name"));

			bundle.putString("useLimit", "part");

			intent.putExtra("dict_info", bundle);

			intent.setClass(context, BookIntroduction.class);

			startActivity(intent);
		}
	};

	AbsListView.OnScrollListener scroll = new AbsListView.OnScrollListener()
	{

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState)
		{
			// Loads more only when scrolling changes state while the last row, header included in
			// the count, is visible.
			if (isDynamic
					&& view.getLastVisiblePosition() == view.getCount() - 1)
			{
				isDynamic = false;

				handler.sendEmptyMessage(1);
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount)
		{
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back finishes the screen, and every key press returns false.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			finish();
		}

		return false;
	}

	@SuppressWarnings("static-access")
	private void DisplayToast(String str)
	{
		mApp.getToast(str).show();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		// Detaches the adapter and restores the default uncaught-exception handler replaced in
		// onCreate.
		listView.setAdapter(null);

		Thread.setDefaultUncaughtExceptionHandler(previousExceptionHandler);
	}
}
