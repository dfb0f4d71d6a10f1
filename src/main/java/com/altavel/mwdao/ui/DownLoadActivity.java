/*
 * Shows the downloadable packs of one dictionary, whose id and name arrive in the "info" bundle
 * extra, and lets the user start, pause, cancel or import them. On create the handler's case 1
 * starts a DictThread with action 63, and case 63 fills `list` through updateList, which also
 * rebuilds the static DownPackRecord.itemvec so a pack type maps to its row index. Row taps and
 * "download all" lead to the shared ButtonDialog; its confirm listener acts on `isStart`, set just
 * before the dialog is shown. Running downloads live in the static DownPackRecord.threads and are
 * found by type through traversingThread; both getView and refreshUI draw a row from that thread's
 * state, hava_save, current and total. Screen on/off broadcasts send opt 415 over a SocketClient,
 * and onDestroy stops or drops the pack threads and clears itemvec.
 */
package com.altavel.mwdao.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.altavel.mwdao.R;
import com.altavel.mwdao.bean.CData;
import com.altavel.mwdao.bean.SourceViewHolder;
import com.altavel.mwdao.catchexception.UncaughtExceptionHandler;
import com.altavel.mwdao.common.RemwordApp;
import com.altavel.mwdao.database.SocketClient;
import com.altavel.mwdao.main.RemwordActionbarActivity;
import com.altavel.mwdao.tools.SelectFile;
import com.altavel.mwdao.tools.thread.DictThread;
import com.altavel.mwdao.tools.thread.DownDictRecord;
import com.altavel.mwdao.tools.thread.DownDictThread;
import com.altavel.mwdao.tools.thread.DownPackRecord;
import com.altavel.mwdao.ui.dialog.ButtonDialog;
import com.altavel.mwdao.ui.dialog.ImportZdataDialog;
import com.altavel.mwdao.ui.dialog.ProgressBarDialog;

import java.text.DecimalFormat;
import java.util.ArrayList;

import org.bson.BSON;
import org.bson.BasicBSONObject;
import org.bson.types.BasicBSONList;

public class DownLoadActivity extends RemwordActionbarActivity
{
	private final String TAG = "DownLoadActivity";
	private Thread.UncaughtExceptionHandler previousExceptionHandler = null;
	private CData data;
	private LayoutInflater inflater;
	private RemwordApp mainApp = null;
	private Intent intent = null;
	private Bundle bundle = null;
	/**
	 * Kept as a field so the anonymous listeners and the handler can reach the activity without
	 * qualifying `this`.
	 */
	private DownLoadActivity context = this;
	private ListView listView = null;
	private TextView noPackInfo = null;
	/**
	 * Pack entries carrying type, name, datalength and dataoffset; their order matches
	 * DownPackRecord.itemvec, so itemvec.indexOf(type) gives the row index.
	 */
	private ArrayList<BasicBSONObject> list = null;
	private DictThread mThread = null;
	private DownLoadAdapter adapter = null;
	/**
	 * One dialog serves every prompt: content, data and isStart are set before each show, and
	 * onClick reads them back on confirm.
	 */
	private ButtonDialog dialog = null;
	private ProgressBarDialog barDialog = null;
	/**
	 * Two decimal places, used only by DataFormat.
	 */
	private DecimalFormat dcmFmt = new DecimalFormat("0.00");
	/**
	 * Holder of the row getView is building right now; compenentVISIBLE works on this field, not
	 * on a parameter.
	 */
	private SourceViewHolder viewHolder = null;
	private ImageView logo = null;
	private TextView pack_name = null;
	private TextView update_text = null;
	private TextView pack_size = null;
	private TextView downStatus = null;
	private Message message = null;
	private ProgressBar downUIprogressBar;
	private int dict_private = 0;
	/**
	 * Chooses the confirm action in onClick: 0 leaves the screen, 1 starts a download, 2 pauses or
	 * removes an existing thread.
	 */
	private int isStart = 0;

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Item ids 1 and 2 are the cases matched in onOptionsItemSelected.
		menu.add(0, 1, 0, "下载全部").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		menu.add(0, 2, 0, "离线包导入").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch(item.getItemId())
		{
			case 1:
				// Starts every pack that has no thread yet and still has bytes left; an entry with
				// datalength 5000 and dataoffset 5000 is skipped.
				for(int i = 0; i < list.size(); i++)
				{
					if (traversingThread(list.get(i).getInt("type")) == null && 
							list.get(i).getLong("datalength") - list.get(i).getLong("dataoffset")>0)
					{
						// Built the same way as the isStart 1 confirm path: state 0 so refreshUI
						// takes its waiting/saving branch, actionFlag true.
						CData temp = new CData();
						temp.id = data.id;
						temp.state =0;
						temp.type = list.get(i).getInt("type");
						temp.actionFlag = true;
						startDown(temp);
						// updateList filled itemvec and list in the same order, so this index is
						// the row position refreshUI needs, or -1 if the type is absent.
						int index = DownPackRecord.itemvec.indexOf(temp.type);
						refreshUI(temp, index);
					}				
				}
				break;
				
			case 2:
				// Opens SelectFile with type 4 under request code 4; the picked path comes back
				// through onActivityResult.
				Intent intent = new Intent();
				intent.putExtra("type", 4);
				intent.setClass(context, SelectFile.class);
				context.startActivityForResult(intent, 4);
				break;
				
			case android.R.id.home:
				// When any thread comes back, the user is asked first and isStart 0 makes confirm
				// call goBackTo; otherwise the screen is left at once.
				ArrayList<DownDictThread> thread_list = mainApp.traversingThreadList("", 1, DownPackRecord.threads);
				if(thread_list.size()>0)
				{
					isStart = 0;
					dialog.setContent("离开下载界面会自动暂停下载，以后可以继续。是否现在离开？");
					dialog.show();
				}else
				{
					goBackTo();
				}
				break;
			default:
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Theme and window background are set before super.onCreate and setContentView so the
		// inflated views pick them up.
		this.mainApp = (RemwordApp) getApplication();
		setTheme(this.mainApp.THEME);
		// Keeps the screen on for as long as this activity's window is shown.
		this.getWindow().setFlags(

				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,

				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		this.getWindow().setBackgroundDrawableResource(this.mainApp.isLight ? R.color.Light : R.color.Dark);
		super.onCreate(savedInstanceState);
		// onDestroy restores the previous handler.
		previousExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandler(this));
		setContentView(R.layout.rf_download);
		// init must run first: it reads data.id, which reSetHandler and the case 1 request both
		// use.
		init();
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		filter.addAction(Intent.ACTION_SCREEN_ON);
		// Unregistered in onDestroy; the receiver forwards screen on/off to the handler as what
		// 415.
		registerReceiver(mBatInfoReceiver, filter);
		reSetHandler(data.id);
		// Case 1 of the handler checks the network and starts the pack list request.
		handler.sendEmptyMessage(1);
	}

	/*
	 * 为正在导入数据的线程重新设置handler
	 */
	private void reSetHandler(String dict_id)
	{
		// For this dictionary's threads in DownDictRecord whose actionFlag is 3, a new
		// ImportZdataDialog hands them this activity's handler through setImportHandler.
		ArrayList<DownDictThread> threadlist = mainApp.traversingThreadList(dict_id, 0, DownDictRecord.threads);
		for(DownDictThread thread : threadlist)
		{
			if(thread.actionFlag==3)
			{
				ImportZdataDialog importdialog = new ImportZdataDialog(context, mainApp, null, handler, 3);
				importdialog.setImportHandler(thread, data.name);
			}
		}
	}
	
	private void init()
	{
		// Action bar setup, then the dictionary id and name from the "info" bundle; a missing
		// bundle throws a NullPointerException here.
		getSupportActionBar().setLogo(R.drawable.remword4);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(getString(R.string.dictExtention));
		getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM, ActionBar.DISPLAY_SHOW_CUSTOM);
		inflater = this.getLayoutInflater();
		data = new CData();
		intent = getIntent();
		bundle = intent.getBundleExtra("info");
		data.id = bundle.getString("id");
		data.name = bundle.getString("name");
		ActionBar.LayoutParams lp = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT);
		lp.gravity &=  ~Gravity.LEFT;
		lp.gravity |=  Gravity.RIGHT;
		list = new ArrayList<BasicBSONObject>();
		adapter = new DownLoadAdapter();
		listView = (ListView) findViewById(R.id.rf_download_listview);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(onItemClick);
		noPackInfo = (TextView) findViewById(R.id.rf_dict_nopack_info);
		// Both buttons share onClick, which tells them apart by comparing view ids.
		dialog = new ButtonDialog(context);
		dialog.setCancel("取消", onClick);
		dialog.setConfirm("确定", onClick);
		dialog.setTitle("系统提示");
		barDialog = new ProgressBarDialog(context);
		// Shown by handler case 1 while the list is requested and hidden by case 63.
		barDialog.setCancelable(true);
		
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		mainApp.mainLog(5, TAG, "-----------------onResume---------------");
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
	}


	/**
	 * Screen on sends 415 with arg2 1 after 10000 ms; screen off sends 415 with arg2 0 at once, so
	 * the handler picks the time value from arg2.
	 */
	private final BroadcastReceiver mBatInfoReceiver = new BroadcastReceiver()
	{
		@SuppressWarnings("deprecation")
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (Intent.ACTION_SCREEN_ON.equals(action))
			{
				message = handler.obtainMessage();
				message.what = 415;
				message.arg2 = 1;
				handler.sendMessageDelayed(message, 10000);

			} else if (Intent.ACTION_SCREEN_OFF.equals(action))
			{
				message = handler.obtainMessage();
				message.what = 415;
				message.arg2 = 0;
				message.sendToTarget();
			}
		}
	};
	/**
	 * Created on the main thread during field setup, so every case below runs on the UI thread and
	 * may touch views.
	 */
	private Handler handler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			if (!Thread.currentThread().isInterrupted())
				switch(msg.what)
				{
					// arg2 0 (screen off) sends time 0.5, any other arg2 sends 0.0001; each
					// message opens a new SocketClient and writes one BSON document with opt and
					// time.
					case 415:
						if(msg != null)
						{
							float time;
							if (msg.arg2 == 0)
								time = 0.5F;
							else
								time = 0.0001F;
							SocketClient socket = new SocketClient(mainApp);
							BasicBSONObject basicBSONObject = new BasicBSONObject();
							basicBSONObject.append("opt", 415);
							basicBSONObject.append("time", time);
							socket.OutputMessage(BSON.encode(basicBSONObject));
						}
						break;
					// arg2 -1 shows a database error toast and closes the screen; -2 is ignored.
					case 0:
						if (msg.arg2 == -1) {
							DisplayToast("数据库错误");
							finish();
						}else if(msg.arg2 == -2) {
							/* do noting*/
						}
						break;
					// With a network the progress dialog is shown and a DictThread is started with
					// dictAction 63 and the dict_id; without one only the empty-list text is
					// shown.
					case 1:
						if(mainApp.isNetworkAvailable(context))
						{
							// Skips showing a dialog on an activity that is finishing.
							if(context != null && !context.isFinishing())
							{
								barDialog.show();
								mThread = new DictThread(mainApp, handler);
								mThread.data.append("dict_id", data.id);
								mThread.dictAction = 63;
								mThread.start();
							}
						}else
						{
							noPackInfo.setVisibility(View.VISIBLE);
						}
						break;
					// Sent by onItemClick with the row's entry. With no thread the prompt offers
					// to start, continue or build the index and isStart becomes 1; with a thread
					// it offers pause (state 1 with hava_save) or cancel (state 0) and isStart
					// becomes 2.
					case 2:
						if (msg.obj != null)
						{
							BasicBSONObject object = (BasicBSONObject) msg.obj;
							mainApp.mainLog(5, TAG, "case 2:-->type=" + object.getInt("type"));
							DownDictThread thread = traversingThread(object.getInt("type"));
							if(thread == null)
							{
								// A dataoffset of exactly 32 is the value the rows show as "尚未下载",
								// so the prompt asks to begin instead of continue.
								if (object.getLong("dataoffset")==32L)
									dialog.setContent("是否开始下载？");
								else if(object.getInt("dataoffset") == object.getInt("datalength"))
								{
									dialog.setContent("下载完成，是否继续生成索引？");
									mainApp.mainLog(5, TAG, "=====是否继续生成索引？====");
								}else
									dialog.setContent("是否继续下载？");
								dialog.setData(object);
								isStart = 1;
								dialog.show();
							}else
							{
								// When the thread is in state 1 but hava_save is false, no dialog
								// is shown, though data and isStart are still set.
								if(thread.data.state == 1 && thread.data.hava_save)
								{
									dialog.setContent("是否暂停下载？");
									dialog.show();
								}else if(thread.data.state == 0)
								{
									dialog.setContent("是否取消下载？");
									dialog.show();
								}
								dialog.setData(object);
								isStart = 2;
							}
							
						}
						break;
					// Carries a CData for one pack; refreshUI redraws only that row. When
					// hava_save is false the state is forced to 0, so the row takes a state 0
					// branch.
					case 11:
						CData temp = (CData) msg.obj;
						int mIndex = DownPackRecord.itemvec.indexOf(temp.type);
						if (temp.hava_save)
							refreshUI(temp, mIndex);
						else
							temp.state = 0;
						refreshUI(temp, mIndex);
						break;
					// arg1 0 means the reply holds a "list"; any other arg1 shows the empty text.
					// barDialog is hidden only when msg.obj is present.
					case 63:
						if (msg.obj != null)
						{
							if (msg.arg1 == 0)
							{
								BasicBSONObject temp_object = (BasicBSONObject) msg.obj;
								BasicBSONList typeList = (BasicBSONList) temp_object.get("list");
								if (typeList == null)
									break;
								if (list != null) 
								{
									// Empties the existing list instead of replacing it, because
									// the adapter reads this same field.
									list.removeAll(list);
								}
								// Only the entries kept by updateList reach the list, so the empty
								// text can show even when the reply had entries.
								list.addAll(updateList(typeList));
								if (list.size() > 0)
								{
									noPackInfo.setVisibility(View.GONE);
								} else
								{
									noPackInfo.setVisibility(View.VISIBLE);
								}
								adapter.notifyDataSetChanged();
							} else
							{
								noPackInfo.setVisibility(View.VISIBLE);
							}
							barDialog.hide();
						}
						break;
				}
		}
	};
	/**
	 * Clears itemvec, then keeps entries with type above 2 and appends each type in the same
	 * order; for types [1, 2, 3, 4] the list gets the 3 and 4 entries and itemvec becomes [3, 4],
	 * so indexOf(4) is 1.
	 */
	private ArrayList<BasicBSONObject> updateList(BasicBSONList list)
	{
		ArrayList<BasicBSONObject> obj_list = new ArrayList<BasicBSONObject>();
		DownPackRecord.itemvec.removeAll(DownPackRecord.itemvec);
		for (int i = 0; i < list.size(); i++)
		{
			BasicBSONObject object = (BasicBSONObject) list.get(i);
			if (object.getInt("type")>2)
			{
				obj_list.add(object);
				DownPackRecord.itemvec.add(object.getInt("type"));
			}
		}
		return obj_list;
	}

	/**
	 * Redraws one row in place instead of calling notifyDataSetChanged. The list index becomes a
	 * child index by subtracting the first visible position: mIndex 5 with first visible 3 gives
	 * child 2. A row off screen yields null and is left for getView.
	 */
	private void refreshUI(CData data, int mIndex)
	{
		View convertView = null;
		if (mIndex >= 0)
			convertView = listView.getChildAt(mIndex - listView.getFirstVisiblePosition());
		if (convertView != null)
		{
			logo = (ImageView) convertView.findViewById(R.id.rf_download_package_logo);
			pack_name = (TextView) convertView.findViewById(R.id.rf_download_package_name);
			update_text = (TextView) convertView.findViewById(R.id.rf_update_item_count);
			update_text.setEnabled(true);
			downUIprogressBar = (ProgressBar) convertView.findViewById(R.id.rf_package_download_progress);
			pack_size = (TextView) convertView.findViewById(R.id.rf_package_size);
			downStatus = (TextView) convertView.findViewById(R.id.rf_package_download_status);
			// State 1: shows the progress bar with total and current, and copies current into the
			// entry's dataoffset so later byte math and getView use it.
			if (data.state == 1)
			{
				pack_name.setEnabled(true);
				// Only a positive total equal to current counts as finished; total 0 with current
				// 0 still shows the per-type status.
				if (data.total == data.current && data.total > 0)
					downStatus.setText("下载完成");
				else
				{
					if (data.type == 1)
						downStatus.setText("正在下载目录...");
					else if (data.type == 2)
						downStatus.setText("正在下载词条...");
					else if (data.type == 3)
						downStatus.setText("正在下载图片...");
					else if (data.type == 4)
						downStatus.setText("正在下载音频...");
				}
				pack_size.setText(data.down_progress_text);
				downUIprogressBar.setMax(data.total);
				downUIprogressBar.setProgress(data.current);
				if (data.current > 0)
					list.get(mIndex).put("dataoffset", data.current);
				downUIprogressBar.setVisibility(View.VISIBLE);
				update_text.setVisibility(View.GONE);
			}else if(data.state == 0)
			{
				DownDictThread thread = traversingThread(data.type);
				if(thread!=null)
				{
					if(thread.data.hava_save)
					{
						downStatus.setText("等待下载...");
						pack_size.setText("总大小："+DataFormat(list.get(mIndex).getLong("datalength")));
						if(list.get(mIndex).getLong("datalength")-list.get(mIndex).getLong("dataoffset")>0)
						{
							update_text.setText("可更新：" + DataFormat(list.get(mIndex).getDouble("datalength") 
									- list.get(mIndex).getDouble("dataoffset")));
							update_text.setEnabled(true);
						}else
						{
							update_text.setText("");
						}
					}else
					{
						mainApp.mainLog(5, TAG, "refresh------>startdown==3 保存");
						downStatus.setText("正在保存数据...");
						pack_size.setText("总大小：" + DataFormat(list.get(mIndex).getLong("datalength")));
						if (list.get(mIndex).getDouble("datalength") 
								- list.get(mIndex).getDouble("dataoffset") > 0)
						{
							// initLogo with 0 picks the "2" icons for packs with bytes left; 1
							// picks the "1" icons for complete ones.
							initLogo(logo, list.get(mIndex).getInt("type"), 0);
							if (list.get(mIndex).getLong("dataoffset") == 32L )
							{
								pack_name.setEnabled(false);
							}
						}else
						{
							initLogo(logo, list.get(mIndex).getInt("type"), 1);
						}
						update_text.setText("");
					}
				}else
				{
					// The entry's dataoffset is updated first so the 32 check and remaining-bytes
					// text below see the new value.
					if(data.current > 0)
						list.get(mIndex).put("dataoffset", data.current);
					pack_size.setText("总大小：" + DataFormat(list.get(mIndex).getDouble("datalength")));
					// Compares against data.current, not the entry: datalength 2048 with current
					// 1024 leaves 1024 bytes, so the row shows paused.
					if(list.get(mIndex).getLong("datalength") - data.current  > 0)
					{
						if (list.get(mIndex).getLong("dataoffset") == 32L)
						{
							downStatus.setText("尚未下载");
							update_text.setText("");
							pack_name.setEnabled(false);
						}else 
						{
							downStatus.setText("已经暂停");
							pack_name.setEnabled(true);
							if(list.get(mIndex).getLong("datalength") - list.get(mIndex).getLong("dataoffset") > 0)
							{
								update_text.setText("可更新：" + DataFormat(list.get(mIndex).getDouble("datalength") 
										- list.get(mIndex).getDouble("dataoffset")));
								update_text.setEnabled(true);
							}else
							{
								update_text.setText("暂无更新");
								update_text.setEnabled(false);
							}
						}
						initLogo(logo, list.get(mIndex).getInt("type"), 0);
					}else
					{
						update_text.setText("暂无更新");
						update_text.setEnabled(false);
						downStatus.setText("已经下载");
						initLogo(logo, list.get(mIndex).getInt("type"), 1);
					}
				}
				// Every state 0 path hides the progress bar and shows the update text.
				downUIprogressBar.setVisibility(View.GONE);
				update_text.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Row count comes from `list`; getItem and getItemId return no real values, so rows are
	 * addressed by position alone.
	 */
	class DownLoadAdapter extends BaseAdapter
	{
		@Override
		public int getCount()
		{
			return list.size();
		}

		@Override
		public Object getItem(int position)
		{
			return null;
		}

		@Override
		public long getItemId(int position)
		{
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// Inflates and caches the child views in a SourceViewHolder tag on first use; later
			// calls reuse the tag. The name colour is a color state list for light or dark theme,
			// so setEnabled changes its colour.
			if (convertView == null)
			{
				viewHolder = new SourceViewHolder();
				convertView = inflater.inflate(R.layout.rf_download_view, null);
				viewHolder.pack_logo = (ImageView) convertView.findViewById(R.id.rf_download_package_logo);
				viewHolder.pack_name = (TextView) convertView.findViewById(R.id.rf_download_package_name);
				viewHolder.pack_name.setEnabled(true);
				viewHolder.update_count = (TextView) convertView.findViewById(R.id.rf_update_item_count);
				viewHolder.update_count.setEnabled(true);
				viewHolder.down_progressBar = (ProgressBar) convertView.findViewById(R.id.rf_package_download_progress);
				viewHolder.pack_size = (TextView) convertView.findViewById(R.id.rf_package_size);
				viewHolder.downMark = (TextView) convertView.findViewById(R.id.rf_package_download_status);
				viewHolder.pack_name.setTextColor(context.getResources().getColorStateList(mainApp.isLight ? R.drawable.rf_listview_item_text_title_status : R.drawable.rf_listview_item_text_title_status_dark));
				convertView.setTag(viewHolder);
			} else
			{
				viewHolder = (SourceViewHolder) convertView.getTag();
			}
			// Formatted once and reused by the size text in every branch below.
			BasicBSONObject object = list.get(position);
			String size = DataFormat(object.getDouble("datalength"));
			viewHolder.pack_name.setText(object.getString("name"));
			DownDictThread thread = traversingThread(object.getInt("type"));
			if (thread != null) 
			{
				// A thread with hava_save shows progress when in state 1 or waiting when in state
				// 0; without hava_save the row shows saving and both bar and update text are
				// hidden.
				if (thread.data.hava_save)
				{
					if(thread.data.state == 1)
					{
						viewHolder.pack_name.setEnabled(true);
						if (thread.data.total == thread.data.current && thread.data.total > 0) 
						{
							viewHolder.downMark.setText("下载完成");
						}else
						{
							if (thread.data.type == 1)
								viewHolder.downMark.setText("正在下载目录...");
							else if (thread.data.type == 2)
								viewHolder.downMark.setText("正在下载词条...");
							else if (thread.data.type == 3)
								viewHolder.downMark.setText("正在下载图片...");
							else if (thread.data.type == 4)
								viewHolder.downMark.setText("正在下载音频...");
						}
						viewHolder.pack_size.setText(thread.data.down_progress_text);
						viewHolder.down_progressBar.setMax(thread.data.total);
						viewHolder.down_progressBar.setProgress(thread.data.current);
						compenentVISIBLE(View.VISIBLE, View.GONE);
					}else if(thread.data.state == 0)
					{
						viewHolder.downMark.setText("等待下载...");
						viewHolder.pack_size.setText("总大小："+size);
						viewHolder.update_count.setText("可更新：" + DataFormat(object.getDouble("datalength") 
								- object.getDouble("dataoffset")));
						// A waiting pack still at offset 32 keeps a disabled name, matching the
						// not-downloaded look.
						if (object.getLong("dataoffset") == 32L)
						{
							viewHolder.pack_name.setEnabled(false);
						}else 
						{
							viewHolder.pack_name.setEnabled(true);
						}
						viewHolder.update_count.setEnabled(true);
						compenentVISIBLE(View.GONE, View.VISIBLE);
					}
				}else
				{
					viewHolder.downMark.setText("正在保存数据...");
					viewHolder.pack_size.setText("总大小："+size);
					compenentVISIBLE(View.GONE, View.GONE);
				}
				initLogo(viewHolder.pack_logo, object.getInt("type"), 0);
			} else
			{
				// No thread: the row shows not downloaded (offset 32), paused with bytes left, or
				// downloaded when nothing remains.
				if (object.getLong("datalength") - object.getLong("dataoffset") > 0)
				{
					if (object.getLong("dataoffset") == 32L)
					{
						viewHolder.pack_name.setEnabled(false);
						viewHolder.update_count.setText("");
						viewHolder.downMark.setText("尚未下载");
						initLogo(viewHolder.pack_logo, object.getInt("type"), 0);
					} else 
					{
						viewHolder.pack_name.setEnabled(true);
						if (object.getLong("datalength") - object.getLong("dataoffset") > 0)
						{
							viewHolder.update_count.setEnabled(true);
							viewHolder.update_count.setText("可更新：" + DataFormat(object.getDouble("datalength") 
									- object.getDouble("dataoffset")));
							initLogo(viewHolder.pack_logo, object.getInt("type"), 0);
							viewHolder.downMark.setText("已经暂停");
						}else
						{
							viewHolder.update_count.setText("暂无更新");
							viewHolder.downMark.setText("已经下载");
							viewHolder.update_count.setEnabled(false);
							initLogo(viewHolder.pack_logo, object.getInt("type"), 1);
						}
					}
				} else
				{
					viewHolder.pack_name.setEnabled(true);
					viewHolder.update_count.setText("暂无更新");
					viewHolder.update_count.setEnabled(false);
					viewHolder.downMark.setText("已经下载");
					initLogo(viewHolder.pack_logo, object.getInt("type"), 1);
				}

				// Every no-thread row ends with the total size and the update text visible.
				viewHolder.pack_size.setText("总大小："+size);
				compenentVISIBLE(View.GONE, View.VISIBLE);
			}
			return convertView;
		}

	}

	/**
	 * Works on the shared viewHolder field, so it must be called inside getView after that field
	 * is set for the current row.
	 */
	private void compenentVISIBLE(int bar_status, int text_status)
	{
		viewHolder.update_count.setVisibility(text_status);
		viewHolder.down_progressBar.setVisibility(bar_status);
	}
	/**
	 * Only rows with bytes left reach handler case 2, with the position in arg2 and the entry in
	 * obj; datalength 4096 with dataoffset 4096 just shows a toast.
	 */
	private AdapterView.OnItemClickListener onItemClick = new AdapterView.OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			mainApp.mainLog(5, TAG, "可更新onItemClick=" + ((list.get(position).getLong("datalength") - list.get(position).getLong("dataoffset"))));
			if (list.get(position).getLong("datalength") - list.get(position).getLong("dataoffset") > 0)
			{
				Message msg = handler.obtainMessage();
				msg.what = 2;
				msg.arg2 = position;
				msg.obj = list.get(position);
				msg.sendToTarget();
			} else
			{
				DisplayToast("没有可更新数据");
			}
		}
	};
	/**
	 * Confirm acts on isStart and then hides the dialog; cancel only hides it.
	 */
	private View.OnClickListener onClick = new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			if (view.getId() == dialog.confirm.getId())
			{
				if(isStart==1)
				{
					// A fresh CData for the type stored in the dialog, started and drawn at once
					// as a waiting row.
					CData temp = new CData();
					temp.actionFlag = true;
					temp.type = ((BasicBSONObject)dialog.getData()).getInt("type");
					temp.id = data.id;
					temp.state = 0;
					startDown(temp);
					int index = DownPackRecord.itemvec.indexOf(temp.type);
					refreshUI(temp, index);
				}else if(isStart == 2)
				{
					BasicBSONObject object = (BasicBSONObject) dialog.getData();
					DownDictThread thread = traversingThread(object.getInt("type"));
					if(thread != null)
					{
						int index = DownPackRecord.itemvec.indexOf(thread.data.type);
						// hava_save is cleared before stopDown and state set to 0 afterwards, so
						// refreshUI draws the row as saving.
						if (thread.data.state == 1)
						{
							thread.data.hava_save = false;
							stopDown(thread.data);
							thread.data.state = 0;
							mainApp.mainLog(5, TAG, "temp: state=" + thread.data.state + ", current" + thread.data.current + ", hava_save = " + thread.data.hava_save+", index = "+index);
							refreshUI(thread.data, index);
						}else if(thread.data.state == 0)
						{
							if(thread != null)
							{
								DownPackRecord.pool.remove(thread);
								DownPackRecord.threads.remove(thread);
							}
							refreshUI(thread.data, index);
						}
					}
				}else if(isStart == 0)
				{
					goBackTo();
				}
				dialog.hide();
			}else if(view.getId() == dialog.cancel.getId())
			{
				dialog.hide();
			}
		}
	};

	/**
	 * Delegates to DownPackRecord.downdata and passes this activity's handler.
	 */
	private void startDown(CData data)
	{
		DownPackRecord.downdata(data, handler, mainApp);
	}

	/**
	 * Closes the first thread in DownPackRecord.threads whose data.id and data.type match the given
	 * ones; the size is read once before the loop.
	 */
	private void stopDown(CData data)
	{
		int size = DownPackRecord.threads.size();
		for (int i = 0; i < size; i++)
		{
			DownDictThread mThread = DownPackRecord.threads.get(i);
			if (data.id.equals(mThread.data.id) && data.type == mThread.data.type)
			{
				mThread.closeSync();
				break;
			}
		}
	}
	/**
	 * Linear search of DownPackRecord.threads for the first thread with this type; returns null
	 * when none matches.
	 */
	private DownDictThread traversingThread(int type)
	{
		DownDictThread dict_thread = null;
		for (DownDictThread thread : DownPackRecord.threads)
		{
			if (type == thread.data.type)
			{
				dict_thread = thread;
				break;
			}
		}
		return dict_thread;
	}
	
	/**
	 * Above 1048576 bytes the value is shown in MB, otherwise in KB: 2097152 gives "2.00MB", 1536
	 * gives "1.50KB", and exactly 1048576 gives "1024.00KB".
	 */
	public String DataFormat(double data)
	{
		if (data > 1.048576E06)
			return dcmFmt.format(data / 1.048576E06) + "MB";
		else
			return dcmFmt.format(data / 1024.0) + "KB";
	}

	/**
	 * A positive download picks the "1" drawables, otherwise the "2" ones; a type outside 1 to 4
	 * leaves the background unchanged.
	 */
	public void initLogo(ImageView view, int type, int download)
	{
		if (download > 0)
		{
			if (type == 1)
				view.setBackgroundResource(R.drawable.rf_download_class_logo1);
			else if (type == 2)
				view.setBackgroundResource(R.drawable.rf_download_entry_logo1);
			else if (type == 3)
				view.setBackgroundResource(R.drawable.rf_download_pic_1);
			else if (type == 4)
				view.setBackgroundResource(R.drawable.rf_download_voice_1);
		} else
		{
			if (type == 1)
				view.setBackgroundResource(R.drawable.rf_download_class_logo2);
			else if (type == 2)
				view.setBackgroundResource(R.drawable.rf_download_entry_logo2);
			else if (type == 3)
				view.setBackgroundResource(R.drawable.rf_download_pic_2);
			else if (type == 4)
				view.setBackgroundResource(R.drawable.rf_download_voice_2);
		}
	}

	private void DisplayToast(String str)
	{
		mainApp.getToast(str).show();
	}

	@Override
	protected void onDestroy()
	{
		mainApp.mainLog(5, TAG, "onDestroy");
		unregisterReceiver(mBatInfoReceiver);
		// For each thread returned, one with step 1 or more is closed with hava_save cleared; an
		// earlier one has flag cleared, is removed from pool and threads, and is closed only if it
		// has a socket.
		ArrayList<DownDictThread> dict_thread = mainApp.traversingThreadList(" ", 1, DownPackRecord.threads);
		if(dict_thread.size()>0)
		{
			for(DownDictThread thread : dict_thread)
			{
				if(thread.data.step>=1)
				{
					thread.data.hava_save = false;
					thread.closeSync();
				}else
				{
					thread.flag = false;
					DownPackRecord.pool.remove(thread);						
					DownPackRecord.threads.remove(thread);
					if(thread.socket !=null)
					{
						thread.closeSync();
					}
				}
			}
		}
		// itemvec is static, so it is emptied here to keep old indexes out of the next screen.
		DownPackRecord.itemvec.removeAll(DownPackRecord.itemvec);
		if(dialog!=null)
			dialog.dismiss();
		if(barDialog!=null)
			barDialog.dismiss();
		// Restores the handler that was in place before onCreate.
		Thread.setDefaultUncaughtExceptionHandler(previousExceptionHandler);
		super.onDestroy();
	}


	@Override
	public void onBackPressed()
	{
		// Same leave check as the home button: any thread returned leads to a confirm prompt with
		// isStart 0.
		ArrayList<DownDictThread> thread_list = mainApp.traversingThreadList(" ", 1, DownPackRecord.threads);
		if(thread_list.size()>0)
		{
			isStart = 0;
			dialog.setContent("离开下载界面会自动暂停下载，以后可以继续。是否现在离开？");
			dialog.show();
		}else
		{
			goBackTo();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		super.onActivityResult(requestCode, resultCode, intent);
		// Handles the SelectFile result of request 4: the picked path and the dictionary id go
		// into a CData, and ImportZdataDialog, given this handler and mode 3, runs
		// importDictCheck.
		if ((resultCode == Activity.RESULT_OK || intent != null) && requestCode == 4)
		{
			CData cdata = new CData();
			cdata.path = intent.getStringExtra("path");
			cdata.id = data.id;
			ImportZdataDialog importDialog = new ImportZdataDialog(context, mainApp, cdata, handler, 3);
			importDialog.importDictCheck();
		}
	}
	
	/**
	 * With a "cloud_down" string in the bundle it starts MainInterface using the incoming intent;
	 * otherwise it returns result code 2 with that intent and finishes.
	 */
	private void goBackTo()
	{
		mainApp.mainLog(5, TAG, "goBackTo");
		if (bundle.getString("cloud_down") != null)
		{
			this.intent.setClass(context, MainInterface.class);
			startActivity(intent);
		} else
		{
			context.setResult(2, intent);
			context.finish();
		}
	}
}
