/*
 * Keeps an ongoing status-bar notification and, once reminders are on, schedules an hourly wakeup
 * broadcast handled by the inner receiver. Each broadcast runs on its own thread. That thread
 * reads the count of words due for review, refreshes the notification with sound or vibration
 * according to the alarm-style setting, and can sync updated books over a socket. State is shared
 * through the RemwordApp object (reviewNum, IsHome, IsCloseService) and the alarm field, which
 * startCheckReview sets before it registers the receiver. onCreate must run first, because it
 * fetches the notification manager and the app object.
 */
package com.altavel.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.SystemClock;

import com.altavel.mwdao.R;
import com.altavel.mwdao.common.RemwordApp;
import com.altavel.mwdao.database.SocketClient;
import com.altavel.mwdao.main.PluginSearchActivity;

import java.io.File;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.bson.BSON;
import org.bson.BasicBSONObject;
import org.bson.types.BasicBSONList;

public class RemwordService extends Service {

	private NotificationManager _nm;

	private int alarm;

	private final IBinder binder = new LocalBinder();
	RemwordApp mainApp;

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	public class LocalBinder extends Binder {
		public RemwordService getService() {
			return RemwordService.this;
		}
	}

	/**
	 * The "op" extra picks the action, and getInt yields 0 when "op" is absent, which matches no
	 * case. A null intent or bundle does nothing. Op 2 obeys the "autostartup" setting (default
	 * true) and stops the service when it is off. Op 4 also sets IsHome, so receiver threads leave
	 * the database running afterwards.
	 */
	@Override
	public void onStart(Intent intent, int startId) {
		Bundle bundle = null;
		if (intent != null)
			bundle = intent.getExtras();
		if (bundle != null) {
			int oper = bundle.getInt("op");
			switch (oper) {
			case 1:// 强制开启复习提醒
				showNotification();
				startCheckReview();
				break;
			case 2:
				boolean autoStart = mainApp.SystemSetting.getBoolean(
						"autostartup", true);
				if (autoStart) {
					showNotification();
					startCheckReview();
				} else {
					stopSelf();
				}
				break;
			case 3:// 停止提醒
				stopSelf();
				break;
			case 4:// 重新开启提醒
				mainApp.IsHome = true;
				showNotification();
				startCheckReview();
				break;
			}
		}
	}

	@Override
	public void onCreate() {
		_nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		mainApp = (RemwordApp) getApplication();
		// Cleared so receiver threads call stopDatabase when they finish, unless op 4 sets it
		// again.
		mainApp.IsHome = false;
		// Until this thread runs, about 2 seconds after creation, alarmSoundFile stays null and
		// any review notification is posted without sound.
		final Thread thread = new Thread() {
			public void run() {
				try {
					Thread.sleep(2000);
				} catch (Exception e) {

				}
				createAlarmSound();
			};
		};
		thread.start();
	}

	/**
	 * Posts the idle persistent notification under mainApp.NOTFIYNUM; the receiver uses the same
	 * id, so the idle and review-count notifications replace each other.
	 */
	public void showNotification() {
		Notification notification = new Notification(
				R.drawable.remword4_notification, getResources().getString(
						R.string.app_name), System.currentTimeMillis());
		notification.flags |= Notification.FLAG_NO_CLEAR; //设置标志位为FLAG_NO_CLEAR
		notification.flags |= Notification.FLAG_ONGOING_EVENT;//设置标志为FLAG_ONGOING_EVENT
		Intent notifyIntent = new Intent(this, PluginSearchActivity.class);
		PendingIntent intent = PendingIntent.getActivity(this, 0,
				notifyIntent, 0);
		notification.setLatestEventInfo(this, getResources().getString(
				R.string.app_name),
				getResources().getString(R.string.nonotesreview), intent);
		_nm.cancel(mainApp.NOTFIYNUM);
		_nm.notify(mainApp.NOTFIYNUM, notification);
	}

	public void startCheckReview() {
		// Style 0 turns reminders off, 2 adds sound, 3 vibration, and 4 (the default) both; other
		// positive values show the count with neither.
		alarm = mainApp.SystemSetting.getInt("remword_alarmStyle", 4);// 提醒方式
		if (alarm == 0)// 不提醒
			return;
		// Resetting to 0 keeps the first broadcast out of the branch that handles a count dropping
		// to zero.
		mainApp.reviewNum = 0;
		mainApp.mainLog(5, "RemwordService", "初始化计时器");
		AlarmManager alarmMgr = (AlarmManager) getSystemService(ALARM_SERVICE);
		Intent intent = new Intent(
				"com.altavel.service.RemwordService.AlarmReceiver");
		IntentFilter filter = new IntentFilter(
				"com.altavel.service.RemwordService.AlarmReceiver");
		// Each call unregisters the previous receiver before registering a new one in mReceiver,
		// so onDestroy releases the only registration.
		if (mReceiver != null)
			this.unregisterReceiver(mReceiver);
		mReceiver = new AlarmReceiver();
		this.registerReceiver(mReceiver, filter);
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so a repeated call
		// replaces the earlier repeating alarm rather than adding a second.
		PendingIntent pendIntent = PendingIntent.getBroadcast(
				getApplicationContext(), 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		// First fires 30 s from now, then every 60*60*1000 = 3,600,000 ms; elapsed realtime is
		// immune to wall-clock changes and the WAKEUP type wakes the device.
		long time = SystemClock.elapsedRealtime() + 30000;// 30秒后
		int timeremind = 60 * 60 * 1000;// 1小时
		alarmMgr.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, time,
				timeremind, pendIntent);
	}

	private BasicBSONObject settingObject;
	private boolean IsSynNoted = false;
	SocketClient upnotesocket = null;

	File alarmSoundFile = null;

	/**
	 * If the wav is missing or empty, createFilePath is called; the field is set to the path
	 * either way, whatever the file then holds.
	 */
	private void createAlarmSound()// 异步生成铃声文件
	{
		String austr = mainApp.path + "/alarm.wav";
		File file = new File(austr);
		if (!file.exists())// 第一次运行，创建目录
		{
			mainApp.createFilePath();
		}
		if (file.length() == 0) {
			// 声音文件为空
			mainApp.createFilePath();
		}
		alarmSoundFile = file;
	}

	/**
	 * Both hour bounds are inclusive. With start 8 and end 20, hours 8 to 20 pass; with start 22
	 * and end 7, the window wraps midnight, so 23 and 3 pass and 12 fails. Equal bounds fail for
	 * every hour.
	 */
	boolean isInTimeSpan() {
		boolean res = false;
		int stime = Integer.parseInt(mainApp.SystemSetting.getString(
				"remword_alarmStartTime", "0"));
		int etime = Integer.parseInt(mainApp.SystemSetting.getString(
				"remword_alarmEndTime", "24"));
		Date now = new Date(System.currentTimeMillis());
		int intnow = now.getHours();
		if (etime > stime) {
			if (intnow >= stime && intnow <= etime)
				res = true;
		} else if (stime > etime) {
			if (intnow >= stime || intnow <= etime)
				res = true;
		}
		return res;
	}

	class AlarmReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// onReceive runs on the main thread, so the database and network work goes to a new
			// thread per broadcast; settingObject, IsSynNoted and upnotesocket are fields shared
			// by those threads.
			new Thread(new Runnable() {
				@Override
				public void run() {
					mainApp.mainLog(5, "RemwordService", "启动线程");
					// Without mounted external storage the whole check is skipped, including the
					// database stop at the end.
					if (!Environment.getExternalStorageState().equals(
							Environment.MEDIA_MOUNTED)) {
						mainApp.mainLog(5, "RemwordService", "return");
						return;
					}

					try {

						mainApp.mainLog(5, "RemwordService", "获得数据");

						mainApp.IniService("ini");
						settingObject = mainApp.GetSystemSetting();
						IsSynNoted = false;
						// Concatenating with "" lets both numeric and string values parse; only 1
						// enables sync.
						if (settingObject.containsField("auto_syncbook")) {
							int IsSync = Integer.parseInt(""
									+ settingObject.get("auto_syncbook"));
							if (IsSync == 1)// 同步笔记中的数据
							{
								IsSynNoted = true;
							}
						}
						mainApp.mainLog(5, "settingObject",
								settingObject + "");
						// 消息提醒
						int countnum = 0;
						BasicBSONObject bo = mainApp
								.getBNData(mainApp.GET_BOOK_REVIEW_COUNT,
										new String[] { "groupid" },
										new String[] { "all" }, null, null);
						mainApp.mainLog(5, "RemwordService", bo.toString());
						if (bo.getInt("ok") == 1) {
							countnum = bo.getInt("count");
						}
						// A count that falls from positive to 0 restores the idle notification. A
						// positive count outside the time span leaves the notification as it is.
						if (countnum == 0 && mainApp.reviewNum > 0)// 复习更新
						{
							// 清理下状态栏
							showNotification();
						} else if (isInTimeSpan() && countnum > 0 && alarm > 0) {
							// 显示待复习数
							Notification notification = new Notification(
									R.drawable.remword4_notification,
									getResources().getString(
											R.string.needreview).replace(
											"[0]", countnum + " "), System
											.currentTimeMillis());
							notification.flags |= Notification.FLAG_NO_CLEAR; //设置标志位为FLAG_NO_CLEAR											
							notification.flags |= Notification.FLAG_ONGOING_EVENT;//设置标志为FLAG_ONGOING_EVENT
							PendingIntent intent = PendingIntent.getActivity(
									RemwordService.this, 0, new Intent(
											RemwordService.this,
											PluginSearchActivity.class), 0);
							notification
									.setLatestEventInfo(
											RemwordService.this,
											getResources().getString(
													R.string.app_name),
											getResources().getString(
													R.string.needreview)
													.replace("[0]",
															countnum + " "),
											intent);
							// Shows the due count as the notification's number badge.
							notification.number = countnum;

							// 设置声音
							if (alarm == 2) // 声音
							{
								mainApp.mainLog(5, "alarm",
										(alarmSoundFile != null) + ""
												+ alarm);
								if (alarmSoundFile != null)
									notification.sound = Uri
											.fromFile(alarmSoundFile);
							} else if (alarm == 3)// 振动
							{
								mainApp.mainLog(5, "alarm", alarm + "");
								// Vibration pattern: no initial delay, 200 ms on, 100 ms off, 200
								// ms on.
								notification.vibrate = new long[] { 0L, 200L,
										100L, 200L };
							} else if (alarm == 4)// 声音和振动
							{
								mainApp.mainLog(5, "alarm", alarm + "");
								notification.vibrate = new long[] { 0L, 200L,
										100L, 200L };
								if (alarmSoundFile != null)
									notification.sound = Uri
											.fromFile(alarmSoundFile);
							}
							_nm.cancel(mainApp.NOTFIYNUM);
							_nm.notify(mainApp.NOTFIYNUM, notification);
						}
						// Saved so the next broadcast can tell when the count has dropped to zero.
						mainApp.reviewNum = countnum;

						mainApp.mainLog(5, "IsSynNoted", IsSynNoted + "");

						if (IsSynNoted && mainApp.isNetworkAvailable(RemwordService.this)) {
							BasicBSONObject bbo = new BasicBSONObject();
							// Request opt 321 for group "all"; the reply's "books" list gives each
							// book's "id" and an "update" flag.
							bbo.append("opt", 321);
							bbo.append("groupid", "all");
							byte[] buffer = BSON.encode(bbo);
							bbo = mainApp.sendMsg(buffer);
							mainApp.mainLog(5, "测试", bbo.toString());
							if (bbo == null)
								return;
							BasicBSONList list = (BasicBSONList) bbo
									.get("books");
							if (list != null) {
								int count = list.size();
								// Cleared before the loop; when it is set elsewhere, the loop
								// stops between books, and inside the read loop an interrupt
								// packet is sent first.
								mainApp.IsCloseService = false;
								for (int i = 0; i < count; i++) {
									if (mainApp.IsCloseService)
										break;
									BasicBSONObject book = (BasicBSONObject) list
											.get(i);
									mainApp.mainLog(5, "测试------------",
											book.toString());
									try {
										if (book.getInt("update") > 0) {
											if (upnotesocket == null)
												upnotesocket = new SocketClient(
														mainApp);
											bbo = new BasicBSONObject();
											bbo.append(
													"opt",
													mainApp.PACKET_TYPE_START_SYNC_BOOK_DATA);
											bbo.append("book_id",
													book.getString("id"));
											upnotesocket.OutputMessage(BSON
													.encode(bbo));
											// Reads sync replies until ok <= 0 (failure) or ok ==
											// 1 with state 0 (finished). Any exception here ends
											// the whole book loop, not just this book.
											while (true) {
												if (mainApp.IsCloseService) {
													bbo = new BasicBSONObject();
													bbo.append(
															"opt",
															mainApp.INTERRUPT_NOTES_SYNC);
													bbo.append("book_id",
															book.getString("id"));
													upnotesocket.sendMsg(BSON
															.encode(bbo));
													break;
												}
												bbo = upnotesocket
														.ReadMessage();
												if (bbo.getInt("ok") <= 0)
													break;
												if (bbo.getInt("ok") == 1
														&& bbo.getInt("state") == 0)
													break;
											}
										}
									} catch (Exception err) {
										System.out.println(err);
										break;
									}
								}
								IsSynNoted = true;
							}
							// The socket is closed and nulled after each run, so the next run
							// opens a fresh SocketClient.
							if (upnotesocket != null) {
								upnotesocket.closeSocket();
								upnotesocket = null;
							}
						}
					} catch (Exception err) {
						err.printStackTrace();
					}
					// The database is kept open only while IsHome is set.
					if (!mainApp.IsHome)
						mainApp.stopDatabase();
					System.gc();
				}
			}).start();
		}
	}

	AlarmReceiver mReceiver;

	private Timer timer;
	TimerTask timertask;

	/**
	 * Reports only whether timer is set; startCheckReview schedules through AlarmManager and does
	 * not assign timer.
	 */
	public boolean isCheckingReview() {
		return timer != null;
	}

	/**
	 * Removes the shared notification id and cancels any Timer and TimerTask.
	 */
	public void stopCheckReview()// 删除通知栏
	{
		_nm.cancel(mainApp.NOTFIYNUM);
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		if (timertask != null) {
			timertask.cancel();
			timertask = null;
		}
	}

	/**
	 * After unregistering, later alarm broadcasts reach no receiver of this service; the
	 * notification is then removed.
	 */
	@Override
	public void onDestroy() {
		if (mReceiver != null)
			this.unregisterReceiver(mReceiver);
		stopCheckReview();
		mainApp.mainLog(5, "servicedestroy", "destroy");
	}

	/**
	 * The same action string that startCheckReview uses literally for its Intent and IntentFilter.
	 */
	final String alarmAction = "com.altavel.service.RemwordService.AlarmReceiver";
}
