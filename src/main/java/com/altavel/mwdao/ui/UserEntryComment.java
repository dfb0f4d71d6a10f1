/*
 * Shows the paged comment list for one dictionary entry and lets the user post a new comment with
 * a star rating; the entry's dict_id and item_id come from the launching intent's "EntryInfo"
 * bundle. The blocking mainApp.getBNData calls run on short-lived threads, and their results
 * return through commenthandler on the UI thread. Message 1 fetches a page, 2 appends it, 3 posts
 * a comment, 4 resets and reloads, and 0 reports an error. The paging fields skip, limit and
 * isDynamic are shared by the handler and the scroll listener. Two panes, the list
 * (showLinearLayout) and the editor (newLinearLayout), are swapped by the action-bar button, by
 * home and by back.
 */
package com.altavel.mwdao.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.mobclick.android.MobclickAgent;
import com.altavel.mwdao.R;
import com.altavel.mwdao.catchexception.UncaughtExceptionHandler;
import com.altavel.mwdao.common.RemwordApp;
import com.altavel.mwdao.main.RemwordActionbarActivity;
import com.altavel.mwdao.tools.adapter.CommentAdapter;
import com.altavel.mwdao.ui.dialog.ProgressBarDialog;

import java.util.ArrayList;

import org.bson.BasicBSONObject;

public class UserEntryComment extends RemwordActionbarActivity implements
		RatingBar.OnRatingBarChangeListener {
	final String TAG = UserEntryComment.class.getSimpleName();
	private Thread.UncaughtExceptionHandler previousExceptionHandler = null;

	private UserEntryComment context = this;
	RemwordApp mainApp;

	Intent intent = new Intent();

	private LinearLayout showLinearLayout;
	private RelativeLayout newLinearLayout;

	private ImageButton userSendCommentView;

	private ProgressBarDialog commentDialog;

	// 本地变量
	private int count = 0;
	/**
	 * Offset of the next page to request; it advances by limit only when a full page arrives and
	 * goes back to 0 after a successful post.
	 */
	private int skip = 0;
	private int limit = 5;
	/**
	 * Star level sent with a new comment; it defaults to 5 and is set by onRatingChanged, which
	 * truncates, so 3.5 stars sends 3.
	 */
	private int ratings = 5;

	/**
	 * True while another page may exist; the scroll listener clears it before requesting, so only
	 * one fetch is pending at a time.
	 */
	private boolean isDynamic = false;

	private String dict_id;
	private String item_id;

	/**
	 * Not written by the worker threads; each of them obtains and fills its own local Message.
	 */
	private Message msg;
	private ListView commentListView; // 评论列表
	private View loadFooterLayout; // 底部view
	private ProgressBar loadingProgressBar; // loading动画
	private ArrayList<BasicBSONObject> commentList; // 按评论列表集合
	private RatingBar commentRatingBar;
	private EditText contentEditText; // 新评论内容

	private CommentAdapter commentAdapter;

	private LayoutInflater inflate;

	private View sendEntryView;

	Handler commenthandler = new Handler() {
		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg) {
			if (!Thread.currentThread().isInterrupted()) {
				switch (msg.what) {
				case 0:

					// Error path: hides the dialog and footer and toasts the server text; an ok
					// code of -2 in arg2 also closes the activity.
					if (commentDialog.isShowing())
						commentDialog.hide();
					DisplayToast("" + msg.obj);
					loadingProgressBar.setVisibility(View.GONE);
					loadFooterLayout.setVisibility(View.GONE);
					if (msg.arg2 == -2) {
						UserEntryComment.this.finish();
					}
					break;

				case 1:
					// The fetch runs off the UI thread; its outcome comes back as message 2 or 0.
					new Thread() {
						public void run() {
							getEntryCommentList();
						}
					}.start();

					break;

				case 2:
					if (!context.isFinishing()) {
						// The subtitle uses the count that the worker stored before sending this
						// message.
						UserEntryComment.this.getSupportActionBar()
								.setSubtitle(
										context.getResources().getString(
												R.string.have)
												+ count
												+ context.getResources()
														.getString(
																R.string.peoplecomment));

						ArrayList<BasicBSONObject> al = (ArrayList<BasicBSONObject>) msg.obj;
						// When the response has no list, the dialog and footer are left as they
						// are.
						if (al != null && commentList != null) {
							commentList.addAll(al);
							commentAdapter.notifyDataSetChanged();

							// A short page ends paging. With limit 5, a page of 5 moves skip from
							// 0 to 5 and re-arms isDynamic, while a page of 3 stops further loads.
							if (al.size() < limit) {
								isDynamic = false;
							} else {
								isDynamic = true;
								skip += limit;
							}
							loadingProgressBar.setVisibility(View.GONE);
							loadFooterLayout.setVisibility(View.GONE);
							if (commentDialog.isShowing())
								commentDialog.hide();
						}

					}
					break;

				case 3:
					// The dialog stays up until message 4 or 0 reports the result of the post.
					commentDialog.show();
					new Thread() {
						public void run() {
							sendEntryComment();
						}
					}.start();
					break;

				case 4:
					commentDialog.hide();
					// After a successful post the list is emptied, the list pane returns, and
					// paging restarts from the first page, so the new comment and the new count
					// appear.
					commentList.removeAll(commentList);
					commentAdapter.notifyDataSetChanged();
					newLinearLayout.setVisibility(View.GONE);
					showLinearLayout.setVisibility(View.VISIBLE);
					UserEntryComment.this.getSupportActionBar().setTitle("评论");
					UserEntryComment.this.getSupportActionBar().setSubtitle(
							context.getResources().getString(R.string.have)
									+ count
									+ context.getResources().getString(
											R.string.peoplecomment));
					userSendCommentView
							.setImageResource(mainApp.isLight ? R.drawable.rf_write_comment_view
									: R.drawable.rf_write_comment_view_dark);
					showLinearLayout.requestFocus();
					// skip and limit must be reset before message 1, because getEntryCommentList
					// reads them on its thread.
					isDynamic = false;
					limit = 5;
					skip = 0;
					commenthandler.sendEmptyMessage(1);
					break;

				}
			}
		}
	};

	AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {

		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			// getCount includes the header and footer, so this fires when the footer row becomes
			// visible; clearing isDynamic first stops repeated requests while scrolling before the
			// reply.
			if (isDynamic && view.getLastVisiblePosition() == view.getCount() - 1) {
				isDynamic = false;
				loadingProgressBar.setVisibility(View.VISIBLE);
				loadFooterLayout.setVisibility(View.VISIBLE);
				commenthandler.sendEmptyMessage(1);
			}
		}
	};

	View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The first tap opens the editor and turns the icon into a done mark; a tap while the
			// editor is showing submits through message 3.
			if (userSendCommentView.equals(v)) {
				if (showLinearLayout.getVisibility() == View.VISIBLE) {
					showLinearLayout.setVisibility(View.GONE);
					newLinearLayout.setVisibility(View.VISIBLE);
					UserEntryComment.this.getSupportActionBar().setTitle("撰写评论");
					UserEntryComment.this.getSupportActionBar()
							.setSubtitle(null);
					userSendCommentView
							.setImageResource(mainApp.isLight ? R.drawable.abs__ic_cab_done_holo_light
									: R.drawable.abs__ic_cab_done_holo_dark);
				} else {
					commenthandler.sendEmptyMessage(3);
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme and window background are set before super.onCreate so the content view is
		// inflated with them.
		mainApp = (RemwordApp) getApplication();
		setTheme(mainApp.THEME);
		getWindow().setBackgroundDrawableResource(
				mainApp.isLight ? R.color.Light : R.color.Dark);
		super.onCreate(savedInstanceState);
		// 未捕获异常受控处理
		previousExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandler(
				this));
		setContentView(R.layout.rf_user_comment);

		// getBundleExtra returns null when "EntryInfo" is absent, so a launch without it throws a
		// NullPointerException here.
		dict_id = this.getIntent().getBundleExtra("EntryInfo")
				.getString("dict_id");
		item_id = this.getIntent().getBundleExtra("EntryInfo")
				.getString("item_id");
		initWidget();
	}

	private void initWidget() {
		// The dialog is shown at once and hidden when the first page or an error arrives.
		commentDialog = new ProgressBarDialog(context);
		commentDialog.setMessage(getResources().getString(R.string.dialogmsg1));
		commentDialog.setCancelable(true);
		commentDialog.show();
		this.getSupportActionBar().setLogo(R.drawable.rf_dict_title_bg);
		this.getSupportActionBar().setDisplayUseLogoEnabled(true);
		this.getSupportActionBar().setHomeButtonEnabled(true);
		this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		this.getSupportActionBar().setDisplayShowTitleEnabled(true);
		this.getSupportActionBar().setDisplayOptions(16, 16);

		inflate = getLayoutInflater();
		// 按钮布局
		sendEntryView = inflate.inflate(R.layout.rf_dict_comment_btn, null);

		userSendCommentView = (ImageButton) sendEntryView
				.findViewById(R.id.rf_user_send_commentview);
		UserEntryComment.this.getSupportActionBar().setTitle("评论");
		UserEntryComment.this.getSupportActionBar().setSubtitle(
				context.getResources().getString(R.string.have)
						+ count
						+ context.getResources().getString(
								R.string.peoplecomment));

		userSendCommentView.setOnClickListener(onClickListener);
		ActionBar.LayoutParams lp = new ActionBar.LayoutParams(
				ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT);
		// The horizontal gravity bits are cleared and RIGHT is set, so the custom button sits at
		// the right end of the action bar.
		lp.gravity = lp.gravity & ~Gravity.HORIZONTAL_GRAVITY_MASK
				| Gravity.RIGHT;
		this.getSupportActionBar().setCustomView(sendEntryView, lp);

		// 等级布局
		View dict_level_head = inflate.inflate(R.layout.rf_dict_level_head,
				null);

		commentRatingBar = (RatingBar) dict_level_head
				.findViewById(R.id.comment_ratingbar);
		commentRatingBar.setOnRatingBarChangeListener(this);

		// 评论列表
		commentListView = (ListView) findViewById(R.id.rf_user_comment_view);

		// 设置一个Footer
		loadFooterLayout = inflate.inflate(R.layout.rf_loading_footer_layout,
				null);
		loadingProgressBar = (ProgressBar) loadFooterLayout
				.findViewById(R.id.rf_loading_progress_bar);

		// The header and footer are added before setAdapter, which older ListView versions
		// require.
		commentListView.addHeaderView(dict_level_head);
		commentListView.addFooterView(loadFooterLayout);
		commentListView.clearChildFocus(loadingProgressBar);
		commentListView.clearChildFocus(loadFooterLayout);
		// onClickListener acts only on userSendCommentView, so clicks on the footer do nothing.
		loadFooterLayout.setOnClickListener(onClickListener);
		loadingProgressBar.setOnClickListener(onClickListener);

		// The adapter holds this same list, so each change is followed by notifyDataSetChanged.
		commentList = new ArrayList<BasicBSONObject>();

		commentAdapter = new CommentAdapter(commentList, context,
				commentListView, mainApp);

		commentListView.setAdapter(commentAdapter);
		commentListView.setOnScrollListener(onScrollListener);

		// 新评论布局
		newLinearLayout = (RelativeLayout) findViewById(R.id.rf_new_comment);
		showLinearLayout = (LinearLayout) findViewById(R.id.rf_show_comment);

		contentEditText = (EditText) findViewById(R.id.rf_comment_content);
		contentEditText.setHint(this.getResources().getString(R.string.content));
		contentEditText.setSingleLine(false);
		contentEditText.setVerticalScrollBarEnabled(true);

		newLinearLayout.setClickable(true);
		newLinearLayout.setFocusable(true);

		// The write icon is set only when the list pane starts out visible.
		if (showLinearLayout.getVisibility() == View.VISIBLE) {
			userSendCommentView
					.setImageResource(mainApp.isLight ? R.drawable.rf_write_comment_view
							: R.drawable.rf_write_comment_view_dark);
		}
		// Requests the first page: skip 0, limit 5.
		commenthandler.sendEmptyMessage(1);
	}

	/**
	 * Runs on a worker thread and reads skip and limit as they are at that moment. When ok is 1 it
	 * stores count and posts the list as message 2; any other ok goes out as message 0 with the
	 * code in arg2 and the server's error text, if any, in obj.
	 */
	public void getEntryCommentList() {
		BasicBSONObject indata = mainApp.getBNData(1026, new String[] {
				"dict_id", "key" }, new String[] { dict_id, item_id },
				new String[] { "skip", "limit" }, new int[] { skip, limit });
		mainApp.mainLog(Log.WARN, TAG, indata.toString());
		int ok = indata.getInt("ok");
		Message msg = commenthandler.obtainMessage();
		switch (ok) {
		case 1:
			count = indata.getInt("count");
			msg.what = 2;
			msg.obj = indata.get("list");
			msg.sendToTarget();
			break;

		default:
			msg.what = 0;
			msg.arg2 = ok;
			if (indata.getString("error") != null) {
				msg.obj = indata.getString("error");
			}
			msg.sendToTarget();
			break;
		}
	}

	// 增加一条评论
	public void sendEntryComment() {
		// Sends the trimmed editor text and ratings as level. On success it stores the new count,
		// triggers the reload through message 4 and records an analytics event; on failure it
		// posts message 0 the way getEntryCommentList does.
		BasicBSONObject indata = mainApp.getBNData(1025, new String[] {
				"dict_id", "key", "content" }, new String[] { dict_id, item_id,
				contentEditText.getText().toString().trim() },
				new String[] { "level" }, new int[] { ratings });
		mainApp.mainLog(Log.WARN, TAG, "1025:" + indata);
		int ok = indata.getInt("ok");
		switch (ok) {
		case 1:
			count = indata.getInt("count");
			commenthandler.sendEmptyMessage(4);
			MobclickAgent.onEvent(context, mainApp.umuserdictcomment);
			break;

		default:
			Message msg = commenthandler.obtainMessage();

			msg.what = 0;
			msg.arg2 = ok;
			if (indata.getString("error") != null) {
				msg.obj = indata.getString("error");
			}
			msg.sendToTarget();
			break;
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The dialog is dismissed so the window does not outlive the activity, and the
		// process-wide exception handler in place before onCreate is restored.
		commentDialog.dismiss();
		commentAdapter = null;
		Thread.setDefaultUncaughtExceptionHandler(previousExceptionHandler);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// MobclickAgent session tracking is paired with onPause.
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	public void onRatingChanged(RatingBar ratingBar, float rating,
			boolean fromUser) {

		// The listener is registered only on commentRatingBar, so ratingBar is that same bar here.
		int i = ratingBar.getNumStars();
		ratings = (int) rating;

		// The guards keep the setters from running when the values already match; running them
		// would fire this listener again.
		if (commentRatingBar.getNumStars() != i) {
			commentRatingBar.setNumStars(i);
		}
		if (commentRatingBar.getRating() != rating) {
			commentRatingBar.setRating(rating);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:

			// From the list pane home closes the activity; from the editor it restores the list
			// pane's title, subtitle and write icon.
			if (showLinearLayout.getVisibility() == View.VISIBLE) {
				this.finish();
			} else if (newLinearLayout.getVisibility() == View.VISIBLE) {
				newLinearLayout.setVisibility(View.GONE);
				showLinearLayout.setVisibility(View.VISIBLE);
				UserEntryComment.this.getSupportActionBar().setTitle("评论");
				UserEntryComment.this.getSupportActionBar().setSubtitle(
						context.getResources().getString(R.string.have)
								+ count
								+ context.getResources().getString(
										R.string.peoplecomment));
				userSendCommentView
						.setImageResource(mainApp.isLight ? R.drawable.rf_write_comment_view
								: R.drawable.rf_write_comment_view_dark);
			}

			break;
		}
		// super still runs for every item, including home.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		// Mirrors the home-button handling, so back leaves the editor before it leaves the
		// activity.
		if (showLinearLayout.getVisibility() == View.VISIBLE) {
			this.finish();
		} else if (newLinearLayout.getVisibility() == View.VISIBLE) {
			newLinearLayout.setVisibility(View.GONE);
			showLinearLayout.setVisibility(View.VISIBLE);
			UserEntryComment.this.getSupportActionBar().setTitle("评论");
			UserEntryComment.this.getSupportActionBar().setSubtitle(
					context.getResources().getString(R.string.have) + count
							+ context.getResources().getString(R.string.peoplecomment));
			userSendCommentView
					.setImageResource(mainApp.isLight ? R.drawable.rf_write_comment_view
							: R.drawable.rf_write_comment_view_dark);
		}
	}

	/**
	 * Shows a toast built by the application object.
	 */
	private void DisplayToast(String str) {
		mainApp.getToast(str).show();
	}
}
