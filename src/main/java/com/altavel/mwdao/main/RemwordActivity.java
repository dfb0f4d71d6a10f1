/*
 * Startup screen that picks a storage root, prepares the app's folders, and then logs the user in,
 * either automatically or through a login/register form. onCreate chooses the root and calls
 * InitData. InitData loads a local HTML page, and when that page finishes loading, OnEnd starts
 * the service on a worker thread and then calls ShowMain. ShowMain shows either an auto-login
 * cover or a front cover whose ViewFlipper swaps between the login and register pages. Network
 * work runs on plain threads and reports back through runOnUiThread or handler message 10, which
 * opens MainInterface and finishes this activity. Credentials, paths and flags are shared through
 * RemwordApp fields and its preferences editor.
 */
package com.altavel.mwdao.main;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.storage.StorageManager;
import android.util.Log;
import android.view.GestureDetector;
import android.view.GestureDetector.OnGestureListener;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.View.OnTouchListener;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.actionbarsherlock.app.ActionBar;
import com.mobclick.android.MobclickAgent;
import com.altavel.mwdao.R;
import com.altavel.mwdao.catchexception.UncaughtExceptionHandler;
import com.altavel.mwdao.common.RemwordApp;
import com.altavel.mwdao.database.SocketClient;
import com.altavel.mwdao.reminterface.OnLoadingCompletedListener;
import com.altavel.mwdao.tools.CloudDicts;
import com.altavel.mwdao.tools.HTML5WebView;
import com.altavel.mwdao.ui.MainInterface;
import com.altavel.mwdao.ui.dialog.ButtonDialog;
import com.altavel.mwdao.ui.dialog.ProgressBarDialog;
import com.altavel.service.AutoUpdateService;

import java.io.File;
import java.lang.reflect.Method;

import org.bson.BSON;
import org.bson.BasicBSONObject;

public class RemwordActivity extends RemwordActionbarActivity implements OnLoadingCompletedListener,
		OnGestureListener, OnTouchListener {

	/**
	 * Set to this activity in onCreate, and used wherever a Context is needed from inner classes
	 * and threads.
	 */
	private Context context = null;

	private LayoutInflater inflater = null;
	private LinearLayout linearLayoutMain = null;
	private View CloudView = null;

	private RelativeLayout relayoutMian = null;

	private ViewFlipper ContentLayout = null;

	private ProgressBarDialog mProgress = null;

	private Animation am = null;
	private TextView Alreadytext;

	private ActionBar actionbar = null;

	// SD卡的状态
	private String state = null;
	/**
	 * Mount state of the second storage volume, filled only when the volume list has more than one
	 * entry; it may be swapped with state for channel 100.
	 */
	private String state1 = null;

	/**
	 * Root path of the first volume returned by the volume list; after the channel swap it is the
	 * preferred root.
	 */
	private String Vpath = "";
	private String Vpath1 = "";

	SearchView searchView = null;

	public static final int TOAST_STRING = 0;
	public static final int SOFTUPDATE = 2;

	private BasicBSONObject loginobject = null;

	private String BakuserName = "";

	private ViewFlipper ExViewFillper = null;
	private ImageView linearwelcome;
	Animation ShowOut;
	// 记录签到的Textview
	private TextView Logbutton;
	// 记录免费使用的Textview
	private TextView Freebutton;
	// 登陆输入的试图
	private View Logview;
	// 解释用户注册输入的View
	private View Regview;
	// 注册输入的用户名
	private EditText Eusername;
	// 注册输入的密码
	private EditText Epassword;
	// 用户注册按钮
	private Button RegButton;
	// 取消用户注册按钮
	private Button CancelButton;
	// 登陆输入的用户名
	private EditText Logusername;
	// 记录密码的文本消息
	private EditText Logpassword;
	// 用于注册
	private Button GRegButton;
	// 用户登录
	private Button LogButton;
	// 主界面
	private CloudDicts cloudDict;

	/**
	 * Minimum horizontal travel, in pixels, between the down and up events for onFling to count as
	 * a page swipe.
	 */
	private final int FLING_MIN_DISTANCE = 100;
	/**
	 * Minimum horizontal fling speed, in pixels per second, that onFling accepts, checked together
	 * with FLING_MIN_DISTANCE.
	 */
	private final int FLING_MIN_VELOCITY = 50;
	Button button01 = null;

	private GestureDetector mGestureDetector;

	private ButtonDialog cautiondialog;
	// 提示文本
	private TextView cautionText = null;
	private CheckBox nocheckbox;
	private LinearLayout cautionlinear;
	// 软件更新的下载地址
	private String softupdateurl;
	/**
	 * Handler that was installed before onCreate replaced it; onDestroy puts it back so the custom
	 * catcher doesn't outlive this activity.
	 */
	private Thread.UncaughtExceptionHandler previousExceptionHandler = null;

	RemwordApp mainApp;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		mainApp = (RemwordApp) getApplication();
		mainApp.kill = false;
		// The theme and window background are set before super.onCreate so the first inflated
		// views already use the light or dark palette.
		setTheme(mainApp.THEME);
		this.getWindow().setBackgroundDrawableResource(
				mainApp.isLight ? R.color.Light : R.color.Dark);// 设置窗口背景
		super.onCreate(savedInstanceState);
		UncaughtExceptionHandler catchHandler = new UncaughtExceptionHandler(this);
		// 在主线程中注册异常捕获器
		previousExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(catchHandler);

		context = this;
		// 初始化数据
		mainApp.IsCloseService = true;
		mainApp.IsHome = true;
		mainApp.IniUserDate();
		// Reads the previous NormalExit value and then stores false; the stored flag stays false
		// until other code writes it back as true.
		mainApp.IsNormalExit = mainApp.SystemSetting.getBoolean("NormalExit", true);
		mainApp.editor.putBoolean("NormalExit", false);
		mainApp.editor.commit();
		// 取消查词服务
		mainApp.StopQueryService();
		// 取出目录
		if (Build.VERSION.SDK_INT >= 14) {
			// Hidden StorageManager and StorageVolume methods are reached through reflection to
			// list every volume with its path and mount state.
			StorageManager sStorageManager = (StorageManager) getSystemService(Context.STORAGE_SERVICE);

			Object[] volumeList = null;
			try {
				Class<?> storage = Class.forName("android.os.storage.StorageVolume");
				Method getpath = storage.getMethod("getPath");

				Method getVolumeList = sStorageManager.getClass().getMethod("getVolumeList");
				Method getVolumeState = StorageManager.class.getMethod("getVolumeState", String.class);

				if (getVolumeList != null) {
					volumeList = (Object[]) getVolumeList.invoke(sStorageManager);
				}
				Log.e("ob1", volumeList + "");

				// An empty or missing volume list throws here or in the reflection calls; the
				// catch below then shows the no-SD notice and stops onCreate before InitData runs.
				Vpath = getpath.invoke(volumeList[0]) + "";
				state = getVolumeState.invoke(sStorageManager, Vpath) + "";

				if (volumeList.length > 1) {
					Vpath1 = getpath.invoke(volumeList[1]) + "";
					state1 = getVolumeState.invoke(sStorageManager, Vpath1) + "";
				}
			} catch (Exception e) {
				mainApp.ShowNotSd(RemwordActivity.this);
				return;
			}

			// Default root before the mount checks, so mainApp.path is set even when a later
			// branch changes it.
			mainApp.path = Vpath + "/altavel4";

			if (null == volumeList) {
				mainApp.ShowNotSd(RemwordActivity.this);
				return;
			}

			if (null == state) {
				mainApp.ShowNotSd(RemwordActivity.this);
				return;
			} else {

				if (volumeList.length > 1) {

					// Channel 100 swaps the first two volumes, so the second volume becomes the
					// preferred root and the first becomes the fallback.
					if (mainApp.CHANELID == 100) {
						String temp = state;
						state = state1;
						state1 = temp;

						temp = Vpath;
						Vpath = Vpath1;
						Vpath1 = temp;
					}
					mainApp.path = Vpath + "/altavel4";

					// The string "mounted" is the value of Environment.MEDIA_MOUNTED. Example:
					// preferred volume "unmounted" and fallback "mounted" gives fallback/altavel4;
					// if both are unmounted, the no-SD notice is shown.
					if (!state.equals("mounted")) {
						if (state1.equals("mounted")) {
							mainApp.path = Vpath1 + "/altavel4";
						} else {
							mainApp.ShowNotSd(RemwordActivity.this);
							return;
						}
					}

				} else {
					if (!state.equals("mounted")) {
						mainApp.ShowNotSd(RemwordActivity.this);
						return;
					}
				}
			}
		} else {
			// Before API 14, only the primary external storage is checked, through the public
			// Environment API.
			if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				mainApp.ShowNotSd(RemwordActivity.this);
				return;
			}
			mainApp.path = Environment.getExternalStorageDirectory() + "/altavel4";
		}
		// A saved root longer than three characters overrides whatever was detected. InitData
		// saves the root it uses, so later launches keep the first chosen location.
		if (mainApp.bakpath.length() > 3) {
			mainApp.path = mainApp.bakpath;
		}
		InitData();
	}

	/**
	 * Runs only after a root was chosen. It persists the root, derives the subfolders, may wipe
	 * and recreate the folder tree, and starts loading the asset page whose completion drives
	 * OnEnd.
	 */
	private void InitData() {

		/**
		 * 在这里存下当前使用的路径
		 */
		mainApp.editor.putString("bakpath", mainApp.path);
		mainApp.editor.commit();

		if (mProgress == null) {
			mProgress = mainApp.showProgress(context, true);
		}

		// Every working folder hangs off the root. For example, root /sdcard/altavel4 gives
		// /sdcard/altavel4/temp, and ebooktempPath becomes /sdcard/altavel4/ebook/audiotemp.
		mainApp.temppath = mainApp.path + "/temp";
		mainApp.cachePath = mainApp.path + "/cache";
		mainApp.audioPath = mainApp.path + "/audio";
		mainApp.ebookPath = mainApp.path + "/ebook";
		mainApp.ebooktempPath = mainApp.ebookPath + "/audiotemp";

		actionbar = getSupportActionBar();
		actionbar.setLogo(R.drawable.remword4);
		actionbar.hide();

		// 获取布局加载器
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		if (mainApp.CHANELID == 100) {
			File file = new File(mainApp.cachePath);
			boolean exit = file.exists();
			// For channel 100, the whole root is deleted when the cache folder is missing, or when
			// CURVERSION < 23, IsDelFile is set and the API level is below 14. IsDelFile is then
			// cleared in preferences.
			if ((mainApp.CURVERSION < 23 && mainApp.IsDelFile && Build.VERSION.SDK_INT < 14) || !exit) {
				mainApp.deleteFilePath(mainApp.path);
				mainApp.editor.putBoolean("IsDelFile", false);
				mainApp.editor.commit();
			}
		}
		// Runs after any deletion above, so the folder tree always exists again before the rest of
		// startup uses it.
		mainApp.createFilePath();

		actionbar.setDisplayShowTitleEnabled(false);
		actionbar.setDisplayShowCustomEnabled(true);
		// 加载首屏
		mainApp.HOMETAB = getIntent().getIntExtra("HOMETAB", 1);
		HTML5WebView html5WebView = new HTML5WebView(this);
		html5WebView.setOnLoadingCompletedListener(RemwordActivity.this);
		// The loading-completed listener set just above makes this activity's OnEnd run once the
		// page has loaded, which is what continues startup.
		html5WebView.loadUrl("file:///android_asset/index.html", "", "", "", "", 0);
		mGestureDetector = new GestureDetector(this);
	}

	/**
	 * Validates the login form and runs the network login off the UI thread, because userLogin
	 * blocks on the server reply and may sleep.
	 */
	class LoginOnClickListener implements OnClickListener {

		@Override
		public void onClick(View v) {
			// The form views are looked up again from Logview on every click, so the listener uses
			// the current login page's fields.
			GRegButton = (Button) Logview.findViewById(R.id.rf_reguser_button);

			LogButton = (Button) Logview.findViewById(R.id.rf_userlogin_button);

			Logusername = (EditText) Logview.findViewById(R.id.rf_username);

			Logpassword = (EditText) Logview.findViewById(R.id.rf_password);

			final String username = Logusername.getText().toString().trim();
			final String password = Logpassword.getText().toString().trim();

			// Input is trimmed first, so a name or password made only of spaces counts as empty
			// and only a toast is shown.
			if (username.length() <= 0) {
				mainApp.getToast(getResources().getString(R.string.usernameNotnull)).show();
			} else if (password.length() <= 0) {
				mainApp.getToast(getResources().getString(R.string.passwordNotnull)).show();
			} else {
				mProgress.show();
				new Thread() {
					public void run() {
						userLogin(username, password, false);
					}
				}.start();
			}
		}
	}

	/**
	 * Registration uses the register page fields, passes them through ConverStrNoSpace and rejects
	 * a null or empty result before any request is sent.
	 */
	class RegOnClickListener implements OnClickListener {
		@Override
		public void onClick(View v) {
			final String username = mainApp.ConverStrNoSpace(Eusername.getText().toString().trim());
			final String password = mainApp.ConverStrNoSpace(Epassword.getText().toString().trim());

			if (username == null || username.length() <= 0) {
				mainApp.getToast(getResources().getString(R.string.usernameNotnull)).show();
			} else if (password == null || password.length() <= 0) {
				mainApp.getToast(getResources().getString(R.string.passwordNotnull)).show();
			} else {
				mProgress.show();
				new Thread() {
					public void run() {
						userregister(username, password, "");
					}
				}.start();

			}
		}
	}

	/**
	 * 打开注册界面
	 */
	class GRegOnClickListener implements OnClickListener {
		@Override
		public void onClick(View v) {
			showNext(1);
		}
	}

	/**
	 * 显示一个类别
	 * 
	 * @param curpager
	 *            1 表示注册界面，其他值表示登陆界面；2 时从右侧滑回
	 */
	public void showNext(int curpager) {
		// Adds the target page after the current one, animates to it and removes child 0. When the
		// flipper holds a single page, it is left holding only the new page.
		try {
			if (curpager == 1) {
				// curpager 1 selects the register page; 0 and 2 both select the login page and
				// differ only in slide direction.
				ContentLayout.addView(Regview);
			} else {
				ContentLayout.addView(Logview);
			}

			// Value 2 reverses the slide so the login page comes in from the left, as used by the
			// register page's cancel button.
			if (curpager == 2) {
				ContentLayout.setInAnimation(this, R.anim.slide_left_in);
				ContentLayout.setOutAnimation(this, R.anim.slide_right_out);
			} else {
				ContentLayout.setInAnimation(this, R.anim.slide_right_in);
				ContentLayout.setOutAnimation(this, R.anim.slide_left_out);
			}
			ContentLayout.showNext();
			ContentLayout.removeViewAt(0);
			ContentLayout.clearAnimation();
		} catch (Exception ex) {

		}
	}

	/**
	 * 显示前一页
	 */
	public void showPrevious() {
		ContentLayout.setInAnimation(this, R.anim.slide_left_in);
		ContentLayout.setOutAnimation(this, R.anim.slide_right_out);
		ContentLayout.showPrevious();
	}

	// 显示启动界面
	private void ShowMain() {
		// 已保存账号时自动登陆
		if (mainApp.username.trim().length() > 0 && mainApp.userpass.trim().length() > 0) {
			relayoutMian = (RelativeLayout) inflater.inflate(R.layout.rf_already_login_cover, null);
			am = AnimationUtils.loadAnimation(this, R.anim.synchronization);
			LinearInterpolator lin = new LinearInterpolator();
			am.setInterpolator(lin);
			ShowAleadyContentView();
			setContentView(relayoutMian);
		} else {
			// 创建actionbar自定义的View
			searchView = new SearchView(this);

			// 设置默认提示
			searchView.setDecoratedHint("搜索");
			// 设置提交为搜索按钮
			searchView.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
			// Only the Enter key-up with non-empty text opens SearchActivity, with isQuery true.
			// Every Enter key-up is reported as handled, even with empty text.
			searchView.setOnKeyListener(new OnKeyListener() {
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					boolean isHandle = false;

					if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_ENTER) {
						String keys = searchView.getText();

						if (keys != null && !keys.equals("")) {
							Intent intentserach = new Intent();
							intentserach.setClass(RemwordActivity.this, SearchActivity.class);
							intentserach.putExtra("key", keys);
							intentserach.putExtra("isQuery", true);
							startActivity(intentserach);
						}
						isHandle = true;
					}

					return isHandle;
				}
			});

			actionbar.setCustomView(searchView);

			linearLayoutMain = (LinearLayout) inflater.inflate(R.layout.rf_res_front_cover, null);

			/**
			 * 试图显示初始化
			 */
			ShowContentView();

			/**
			 * 登陆注册界面
			 */
			InitLoginreger();
			setContentView(linearLayoutMain);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Set for every key press, not only Back.
		mainApp.fullyExit = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// When the dictionary view exists, it gets first chance at Back; the app closes only
			// when customBack returns false.
			if (cloudDict != null) {
				if (!cloudDict.customBack()) {
					mainApp.close(this);
				}
			} else {
				mainApp.close();
			}
		}

		// Always returns false, so the key is reported as not consumed.
		return false;
	}

	/**
	 * 显示内容
	 */
	private void ShowContentView() {

		/**
		 * 遣词造句登陆试图
		 */
		ContentLayout = (ViewFlipper) linearLayoutMain.findViewById(R.id.rf_localall_fillper);
		LinearLayout linearlayout = (LinearLayout) linearLayoutMain.findViewById(R.id.rf_res_fron_loginlinear);
		linearlayout.setBackgroundColor(mainApp.isLight ? getResources().getColor(R.color.Light) : getResources()
				.getColor(R.color.Dark));

		/**
		 * 记录签到注册的按钮
		 */
		Logbutton = (TextView) linearLayoutMain.findViewById(R.id.rf_frist_login_button);
		Freebutton = (TextView) linearLayoutMain.findViewById(R.id.rf_frist_reguser_button);

		Logbutton.setTextColor(getResources().getColor(mainApp.isLight ? R.color.TitleLight : R.color.TitleDark));

		Freebutton.setTextColor(getResources().getColor(mainApp.isLight ? R.color.TitleLight : R.color.TitleDark));

		linearwelcome = (ImageView) linearLayoutMain.findViewById(R.id.rf_remword_welcome);

		// IsShowFirstEx is true until a successful login writes false. While it is true, swipes on
		// the explanation flipper go through onTouch; otherwise the explanation page at index 0 is
		// dropped.
		if (mainApp.SystemSetting.getBoolean("IsShowFirstEx", true)) {
			ExViewFillper = (ViewFlipper) linearLayoutMain.findViewById(R.id.rf_local_explain);
			ExViewFillper.setOnTouchListener(this);
			ExViewFillper.setLongClickable(true);
		} else {
			ContentLayout.removeViewAt(0);
		}

		ShowOut = AnimationUtils.loadAnimation(context, R.anim.welcomeanim);

		// When the fade ends, the welcome image is removed. Main content is shown right away only
		// when there is no explanation to swipe through; otherwise onFling shows it later.
		ShowOut.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationEnd(Animation animation) {
				linearwelcome.setVisibility(View.GONE);
				linearLayoutMain.removeView(linearwelcome);
				if (!mainApp.SystemSetting.getBoolean("IsShowFirstEx", true)) {
					ShowMainContent();
				}
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationStart(Animation animation) {
			}
		});

		/**
		 * 进行渐步效果 2秒
		 */
		new Thread() {
			public void run() {
				try {
					sleep(2000);
				} catch (Exception ex) {

				}
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						linearwelcome.startAnimation(ShowOut);
					}
				});
			}
		}.start();
	}

	/**
	 * 已经登陆的信息
	 */
	private void ShowAleadyContentView() {
		Alreadytext = (TextView) relayoutMian.findViewById(R.id.rf_alreadylogin_text);
		Alreadytext.setText(getResources().getString(R.string.init));
		new Thread() {
			public void run() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Alreadytext.setText(getResources().getString(R.string.LoginCheck));
					}
				});
				// 自动登陆
				userLogin(mainApp.username, mainApp.userpass, true);
			}
		}.start();
	}

	// 初始化
	private void InitLoginreger() {

		/**
		 * 点签到和注册按钮事件
		 */

		Logbutton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showNext(0);
			}
		});

		Freebutton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showNext(1);
			}
		});

		/***************************************遣词造句登陆界面*******************************************/
		LinearLayout.LayoutParams llparams = new LinearLayout.LayoutParams(
				android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT);
		llparams.gravity = Gravity.CENTER;
		Logview = inflater.inflate(R.layout.rf_user_login, null);
		GRegButton = (Button) Logview.findViewById(R.id.rf_reguser_button);

		LogButton = (Button) Logview.findViewById(R.id.rf_userlogin_button);
		TextView userversion = (TextView) Logview.findViewById(R.id.rf_versionshowtext);

		Logusername = (EditText) Logview.findViewById(R.id.rf_username);

		Logpassword = (EditText) Logview.findViewById(R.id.rf_password);

		Logusername.setHint(getString(R.string.username));
		Logpassword.setHint(getString(R.string.password));
		Logusername.setText(mainApp.username);
		// Only the name is prefilled from the saved account; the password field always starts
		// empty.
		Logpassword.setText("");
		userversion.setText("当前版本:" + mainApp.CURVERNAME);
		LogButton.setOnClickListener(new LoginOnClickListener());

		GRegButton.setOnClickListener(new GRegOnClickListener());

		/***************************************用户注册界面*******************************************/
		Regview = inflater.inflate(R.layout.rf_user_regerst, null);
		RegButton = (Button) Regview.findViewById(R.id.rf_userreger_button);

		CancelButton = (Button) Regview.findViewById(R.id.rf_userreger_button_cancel);

		userversion = (TextView) Regview.findViewById(R.id.rf_versionshowtext);

		Eusername = (EditText) Regview.findViewById(R.id.rf_e_username);

		Epassword = (EditText) Regview.findViewById(R.id.rf_e_password);

		Eusername.setHint(getString(R.string.username));
		Epassword.setHint(getString(R.string.password));
		RegButton.setOnClickListener(new RegOnClickListener());

		userversion.setText("当前版本:" + mainApp.CURVERNAME);

		CancelButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showNext(2);
			}
		});

		TextView log1 = (TextView) Logview.findViewById(R.id.rf_log);

		TextView log2 = (TextView) Regview.findViewById(R.id.rf_log);

		log1.setTextColor(getResources().getColor(mainApp.isLight ? R.color.black : R.color.TitleDark));
		log2.setTextColor(getResources().getColor(mainApp.isLight ? R.color.black : R.color.TitleDark));
	}

	// 用户登录
	private synchronized void userLogin(String username, String password, boolean isauto) {
		BakuserName = mainApp.username;
		String bakUserPass = mainApp.userpass;

		// The candidate credentials are placed in mainApp because UserLogin takes no arguments and
		// works from these fields.
		mainApp.username = username;
		mainApp.userpass = password;

		int startResult = 0;
		long starttime = System.currentTimeMillis();
		loginobject = mainApp.UserLogin();
		int ok = loginobject.getInt("ok");
		// A result of -1 reinitializes the socket client and retries exactly once; the retry's
		// result is final.
		if (ok == -1) { // 网络断开
			SocketClient socekt = new SocketClient(mainApp);
			socekt.initdata("ini");
			socekt.closeSocket();
			loginobject = mainApp.UserLogin();
			ok = loginobject.getInt("ok");
		}
		startResult = ok;

		// Any positive ok is success: it hides the first-run explanation for later starts, flags a
		// user change when the name differs, and stores the new credentials.
		if (startResult > 0) {
			MobclickAgent.onEvent(context, mainApp.umuserlogin);
			mainApp.editor.putBoolean("IsShowFirstEx", false);
			mainApp.editor.commit();

			// 判断是否转换账户
			if (!BakuserName.equals(username)) {
				mainApp.IsChangeUser1 = true;
				mainApp.IsChangeUser2 = true;
			}
			mainApp.islogin = true;

			/**
			 * 重新制定用户
			 */
			mainApp.editor.putString("username", username);
			mainApp.editor.putString("userpass", password);
			mainApp.editor.commit();
			long endtime = System.currentTimeMillis();
			long shouldtime = endtime - starttime;
			// Auto-login keeps the cover visible for at least two seconds. For example, a 600 ms
			// login sleeps another 1400 ms before handler message 10 is sent.
			if (isauto && shouldtime < 2000) { // 太快了
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Alreadytext.setText(getResources().getString(R.string.Checkstart));
					}
				});
				shouldtime = 2000 - shouldtime;
				try {
					Thread.sleep(shouldtime);
				} catch (Exception ex) {

				}
			}
			handler.sendEmptyMessage(10);
		} else {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {

					if (Alreadytext != null) {
						Alreadytext.setText(getResources().getString(R.string.LoginFalse));
					}

					if (null != mProgress && mProgress.isShowing()) {
						mProgress.dismiss();
					}

					// Runs on the UI thread after the failure path. It expects the reply to carry
					// an error entry, whose text becomes the toast.
					String error = loginobject.toMap().get("error").toString();

					mainApp.getToast(error).show();
				}
			});

			// A failed auto-login clears the stored and in-memory credentials, so the next start
			// shows the login form. A failed manual login restores the previous account instead.
			if (isauto) {
				mainApp.editor.putString("userpass", "");
				mainApp.editor.commit();
				mainApp.username = "";
				mainApp.userpass = "";
			} else {
				mainApp.username = BakuserName;
				mainApp.userpass = bakUserPass;
			}
		}
	}

	/**
	 * 用户注册
	 */
	private void userregister(final String username, final String password, final String email) {

		BasicBSONObject sendobj = new BasicBSONObject();
		sendobj.append("opt", mainApp.USEREGISTER);
		sendobj.append("user_name", username);
		sendobj.append("password", password);

		BasicBSONObject object = mainApp.sendMsg(BSON.encode(sendobj));

		mainApp.mainLog(5, "object", ">" + object);
		// ok is read through toString and parsed, so any numeric type in the reply is accepted;
		// one or more means the account was created.
		int regisretResult = Integer.parseInt(object.toMap().get("ok").toString());

		if (regisretResult >= 1) {
			MobclickAgent.onEvent(context, mainApp.umuserregister);
			userLogin(username, password, false);
		} else {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (null != mProgress && mProgress.isShowing()) {
						mProgress.dismiss();
					}
				}
			});

			final String error = (String) object.toMap().get("error");
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mainApp.getToast(error).show();
				}
			});
		}

	}

	/**
	 * Created on the UI thread, so message 10 sent from a login thread runs here. It closes the
	 * progress dialog and starts MainInterface.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (!Thread.currentThread().isInterrupted()) {
				switch (msg.what) {
				case 10:
					if (null != mProgress && mProgress.isShowing()) {
						mProgress.dismiss();
					}
					// HOMETAB 1 or below opens the default main screen, and 2 opens it with the
					// darkflag and notes extras. Any other value starts nothing, but this activity
					// still finishes.
					if (mainApp.HOMETAB <= 1) {
						Intent home = new Intent();
						home.setClass(RemwordActivity.this, MainInterface.class);
						startActivity(home);
					} else if (mainApp.HOMETAB == 2) {
						Intent home = new Intent();
						home.putExtra("darkflag", true);
						home.putExtra("notes", true);
						home.setClass(RemwordActivity.this, MainInterface.class);
						startActivity(home);
					}
					RemwordActivity.this.finish();
					break;

				}
			}
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		mainApp.IsMayClosed = false;
		MobclickAgent.onResume(this);
		// A pending FlagGoLogin is consumed once and switches to the login page. If the front
		// cover isn't built yet, showNext swallows the failure.
		if (mainApp.FlagGoLogin) {
			mainApp.FlagGoLogin = false;
			showNext(0);
		}
	}

	@Override
	protected void onStop() {
		StartService = false;
		super.onStop();
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		// 关闭ProgressDialg
		if (null != mProgress) {
			mProgress.dismiss();
		}
		// Restores the handler saved in onCreate; it may be null if onCreate returned early before
		// saving it.
		Thread.setDefaultUncaughtExceptionHandler(previousExceptionHandler);
		super.onDestroy();
	}

	@Override
	public void OnStart() {
	}

	/**
	 * Called when the startup page finishes loading. It initializes the service off the UI thread,
	 * then dismisses the dialog and builds the first screen on the UI thread.
	 */
	@Override
	public void OnEnd() {
		mProgress.show();
		new Thread() {
			public void run() {
				mainApp.IniService("ini");
				runOnUiThread(new Runnable() {
					public void run() {
						mProgress.dismiss();
						ShowMain();
					}
				});
			}
		}.start();
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {

	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// A left swipe over 100 px at more than 50 px/s moves through explanation pages 0 to 2. On
		// page 2, it drops the explanation page from ContentLayout and shows main content.
		if (e1.getX() - e2.getX() > FLING_MIN_DISTANCE && Math.abs(velocityX) > FLING_MIN_VELOCITY) { // 往左端
			if (ExViewFillper.getDisplayedChild() < 2) {
				showNextExplain();
			} else {
				ContentLayout.setInAnimation(RemwordActivity.this, R.anim.slide_right_in);
				ContentLayout.setOutAnimation(RemwordActivity.this, R.anim.slide_left_out);
				ContentLayout.showNext();
				ContentLayout.removeViewAt(0);
				ShowMainContent();
			}

		} else if (e2.getX() - e1.getX() > FLING_MIN_DISTANCE && Math.abs(velocityX) > FLING_MIN_VELOCITY) {// 往右端
			// A right swipe goes back one explanation page, except on the first page where nothing
			// happens.
			if (ExViewFillper.getDisplayedChild() > 0) {
				ExViewFillper.setInAnimation(RemwordActivity.this, R.anim.slide_left_in);
				ExViewFillper.setOutAnimation(RemwordActivity.this, R.anim.slide_right_out);
				ExViewFillper.showPrevious();
			}
		}
		// Always returns false, whether or not a page change happened.
		return false;
	}

	private void showNextExplain() {
		ExViewFillper.setInAnimation(RemwordActivity.this, R.anim.slide_right_in);
		ExViewFillper.setOutAnimation(RemwordActivity.this, R.anim.slide_left_out);
		ExViewFillper.showNext();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Touches on the explanation flipper are routed into the gesture detector, whose fling
		// callback is onFling above.
		return mGestureDetector.onTouchEvent(event);
	}

	/**
	 * Shows the action bar, builds the dictionary view inside the front cover's first-page layout,
	 * and starts the update check if it is still due.
	 */
	private void ShowMainContent() {
		actionbar.show();
		CloudView = linearLayoutMain.findViewById(R.id.rf_firstpage_liear);
		cloudDict = new CloudDicts(mainApp, this, CloudView, 0);
		ContentLayout.clearAnimation();
		Autoupdate(mainApp.autoupdate);
	}

	// 检查软件更新
	private void Autoupdate(boolean update) {
		if (update) {
			new Thread() {
				public void run() {
					// The flag is cleared before checking, so the check runs at most once while
					// mainApp.autoupdate stays false, whatever the outcome.
					mainApp.autoupdate = false;
					// 自动更新
					try {
						if (mainApp.isNetworkAvailable(RemwordActivity.this)) {
							PackageManager pm = getPackageManager();
							PackageInfo info = pm.getPackageInfo(getPackageName(), 0);
							mainApp.VERSIONNUM = info.versionCode;

							// The request carries the device id, platform, installed version code
							// and channel; the reply's version object holds the update decision.
							BasicBSONObject object = mainApp.getBNData(mainApp.SOFTUPDATE, new String[] { "imei",
									"type" }, new String[] { mainApp.PhoneImei, "android" }, new String[] { "ver",
									"channel" }, new int[] { mainApp.VERSIONNUM, mainApp.CHANELID });
							object = (BasicBSONObject) object.get("version");

							// A missing description or version name becomes a single space, so the
							// update dialog always receives non-null text.
							final String desc = object.getString("desc") == null ? " " : object.getString("desc");
							final String vname = object.getString("vname") == null ? " " : object.getString("vname");
							int updatenum = object.getInt("update");

							// Only a positive update count with a download address stores the URL,
							// starts AutoUpdateService and shows the update dialog on the UI
							// thread.
							if (updatenum > 0) {
								softupdateurl = object.getString("download");
								if (null != softupdateurl) {
									mainApp.apkdownurl = softupdateurl;
									startService(new Intent(RemwordActivity.this, AutoUpdateService.class));
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											AutoUpdate autoUpdate = new AutoUpdate(RemwordActivity.this);
											autoUpdate.showUpdateDialog(softupdateurl, desc, vname);
											StartService = false;
										}
									});
								}
							}
						}
					} catch (Exception ex) {
						mainApp.mainLog(5, "updatefailed", "更新失败:" + ex); // 更新失败
					}

				}
			}.start();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Request code 5 sends message 2 and then message 1 to the dictionary view's handler, in
		// that order, and only once that view exists.
		if (requestCode == 5) {
			if (cloudDict != null) {
				cloudDict.handler.sendEmptyMessage(2);
				cloudDict.handler.sendEmptyMessage(1);
			}
		}
	}
}
