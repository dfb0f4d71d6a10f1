/*
 * Drives a paged dictionary browser: a ViewPager whose first tab walks a tree of categories and
 * whose other tabs come from a tab list fetched from the server. All network work is handed to
 * DictThread instances, and results come back as Messages to the one handler, where the what code
 * picks the step; request codes and reply codes share that switch. The first tab keeps a stack of
 * id and desc parents: an empty stack shows the category image grid, a non-empty one shows the
 * child list of the top entry. Paging state lives in the first tab's bean, is advanced by
 * initDictList and is used by the scroll listener and message 6. customBack lets the host pop one
 * level of that stack.
 */
package com.altavel.mwdao.tools;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.mobclick.android.MobclickAgent;
import com.viewpagerindicator.TitlePageIndicator;
import com.altavel.mwdao.R;
import com.altavel.mwdao.bean.CloudDictBean;
import com.altavel.mwdao.common.RemwordApp;
import com.altavel.mwdao.tools.adapter.CloudDictAdapter;
import com.altavel.mwdao.tools.adapter.DictPagerAdapter;
import com.altavel.mwdao.tools.customWidget.CloudDictOnItemClickListener;
import com.altavel.mwdao.tools.thread.DictThread;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;

import org.bson.BasicBSONObject;

/**
 * Serves as the image callback for the category grid: loadSortLogo passes this to loadImageAysnc,
 * and imageLoaded looks up viewMap by the id it receives, which structCloudSort keyed by each
 * item's id.
 */
public class CloudDicts implements LoadImageAysnc.ImageCallBack {
	private final String TAG = "CloudDicts";
	private RemwordApp mainApp;
	private Activity context;
	private View rootView;
	private DictThread mThread = null;
	private final String category = "资料分类";
	/**
	 * Zero means the next page given to initDictList replaces the first tab's list instead of
	 * being appended; replies 1002 and 1042 set it back to zero.
	 */
	private int firstLoad = 0;
	private ArrayList<CloudDictBean> pagerList;
	private ViewPager mPager;
	private TitlePageIndicator mIndicator;
	private ArrayList<String> titles;
	/**
	 * A value of 0 adds a 60-pixel bottom margin to the category grid and drops tabs whose entry
	 * has login 1; set from the constructor argument before initViews runs.
	 */
	private int contextType = 1;
	private ProgressBar mainBar = null;
	private LayoutInflater inflater;
	/**
	 * Maps each grid category id to its ImageView, so a logo that finishes loading later lands on
	 * the right view.
	 */
	private HashMap<String, ImageView> viewMap = null;
	private ScrollView sort_clouddict_layout = null;
	private ImageView cloud_task_view = null;
	/**
	 * Root categories as last received; grid image tags are 1-based indexes into it, and
	 * loadSortLogo compares against its size to spot the last item.
	 */
	private ArrayList<BasicBSONObject> sortList = null;
	private TextView dictEntryDesc;
	private LinearLayout custom_image_layout = null;
	private LinearLayout wifior3g_layout = null;
	private ImageButton reget_clouddict_info = null, wifi3g_settings = null;
	/**
	 * Screen width in pixels; every size helper scales by it, so it must be set before any of them
	 * runs.
	 */
	private int widthPX = 0;
	/**
	 * Description from message 8, shown as the header text when the task image is tapped.
	 */
	private String task_desc = null;
	// The single category that the root holds, listed at the root with an empty stack.
	private String rootSortId = null;
	/**
	 * Guards the retry button against repeat taps: cleared on a tap, set again when reply 1041 or
	 * an error message arrives.
	 */
	private boolean isRegetData = true;
	public LoadImageAysnc loadImageAysnc = null;
	/**
	 * Built on the thread that creates this object, so construction has to happen on a thread with
	 * a Looper (the UI thread), and every view update below runs there.
	 */
	public Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (!Thread.currentThread().isInterrupted()) {
				switch (msg.what) {
				// Loads the children of the stack's top entry, or the root categories with a null
				// parent when the stack is empty; unlike the other requests this one runs on the
				// app's shared pool and is recorded in poollist.
				case 1:
					try {
						pagerList.get(0).bar.setVisibility(View.VISIBLE);
					} catch (IndexOutOfBoundsException e) {
						Message temp = handler.obtainMessage();
						temp.what = 0;
						temp.arg2 = -10;// 服务器连接异常
						temp.sendToTarget();
					}
					mThread = new DictThread(mainApp, handler);

					String parent = null;
					if (!pagerList.get(0).stack.isEmpty()) {
						parent = pagerList.get(0).stack.peek().getString("id");
						String desc = pagerList.get(0).stack.peek().getString(
								"desc");
						setDictDesc(desc);
					}
					mThread.data.append("parent", parent);
					mThread.data.append("limit", pagerList.get(0).limit);
					mThread.dictAction = 4;
					mainApp.poollist.add(mThread);
					mainApp.exepool.execute(mThread);
					MobclickAgent.onEvent(context, mainApp.umuserclassic);
					break;
				// Requests the tab list, whose reply is handled under 1041.
				case 2:
					mainApp.mainLog(Log.WARN, TAG, "send message to 1041");
					mainBar.setVisibility(View.VISIBLE);
					mThread = new DictThread(mainApp, handler);

					mThread.dictAction = 1041;
					mThread.start();
					break;
				// Reloads one extra tab: arg2 is its position, sent with its type so case 1042 can
				// put the reply back on the same page.
				case 3:
					try {
						pagerList.get(msg.arg2).bar.setVisibility(View.VISIBLE);
					} catch (IndexOutOfBoundsException e) {
						Message temp = handler.obtainMessage();
						temp.what = 0;
						temp.arg2 = -10;// 服务器连接异常
						temp.sendToTarget();
					}
					mThread = new DictThread(mainApp, handler);
					mThread.dictAction = 1042;
					mThread.data.append("type",
							pagerList.get(msg.arg2).type);
					mThread.data.append("position", msg.arg2);
					mThread.start();
					break;
				case 6:
					try {
						pagerList.get(0).bar.setVisibility(View.VISIBLE);
					} catch (IndexOutOfBoundsException e) {
						Message temp = handler.obtainMessage();
						temp.what = 0;
						temp.arg2 = -10;// 服务器连接异常
						temp.sendToTarget();
					}
					mThread = new DictThread(mainApp, handler);
					mThread.dictAction = 5;
					// With an empty stack the next page is that of the root's single category
					// (kept by -6); with none kept nothing is sent, so the bar just shown stays.
					String id = rootSortId, desc = null;
					if (!pagerList.get(0).stack.isEmpty()) {
						id = pagerList.get(0).stack.peek().getString("id");
						desc = pagerList.get(0).stack.peek().getString("desc");
						setDictDesc(desc);
						// An arg1 of -6 marks an entry pushed only to be read here: it is popped
						// at once, leaving the stack as before, and its id becomes the root's
						// single category for later pages.
						if (msg.arg1 == -6) {
							pagerList.get(0).stack.pop();
							rootSortId = id;
						}
					}
					if (id != null) {
						mThread.data.append("parent", id);
						mThread.data.append("limit", pagerList.get(0).limit);
						mThread.data.append("skip", pagerList.get(0).skip);

						mThread.start();
					}

					break;
				// Requests list 1050 for the type in arg1: 1 at start-up, 2 when the task image is
				// tapped; the header text follows the stack top.
				case 7:
					pagerList.get(0).bar.setVisibility(View.VISIBLE);
					if (!pagerList.get(0).stack.isEmpty()) {
						pagerList.get(0).stack.peek().getString("id");
						String desc1 = pagerList.get(0).stack.peek().getString("desc");
						setDictDesc(desc1);
					}
					int parentType = msg.arg1;

					mThread = new DictThread(mainApp, handler);
					mThread.dictAction = 1050;

					mThread.data.append("type", parentType);
					mThread.start();
					break;
				case 8:
					pagerList.get(0).bar.setVisibility(View.GONE);
					// Only arg1 1 with a payload updates the task image; a logo URL shorter than
					// two characters leaves it as it is, and one the app cannot return as a bitmap
					// hides it.
					if (null != msg.obj && msg.arg1 == 1) {
						BasicBSONObject task_info = (BasicBSONObject) msg.obj;
						String img_url = task_info.getString("logo");
						task_desc = task_info.getString("desc");

						if (img_url != null && img_url.length() >= 2) {
							Bitmap bitmap;
							if ((bitmap = mainApp.getBitmap("" + img_url, -1)) != null) {
								cloud_task_view.setVisibility(View.VISIBLE);
								cloud_task_view.setImageBitmap(bitmap);
							} else {
								cloud_task_view.setVisibility(View.GONE);
							}
						}
					}
					break;
				// Pushes a copy holding only id and desc, the shape that cases 1 and 6 read from
				// the stack, then reloads through message 1.
				case 10:
					BasicBSONObject item = (BasicBSONObject) msg.obj;
					BasicBSONObject object = new BasicBSONObject();
					object.append("id", item.getString("id"));
					object.append("desc", item.getString("desc"));
					pagerList.get(0).stack.push(object);

					handler.sendEmptyMessage(1);
					break;
				// Reply to a child listing: with an empty stack the items are root categories and
				// become the image grid; otherwise they replace the list. Paging is switched off
				// and firstLoad reset, so a later page from initDictList starts a fresh list.
				case 1002:
					try {
						pagerList.get(0).isCanDwonLoad = false;
						firstLoad = 0;
						if (null != msg.obj) {
							if (pagerList.get(0).stack.isEmpty()) {

								sortList = (ArrayList<BasicBSONObject>) msg.obj;
								mainApp.mainLog(Log.WARN, TAG,
										"sortList:---->size:  "
												+ sortList.size());
								structCloudSort(sortList);
								sort_clouddict_layout.setVisibility(View.VISIBLE);
								pagerList.get(0).listView.setVisibility(View.GONE);
							} else {
								sort_clouddict_layout.setVisibility(View.GONE);
								pagerList.get(0).listView.setVisibility(View.VISIBLE);
								pagerList.get(0).list.removeAll(pagerList.get(0).list);
								pagerList.get(0).list.addAll((ArrayList<BasicBSONObject>) msg.obj);
								pagerList.get(0).adapter.notifyDataSetChanged();

							}
							wifior3g_layout.setVisibility(View.GONE);
							pagerList.get(0).bar.setVisibility(View.GONE);
						}

					} catch (IndexOutOfBoundsException e) {
						Message temp = handler.obtainMessage();
						temp.what = 0;
						temp.arg2 = -10;// 服务器连接异常
						temp.sendToTarget();
					}

					break;
				// A page of entries for the first tab; initDictList decides whether it replaces or
				// extends the list and whether more pages may be requested.
				case 1008:
					try {
						if (null != msg.obj) {
							sort_clouddict_layout.setVisibility(View.GONE);
							pagerList.get(0).listView.setVisibility(View.VISIBLE);
							if (null != pagerList.get(0)) {
								initDictList((ArrayList<BasicBSONObject>) msg.obj);
								msg.obj = null;
								pagerList.get(0).bar.setVisibility(View.GONE);
							}
						}
					} catch (IndexOutOfBoundsException e) {
						Message temp = handler.obtainMessage();
						temp.what = 0;
						temp.arg2 = -10;// 服务器连接异常
						temp.sendToTarget();
					}

					break;
				// Tab definitions: a null payload shows the network-settings panel in place of the
				// grid. Either way initNewDictList adds a tab per entry and initIndicator binds a
				// new adapter to the pager.
				case 1041:
					mainApp.mainLog(Log.WARN, TAG, "get data to 1041");
					mainBar.setVisibility(View.GONE);
					custom_image_layout.removeAllViews();
					isRegetData = true;
					if (null == msg.obj) {
						wifior3g_layout.setVisibility(View.VISIBLE);
						sort_clouddict_layout.setVisibility(View.GONE);
					} else {
						wifior3g_layout.setVisibility(View.GONE);
						sort_clouddict_layout.setVisibility(View.VISIBLE);
					}

					BasicBSONObject obj = initNewDictList((ArrayList<BasicBSONObject>) msg.obj);
					initIndicator(obj);
					break;

				// Replaces the list of the tab at arg2 and hides its bar; paging for the first tab
				// is turned off here as well.
				case 1042:
					try {
						pagerList.get(0).isCanDwonLoad = false;
						firstLoad = 0;
						if (null != msg.obj) {
							int position = msg.arg2;
							pagerList.get(position).list.removeAll(pagerList.get(position).list);
							pagerList.get(position).list.addAll((ArrayList<BasicBSONObject>) msg.obj);
							pagerList.get(position).adapter.notifyDataSetChanged();
							pagerList.get(position).bar.setVisibility(View.GONE);
						}

					} catch (IndexOutOfBoundsException e) {
						Message temp = handler.obtainMessage();
						temp.what = 0;
						temp.arg2 = -10;// 服务器连接异常
						temp.sendToTarget();
					}

					break;
				case -1:
					// arg2 -2 is a network failure: a toast, and for 1041 the list is hidden and
					// an empty 1041 is posted so the settings panel shows; arg2 -10 closes the
					// activity. arg1 then picks what to undo: -1 hides the first tab's bar (and
					// with arg2 1 the task image), and 1, 2, 4 clear the flag of tabs 1, 2, 3.
					if (msg != null && msg.arg2 == -2) {
						DisplayToast(context.getResources().getString(
								R.string.intenetFalse));
						if (msg.arg1 == 1041 || msg.arg1 == 1002) {
							if (msg.arg1 == 1041) {
								pagerList.get(0).listView.setVisibility(View.GONE);
								handler.sendEmptyMessage(1041);
							}
							pagerList.get(0).bar.setVisibility(View.GONE);
						}
						try {
							mainBar.setVisibility(View.GONE);
							// arg1 is used here as a tab index; a value past the tab count is
							// caught and only logged.
							pagerList.get(msg.arg1).bar.setVisibility(View.GONE);
						} catch (IndexOutOfBoundsException e) {
							mainApp.mainLog(Log.WARN, TAG, "数组下表越界");
						}

					} else if (msg.arg2 == -10) {// 服务器连接异常

						context.finish();
						mainApp.mainLog(Log.WARN, TAG, "服务器连接异常");
					}
					if (msg.arg1 == -1) {
						pagerList.get(0).bar.setVisibility(View.GONE);
						if (msg.arg2 == 1) {
							cloud_task_view.setVisibility(View.GONE);
						}
					}
					if (msg.arg1 == 1) {
						pagerList.get(1).flag = false;
					} else if (msg.arg1 == 2) {
						pagerList.get(2).flag = false;
					} else if (msg.arg1 == 4) {
						pagerList.get(3).flag = false;
					}
					isRegetData = true;
					break;
				// Pushes the given entry and asks for its first page through message 6, tagged -6
				// so that step pops it again.
				case -6:
					pagerList.get(0).stack.push((BasicBSONObject) msg.obj);
					Message temp = handler.obtainMessage();
					temp.what = 6;
					temp.arg1 = -6;
					temp.sendToTarget();
					break;
				default:
					break;
				}

			}

		}
	};

	/**
	 * Builds the first tab and queues its start-up requests; with a null view nothing is set up,
	 * and customBack later reports false.
	 */
	public CloudDicts(RemwordApp app, Activity context, View view, int type) {
		this.mainApp = app;
		this.context = context;
		this.inflater= context.getLayoutInflater();
		this.rootView = view;
		if (this.rootView != null) {
			mainBar = (ProgressBar) this.rootView.findViewById(com.altavel.mwdao.R.id.rf_cloud_dict_progressbar);

			mainBar.setVisibility(View.GONE);
			contextType = type;
			initViews();
		}
	}

	private void initViews() {
		// This must come first, because getInstance sizes the task image from widthPX. Message 7
		// is queued before 2, so the task request goes out before the tab list request.
		getCustomImgHeight();
		pagerList = new ArrayList<CloudDictBean>();
		titles = new ArrayList<String>();

		getInstance(category);
		Message temp = handler.obtainMessage();
		temp.what = 7;
		temp.arg1 = 1;
		temp.sendToTarget();
		handler.sendEmptyMessage(2);
	}

	/**
	 * Builds the first tab, which also owns the shared widgets the handler uses: description
	 * header, category grid, task image, retry and settings buttons. It creates viewMap and the
	 * image loader too, so it must run before structCloudSort. With defaultShow -1 initIndicator
	 * never selects it by that rule, though index 0 stays the fallback.
	 */
	private void getInstance(String title) {
		CloudDictBean item = new CloudDictBean();
		LinearLayout entryHeadView = (LinearLayout) inflater.inflate(
				R.layout.rf_dictentry_desc_headview, null);

		dictEntryDesc = (TextView) entryHeadView
				.findViewById(R.id.rf_dictentry_desc);
		dictEntryDesc.setOnClickListener(imageOnclick);

		sortList = new ArrayList<BasicBSONObject>();
		item.list = new ArrayList<BasicBSONObject>();
		item.view = (RelativeLayout) inflater.inflate(
						R.layout.rf_clouddict_sort_layout, null);
		item.bar = (ProgressBar) item.view
				.findViewById(R.id.rf_cloud_dict_progressbar);

		item.listView = (ListView) item.view
				.findViewById(com.altavel.mwdao.R.id.rf_cloud_dict_sort_top_list);
		// The header sits above the rows, so positions reported to the item click listener include
		// it; its own click listener is cleared while the text view inside keeps imageOnclick.
		item.listView.addHeaderView(entryHeadView);
		entryHeadView.setOnClickListener(null);
		item.adapter = new CloudDictAdapter(item.list,context, inflater,item.listView,mainApp);
		item.listView.setAdapter(item.adapter);
		item.listView
				.setOnItemClickListener(new CloudDictOnItemClickListener(
						context, item.list, handler, 0));
		item.listView.setOnScrollListener(onScrollListener);
		item.flag = false;
		item.title = title;
		item.defaultShow=-1;
		item.type = -1;
		item.login = 0;

		viewMap = new HashMap<String, ImageView>();
		loadImageAysnc = new LoadImageAysnc(mainApp);

		sort_clouddict_layout = (ScrollView) item.view
				.findViewById(R.id.rf_sort_clouddict_layout);
		cloud_task_view = (ImageView) item.view
				.findViewById(R.id.rf_cloud_task_img);
		cloud_task_view.setImageDrawable(mainApp.getResources().getDrawable(
				R.drawable.rf_cloud_sort_state));
		// At 480 by 100 the image keeps that ratio at full width: on a 720-pixel screen its height
		// is 720 * 100 / 480 = 150.
		customTaskIamgePrams(cloud_task_view, 480, 100, 3);
		cloud_task_view.setOnClickListener(imageOnclick);
		custom_image_layout = (LinearLayout) item.view
				.findViewById(R.id.rf_custom_image_layout);
		if (contextType == 0) {
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.FILL_PARENT,
					RelativeLayout.LayoutParams.FILL_PARENT);
			params.bottomMargin = 60;
			sort_clouddict_layout.setLayoutParams(params);
		}

		wifior3g_layout = (LinearLayout) item.view
				.findViewById(R.id.rf_no_wifior3g_layout);
		reget_clouddict_info = (ImageButton) item.view
				.findViewById(R.id.rf_reget_clouddict_info);
		reget_clouddict_info.setOnClickListener(imageOnclick);
		wifi3g_settings = (ImageButton) item.view
				.findViewById(R.id.rf_wifi3g_settings);
		wifi3g_settings.setOnClickListener(imageOnclick);

		pagerList.add(item);
		titles.add(title);
	}

	/**
	 * Adds one tab from a server entry with keys login, default, para and name; with contextType 0
	 * an entry with login 1 is skipped, so tab indexes can differ from positions in the server
	 * list.
	 */
	private void getInstance(BasicBSONObject regular_list) {
		int login = regular_list.getInt("login");
		if (!(login == 1 && contextType == 0)) {
			CloudDictBean item = new CloudDictBean();
			item.list = new ArrayList<BasicBSONObject>();
			item.view = (RelativeLayout) inflater.inflate(
					R.layout.rf_cloud_top_lexicon, null);
			item.bar = (ProgressBar) item.view
					.findViewById(R.id.rf_cloud_dict_progressbar);
			item.listView = (ListView) item.view
					.findViewById(com.altavel.mwdao.R.id.rf_cloud_dict_top_view);
			item.adapter = new CloudDictAdapter(item.list,context, inflater,item.listView,mainApp);
			item.listView.setAdapter(item.adapter);
			item.listView.setOnScrollListener(onScrollListener);
			item.flag = false;
			int defaultShow =regular_list.getInt("default");
			item.defaultShow = defaultShow;
			item.type = regular_list.getInt("para");
			item.listView.setOnItemClickListener(new CloudDictOnItemClickListener(context,item.list, handler, item.type));
			item.title = regular_list.getString("name");
			pagerList.add(item);
			titles.add(item.title);
		}
	}

	/**
	 * Lays out the root categories as rows of images, each item's b value being its share of a
	 * 120-unit row. A new row starts when the running total is 0 or exactly 120: b values 60, 60,
	 * 120, 40, 80 give rows [60 60], [120], [40 80]. A total that passes 120 without landing on it
	 * keeps filling the current row.
	 */
	private void structCloudSort(ArrayList<BasicBSONObject> list) {
		custom_image_layout.removeAllViews();
		LinearLayout temp_layout = null;
		int maxWeight = 0;
		int i = 1;
		for (BasicBSONObject item : list) {
			BasicBSONObject img2att = (BasicBSONObject) item.get("img2att");
			if (img2att == null) {
				// The first item without img2att ends the layout; items after it get no image.
				break;
			}
			int original_width = (int) img2att.getInt("w");// 原图宽
			int original_height = (int) img2att.getInt("h");// 原图高
			int max_width = (int) img2att.getInt("b");
			int margin = (int) img2att.getInt("m");
			String parent = item.getString("id");
			ImageView image = new ImageView(context);
			image.setImageDrawable(mainApp.getResources()
					.getDrawable(R.drawable.rf_cloud_sort_state));
			loadSortLogo(item, image, i);
			// Tag i counts from 1 and is read back in imageOnclick as sortList index i - 1.
			image.setTag(i);
			viewMap.put(parent, image);
			image.setOnClickListener(imageOnclick);
			customImageViewParams(image, original_width, original_height,
					max_width, margin);
			if (maxWeight == 120 || maxWeight == 0) {
				maxWeight = 0;
				temp_layout = new LinearLayout(context);
				customLayoutParams(temp_layout, margin);
				temp_layout.addView(image);
				custom_image_layout.addView(temp_layout);
			} else {
				temp_layout.addView(image);
			}
			maxWeight += max_width;
			i++;
		}
		mainApp.mainLog(Log.WARN, TAG, "custom_image_layout:---->size:  "+ custom_image_layout.getChildCount());
		// An empty grid clears the first tab's flag.
		if (custom_image_layout.getChildCount() < 1) {
			pagerList.get(0).flag = false;
		}
	}

	/**
	 * Sizes an image from its original w and h: b 120 spans the row at height widthPX * h / w;
	 * otherwise width is widthPX * b / 120 and height scales alike. With widthPX 720, b 60, w 300,
	 * h 200 this gives 360 by 240. A width of 0 is taken as 1 to avoid dividing by zero.
	 */
	private void customImageViewParams(ImageView image, int width, int height,
			int max_width, int margin) {
		LinearLayout.LayoutParams params;
		if (width == 0) {
			width = 1;
		}
		if (max_width == 120) {
			params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT, widthPX * height
							/ width);
		} else {
			params = new LinearLayout.LayoutParams(widthPX * max_width / 120,
					widthPX * max_width * height / (width * 120));
		}
		params.setMargins(margin, margin, margin, margin);
		image.setLayoutParams(params);
		image.setScaleType(ImageView.ScaleType.FIT_XY);
	}

	private void customTaskIamgePrams(ImageView image, int width, int height,
			int margin) {
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT, widthPX * height
						/ width);
		params.setMargins(0, margin, 0, margin);
		image.setLayoutParams(params);
		image.setScaleType(ImageView.ScaleType.FIT_XY);
	}

	private void customLayoutParams(LinearLayout layout, int margin) {
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		// Negative side margins pull the row out by the images' own margin, so the outer images
		// line up with the row's edges.
		params.setMargins(-margin, 0, -margin, 0);
		layout.setLayoutParams(params);
		layout.setOrientation(LinearLayout.HORIZONTAL);
	}

	/**
	 * Uses the loader's drawable when it returns one at once; otherwise sets a placeholder by
	 * position (first item, last item of sortList, or any other) until imageLoaded replaces it.
	 */
	private void loadSortLogo(BasicBSONObject temp, ImageView image, int i) {
		String id = temp.getString("id");
		String desc = temp.getString("name");
		String url = temp.getString("img2");
		String checksum = temp.getString("img2_md5");
		SoftReference<Drawable> bd = loadImageAysnc.loadImage(desc, id, url,
				checksum, this);
		if (bd == null) {
			if (i == 1) {
				image.setBackgroundDrawable(mainApp.getResources()
						.getDrawable(R.drawable.rf_cloudsort_top_bg));
			} else if (i == sortList.size()) {
				image.setBackgroundDrawable(mainApp.getResources()
						.getDrawable(R.drawable.rf_cloudsort_top_center));
			} else {
				image.setBackgroundDrawable(mainApp.getResources()
						.getDrawable(R.drawable.rf_clouddict_sort_logo_default));
			}
		} else {
			image.setBackgroundDrawable(bd.get());
		}
	}

	/**
	 * A null list yields flag false and index 1, so the indicator is hidden. Each entry adds a
	 * tab; append overwrites the key, so index ends as the default of the last entry, and an empty
	 * list adds neither key.
	 */
	private BasicBSONObject initNewDictList(ArrayList<BasicBSONObject> list) {
		BasicBSONObject obj = new BasicBSONObject();
		if (null == list) {
			obj.append("index", 1);
			obj.append("flag", false);
		} else {
			int size = list.size();
			for (int i = 0; i < size; i++) {
				BasicBSONObject temp = list.get(i);

				obj.append("index", temp.getInt("default"));
				obj.append("flag", true);
				getInstance(temp);
			}

		}
		return obj;
	}

	private void DisplayToast(String str) {
		mainApp.getToast(str).show();
	}

	private void initIndicator(BasicBSONObject index) {
		// The start page is the first tab with defaultShow above 0, else tab 0.
		int current_index = 0;
		for (int i = 0; i < pagerList.size(); i++) {
			if (pagerList.get(i).defaultShow > 0) {
				current_index = i;
				break;
			}
		}
		boolean isShowIndicator = index.getBoolean("flag");
		mPager = (ViewPager) rootView.findViewById(R.id.pager);
		DictPagerAdapter adapter = new DictPagerAdapter(pagerList, titles,
				handler);
		mPager.setAdapter(adapter);
		mIndicator = (TitlePageIndicator) rootView.findViewById(R.id.indicator);
		mIndicator.setViewPager(mPager);
		
		if (!isShowIndicator){
			mIndicator.setVisibility(View.GONE);
		}else{
			mIndicator.setVisibility(View.VISIBLE);
		}
		
		mIndicator.setOnPageChangeListener(pagerListener);
		final float density = context.getResources().getDisplayMetrics().density;
		mIndicator.setBackgroundColor(context.getResources().getColor(R.color.transparent_background1));
		mIndicator.setFooterColor(Color.argb(255, 51, 181, 229));
		// Footer heights are in dp: at density 1.5 the line is 3 pixels and the underline 4.5.
		mIndicator.setFooterLineHeight(2 * density);
		mIndicator.setFooterIndicatorHeight(3 * density);
		mIndicator.setFooterIndicatorStyle(TitlePageIndicator.IndicatorStyle.Underline);
		mIndicator.setTextColor(context.getResources().getColor(mainApp.isLight?
				R.color.TitleLight:R.color.TitleDark));
		mIndicator.setSelectedColor(context.getResources().getColor(mainApp.isLight?
				R.color.SelectListLight:R.color.SelectListDark));
		mIndicator.setSelectedBold(false);
		mainApp.mainLog(Log.WARN, TAG, "current_index = " + current_index
				+ ",   child_count = " + mPager.getChildCount());
		mIndicator.setCurrentItem(current_index);
		mPager.setCurrentItem(current_index);

	}

	/**
	 * Refreshes the adapter of a page as it becomes selected.
	 */
	ViewPager.OnPageChangeListener pagerListener = new ViewPager.OnPageChangeListener() {
        
        @Override
        public void onPageSelected(int arg0) {
                mainApp.mainLog(Log.WARN, TAG, "position: "+arg0);
                pagerList.get(arg0).adapter.notifyDataSetChanged();
        }
        
        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }
        
        @Override
        public void onPageScrollStateChanged(int arg0) {
        }
};


	/**
	 * Appends a page of entries to the first tab and advances the paging offset.
	 * @param list
	 */
	public void initDictList(ArrayList<BasicBSONObject> list) {
		// After a reset the first page replaces the list; pages after it are appended.
		if (firstLoad == 0) {
			pagerList.get(0).list.removeAll(pagerList.get(0).list);
			firstLoad++;
		}
		pagerList.get(0).list.addAll(list);
		pagerList.get(0).adapter.notifyDataSetChanged();

		// A short page ends paging: with limit 20, a page of 20 moves skip from 0 to 20 and allows
		// another request, while a page of 7 stops paging and leaves skip unchanged.
		if (list.size() < pagerList.get(0).limit) {
			pagerList.get(0).isCanDwonLoad = false;
		} else {
			int skip = pagerList.get(0).skip;
			pagerList.get(0).skip = skip + pagerList.get(0).limit;
			pagerList.get(0).isCanDwonLoad = true;
		}
	}

	/**
	 * Shared by the description header, both buttons, the task image and every grid image; a view
	 * not matched by identity is taken as a grid image and must carry an integer tag.
	 */
	View.OnClickListener imageOnclick = new View.OnClickListener() {
		@Override
		public void onClick(View temp) {
			if (temp.equals(dictEntryDesc)) {
				// Expands the collapsed description; setDictDesc collapses it again for the next
				// entry.
				dictEntryDesc.setMaxLines(1000);
				dictEntryDesc.setEllipsize(null);
			} else if (temp.equals(wifi3g_settings)) {
				Intent intent = new Intent(
						android.provider.Settings.ACTION_WIRELESS_SETTINGS);
				context.startActivityForResult(intent, 5);
			} else if (temp.equals(reget_clouddict_info)) {
				if (isRegetData) {
					isRegetData = false;
					// Asks for the tab list and the root listing together; the guard stops more
					// pairs being queued before a reply.
					handler.sendEmptyMessage(2);
					handler.sendEmptyMessage(1);
				}
			} else if (temp.equals(cloud_task_view)) {
				pagerList.get(0).stack.removeAll(pagerList.get(0).stack);
				pagerList.get(0).list.removeAll(pagerList.get(0).list);
				pagerList.get(0).adapter.notifyDataSetChanged();
				sort_clouddict_layout.setVisibility(View.GONE);
				pagerList.get(0).listView.setVisibility(View.VISIBLE);
				// Pushes a pseudo-parent so the header shows task_desc and customBack can pop back
				// to the grid; task_desc + "" turns null into "null", which setDictDesc treats as
				// empty.
				BasicBSONObject parent = new BasicBSONObject();
				parent.append("id", "task_deac");
				parent.append("desc", task_desc + "");
				pagerList.get(0).stack.push(parent);
				Message temp1 = handler.obtainMessage();
				temp1.what = 7;
				temp1.arg1 = 2;
				temp1.sendToTarget();
			} else {
				// Drops any navigation and starts again from the tapped category as the only stack
				// entry, then loads its children through message 1.
				int tag = Integer.parseInt(temp.getTag() + "");
				pagerList.get(0).stack.removeAll(pagerList.get(0).stack);
				pagerList.get(0).list.removeAll(pagerList.get(0).list);
				pagerList.get(0).adapter.notifyDataSetChanged();
				sort_clouddict_layout.setVisibility(View.GONE);
				pagerList.get(0).listView.setVisibility(View.VISIBLE);
				BasicBSONObject parent = new BasicBSONObject();
				parent.append("id", sortList.get(tag - 1).getString("id"));
				parent.append("desc", sortList.get(tag - 1).getString("desc"));
				pagerList.get(0).stack.push(parent);

				handler.sendEmptyMessage(1);
			}
		}
	};

	@Override
	public void imageLoaded(String id, SoftReference<Drawable> imageDrawable) {
		// Ids with no grid view and drawables already reclaimed by the garbage collector are
		// ignored.
		ImageView topWord = viewMap.get(id);

		if (topWord != null) {
			if (imageDrawable != null) {
				if (imageDrawable.get() != null) {
					topWord.setBackgroundDrawable(imageDrawable.get());
				}
			}
		}
	}

	/**
	 * Attached to every tab's list but reads only the first tab's paging flag. Reaching the last
	 * row (the count includes the header) with paging allowed clears the flag first, so further
	 * scroll events send no duplicate request until initDictList allows paging again.
	 */
	private AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			mainApp.mainLog(Log.WARN, TAG, "isDynamic-->: "+ pagerList.get(0).isCanDwonLoad);
			if (pagerList.get(0).isCanDwonLoad) {
				if (view.getLastVisiblePosition() == (view.getCount() - 1)) {
					pagerList.get(0).isCanDwonLoad = false;
					handler.sendEmptyMessage(6);
				}
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {

		}
	};

	/**
	 * Shows the entry description collapsed to three lines, or hides it when empty.
	 * 
	 * @param desc
	 */
	private void setDictDesc(String desc) {
		// The literal text "null", as produced by task_desc + "" in the click handler, is hidden
		// too.
		if (null == desc || desc.trim().length() <= 0 || "null".equals(desc)) {
		
			dictEntryDesc.setVisibility(View.GONE);
		} else {

			dictEntryDesc.setMaxLines(3);
			// valueOf("END") yields TruncateAt.END.
			dictEntryDesc.setEllipsize(TextUtils.TruncateAt.valueOf("END"));
			dictEntryDesc.setText(desc);

			dictEntryDesc.setVisibility(View.VISIBLE);
		}
	}

	private void getCustomImgHeight() {
		DisplayMetrics dm = new DisplayMetrics();
		context.getWindowManager().getDefaultDisplay().getMetrics(dm);
		widthPX = dm.widthPixels;
	}

	/**
	 * Returns true when the back press climbed one level in the first tab's stack, false when the
	 * host should handle it: no pager yet, another tab showing, or an empty stack. Paging is reset
	 * before the reload through message 1.
	 */
	public boolean customBack() {
		boolean ret = true;
		if (mPager == null) {
			ret = false;
		} else {
			if (mPager.getCurrentItem() == 0) {
				pagerList.get(0).isCanDwonLoad = false;
				pagerList.get(0).skip = 0;
				if (!pagerList.get(0).stack.isEmpty()) {
					pagerList.get(0).stack.pop();
					handler.sendEmptyMessage(1);
					ret = true;
				} else {
					ret = false;
				}
			} else {
				ret = false;
			}
		}

		return ret;
	}
}
