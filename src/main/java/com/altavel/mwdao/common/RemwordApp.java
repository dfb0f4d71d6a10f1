/*
 * Application object that every screen shares: it holds settings, theme, data paths, user state
 * and data handed between screens, and talks to a local core service by encoding requests as BSON
 * with an "opt" code and sending them through one lazily created SocketClient. getBNData is the
 * single request path; login, settings, saving, repair, sync, word audio and images all go through
 * it, and the task list reply is cached for five minutes. onCreate loads preferences, theme and
 * the saved data folder so that services and restored screens see them before any launch screen
 * runs. close, closecrash and ShiftFile stop the core with stopDatabase, and the next request
 * opens a new connection.
 */
package com.altavel.mwdao.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Process;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.Toast;

import com.altavel.libs.MainIni;
import com.altavel.libs.ReadyPlayThread2;
import com.altavel.mwdao.R;
import com.altavel.mwdao.database.SocketClient;
import com.altavel.mwdao.reminterface.OnPlayCompletedListener;
import com.altavel.mwdao.tools.thread.DownDictRecord;
import com.altavel.mwdao.tools.thread.DownDictThread;
import com.altavel.mwdao.tools.thread.DownOfflineThread;
import com.altavel.mwdao.tools.thread.DownPackRecord;
import com.altavel.mwdao.tools.thread.OfflineDownThreadPool;
import com.altavel.mwdao.tools.thread.SynNotesThread;
import com.altavel.mwdao.ui.MainInterface;
import com.altavel.mwdao.ui.SetSysPath;
import com.altavel.mwdao.ui.dialog.ProgressBarDialog;
import com.altavel.service.RemwordService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.bson.BSON;
import org.bson.BasicBSONObject;
import org.bson.types.BasicBSONList;

/**
 * 程序控制类：本地核心服务的连接、配置、路径、主题与各界面共享的数据
 */
public class RemwordApp extends Application {


	// Op codes of the requests to the data core (the "opt" field); the core replacement uses the same.
	public static final int ADDCUSTOMZINE = 2001;
	public static final int BUYSERVICEPAY = 2002;
	public static final int CHECKLOCALDATA = 2003;
	public static final int CREATESHARE = 2004;
	public static final int DELNOTE = 2005;
	public static final int DICT_FILTER = 2006;
	public static final int DICTITEMOPT = 308;
	public static final int DOWNLOAD_DICT_ITEM = 2007;
	public static final int DOWNUPDATEFILE = 2008;
	public static final int ERRORCORRECTION = 2009;
	public static final int EVALUATE_NOTE_LIST = 2010;
	public static final int FEEDBACK_PACKET = 2011;
	public static final int GET_BOOK_INFO = 2012;
	public static final int GET_BOOK_NOTE_DATA = 2013;
	public static final int GET_BOOK_REVIEW_COUNT = 2014;
	public static final int GET_NOTES_HTML = 2015;
	public static final int GET_NOTES_SETTING = 2016;
	public static final int GET_SEARCHLIST = 2017;
	public static final int GETBOOKLIST = 2018;
	public static final int GETLIST_REVIEW_NOTE = 2019;
	public static final int GETPAYLIST = 2020;
	public static final int INTERRUPT_NOTES_SYNC = 2021;
	public static final int IS_REVIEW_FW = 2022;
	/**
	 * Task-list requests are answered from TaskObject for GETNEXTTIME after a successful reply;
	 * see getBNData.
	 */
	public static final int LISTTASKDATA = 500;
	public static final int LISTTASKDicts = 501;
	public static final int MODIFYNOTENAME = 2023;
	public static final int ModitfyNoteData = 2024;
	public static final int NETQUERYDATA = 2025;
	public static final int NOTEBOOKCREATE = 2026;
	public static final int NOTEDICTVSORT = 2027;
	public static final int NOTES_FILTER = 2028;
	public static final int OPENLOCALNOTE = 2029;
	public static final int PACKET_TYPE_DICT_ITEM_ADD_TO_BOOK = 2030;
	public static final int PACKET_TYPE_GET_DICT_ITEM_CONTENT_URL = 2031;
	public static final int PACKET_TYPE_GET_DICT_LIST = 2032;
	public static final int PACKET_TYPE_LIST_NOTE_LIST = 2033;
	public static final int PACKET_TYPE_START_SYNC_BOOK_DATA = 2034;
	public static final int RESETDICTTYPE = 2035;
	public static final int REVIEWLEVEL = 2036;
	public static final int REVIEWTIEMSET = 2037;
	public static final int SET_NOTES_HTML = 2038;
	public static final int SET_NOTES_SETTING = 2039;
	public static final int SET_SEARCHLIST = 2040;
	public static final int SET_SYSTEM_SETTING = 2041;
	public static final int SHAREMEASSAGE = 2042;
	public static final int SOFTUPDATE = 2043;
	public static final int SYNREADLOG = 2044;
	public static final int UPDATEVIPPAYS = 2045;
	public static final int USEREGISTER = 2046;
	public static final int WEIBOBIND = 2047;

	// Requests this class sends itself (the core replacement answers the same numbers).
	public static final int USERLOGIN = 2101;
	public static final int GETSYSTEMSETTING = 2102;
	public static final int SAVEDATA = 2103;
	public static final int REPAIRDATA = 2104;
	public static final int PLAYWORD = 2105;

	// 本地核心服务
	public static final String hostip = "127.0.0.1";
	/**
	 * Requests, the connection probe in BaseCheckConnect and picture downloads all use hostip with
	 * this port.
	 */
	public static final int port = 8089;
	/**
	 * Created on the first getSocket call and cleared by stopDatabase; both methods hold this
	 * object's lock.
	 */
	private SocketClient socketClient;

	// 配置与主题
	public SharedPreferences SystemSetting;
	/**
	 * One editor is kept for the app's life; callers put values through it and commit.
	 */
	public SharedPreferences.Editor editor;
	public boolean isLight = true;
	/**
	 * Style resource chosen by RefreshTheme from the nightmode setting; isLight always matches it.
	 */
	public int THEME = R.style.Theme_Sherlock_Light;
	/**
	 * syncData reads auto_syncbook from this object; while it is null, no sync runs.
	 */
	public BasicBSONObject DefaultSetting;

	// 版本、渠道与设备
	public static final int CHANELID = 1;
	public static final String UMENG_CHANNEL = "default";
	public static final String REMWORDSPEC = "1";
	public int CURVERSION;
	public String CURVERNAME = "";
	public int VERSIONNUM;
	public String PhoneImei;
	public String PhoneMac;
	public String DeveceId;

	// 用户与状态
	public String username = "";
	public String userpass = "";
	public boolean islogin = false;
	public boolean autoupdate = true;
	public boolean FlagGoLogin = false;
	public boolean fullyExit = false;
	public int HOMETAB = 1;
	public boolean IsChangeUser1 = false;
	public boolean IsChangeUser2 = false;
	public boolean IsCloseService = false;
	public boolean IsDelFile = true;
	public boolean IsHome = false;
	public boolean IsMayClosed = false;
	/**
	 * CheckException repairs data only while this is false, and sets it back to true first.
	 */
	public boolean IsNormalExit = true;
	public boolean kill = false;
	public int reviewNum = 0;
	public List<HashMap<String, Integer>> States = new Vector<HashMap<String, Integer>>();
	private MainInterface mainInterface;
	private com.altavel.mwdao.ui.SystemSetting systemSetting;

	// 路径
	public String path;
	public String bakpath = "";
	public String temppath;
	public String cachePath;
	public String audioPath;
	public String ebookPath;
	public String ebooktempPath;
	public static final int LimitSd = 10;

	// 线程池与缓存
	public ExecutorService exepool = Executors.newCachedThreadPool();
	public List<Thread> poollist = new Vector<Thread>();
	public static final int limitpoolsize = 3;
	/**
	 * syncData starts a notes sync only while this list is empty.
	 */
	public ArrayList<SynNotesThread> notethread = new ArrayList<SynNotesThread>();
	public HashMap<String, SoftReference<Drawable>> imgCache = new HashMap<String, SoftReference<Drawable>>();
	/**
	 * Last successful LISTTASKDATA reply, stored together with its fetch time in CACHTIMESTART.
	 */
	public BasicBSONObject TaskObject;
	public long CACHTIMESTART = 0;
	/**
	 * 5 × 60 × 1000 = 300000 ms, how long TaskObject is served without sending a new request.
	 */
	public static final long GETNEXTTIME = 5 * 60 * 1000;
	/**
	 * travelList writes progress only into the task whose info id equals this.
	 */
	public String TaskID;
	public int taskCount = 0;
	public int TodayLearn = 0;

	// 界面之间传递的数据
	public String book_id;
	public String book_name;
	public int book_total_count = 0;
	public int book_type = 0;
	public ArrayList<BasicBSONObject> entryList;
	public String fileDictid;
	public BasicBSONList Marklist;
	public BasicBSONObject marksObject;
	public ArrayList<String[]> noteslist = new ArrayList<String[]>();
	public String PAINTRETURN;
	public ArrayList<HashMap<String, Object>> stack_map;
	public ArrayList<String> DictList = new ArrayList<String>();
	public String download_Resourceid;
	public int downloadFlag = -1;
	public boolean IsAutoChkdicted = false;
	public boolean Isdictchecked = false;
	public boolean isIntoBookIntroduction = false;
	public String newDictID;
	public BasicBSONObject OfflineDictsObject;

	// 升级、通知、支付、分享
	public String apkdownurl;
	public boolean apkdowncacel = false;
	public boolean apkdowning = false;
	public static final int NOTFIYNUM = 1;
	public static final int APKNUM = 2;
	public static final String Notify_url = "http://pay.example/notify";
	public static String reporturl = "http://127.0.0.1:8019/service.php";
	public static final String shareUrl = "http://download.example/";

	// 统计事件
	public static final String umuseradddict = "umuseradddict";
	public static final String umuseraddnotebook = "umuseraddnotebook";
	public static final String umuseraddnotes = "umuseraddnotes";
	public static final String umuserbrowsenotes = "umuserbrowsenotes";
	public static final String umusercbrowsedicts = "umusercbrowsedicts";
	public static final String umuserclassic = "umuserclassic";
	public static final String umuserdictcomment = "umuserdictcomment";
	public static final String umuserdictinarycomment = "umuserdictinarycomment";
	public static final String umuserdictshare = "umuserdictshare";
	public static final String umuserlbrowsedicts = "umuserlbrowsedicts";
	public static final String umuserlogin = "umuserlogin";
	public static final String umuserlogout = "umuserlogout";
	public static final String umusernoteshare = "umusernoteshare";
	public static final String umuserregister = "umuserregister";
	public static final String umuserreviewnotes = "umuserreviewnotes";

	// 电子书
	public static final String defaultbookid = "ex4ea77c3683ba88cd3000015e";
	public static final boolean en = true;
	public static final boolean cn = false;
	public static final int SENTENCE_IMAGE = 1;
	public boolean alreadyCn = true;
	public String bookmarkbookid;
	public int bookmarkParaId = 0;
	public int bookmarkParaIdLast = 0;
	public int bookmarkSentenceId = -1;
	public int bookmarkSentenceIdLast = -2;
	public int bookmarkSentenceR = 0;
	public String bookmarkSentenceStringCn;
	public String bookmarkSentenceStringEn;
	public int bookmarkWordId = -2;
	public String ebook_username = "";
	public String ebook_password = "";
	public boolean settingcycle = false;
	public boolean islastSentence = false;
	public boolean tabModePage = false;
	public int mode = 0;
	public int screenWidth = 0;
	public int wholePara = 0;
	public int yPix = 0;
	public int textBlankWidth;
	public int paraBlankWidth;
	public int fontHeightEn;
	public int fontHeightAni;
	public int rectMove;
	public int rectMoveTopBottom;
	public int widthSpace;
	public int widthLine;
	public Paint paintEn;
	public Paint paintCn;
	public Paint paintPlaying;
	public Paint paintPlayingCn;
	public Paint paintSelSentence;
	public Paint paintSelSentenceCn;
	public Paint paintSelWord;
	public Bitmap englishtempBmp;
	/**
	 * Draws into englishtempBmp; setPaint rebuilds both.
	 */
	public Canvas tempCanvas;

	/**
	 * One Toast reused by getToast, so new text replaces the message on screen instead of queuing
	 * another.
	 */
	private Toast toast;

	@Override
	public void onCreate() {
		super.onCreate();
		// Preferences and the editor must exist before RefreshTheme and setAllMainPath, which read
		// and write them.
		SystemSetting = getSharedPreferences("SystemSetting", MODE_PRIVATE);
		editor = SystemSetting.edit();
		RefreshTheme();
		// A failure skips the rest of the block: if the package lookup fails, the version fields
		// keep their defaults; if only the device id call fails, PhoneImei stays null.
		try {
			PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
			CURVERSION = VERSIONNUM = info.versionCode;
			CURVERNAME = info.versionName;
			PhoneImei = ((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).getDeviceId();
		} catch (Exception e) {
		}
		DeveceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		// 服务或恢复的界面可能先于启动界面运行，先取上次的目录
		bakpath = SystemSetting.getString("bakpath", "");
		// A folder is applied only if it is longer than three characters; an empty value, as on a
		// first run, leaves every path field null.
		if (bakpath.length() > 3) {
			setAllMainPath(bakpath);
		}
		// Ebook spacing in pixels, 10 dp and 20 dp, rounded by dip2px.
		textBlankWidth = dip2px(this, 10);
		paraBlankWidth = dip2px(this, 20);
		toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
	}

	/********************************* 本地核心服务 *********************************/

	private synchronized SocketClient getSocket() {
		// Lazily creates a single client; synchronized like stopDatabase, so creating and clearing
		// the field never interleave.
		if (socketClient == null) {
			socketClient = new SocketClient(this);
		}
		return socketClient;
	}

	/**
	 * 请求：opt 加上字符串与整数参数，数组可为 null
	 */
	public BasicBSONObject getBNData(int opt, String[] keys, String[] values, String[] intKeys, int[] intValues) {
		// 任务列表缓存未超时则直接返回
		if (opt == LISTTASKDATA && TaskObject != null && System.currentTimeMillis() - CACHTIMESTART < GETNEXTTIME) {
			return TaskObject;
		}
		BasicBSONObject obj = new BasicBSONObject();
		obj.append("opt", opt);
		// keys and values are parallel, so values[i] pairs with keys[i] and values needs at least
		// keys.length entries; a null keys array adds nothing. Example: PLAYWORD with keys word,
		// dict_id, values apple, d1, int key voice and value 0 builds {opt: 2105, word: apple,
		// dict_id: d1, voice: 0}.
		for (int i = 0; keys != null && i < keys.length; i++) {
			obj.append(keys[i], values[i]);
		}
		// Integer parameters follow the same parallel-array rule as the strings.
		for (int i = 0; intKeys != null && i < intKeys.length; i++) {
			obj.append(intKeys[i], intValues[i]);
		}
		BasicBSONObject reply = sendMsg(BSON.encode(obj));
		// Only a reply whose ok is above zero is cached and restamps CACHTIMESTART, so a failed
		// fetch is sent again on the next call.
		if (opt == LISTTASKDATA && reply.getInt("ok", 0) > 0) {
			TaskObject = reply;
			CACHTIMESTART = System.currentTimeMillis();
		}
		return reply;
	}

	/**
	 * Sends already encoded BSON through the shared client, creating the client if needed.
	 */
	public BasicBSONObject sendMsg(byte[] bsonBytes) {
		return getSocket().sendMsg(bsonBytes);
	}

	/**
	 * 启动核心服务并打开数据
	 */
	public void IniService(String user) {
		// The core service is started first; then the shared client opens the data for user.
		MainIni.instance().initService();
		getSocket().initdata(user);
	}

	/**
	 * 核心服务是否在接受连接
	 */
	public boolean BaseCheckConnect() {
		// Probes by opening and closing a plain TCP connection; any IOException, such as a refused
		// connection, counts as not running.
		try {
			new Socket(hostip, port).close();
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	public void CheckConnect(boolean flag) {
		MainIni.instance().initService();
	}

	/**
	 * Clearing the field makes the next getSocket build a new client; then the core service is
	 * shut down.
	 */
	public synchronized void stopDatabase() {
		if (socketClient != null) {
			socketClient.closeSocket();
			socketClient = null;
		}
		MainIni.instance().downService();
	}

	/**
	 * Loads login and option fields from preferences; UserLogin sends whatever username and
	 * userpass hold at the time of the call.
	 */
	public void IniUserDate() {
		username = SystemSetting.getString("username", "");
		userpass = SystemSetting.getString("userpass", "");
		bakpath = SystemSetting.getString("bakpath", "");
		IsDelFile = SystemSetting.getBoolean("IsDelFile", true);
		autoupdate = SystemSetting.getBoolean("autoupdate", true);
	}

	public BasicBSONObject UserLogin() {
		return getBNData(USERLOGIN, new String[] { "user_name", "password" }, new String[] { username, userpass }, null, null);
	}

	public BasicBSONObject GetSystemSetting() {
		return getBNData(GETSYSTEMSETTING, null, null, null, null);
	}

	/**
	 * 保存配置文件
	 */
	public void SaveDate() {
		// The NormalExit flag is committed to preferences before the core is asked to save.
		editor.putBoolean("NormalExit", true);
		editor.commit();
		getBNData(SAVEDATA, null, null, null, null);
	}

	public void StartQueryService(int op) {
		Intent intent = new Intent(this, RemwordService.class);
		intent.putExtra("op", op);
		startService(intent);
	}

	public void StopQueryService() {
		stopService(new Intent(this, RemwordService.class));
	}

	/**
	 * 同步：type 0 词典的阅读日志，1 生词本；只在自动同步打开并有网络时
	 */
	public void syncData(int type, final String id) {
		// Returns early unless auto_syncbook is exactly 1 in DefaultSetting and a network is
		// connected.
		if (DefaultSetting == null || DefaultSetting.getInt("auto_syncbook", 0) != 1 || !isNetworkAvailable(this)) {
			return;
		}
		if (type == 0) {
			exepool.execute(new Runnable() {
				public void run() {
					getBNData(SYNREADLOG, new String[] { "dict_id" }, new String[] { id }, null, null);
				}
			});
		} else if (notethread.isEmpty()) {
			ArrayList<String> list = new ArrayList<String>();
			list.add(id);
			new SynNotesThread(this, list, mainInterface).start();
		}
	}

	/**
	 * 修复数据
	 */
	public void repairDate(final Activity activity) {
		// A non-cancelable dialog keeps the user waiting while REPAIRDATA runs on its own thread;
		// dismissal and the toast go back through runOnUiThread because views may only change on
		// the UI thread.
		final ProgressBarDialog dialog = new ProgressBarDialog(activity, 3, isLight);
		dialog.setCancelable(false);
		dialog.show();
		new Thread() {
			public void run() {
				getBNData(REPAIRDATA, null, null, null, null);
				activity.runOnUiThread(new Runnable() {
					public void run() {
						dialog.dismiss();
						getToast(getString(R.string.modingfinish)).show();
					}
				});
			}
		}.start();
	}

	/**
	 * 上次没有正常退出时修复数据
	 */
	public void CheckException(Activity activity) {
		if (!IsNormalExit) {
			IsNormalExit = true;
			repairDate(activity);
		}
	}

	/********************************* 退出、主题、界面登记 *********************************/

	public void close() {
		close(null);
	}

	/**
	 * Finishes the given screen and the registered main and settings screens, then saves; the
	 * process ends only when fullyExit was set.
	 */
	public void close(Activity activity) {
		if (activity != null) {
			activity.finish();
		}
		if (mainInterface != null) {
			mainInterface.finish();
		}
		if (systemSetting != null) {
			systemSetting.finish();
		}
		// Saving comes before stopDatabase because SaveDate sends SAVEDATA through the core
		// connection.
		SaveDate();
		if (fullyExit) {
			fullyExit = false;
			StopQueryService();
			stopDatabase();
			Process.killProcess(Process.myPid());
		}
	}

	public void closecrash(Activity activity) {
		// Unlike close, this ends without SaveDate and without stopping the query service.
		activity.finish();
		stopDatabase();
		Process.killProcess(Process.myPid());
	}

	public void ReBootActivity(Activity activity) {
		// Restarts the screen with its own intent, so it is rebuilt with the same extras.
		Intent intent = activity.getIntent();
		activity.finish();
		activity.startActivity(intent);
	}

	public void RefreshTheme() {
		// Only a nightmode value of 1 selects the dark style; 0 or any other value keeps the light
		// one.
		isLight = SystemSetting.getInt("nightmode", 0) != 1;
		THEME = isLight ? R.style.Theme_Sherlock_Light : R.style.Theme_Sherlock;
	}

	public void SetMainInterFace(MainInterface mi) {
		mainInterface = mi;
	}

	public void SetSystemsetting(com.altavel.mwdao.ui.SystemSetting s) {
		systemSetting = s;
	}

	public void ShowNotSd(final Activity activity) {
		new AlertDialog.Builder(activity).setTitle(R.string.remind).setMessage(R.string.NotWriteRead)
				.setCancelable(false).setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Setting fullyExit makes close end the process after saving.
						fullyExit = true;
						close(activity);
					}
				}).show();
	}

	/********************************* 目录与存储空间 *********************************/

	public void setAllMainPath(String newPath) {
		// path and bakpath always match after this, and every sub-folder derives from it:
		// /sdcard/x gives /sdcard/x/ebook/audiotemp for ebooktempPath.
		path = bakpath = newPath;
		temppath = path + "/temp";
		cachePath = path + "/cache";
		audioPath = path + "/audio";
		ebookPath = path + "/ebook";
		ebooktempPath = ebookPath + "/audiotemp";
		// Committed so that onCreate restores the folder on the next start.
		editor.putString("bakpath", path);
		editor.commit();
	}

	/**
	 * 第一次运行：建目录，生成提醒铃声 alarm.wav（0.5 秒 880Hz）
	 */
	public void createFilePath() {
		// Relies on setAllMainPath having set the fields; mkdirs creates missing parents and does
		// nothing to folders that already exist.
		for (String dir : new String[] { path, temppath, cachePath, audioPath, ebookPath, ebooktempPath }) {
			new File(dir).mkdirs();
		}
		// 4000 samples at 8000 Hz is 0.5 s of audio.
		int n = 4000;
		// A 44-byte RIFF header plus one byte per sample; RIFF fields are little-endian.
		ByteBuffer wav = ByteBuffer.allocate(44 + n).order(ByteOrder.LITTLE_ENDIAN);
		// Header fields: chunk size 36 + 4000 = 4036, a 16-byte PCM format block, mono, 8000 Hz,
		// byte rate 8000 (one 1-byte channel), block align 1, 8 bits, then the data size.
		wav.put("RIFF".getBytes()).putInt(36 + n).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
				.putShort((short) 1).putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8)
				.put("data".getBytes()).putInt(n);
		for (int i = 0; i < n; i++) {
			// 8-bit PCM is unsigned with silence at 128, so samples swing 128 ± 100, from 28 to
			// 228; 880 Hz at 8000 Hz is about 9.1 samples per cycle.
			wav.put((byte) (128 + 100 * Math.sin(2 * Math.PI * 880 * i / 8000)));
		}
		try (FileOutputStream out = new FileOutputStream(path + "/alarm.wav")) {
			out.write(wav.array());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void deleteFilePath(String dir) {
		File file = new File(dir);
		File[] files = file.listFiles();
		// listFiles is null for a plain file or a missing path, so the recursion stops there;
		// children go first because a folder must be empty to be deleted.
		if (files != null) {
			for (File f : files) {
				deleteFilePath(f.getPath());
			}
		}
		file.delete();
	}

	/**
	 * 空间不足：提示转移数据目录
	 */
	public void ShiftFile(final Activity activity, boolean flag) {
		new AlertDialog.Builder(activity).setTitle(R.string.remind).setMessage("Not enough storage space. Move the data folder?")
				.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						activity.startActivity(new Intent(activity, SetSysPath.class));
					}
				}).setNegativeButton(R.string.cancel, null).show();
	}

	/**
	 * 把数据目录移到 newPath：同一存储卡上改名，否则复制后删除
	 */
	public boolean ShiftFile(Activity activity, boolean crossVolume, String newPath, int freeMB) {
		// The core is stopped before the folder moves and is left stopped here.
		stopDatabase();
		boolean ok = true;
		if (!crossVolume) {
			// renameTo moves cheaply within one volume but returns false otherwise, and the old
			// path then stays in use.
			ok = new File(path).renameTo(new File(newPath));
		} else {
			try {
				copyFile(new File(path), new File(newPath));
				// The source is removed only after the whole copy succeeded.
				deleteFilePath(path);
			} catch (IOException e) {
				// On a copy error, the partial target is removed and every path stays on the old
				// folder.
				deleteFilePath(newPath);
				ok = false;
			}
		}
		if (ok) {
			// Only a successful move repoints the path fields and the saved bakpath.
			setAllMainPath(newPath);
		}
		return ok;
	}

	private void copyFile(File from, File to) throws IOException {
		if (from.isDirectory()) {
			to.mkdirs();
			// Walks folders depth first; Files.copy refuses an existing target with an
			// IOException, which ShiftFile treats as a failed move.
			for (File f : from.listFiles()) {
				copyFile(f, new File(to, f.getName()));
			}
		} else {
			Files.copy(from.toPath(), to.toPath());
		}
	}

	/**
	 * 判断数据目录所在存储卡的可用空间（MB）是否足够
	 */
	public boolean IsSDAvailale(int neededMB) {
		File file = new File(path);
		// getUsableSpace reports 0 for a path that does not exist, so the check climbs to the
		// nearest existing parent.
		while (!file.exists()) {
			file = file.getParentFile();
		}
		// Shifting right by 20 turns bytes into whole MB, rounding down: 1,610,612,736 bytes is
		// 1536 MB.
		return file.getUsableSpace() >> 20 >= neededMB;
	}

	public long SDAvailaleSize(String volumePath) {
		return new File(volumePath).getUsableSpace() >> 20;
	}

	/**
	 * 下载大小（字节）需要的空间（MB），出错为负
	 */
	public double SDcardNeedSpace(String sizeBytes) {
		try {
			// Example: "5242880" gives 5.0 MB; text that is not a number gives -1.
			return Double.parseDouble(sizeBytes) / (1 << 20);
		} catch (Exception e) {
			return -1;
		}
	}

	/********************************* 下载线程 *********************************/

	public void closeAllDownThread() {
		// Loops over copies of the shared lists, so the iteration is not disturbed if stopping a
		// thread edits those lists; all three lists are cleared afterwards.
		for (DownDictThread thread : new ArrayList<DownDictThread>(DownDictRecord.threads)) {
			thread.flag = false;
			thread.closeSync();
		}
		for (DownDictThread thread : new ArrayList<DownDictThread>(DownPackRecord.threads)) {
			thread.flag = false;
			thread.closeSync();
		}
		// Offline downloads are stopped with do_break and breakDownLoad instead of closeSync.
		for (DownOfflineThread thread : new ArrayList<DownOfflineThread>(OfflineDownThreadPool.threads)) {
			thread.flag = false;
			thread.do_break = true;
			thread.breakDownLoad();
		}
		DownDictRecord.threads.clear();
		DownPackRecord.threads.clear();
		OfflineDownThreadPool.threads.clear();
	}

	public DownOfflineThread traversingThread(String id) {
		// The first thread whose voiceid matches wins; null when none does.
		for (DownOfflineThread thread : OfflineDownThreadPool.threads) {
			if (thread.data.voiceid.equals(id)) {
				return thread;
			}
		}
		return null;
	}

	public DownOfflineThread traversingThreadbytype(String id, int type) {
		for (DownOfflineThread thread : OfflineDownThreadPool.threads) {
			// The same search narrowed to one type, for an id that has downloads of several types.
			if (thread.data.voiceid.equals(id) && thread.data.type == type) {
				return thread;
			}
		}
		return null;
	}

	public DownDictThread traversingDictThread(String dictId) {
		for (DownDictThread thread : DownDictRecord.threads) {
			if (thread.data.id.equals(dictId)) {
				return thread;
			}
		}
		return null;
	}

	/**
	 * mode 0：id 相同的线程；1：全部
	 */
	public ArrayList<DownDictThread> traversingThreadList(String id, int mode, ArrayList<DownDictThread> threads) {
		ArrayList<DownDictThread> list = new ArrayList<DownDictThread>();
		for (DownDictThread thread : threads) {
			// Any mode other than 1 filters by id, so 0 and unknown values behave alike.
			if (mode == 1 || thread.data.id.equals(id)) {
				list.add(thread);
			}
		}
		return list;
	}

	/********************************* 发音 *********************************/

	public boolean PlayWord(Activity a, String word, String dictId) {
		return PlayWord(a, word, dictId, 0);
	}

	public boolean PlayWord(Activity a, String word, String dictId, int voice) {
		// Defaults: voice 0, no delay, one play, no switch pause, no listener.
		return PlayWord(a, word, dictId, voice, 0, 1, 0, null);
	}

	/**
	 * 从核心取单词的 MP3 并播放，播放完才返回；没有声音返回 false
	 */
	public boolean PlayWord(Activity a, String word, String dictId, int voice, int delayMs, int playCount, int switchMs,
			OnPlayCompletedListener l) {
		BasicBSONObject obj = getBNData(PLAYWORD, new String[] { "word", "dict_id" }, new String[] { word, dictId },
				new String[] { "voice" }, new int[] { voice });
		// Audio counts only when ok is exactly 1; the data field then holds the MP3 bytes.
		byte[] mp3 = obj.getInt("ok", 0) == 1 ? (byte[]) obj.get("data") : null;
		if (mp3 == null) {
			return false;
		}
		// Calling run() instead of start() plays on the calling thread, so the call blocks for the
		// whole playback.
		new ReadyPlayThread2(a, mp3, delayMs, playCount, switchMs, l).run();
		return true;
	}

	public void PlayWordSound(Activity a, String word, int voice) {
		// Passes an empty dict id.
		PlayWord(a, word, "", voice);
	}

	/********************************* 界面工具 *********************************/

	public Toast getToast(String text) {
		toast.setText(text);
		return toast;
	}

	public ProgressBarDialog showProgress(Context ctx, boolean cancelable) {
		// Returned without show(); the caller decides when to display it.
		ProgressBarDialog dialog = new ProgressBarDialog(ctx);
		dialog.setCancelable(cancelable);
		return dialog;
	}

	public void showDialog(Activity a, String title, String message, int iconResId) {
		new AlertDialog.Builder(a).setIcon(iconResId).setTitle(title).setMessage(message)
				.setPositiveButton(R.string.confirm, null).show();
	}

	public void mainLog(int level, String tag, String msg) {
		// Concatenation turns a null msg into the text null, so Log always gets a string.
		Log.println(level, tag, "" + msg);
	}

	public boolean isNetworkAvailable(Context ctx) {
		NetworkInfo info = ((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		// No active network gives null, which counts as offline, as does a network that is not yet
		// connected.
		return info != null && info.isConnected();
	}

	public int dip2px(Context ctx, float dp) {
		// Adding 0.5 rounds positive values to the nearest pixel: 10 dp at density 2.75 is 27.5 +
		// 0.5 = 28 px.
		return (int) (dp * ctx.getResources().getDisplayMetrics().density + 0.5f);
	}

	public BitmapDrawable getDrawable(Context ctx, int resId) {
		return new BitmapDrawable(ctx.getResources(), getBmp(ctx, resId));
	}

	public Bitmap getBmp(Context ctx, int resId) {
		return BitmapFactory.decodeResource(ctx.getResources(), resId);
	}

	public void animView(View v, Context ctx, int animResId) {
		v.startAnimation(AnimationUtils.loadAnimation(ctx, animResId));
	}

	/**
	 * 广告位：没有广告，隐藏
	 */
	public void Ad(Activity a, ImageView slot, int position) {
		// Every slot is hidden, so no ad image is ever shown.
		slot.setVisibility(View.GONE);
	}

	/**
	 * 网上取单词图片：后台从核心的 HTTP 服务取 key 的图片，取到才显示；视图仍是这个 key 的才填
	 */
	public void HttpDownPicImagev(final Activity a, final ImageView iv, final String key) {
		// The tag marks which key the view expects; if a later call retags the view, this
		// download's result is dropped.
		iv.setTag(key);
		exepool.execute(new Runnable() {
			public void run() {
				Bitmap bmp = null;
				try {
					// The key is URL-encoded so that spaces and non-ASCII words survive the query
					// string.
					InputStream in = new URL("http://" + hostip + ":" + port + "/altavel/pic/?k=" + URLEncoder.encode(key, "UTF-8")).openStream();
					bmp = BitmapFactory.decodeStream(in);
					in.close();
				} catch (IOException e) {
				}
				// A failed fetch leaves the bitmap null, and the view is then left untouched.
				final Bitmap pic = bmp;
				a.runOnUiThread(new Runnable() {
					public void run() {
						if (pic != null && key.equals(iv.getTag())) {
							iv.setImageBitmap(pic);
							iv.setVisibility(View.VISIBLE);
						}
					}
				});
			}
		});
	}

	/********************************* 图片、文件、字符串 *********************************/

	public Bitmap Bytes2Bimap(byte[] data) {
		// Null or empty input returns null without calling the decoder.
		if (data == null || data.length == 0) {
			return null;
		}
		return BitmapFactory.decodeByteArray(data, 0, data.length);
	}

	public Bitmap getBitmapFromByte(byte[] data) {
		return Bytes2Bimap(data);
	}

	/**
	 * 图片由核心取得并缓存（opt 408）
	 */
	public Bitmap getBitmap(String url, int size) {
		// The url's MD5 is sent alongside it; only ok equal to 1 yields a decoded image.
		BasicBSONObject obj = getBNData(408, new String[] { "url", "md5" }, new String[] { url, getMd5(url) }, null, null);
		return obj.getInt("ok", 0) == 1 ? Bytes2Bimap((byte[]) obj.get("data")) : null;
	}

	/**
	 * 2 的幂的缩小倍数，使像素数不超过 maxNumOfPixels、短边不小于 minSideLength（-1 不限）
	 */
	public int computeSampleSize(BitmapFactory.Options opts, int minSideLength, int maxNumOfPixels) {
		int size = 1;
		if (maxNumOfPixels > 0) {
			// Smallest factor that brings the pixel count down to the limit: 4000×3000 with a
			// limit of 1,000,000 gives ceil(sqrt(12)) = 4.
			size = (int) Math.ceil(Math.sqrt((double) opts.outWidth * opts.outHeight / maxNumOfPixels));
		}
		if (minSideLength > 0) {
			// The short side must stay at least minSideLength: with 1000, the 3000 side allows at
			// most 3, so size drops to 3; a minimum larger than the short side gives 0 and then a
			// sample of 1.
			size = Math.min(size, Math.min(opts.outWidth, opts.outHeight) / minSideLength);
		}
		int sample = 1;
		// Rounds up to a power of two, so 3 becomes 4.
		while (sample < size) {
			sample <<= 1;
		}
		// If rounding up broke the short-side limit, this steps back one power: 4 > 3, so the
		// result is 2.
		if (minSideLength > 0 && sample > 1 && sample > Math.min(opts.outWidth, opts.outHeight) / minSideLength) {
			sample >>= 1;
		}
		return sample;
	}

	/**
	 * 大于 2M 的照片缩小后存为 JPEG
	 */
	public void ZipBigBitmap(Activity a, String srcPath, String dstPath) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inSampleSize = 1;
		File dst = new File(dstPath);
		do {
			// Doubles before the first decode, so even the first pass halves width and height,
			// then quarters them, and so on.
			opts.inSampleSize <<= 1;
			Bitmap bmp = BitmapFactory.decodeFile(srcPath, opts);
			if (bmp == null) {
				// An unreadable source ends the method without writing anything.
				return;
			}
			try {
				FileOutputStream out = new FileOutputStream(dst);
				bmp.compress(Bitmap.CompressFormat.JPEG, 80, out);
				out.close();
			} catch (IOException e) {
				// A write error stops the loop and leaves whatever was written.
				return;
			}
			// The loop repeats while the JPEG is 2048 KB or larger, each time decoding the
			// original file at a coarser sample.
			bmp.recycle();
		} while (dst.length() / 1024 >= 2048);
	}

	public byte[] getBytesFromFile(File f) throws IOException {
		return Files.readAllBytes(f.toPath());
	}

	public String getMd5(String s) {
		StringBuilder sb = new StringBuilder();
		try {
			// Each byte is masked to 0..255 and printed as two lowercase hex digits, giving 32
			// characters; if MD5 or UTF-8 is unavailable, the result is empty.
			for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"))) {
				sb.append(String.format("%02x", b & 0xff));
			}
		} catch (Exception e) {
		}
		return sb.toString();
	}

	public String getLinkProtectUrl(String url) {
		return url;
	}

	/**
	 * 查询词：全角转半角，去掉首尾空白
	 */
	public String ConverStr(String s) {
		StringBuilder sb = new StringBuilder();
		for (char c : s.toCharArray()) {
			// The ideographic space becomes a plain space before trimming.
			if (c == '\u3000') {
				c = ' ';
			} else if (c >= '\uff01' && c <= '\uff5e') {
				// Full-width forms U+FF01 to U+FF5E sit 0xFEE0 above ASCII 0x21 to 0x7E, so 'Ａ'
				// (U+FF21) becomes 'A'.
				c = (char) (c - 0xfee0);
			}
			sb.append(c);
		}
		return sb.toString().trim();
	}

	public String ConverStrNoSpace(String s) {
		// Removes every whitespace character, including those inside the text.
		return s.replaceAll("\\s", "");
	}

	public boolean isTelPhone(String s) {
		// The whole string must be 11 digits: 1, then 3 to 9, then nine more.
		return s.matches("1[3-9]\\d{9}");
	}

	public String getNowTime() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	public String toTime(int millis) {
		// Minutes are not wrapped at an hour: 125000 ms gives 02:05, and 3725000 ms gives 62:05.
		return String.format("%02d:%02d", millis / 60000, millis / 1000 % 60);
	}

	/**
	 * 词条列表：核心的 "k" 改为 "name"
	 */
	public ArrayList<BasicBSONObject> changedList(ArrayList<BasicBSONObject> list) {
		// Edits the objects in place and returns the same list.
		for (BasicBSONObject obj : list) {
			if (obj.containsField("k")) {
				obj.append("name", obj.getString("k"));
				obj.removeField("k");
			}
		}
		return list;
	}

	/**
	 * 缓存的任务列表里写入 TaskID 的进度，复习完的生词本任务去掉
	 */
	public ArrayList<BasicBSONObject> travelList(ArrayList<BasicBSONObject> tasks) {
		// An explicit iterator lets a finished task be removed during the loop without a
		// ConcurrentModificationException.
		Iterator<BasicBSONObject> it = tasks.iterator();
		while (it.hasNext()) {
			BasicBSONObject task = it.next();
			BasicBSONObject info = (BasicBSONObject) task.get("info");
			// Tasks without info, or with another id, are left unchanged.
			if (info == null || !info.getString("id").equals(TaskID)) {
				continue;
			}
			// Type 1 takes taskCount as its review count and is removed once that count reaches
			// zero; type 2 takes both counts; other types are untouched.
			if (task.getInt("type") == 1) {
				task.append("rvcount", taskCount);
				if (taskCount <= 0) {
					it.remove();
				}
			} else if (task.getInt("type") == 2) {
				task.append("reviewcount", taskCount);
				task.append("studycount", TodayLearn);
			}
		}
		return tasks;
	}

	/********************************* 电子书 *********************************/

	private Paint newPaint(int size, int color) {
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setTextSize(size);
		paint.setColor(color);
		return paint;
	}

	/**
	 * 重建阅读用的画笔与行高；字号变了返回 true
	 */
	public boolean setPaint() {
		// Base size is 18 dp; the Chinese paints use three quarters of it in integer math, so 27
		// px gives 20 px.
		int size = dip2px(this, 18);
		// The first call always reports a change because no paint exists yet.
		boolean changed = paintEn == null || paintEn.getTextSize() != size;
		paintEn = newPaint(size, Color.BLACK);
		paintCn = newPaint(size * 3 / 4, Color.GRAY);
		paintPlayingCn = newPaint(size * 3 / 4, Color.rgb(0x33, 0x99, 0xcc));
		paintSelSentenceCn = newPaint(size * 3 / 4, Color.rgb(0xde, 0x87, 0x22));
		paintPlaying = newPaint(size, Color.rgb(0x33, 0x99, 0xcc));
		paintSelSentence = newPaint(size, Color.rgb(0xde, 0x87, 0x22));
		paintSelWord = newPaint(size, Color.rgb(0xff, 0xcc, 0x66));
		Paint.FontMetricsInt fm = paintEn.getFontMetricsInt();
		rectMoveTopBottom = dip2px(this, 2);
		// rectMove reaches from the baseline to the bottom of the highlight: descent plus the
		// padding.
		rectMove = fm.descent + rectMoveTopBottom;
		// Ascent is negative in font metrics, so descent - ascent is the full glyph height; the
		// padding is added above and below.
		fontHeightEn = fm.descent - fm.ascent + rectMoveTopBottom * 2;
		fontHeightAni = fontHeightEn / 2; // hiding the Chinese rows halves every row
		widthSpace = mesureStr(" ");
		widthLine = mesureStr("-");
		// Width is kept at least 1 because createBitmap rejects a zero width, as when screenWidth
		// is still 0; screenWidth should be set before this call.
		englishtempBmp = Bitmap.createBitmap(Math.max(screenWidth, 1), fontHeightEn, Bitmap.Config.ARGB_8888);
		tempCanvas = new Canvas(englishtempBmp);
		return changed;
	}

	public int mesureStr(String s) {
		// Needs paintEn from setPaint; the width is truncated to whole pixels.
		return (int) paintEn.measureText(s);
	}

	public boolean isNotABC(char c) {
		// True for digits, spaces, punctuation and every non-Latin letter.
		return !(c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z');
	}

	public boolean inRect(Rect r, int x, int y) {
		return r.contains(x, y);
	}

	public Bitmap getScaledBmpHeight(Bitmap src, int destHeight) {
		// Keeps the aspect ratio, and multiplying before dividing keeps precision: 300×200 scaled
		// to height 100 gives width 150.
		return Bitmap.createScaledBitmap(src, src.getWidth() * destHeight / src.getHeight(), destHeight, true);
	}
}
