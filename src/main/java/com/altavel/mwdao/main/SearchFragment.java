/*
 * Shows search results for the activity's SearchKey, first as a list and then, once an entry is
 * chosen, in an embedded web view. The constructor's type (DICT, NOTE or INFO) decides what kind
 * of content is searched. CreateList builds the adapter once and runs LocalQuery the first time.
 * LocalQuery fetches local data on a worker thread and hands it to the UI thread; DICT and INFO
 * may then fall through to NetQuery when nothing was found. NetQuery merges network results into
 * the shared mList with RemoveDuplicates and, for INFO, moves exact name matches to the top with
 * FilterList. A ViewFlipper switches between the list (child 0) and the web page (child 1), and
 * the activity's menu item is kept in step with which one is shown.
 */
package com.altavel.mwdao.main;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.actionbarsherlock.app.SherlockFragment;
import com.altavel.mwdao.R;
import com.altavel.mwdao.bean.ChildInfo;
import com.altavel.mwdao.common.RemwordApp;
import com.altavel.mwdao.reminterface.OnLoadingCompletedListener;
import com.altavel.mwdao.reminterface.OnWebListener;
import com.altavel.mwdao.tools.HTML5WebView;
import com.altavel.mwdao.tools.adapter.AltavelSearchAdapter;

import java.util.Iterator;

import org.bson.BasicBSONObject;
import org.bson.types.BasicBSONList;

public class SearchFragment extends SherlockFragment implements
		OnWebListener, HTML5WebView.OnBrowseInterface {
	/**
	 * Type codes 1, 2 and 3; each selects the adapter's list layout and the query type codes that
	 * LocalQuery and NetQuery send.
	 */
	public static final int DICT = 1;
	public static final int NOTE = DICT + 1;
	public static final int INFO = NOTE + 1;
	SearchActivity activity;
	String TAG = getClass().getCanonicalName();
	RemwordApp mainApp;
	ListView mListView;
	View NetQueryView;
	Button NetQueryButton;
	AltavelSearchAdapter mAdapter;
	RelativeLayout webLayout;
	HTML5WebView webView;
	ProgressBar bar;
	ViewFlipper mFlipper;
	ProgressBar netQueryBar;
	/**
	 * Details of the entry last opened in the web view, copied from its ChildInfo by the item
	 * click handler or loadDIctWeb; AddNotes and the auto-play thread read them.
	 */
	String desc;
	String dict_id, dict_name, mp3url;
	int online, voice = 0;
	/**
	 * Written by LocalQuery's worker thread and read by the runnable it posts to the UI thread, so
	 * it carries the local result across threads.
	 */
	BasicBSONList templist;
	// 搜索到位置
	int Skip = 0;
	/**
	 * Limit grows by 10 on each NetQuery call and Skip takes its previous value, so after three
	 * calls Skip is 20 and Limit is 30; an ok of -2 brings Limit back down by 10.
	 */
	int Limit = 0;
	/**
	 * Starts at 1 and drops to 0 once a network reply has ok equal to 1; after that the network
	 * button stays hidden and the list footer is removed.
	 */
	int goon = 1;
	/**
	 * Shared result list of groups, each a BSON object with an id and an items list; the adapter
	 * displays it, LocalQuery refills it and NetQuery merges into it.
	 */
	BasicBSONList mList = new BasicBSONList();
	/**
	 * CreateList runs LocalQuery only while this is true; LocalQuery resets it to true when a DICT
	 * search finds nothing, so the following NetQuery behaves as a first load, showing the bar and
	 * opening the first result.
	 */
	boolean firstQuery = true;
	boolean other = false;

	public SearchFragment(int type) {
		this.type = type;
	}

	int type;
	boolean isCreateView;
	View searchView;
	// 数据状态提示
	TextView searchInfo;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = (SearchActivity) getActivity();
		mainApp = activity.mainApp;
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		searchView = inflater.inflate(R.layout.rf_search_fragment, null);
		mFlipper = (ViewFlipper) searchView
				.findViewById(R.id.rf_search_fillper);
		other_Button = (LinearLayout) searchView
				.findViewById(R.id.search_button_other);
		other_Button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				other = true;
				showList();
			}
		});
		net_Button = (LinearLayout) searchView
				.findViewById(R.id.search_button_net);
		// Runs the footer button's click, which checks the network and starts NetQuery, then
		// returns to the list where the results will appear.
		net_Button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				other = true;
				NetQueryButton.performClick();
				showList();
			}
		});
		webLayout = (RelativeLayout) searchView
				.findViewById(R.id.search_weblayout);
		webView = (HTML5WebView) searchView.findViewById(R.id.search_webviwe);
		webView.setOnBrowseInterface(this);
		webView.setOnWebListener(this);
		webView.setOnLoadingCompletedListener(new OnLoadingCompletedListener() {

			public void OnStart() {
			}

			public void OnEnd() {
				// Auto-play runs only when the activity's autoPlay is 1, it holds no mp3url of its
				// own, and fewer than limitpoolsize threads are in poollist. The thread is listed
				// before it is submitted and removes itself when done, which keeps the pool count
				// bounded.
				if (activity.autoPlay == 1 && TextUtils.isEmpty(activity.mp3url)
						&& mainApp.poollist.size() < mainApp.limitpoolsize) {
					Thread t = new Thread() {
						public void run() {
							if (!mainApp.PlayWord(activity, dict_name, dict_id)) {
							}
							mainApp.poollist.remove(this);
						}
					};
					mainApp.poollist.add(t);
					mainApp.exepool.execute(t);
				}
			}
		});
		searchInfo = (TextView) searchView.findViewById(R.id.rf_search_info);
		searchInfo.setTextColor(getResources().getColor(
				activity.mainApp.isLight ? R.color.TitleLight
						: R.color.TitleDark));
		bar = (ProgressBar) searchView
				.findViewById(R.id.rf_cloud_dict_progressbar);
		// For NOTE the progress bar starts hidden when the activity's querybox is 0.
		if (type == NOTE && activity.querybox == 0) {
			bar.setVisibility(View.GONE);
		}
		mListView = (ListView) searchView.findViewById(R.id.search_fragment_list);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// Only rows carrying a ChildInfo tag open an entry. The entry's fields are cached
				// for AddNotes and auto-play, and its row position is stored in activity.num.
				if (arg1.getTag() != null) {
					showWeb();
					ChildInfo childInfo = (ChildInfo) arg1.getTag();
					activity.childInfo = childInfo;
					activity.num = arg2;
					dict_id = childInfo.dict_id;
					dict_name = childInfo.name;
					online = childInfo.online;
					desc = "" + childInfo.desc.getText();
					voice = childInfo.voice;
					mp3url = childInfo.mp3url;
					LoadUrl(childInfo.url, childInfo.mp3url, childInfo.dict_id,
							childInfo.id, childInfo.name);
					activity.isShowMenuItem = true;
					activity.invalidateOptionsMenu();
				}
			}
		});
		NetQueryView = inflater.inflate(R.layout.rf_search_dictionary, null);
		NetQueryButton = (Button) NetQueryView
				.findViewById(R.id.search_initnet_select_button);
		netQueryBar = (ProgressBar) NetQueryView
				.findViewById(R.id.search_initnet_select_Sp);
		NetQueryButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Without a network only a toast is shown; otherwise the button is swapped for the
				// spinner until NetQuery's UI step restores it.
				if (!activity.mainApp.isNetworkAvailable(activity)) {
					activity.mainApp
							.getToast(
									activity.mainApp.getString(R.string.netinfo))
							.show();
				} else {
					NetQueryButton.setVisibility(View.INVISIBLE);
					netQueryBar.setVisibility(View.VISIBLE);
					NetQuery();
				}
			}
		});
		isCreateView = true;
		return searchView;
	}

	/**
	 * Adapter and footer are set up only while mAdapter is null; the footer is added before
	 * setAdapter, as older ListView versions require.
	 */
	void CreateDict() {
		if (mAdapter == null) {
			mListView.addFooterView(NetQueryView);
			mAdapter = new AltavelSearchAdapter(activity, mList,
					activity.addNote, DICT);
			mListView.setAdapter(mAdapter);
		}
		if (firstQuery) {
			LocalQuery();
		}
	}

	/**
	 * Same as CreateDict but without the network footer, so notes get no network query button.
	 */
	void CreateNote() {
		if (mAdapter == null) {
			mAdapter = new AltavelSearchAdapter(activity, mList,
					activity.addNote, NOTE);
			mListView.setAdapter(mAdapter);
		}
		if (firstQuery) {
			LocalQuery();
		}
	}

	void CreateINFO() {
		if (mAdapter == null) {
			mListView.addFooterView(NetQueryView);
			mAdapter = new AltavelSearchAdapter(activity, mList,
					activity.addNote, INFO);
			mListView.setAdapter(mAdapter);
		}
		if (firstQuery) {
			LocalQuery();
		}
	}

	/**
	 * Entry point from the activity. It registers this fragment as the activity's current one,
	 * builds the list for its type, then syncs the menu item with whether the web page is showing.
	 * A repeated call reuses the adapter and only re-queries while firstQuery is true.
	 */
	public void CreateList() {
		activity.fragment = this;
		switch (type) {
		// 创建词典列表
		case DICT:
			CreateDict();
			break;
		// 创建笔记列表
		case NOTE:
			CreateNote();
			break;
		case INFO:
			CreateINFO();
			break;
		}
		// 设置图标
		if (isShowWeb()) {
			activity.isShowMenuItem = true;
			activity.invalidateOptionsMenu();
		} else {
			activity.isShowMenuItem = false;
			activity.invalidateOptionsMenu();
		}
		notifyDataSetChanged();
	}

	public int getDisplayedChild() {
		return mFlipper.getDisplayedChild();
	}

	public boolean isShowWeb() {
		return mFlipper.getDisplayedChild() == 1;
	}

	LinearLayout net_Button, other_Button;

	/**
	 * For DICT the other button is always offered. The network button appears only when the
	 * adapter has at most one row and goon is not 0, that is, a single local hit while more
	 * network results may exist. Other types show neither button.
	 */
	public void showWeb() {
		activity.isShowMenuItem = true;
		activity.invalidateOptionsMenu();
		if (getType() == DICT) {
			if (mAdapter.getCount() > 1) {
				other_Button.setVisibility(View.VISIBLE);
				net_Button.setVisibility(View.GONE);
			} else {
				other_Button.setVisibility(View.VISIBLE);
				if (goon == 0) {
					net_Button.setVisibility(View.GONE);
				} else {
					net_Button.setVisibility(View.VISIBLE);
				}
			}
		} else {
			net_Button.setVisibility(View.GONE);
			other_Button.setVisibility(View.GONE);
		}
		mFlipper.setInAnimation(activity, R.anim.slide_right_in);
		mFlipper.setOutAnimation(activity, R.anim.slide_left_out);
		mFlipper.setDisplayedChild(1);
	}

	public void showList() {
		activity.isShowMenuItem = false;
		activity.invalidateOptionsMenu();
		net_Button.setVisibility(View.GONE);
		other_Button.setVisibility(View.GONE);
		mFlipper.setInAnimation(activity, R.anim.slide_left_in);
		mFlipper.setOutAnimation(activity, R.anim.slide_right_out);
		mFlipper.setDisplayedChild(0);
	}

	/**
	 * The list is made INVISIBLE rather than GONE while loading, so it keeps its layout space.
	 */
	private void showBar(boolean b) {
		if (b) {
			bar.setVisibility(View.VISIBLE);
			mListView.setVisibility(View.INVISIBLE);
		} else {
			bar.setVisibility(View.GONE);
			mListView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Returns the reply directly on the calling thread, so callers run it from worker threads. opt
	 * picks the operation and t the content type code; the activity's SearchKey is sent as key
	 * along with skip and limit. Callers read the list field and, for network calls, ok.
	 */
	BasicBSONObject QueryData(final int opt, final int t, final int skip,
			final int limit) {
		BasicBSONObject localdata = activity.mainApp.getBNData(opt,
				new String[] { "key" }, new String[] { activity.SearchKey },
				new String[] { "skip", "limit", "type" }, new int[] { skip,
						limit, t });
		return localdata;
	}

	/**
	 * Opens the first result without a click by building row 0's view through the adapter, reusing
	 * the list's first child if there is one, to reach its ChildInfo tag. Unlike showWeb it
	 * switches the flipper directly, so no slide animation plays and the DICT buttons keep their
	 * current visibility.
	 */
	void loadDIctWeb() {
		View view = mAdapter.getView(0, mListView.getChildAt(0), null);
		if (view.getTag() != null) {
			mFlipper.setDisplayedChild(1);
			ChildInfo childInfo = (ChildInfo) view.getTag();
			activity.childInfo = childInfo;
			dict_id = childInfo.dict_id;
			dict_name = childInfo.name;
			online = childInfo.online;
			desc = "" + childInfo.desc.getText();
			voice = childInfo.voice;
			mp3url = childInfo.mp3url;
			LoadUrl(childInfo.url, childInfo.mp3url, childInfo.dict_id,
					childInfo.id, childInfo.name);
			activity.isShowMenuItem = true;
			activity.invalidateOptionsMenu();
		}
	}

	/**
	 * Clears the list and shows the bar before the worker starts, so stale rows vanish at once.
	 * The worker uses local type code 4 for DICT, 2 for NOTE and 1 for INFO, each time with skip 0
	 * and limit 1000.
	 */
	public synchronized void LocalQuery() {
		mainApp.mainLog(Log.WARN, TAG, "进入本地搜索");
		showBar(true);
		firstQuery = false;
		mList.clear();
		notifyDataSetChanged();
		Thread runTh = new Thread() {
			@Override
			public void run() {
				switch (type) {
				case DICT:
					BasicBSONObject dict = QueryData(mainApp.CHECKLOCALDATA,
							4, 0, 1000);
					templist = (BasicBSONList) dict.get("list");
					break;
				case NOTE:
					BasicBSONObject note = QueryData(mainApp.CHECKLOCALDATA, 2,
							0, 1000);
					templist = (BasicBSONList) note.get("list");
					break;
				case INFO:
					BasicBSONObject info = QueryData(mainApp.CHECKLOCALDATA, 1,
							0, 1000);
					templist = (BasicBSONList) info.get("list");
					break;
				default:
					break;
				}
					mainApp.mainLog(Log.WARN, TAG, "搜索完毕");
				activity.runOnUiThread(new Runnable() {

					@SuppressWarnings("deprecation")
					@Override
					public void run() {
						mainApp.mainLog(Log.WARN, TAG, "进入刷新");
						// A null or empty local result leaves mList empty.
						if (templist != null && !templist.isEmpty()) {
							mList.addAll(templist);
						}
						notifyDataSetChanged();
						switch (type) {
						case DICT:
							// With at least one local hit the first one is opened in the web view
							// at once, and the other button appears only with two or more hits.
							// With none, firstQuery goes back to true and the network is tried
							// when querybox is 1 and a connection exists.
							if (mAdapter.getCount() > 0) {
								if (mAdapter.getCount() > 1) {
									other_Button.setVisibility(View.VISIBLE);
								} else {
									other_Button.setVisibility(View.GONE);
								}
								loadDIctWeb();
								if (mList.isEmpty()) {
									searchInfo.setVisibility(View.VISIBLE);
								} else {
									searchInfo.setVisibility(View.GONE);
								}
								showBar(false);
							} else {
								firstQuery = true;
								if (activity.querybox == 1
										&& mainApp.isNetworkAvailable(mainApp)) {
									NetQuery();
								} else {
									showBar(false);
								}
							}
							break;
						case NOTE:
							if (mList.isEmpty()) {
								searchInfo.setVisibility(View.VISIBLE);
							} else {
								searchInfo.setVisibility(View.GONE);
							}
							showBar(false);
							break;
						case INFO:
							// INFO falls back to the network the same way but leaves firstQuery
							// false; NetQuery still hides the bar when it finishes.
							if (mAdapter.getCount() > 0) {
								if (mList.isEmpty()) {
									searchInfo.setVisibility(View.VISIBLE);
								} else {
									searchInfo.setVisibility(View.GONE);
								}
								showBar(false);
							} else {
								if (activity.querybox == 1
										&& mainApp.isNetworkAvailable(mainApp)) {
									NetQuery();
								} else {
									showBar(false);
								}
							}
							break;
						default:
							break;
						}
						notifyDataSetChanged();
						activity.mainApp.mainLog(Log.WARN,
								activity.TAG, "搜索笔记完成");
						// Clears the activity's isRunQuery flag only after the list and views are
						// refreshed.
						activity.isRunQuery=false;
					}
				});
			}
		};
		runTh.start();
	}

	@Override
	public void onDestroy() {
		if (mList != null) {
			mList.clear();
		}
		notifyDataSetChanged();
		super.onDestroy();
	}

	/**
	 * Forwards to HTML5WebView.loadUrl with a fixed last argument of 2; callers pass the ChildInfo
	 * id and name as book_id and item_id.
	 */
	public void LoadUrl(String url, String mp3Url, String dict_id,
			String book_id, String item_id) {
		webView.loadUrl(url, mp3Url, dict_id, book_id, item_id, 2);
	}

	/**
	 * Checks only the first item of each group. If its trimmed name equals the trimmed SearchKey,
	 * the item moves into a new group that copies id, topid, tag, name and voice, and these new
	 * groups go to the front of mList. Groups left with no items are dropped. Example: with key
	 * "run", group 3 holding run and running yields a new front group 3 with run, while the old
	 * group 3 keeps running.
	 */
	public synchronized void FilterList(BasicBSONList list) {
		String key = activity.SearchKey;
		BasicBSONList accurate = new BasicBSONList();
		BasicBSONObject temp1;
		BasicBSONList l1;
		BasicBSONObject temp2;
		String name;
		Iterator<Object> terator1 = list.iterator();
		Iterator<Object> terator2;
		while (terator1.hasNext()) {
			temp1 = (BasicBSONObject) terator1.next();
			l1 = (BasicBSONList) temp1.get("items");
			terator2 = l1.iterator();
			if (terator2.hasNext()) {
				temp2 = (BasicBSONObject) terator2.next();
				name = "" + temp2.get("name");
				if (key.trim().equals(name.trim())) {
					BasicBSONObject hashMap = new BasicBSONObject();
					BasicBSONList items = new BasicBSONList();
					items.add(temp2);
					hashMap.put("id", temp1.get("id"));
					hashMap.put("topid", temp1.get("topid"));
					hashMap.put("tag", temp1.get("tag"));
					hashMap.put("name", temp1.get("name"));
					hashMap.put("voice", temp1.get("voice"));
					hashMap.put("items", items);
					accurate.add(hashMap);
					terator2.remove();
				}
			}
			if (l1.isEmpty()) {
				terator1.remove();
			}
		}
		if (!accurate.isEmpty()) {
			mList.addAll(0, accurate);
		}
	}

	/**
	 * Merges list2 into mList by group id. For each matching pair, each mList item removes at most
	 * one list2 item with the same name and desc, and only when desc is non-empty; a missing desc
	 * reads as "null" through the string concatenation, so it still counts. Example: mList group 7
	 * has (a, x); list2 group 7 has (a, x) and (b, y), and group 9 has (c, z). Group 7 ends with a
	 * and b, and group 9 is appended to mList.
	 */
	public void RemoveDuplicates(BasicBSONList list2) {
		BasicBSONObject temp1;
		BasicBSONObject temp2;
		BasicBSONObject hashMap1;
		BasicBSONObject hashMap2;
		BasicBSONList l1;
		BasicBSONList l2;
		String id1;
		String id2;
		Iterator<Object> i2;
		Iterator<Object> i1;
		Iterator<Object> list1terator = mList.iterator();
		Iterator<Object> list2terator;
		while (list1terator.hasNext()) {
			temp1 = (BasicBSONObject) list1terator.next();
			l1 = (BasicBSONList) temp1.get("items");
			id1 = "" + temp1.get("id");
			list2terator = list2.iterator();
			while (list2terator.hasNext()) {
				temp2 = (BasicBSONObject) list2terator.next();
				l2 = (BasicBSONList) temp2.get("items");
				id2 = "" + temp2.get("id");
				if (id1.equals(id2)) {
					i1 = l1.iterator();
					while (i1.hasNext()) {
						i2 = l2.iterator();
						hashMap1 = (BasicBSONObject) i1.next();
						String name1 = "" + hashMap1.get("name");
						String desc1 = "" + hashMap1.get("desc");
						while (i2.hasNext()) {
							hashMap2 = (BasicBSONObject) i2.next();
							String name2 = "" + hashMap2.get("name");
							String desc2 = "" + hashMap2.get("desc");
							if (name1.equals(name2) && desc1.equals(desc2)) {
								if (!"".equals(desc1)&&!"".equals(desc2)) {
									i2.remove();
									break;
								}
							}
						}
					}
				}
				// List2 groups that are empty, or that share the current id and were just merged,
				// are removed here, so only groups with no matching id are left to append.
				if (l2.isEmpty()) {
					list2terator.remove();
				} else {
					if (id1.equals(id2)) {
						l1.addAll(l2);
						list2terator.remove();
					}
				}
			}
		}
		if (list2.size() > 0) {
			mList.addAll(list2);
		}
	}

	/**
	 * Network search for DICT (type code 6) and INFO (type code 1), with skip 0 and limit 1000.
	 * The full bar is shown only on a first load; later calls rely on the footer spinner, and the
	 * footer button's text switches to the query-more string.
	 */
	public synchronized void NetQuery() {
		if (firstQuery) {
			showBar(true);
		}
		NetQueryButton.setText(R.string.querymore);
		Thread net_Th = new Thread() {
			public void run() {
				Skip = Limit;
				Limit += 10;
				BasicBSONObject basicBSONObject = null;
				switch (type) {
				case DICT:
					basicBSONObject = QueryData(mainApp.NETQUERYDATA, 6, 0,
							1000);
					break;
				case INFO:
					basicBSONObject = QueryData(mainApp.NETQUERYDATA, 1, 0,
							1000);
					break;
				default:
					break;
				}
				final BasicBSONList tempList = (BasicBSONList) basicBSONObject
						.get("list");
				// 读取
				int ok = basicBSONObject.getInt("ok");
				// On -2 the counters step back and a system-error toast is posted; getResources()
				// throws IllegalStateException once the fragment is detached, which the catch
				// absorbs.
				if (ok == -2) {
					Skip -= Limit;
					Limit -= 10;
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							try {
								activity.mainApp
										.getToast(
												getResources().getString(
														R.string.systemerror2))
										.show();

							} catch (IllegalStateException e) {
							}
						}
					});

				}
				// An ok of 1 sets goon to 0, which removes the footer and the network button in
				// the UI step.
				if (ok == 1) {
					goon = 0;
				}
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Merging and filtering run here on the UI thread because mList backs the
						// adapter. For DICT on a first load, the first result is then opened in
						// the web view.
						if (tempList != null && !tempList.isEmpty()) {
							RemoveDuplicates(tempList);
							if (getType() == INFO) {
								FilterList(mList);
							}
						}
						if (goon == 0) {
							net_Button.setVisibility(View.GONE);
							removeFooterView();
						}
						NetQueryButton.setVisibility(View.VISIBLE);
						netQueryBar.setVisibility(View.INVISIBLE);
						switch (type) {
						case DICT:
							if (!mList.isEmpty()) {
								if (firstQuery) {
									notifyDataSetChanged();
									loadDIctWeb();
								}
							}
							break;
						case INFO:
							break;
						default:
							break;
						}
						if (mList.isEmpty()) {
							searchInfo.setVisibility(View.VISIBLE);
						} else {
							searchInfo.setVisibility(View.GONE);
						}
						notifyDataSetChanged();
						showBar(false);
						// Cleared last, so later calls count as follow-up pages.
						firstQuery = false;
					}
				});
			}
		};
		net_Th.start();
	}

	/**
	 * Checks the footer count so that a second removal is skipped.
	 */
	public void removeFooterView() {
		if (mListView.getFooterViewsCount() > 0) {
			mListView.removeFooterView(NetQueryView);
		}
	}

	public int getType() {
		return type;
	}

	/**
	 * Does nothing until CreateList has built the adapter.
	 */
	public void notifyDataSetChanged() {
		if (mAdapter != null)
			mAdapter.notifyDataSetChanged();
	}

	public void OnWordListener(String dict_id, String k, boolean isNet) {

	}

	/**
	 * Browse callbacks from HTML5WebView each post their work through runOnUiThread, so the
	 * activity and action bar are touched on the UI thread whichever thread calls them; Prev steps
	 * -1 and Next steps +1.
	 */
	public void Prev() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				activity.GetNextPrevNote(-1);
			}
		});
	}

	public void Next() {
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				activity.GetNextPrevNote(1);
			}
		});
	}

	public void OpenFS() {
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				activity.getSupportActionBar().hide();
			}
		});
	}

	public void CloseFs() {
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				activity.getSupportActionBar().show();
			}
		});
	}

	/**
	 * Adds a note from the cached fields of the entry last opened in the web view.
	 */
	public void AddNotes() {
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				activity.addNote.AddNote(dict_id, dict_name, desc, online,
						voice);
			}
		});
	}

	@Override
	public void OnGoBackListener(String k) {

	}

	@Override
	public void OnRestoreTitle() {

	}

}
