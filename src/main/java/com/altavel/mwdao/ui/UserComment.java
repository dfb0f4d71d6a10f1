/*
 * An Android screen that lists user comments for one dictionary item page by page and lets the
 * user rate the item or post a text comment. Blocking server requests run on worker threads
 * started from commentHandler, and their results come back to it as messages on the UI thread:
 * what 1 loads a page, 2 appends a page, 4 sends a rating or comment, 5 resets after a post, 6
 * confirms a rating, and 0 shows an error. Paging state in skip, limit and isDynamic is shared by
 * the scroll listener, the handler and getCommentList. The action bar button, the back key and
 * home switch between the list layout and the compose layout.
 */
package com.altavel.mwdao.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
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

public class UserComment extends RemwordActionbarActivity implements
		RatingBar.OnRatingBarChangeListener{
	final String TAG = UserComment.class.getSimpleName();
	private Thread.UncaughtExceptionHandler previousExceptionHandler = null;
	private RemwordApp mainApp;
	private ListView commentListView;
	/**
	 * Backing list owned by commentAdapter; case 2 appends to it, case 5 empties it, and onDestroy
	 * drops it.
	 */
	private ArrayList<BasicBSONObject> commentList = null;
	private CommentAdapter commentAdapter;
	private String dict_id;
	private LayoutInflater inflate;
	private View sendCommentView;
	private UserComment context = this;
	private ProgressBarDialog commentDialog;
	private View loadFooterLayout;
	private ProgressBar loadingProgressBar;
	private ImageButton userSendCommentView;

	private LinearLayout showLinearLayout;

	private RelativeLayout newLinearLayout;

	private EditText contentEditText;

	private View dict_level_head = null;
	private RatingBar commentRatingBar;
	/**
	 * Offset of the next page to request; it advances by limit only after a full page arrives.
	 */
	private int skip = 0;
	/**
	 * Page size; a page shorter than this ends paging.
	 */
	private final int limit = 10;
	/**
	 * Last star count chosen, default 5, sent as "level" with both ratings and text comments.
	 */
	private int ratings = 5;

	/**
	 * Not written by the worker threads; getCommentList and sendCommentView each obtain and fill
	 * their own local Message.
	 */
	private Message msg;

	/**
	 * Starts from the intent extras and is replaced by the server's "count" after each successful
	 * load or post.
	 */
	private int comment_count;
	/**
	 * True only after a full page; the scroll listener clears it before requesting, so one page
	 * load is pending at a time.
	 */
	private boolean isDynamic = false;

	/**
	 * Requires a "dictInfo" bundle extra whose "comment_count" parses as an int; otherwise
	 * parseInt or the bundle lookup throws.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		mainApp = (RemwordApp) getApplication();
		setTheme(mainApp.THEME);
		getWindow().setBackgroundDrawableResource(
				mainApp.isLight ? R.color.Light : R.color.Dark);
		super.onCreate(savedInstanceState);
		previousExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandler(
				this));
		setContentView(R.layout.rf_user_comment);
		mainApp = (RemwordApp) getApplication();
		dict_id = this.getIntent().getBundleExtra("dictInfo")
				.getString("dict_id");
		comment_count = Integer.parseInt(getIntent().getBundleExtra("dictInfo")
				.getString("comment_count"));
		initWidget();
	}

	/**
	 * Shows the progress dialog, builds the action bar button, list header and footer, and then
	 * triggers the first page load, whose reply hides the dialog.
	 */
	private void initWidget() {
		commentDialog = new ProgressBarDialog(context);
		commentDialog.setMessage(this.getResources().getString(
				R.string.dialogmsg1));
		commentDialog.setCancelable(true);
		commentDialog.show();

		getSupportActionBar().setLogo(R.drawable.rf_dict_title_bg);

		getSupportActionBar().setDisplayUseLogoEnabled(true);

		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM,
				ActionBar.DISPLAY_SHOW_CUSTOM);
		getSupportActionBar().setTitle("评论");
		getSupportActionBar().setSubtitle(
				context.getResources().getString(R.string.have) + " "
						+ comment_count + " "
						+ context.getResources().getString(R.string.peoplecomment));

		inflate = this.getLayoutInflater();
		sendCommentView = inflate.inflate(R.layout.rf_dict_comment_btn, null);
		userSendCommentView = (ImageButton) sendCommentView
				.findViewById(R.id.rf_user_send_commentview);
		ActionBar.LayoutParams lp = new ActionBar.LayoutParams(
				ActionBar.LayoutParams.WRAP_CONTENT,
				ActionBar.LayoutParams.WRAP_CONTENT);
		// The & binds before |, so horizontal gravity bits are cleared and RIGHT is set, placing
		// the button at the right end of the bar.
		lp.gravity = lp.gravity & ~Gravity.HORIZONTAL_GRAVITY_MASK
				| Gravity.RIGHT;
		getSupportActionBar().setCustomView(sendCommentView, lp);
		
		dict_level_head = inflate.inflate(R.layout.rf_dict_level_head, null);
		commentRatingBar = (RatingBar) dict_level_head
				.findViewById(R.id.comment_ratingbar);

		commentRatingBar.setOnRatingBarChangeListener(this);

		loadFooterLayout = inflate.inflate(R.layout.rf_loading_footer_layout,
				null);
		loadingProgressBar = (ProgressBar) loadFooterLayout
				.findViewById(R.id.rf_loading_progress_bar);

		commentListView = (ListView) findViewById(R.id.rf_user_comment_view);
		// Header and footer are added before setAdapter, which older ListView versions require.
		commentListView.addHeaderView(dict_level_head);
		commentListView.addFooterView(loadFooterLayout);
		commentListView.clearChildFocus(loadingProgressBar);
		commentListView.clearChildFocus(loadFooterLayout);

		loadFooterLayout.setOnClickListener(onClickListener);
		loadingProgressBar.setOnClickListener(onClickListener);
		commentList = new ArrayList<BasicBSONObject>();
		commentAdapter = new CommentAdapter(commentList, context,
				commentListView, mainApp);
		commentListView.setAdapter(commentAdapter);
		commentListView.setOnScrollListener(onScrollListener);

		newLinearLayout = (RelativeLayout) findViewById(R.id.rf_new_comment);
		showLinearLayout = (LinearLayout) findViewById(R.id.rf_show_comment);

		contentEditText = (EditText) findViewById(R.id.rf_comment_content);

		contentEditText.setHint(this.getResources().getString(R.string.content));

		contentEditText.setSingleLine(false);

		contentEditText.setVerticalScrollBarEnabled(true);

		newLinearLayout.setClickable(true);
		newLinearLayout.setFocusable(true);
		if (showLinearLayout.getVisibility() == View.VISIBLE) {
			userSendCommentView
					.setImageResource(mainApp.isLight ? R.drawable.rf_write_comment_view
							: R.drawable.rf_write_comment_view_dark);
		}

		userSendCommentView.setOnClickListener(onClickListener);
		// The first load uses skip 0; case 2 or case 0 later hides the dialog.
		commentHandler.sendEmptyMessage(1);
	}

	AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {

		// getCount includes the header and footer, so with 10 comments the count is 12 and the
		// test passes when position 11, the footer, is visible.
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			if (isDynamic
					&& view.getLastVisiblePosition() == view.getCount() - 1) {
				isDynamic = false;
				mainApp.mainLog(5, TAG, "-------------onscroll--------------");
				loadingProgressBar.setVisibility(view.VISIBLE);
				loadFooterLayout.setVisibility(view.VISIBLE);
				commentHandler.sendEmptyMessage(1);
			}

		}

		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {

		}
	};

	Handler commentHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (!Thread.currentThread().isInterrupted()) {
				switch (msg.what) {
				// Error path: arg2 holds the server's "ok" code, and -2 also closes the screen.
				case 0:
					if (commentDialog.isShowing()) {
						commentDialog.hide();
					}
					DisplayToast(msg.obj + "");
					loadFooterLayout.setVisibility(View.GONE);
					loadingProgressBar.setVisibility(View.GONE);
					if (msg.arg2 == -2) {
						finish();
					}
					break;
				case 1:
					// LOAD
					mainApp.mainLog(5, TAG, "-------------case 1--------------");
					// getCommentList is run on a new thread so the request does not block the UI
					// thread.
					new Thread() {
						public void run() {
							getCommentList();
						}
					}.start();
					break;
				case 2:
					// REFRESH LIST VIEW
					mainApp.mainLog(5, TAG, "-------------case 2--------------");
					if (!context.isFinishing()) {
						getSupportActionBar().setSubtitle(
								context.getResources().getString(R.string.have)
										+ comment_count
										+ context.getResources().getString(
												R.string.peoplecomment));

						// For example, 10 items set isDynamic and move skip from 0 to 10, while 7
						// items or a null list stop paging.
						ArrayList<BasicBSONObject> list = (ArrayList<BasicBSONObject>) msg.obj;
						if (list != null) {
							commentList.addAll(list);
						}
						commentAdapter.notifyDataSetChanged();
						if (list == null || list.size() < limit) {
							isDynamic = false;
						} else {
							isDynamic = true;
							skip += limit;
						}
						loadingProgressBar.setVisibility(View.GONE);
						loadFooterLayout.setVisibility(View.GONE);
						if (commentDialog.isShowing()) {
							commentDialog.hide();
						}
					}
					break;
				case 4:
					mainApp.mainLog(5, TAG, "-------------case 4--------------");
					// arg1 1 sends the current rating only; 0 sends the typed comment with the
					// rating.
					final int type = msg.arg1;
					commentDialog.show();
					new Thread() {
						public void run() {
							sendCommentView(type);
						}
					}.start();
					break;
				// After a successful text post, returns to the list view and reloads from skip 0
				// so the new comment appears.
				case 5:
					mainApp.mainLog(5, TAG, "-------------case 5--------------");
					newLinearLayout.setVisibility(View.GONE);
					showLinearLayout.setVisibility(View.VISIBLE);
					getSupportActionBar().setTitle("评论");
					userSendCommentView
							.setImageResource(mainApp.isLight ? R.drawable.rf_write_comment_view
									: R.drawable.rf_write_comment_view_dark);
					showLinearLayout.requestFocus();
					// Removing the list from itself empties it.
					commentList.removeAll(commentList);// remove all items in
														// list.
					commentAdapter.notifyDataSetChanged();
					isDynamic = false;
					skip = 0;
					commentHandler.sendEmptyMessage(1);
					break;
				case 6:
					commentDialog.hide();
					DisplayToast("资料评分成功");
					break;
				}
			}
		}

	};

	/**
	 * Runs on a worker thread, reads dict_id and skip, and replies with message 2 carrying the
	 * "list" value or message 0 carrying the error.
	 */
	public void getCommentList() {
		BasicBSONObject object = mainApp.getBNData(1015,
				new String[] { "dict_id" }, new String[] { dict_id },
				new String[] { "skip", "limit" },
				new int[] { skip, limit });
		mainApp.mainLog(5, TAG, "opt=1015" + object.toMap());
		int ok = object.getInt("ok");
		Message msg = commentHandler.obtainMessage();
		switch (ok) {
		case 1:
			msg.what = 2;
			msg.obj = object.get("list");
			comment_count = object.getInt("count");
			msg.sendToTarget();
			break;
		default:
			msg.what = 0;
			msg.arg2 = ok;
			// When no "error" string exists, msg.obj stays unset and the toast gets no server
			// text.
			if(object.getString("error") != null)
				msg.obj = object.getString("error");
			msg.sendToTarget();
			break;
		}
	}

	/**
	 * Runs on a worker thread. Type 1 posts only the rating with type 1; any other type posts the
	 * rating, a single-space title and the trimmed text. Success sends 6 for a rating, or 5 for a
	 * comment after storing the new count; failure sends 0.
	 */
	public void sendCommentView(int type) {
		BasicBSONObject object;
		if (type == 1) {
			object = mainApp.getBNData(1014, new String[] { "dict_id" },
					new String[] { dict_id },
					new String[] { "level", "type" }, new int[] { ratings, 1 });
		} else {
			object = mainApp.getBNData(1014, new String[] { "dict_id", "title",
					"content" },
					new String[] { dict_id, " ",
							contentEditText.getText().toString().trim() },
					new String[] { "level" }, new int[] { ratings });
		}
		int ok = object.getInt("ok");
		mainApp.mainLog(5, TAG, "opt=1014:object=" + object.toMap());
		switch (ok) {
		case 1:
			if (type == 1) {
				commentHandler.sendEmptyMessage(6);
			} else {
				comment_count = object.getInt("count");
				commentHandler.sendEmptyMessage(5);
			}
			MobclickAgent.onEvent(context, mainApp.umuserdictinarycomment);
			break;
		default:
			Message msg = commentHandler.obtainMessage();
			msg.what = 0;
			msg.arg2 = ok;
			if(object.getString("error") != null)
				msg.obj = object.getString("error");
			msg.sendToTarget();
			break;
		}
	}

	/**
	 * Only the action bar button is handled. Clicks on the footer and progress bar reach this
	 * listener but fail the check and do nothing.
	 */
	View.OnClickListener onClickListener = new View.OnClickListener() {

		public void onClick(View v) {
			if (userSendCommentView.equals(v)) {
				// In list mode the compose form opens only when the "publish" extra is absent;
				// otherwise a toast refuses. In compose mode the click submits the text comment.
				if (showLinearLayout.getVisibility() == View.VISIBLE) {
					mainApp.mainLog(5, TAG, "publish="
							+ getIntent().getBundleExtra("dictInfo").getString("publish"));
					if(getIntent().getBundleExtra("dictInfo").getString("publish") == null){
						showLinearLayout.setVisibility(View.GONE);
						newLinearLayout.setVisibility(View.VISIBLE);
						getSupportActionBar().setTitle("撰写评论");
						getSupportActionBar().setSubtitle(null);
						userSendCommentView
								.setImageResource(mainApp.isLight ? R.drawable.abs__ic_cab_done_holo_light
										: R.drawable.abs__ic_cab_done_holo_dark);
					}else{
						DisplayToast("不能评论自己发布的资料");
					}
				} else {
					Message msg = commentHandler.obtainMessage();
					msg.what = 4;
					msg.arg1 = 0;
					msg.sendToTarget();
				}
			}
		}
	};

	/**
	 * Home mirrors the back key: in list mode it finishes, and in compose mode it shows the list
	 * again and restores the title and subtitle.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			if (showLinearLayout.getVisibility() == View.VISIBLE) {
				finish();
			} else if (newLinearLayout.getVisibility() == View.VISIBLE) {
				newLinearLayout.setVisibility(View.GONE);
				showLinearLayout.setVisibility(View.VISIBLE);
				getSupportActionBar().setTitle("评论");
				getSupportActionBar().setSubtitle(
						context.getResources().getString(R.string.have)
								+ comment_count
								+ context.getResources().getString(
										R.string.peoplecomment));
				userSendCommentView
						.setImageDrawable(getResources().getDrawable(
								R.drawable.rf_write_comment_view));
			}
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Dismisses the dialog so it is not left attached to the finished window, and restores the
	 * default exception handler that was in place before onCreate.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		commentDialog.dismiss();
		commentAdapter = null;
		commentList = null;
		Thread.setDefaultUncaughtExceptionHandler(previousExceptionHandler);

	}

	/**
	 * Paired with onPause so MobclickAgent can track the session of this screen.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);

	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	private void DisplayToast(String str) {
		mainApp.getToast(str).show();
	}

	/**
	 * Any rating change is sent to the server at once as a type 1 request. The float is truncated,
	 * so 3.5 stars are stored as 3.
	 */
	public void onRatingChanged(RatingBar ratingBar, float rating,
			boolean fromUser) {
		mainApp.mainLog(5, TAG, "start = " + rating);
		ratings = (int) rating;
		// When the call comes from the bar itself the values already match, so setRating is
		// skipped and the listener is not triggered again.
		if (commentRatingBar.getRating() != rating) {
			commentRatingBar.setRating(rating);
		}
		Message msg = commentHandler.obtainMessage();
		msg.what = 4;
		msg.arg1 = 1;
		msg.sendToTarget();

	}

	/**
	 * super is never called, so the activity's default back handling does not run; back either
	 * finishes the screen or leaves compose mode, and every key returns false.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			if (showLinearLayout.getVisibility() == View.VISIBLE) {
				finish();
			} else if (newLinearLayout.getVisibility() == View.VISIBLE) {
				newLinearLayout.setVisibility(View.GONE);
				showLinearLayout.setVisibility(View.VISIBLE);
				getSupportActionBar().setTitle("评论");
				getSupportActionBar().setSubtitle(
						context.getResources().getString(R.string.have)
								+ comment_count
								+ context.getResources().getString(
										R.string.peoplecomment));
				userSendCommentView
						.setImageResource(mainApp.isLight ? R.drawable.rf_write_comment_view
								: R.drawable.rf_write_comment_view_dark);
			}
			break;
		}
		return false;
	}

}
