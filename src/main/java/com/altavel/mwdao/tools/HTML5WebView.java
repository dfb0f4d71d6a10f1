/*
 * Hosts a WebView inside a FrameLayout that shows dictionary and note pages, turns custom link
 * schemes clicked in those pages into app actions, and drives an audio player bar. Pages come in
 * through loadUrl, which either fetches HTML through mainApp.getBNData or loads the URL directly.
 * MyWebViewClient then intercepts links for word lookups, word jumps, audio, video, seeking and
 * browsing. Word jumps push entries onto GoBackName; the overridden inner canGoBack pops that
 * stack before goBack reloads the new top, so canGoBack must run first. A query popup, a
 * PlayerView with A-B repeat, and a phone-state listener that pauses audio during calls share the
 * same fields and update views through handler or runOnUiThread.
 */
package com.altavel.mwdao.tools;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Picture;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;
import android.widget.ZoomButtonsController;

import com.iflytek.speech.SpeechError;
import com.iflytek.speech.SynthesizerPlayer;
import com.iflytek.speech.SynthesizerPlayerListener;
import com.altavel.mwdao.R;
import com.altavel.mwdao.common.RemwordApp;
import com.altavel.mwdao.main.AddNote;
import com.altavel.mwdao.main.SearchActivity;
import com.altavel.mwdao.player.AbsMediaPlayer;
import com.altavel.mwdao.player.PlayerView;
import com.altavel.mwdao.reminterface.OnLoadingCompletedListener;
import com.altavel.mwdao.reminterface.OnPlayCompletedListener;
import com.altavel.mwdao.reminterface.OnWebListener;
import com.altavel.mwdao.ui.DictEntrys;
import com.altavel.mwdao.ui.dialog.ButtonDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bson.BasicBSONObject;

@SuppressLint("NewApi")
public class HTML5WebView extends FrameLayout implements SynthesizerPlayerListener {

	private View view;

	/**
	 * URL last accepted by loadUrl. While it is empty, loadUrl has no earlier load to stop. The
	 * word scheme rewrites its k= parameter to build jump URLs.
	 */
	public String str = "";

	private Activity activity;

	private String tag = "HTML5WebView";

	public WebView webView;

	/**
	 * Stack of word-jump entries. Each is a BSON object with "k" (item key), "url" and, for
	 * dictionary jumps, "did". The last element is the page now shown.
	 */
	private ArrayList<BasicBSONObject> GoBackName = new ArrayList<BasicBSONObject>();

	private WebChromeClient.CustomViewCallback mCustomViewCallback;

	private OnWebListener webListener;

	private ProgressBar bar;

	private LayoutInflater mInflater;

	private MyWebChromeClient mWebChromeClient;

	private OnLoadingCompletedListener listener;

	private SynthesizerPlayer mSynthesizerPlayer;

	private PopupWindow window;

	private RelativeLayout play_Layout;

	private SeekBar play_seekBar;

	private ImageButton play_download;

	private ImageButton play_hide;

	private ImageButton play;

	private TextView playCurrentPosition;

	private TextView playDuration;

	private TextView play_online;

	private ImageButton play_repeat;

	private ImageView play_repeat_a;

	private ImageView play_repeat_b;

	private OnBrowseInterface browseInterface;

	private LinearLayout webState;

	private int play_repeat_r;

	private TextView webquerytext;

	private int scrollYNum = 0;

	private RelativeLayout window_rl;

	private ImageView window_im;

	private TextView window_title;

	private TextView window_desc;

	private TextView window_fromdicts;

	private Button window_addnote;

	private Button window_query;

	private ImageButton window_play;

	private BasicBSONObject work;

	AddNote addNote;

	private LinearLayout imageView;

	boolean flag = true;

	private RemwordApp mainApp;

	private PlayerView playerView;

	/**
	 * Cached audio file for mp3Url. Handler message 1 sets it only when that file exists and is
	 * non-empty, and leaves it null otherwise. The download button uses it to choose between
	 * delete and download.
	 */
	File mp3File;

	private String mp3Url = "";

	/**
	 * Y coordinate of the last ACTION_DOWN inside the web view. QueryWord uses it to place the
	 * popup near the tapped word.
	 */
	private int WorkY = 0;

	private String did;

	private String didname;

	private boolean isWord;

	/**
	 * Voice flag of the dictionary in the last query result; 0 hides the popup's play button.
	 */
	private int voice = -1;

	TelephonyManager manager;

	private PhoneStateListener phoneStateListener;

	/**
	 * Set on ringing to whether audio was playing, so the idle state resumes only what the call
	 * interrupted.
	 */
	private boolean audioPlaying = false;

	boolean autoplay;

	/**
	 * Copy of the "querybox" setting. The value 1 lets QueryWord fall back to a network lookup
	 * when the local lookup finds nothing.
	 */
	private int querybox = 0;

	/**
	 * Repeat A and B points in player milliseconds. -1 means the point is unset; the repeat button
	 * moves through unset, A set and both set.
	 */
	int startPos = -1;

	int endPos = -1;

	public boolean isPlay = false;

	boolean isRepeat = false;

	/**
	 * Word jumps set this so loadUrl does not overwrite tempBack, the root page that goBack
	 * returns to once GoBackName is empty.
	 */
	public boolean isGoBack = false;

	// 是否显示播放条
	public boolean isShowPlay = true;

	/**
	 * A position link clears this flag and its seek thread sets it again. That thread loops while
	 * the flag is true.
	 */
	public boolean position = true;

	public HTML5WebView(Context context) {
		this(context, null);
	}

	public void setOnBrowseInterface(OnBrowseInterface browseInterface) {
		this.browseInterface = browseInterface;
	}

	/**
	 * Returns the item key of the most recent word jump, or null when no jump is stacked.
	 */
	public String getName() {
		if (GoBackName.isEmpty()) {
			return null;
		}
		return GoBackName.get(GoBackName.size() - 1).getString("k");
	}

	public HTML5WebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	/**
	 * Root page (did, url, k) recorded by loadUrl while the stack is empty and the load is not a
	 * word jump. goBack reloads it when GoBackName is empty.
	 */
	private BasicBSONObject tempBack;

	private void init(Context context) {
		// The cast requires the context to be an Activity. If the activity is already finishing,
		// nothing is inflated and every view field stays null.
		activity = (Activity) context;
		if (activity == null || activity.isFinishing()) {
			return;
		}
		// Registers for call-state changes so MyPhoneStateListener can pause and resume playback.
		// Any exception during registration is swallowed.
		try {
			manager = (TelephonyManager) activity
					.getSystemService(activity.TELEPHONY_SERVICE);
			phoneStateListener = new MyPhoneStateListener();
			manager.listen(phoneStateListener,
					PhoneStateListener.LISTEN_CALL_STATE);
		} catch (Exception e) {
		}
		addNote = new AddNote(activity);
		mainApp = (RemwordApp) activity.getApplication();
		mInflater = LayoutInflater.from(context);
		mInflater.inflate(R.layout.rf_loadingweb, this);
		querybox = mainApp.SystemSetting.getInt("querybox", 1);
		bar = (ProgressBar) findViewById(R.id.fullscreen_custom_bar);
		// 播放器布局
		play_Layout = (RelativeLayout) findViewById(R.id.rf_web_play_lin);
		// Consumes every touch on the player bar so taps on it do not fall through to the page
		// underneath.
		play_Layout.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		// 播放时间
		playCurrentPosition = (TextView) findViewById(R.id.rf_web_play_currentposition);
		playDuration = (TextView) findViewById(R.id.rf_web_play_duration);
		play_seekBar = (SeekBar) findViewById(R.id.rf_web_play_seekbar);

		play_download = (ImageButton) findViewById(R.id.download);
		play_download.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// With a cached file the button offers deletion, which runs off the UI thread;
				// message 1 then refreshes the icon. Without a file it starts a DownLoadAudio that
				// reports to the same handler.
				if (mp3File != null) {
					final ButtonDialog buttonDialog = new ButtonDialog(activity);
					buttonDialog.setTitle("系统提示！");
					buttonDialog.setContent("是否删除文件？");
					buttonDialog.setConfirm("删除", new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							new Thread() {

								@Override
								public void run() {
									try {
										mp3File.delete();
									} catch (Exception e) {
									}
									handler.sendEmptyMessage(1);
								}
							}.start();

							buttonDialog.dismiss();
						}
					});
					buttonDialog.setCancel("取消", new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							buttonDialog.dismiss();
						}
					});
					buttonDialog.show();
				} else {
					@SuppressWarnings("unused")
					DownLoadAudio downLoad = new DownLoadAudio(activity, mp3Url,
							"", handler);
				}
			}
		});

		// 关闭按钮
		play_hide = (ImageButton) findViewById(R.id.rf_play_hide);
		play_hide.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				play_Layout.setVisibility(View.GONE);
			}
		});
		// 播放在线
		play_online = (TextView) findViewById(R.id.online);

		// 播放抽取部分进行复读
		play_repeat = (ImageButton) findViewById(R.id.repeat);
		play_repeat_a = (ImageView) findViewById(R.id.rf_web_paly_repeat_a);
		play_repeat_b = (ImageView) findViewById(R.id.rf_web_paly_repeat_b);
		Drawable d = activity.getResources().getDrawable(R.drawable.play_arrow);
		play_repeat_r = d.getMinimumWidth() / 2;
		play_repeat.setEnabled(false);
		play_repeat.setOnClickListener(new View.OnClickListener() {

			@SuppressWarnings("deprecation")
			@Override
			public void onClick(View v) {
				// Each tap while playing advances the A-B state: the first sets A, the second sets
				// B and starts repeating, a third clears both. Markers sit over the seek bar at
				// left + width*num/100, where num = max*pos/duration. With max 100, pos 30000 of
				// 120000 ms and width 400, num is 25 and the marker sits 100 px right of the bar's
				// left edge. A zero duration is raised to 1 so the division cannot fail.
				if (playerView.isPlaying()) {
					int pos = playerView.getCurrentPosition();
					int max = playerView.getDuration();
					if (max == 0) {
						max = 1;
					}
					long num = play_seekBar.getMax() * pos / max;
					int left = (int) (play_seekBar.getLeft() + (play_seekBar
							.getWidth() * num) / 100);

					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
							LayoutParams.WRAP_CONTENT,
							LayoutParams.WRAP_CONTENT);
					params.setMargins(left, 5, 0, 0);

					if (startPos == -1) {
						play_repeat_a.setLayoutParams(params);
						play_repeat_a.setVisibility(View.VISIBLE);
						play_repeat.setImageResource(R.drawable.repeat_a);
						startPos = playerView.getCurrentPosition();
					} else if (endPos == -1) {
						play_repeat_b.setLayoutParams(params);
						play_repeat_b.setVisibility(View.VISIBLE);
						play_repeat.setImageResource(R.drawable.repeat_ab);
						endPos = playerView.getCurrentPosition();

						// A B point earlier than A is rejected: both markers are hidden, a toast
						// is shown and both points reset to -1.
						if (endPos < startPos) {
							play_repeat_a.setVisibility(View.GONE);
							play_repeat_b.setVisibility(View.GONE);
							mainApp.getToast("参数设置错误").show();
							play_repeat.setImageResource(R.drawable.repeat);
							playerView.repeat = false;
							startPos = -1;
							endPos = -1;
						} else {
							// 开始复读
							try {
								playerView.repeat = true;
								playerView.repeatAToB(startPos, endPos);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					} else {
						play_repeat_a.setVisibility(View.GONE);
						play_repeat_b.setVisibility(View.GONE);
						play_repeat.setImageResource(R.drawable.repeat);
						playerView.repeat = false;
						startPos = -1;
						endPos = -1;
					}
				}
			}
		});

		play_seekBar.setOnSeekBarChangeListener(new SeekBarChangeEvent());
		// 播放按钮
		play = (ImageButton) findViewById(R.id.rf_web_paly);

		play.setOnClickListener(new View.OnClickListener() {

			@SuppressWarnings("deprecation")
			@Override
			public void onClick(View v) {
				// Pausing goes through playerView, and PlatPause then resets the icon. Starting
				// replays mp3Url with the stored autoplay flag.
				if (playerView.isPlaying()) {
					playerView.pause();
				} else {
					playerView.playUrl(mp3Url, autoplay);
					play.setImageResource(R.drawable.play_stop_status);
				}
			}
		});
		bar.setMax(100);
		imageView = (LinearLayout) findViewById(R.id.rf_web_Frame);
		if (!mainApp.isLight) {
			imageView.setBackgroundColor(activity.getResources().getColor(
					R.color.transparent_background));
		}
		// Overridden so that asking whether the page can go back also pops the top of GoBackName.
		// With two or more entries, webListener gets the popped entry's key; with one, it gets
		// OnRestoreTitle. The result is true exactly when the stack was non-empty; the WebView's
		// own history is not consulted.
		webView = new WebView(activity) {
			@Override
			public boolean canGoBack() {
				boolean flg = false;
				if (!GoBackName.isEmpty()) {
					flg = true;
					int num = GoBackName.size() - 1;
					if (num >= 1) {
						BasicBSONObject obj = GoBackName.get(num);
						if (webListener != null) {
							webListener.OnGoBackListener(obj.getString("k"));
						}
					} else {
						if (webListener != null) {
							webListener.OnRestoreTitle();
						}
					}
					if (!GoBackName.isEmpty()) {
						GoBackName.remove(num);
					}
				}
				return flg;
			}

			@Override
			public boolean onTouchEvent(MotionEvent ev) {
				if (window != null) {
					if (window.isShowing()) {
						window.dismiss();
					}
				}
				if (ev.getAction() == MotionEvent.ACTION_DOWN) {
					WorkY = (int) ev.getY();
				}
				boolean bo = true;
				try {
					bo = super.onTouchEvent(ev);
				} catch (Exception e) {
				}
				return bo;
			}
		};
		FrameLayout weblayout = (FrameLayout) findViewById(R.id.webview);

		weblayout.addView(webView);
		mWebChromeClient = new MyWebChromeClient();
		webView.setWebChromeClient(mWebChromeClient);
		webView.setWebViewClient(new MyWebViewClient());

		// Caching is off so each load fetches fresh content. JavaScript, DOM storage and a
		// database under mainApp.path are enabled for page scripts, while password and form saving
		// are off.
		WebSettings s = webView.getSettings();
		s.setCacheMode(WebSettings.LOAD_NO_CACHE);
		s.setBuiltInZoomControls(true);

		// 按设置隐藏系统缩放按钮
		if (mainApp.SystemSetting.getInt("zoom", 1) == 0) {
			if (Build.VERSION.SDK_INT > 10) {
				s.setDisplayZoomControls(false);
			} else {
				setZoomControlGone(webView);
			}
		}

		s.setSupportZoom(true);
		s.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
		s.setSavePassword(false);
		s.setSaveFormData(false);
		s.setJavaScriptEnabled(true);

		s.setJavaScriptCanOpenWindowsAutomatically(true);

		s.setDatabaseEnabled(true);
		s.setDatabasePath(mainApp.path + "/database");
		s.setDomStorageEnabled(true);
		setLongClickable(true);
		playerView = new PlayerView(mainApp);
		playerView
				.setOnUpdateUIListener(new PlayerView.OnUpdateUIListener() {

					@SuppressWarnings("deprecation")
					@Override
					public void UpdateUI(final boolean online, final int time,
							final int length) {

						// Each update is posted through handler, which was created with this view,
						// so view changes run on that thread. The position is scaled into the seek
						// bar, e.g. max 100, time 30000 and length 120000 give 25. The page's
						// mp3callback gets seconds, so 12500 ms is passed as '12.5'. Reports with
						// zero length are ignored.
						Runnable runnable = new Runnable() {

							@Override
							public void run() {
								if (length > 0) {
									long num = play_seekBar.getMax() * time
											/ length;
									play_seekBar.setProgress((int) num);
									playCurrentPosition.setText(mainApp
											.toTime(time));
									playDuration
											.setText(mainApp.toTime(length));
									if (online) {
										play_online.setText("云端播放");
									} else {
										play_online.setText("本地播放");
									}
									webView.loadUrl("javascript:mp3callback('"
											+ (double) (time / (double) 1000)
											+ "')");
								}
							}
						};
						handler.post(runnable);
					}

					@Override
					public void LoadDate(final boolean online) {
						Runnable runnable = new Runnable() {

							@Override
							public void run() {
								if (online) {
									play_online.setText("云端加载中");
								} else {
									play_online.setText("本地加载中");
								}
							}
						};
						handler.post(runnable);
					}

					@Override
					public void BufferingUpdate(AbsMediaPlayer mp,
							final int percent) {
						Runnable runnable = new Runnable() {

							@Override
							public void run() {
								if (play_seekBar != null) {
									play_seekBar.setSecondaryProgress(percent);
								}
							}
						};
						handler.post(runnable);
					}
				});
		playerView
				.setPlayInterface(new AbsMediaPlayer.PlayInterface() {

					@SuppressWarnings("deprecation")
					@Override
					public void PlayStart() {

						// PlayStart enables repeat and shows the bar only when isShowPlay allows
						// it. PlayEnd and PlatPause disable repeat, and a pause also cancels any
						// A-B loop.
						activity.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								play_repeat.setEnabled(true);
								if(isShowPlay){
									play_Layout.setVisibility(View.VISIBLE);
								}
								play.setImageResource(R.drawable.play_stop_status);
							}
						});
					}

					@SuppressWarnings("deprecation")
					@Override
					public void PlayEnd() {
						activity.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								if (play_seekBar != null) {
									play_seekBar.setProgress(0);
								}
								play_repeat.setEnabled(false);
								play.setImageResource(R.drawable.play_start_status);
							}
						});
					}

					@Override
					public void PlatPause() {
						activity.runOnUiThread(new Runnable() {

							@SuppressWarnings("deprecation")
							@Override
							public void run() {
								// 暂停后取消复读
								playerView.repeat = false;
								play_repeat.setImageResource(R.drawable.repeat);
								play_repeat.setEnabled(false);
								play.setImageResource(R.drawable.play_start_status);
							}
						});
					}

					@Override
					public void PlayError() {

					}
				});
	}
	
	

	// 手动停止播放
	public void playePause() {
		// Pauses only when something is playing; a destroyed player (null) is ignored.
		if (playerView != null) {
			if (playerView.isPlaying()) {
				playerView.pause();
			}
		}
	}

	/***
	 * 设置Web事件监听
	 * 
	 * @param listener
	 */
	public void setOnWebListener(OnWebListener listener) {
		this.webListener = listener;
	}

	/**
	 * 页面开始与结束监听
	 * 
	 * @param listener
	 */
	public void setOnLoadingCompletedListener(
			OnLoadingCompletedListener listener) {
		this.listener = listener;
	}

	/**
	 * 如果视频正在播放，关闭视频
	 */
	public void hideCustomView() {
		// Acts only while isPlay is set, which onShowCustomView sets. The chrome client then tells
		// the WebView its custom view is gone.
		if (isPlay) {
			mWebChromeClient.onHideCustomView();
			isPlay = false;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Any touch-down on the container closes an open custom video view first.
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			hideCustomView();
		}
		boolean bo = false;
		try {
			bo = super.onTouchEvent(ev);
		} catch (Exception e) {
		}
		return bo;
	}

	/**
	 * 弹窗查询
	 * 
	 * @param str
	 */
	public void QueryWord(final String str) {

		// Shows a popup for str at once in its loading state, then looks the word up on a worker
		// thread and fills the popup through QueryState on the UI thread. The popup is built on
		// first use and reused afterwards; its width is this view's width less 15 dp.
		int p = mainApp.dip2px(activity, 71);
		// 创建弹出框
		if (window == null) {
			view = activity.getLayoutInflater().inflate(
					R.layout.rf_web_query_word, null);
			window = new PopupWindow(view, this.getWidth()
					- mainApp.dip2px(activity, 15), LayoutParams.WRAP_CONTENT);
			webState = (LinearLayout) view
					.findViewById(R.id.rf_web_query_relalayout);

			webquerytext = (TextView) view
					.findViewById(R.id.rf_web_query_statetext);
			window_rl = (RelativeLayout) view
					.findViewById(R.id.rf_web_query_rl);
			window_im = (ImageView) view.findViewById(R.id.rf_web_query_ivw);
			window_addnote = (Button) view
					.findViewById(R.id.rf_web_query_addnotes);
			window_addnote.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Adds the queried word with its description, an online marker and its voice
					// flag. Missing fields default to an empty string or 0.
					addNote.AddNote(did, work.getString("name").trim(),
							work.containsKey("desc") ? work.getString("desc")
									.trim() : "",
							work.containsKey("online") ? 1 : 0, work
									.containsKey("voice") ? work
									.getInt("voice") : 0);
				}
			});
			window_play = (ImageButton) view.findViewById(R.id.rf_web_query_play);
			window_play.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Clearing the shared pool first makes sure AutoPlay's size limit never
					// refuses a tap on this button.
					mainApp.poollist.removeAll(mainApp.poollist);
					AutoPlay();
				}
			});
			window_query = (Button) view.findViewById(R.id.rf_web_query);
			window_query.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					window.dismiss();
					String temp = window_title.getText() + "";
					if (activity!=null&&!activity.isFinishing()) {
						if (activity instanceof SearchActivity) {
							SearchActivity searchActivity = (SearchActivity) activity;
							searchActivity.searchView.setText(temp);
							searchActivity.StartSearch();
						} else {
							Intent intent = new Intent();
							intent.setClass(activity, SearchActivity.class);
							intent.putExtra("key", temp);
							intent.putExtra("isQuery", true);
							activity.startActivity(intent);
						}
					}
				}
			});
			window_title = (TextView) view.findViewById(R.id.rf_web_query_title);
			window_desc = (TextView) view.findViewById(R.id.rf_web_query_content);
			window_fromdicts = (TextView) view
					.findViewById(R.id.rf_web_query_dicts);
			window.setFocusable(true);
			window.setTouchable(true);
			window.setOutsideTouchable(true);
			window_title.setTextColor(activity.getResources()
					.getColorStateList(
							mainApp.isLight ? R.drawable.rf_listview_item_text_title_status
									: R.drawable.rf_listview_item_text_title_status_dark));
			window_desc.setTextColor(activity.getResources().getColorStateList(
					mainApp.isLight ? R.drawable.rf_no_listview_item_text_info_status
							: R.drawable.rf_listview_item_text_info_status_dark));
			window_play
					.setImageResource(mainApp.isLight ? R.drawable.rf_presenter_pronsound_status
							: R.drawable.rf_presenter_pronsound_status_dark);
			window_addnote
					.setBackgroundResource(mainApp.isLight ? R.drawable.rf_item_addnotes
							: R.drawable.rf_item_addnotes_dark);
			window_query.setBackgroundResource(mainApp.isLight ? R.drawable.web_item_query_light
					: R.drawable.web_item_query_dark);
			window.setBackgroundDrawable(getResources().getDrawable(
					mainApp.isLight ? R.drawable.rf_web_query_light
							: R.drawable.rf_web_query_dark));
		}
		if (window.isShowing()) {
			window.dismiss();
		}
		// p becomes 71 dp + 28 dp. If more than p remains below the touch point, the popup goes p
		// below it; otherwise it goes 5 dp below. At density 1, height 1000 and WorkY 300, 700
		// exceeds 99, so y is 399.
		p += mainApp.dip2px(activity, 28);
		webState.setVisibility(View.VISIBLE);
		window_rl.setVisibility(View.GONE);
		window.showAtLocation(this, Gravity.TOP, 0, this.getHeight() - WorkY > p ? WorkY + p :  WorkY + mainApp.dip2px(activity, 5));
		new Thread() {

			@Override
			public void run() {

				// work is cleared first, so an AutoPlay started while the lookup runs plays
				// nothing.
				work = null;
				// The local lookup asks for a single result (skip 0, limit 1). An empty list
				// triggers the network lookup when querybox is 1; otherwise the empty result goes
				// to QueryState, which shows the not-found text.
				final BasicBSONObject bdata = mainApp.getBNData(
						mainApp.CHECKLOCALDATA, new String[] { "key" },
						new String[] { str }, new String[] { "skip", "limit",
								"type" }, new int[] { 0, 1, 4 });
				ArrayList<BasicBSONObject> array = (ArrayList<BasicBSONObject>) bdata
						.get("list");
				if (array != null) {
					if (array.isEmpty()) {
						if (querybox == 1) {
							if (activity!=null&&!activity.isFinishing()) {
								activity.runOnUiThread(new Runnable() {

									@Override
									public void run() {
										webquerytext.setText(mainApp
												.getString(R.string.webquerynet));
									}
								});
							}
							final BasicBSONObject netdata = mainApp.getBNData(
									mainApp.NETQUERYDATA,
									new String[] { "key" },
									new String[] { str },
									new String[] { "skip", "limit", "type" },
									new int[] { 0, 1, 5 });

							if (activity!=null&&!activity.isFinishing()) {
								activity.runOnUiThread(new Runnable() {

									@Override
									public void run() {
										QueryState(netdata, str);
									}
								});
							}

						} else {
							if (activity!=null&&!activity.isFinishing()) {
								activity.runOnUiThread(new Runnable() {

									@Override
									public void run() {
										QueryState(bdata, str);
									}
								});
							}
						}
					} else {
						if (activity!=null&&!activity.isFinishing()) {
							activity.runOnUiThread(new Runnable() {

								@Override
								public void run() {
									QueryState(bdata, str);
								}
							});
						}
					}
				}
			};
		}.start();
	}

	/**
	 * Uses only the first dictionary in the list and its first item. An empty list, or a
	 * dictionary without items, falls to missWork. did, didname, work and voice are kept for the
	 * add-note and play buttons.
	 */
	private void QueryState(BasicBSONObject obj, String key) {
		ArrayList<BasicBSONObject> array = (ArrayList<BasicBSONObject>) obj
				.get("list");
		if (array == null || array.isEmpty()) {
			missWork(key);
		} else {
			BasicBSONObject temp = array.get(0);
			ArrayList<BasicBSONObject> items = (ArrayList<BasicBSONObject>) temp
					.get("items");
			if (items != null && !items.isEmpty()) {
				did = array.get(0).getString("id");
				didname = array.get(0).getString("name");
				work = items.get(0);
				voice = temp.containsKey("voice") ? Integer
						.parseInt(temp.get("voice") + "") : 0;
				window_title.setText(work.getString("name"));
				String desc = work.getString("desc");
				if (TextUtils.isEmpty(desc)) {
					window_desc.setText(activity
							.getString(R.string.LookupContent));
				} else {
					// Drops one trailing newline only.
					if (desc.endsWith("\n")) {
						desc = desc.substring(0, desc.length() - 1);
					}
					window_desc.setText(desc);
				}
				if (window_fromdicts.getVisibility() == View.GONE) {
					window_fromdicts.setVisibility(View.VISIBLE);
				}
				window_fromdicts.setText("来自："
						+ (didname == null ? "" : didname));

				window_addnote.setVisibility(View.VISIBLE);

				if (voice == 0) {
					window_play.setVisibility(View.INVISIBLE);
				} else {
					window_play.setVisibility(View.VISIBLE);
				}
				// Embedded logo bytes are shown directly. Otherwise the image is fetched by key
				// when the network is available.
				if (work.containsField("logo")) {
					window_im.setImageBitmap(mainApp
							.Bytes2Bimap((byte[]) work.get("logo")));
					window_im.setVisibility(View.VISIBLE);
				} else {
					window_im.setVisibility(View.GONE);
					if (mainApp.isNetworkAvailable(activity)) {
						mainApp.HttpDownPicImagev(activity, window_im, key);
					}
				}
			} else {
				missWork(key);
			}
		}
		// Whatever the outcome, the loading row gives way to the result. With the getwordplay
		// default set to 1 AutoPlay runs even on a miss, where work is null, so AutoPlay plays
		// nothing.
		webState.setVisibility(View.GONE);
		window_rl.setVisibility(View.VISIBLE);
		if (mainApp != null && mainApp.DefaultSetting != null) {
			if (mainApp.DefaultSetting.containsField("getwordplay")
					&& mainApp.DefaultSetting.getInt("getwordplay") == 1) {
				AutoPlay();
			}
		}
	}

	/**
	 * Shows the key with the not-found text and hides the add-note button, image, play button and
	 * source line.
	 */
	public void missWork(String str) {
		window_addnote.setVisibility(View.GONE);
		window_im.setVisibility(View.GONE);
		window_play.setVisibility(View.INVISIBLE);
		window_title.setText(str);
		window_desc.setText(activity.getString(R.string.notsearch));
		window_fromdicts.setVisibility(View.GONE);
	}

	public void setPlayOnPlayCompletedListener(
			OnPlayCompletedListener completedListener) {
		playerView.setOnPlayCompletedListener(completedListener);
	}

	/**
	 * Stores the URL and flag, then toggles the bar: it is shown when hidden (only if isShowPlay)
	 * and hidden when visible, so two calls in a row leave it hidden. Playback starts here only
	 * when autolay is true and the URL is non-empty; otherwise the play button starts it.
	 */
	public void play(String url, boolean autolay) {
		autoplay = autolay;
		mp3Url = url;
		mainApp.mainLog(5, "play", ">>>>>>start");
		play_download.setVisibility(View.VISIBLE);
		if (play_Layout.getVisibility() == View.GONE) {
			if(isShowPlay){
				play_Layout.setVisibility(View.VISIBLE);
			}
		} else {
			play_Layout.setVisibility(View.GONE);
		}
		mainApp.mainLog(5, "play", ">>>>>>end");
		if (autoplay) {
			if (!TextUtils.isEmpty(mp3Url)) {
				playerView.playUrl(mp3Url, autoplay);
				play.setImageResource(R.drawable.play_stop_status);
			}
		}
	}

	public void play(String url) {
		play(url, false);
	}

	/**
	 * Does nothing unless the activity is alive and webView exists. A URL that is null, empty or
	 * the text "null" only refreshes the download icon. Two path markers select pages whose HTML
	 * comes from mainApp.getBNData and is loaded under a fixed base URL, and only when the reply's
	 * ok is 1. Any other URL loads directly.
	 */
	public void loadUrl(String url, String mp3Url, String dict_id,
			String book_id, String item_id, int review) {
		this.mp3Url = mp3Url;
		if (window != null) {
			if (window.isShowing()) {
				window.dismiss();
			}
		}
		if (activity!=null&&!activity.isFinishing()) {
			if (webView != null) {
				// A previous load is stopped and any video view is closed before the new page
				// starts.
				if (!this.str.equals("")) {
					webView.stopLoading();
					hideCustomView();
				}
				if (url != null && !"".equals(url) && !"null".equals(url)) {
					this.str = url;
					if (!activity.isFinishing()) {
						activity.runOnUiThread(new Runnable() {
	
							@Override
							public void run() {
								if (bar != null) {
									bar.setVisibility(View.VISIBLE);
								}
							}
						});
					}
	
					if (listener != null) {
						listener.OnStart();
					}
					if (url.contains("8089/altavel/note/")) {
						final BasicBSONObject obj = mainApp.getBNData(
								mainApp.GET_NOTES_HTML, new String[] {
										"dict_id", "book_id", "item_id" },
								new String[] { dict_id, book_id, item_id },
								new String[] { "review" },
								new int[] { review });
						if (obj.getInt("ok") == 1) {
							String str = obj.getString("html");
							webView.loadDataWithBaseURL(
									"http://localhost:8089", str, "text/html",
									"UTF-8", null);
						}
					} else if (url.contains("8089/altavel/dict/")) {
						final BasicBSONObject obj = mainApp.getBNData(
								86, new String[] { "dict_id",
										"item_id" }, new String[] { dict_id,
										item_id }, new String[] { "review" },
								new int[] { review });
						if (obj.getInt("ok") == 1) {
							String str = obj.getString("html");
							webView.loadDataWithBaseURL(
									"http://localhost:8089", str, "text/html",
									"UTF-8", null);
						}
					} else {
						webView.loadUrl(url);
					}
	
					// tempBack is written only at the root and never during a word jump, so goBack
					// can return to the first page shown.
					if (GoBackName.isEmpty()) {
						if (!isGoBack) {
							tempBack = new BasicBSONObject();
							tempBack.put("did", dict_id);
							tempBack.put("url", url);
							tempBack.put("k", item_id);
						}
					}
					// 关闭播放条
					playePause();
					play_Layout.setVisibility(View.GONE);
				}
				// Sent even for rejected URLs, so the download icon always reflects the current
				// mp3Url.
				handler.sendEmptyMessage(1);
			}
		}
	}

	public void loadData(String string) {
		webView.getSettings().setDefaultTextEncodingName("utf-8");
		webView.loadDataWithBaseURL(null, string, "text/html", "UTF-8", null);
	}

	public void stopLoading() {
		if (webView != null) {
			webView.stopLoading();
		}
	}

	/**
	 * Message 1 is the only case handled. It looks for cached audio at audioPath/md5(mp3Url) and
	 * picks the delete or download icon, leaving mp3File null when the file is missing or empty.
	 * An empty mp3Url leaves both mp3File and the icon unchanged.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1: {
				if (mp3Url != null && !TextUtils.isEmpty(mp3Url)) {
					mp3File = new File(
							mainApp.audioPath
									+ "/"
									+ mainApp
											.getMd5(mp3Url));
					if (mp3File.isFile() && mp3File.length() != 0) {
						play_download
								.setImageResource(R.drawable.play_delete_status);
					} else {
						play_download
								.setImageResource(R.drawable.play_download);
						mp3File = null;
					}
				}
				break;
			}
			}
		}
	};

	/**
	 * 获取滚动高度
	 * 
	 * @return
	 */
	public int getWebScrollY() {
		return webView == null ? 0 : webView.getScrollY();
	}

	/**
	 * 设置滚动高度
	 * 
	 * @param y
	 */
	@Override
	public void setScrollY(final int y) {
		if (activity!=null&&!activity.isFinishing()) {
			if (webView != null) {
				mainApp.mainLog(5, "webView",
						"Bundle WebScrollY = " + webView.getScrollY());
				
				webView.setPictureListener(new WebView.PictureListener() {
					
					@Override
					public void onNewPicture(WebView view, Picture picture) {
						webView.scrollTo(0, y);
						webView.setPictureListener(null);
						webView.setKeepScreenOn(true);
						webView.clearChildFocus(webView);
						webView.removeAllViews();
					}
				});
				
			}
		}
	}

	/**
	 * Unregisters the phone listener, cancels the synthesizer, releases the player and destroys
	 * the WebView. activity is also nulled, so later callbacks that test it for null skip their
	 * work. getWebScrollY and stopLoading return quietly once webView is null.
	 */
	public void destroy() {
		if (manager != null && phoneStateListener != null) {
			manager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
		}
		if (mSynthesizerPlayer != null) {
			mSynthesizerPlayer.cancel();
		}
		if (webView != null) {
			webView.setVisibility(View.GONE);
			if (playerView != null) {
				playerView.destroy();
				playerView = null;
			}
			activity=null;
			webView.destroy();
			webView = null;
		}
	}

	public void closePop() {
		if (window != null) {
			if (window.isShowing()) {
				window.dismiss();
			}
		}
	}

	/**
	 * 弹窗显示时先关闭弹窗，否则判断页面能否回退
	 * 
	 * @return
	 */
	public boolean canGoBack() {
		boolean bo = false;
		if (window != null) {
			if (window.isShowing()) {
				window.dismiss();
				bo = true;
				return bo;
			}
		}
		bo = webView.canGoBack();
		return bo;
	}

	/**
	 * 回退到上一页面
	 */
	public void goBack() {
		if (GoBackName.isEmpty()) {
			isGoBack = false;
			String dict_id = tempBack.getString("did");
			String k = tempBack.getString("k");
			String mUrl = tempBack.getString("url");
			loadUrl(mUrl, "", dict_id, "", k, 0);
		} else {
			BasicBSONObject obj = GoBackName.get(GoBackName.size() - 1);
			if (obj.containsField("did")) {
				String dict_id = obj.getString("did");
				String k = obj.getString("k");
				String mUrl = obj.getString("url");
				loadUrl(mUrl, "", dict_id, "", k, 0);
			} else {
				webView.goBack();
			}
		}
	}

	/**
	 * js 反调方法
	 * 
	 * @param obj
	 * @param interfaceName
	 */
	public void addJavascriptInterface(Object obj, String interfaceName) {
		webView.addJavascriptInterface(obj, interfaceName);
	}

	/**
	 * Replaces WebView's private mZoomButtonsController field with a controller whose zoom
	 * controls are hidden. Reflection failures are printed and leave the default controls in
	 * place.
	 */
	public void setZoomControlGone(View view) {
		Field field;
		try {
			field = WebView.class.getDeclaredField("mZoomButtonsController");
			field.setAccessible(true);
			ZoomButtonsController mZoomButtonsController = new ZoomButtonsController(
					view);
			mZoomButtonsController.getZoomControls().setVisibility(View.GONE);
			try {
				field.set(view, mZoomButtonsController);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		}
	}

	private class MyWebViewClient extends WebViewClient {

		@SuppressWarnings("deprecation")
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			mainApp.mainLog(5, "shouldOverrideUrlLoading", url);
			boolean bo = false;
			// 弹窗查询
			if (url.startsWith("quci")) {
				bo = true;
				String[] temp;
				try {
					// The decoded text after the first 17 characters is split on commas and its
					// first field is looked up. Blank fields are ignored, and a failure here still
					// consumes the link.
					temp = URLDecoder.decode(
							url.substring(17, url.length())).split(",");
				} catch (Exception e) {
					return bo;
				}
				if (temp.length > 0) {
					String query = temp[0];
					if (query != null && query.trim().length() >= 1) {
						QueryWord(query);
					}
				}
			}
			// AddNote
			else if (url.startsWith("addnote") && !url.startsWith("addnotes")) {
				// After a fixed 20-character prefix, k runs from "k=" to the last "v=" and v is
				// the rest. For a decoded "k=apple&v=fruit", k is "apple&", trimmed to "apple",
				// and v is "fruit".
				String temp = URLDecoder.decode(url.substring(20, url.length()));
				String k = temp.substring(temp.indexOf("k=") + 2,
						temp.lastIndexOf("v="));
				// 有些单词在 添加到单词本的时候 ，在后面多加了&，去除掉
				if (k.endsWith("&")) {
					k = k.substring(0, k.length() - 1);
				}
				String v = temp.substring(temp.indexOf("v=") + 2, temp.length());
				addNote.isNotes = true;
				addNote.AddNote(null, k, v);
				bo = true;
			}
			// 视频播放
			else if (url.startsWith("video")) {
				// The scheme is rewritten to http and the URI goes to an external video player. A
				// toast appears when no app can handle it.
				String temp = URLDecoder.decode(url.replace("video://", "http://"));
				try {
					//创建多媒体启动Intent
					Intent intent = new Intent(Intent.ACTION_VIEW);  
					//设置文件显示类型
					intent.setType("video/*");  
					Uri uri = Uri.parse(temp);  
					//调用多媒体播放器显示文件
					intent.setDataAndType(uri, "video/*");
					//打开多媒体播放器
					activity.startActivity(intent);
				} catch (ActivityNotFoundException e) {
					mainApp.getToast(mainApp.getString(R.string.novideo)).show();
				}
				bo = true;
			}
			// 单词跳转
			else if (url.startsWith("word")) {
				// isGoBack keeps loadUrl from replacing tempBack, and isWord makes this load's
				// 100% progress skip listener.OnEnd once. The id= and k= values are read with
				// regexes: "id=12&k=run" gives dict_id "12" and k "run".
				isGoBack = true;
				isWord = true;
				String temp = URLDecoder.decode(url.replace("word://127.0.0.1/",
						""));
				String dict_id = "";
				String k = "";
				Pattern Dp = Pattern.compile("id=[^&]*");
				Matcher Dmatch = Dp.matcher(temp);
				if (Dmatch.find()) {
					dict_id = Dmatch.group().substring(3);
				}
				Pattern Kp = Pattern.compile("k=[^&]*");
				Matcher Kmatch = Kp.matcher(temp);
				if (Kmatch.find()) {
					k = Kmatch.group().substring(2);
				}
				String mUrl;
				// When str is null or starts with the prefix checked here, the target URL is
				// fetched by dictionary and item. Otherwise the current URL is reused with its k=
				// value replaced.
				if (str == null || str.startsWith("http://127")) {
					final BasicBSONObject obj = mainApp.getBNData(
							mainApp.PACKET_TYPE_GET_DICT_ITEM_CONTENT_URL,
							new String[] { "dict_id", "item_id" }, new String[] {
									dict_id, k }, null, null);
					if (obj.getInt("ok") == 1) {
						mUrl = obj.get("content_url") + "";
						if (webListener != null) {
							webListener.OnWordListener(dict_id, k, false);
						}

						// The load happens before the push, so loadUrl still sees the old stack.
						// The pushed entry then records the page now shown.
						loadUrl(mUrl, "", dict_id, "", k, 0);
						BasicBSONObject e = new BasicBSONObject();
						e.put("k", k);
						e.put("url", mUrl);
						e.put("did", dict_id);
						GoBackName.add(e);
					}
				} else {
					mUrl = str.replaceAll("k=[^&]*", "k=" + k);
					if (webListener != null) {
						webListener.OnWordListener(dict_id, k, true);
					}
					loadUrl(mUrl, "", "", "", "", 0);
					BasicBSONObject e = new BasicBSONObject();
					e.put("k", k);
					e.put("url", mUrl);
					GoBackName.add(e);
				}
				bo = true;
			}

			// 音频播放
			else if (url.startsWith("mp3")) {
				String temp = URLDecoder
						.decode(url.replace("mp3://", "http://"));
				// Audio on the loopback host hides the bar by clearing isShowPlay, which also
				// stops PlayStart from showing it. The download button is hidden for link-started
				// audio, and playback starts without the autoplay flag.
				if(temp.contains("127.0.0.1")){
					isShowPlay =false;
				}else{
					isShowPlay =true;
				}
				if(isShowPlay){
					play_Layout.setVisibility(View.VISIBLE);
				}
				play_download.setVisibility(View.GONE);
				if (activity!=null&&!activity.isFinishing()) {
					mp3Url = temp;
					playerView.playUrl(temp, false);
				}
				bo = true;
			}
			// 语音播放
			else if (url.startsWith("voice")) {
				// After the fixed prefix and one trailing slash are stripped, the path is
				// word/type. A remaining "hello/2/" plays PlayWordSound(activity, "hello", 2) on a
				// new thread. A single-segment path is consumed without playing.
				String str = url.replaceAll("voice://127.0.0.1/", "");
				if (str.endsWith("/")) {
					str = str.substring(0, str.length() - 1);
				}
				final String[] s1 = str.split("/");
				if (s1.length > 1) {
					new Thread() {
						@Override
						public void run() {
							mainApp.PlayWordSound(activity, s1[0],
									Integer.parseInt(s1[1]));
						};
					}.start();
				}
				bo = true;
			}
			// 词典跳转
			else if (url.startsWith("type")) {
				// did= and tid= are read from the raw URL. The activity's intent must carry a
				// bookItemInfo bundle, which gets redirect_id and dict_id added and is passed to
				// DictEntrys as dict_info.
				String did = "";
				String tid = "";
				Pattern Dp = Pattern.compile("did=[^&]*");
				Matcher Dmatch = Dp.matcher(url);
				if (Dmatch.find()) {
					did = Dmatch.group().substring(4);
				}
				Pattern Kp = Pattern.compile("tid=[^&]*");
				Matcher Kmatch = Kp.matcher(url);
				if (Kmatch.find()) {
					tid = Kmatch.group().substring(4);
				}
				Intent intent = new Intent();
				Bundle bundle = activity.getIntent().getBundleExtra("bookItemInfo");
				bundle.putString("redirect_id", tid);
				bundle.putString("dict_id", did);
				intent.putExtra("dict_info", bundle);
				intent.setClass(activity, DictEntrys.class);
				activity.startActivity(intent);
				bo = true;
			} 
			// text 链接直接拦截
			else if (url.startsWith("text")) {
				bo = true;
			} 
			// 更改播放时间
			else if (url.startsWith("position")) {
				// The value is in seconds and becomes milliseconds, so "12.5" gives 12500. While
				// playing, the player seeks at once. Otherwise, when playerView.exists(mp3Url),
				// playback starts with autoplay and a thread polls until it is playing, then seeks
				// and clears position, which ends its loop. In any other case nothing plays.
				position = false;
				String temp = url.replaceAll("position://127.0.0.1/", "");
				if (temp.endsWith("/")) {
					temp = temp.substring(0, temp.length() - 1);
				}
				final double time = Double.parseDouble(temp) * 1000;
				if (playerView != null && playerView.isPlaying()) {
					playerView.position = true;
					playerView.seekTo((int) time);
				} else if (playerView.exists(mp3Url)){
					play(mp3Url,true);
					playerView.position = true;
					new Thread() {
						
						@Override
						public void run() {
							position = true;
							while (position) {
								if (playerView != null) {
									try {
										if (playerView.isPlaying()) {
											playerView.seekTo((int) time);
											position = false;
										}
									} catch (Exception e) {
									}
								}
							}
						};
					}.start();
				}
				bo = true;
			} 
			// 向上一个单词跳转
			else if (url.startsWith("prev")) {
				if (browseInterface != null) {
					browseInterface.Prev();
				}
				bo = true;
			} 
			// 向下一个单词跳转
			else if (url.startsWith("next")) {
				if (browseInterface != null) {
					browseInterface.Next();
				}
				bo = true;
			} 
			//显示头功能菜单
			else if(url.startsWith("openfs")){
				if (browseInterface != null) {
					browseInterface.OpenFS();
				}
				bo = true;
			}
			//隐藏头功能菜单
			else if(url.startsWith("closefs")){
				if (browseInterface != null) {
					browseInterface.CloseFs();
				}
				bo = true;
			}
			//点击添加笔记按钮
			else if(url.startsWith("addnotes")){
				if (browseInterface != null) {
					browseInterface.AddNotes();
				}
				bo = true;
			}
			else {
				bo = super.shouldOverrideUrlLoading(view, url);
			}
			return bo;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			Log.e(tag, "onPageFinished");

			// Closes any custom video view once each page finishes.
			hideCustomView();

			super.onPageFinished(view, url);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			Log.e(tag, "onPageStarted");
			super.onPageStarted(view, url, favicon);
		}
	}

	/**
	 * Plays the current word through mainApp.PlayWord on the shared executor, but only while
	 * poollist holds fewer than limitpoolsize tasks. Each task removes itself when done. work is
	 * read when the task runs, so a null result just frees the slot.
	 */
	private void AutoPlay() {
		// 播放
		if (mainApp != null) {
			mainApp.mainLog(5, "AutoPlay",
					"poolsize = " + mainApp.poollist.size()
							+ ",   poollimit = " + mainApp.limitpoolsize);
			if (mainApp.poollist.size() < mainApp.limitpoolsize) {
				Thread t = new Thread() {
					@Override
					public void run() {

						final BasicBSONObject w = work;
						if (w == null) {
							mainApp.poollist.remove(this);
						} else {

							if (activity!=null&&!activity.isFinishing()) {
								mainApp.PlayWord(activity,
										w.getString("name").trim(), did,
										w.containsKey("voice") ? w
												.getInt("voice") : 0);
							}
							mainApp.poollist.remove(this);
						}
					}
				};
				mainApp.poollist.add(t);
				mainApp.exepool.execute(t);
			}
		}
	}
	

	/**
	 * Converts bar progress to milliseconds: duration 200000, progress 50 and max 100 give 100000.
	 * The seek happens only when the drag ends.
	 */
	class SeekBarChangeEvent implements SeekBar.OnSeekBarChangeListener {
		int progress;

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			this.progress = playerView.getDuration() * progress
					/ seekBar.getMax();
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			playerView.seekTo(progress);
		}
	}

	class LongClickListenner implements View.OnLongClickListener {

		@Override
		public boolean onLongClick(View v) {
			// Dispatches a synthesized key-down event to the web view. Returning false lets the
			// normal long-press handling still run.
			KeyEvent shiftPressEvent = new KeyEvent(0, 60);
			shiftPressEvent.dispatch(webView);
			// 返回 false 允许原生长按事件
			return false;
		}
	}

	private class MyWebChromeClient extends WebChromeClient {
		private View mVideoProgressView;
		private Bitmap mDefaultVideoPoster;

		/**
		 * Instead of showing the full-screen view, reads the private mUri field of a focused
		 * VideoView and opens that URI in an external player. For any other view, or when
		 * reflection fails, nothing is shown while isPlay stays true.
		 */
		@Override
		public void onShowCustomView(View view,
				CustomViewCallback callback) {
			// WebView会调用本方法向自定义视图提供onCreate()方法创建的视图
			isPlay = true;
			mCustomViewCallback = callback;

			if (view instanceof FrameLayout) {
				FrameLayout frame = (FrameLayout) view;
				if (frame.getFocusedChild() instanceof VideoView) {
					VideoView video = (VideoView) frame.getFocusedChild();

					// 获取反射类型
					Class c = video.getClass();
					try {
						Field f = c.getDeclaredField("mUri");
						f.setAccessible(true);
						String url = f.get(video) + "";
						// 创建多媒体启动Intent
						Intent intent = new Intent("android.intent.action.VIEW");
						// 设置文件显示类型
						intent.setType("video/*");
						Uri uri = Uri.parse(url);
						// 调用多媒体播放器显示文件
						intent.setDataAndType(uri, "video/*");
						// 打开多媒体播放器
						activity.startActivity(intent);
					} catch (Exception e) {
					}
				}
			}
		}

		@Override
		public void onHideCustomView() {
			// Notify the host application that the custom view has been hidden.
			if (mCustomViewCallback != null) {
				mCustomViewCallback.onCustomViewHidden();
			}
		}

		@Override
		public Bitmap getDefaultVideoPoster() {
			// The poster bitmap and, below, the loading view are created on first request and
			// reused.
			if (mDefaultVideoPoster == null) {
				mDefaultVideoPoster = BitmapFactory.decodeResource(
						getResources(), R.drawable.default_video_poster);
			}
			return mDefaultVideoPoster;
		}

		@Override
		public View getVideoLoadingProgressView() {
			if (mVideoProgressView == null) {
				mVideoProgressView = mInflater.inflate(
						R.layout.video_loading_progress, null);
			}
			return mVideoProgressView;
		}

		@Override
		public void onProgressChanged(WebView view, final int progress) {
			// view即呈现页面内容的webView，progress是当前页面加载的进度
			if(!activity.isFinishing()){
			activity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (bar != null) {
						bar.setProgress(progress);
					}
				}
			});
			}
			mainApp.mainLog(5, "newProgress", ">>>>>>:" + progress);
			if (progress == 100) {
				if (!activity.isFinishing()) {
					activity.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							if (bar != null) {
								bar.setVisibility(View.GONE);
							}
						}
					});
				}
				if (isWord) {
					isWord = false;
				} else {
					if (listener != null) {
						listener.OnEnd();
					}
				}
			}
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin,
				final GeolocationPermissions.Callback callback) {
			// Asks the user before sharing location; a finishing or missing activity denies at
			// once. The answer is not retained (third argument false), so the page asks again next
			// time.
			if (activity == null || activity.isFinishing()) {
				callback.invoke(origin, false, false);
				return;
			}
			final ButtonDialog buttonDialog = new ButtonDialog(activity);
			buttonDialog.setTitle("系统提示！");
			buttonDialog.setContent(origin + " 请求获取您的位置信息，是否允许？");
			buttonDialog.setConfirm("允许", new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					callback.invoke(origin, true, false);
					buttonDialog.dismiss();
				}
			});
			buttonDialog.setCancel("拒绝", new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					callback.invoke(origin, false, false);
					buttonDialog.dismiss();
				}
			});
			buttonDialog.show();
		}
	}

	/**
	 * The speech synthesizer callbacks take no action.
	 */
	@Override
	public void onBufferPercent(int arg0, int arg1, int arg2) {

	}

	@Override
	public void onEnd(SpeechError arg0) {

	}

	@Override
	public void onPlayBegin() {

	}

	@Override
	public void onPlayPaused() {

	}

	@Override
	public void onPlayPercent(int arg0, int arg1, int arg2) {

	}

	@Override
	public void onPlayResumed() {

	}
	
	/**
	 * Ringing records whether audio was playing and repeating, then pauses. Idle resumes the A-B
	 * loop with the saved points, or plain playback, and clears both flags. Off-hook does nothing,
	 * so audio stays paused for the whole call. Exceptions are swallowed.
	 */
	class MyPhoneStateListener extends PhoneStateListener {

		// 电话状态改变事件
		@SuppressWarnings("deprecation")
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			try{
			switch (state) {
			// 空闲
			case TelephonyManager.CALL_STATE_IDLE:
				if (audioPlaying) {
					if (isRepeat) {
						playerView.repeat = true;
						try {
							play_repeat.setImageResource(R.drawable.repeat_ab);
							playerView.repeatAToB(startPos, endPos);
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else {
						playerView.start();
					}

				}
				isRepeat = false;
				audioPlaying = false;
				break;
			// 响铃
			case TelephonyManager.CALL_STATE_RINGING:
				// 电话来电播放需终止音乐播放
				if (playerView != null) {
					audioPlaying = playerView.isPlaying();
					isRepeat = playerView.repeat;
					playerView.repeat = false;
					playerView.pause();
				} else {
					// Without a player there is nothing to save, so the base handler is skipped.
					return;
				}
				break;
			// 接听
			case TelephonyManager.CALL_STATE_OFFHOOK:

				break;
			}
			super.onCallStateChanged(state, incomingNumber);
			}catch(Exception s){
				
			}
		}
	}
	
	/**
	 * Callbacks for the prev, next, openfs, closefs and addnotes link schemes. Each such link is
	 * consumed even when no implementation is set.
	 */
	public interface OnBrowseInterface {
		void Prev();

		void Next();
		
		void OpenFS();
		
		void CloseFs();
		
		void AddNotes();
	}
}
