/*
 * Browses a cloud dictionary as a tree of categories and entries, and shows a chosen entry in an
 * HTML5 web view with pronunciation, add-note and auto-play. onCreate pushes a root node onto the
 * stack and sends message 1, which starts a DictThread for the node list. Messages 0, 4 and 5 are
 * never sent by this class; the handler is passed to each DictThread it starts. Message 5 stores
 * the flat node list and message 2 shows the children of the stack top. Message 3 requests a page
 * of entries under parentID using skip and limit, and message 4 appends that page. The index field
 * ties the entry view to the list, and prev/next, auto-play and add-note all read it.
 */
package com.altavel.mwdao.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.mobclick.android.MobclickAgent;
import com.altavel.mwdao.R;
import com.altavel.mwdao.common.RemwordApp;
import com.altavel.mwdao.main.AddNote;
import com.altavel.mwdao.main.RemwordActionbarActivity;
import com.altavel.mwdao.main.SearchActivity;
import com.altavel.mwdao.reminterface.OnLoadingCompletedListener;
import com.altavel.mwdao.reminterface.OnPlayCompletedListener;
import com.altavel.mwdao.reminterface.OnWebListener;
import com.altavel.mwdao.tools.HTML5WebView;
import com.altavel.mwdao.tools.adapter.CloudEntryAdapter;
import com.altavel.mwdao.tools.thread.DictThread;
import com.altavel.mwdao.ui.dialog.ProgressBarDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Stack;

import org.bson.BasicBSONObject;

public class CloudItemDetail extends RemwordActionbarActivity
implements OnPlayCompletedListener, OnLoadingCompletedListener, OnWebListener, HTML5WebView.OnBrowseInterface {
	private final String TAG = CloudItemDetail.class.getSimpleName();
	/** 变色dialog*/
	private ProgressBarDialog dialog;
	private LayoutInflater inflate = null;
	/**app类*/
	private RemwordApp mainApp;
	/**
	 * Lets anonymous listeners and runnables refer to the activity, since "this" inside them is
	 * the inner object.
	 */
	private CloudItemDetail context = this;
	/**展现Item列表*/
	private LinearLayout entryListLayout;
	/**
	 * Flat list of every node from message 5; travelSource filters it by pid to get one level of
	 * the tree.
	 */
	private ArrayList<BasicBSONObject> itemList;
	/**
	 * Replaced in onCreate by the launching intent, so the search click reuses that intent with
	 * only its target class changed.
	 */
	private Intent intent = new Intent(); 
	/**item列表数据*/
	private ArrayList<BasicBSONObject> theList;
	private String dict_id;
	/**
	 * Values above 0 add the voice menu item and allow single-word pronunciation in automaticPlay.
	 */
	private int voice;
	/** 父ID*/
	private String parentID = null;
	/** 数据layout*/
	private ListView browseEntryList;
	/**显示的数据源*/
	private ArrayList<BasicBSONObject> cloudItemListMap = null;
	/**放数据adapter*/
	private CloudEntryAdapter cloudItemAdapter = null;
	/** 搜索功能 */
	private ImageButton entrySearch;
	private View searchView;
	private LinearLayout ItemLayout;
	/**线程类*/
	private DictThread thread;
	/**组装Item的layout*/
	private LinearLayout layout;
	/**
	 * Navigation path of category nodes, each holding pid, name and desc. The root sits at the
	 * bottom, and the top is the level now listed. A size above 1 means back goes up a level
	 * rather than finishing.
	 */
	private Stack<BasicBSONObject> stack = null;
	/**
	 * 动态加载
	 */
	private boolean isDynamic = false;
	/**
	 * loading footer
	 */
	private View loadingFooter;
	private ProgressBar loadingBar;
	/**
	 * Cleared while a page request (message 3) is outstanding and set again by messages 0 and 4;
	 * while it is false, back in list mode does nothing.
	 */
	private boolean flag = true;
	/**
	 * 是否是ITEM模式
	 */
	private boolean isEntry = false;
	/** html5 webview*/
	private HTML5WebView html5WebView;
	/**
	 * Overwritten in onCreate from the bundle and sent with every request.
	 */
	private int opt = 1029;
	/**********自动播放***********/
	private boolean isPlay = false;
	/**
	 * Position in cloudItemListMap of the entry shown in the item view, or -1 when none; the back
	 * key resets it to -1.
	 */
	private int index = -1;
	/**
	 * Offset of the next page; only a full page advances it. With limit 20, two full pages give
	 * skip 40; a page of 7 ends paging and leaves skip unchanged.
	 */
	private int skip = 0;
	private int limit = 20;
	/**
	 * 播放设置
	 */
	private int autoPlay = 1;
	/**
	 * play_count, play_delay and play_switch come from system settings and are passed to PlayWord
	 * only during auto-play.
	 */
	private int play_count;
	private int play_delay;
	private int play_switch;
	private AddNote addnotes;
	private TextView dictEntryDesc = null;
	private Bundle bundle;
	/**
	 * The current entry's mp3url, or an empty string when it has none. Empty means sound goes
	 * through mainApp.PlayWord instead of the web view.
	 */
	private String mp3Url;
	private Thread.UncaughtExceptionHandler previousHandler;
	/**
	 * Tapping the description lifts the line cap and ellipsis; setEntryDesc sets it back to 3
	 * lines whenever the level changes.
	 */
	View.OnClickListener click = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v.equals(entrySearch)) {
				intent.setClass(context, SearchActivity.class);
				startActivity(intent);
			}else if (v.equals(dictEntryDesc)) {
				dictEntryDesc.setMaxLines(1000);
				dictEntryDesc.setEllipsize(null);
			}
		}
	};
	public Handler CloudHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Messages are ignored if the handling thread has been interrupted.
			if (!Thread.currentThread().isInterrupted()) {
				switch (msg.what) {
				// Ends a load without new data: paging is re-armed, the back key is unblocked, and
				// the footer and dialog are hidden.
				case 0:
					isDynamic = true;
					flag = true;
					loadingFooter.setVisibility(View.GONE);
					loadingBar.setVisibility(View.GONE);
					if (dialog.isShowing()) {
						dialog.dismiss();
					}
					break;
				// First request, made once from initwidget; its list comes back as message 5.
				case 1:
					thread = new DictThread(mainApp, CloudHandler);
					thread.dictAction = 19;
					mainApp.mainLog(5, TAG, "case 1-->opt="+opt);
					thread.data.append("opt", opt);
					thread.data.append("type", 1);
					thread.data.append("dict_id", dict_id);
					thread.start();
					break;
				// Goes up one level: the top is popped only when something remains under it. With
				// just the root left, the root is peeked again and its children are re-listed,
				// which is how the first list appears after message 5.
				case 2:
					if (!context.isFinishing()) {
						BasicBSONObject bdm;
						if (!stack.empty() && stack.size() > 1) {
							stack.pop();
							bdm = stack.peek();
						} else {
							bdm = stack.peek();
						}
						getSupportActionBar().setTitle(bdm.getString("name"));
						String desc = bdm.getString("desc");
						setEntryDesc(desc);
						if (cloudItemListMap != null) {
							// Removing the list from itself empties it in place, so the adapter
							// keeps working on the same list object.
							cloudItemListMap.removeAll(cloudItemListMap);
							cloudItemListMap.addAll(travelSource(itemList, bdm.getString("pid")));
						}
						mainApp.mainLog(5, TAG, cloudItemListMap.toString());
						updateList(cloudItemListMap);
						cloudItemAdapter.setDisplay(false);
						cloudItemAdapter.notifyDataSetInvalidated();
						cloudItemAdapter.notifyDataSetChanged();
						if (dialog.isShowing()) {
							dialog.dismiss();
						}
					}
					break;
				// Fetches the next page of entries under parentID, starting at skip.
				case 3:
					if (!context.isFinishing()) {
						flag = false;
						thread = new DictThread(mainApp, CloudHandler);
						thread.dictAction = 19;
						thread.data.append("opt", opt);
						thread.data.append("type", 2);
						thread.data.append("dict_id", dict_id);
						thread.data.append("parentID", parentID);
						thread.data.append("skip",skip);
						thread.data.append("limit",limit);
						thread.start();
					}
					break;
				// Logos are cached and stripped by updateList before the page is appended. A page
				// of exactly limit items (20 by default) means more may follow, so paging stays on
				// and skip moves forward.
				case 4:
					if (!context.isFinishing()) {
						if (cloudItemAdapter == null || msg.obj == null) {
							return;
						}
						theList=(ArrayList<BasicBSONObject>)msg.obj;
						updateList(theList);
						cloudItemListMap.addAll((ArrayList<BasicBSONObject>) msg.obj);
						cloudItemAdapter.setDisplay(true);
						cloudItemAdapter.notifyDataSetChanged();
						if (theList.size()<limit) {
							isDynamic = false;
						}else {
							isDynamic = true;
							skip+=limit;
						}
						flag = true;
						loadingFooter.setVisibility(View.GONE);
						loadingBar.setVisibility(View.GONE);
						if (dialog.isShowing()) {
							dialog.dismiss();
						}
					}
					break;
				// Once the full list is stored, message 2 shows the root's children. The case then
				// falls through to default, which only breaks.
				case 5:
					if (msg.obj != null) {
						itemList=(ArrayList<BasicBSONObject>)msg.obj;
						CloudHandler.sendEmptyMessage(2);
					}
				default:
					break;
				}
			}
		}
	};
	AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
			// Position 0 is the description header, so the index is shifted down by one. A click
			// on the footer gives a position equal to the list size, which the bound check
			// rejects.
			int position = arg2 - 1;
			if (cloudItemListMap.size() > position && position >= 0) {
				// A node without content_url is a category. It is pushed onto the stack and its
				// children are listed from itemList. If it has none locally, entries are fetched
				// from the server, starting again at skip 0.
				if (cloudItemListMap.get(position).get("content_url") == null) {
					parentID = cloudItemListMap.get(position).get("id") + "";
					String desc = cloudItemListMap.get(position).get("desc") + "";
					BasicBSONObject bdm = new BasicBSONObject();
					bdm.append("pid", parentID);
					bdm.append("name", cloudItemListMap.get(position).get("name") + "");
					bdm.append("desc", desc);
					bdm.append("position", position); 
					getSupportActionBar().setTitle(cloudItemListMap.get(position).get("name") + "");
					setEntryDesc(desc);
					
					stack.push(bdm);
					if (cloudItemListMap != null) {
						cloudItemListMap.removeAll(cloudItemListMap);
						cloudItemListMap.addAll(travelSource(itemList, parentID));
						updateList(cloudItemListMap);
						cloudItemAdapter.setDisplay(false);
						cloudItemAdapter.notifyDataSetChanged();
						if (cloudItemListMap.size() == 0) {
							skip = 0;
							dialog.show();
							CloudHandler.sendEmptyMessage(3);
						}
					}
				} else {
					// An entry: switches to the item view, records index for prev/next, and
					// rebuilds the menu through isEntry.
					index = position;
					cloudItemAdapter.notifyDataSetInvalidated();
					cloudItemAdapter.notifyDataSetChanged();
					isEntry = true;
					invalidateOptionsMenu();
					entryListLayout.setVisibility(View.GONE);
					ItemLayout.setVisibility(View.VISIBLE);
					getSupportActionBar().setTitle(""+cloudItemListMap.get(position).get("item_id"));
					mp3Url = cloudItemListMap.get(position).get("mp3url")!= null? cloudItemListMap.get(position).get("mp3url")+"":"";
					mainApp.mainLog(5, TAG, "url:"+cloudItemListMap.get(position).get("content_url"));
					loadurl(html5WebView,cloudItemListMap.get(position).get("content_url").toString());
					// Opening the last loaded entry while more pages exist requests the next page,
					// so "next" can move past it; paging waits for that page, as on a scroll.
					if (index == cloudItemListMap.size() - 1 && isDynamic) {
						isDynamic = false;
						CloudHandler.sendEmptyMessage(3);
					}
				}
			}
		}
	};
	AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// getCount includes the header and footer, so this fires when the footer row is
			// reached. isDynamic is cleared first so further scroll events send no duplicate
			// request until message 0 or 4 re-arms it.
			if (isDynamic && view.getLastVisiblePosition() == view.getCount() - 1) {
				isDynamic = false;
				loadingFooter.setVisibility(View.VISIBLE);
				loadingBar.setVisibility(View.VISIBLE);
				CloudHandler.sendEmptyMessage(3);
			}
		}
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		}
	};
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Menu items exist only in entry mode. Ids match onOptionsItemSelected: 1 up, 2 next, 3
		// add note, 4 voice (only when voice > 0), and 5 whose icon toggles with isPlay.
		// invalidateOptionsMenu calls this again.
		if (isEntry) { 
			menu.add(0, 3, 0, "addnote").setIcon(mainApp.isLight?R.drawable.rf_entry_addnotes:R.drawable.rf_entry_addnotes_dark).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			menu.add(0, 1, 0, "up").setIcon(mainApp.isLight?R.drawable.rf_navigation_previous_tem:R.drawable.rf_navigation_previous_tem_dark).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			if (voice > 0) {
				menu.add(0, 4, 0, "voice").setIcon(mainApp.isLight?R.drawable.rf_presenter_pronsound_status1:R.drawable.rf_presenter_pronsound_status1_dark).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			}
			menu.add(0, 2, 0, "next").setIcon(mainApp.isLight?R.drawable.rf_navigation_next_item:R.drawable.rf_navigation_next_item_dark).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			if (isPlay) {
				menu.add(0, 5, 0, "pauseplay").setIcon(mainApp.isLight?R.drawable.rf_pause:R.drawable.rf_pause_dark).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			} else {
				menu.add(0, 5, 0, "autoplay").setIcon(mainApp.isLight?R.drawable.rf_play:R.drawable.rf_play_dark).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			}
		}
		return true;
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		this.mainApp=(RemwordApp) getApplication();
		// Theme and background are set before super.onCreate so they apply to the created window.
		setTheme(mainApp.THEME);
		getWindow().setBackgroundDrawableResource(mainApp.isLight?R.color.Light:R.color.Dark);
		super.onCreate(savedInstanceState);
		previousHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(new com.altavel.mwdao.catchexception.UncaughtExceptionHandler(this));
		/**注册音量键**/
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		setContentView(R.layout.cloud_dict_item);
		addnotes = new AddNote(context);
		intent = getIntent();
		// The "DictItem" bundle supplies dict_id, voice, opt, dict_name, desc and isimg; later
		// steps rely on it being present.
		bundle = intent.getBundleExtra("DictItem");
		dict_id = bundle.getString("dict_id");
		// updateList builds cached logo file names from this shared field, and onDestroy clears
		// it.
		mainApp.fileDictid = dict_id;
		voice= bundle.getInt("voice");
		opt = bundle.getInt("opt");
		mainApp.mainLog(5, TAG, "opt="+opt);
		stack = new Stack<BasicBSONObject>();
		BasicBSONObject bdm = new BasicBSONObject();
		bdm.append("pid", "TreeDictRootID");
		bdm.append("name", bundle.getString("dict_name"));
		bdm.append("desc", bundle.getString("desc")); 
		// The root node is pushed before any message is handled, so stack.peek always has an
		// element.
		stack.push(bdm);
		initwidget();
		// 友盟自定义事件:浏览一本云词典
		MobclickAgent.onEvent(context, mainApp.umusercbrowsedicts);
	}
	/**
	 * 初始化页面
	 */
	public void initwidget(){
		dialog = new ProgressBarDialog(context);
		dialog.setMessage(getResources().getString(R.string.dialogmsg1));
		dialog.setCancelable(true);
		// Stays up until message 0, 2 or 4 dismisses it.
		dialog.show();
		getSupportActionBar().setLogo(R.drawable.rf_dict_title_bg);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM,ActionBar.DISPLAY_SHOW_CUSTOM);
		inflate = getLayoutInflater();
		searchView = (View)inflate.inflate(R.layout.rf_dict_comment_btn, null);
		entrySearch = (ImageButton)searchView.findViewById(R.id.rf_user_send_commentview);
		getSupportActionBar().setTitle(bundle.getString("dict_name"));
		entrySearch.setImageDrawable(getResources().getDrawable(mainApp.isLight?R.drawable.rf_action_search:R.drawable.rf_action_search_dark));
		ActionBar.LayoutParams lp = new ActionBar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// Clears the horizontal gravity bits and sets RIGHT, so the search button sits at the
		// right end of the action bar.
		lp.gravity = lp.gravity & ~Gravity.HORIZONTAL_GRAVITY_MASK | Gravity.RIGHT;  
		getSupportActionBar().setCustomView(searchView, lp);
		entrySearch.setOnClickListener(click);
		
		LinearLayout deschead = (LinearLayout) getLayoutInflater().inflate(R.layout.rf_dictentry_desc_headview, null);
		dictEntryDesc = (TextView) deschead.findViewById(R.id.rf_dictentry_desc);
		dictEntryDesc.setOnClickListener(click);
		setEntryDesc(bundle.getString("desc"));
		
		loadingFooter = (View) inflate.inflate(R.layout.rf_loading_footer_layout, null);
		loadingBar = (ProgressBar) loadingFooter.findViewById(R.id.rf_loading_progress_bar);
		entryListLayout=(LinearLayout) findViewById(R.id.rf_entrylist_layout);
		/** 展现item数据*/
		browseEntryList = (ListView) findViewById(R.id.browse_entry_list);
		// Header and footer are added before setAdapter, as older ListView versions require.
		browseEntryList.addHeaderView(deschead);
		deschead.setOnClickListener(null);
		browseEntryList.addFooterView(loadingFooter);
		browseEntryList.clearChildFocus(loadingBar);
		browseEntryList.clearChildFocus(loadingFooter);
		loadingFooter.setOnClickListener(click);
		loadingBar.setOnClickListener(click);
		cloudItemListMap = new ArrayList<BasicBSONObject>();
		cloudItemAdapter = new CloudEntryAdapter(cloudItemListMap, context, browseEntryList,mainApp);

		cloudItemAdapter.setIsimg(bundle.getInt("isimg"));
		cloudItemAdapter.setDict_id(dict_id);
		cloudItemAdapter.setCloude(1);
		cloudItemAdapter.setVoice(voice);
		browseEntryList.setAdapter(cloudItemAdapter);
		ItemLayout = (LinearLayout) findViewById(R.id.cloud_item_layout2);
		layout=(LinearLayout) findViewById(R.id.browse_item_detail_content);
		html5WebView = new HTML5WebView(context);
		html5WebView.setOnWebListener(this);
		html5WebView.setPlayOnPlayCompletedListener(this);
		layout.addView(html5WebView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		browseEntryList.setOnScrollListener(onScrollListener);		
		browseEntryList.setOnItemClickListener(onItemClickListener);
		BasicBSONObject bdm =mainApp.GetSystemSetting();
		// Any setting absent from system settings defaults to 0.
		autoPlay = bdm.containsField("auto_play")?bdm.getInt("auto_play"):0;
		play_count = bdm.containsField("play_count")?bdm.getInt("play_count"):0;
		play_delay = bdm.containsField("play_delay")?bdm.getInt("play_delay"):0;
		play_switch = bdm.containsField("play_switch")?bdm.getInt("play_switch"):0;
		CloudHandler.sendEmptyMessage(1);
	}
	/**
	 * 根据父节点Id过滤节点信息
	 * @param List 全部节点
	 * @param PID 父ID
	 * @return 父ID为PID的节点
	 */
	private ArrayList<BasicBSONObject> travelSource(ArrayList<BasicBSONObject> List,String PID) {
		// Keeps nodes whose pid equals PID, in their original order, in a new list. Callers can
		// clear cloudItemListMap first because the source is always itemList.
		ArrayList<BasicBSONObject> sourceList = new ArrayList<BasicBSONObject>();
		for (BasicBSONObject temp : List) {
			if (temp.getString("pid").equals(PID)) {
				sourceList.add(temp);
			}
		}
		return sourceList;
	}

	/**
	 * For each node whose logo bytes give a bitmap, a PNG is written once to cachePath/fileDictid
	 * + item_id (or id) + ".png". For example, cachePath "/c", dict "d" and item "7" give
	 * "/c/d7.png". The bitmap is then recycled and the logo field removed, so the node no longer
	 * carries the bytes.
	 */
	private void updateList(ArrayList<BasicBSONObject> list) {
		for(BasicBSONObject temp:list){
			byte[] binary=(byte[]) (byte[])temp.get("logo");
			Bitmap bitmap=mainApp.getBitmapFromByte(binary);
			if(bitmap!=null){//Picture
				StringBuffer sb=new StringBuffer();
				sb.append(mainApp.cachePath);
				sb.append("/");
				sb.append(mainApp.fileDictid);
				if (temp.containsField("item_id")) {
					sb.append(temp.getString("item_id"));	
				}else {
					sb.append(temp.getString("id"));
				}
				sb.append(".png");
				File file=new File(sb.toString());
				if(!file.exists()){//If the file does not exist
					FileOutputStream fOut = null;
					try {
						file.createNewFile();
						fOut = new FileOutputStream(file);
						if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut)) {
							throw new IOException("compress returned false");
						}
						fOut.flush();
						fOut.close();
						fOut = null;
					} catch (IOException e1) {
						e1.printStackTrace();
						if (fOut != null) {
							try {
								fOut.close();
							} catch (IOException e2) {
								e2.printStackTrace();
							}
						}
						file.delete();
					}
				}
				bitmap.recycle();
				temp.removeField("logo");
			}
		}
	}
	public void loadurl(final HTML5WebView view, final String url) {
		// getNextEntry detaches the loading listener, so it is attached again here before each
		// load.
		html5WebView.setOnLoadingCompletedListener(this);
		runOnUiThread(new Runnable() {//在UI线程处理消息  
			@Override  
			public void run() {  
				// The runnable reads the mp3Url field when it runs, not when loadurl is called.
				view.loadUrl(url,mp3Url,"","","",0);
			}  
		});
	}
	private void DisplayToast(String str) {
		mainApp.getToast(str).show();
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Manual up and next stop auto-play before moving.
		case 1:
			isPlay = false;
			getNextEntry(-1);
			break;
		case 2:
			isPlay = false;
			getNextEntry(1);
			break;
		case 3:
			addnotes.AddNote(dict_id, cloudItemListMap.get(index).get("item_id").toString().trim(), cloudItemListMap.get(index).get("desc") == null ? "" : "" + cloudItemListMap.get(index).get("desc"), 1,voice);
			break;
		case 4:
			// With no mp3 URL, the word plays on the app's executor. poollist tracks the running
			// tasks and is capped at limitpoolsize; when the cap is reached, the tap does nothing.
			// Each task removes itself from poollist when it finishes, or skips playing if index
			// was reset to -1.
			if (TextUtils.isEmpty(mp3Url)) {
				if (mainApp.poollist.size()<mainApp.limitpoolsize) {
					final String word = cloudItemListMap.get(index).get("item_id").toString().trim();
					Thread t = new Thread(){
						@Override
						public void run() {
							if (index==-1){
								mainApp.poollist.remove(this);
							}else {
								if(mainApp.PlayWord(context,word, dict_id, voice)){
								}
								mainApp.poollist.remove(this);
							}
						}
					};
					mainApp.poollist.add(t);
					mainApp.exepool.execute(t);
				}
			}else {
				html5WebView.play(mp3Url);
			}
			break;
		case 5:
			if (isPlay) {
				isPlay = false;
			} else {
				isPlay = true;
				automaticPlay();
			}
			invalidateOptionsMenu();
			break;
		// In the item view, home returns to the list and restores the stack top's title and
		// description. In list mode it finishes the activity.
		case android.R.id.home:
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
			if (ItemLayout.getVisibility()==View.VISIBLE) {
				isEntry = false;
				isPlay = false;
				invalidateOptionsMenu();
				BasicBSONObject bdm = stack.peek();
				getSupportActionBar().setTitle(bdm.getString("name"));
				String desc = bdm.getString("desc");
				setEntryDesc(desc);
				ItemLayout.setVisibility(View.GONE);
				entryListLayout.setVisibility(View.VISIBLE);
			}else {
				finish();
			}
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * 加载下个对象
	 * @param next
	 */
	private void getNextEntry(int next) {
		// Empties the tracking list, so earlier playback tasks no longer count toward
		// limitpoolsize.
		mainApp.poollist.removeAll(mainApp.poollist);//删除线程池中所有的线程
		if (!isPlay) {
			invalidateOptionsMenu();
		}
		// Detached before moving so the old page's completion does not act; loadurl attaches it
		// again.
		html5WebView.setOnLoadingCompletedListener(null);
		if (next == 1) {
			index++;
			// Past the end, index is clamped back. For example, with size 5 and index 4, index
			// becomes 5, 5 < 6, so it returns to 4. Auto-play ends with the "play complete" toast;
			// otherwise the "last item" toast shows.
			if (cloudItemListMap.size() < index + 1) {
				index = cloudItemListMap.size() - 1;
				if (isPlay) {
					isPlay = false;
					invalidateOptionsMenu();
					DisplayToast(getResources().getString(R.string.playcomplete));
				} else {
					DisplayToast(getResources().getString(R.string.NumberLast));
				}
			} else {
				getSupportActionBar().setTitle(""+cloudItemListMap.get(index).get("item_id"));
				mp3Url = cloudItemListMap.get(index).get("mp3url")!= null? cloudItemListMap.get(index).get("mp3url")+"":"";
				loadurl(html5WebView, cloudItemListMap.get(index).get("content_url").toString());
				// Reaching the last loaded entry while paging is on fetches the next page, so
				// auto-play can continue.
				if (cloudItemListMap.size() == index + 1 && isDynamic) {
					isDynamic = false;
					CloudHandler.sendEmptyMessage(3);
				}
			}
		} else if (next == -1) {
			index--;
			// Before the first entry, index is reset to 0 and the "first item" toast shows.
			if (index >= 0) {
				getSupportActionBar().setTitle(""+cloudItemListMap.get(index).get("item_id"));
				mp3Url = cloudItemListMap.get(index).get("mp3url")!= null? cloudItemListMap.get(index).get("mp3url")+"":"";
				loadurl(html5WebView, cloudItemListMap.get(index).get("content_url").toString());
			} else {
				index = 0;
				DisplayToast(getResources().getString(R.string.NumberOne));
			}
		}
	}

	/** 用于自动播放单词 */
	private void automaticPlay() {
		// With no mp3 URL, auto-play passes the delay, count and switch settings and this activity
		// as the completion listener. Outside auto-play it plays once, and only when auto_play is
		// 1 and voice > 0. With a URL, the web view plays only during auto-play.
		if (TextUtils.isEmpty(mp3Url)) {
			if (mainApp.poollist.size()<mainApp.limitpoolsize) {
				final String temp = cloudItemListMap.get(index).getString("item_id");
				Thread t = new Thread(){
					@Override
					public void run() {
						if (index==-1) {
							mainApp.poollist.remove(this);
						}else {
							if(isPlay){
								mainApp.PlayWord(context,temp.trim(), dict_id,voice, play_delay, play_count, play_switch, CloudItemDetail.this);
							}else {
								if(autoPlay==1&&voice>0){
									mainApp.PlayWord(context,temp.trim(), dict_id, voice);
								}
							}
							mainApp.poollist.remove(this);
						}
					}
				};
				mainApp.poollist.add(t);
				mainApp.exepool.execute(t);
			}
		}else {
			if (isPlay) {
				mainApp.mainLog(5, TAG, "isplay = "+isPlay+",  aotuPlay = "+autoPlay);
				html5WebView.play(mp3Url,true);
			}
		}
	}

	/**
	 * 单词说明
	 * @param desc
	 */
	private void setEntryDesc(String desc){
		// Callers build desc with +"", which turns a null into "null", so that text is hidden like
		// a blank one.
		if (desc==null||desc.trim().length()<=0||"null".equals(desc)) {
			dictEntryDesc.setVisibility(View.GONE);
		}else {
			dictEntryDesc.setMaxLines(3);
			dictEntryDesc.setEllipsize(TextUtils.TruncateAt.valueOf("END"));
			dictEntryDesc.setText(desc);
			dictEntryDesc.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		if (keyCode == KeyEvent.KEYCODE_SEARCH)
		{
			Intent intent = new Intent();
			intent.setClass(context, SearchActivity.class);
			context.startActivity(intent);
		}else if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back first walks the web view's history, then leaves the item view, then goes up a
			// category level. At the root it finishes. It never calls super.onKeyDown.
			if (html5WebView.canGoBack()) {
				html5WebView.goBack();
			}else {
				if (!getSupportActionBar().isShowing()) {
					getSupportActionBar().show();
				}
				loadingFooter.setVisibility(View.GONE);
				loadingBar.setVisibility(View.GONE);
				index=-1;
				mainApp.poollist.removeAll(mainApp.poollist);//删除线程池中所有的线程
				html5WebView.setOnLoadingCompletedListener(null);
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
				if (ItemLayout.getVisibility()==View.VISIBLE) {
					isEntry = false;
					isPlay = false;
					mainApp.mainLog(5, TAG, "playpause");
					html5WebView.playePause();
					html5WebView.stopLoading();
					invalidateOptionsMenu();
					BasicBSONObject bdm = stack.peek();
					getSupportActionBar().setTitle(bdm.getString("name"));
					String desc = bdm.getString("desc");
					setEntryDesc(desc);
					ItemLayout.setVisibility(View.GONE);
					entryListLayout.setVisibility(View.VISIBLE);
				}else {
					isDynamic = false;
					// While a page request is pending, back in list mode is ignored.
					if (flag) {
						if (!stack.empty() && stack.size() > 1 ) {
							CloudHandler.sendEmptyMessage(2);
						} else {
							finish();
						}
					}
				}
			}
		}
		return false;
	}

	@Override protected void onDestroy() {
		// Releases the shared image cache and the dictionary id, and restores the
		// uncaught-exception handler that was in place before onCreate.
		synchronized (mainApp.imgCache) {
			mainApp.imgCache.clear();
		}
		cloudItemAdapter = null;
		mainApp.fileDictid = null;
		stack = null;
		html5WebView.destroy();
		if (dialog.isShowing()) {
			dialog.dismiss();
		}
		/**删除对象的引用**/
		Thread.setDefaultUncaughtExceptionHandler(previousHandler);
		super.onDestroy();
	}
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	@Override
	public void OnCompleted() {
		runOnUiThread(new Runnable() {//在UI线程处理消息
			@Override
			public void run() {
				if (isPlay) {
					getNextEntry(1);//移动读取下一个,将对象加载
				}
			}
		});
	}


	@Override
	public boolean OnInterrupt() {
		// Reports whether auto-play is active.
		return isPlay;
	}
	protected void onResume() {
		MobclickAgent.onResume(this);
		super.onResume();
	}


	@Override
	public void OnEnd() {
		// Starts pronunciation for the entry just loaded; auto-play decides whether it repeats.
		automaticPlay();
	}


	@Override
	public void OnStart() {
	}


	@Override
	public void OnWordListener(String dict_id, String k, boolean isNet) {
		// Shows the word named by the web view in the title.
		getSupportActionBar().setTitle(k);
	}


	@Override
	public void OnGoBackListener(String k) {
		getSupportActionBar().setTitle(k);
	}


	@Override
	public void OnRestoreTitle() {
		// Restores the current entry's item_id as the title if an entry is open.
		if (index!=-1) {
			getSupportActionBar().setTitle(""+cloudItemListMap.get(index).get("item_id"));
		}
	}
	@Override
	public void Prev() {
		// Prev and Next from inside the page stop auto-play and move just as the menu items do.
		runOnUiThread(new Runnable() {//在UI线程处理消息
			@Override
			public void run() {
				isPlay = false;
				getNextEntry(-1);
			}
		});
	}
	@Override
	public void Next() {
		runOnUiThread(new Runnable() {//在UI线程处理消息
			@Override
			public void run() {
				isPlay = false;
				getNextEntry(1);
			}
		});
	}
	@Override
	public void OpenFS() {
		// Hides the action bar for full screen; the back key shows it again if it is still hidden.
		runOnUiThread(new Runnable() {//在UI线程处理消息
			@Override
			public void run() {
				getSupportActionBar().hide();
			}
		});
	}
	@Override
	public void CloseFs() {
		runOnUiThread(new Runnable() {//在UI线程处理消息
			@Override
			public void run() {
				getSupportActionBar().show();
			}
		});
	}
	@Override
	public void AddNotes() {
		runOnUiThread(new Runnable() {//在UI线程处理消息
			@Override
			public void run() {
				// Adds a note for the current entry, the same as menu item 3.
				addnotes.AddNote(dict_id, cloudItemListMap.get(index).get("item_id").toString().trim(), cloudItemListMap.get(index).get("desc") == null ? "" : "" + cloudItemListMap.get(index).get("desc"), 1,voice);
			}
		});
	}
}
