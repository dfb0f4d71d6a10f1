/*
 * Runs an e-book reader screen in which a ScrollView holds a vertical LinearLayout (`linear`) of
 * ParaView paragraph views that are loaded lazily around the scroll position. A background
 * ThreadLoad asks GetMain for paragraphs and posts add, remove and scroll messages to `handler` on
 * the UI thread, then blocks on `linear` until the matching case calls notifyAll, so only one
 * layout change is in flight at a time. A second worker, AniThread, shows or hides the Chinese
 * lines by fading paint alpha and stepping mainApp.yPix, handing each step to the UI thread
 * through the `scrollView` monitor. Selection, bookmark and playback state lives on the shared
 * RemwordApp and drives sentence stepping, scrolling, audio and the listen-mode layout. A popup
 * looks up tapped words on a worker thread, first in local data and then over the network.
 */
package com.altavel.mwdao.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.GestureDetector.OnGestureListener;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.actionbarsherlock.internal.widget.IcsListPopupWindow;
import com.mobclick.android.MobclickAgent;
import com.umeng.api.sns.UMSnsService;
import com.altavel.mwdao.R;
import com.altavel.mwdao.catchexception.UncaughtExceptionHandler;
import com.altavel.mwdao.common.RemwordApp;
import com.altavel.mwdao.ebook.ListenMode;
import com.altavel.mwdao.ebook.getdata.GetMain;
import com.altavel.mwdao.ebook.para.Para;
import com.altavel.mwdao.ebook.para.ParaView;
import com.altavel.mwdao.ebook.util.MusicPlay;
import com.altavel.mwdao.main.AddNote;
import com.altavel.mwdao.main.SearchActivity;
import com.altavel.mwdao.tools.adapter.EntryStateAdapter;
import com.altavel.mwdao.ui.dialog.ButtonDialog;
import com.altavel.mwdao.ui.dialog.ProgressBarDialog;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.ArrayList;

import org.bson.BasicBSONObject;

/**
 * Serves as its own gesture listener; touches reach the GestureDetector only while
 * mainApp.tabModePage is set, and of its callbacks only onFling acts.
 */
public class ReaderMainViewActivity extends Activity implements OnGestureListener {
	/**
	 * Message codes for `handler`; GO_DOWNLOADBOOKS also serves as the request code in
	 * onActivityResult. resetStatic clears queued messages whose code is below msgTotal (16), so
	 * PLAY_COMPLETE and the higher codes stay queued across a book change.
	 */
	public static final int GO_DOWNLOADBOOKS = 0;
	public static final int ADD_BOTTOM = 1;
	public static final int ADD_TOP = 2;
	public static final int REMOVE_TOP = 3;
	public static final int REMOVE_BOTTOM = 4;
	public static final int RE_FRESH_EN02 = 5;
	public static final int RE_FRESH_CN = 7;
	public static final int RE_FRESH_EN01 = 8;
	public static final int FONT_SET = 10;
	public static final int REMOVE_ALL_VIEWS = 11;
	public static final int SMOOTH_SCROLLTO = 12;
	private static final int SCROLL_TO = 13;
	public static final int GO_CHANGE_OPEN_BOOK = 14;
	public static final int GO_CHANGE_BOOKMARK = 15;
	public static final int PLAY_COMPLETE = 17;
	public static final int LISTMODE_NEXT = 18;
	public static final int LISTMODE_PREVIOUS = 19;
	public static final int SHOWFRONTCOVERS_END = 20;
	public static final int SHOWMAINCONTENT = 21;
	public static final int SYNBOOKLIST = 22;
	public static final int BOOKMARKSCROLL = 23;
	public static final int ALIXPAY = 24;
	public static final int RQF_PAY = 25;
	public static final int RQF_INSTALL_CHECK = 26;
	public static final int SOFTUPDATE = 27;
	//http proxy
	public static Proxy mProxy = null;
	AddNote addNote = null;
	private String did = null;
	private String didname = null;

	private PopupWindow window;
	private BasicBSONObject work = null;
	private BasicBSONObject tempBack;
	private TextView webquerytext;
	private LinearLayout webState;
	private TextView window_desc;
	private TextView window_fromdicts;
	private RelativeLayout window_rl;
	private ImageView window_im;
	private Button window_addnote;
	private ImageButton window_play;
	private Button window_query;
	private TextView window_title;
	private View view;
	public TopView topView;
	private ProgressBarDialog proBar;
	private RemwordApp mainApp = null;
	public Context context = null;
	public LayoutInflater inflater = null;
	public ListenMode listenMode = null;
	/**
	 * Usable height: the raw or metrics height minus the status bar, computed in resetCreate.
	 */
	public int screenHeight ;
	public int densityDpi = 0;
	public int textWidth = 0;
	/**
	 * Built with the activity itself as listener, so flings arrive at onFling below.
	 */
	GestureDetector gestureDetector = new GestureDetector(this);
	/**
	 * Alias for the activity, used inside anonymous and inner classes, where `this` would refer to
	 * the inner object.
	 */
	ReaderMainViewActivity Actotent = this;
	public int topViewHeight = 0;
	public int bottomViewHeight = 0;
	public int scrollViewHeight = 0;
	/**
	 * Y inside the viewport of the last two-finger pick or button pick; scrollToSentencePix
	 * subtracts it so the picked row returns to the same screen height after relayout.
	 */
	private int holdY = 0;

	/**
	 * Smaller of the screen width and screenHeight, used to width the bar buttons. For example,
	 * width 720 and height 1230 give 720.
	 */
	public int getScreenWidthHeightMin(){
		int min = mainApp.screenWidth;
		if(this.screenHeight < mainApp.screenWidth)
		min = this.screenHeight;
		return min;
	}

	public String nowBookId = null;
	public String nowBookname = null;
	/**
	 * Upper bound of the message codes purged in resetStatic.
	 */
	private int msgTotal = 16;
	public boolean isclickstop = true;
	public int textWidthAddBlankWidth = 0;
	/**
	 * One third of screenHeight; it is the pick Y for the Chinese toggle button and the distance
	 * above a bookmarked row that scrollToSentencePix leaves.
	 */
	private int singlePointPick = 0;
	ScrollView MainScrollview = null;
	public LinearLayout linear = null;
	public ScrollView scrollView = null;
	AniThread aniThread = null;
	/**
	 * Guard that keeps updateLayout from re-entering while a relayout's invalidate is still
	 * pending.
	 */
	private boolean anithreadisexe = false;
	/**
	 * Pixels taken off the scroll view height whenever a book name is shown above the text.
	 */
	public int showbooknameheight = 30;
	ArrayList<Integer> lastViewId = new ArrayList<Integer>();
	/**
	 * True in the reading layout and false in listen mode; toggled by top-bar button 5.
	 */
	public boolean nowReading = true;
	/**
	 * True while ThreadLoad is inside paraAddRemove; the Chinese toggle and the two-finger pick
	 * refuse to start an animation while it is set.
	 */
	private boolean isdatadownload = false;
	TelephonyManager telManager = null;
	private MyPhoneStateListener phoneListener = null;
	public LinearLayout outLinearListenMode;
	public MusicPlay musicplay;
	/**
	 * Raw screen Y of the latest touch on the activity; searchWord uses it to place the lookup
	 * popup.
	 */
	private int WordY = 0;
	/**
	 * Height of the lookup popup, 71 dp converted to pixels in onCreate.
	 */
	private int QueryViewH = 0;
	/**
	 * Handler that was installed before onCreate replaced it; onDestroy puts it back.
	 */
	private Thread.UncaughtExceptionHandler previousExceptionHandler = null;

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Recorded before anything else so a word tap that follows knows where the finger was.
		WordY = (int) event.getRawY();
		closeMenuWindow();
		// In page mode the detector turns flings into page jumps; otherwise the default handling
		// applies.
		return mainApp.tabModePage ? gestureDetector.onTouchEvent(event) : super.onTouchEvent(event);
	}

	/**
	 * Finds the getY overload that takes a pointer index by reflection on the event's runtime
	 * class, reads pointers 0 and 1, and returns their midpoint when both are above 0; otherwise
	 * it returns 0. For example, y values 300 and 500 give 400.
	 */
	private int checkMulTouch(MotionEvent event) {
		int sel = 0;
		Class cls;
		cls = event.getClass();
		Method[] methods = cls.getDeclaredMethods();
		// 遍历该类的方法
		for (Method m : methods) {
			// 找到getY()方法（有两个，一个是getY()，一个是getY(int pointerIndex)）
			if (m.getName().equals("getY") && m.getParameterTypes().length > 0) {
				try {
					float y1=Float.parseFloat( m.invoke(event, 0).toString());
					float y2=Float.parseFloat(m.invoke(event, 1).toString());
					if(y1>0&&y2>0)
					sel=(int)((y1+y2)/2);
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (InvocationTargetException e) {
					e.printStackTrace();
				}
			}
		}
		return sel;
	}
	/**
	 * One pass of the show/hide animation for the Chinese lines; run flips mainApp.alreadyCn when
	 * done, and waitAniThread in the loader waits on this object.
	 */
	class AniThread extends Thread {

		private int cnSleep = 30;
		private int enSleep = 30;
		private int aniypix = 3;
		private int FRESHCHPIX = 60;

		/**
		 * Stores the picked paragraph number and a row estimate in the outer selPara and selRow
		 * fields. With fontHeightEn 20 and an offset of 130 px, CN shown gives 130/20 = 6 and CN
		 * hidden gives 130/20*2 = 12, since the division happens first. An offset of 0 leaves
		 * selRow at its previous value.
		 */
		AniThread(int selParaNum, int selParaPix) {
			selPara = selParaNum;
			if (selParaPix != 0)
				if (mainApp.alreadyCn)
					selRow = selParaPix / mainApp.fontHeightEn;
				else
					selRow = selParaPix / mainApp.fontHeightEn * 2;
		}

		/**
		 * Steps the line gap in yPix every 30 ms. Closing (CN shown) with fontHeightAni 12 goes 0,
		 * -3, -6, -9, -12 and stops before -15; opening starts at -13 and goes -10, -7, -4, -1, 2.
		 * Each step waits for the UI relayout before sleeping again.
		 */
		private void aniEn() {
			if (mainApp.alreadyCn) {
				// The loop limit is -fontHeightAni-1, so -fontHeightAni itself is still applied.
				for (int yPix = 0; yPix > -mainApp.fontHeightAni - 1; yPix -= aniypix) {
					try {
						Thread.sleep(enSleep);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					mainApp.yPix = yPix;
					ani_invalidateEn02();
				}
			} else {
				int yPix = -mainApp.fontHeightAni - 1;
				while (yPix < 0) {
					try {
						Thread.sleep(enSleep);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					yPix = yPix + aniypix;
					mainApp.yPix = yPix;
					ani_invalidateEn01();
				}
			}
		}

		/**
		 * Fades the three Chinese paints in steps of 60 with a 30 ms sleep. Fading out sets alpha
		 * 255, 195, 135, 75, 15; fading in sets 0, 60, 120, 180, 240. Redraw requests are posted
		 * without waiting for them.
		 */
		private void aniCn() {
			if (mainApp.alreadyCn) {// cn is shown: fade it out
				int alphaTotal = 255;
				while (alphaTotal >= 0) {
					mainApp.paintPlayingCn.setAlpha(alphaTotal);
					mainApp.paintSelSentenceCn.setAlpha(alphaTotal);
					mainApp.paintCn.setAlpha(alphaTotal);
					alphaTotal = alphaTotal - FRESHCHPIX;
					try {
						Thread.sleep(cnSleep);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					ani_invalidateCn();
				}

			} else {
				int alphaTotal = 0;
				while (alphaTotal <= 255) {
					mainApp.paintPlayingCn.setAlpha(alphaTotal);
					mainApp.paintSelSentenceCn.setAlpha(alphaTotal);
					mainApp.paintCn.setAlpha(alphaTotal);

					alphaTotal = alphaTotal + FRESHCHPIX;
					try {
						Thread.sleep(cnSleep);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					ani_invalidateCn();
				}
			}
		}

		@Override
		public void run() {
			reOpenFromAni = true;
			if (mainApp.alreadyCn) {
				// open en
				paraReset();
				aniCn();
				aniEn();
				// save state
				mainApp.alreadyCn = false;
			} else {
				// open cn
				paraReset();
				aniEn();
				aniCn();
				// save state
				mainApp.alreadyCn = true;
			}
			// Wakes a loader blocked in waitAniThread; the monitor is this thread object.
			synchronized (this) {
				notifyAll();
			}
			System.gc();
		}

		/**
		 * Inverts alreadyCn only for the duration of the openBookRe(false) call and then restores
		 * it.
		 */
		private void paraReset() {
			if (mainApp.alreadyCn) {
				mainApp.alreadyCn = false;
				openBookRe(false);
				mainApp.alreadyCn = true;
			} else {
				mainApp.alreadyCn = true;
				openBookRe(false);
				mainApp.alreadyCn = false;
			}
		}

	}

	private boolean reOpenFromAni = false;
	/**
	 * Buffer sizes in pixels, set in resetCreate: storeScreensTop is two screen heights and
	 * storeScreensBottom is four.
	 */
	private final int storeScreens = 1;
	private int storeScreensTop = 0;
	private int storeScreensBottom = 0;
	/**
	 * Sentinel paragraph number meaning that the loader keeps its current views and only extends
	 * or trims around the scroll position.
	 */
	private final int LOAD_FROM_NORMAL = -1;
	ThreadLoad threadLoad = null;
	private int selRow = 0;
	private int selPara = 0;

	/**
	 * Long-lived loader: each run pass calls paraAddRemove once, then parks in wait() until load
	 * interrupts it. Clearing flag ends the loop at its next check.
	 */
	class ThreadLoad extends Thread {
		String path;
		private GetMain get;
		private boolean flag = true;
		private boolean flagsleep = false;
		private int scrollParaNum;

		/**
		 * The default book id is read from the assets with GetMain.MODE 0; any other id is read
		 * from a file under ebookPath with MODE 1. A null path, or a failure opening the asset,
		 * leaves `get` null.
		 */
		public ThreadLoad(int scrollParaNum, String path) {
			if (path != null) {
				this.scrollParaNum = scrollParaNum;
				this.path = path;
				if (path.equals(mainApp.defaultbookid)) {
					try {
						InputStream fileInput = getResources().getAssets().open(path);
						GetMain.MODE = 0;
						get = new GetMain(fileInput, Actotent);
					} catch (Exception e) {
					}
				} else {
					String filepath = mainApp.ebookPath + "/" + path;
					File file = new File(filepath);
					get = new GetMain(Actotent, file);
					GetMain.MODE = 1;
				}
			}
		}

		/**
		 * Blocks until the running AniThread calls notifyAll at the end of run, so paragraph views
		 * are not added or removed in the middle of an animation.
		 */
		private void waitAniThread() {
			if (aniThread != null && aniThread.isAlive()) {
				synchronized (aniThread) {
					try {
						aniThread.wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}

		/**
		 * Acts only while the thread is parked: it stores the new target and interrupts, so wait()
		 * throws and run starts another pass. Calls that arrive while a pass is running change
		 * nothing.
		 */
		private void load(int scrollParaNum) {
			if (flagsleep) {
				synchronized (this) {
					this.scrollParaNum = scrollParaNum;
					interrupt();
					flagsleep = false;
				}
			}
		}

		@Override
		public void run() {
			// After each pass the thread waits unless flag was cleared, in which case it leaves.
			super.run();
			while (flag) {
				isdatadownload = true;
				paraAddRemove(scrollParaNum);
				isdatadownload = false;
				if (flag) {
					synchronized (this) {
						try {
							flagsleep = true;
							wait();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				} else {
					break;
				}
			}
		}

		/**
		 * Polls scrollY every 100 ms and returns once two samples match, so fling motion has
		 * settled before a removal or prepend shifts the scroll position.
		 */
		private void waitScroll() {
			int old = scrollView.getScrollY();
			while (true) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				int now = scrollView.getScrollY();
				if (now == old)
					break;
				old = now;
			}
		}

		/**
		 * Jump mode (a real paragraph number) first empties `linear` through REMOVE_ALL_VIEWS and
		 * starts at that paragraph. Each pass then loads one paragraph if the list is empty,
		 * appends below until four screens are loaded past the viewport, trims the top, prepends
		 * above until two screens are loaded above it, trims the bottom, and in jump mode finally
		 * posts SMOOTH_SCROLLTO.
		 */
		private void paraAddRemove(int scrollParaNum) {
			int paraNum = 0;
			if (scrollParaNum != LOAD_FROM_NORMAL) {// set notebook then load
				// The message is sent while holding `linear`, so the handler's notifyAll cannot
				// run before this thread is waiting and the wakeup is not lost.
				synchronized (linear) {
					if (flag) {
						Message mm = new Message();
						mm.what = REMOVE_ALL_VIEWS;
						handler.sendMessage(mm);
					} else
						return;
					try {
						linear.wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					paraNum = scrollParaNum;
				}
			}
			while (true) {
				boolean scrollBack;
				boolean scrollNext;
				// An empty list gets its first paragraph (0, or the jump target); a null paragraph
				// ends the pass.
				if (linear.getChildCount() == 0) {
					Para para = get.get(paraNum,Actotent);
					synchronized (linear) {
						if (flag) {
							if (para != null) {
								Message m = new Message();
								m.obj = para;
								m.what = ADD_BOTTOM;
								waitAniThread();
								handler.sendMessage(m);
								waitLinear();
							} else
								break;
						} else
							break;
					}
					// Goes round again so the scroll checks below see at least one child.
					continue;
				}
				if (goBackLoad()) {
					scrollBack = true;

				} else {
					scrollBack = false;
				}
				if (goNextLoad()) {
					scrollNext = true;
				} else {
					scrollNext = false;
				}
				if (scrollNext) {
					boolean addNotOK = true;
					while (flag && addNotOK) {
						ParaView p = (ParaView) linear.getChildAt(linear.getChildCount() - 1);
						// Stops appending at the last paragraph of the book, wholePara - 1.
						if (p != null && p.para.paraNum < mainApp.wholePara - 1) {
							if (goNextLoad()){
								Para para = get.get(p.para.paraNum + 1, Actotent);
									if (flag) {
										if (para != null) {
											synchronized (linear) {
												Message mm = new Message();
												mm.obj = para;
												mm.what = ADD_BOTTOM;
												waitAniThread();
												handler.sendMessage(mm);
												waitLinear();
											}
										} else
											break;
									} else
										break;
								}
						} else {
							break;
						}
						// Compares the bottom of the view that was last before this append with
						// scrollY + storeScreensBottom. For example, with scrollY 1000 and a
						// buffer of 4920, appending ends once that bottom reaches 5920.
						if(p.getBottom()>= scrollView.getScrollY() + storeScreensBottom) {
							addNotOK = false;
						}
					}
					if (flag) {
						synchronized (linear) {
							Message m = new Message();
							m.what = REMOVE_TOP;
							waitAniThread();
							// Trimming the top scrolls by the removed heights, so it waits for the
							// scroll to stop first.
							waitScroll();
							handler.sendMessage(m);
							waitLinear();
						}
					} else
						break;
				}

				// Prepends move the content down, and ADD_TOP scrolls by the new view's height to
				// keep the visible text in place.
				if (scrollBack) {
					boolean addNotOK = true;
					while (flag && addNotOK) {
						ParaView p = (ParaView) linear.getChildAt(0);
						// Prepending stops at paragraph 0.
						if (p.para.paraNum > 0) {
							if (goBackLoad()){
								Para para = get.get(p.para.paraNum - 1, Actotent);
									if (flag) {
										if (para != null) {
											synchronized (linear) {
												Message m = new Message();
												m.obj = para;
												m.what = ADD_TOP;
												waitAniThread();
												waitScroll();
												handler.sendMessage(m);
												waitLinear();
											}
										} else
											break;
									} else
										break;
								}
						} else {
							break;
						}
						// Stops once at least storeScreensTop pixels sit above the viewport.
						if (scrollView.getScrollY() - storeScreensTop >= 0) {
							addNotOK = false;
						}
					}
					if (flag) {
						synchronized (linear) {
							Message m = new Message();
							m.what = REMOVE_BOTTOM;
							waitAniThread();
							handler.sendMessage(m);
							waitLinear();
						}
					} else
						break;
				}
				if (flag) {
					// Only a jump load scrolls to the bookmark after filling.
					if (scrollParaNum != LOAD_FROM_NORMAL) {
						Message m = new Message();
						m.what = SMOOTH_SCROLLTO;
						waitAniThread();
						handler.sendMessage(m);
					}
				} else
					break;
				// The loop runs once; the thread parks until the next load call.
				break;
			}
		}
	}

	/**
	 * True while less than storeScreensTop px of text is loaded above the viewport.
	 */
	private boolean goBackLoad() {
		// For example, screenHeight 1230 gives a buffer of 2460; scrollY 1500 returns true and
		// scrollY 3000 returns false.
		return scrollView.getScrollY() - storeScreensTop < 0;
	}

	/**
	 * True while the last paragraph view ends less than storeScreensBottom px below the top of the
	 * viewport.
	 */
	private boolean goNextLoad() {
		// Called only after paraAddRemove has made sure `linear` has a child. For example, scrollY
		// 0, buffer 4920 and a last bottom of 3000 return true.
		View last = linear.getChildAt(linear.getChildCount() - 1);
		return last.getBottom() < scrollView.getScrollY() + storeScreensBottom;
	}

	/**
	 * Blocks until a handler case calls notifyAll on `linear`; the monitor is reentrant, so
	 * callers that already hold it can call this as well.
	 */
	private void waitLinear() {
		synchronized (linear) {
			try {
				linear.wait();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Opening a book starts a new loader that fills from paragraph 0; otherwise it wakes the
	 * existing loader with the given paragraph number.
	 */
	private void loadPara(int scrollParaNum, boolean openbook, String path) {
		if (openbook) {
			if (threadLoad != null && threadLoad.isAlive()) {
				threadLoad = null;
			}
			threadLoad = new ThreadLoad(LOAD_FROM_NORMAL, path);
			threadLoad.start();
		}
		else {
			threadLoad.load(scrollParaNum);
		}
	}

	/**
	 * Starts a loader in jump mode: it clears the list, loads around scrollParaNum, then scrolls
	 * to the bookmark.
	 */
	private void loadParaFromPara(String path, int scrollParaNum) {
		if (threadLoad != null && threadLoad.isAlive()) {
			threadLoad = null;
		}
		threadLoad = new ThreadLoad(scrollParaNum, path);
		if(threadLoad!=null)
		threadLoad.start();
	}

	/**
	 * Alpha steps only need a redraw, so nothing waits for the message.
	 */
	private void ani_invalidateCn() {
		Message m = new Message();
		m.what = RE_FRESH_CN;
		handler.sendMessage(m);
	}

	/**
	 * The message is sent while holding `scrollView`, and the handler's notifyAll (after
	 * updateLayout and scrollHold) therefore always finds this thread waiting; each gap step
	 * finishes its relayout before the next one.
	 */
	private void ani_invalidateEn02() {
		Message m = new Message();
		m.what = RE_FRESH_EN02;
		synchronized (scrollView) {
			handler.sendMessage(m);
			waitScroll();
		}
	}

	/**
	 * Waits on the `scrollView` monitor; unlike ThreadLoad.waitScroll it does not poll the scroll
	 * position.
	 */
	private void waitScroll() {
		synchronized (scrollView) {
			try {
				scrollView.wait();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Same handshake as ani_invalidateEn02; the handler treats both codes alike.
	 */
	private void ani_invalidateEn01() {
		Message m = new Message();
		m.what = RE_FRESH_EN01;
		synchronized (scrollView) {
			handler.sendMessage(m);
			waitScroll();
		}
	}

	/**
	 * Reads the pointer count by reflection on the event's runtime class and returns true only
	 * when it is exactly 2.
	 */
	private boolean check(MotionEvent event) {
		boolean muilt = false;
		Class cls;
		cls = event.getClass();
		Method[] methods = cls.getDeclaredMethods();
		// 遍历该类的方法
		for (Method m : methods) {
			if (m.getName().equals("getPointerCount")) {
				Integer number;
				try {
					number = (Integer) m.invoke(event);
					if (number == 2) {
						muilt = true;
					}
				} catch (IllegalArgumentException e1) {
					e1.printStackTrace();
				} catch (IllegalAccessException e1) {
					e1.printStackTrace();
				} catch (InvocationTargetException e) {
					e.printStackTrace();
				}
			}
		}
		return muilt;
	}

	/**
	 * Pauses the current MediaPlayer when a call rings and restarts it on idle, in both cases only
	 * while musicplay.nowPlaying is set. An answered call (off-hook) leaves playback as it is.
	 */
	class MyPhoneStateListener extends PhoneStateListener {
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			switch (state) {
				case TelephonyManager.CALL_STATE_IDLE:// no call
					if (musicplay.mediaPlayer != null)
					{
						if (musicplay.nowPlaying) {
							musicplay.mediaPlayer.start();
						}
					}
					break;
				case TelephonyManager.CALL_STATE_RINGING:// incoming call
					if (musicplay.mediaPlayer != null) {
						if (musicplay.nowPlaying) {
							musicplay.mediaPlayer.pause();
						}
					}
					break;
			}
			super.onCallStateChanged(state, incomingNumber);
		}

	}

	/**
	 * Restores the scroll so the row picked for the animation stays at holdY after the relayout;
	 * -1 means the paragraph was not loaded and the loader was asked for it.
	 */
	protected void scrollHold() {
		int scrollpix = scrollToSentencePix(false);
		if (scrollpix != -1) {
			scrollView.scrollTo(0, scrollpix);
		}
	}

	/**
	 * Returns a scroll Y for the bookmark sentence or for the held row: the sum of the heights of
	 * the views above the target, plus an offset inside the target. If the target paragraph lies
	 * outside the loaded range it wakes the loader and returns -1.
	 */
	private int scrollToSentencePix(boolean toBookmark) {
		int selParaPix = 0;
		int selParaNum = 0;
		if (toBookmark) {
			selParaNum = mainApp.bookmarkParaId;
		} else {
			selParaNum = selPara;
		}
		int count = linear.getChildCount();
		ParaView checkp = (ParaView) linear.getChildAt(count - 1);
		ParaView checkp00 = (ParaView) linear.getChildAt(0);
		if (checkp != null && checkp00 != null) {
			// The target must lie between the first and last loaded paragraph numbers.
			if (selParaNum <= checkp.para.paraNum && selParaNum >= checkp00.para.paraNum) {
				clearSelSentence();
				for (int i = 0; i < linear.getChildCount(); i++) {
					ParaView p = (ParaView) linear.getChildAt(i);
					if (p.para.paraNum == selParaNum) {
						// From here selParaNum holds the child index, not the paragraph number.
						selParaNum = i;
						break;
					}
				}
				for (int i = 0; i < selParaNum; i++) {
					ParaView p = (ParaView) linear.getChildAt(i);
					selParaPix = selParaPix + p.para.getParaViewHeight(mainApp.yPix);
				}

				ParaView p = (ParaView) linear.getChildAt(selParaNum);
				if (toBookmark)// for bookmark
				{
					// With views of 400 and 600 px above, a sentence starting on row 4,
					// fontHeightEn 20 and singlePointPick 410, CN shown gives 1000 - 410 + 80 =
					// 670; CN hidden halves the row offset to 40, giving 630.
					int thisparaR = p.para.sentences.get(mainApp.bookmarkSentenceId).getStartWordR();
					int tab = singlePointPick;
					if (mainApp.alreadyCn) {
						selParaPix = selParaPix - tab + mainApp.fontHeightEn * thisparaR;
					} else
						selParaPix = selParaPix - tab + mainApp.fontHeightEn * thisparaR / 2;
				} else {// for hold pick yPix
					// Uses the larger of the text offset and the paragraph bitmap height. For
					// example, selRow 6, fontHeightEn 20 and yPix -12 give 48, so a 100 px bitmap
					// wins; holdY is then subtracted.
					int textY = selRow * (mainApp.fontHeightEn + mainApp.yPix);
					int bmpY = p.para.getBmpHeight();
					if (textY > bmpY) {
						selParaPix = selParaPix + textY;
					} else {
						selParaPix = selParaPix + bmpY;
					}
					selParaPix = selParaPix - holdY;
				}
			} else {
				loadPara(selParaNum, false, null);
				selParaPix = -1;
			}
		} else {
			loadPara(selParaNum, false, null);
			selParaPix = -1;
		}
		return selParaPix;
	}

	/**
	 * Finds the paragraph under viewport Y pickY by summing child heights until they pass scrollY
	 * + pickY. For example, heights 500 and 700, scrollY 300 and pickY 400 target 700, which falls
	 * 200 px into the second view. It then starts AniThread with that paragraph and offset.
	 */
	private void pickAni(final int pickY) {
		holdY = pickY;
		int selParaPix = 0;
		int viewHeight = 0;
		int scrollview_y = 0;
		int selParaNum = 0;
		// This local shadows the field; the AniThread constructor writes the field.
		int selRow = 0;
		int viewHeightTemp = 0;
		int linear_child_num = linear.getChildCount();
		for (int i = 0; i < linear_child_num; i++) {
			ParaView p = (ParaView) linear.getChildAt(i);
			viewHeight = viewHeight + p.getParaViewHeight();
			selParaNum = p.para.paraNum;
			scrollview_y = scrollView.getScrollY();
			if (viewHeight > scrollview_y + pickY) {
				selRow = scrollview_y + pickY - viewHeightTemp;
				selParaPix = selRow;
				break;
			}
			viewHeightTemp = viewHeight;
		}

		// ani
		aniThread = new AniThread(selParaNum, selParaPix);
		aniThread.start();
	}

	/**
	 * Acts only when a sentence is selected. The first computation checks that it is loaded;
	 * SMOOTH_SCROLLTO recomputes the position on the UI thread.
	 */
	private void scrollTo() {
		if (mainApp.bookmarkSentenceId >= 0) {
			int scrollpix = scrollToSentencePix(true);
			if (scrollpix != -1) {
				Message m = new Message();
				m.what = SMOOTH_SCROLLTO;
				handler.sendMessage(m);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (nowBookId != null) {
			switch (requestCode) {
				case GO_DOWNLOADBOOKS:
				{
					if (mainApp.setPaint()) {
						openBookRe(true);
					} else {
						openBookRe(false);
					}
				}
				break;
			}
		}
	}
	@Override
	public void onResume()
	{
		super.onResume();
		MobclickAgent.onResume(this);
	}
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Installed before anything else so that a crash during setup is also handled; onDestroy
		// restores the previous one.
		previousExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandler(this));
		super.onCreate(savedInstanceState);
		mainApp = (RemwordApp) this.getApplication();

		telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		phoneListener = new MyPhoneStateListener();
		// Registers for call-state changes so playback pauses while a call rings; onDestroy
		// unregisters.
		telManager.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
		musicplay = new MusicPlay(this);
		QueryViewH=dip2px(this,71);
		proBar = new ProgressBarDialog(this);
		proBar.setCancelable(false);
		// Copies account and cycle preferences from SystemSetting onto the app object;
		// settingcycle decides whether stepping past the last sentence wraps to the start.
		mainApp.ebook_username = mainApp.SystemSetting.getString("ebook_username", "");
		mainApp.ebook_password = mainApp.SystemSetting.getString("ebook_password", "");
		mainApp.settingcycle = mainApp.SystemSetting.getBoolean("ebook_cycle", false);
		String Imei = telManager.getDeviceId();
		if (Imei == null) {
			Imei = "000000000000000";
		}
		mainApp.PhoneMac = getMac();
		mainApp.PhoneImei = Imei;
		// Light theme unless the starting intent passes IsLight false; resetCreate and
		// initPopuWindows both read it, so it is set first.
		IsLight = this.getIntent().getBooleanExtra("IsLight", true);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);//set system key can control music
		// Needs musicplay and the metrics fields in place; it builds the bars and opens the book.
		resetCreate(false);
		initPopuWindows();
		addNote=new AddNote(this);
		// Shows the caution dialog unless the user turned it off earlier.
		CautionDialog();
	}
	@Override
	protected void onDestroy(){
		// Restores the handler, stops call listening and ends the loader thread before the views
		// go away.
		Thread.setDefaultUncaughtExceptionHandler(previousExceptionHandler);
		if (telManager != null && phoneListener != null)
			telManager.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
		if (threadLoad != null) {
			threadLoad.flag = false;
			threadLoad.interrupt();
		}
		closePwindow();
		closeMenuWindow();
		if(Cautiondialog!=null) Cautiondialog.dismiss();
		super.onDestroy();
	}

	/**
	 * The menu lists entryStateList through EntryStateAdapter, 170 dp wide, themed by IsLight;
	 * clicks go to popItemClickListener.
	 */
	private void initPopuWindows(){
		stateAdapter = new EntryStateAdapter(this, entryStateList, mainApp);
		pWindow = new IcsListPopupWindow(this);
		pWindow.setContentWidth(mainApp.dip2px(this, 170));
		pWindow.setBackgroundDrawable(IsLight ?getResources().getDrawable(R.drawable.abs__menu_dropdown_panel_holo_light):getResources().getDrawable(R.drawable.abs__menu_dropdown_panel_holo_dark));
		pWindow.setAdapter(stateAdapter);
		pWindow.setOnItemClickListener(popItemClickListener);
	}

	/**
	 * Shows the progress dialog, then on a worker re-runs initial() on each loaded Para while
	 * holding `linear`, and posts SCROLL_TO. A font change with CN hidden passes -fontHeightAni-1
	 * in arg1 so the collapsed line gap is applied. SCROLL_TO dismisses the dialog.
	 */
	private void openBookRe(final boolean changeFont) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				proBar.show();
			}
		});
		new Thread() {

			@Override
			public void run() {
				if (nowBookId != null) {
					synchronized (linear) {
						for (int i = 0; i < linear.getChildCount(); i++) {
							ParaView p = (ParaView) linear.getChildAt(i);
							p.para.initial();
						}
					}
					Message m = new Message();
					m.what = SCROLL_TO;
					if (changeFont && !mainApp.alreadyCn)
					{
						m.arg1 = (-mainApp.fontHeightAni - 1);
					}
					handler.sendMessage(m);
				}
			}

		}.start();
	}

	/**
	 * Resizes each child to screen width by its current getParaViewHeight, then invalidates
	 * `linear` from a short worker thread, which clears the guard afterwards.
	 */
	protected void updateLayout() {
		if (!anithreadisexe) {
			anithreadisexe = true;
			for (int i = 0; i < linear.getChildCount(); i++) {
				ParaView p = (ParaView) linear.getChildAt(i);
				LinearLayout.LayoutParams l = new LinearLayout.LayoutParams(
						mainApp.screenWidth,
						p.getParaViewHeight());
				linear.updateViewLayout(linear.getChildAt(i), l);
			}
			new Thread() {

				@Override
				public void run() {
					linear.postInvalidate();
					anithreadisexe = false;
				}

			}.start();
		}
	}

	/**
	 * Derives all sizes from the display and then opens the built-in book. For example, a raw
	 * height of 1280 and a status bar of 50 give screenHeight 1230, top buffer 2460, bottom buffer
	 * 4920 and singlePointPick 410.
	 */
	private void resetCreate(boolean fromConfigChange) {
		context = ReaderMainViewActivity.this;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		DisplayMetrics  dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		mainApp.screenWidth = dm.widthPixels;
		// -1 means the reflective raw height was unavailable, so the metrics height is used.
		if(getRealHeight()==-1)
			screenHeight=dm.heightPixels-getStatusBarHeight();
		else
			screenHeight=getRealHeight()-getStatusBarHeight();
		densityDpi = dm.densityDpi;
		textWidth =mainApp.screenWidth-mainApp.textBlankWidth*2;
		textWidthAddBlankWidth = mainApp.screenWidth-mainApp.textBlankWidth;
		topViewHeight=mainApp.getBmp(context, R.drawable.ebook_botback).getHeight();

		bottomViewHeight=(int)getResources().getDimension(R.dimen.abs__action_bar_default_height);
		scrollViewHeight=(screenHeight - topViewHeight - bottomViewHeight);
		storeScreensTop = screenHeight * 2;
		storeScreensBottom = storeScreensTop*2;
		singlePointPick = screenHeight/3;
		// musicplay
		if (musicplay.mediaPlayer == null) {
			musicplay.set(handler, mainApp, this);
		}
		//create view

		topView = new TopView();
		listenMode = new ListenMode(this, IsLight);
		//open book
		nowBookname="土耳其";
		nowBookId="ex4ea77c3683ba88cd3000015e";
		openBook(nowBookId,-1);
		mainApp.islastSentence=false;
	}
	LinearLayout outLinear;
	/**
	 * Builds a fresh root with the top bar at index 0 and the bottom bar after it, and makes it
	 * the content view; openBook then inserts the scroll view at index 1, and listen mode inserts
	 * its own view there.
	 */
	private LinearLayout getMainContentLinear(){
		outLinear = null;
		outLinear = new LinearLayout(this);
		outLinear.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		outLinear.setOrientation(LinearLayout.VERTICAL);
		setContentView(outLinear);
		outLinear.addView(topView.getTop());
		outLinear.addView(getViewBottom());
		return outLinear;
	}
	LinearLayout outLinearRead;
	/**
	 * Clears selection and bookmark fields (sentence id -1 means none selected), stops the loader,
	 * drops queued messages and recycles the bitmaps of the current views before a book is opened.
	 */
	private void resetStatic() {
		selRow = 0;
		selPara = 0;
		mainApp.wholePara = 0;
		mainApp.bookmarkParaId = 0;
		mainApp.bookmarkSentenceId = -1;
		mainApp.bookmarkParaIdLast = 0;
		mainApp.bookmarkSentenceIdLast = -2;
		mainApp.bookmarkSentenceR = 0;
		mainApp.bookmarkSentenceStringEn = null;
		mainApp.bookmarkSentenceStringCn = null;

		if (threadLoad != null && threadLoad.isAlive()) {
			threadLoad.flag = false;
			threadLoad.interrupt();
		}
		for (int i = 0; i < msgTotal; i++) {
			handler.removeMessages(i);
		}
		if (linear != null) {
			for (int i = 0; i < linear.getChildCount(); i++) {
				ParaView pView = (ParaView) linear.getChildAt(i);
				pView.para.recycleBmp();
			}
		}
	}

	/**
	 * A null path does nothing. Otherwise it stops playback, resets state, rebuilds the layout
	 * with a new scroll view and list, and starts the loader from the start (paranum -1) or at a
	 * paragraph.
	 */
	private void openBook(String path, int paranum) {
		if (path != null) {
			if (outLinearRead != null) {
				outLinearRead.removeAllViews();
				outLinearRead = null;
				System.gc();
			}
			if (musicplay != null) {
				musicplay.StopPlay();
				if (rview1 != null)
					rview1.setImageResource(R.drawable.ebook_top01);
			}
			resetStatic();
			mainApp.setPaint();
			outLinearRead = getMainContentLinear();
			linear = new LinearLayout(ReaderMainViewActivity.this);
			linear.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			linear.setOrientation(LinearLayout.VERTICAL);

			scrollView = new ScrollView(this) {
				private long gestureTime = 0;

				// Wakes the loader whenever a jump lands above 0 or past the loaded height minus
				// one screen.
				@Override
				public void scrollTo(int x, int y) {
					super.scrollTo(x, y);
					if (y < 0 || y > getLinearHeight() - screenHeight) {
						loadPara(LOAD_FROM_NORMAL, false, null);
					}
				}

				// Here y is a delta, so any upward scrollBy wakes the loader.
				@Override
				public void scrollBy(int x, int y) {
					super.scrollBy(x, y);
					if (y < 0 || y > getLinearHeight() - screenHeight) {
						loadPara(LOAD_FROM_NORMAL, false, null);
					}
				}

				// Wakes the loader each time the scroll crosses a page boundary of aimY pixels.
				// For example, with aimY 900, moving from t 850 (page 0) to 950 (page 1) triggers
				// a load.
				@Override
				protected void onScrollChanged(int l, int t, int oldl, int oldt) {
					super.onScrollChanged(l, t, oldl, oldt);
					int aimY = 0;
					if (nowBookname.length() > 0) {
						aimY = scrollViewHeight - showbooknameheight;
					} else
						aimY = scrollViewHeight;
					int myT = (int) (t / aimY);
					int myOldt = (int) (oldt / aimY);

					if (myT != myOldt) {
						loadPara(LOAD_FROM_NORMAL, false, null);
					}
				}

				private int getLinearHeight() {
					int h = 0;
					for (int i = 0; i < linear.getChildCount(); i++) {
						ParaView p = (ParaView) linear.getChildAt(i);
						h = h + p.getParaViewHeight();
					}
					return h;
				}

				@Override
				public boolean onTouchEvent(MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_UP) {
					} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
					}
					// A 1500 ms cooldown after each pick; during it every event is dropped.
					if (System.currentTimeMillis() - gestureTime > 1500) {
						if (event.getAction() == MotionEvent.ACTION_MOVE && check(event)) {
							try {
								// Starts only when no animation is running and no load is in
								// progress, at the midpoint of the two fingers.
								if ((aniThread == null || //ani thread repet start
										!aniThread.isAlive()) && (!isdatadownload)
										) {
									int y = checkMulTouch(event);
									pickAni(y);
									gestureTime = System.currentTimeMillis();
								}
							} catch (Exception e) {
							}
						} else if (!mainApp.tabModePage) {
							return super.onTouchEvent(event);
						}
					}
					// Returning false in page mode lets the touch fall through to the activity's
					// onTouchEvent and its gesture detector.
					return false;
				}
			};
			if(IsLight){
				scrollView.setBackgroundColor(Color.parseColor("#EEEEEE"));
				linear.setBackgroundColor(Color.parseColor("#EEEEEE"));
			}
			else{
				scrollView.setBackgroundColor(Color.parseColor("#2E2E2E"));
				linear.setBackgroundColor(Color.parseColor("#2E2E2E"));
			}
			// Applies the height before the scroll view joins the layout, between the two bars.
			setMainCotentHeight();
			outLinearRead.addView(scrollView,1);
			scrollView.addView(linear);
			if (paranum == -1)
				loadPara(LOAD_FROM_NORMAL, true, path);
			else loadParaFromPara(path, paranum);
		}
	}

	/**
	 * Handler created on the UI thread, so every view change made for the loader and animation
	 * threads happens here; cases that a worker waits for end with notifyAll on `linear` or
	 * `scrollView`.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case ADD_BOTTOM: {
					Para para = (Para) msg.obj;
					para.initial();
					ParaView pBottom = (ParaView) linear
							.getChildAt(linear.getChildCount() - 1);
					// A paragraph that is already last is not added twice, but the loader is still
					// released.
					if (pBottom == null ||
							para.paraNum != pBottom.para.paraNum) {// add new one
						ParaView pVBottom = new ParaView(context, para, handler,
								Actotent);
						linear.addView(pVBottom);
					}
					synchronized (linear) {
						linear.notifyAll();
					}
					break;
				}
				case ADD_TOP: {
					Para paratop = (Para) msg.obj;
					paratop.initial();
					ParaView pTop = (ParaView) linear.getChildAt(0);
					// Only prepends to a non-empty list and skips a duplicate; scrolling by the
					// new height keeps the visible text still.
					if (pTop != null && paratop.paraNum != pTop.para.paraNum) {
						ParaView pVTop = new ParaView(context, paratop, handler,
								Actotent);
						linear.addView(pVTop, 0);
						int scorllheight = pVTop.getParaViewHeight();
						scrollView.scrollBy(0, scorllheight);
					}
					synchronized (linear) {
						linear.notifyAll();
					}
					break;
				}
				case REMOVE_TOP: {
					// Keeps at least two views. It removes top views whose bottom is at or above
					// scrollY - storeScreensTop and scrolls back by each removed height. For
					// example, scrollY 5000 and a buffer of 2460 remove views ending at 2540 or
					// higher up.
					while (linear.getChildCount() > 2) {
						if(linear.getChildAt(0).getBottom()<= scrollView.getScrollY() - storeScreensTop){
							ParaView pVTopRemove = (ParaView) linear.getChildAt(0);
							linear.removeViewAt(0);
							scrollView.scrollBy(0, -pVTopRemove.getParaViewHeight());
							pVTopRemove.para.recycleBmp();
							try {
								for (int k = 0; k < pVTopRemove.para.getSentenceTotal(); k++) {
									pVTopRemove.para.sentences.remove(k);
								}
							} catch (Exception e) {
							}
						}
						if (linear.getChildAt(0).getBottom() > scrollView.getScrollY() - storeScreensTop) {
							break;
						}
					}
					synchronized (linear) {
						linear.notifyAll();
					}
					break;
				}
				case REMOVE_BOTTOM: {
					// Keeps at least two views and removes bottom views whose top is at or below
					// scrollY + storeScreensBottom.
					while (linear.getChildCount() > 2) {
						if (linear.getChildAt(linear.getChildCount() - 1).getTop() >= scrollView.getScrollY()
								+ storeScreensBottom) {
							ParaView pLast = (ParaView) linear.getChildAt(linear.getChildCount() - 1);
							linear.removeViewAt(linear.getChildCount() - 1);
							pLast.para.recycleBmp();
							// recycle sentences
							try {
								for (int k = 0; k < pLast.para.getSentenceTotal(); k++) {
									pLast.para.sentences.remove(k);
								}
							} catch (Exception e) {
							}

						}
						if (linear.getChildAt(linear.getChildCount() - 1).getTop() < scrollView.getScrollY()
								+ storeScreensBottom) {
							break;
						}
					}
					synchronized (linear) {
						linear.notifyAll();
					}
					break;
				}
				case RE_FRESH_CN:
					linear.invalidate();
					break;
				// Both gap steps relayout, restore the held row, then release the AniThread
				// waiting on `scrollView`.
				case RE_FRESH_EN01: {
					updateLayout();
					scrollHold();
					synchronized (scrollView) {
						scrollView.notifyAll();
					}
					break;
				}
				case RE_FRESH_EN02: {
					updateLayout();
					scrollHold();
					synchronized (scrollView) {
						scrollView.notifyAll();
					}
					break;
				}
				// Releases the jump-mode loader waiting on `linear`.
				case REMOVE_ALL_VIEWS: {
					linear.removeAllViews();
					synchronized (linear) {
						linear.notifyAll();
					}
					break;
				}
				// Recomputes the bookmark position here and then wakes the loader to fill around
				// where the scroll will end.
				case SMOOTH_SCROLLTO: {
					int scrollTo = scrollToSentencePix(true);
					synchronized (linear) {
						if (scrollTo != -1)
							scrollView.smoothScrollTo(0, scrollTo);
					}
					loadPara(LOAD_FROM_NORMAL, false, null);
					break;
				}
				// A non-zero arg1 replaces yPix before relayout. After an animation reopen the
				// held row is kept; otherwise the view scrolls to the bookmark. Either way the
				// progress dialog is closed.
				case SCROLL_TO: {
					if (msg.arg1 != 0) {
						mainApp.yPix = msg.arg1;
						updateLayout();
					} else
						updateLayout();
					if (!reOpenFromAni)
						scrollTo();
					else {
						scrollHold();
						reOpenFromAni = false;
					}
					if (proBar != null && proBar.isShowing()) {
						proBar.dismiss();
					}
					break;
				}
				case GO_CHANGE_OPEN_BOOK: {
					openBook(nowBookId, -1);
					mainApp.islastSentence=false;
				}
					break;
				// With no open book and a pending bookmark book, it opens that book at the
				// bookmark paragraph and then writes back the ids that openBook's resetStatic
				// cleared. Otherwise it rebuilds the reading layout and scrolls to the selected
				// sentence.
				case GO_CHANGE_BOOKMARK: {
					if (nowBookId == null && mainApp.bookmarkbookid != null && mainApp.bookmarkbookid.length() > 0) {
						nowBookId = mainApp.bookmarkbookid;
						mainApp.bookmarkbookid = null;
						int selectpara = mainApp.bookmarkParaId;
						int selectsentenid = mainApp.bookmarkSentenceId;
						int selectesenR = mainApp.bookmarkSentenceR;
						openBook(nowBookId, selectpara);
						mainApp.islastSentence=false;
						mainApp.bookmarkParaId = selectpara;
						mainApp.bookmarkSentenceId = selectsentenid;
						mainApp.bookmarkSentenceR = selectesenR;
					} else {
						goChangeOpenBook();
						scrollTo();
					}
					break;
				}
				// Mode 1 ends playback and resets the play icon; mode 2 restarts the same clip;
				// mode 0 steps to the next sentence and, in listen mode, shows it.
				case PLAY_COMPLETE: {
					if(mainApp.mode==1){
						rview1.setImageResource(R.drawable.ebook_top01);
					}
					else if(mainApp.mode==2){
						if (musicplay.mediaPlayer != null) {
							musicplay.mediaPlayer.start();
						}
					}
					else if(mainApp.mode==0){
						selNext();
						if (!nowReading && listenMode != null) {
							try {
								listenMode.showNext();
							} catch (Exception e) {
								Log.i("nextsentence", ">>>>>next");
							}
						}
					}
				}
					break;
				// In listen mode, stepping also updates the listen view and plays the new
				// sentence.
				case LISTMODE_NEXT: {
					selNext();
					if (!nowReading) {
						if (listenMode != null)
							listenMode.showNext();
						listenMode.setPlaying(true);
						musicplay.playforSentence(mainApp);
					}
				}
					break;
				case LISTMODE_PREVIOUS: {
					selPrevious();
					if (!nowReading) {
						if (listenMode != null)
							listenMode.showPrevious();
						listenMode.setPlaying(true);
						musicplay.playforSentence(mainApp);
					}
				}
					break;
				case SHOWFRONTCOVERS_END: {
				}
					break;
				case SHOWMAINCONTENT: {
					goChangeOpenBook();
				}
					break;
				case BOOKMARKSCROLL: {
					scrollTo();
					break;
				}
			}
		}

		;
	};

	/**
	 * Returns to the reading root, whose children are [top bar, scroll view, bottom bar], and
	 * swaps in new bars so their icons match the current state.
	 */
	private void goChangeOpenBook() {
		setContentView(outLinearRead);
		scrollView.setLayoutParams(new LinearLayout.LayoutParams(-1, scrollViewHeight-showbooknameheight));
		outLinearRead.removeViewAt(0);
		outLinearRead.addView(topView.getTop(),0);
		outLinearRead.removeViewAt(2);
		outLinearRead.addView(getViewBottom());
	}

	/**
	 * With no sentence selected it selects paragraph 0, sentence 0; if nothing is loaded yet it
	 * shows a toast and stays in reading mode. Entering listen mode sets play mode 1 and places
	 * the listen view between new bars.
	 */
	protected void goChangeListenMode() {
		if (outLinearListenMode != null) {
			// 删除listenMode的全部视图
			outLinearListenMode.removeAllViews();
		}
		if (mainApp.bookmarkSentenceId<0) {
			mainApp.bookmarkSentenceId=0;
			mainApp.bookmarkParaId=0;
			int num = linear.getChildCount();
			if (num <= 0) {
				mainApp.getToast("正在加载数据,请稍后切换界面").show();
				nowReading = true;
				return;
			}
			clearSelSentence();
		}
		mainApp.mode=1;
		outLinearListenMode = getMainContentLinear();
		View listenModeLinear = listenMode.getListenModeView();
		listenMode.SetHandler(handler);
		outLinearListenMode.addView(listenModeLinear,1);
	}

	/**
	 * Top bar holding four buttons; getTop inflates a new bar on each call and rebinds rview1,
	 * rview2, rview5 and rview6, so the fields always point at the latest bar.
	 */
	public class TopView {
		LinearLayout topViewLayout;
		int topViewNum = 4;
		float imageScale = 0.6f;
		boolean IsHidden=false;
		public LinearLayout getTop() {
			LinearLayout topView = (LinearLayout) inflater.inflate(R.layout.ebook_top_read_bar, null);
			topViewLayout = (LinearLayout) topView.findViewById(R.id.ebook_read_baropt);
			int viewWidth=getScreenWidthHeightMin();
			topViewLayout.setLayoutParams(new LinearLayout.LayoutParams(-1, topViewHeight));
			// Each button gets a quarter of the smaller screen side, e.g. 720 / 4 = 180 px.
			LinearLayout.LayoutParams vparam = new LinearLayout.LayoutParams(viewWidth/ topViewNum, -1);
			TextView bookn = (TextView) topView.findViewById(R.id.ebook_read_bookname);
			bookn.setTextColor(IsLight?Color.parseColor("#000000"): Color.parseColor("#b1b1b1"));
			bookn.setBackgroundColor(IsLight?Color.parseColor("#f0f0f0"): Color.parseColor("#222222"));
			rview1 = (ImageButton) topViewLayout.findViewById(R.id.ebook_top_readbar1);
			rview2 = (ImageButton) topViewLayout.findViewById(R.id.ebook_top_readbar2);
			rview5 = (ImageButton) topViewLayout.findViewById(R.id.ebook_top_readbar5);
			rview6 = (ImageButton) topViewLayout.findViewById(R.id.ebook_top_readbar6);

			rview1.setLayoutParams(vparam);
			rview2.setLayoutParams(vparam);
			rview5.setLayoutParams(vparam);
			rview6.setLayoutParams(vparam);
			// Icons show current state: playing, play mode, whether CN is shown, and reading or
			// listen mode.
			if (musicplay.nowPlaying) {
				rview1.setImageResource(R.drawable.ebook_top01_1);
			} else {
				rview1.setImageResource(R.drawable.ebook_top01);
			}
			setPlayMode();
			if (mainApp.alreadyCn) {
				rview5.setImageResource(R.drawable.ebook_top05);
			} else {
				rview5.setImageResource(R.drawable.ebook_top05_01);
			}

			if (!nowReading) {
				rview6.setImageResource(R.drawable.ebook_top06);
			} else {
				rview6.setImageResource(R.drawable.ebook_top06_01);
			}
			rview1.setOnClickListener(new MyOnClickListener(0));
			rview2.setOnClickListener(new MyOnClickListener(1));

			rview5.setOnClickListener(new MyOnClickListener(4));
			rview6.setOnClickListener(new MyOnClickListener(5));
			if (nowBookname.length() > 0) {
				bookn.setText(nowBookname);
			} else {
				bookn.setVisibility(View.GONE);
			}
			return topView;
		}
		/**
		 * Hides or shows only the button row; the book name line is left alone.
		 */
		public void SetHiddenTopView(boolean isHidden){
			if(isHidden)
			{
				if(topViewLayout!=null)
				topViewLayout.setVisibility(View.GONE);
			}
			else{
				if(topViewLayout!=null)
				topViewLayout.setVisibility(View.VISIBLE);
			}
			IsHidden=isHidden;
		}
		public boolean getTopViewState(){
			return IsHidden;
		}
		/**
		 * The index picks the action: 0 play/stop, 1 play mode, 4 Chinese toggle, 5 reading/listen
		 * switch.
		 */
		class MyOnClickListener implements OnClickListener {
			private int i = 0;
			private long clicktime = 0;

			MyOnClickListener(int i) {
				this.i = i;
			}

			@Override
			public void onClick(View v) {
				mainApp.animView(v, context, R.anim.ebook_alpha_action);
				switch (i) {// entry mode
					case 0: {
						// With nothing selected, selNext moves the id from -1 to 0 so there is a
						// sentence to play.
						if (mainApp.bookmarkSentenceId == -1) {
							selNext();// no select sel
						}
						boolean nowPlaying = musicplay.nowPlaying;
						Log.i("bofang:nowPlaying:", nowPlaying + "");
						if (nowPlaying) {// stop
							if (musicplay.mediaPlayer != null) {
								if (musicplay.mediaPlayer.isPlaying()) {
									musicplay.mediaPlayer.stop();
								}
							}
							musicplay.nowPlaying = false;
							rview1.setImageResource(R.drawable.ebook_top01);
						} else {
							rview1.setImageResource(R.drawable.ebook_top01_1);
							musicplay.playforSentence(mainApp);
						}
					}
					break;
					case 1://mode
					{
						isclickstop = true;
						// Cycles the play mode 0 → 1 → 2 → 0.
						mainApp.mode++;
						if(mainApp.mode>2)mainApp.mode=0;
						setPlayMode();
					}
					break;
					case 4: {// cn
						// A 2 s debounce; clicktime is updated only by a click outside the window.
						// A click inside it shows the loading toast only while data is loading.
						if (System.currentTimeMillis() - clicktime > 2000) {
							if (((aniThread == null || //ani thread repet start
									!aniThread.isAlive()) && (!isdatadownload)
									) && nowReading) {
								// The icon is switched to the state being entered, and the
								// animation is picked at one third of the screen height.
								if (mainApp.alreadyCn) {
									rview5.setImageResource(R.drawable.ebook_top05_01);
								} else {
									rview5.setImageResource(R.drawable.ebook_top05);
								}
								pickAni(singlePointPick);
							}
							clicktime = System.currentTimeMillis();
						} else {
							if (isdatadownload) {
								mainApp.getToast(mainApp.getString(R.string.dialogmsg1)).show();
							}
						}
					}
					break;
					case 5: {// switch reading/listen mode
						if (nowReading) {
							nowReading = false;
							goChangeListenMode();
						} else {
							nowReading = true;
							Message m = new Message();
							m.what = GO_CHANGE_BOOKMARK;
							handler.sendMessage(m);
						}
					}
					break;
				}
			}

		}
	}

	/**
	 * Sets the mode button icon for play mode 0, 1 or 2; other values leave it unchanged.
	 */
	public void setPlayMode() {
		switch (mainApp.mode) {
			case 0:
				rview2.setImageResource(R.drawable.ebook_top02);
				break;
			case 1:
				rview2.setImageResource(R.drawable.ebook_top02_01);
				break;
			case 2:
				rview2.setImageResource(R.drawable.ebook_top02_03);
				break;
		}
	}
	public ImageButton rview1;
	public ImageButton rview2;
	public ImageButton rview5;
	public ImageButton rview6;

	/**
	 * Caches the raw display height read by reflection; a failure caches -1, so later calls return
	 * -1 without trying again.
	 */
	private int getRealHeight()
	{
		try{
			if(ScreenRealHeight!=0)
				return ScreenRealHeight;
			WindowManager wm=(WindowManager)getSystemService(Context.WINDOW_SERVICE);
			Display display=wm.getDefaultDisplay();
			Class<?> c=Class.forName("android.view.Display");
			Method method=c.getMethod("getRawHeight");
			ScreenRealHeight=(Integer)method.invoke(display);
			Log.e("ScreenRealHeight",""+ScreenRealHeight);
		}catch (Exception e) {
			ScreenRealHeight = -1;
			ScreenError=e.toString();
		}
		return ScreenRealHeight;
	}
	/**
	 * Reads the status bar dimension by reflection and caches it; on failure it falls back to 38
	 * px.
	 */
	private int getStatusBarHeight(){
		if(StatusHeight!=0)
			return StatusHeight;
		try {
			Class<?> c=Class.forName("com.android.internal.R$dimen");
			Object obj=c.newInstance();
			Field filed=c.getField("status_bar_height");
			int x=Integer.parseInt(filed.get(obj).toString());
			StatusHeight=getResources().getDimensionPixelSize(x);
			Log.e("StatusHeight",""+StatusHeight);
		} catch (Exception e) {
			StatusError=e.toString();
			StatusHeight=38;
		}
		return StatusHeight;
	}
	/**
	 * Clears highlighting in all loaded views and rolls an out-of-range sentence id forward. For
	 * example, a paragraph with sentences 0–4 and id 5 moves to the next paragraph, sentence 0.
	 * Past the last paragraph it wraps to the start when settingcycle is set, else it stays on the
	 * last sentence, and islastSentence is set in both cases. It always returns true.
	 */
	public boolean clearSelSentence() {
		boolean goNext = true;
		for (int i = 0; i < linear.getChildCount(); i++) {
			ParaView p = (ParaView) linear.getChildAt(i);
			p.clearSelSentence();
			if (p.para.paraNum == mainApp.bookmarkParaId
					&& mainApp.bookmarkSentenceId > p.para.getSentenceTotal() - 1) {
				mainApp.bookmarkParaId++;
				if (mainApp.bookmarkParaId == mainApp.wholePara) {
					if (mainApp.settingcycle) {
						mainApp.bookmarkParaId = 0;
						mainApp.bookmarkSentenceId = 0;
					} else {
						mainApp.bookmarkParaId = mainApp.wholePara - 1;
						mainApp.bookmarkSentenceId = p.para
								.getSentenceTotal() - 1;
					}
					mainApp.islastSentence=true;
				} else {
					mainApp.bookmarkSentenceId = 0;
				}
			}
		}
		linear.invalidate();
		return goNext;
	}

	/**
	 * Mirrors clearSelSentence for stepping back: a negative id moves to the last sentence of the
	 * view before it, and stepping back from paragraph 0 gives paragraph 0, sentence 0. It always
	 * returns true.
	 */
	public boolean PRE_clearSelSentence() {
		boolean Previous = true;
		for (int i = 0; i < linear.getChildCount(); i++) {
			ParaView p = (ParaView) linear.getChildAt(i);
			p.clearSelSentence();
			if (p.para.paraNum == mainApp.bookmarkParaId
					&& mainApp.bookmarkSentenceId < 0) {
				mainApp.bookmarkParaId--;
				if (mainApp.bookmarkParaId < 0) {
					mainApp.bookmarkParaId = 0;
					mainApp.bookmarkSentenceId = 0;
				} else {
					int prevIndex = i - 1 < 0 ? 0 : i - 1;
					ParaView prevPara = (ParaView) linear.getChildAt(prevIndex);
					mainApp.bookmarkSentenceId = prevPara
							.para.getSentenceTotal() - 1;
				}

			}
		}
		linear.invalidate();
		return Previous;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
						   float velocityY) {
		int d = 0;
		// Only flings faster than 500 px/s page. A positive velocityY (finger moving down) goes
		// back one page.
		if (velocityY > 500) {
			// up
			d = -1;
		} else if (velocityY < -500) {
			// down
			d = 1;
		}
		if (d != 0) {
			if (scrollView != null) {
				// One page is the viewport minus the book name line and two text rows. For
				// example, 1000 - 30 - 40 = 930 px.
				scrollView.smoothScrollBy(0, (scrollViewHeight - showbooknameheight
						- mainApp.fontHeightEn * 2)
						* d);
			}
		}
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {

	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
							float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {

	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	/**
	 * Advances the selection by one, normalizes it across paragraph ends, then scrolls to it.
	 */
	private void selNext() {
		mainApp.bookmarkSentenceId++;
		if (clearSelSentence()) {
			scrollTo();
		}
		System.gc();
	}

	private void selPrevious() {
		mainApp.bookmarkSentenceId--;
		if (PRE_clearSelSentence()) {
			scrollTo();
		}
	}
	public void searchWord(String word,int x,int y){
		// keep the query popup inside the reading area
		WordY += mainApp.fontHeightEn/2;
		if(WordY+QueryViewH>scrollViewHeight+topViewHeight)
			WordY=scrollViewHeight+topViewHeight-QueryViewH-mainApp.fontHeightEn/2;
		QueryWord(word, linear, WordY);
	}
	/**
	 * Only mobile connections are checked; a null default host leaves mProxy as it was.
	 */
	public void detectProxy() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		if (ni != null && ni.isAvailable() && (ni.getType() == ConnectivityManager.TYPE_MOBILE)) {
			String proxyHost = android.net.Proxy.getDefaultHost();
			int port = android.net.Proxy.getDefaultPort();
			if (proxyHost != null) {
				InetSocketAddress sa = new InetSocketAddress(proxyHost, port);
				mProxy = new Proxy(Proxy.Type.HTTP, sa);
			}
		}
	}
	private String getMac() {
		WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifi.getConnectionInfo();
		String mac = wifiInfo.getMacAddress();
		return mac;
	}
	/**
	 * A cached value of 0 means not computed yet; the error strings keep the last reflection
	 * failure.
	 */
	private int StatusHeight = 0;
	private String StatusError = "";
	private int ScreenRealHeight = 0;
	private String ScreenError = "";
	/**
	 * 1 allows the network lookup when local data has no match.
	 */
	private int querybox = 1;
	private int voice=0;
	private final int SET_BACK = 0;
	/**
	 * Builds the popup once and reuses it afterwards. Each call shows the loading panel at Yend
	 * below `parent`, then on a worker queries local data and, if that is empty and querybox is 1,
	 * the network; the result is applied on the UI thread by QueryState.
	 */
	public void QueryWord(final String str, View view, final int Yend) {
		final View parent = view;
		int baseH=mainApp.dip2px(Actotent, 71);
			if (window == null) {
				view = inflater.inflate(R.layout.rf_web_query_word, null);
				window = new PopupWindow(view, mainApp.screenWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
				webState = (LinearLayout) view.findViewById(R.id.rf_web_query_relalayout);
				webquerytext = (TextView) view.findViewById(R.id.rf_web_query_statetext);
				window_rl = (RelativeLayout) view.findViewById(R.id.rf_web_query_rl);
				window_im = (ImageView) view.findViewById(R.id.rf_web_query_ivw);
				window_addnote = (Button) view.findViewById(R.id.rf_web_query_addnotes);
				window_addnote.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Uses `did` and `work` from the most recent QueryState.
						addNote.AddNote(did,work.getString("name").trim(),
								work.containsKey("desc")?work.getString("desc").trim():"",
								work.containsKey("online")?1:0,
								work.containsKey("voice")?work.getInt("voice"):0);

					}
				});
				window_play = (ImageButton) view.findViewById(R.id.rf_web_query_play);
				window_play.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Clears the pending playback list before queuing this word.
						mainApp.poollist.removeAll(mainApp.poollist);
						AutoPlay();
					}
				});
				window_query = (Button) view.findViewById(R.id.rf_web_query);
				window_query.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Hands the shown word to SearchActivity as a query.
						window.dismiss();
						String temp = window_title.getText() + "";
						Intent intent = new Intent();
						intent.setClass(Actotent, SearchActivity.class);
						intent.putExtra("key", temp);
						intent.putExtra("isQuery", true);
						startActivity(intent);
					}
				});
				window_title = (TextView) view.findViewById(R.id.rf_web_query_title);
				window_desc = (TextView) view.findViewById(R.id.rf_web_query_content);
				window_fromdicts = (TextView) view.findViewById(R.id.rf_web_query_dicts);
				window.setFocusable(false);
				window.setTouchable(true);
				window.setOutsideTouchable(false);
				window_title.setTextColor(getResources().getColorStateList(mainApp.isLight?R.drawable.rf_listview_item_text_title_status:R.drawable.rf_listview_item_text_title_status_dark));
				window_desc.setTextColor(getResources().getColorStateList(mainApp.isLight?R.drawable.rf_no_listview_item_text_info_status:R.drawable.rf_listview_item_text_info_status_dark));
				window_play.setImageResource(mainApp.isLight?R.drawable.rf_presenter_pronsound_status:R.drawable.rf_presenter_pronsound_status_dark);
				window_addnote.setBackgroundResource(mainApp.isLight?R.drawable.rf_item_addnotes:R.drawable.rf_item_addnotes_dark);
				window_query.setBackgroundResource(mainApp.isLight?R.drawable.web_item_query_light:R.drawable.web_item_query_dark);
				window.setBackgroundDrawable(getResources().getDrawable(mainApp.isLight?R.drawable.rf_web_query_light:R.drawable.rf_web_query_dark));
			}
			if (window.isShowing()) {
				window.dismiss();
			}
				int yOffset=baseH+mainApp.dip2px(Actotent, 28);
			webState.setVisibility(View.VISIBLE);
			window_rl.setVisibility(View.GONE);
			window.showAtLocation(parent, Gravity.TOP, 0, Yend);
			new Thread() {
				@Override
				public void run() {
					// Cleared first so AutoPlay does nothing until a new result arrives.
					work = null;
					final BasicBSONObject basicBSONObject = mainApp.getBNData(mainApp.CHECKLOCALDATA,
							new String[]{"key"}, new String[]{str}, new String[]{"skip", "limit", "type"},
							new int[]{0, 1, 1});
					ArrayList<BasicBSONObject> arrayList = (ArrayList<BasicBSONObject>) basicBSONObject.get("list");
					if (arrayList != null) {
						if (arrayList.isEmpty()) {
							if (querybox == 1) {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										webquerytext.setText(mainApp.getString(R.string.webquerynet));
									}
								});
								final BasicBSONObject basicBSONObject1 =
										mainApp.getBNData(mainApp.NETQUERYDATA,
												new String[]{"key"}, new String[]{str}, new String[]{"skip", "limit", "type"},
												new int[]{0, 1, 5});
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										QueryState(basicBSONObject1,str);
									}
								});
							} else {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										QueryState(basicBSONObject,str);
									}
								});
							}
						} else {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									QueryState(basicBSONObject,str);
								}
							});
						}
					}
				}
			}.start();

	}

	/**
	 * Shows the first item of the first result list and records its dictionary id, name and voice
	 * flag. An empty description is replaced by a placeholder, and one trailing newline is cut. A
	 * logo comes from the item's bytes, or is downloaded when the network is up. No usable item
	 * shows the not-found panel. It then swaps the loading panel for the result and plays the word
	 * when getwordplay is 1.
	 */
	private void QueryState(BasicBSONObject basicBSONObject, String key){
		ArrayList<BasicBSONObject> arrayList = (ArrayList<BasicBSONObject>) basicBSONObject.get("list");
		if (arrayList != null && !arrayList.isEmpty()) {
			BasicBSONObject b = arrayList.get(0);
			ArrayList<BasicBSONObject> temp = (ArrayList<BasicBSONObject>) b.get("items");
			if (temp != null && !temp.isEmpty()) {
				did = arrayList.get(0).getString("id");
				didname = arrayList.get(0).getString("name");
				work = temp.get(0);
				voice = b.containsKey("voice")?Integer.parseInt(b.get("voice")+"") : 0;
				window_title.setText(work.getString("name"));
				String desc = work.getString("desc");
				if (TextUtils.isEmpty(desc)) {
					window_desc.setText(getString(R.string.LookupContent));
				} else {
					if (desc.endsWith("\n"))
						desc = desc.substring(0, desc.length() - 1);
					window_desc.setText(desc);
				}
				if (window_fromdicts.getVisibility() == View.GONE)
					window_fromdicts.setVisibility(View.VISIBLE);
				window_fromdicts.setText("来自：" + (didname == null ? "" : didname));
				window_addnote.setVisibility(View.VISIBLE);
				if (voice == 0) {
					window_play.setVisibility(View.INVISIBLE);
				} else {
					window_play.setVisibility(View.VISIBLE);
				}
				if (work.containsField("logo")) {
					byte[] data = (byte[]) work.get("logo");
					Bitmap b1 = mainApp.Bytes2Bimap(data);
					window_im.setImageBitmap(b1);
					window_im.setVisibility(View.VISIBLE);
				} else {
					window_im.setVisibility(View.GONE);
					if (mainApp.isNetworkAvailable(Actotent)) {
						mainApp.HttpDownPicImagev(Actotent, window_im, key);
					}
				}
			}else{
				missWork(key);
			}
		}else{
			missWork(key);
		}

		webState.setVisibility(View.GONE);
		window_rl.setVisibility(View.VISIBLE);
		if (mainApp != null && mainApp.DefaultSetting != null && mainApp.DefaultSetting.containsField("getwordplay")
				&& mainApp.DefaultSetting.getInt("getwordplay") == 1) {
			AutoPlay();
		}
	}

	/**
	 * Not-found state: only the word and a not-found message stay visible.
	 */
	public void missWork(String str) {
		window_addnote.setVisibility(View.GONE);
		window_im.setVisibility(View.GONE);
		window_play.setVisibility(View.INVISIBLE);
		window_title.setText(str);
		window_desc.setText(getString(R.string.notsearch));
		window_fromdicts.setVisibility(View.GONE);
	}

	/**
	 * Skips the request when the pool already holds limitpoolsize entries. The thread object
	 * serves as a task on exepool and removes itself from poollist when it finishes.
	 */
	private void AutoPlay() {
		if (mainApp != null && mainApp.poollist.size() < mainApp.limitpoolsize) {
			Thread t = new Thread() {
				@Override
				public void run() {
					if (work == null) {
						mainApp.poollist.remove(this);
					} else {
						//play work
						mainApp.PlayWord(Actotent,work.getString("name").trim(), did, work.containsKey("voice")?work.getInt("voice"):0);
						mainApp.poollist.remove(this);
					}

				}
			};
			mainApp.poollist.add(t);
			mainApp.exepool.execute(t);
		}
	}

	/**
	 * Rounds to the nearest pixel: 71 dp at density 2.0 gives 142.5, then 142; at 1.5 it gives
	 * 107.
	 */
	public int dip2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}

	public void closePwindow() {
		if (window != null) {
			window.dismiss();
		}
	}
	public ImageButton moreView;
	private EntryStateAdapter stateAdapter;
	/**
	 * Sets the play button icon to playing or stopped.
	 */
	public void setPlayingoutLinearRead(boolean playing) {
		if(playing){
			rview1.setImageResource(R.drawable.ebook_top01_1);
		}
		else
			rview1.setImageResource(R.drawable.ebook_top01);
	}
	public ImageButton addView;
	public ImageButton proView;
	public ImageButton nextView;
	public ImageButton showView;
	public boolean IsLight = true;
	private IcsListPopupWindow pWindow;
	/**
	 * Inflates a new bottom bar on each call and rebinds the button fields; its inner row is as
	 * wide as the smaller screen side.
	 */
	public LinearLayout getViewBottom() {
		LinearLayout bottom = (LinearLayout) inflater.inflate(R.layout.ebook_bottom_bar, null);
		android.widget.LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, bottomViewHeight);
		bottom.setBackgroundResource(IsLight?R.drawable.abs__ab_bottom_light:R.drawable.abs__ab_bottom_dark);
		bottom.setLayoutParams(params);
		LinearLayout bottom1 = (LinearLayout) bottom.findViewById(R.id.ebook_bottom_bar1);
		android.widget.LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(getScreenWidthHeightMin(), bottomViewHeight);
		bottom1.setLayoutParams(params1);
		addView = (ImageButton) bottom1.findViewById(R.id.ebook_add_button);
		proView = (ImageButton) bottom1.findViewById(R.id.ebook_pro_button);
		nextView = (ImageButton) bottom1.findViewById(R.id.ebook_next_button);
		moreView = (ImageButton) bottom1.findViewById(R.id.ebook_more_button);
		showView = (ImageButton)  bottom1.findViewById(R.id.ebook_menu_button);
		moreView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				pWindow.setAnchorView(moreView);
				pWindow.setVerticalOffset(1);
				pWindow.show();
			}
		});
		addView.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				mainApp.getToast("添加笔记").show();
				return false;
			}

		});
		addView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// A note needs a selected sentence; its English and Chinese text are passed on.
				if (mainApp.bookmarkSentenceStringEn != null) {
					addNote.isNotes=true;
					addNote.AddNote(null, mainApp.bookmarkSentenceStringEn,
							mainApp.bookmarkSentenceStringCn);
				} else{
					mainApp.getToast(mainApp.getString(R.string.selectsentence)).show();
				}
			}
		});
		proView.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				mainApp.getToast("上一个").show();
				return false;
			}

		});
		nextView.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				mainApp.getToast("下一个").show();
				return false;
			}

		});
		moreView.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				mainApp.getToast("更多...").show();
				return false;
			}

		});
		showView.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				mainApp.getToast("显示菜单").show();
				return false;
			}

		});
		showView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Hiding the top row gives its height to the reading area and showing it takes the
				// height back; both the reading and the listen views are then resized.
				if (topView != null) {
					if (!topView.getTopViewState()) {
						topView.SetHiddenTopView(true);
						scrollViewHeight+=topViewHeight;
						showView.setImageResource(IsLight ? R.drawable.ebook_openmenu:R.drawable.ebook_openmenu);
					} else {
						topView.SetHiddenTopView(false);
						scrollViewHeight-=topViewHeight;
						showView.setImageResource(IsLight ? R.drawable.ebook_closemenu:R.drawable.ebook_closemenu);
					}
					setMainCotentHeight();
					if(listenMode!=null)
						listenMode.SetMainContentHeight();
				}
			}
		});
		addView.setImageResource(IsLight?R.drawable.rf_entry_addnotes:R.drawable.rf_entry_addnotes_dark);
		proView.setImageResource(IsLight?R.drawable.rf_navigation_previous_tem:R.drawable.rf_navigation_previous_tem_dark);
		showView.setImageResource(IsLight?R.drawable.ebook_closemenu:R.drawable.ebook_closemenu);
		nextView.setImageResource(IsLight?R.drawable.rf_navigation_next_item:R.drawable.rf_navigation_next_item_dark);
		moreView.setImageResource(IsLight?R.drawable.rf_menu_light:R.drawable.rf_menu_dark);
		return bottom;
	}

	/**
	 * Applies scrollViewHeight, minus the book name line when a name is shown.
	 */
	public void setMainCotentHeight() {
		if(nowBookname.length()>0)
			scrollView.setLayoutParams(new LinearLayout.LayoutParams(-1, scrollViewHeight-showbooknameheight));
		else scrollView.setLayoutParams(new LinearLayout.LayoutParams(-1, scrollViewHeight));
	}
	private String entryStateList[] = {"分享","评论","书签管理","加入书签"};

	public void closeMenuWindow() {
		if (pWindow != null) {
			pWindow.dismiss();
		}
	}
	private ButtonDialog Cautiondialog=null;
	/**
	 * Shown unless the nocatution preference is true; confirming with the box checked stores true
	 * so the dialog is not shown again.
	 */
	public void CautionDialog() {
		int titleLight = R.color.TitleLight;
		Log.e("nocatuion",""+mainApp.SystemSetting.getBoolean("nocatution", false));
		if (!mainApp.SystemSetting.getBoolean("nocatution", false)) {
			View view = inflater.inflate(R.layout.rf_systemcaution,null);
			CheckBox box = (CheckBox) view.findViewById(R.id.rf_nocaution_check);
			TextView  text = (TextView) view.findViewById(R.id.rf_nocution_text);
			text.setText(mainApp.getString(R.string.systemcaution));
			box.setTextColor(ReaderMainViewActivity.this.getResources().getColor(mainApp.isLight?R.color.TitleLight:R.color.TitleDark));
			text.setTextColor(ReaderMainViewActivity.this.getResources().getColor(mainApp.isLight?titleLight:R.color.TitleDark));
			box.setText(R.string.notcaution);
			Cautiondialog = new ButtonDialog(ReaderMainViewActivity.this);
			Cautiondialog.setTitle(mainApp.getString(R.string.dialogtitle));
			Cautiondialog.setView(view);
			Cautiondialog.setConfirm(mainApp.getString(R.string.confirm), new OnClickListener() {
				@Override
				public void onClick(View v) {
					Cautiondialog.dismiss();
					Log.e("box.isChecked()",""+box.isChecked());
					if(box.isChecked()){
						mainApp.editor.putBoolean("nocatution",true);
						mainApp.editor.commit();
					}
				}
			});
			Cautiondialog.setCancel(mainApp.getString(R.string.cancel), new OnClickListener() {
				@Override
				public void onClick(View v) {
					Cautiondialog.dismiss();
				}
			});
			Cautiondialog.show();
		}
	}
	/**
	 * Only the first item (share) is handled; it shares the selected English sentence or asks for
	 * a selection.
	 */
	OnItemClickListener popItemClickListener = new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			closeMenuWindow();
			switch (position) {
				case 0:
					if (mainApp.bookmarkSentenceStringEn != null) {
						UMSnsService.share(ReaderMainViewActivity.this, mainApp.bookmarkSentenceStringEn, null);
					} else
						mainApp.getToast(mainApp.getString(R.string.selectforshare)).show();
					break;
			}

		}
	};

}
