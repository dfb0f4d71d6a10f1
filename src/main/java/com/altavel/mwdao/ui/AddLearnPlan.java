/*
 * Shows the learning plans already set up and lets the user pick a dictionary and set a new plan
 * for it. Background threads call mainApp.getBNData with LISTTASKDicts and report back through the
 * handler: message 1 reloads the plan list (type 1), message 2 fills the dictionary picker dialog
 * (type 0), and message 0 only hides the progress dialog. A ViewFlipper switches between the plan
 * list (child 0) and the new-plan form (child 1) through showItemAnimation, which also toggles the
 * menu item. planList and dictslist are refilled in place because their adapters hold the same
 * list objects. Leaving from the list page returns result code 2 carrying isSetsuccess.
 */
package com.altavel.mwdao.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.altavel.mwdao.R;
import com.altavel.mwdao.catchexception.UncaughtExceptionHandler;
import com.altavel.mwdao.common.RemwordApp;
import com.altavel.mwdao.main.RemwordActionbarActivity;
import com.altavel.mwdao.tools.LoadImageAysnc;
import com.altavel.mwdao.tools.LoadImageAysnc.ImageCallBack;
import com.altavel.mwdao.tools.adapter.MBaseAdapter;
import com.altavel.mwdao.tools.adapter.RadioButtonAdapter;
import com.altavel.mwdao.ui.dialog.ButtonDialog;
import com.altavel.mwdao.ui.dialog.DictLearnPlanDialog;
import com.altavel.mwdao.ui.dialog.DictLearnPlanDialog.onCallbackListener;
import com.altavel.mwdao.ui.dialog.ProgressBarDialog;

import java.lang.ref.SoftReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;

import org.bson.BasicBSONObject;
import org.bson.types.BasicBSONList;

/**
 * 手动添加学习计划
 */
@SuppressLint("SimpleDateFormat")
public class AddLearnPlan extends RemwordActionbarActivity {

	/**
	 * Kept so the anonymous listeners can pass the activity to DictLearnPlanDialog without
	 * qualifying this.
	 */
	private Activity context = this;

	private ActionBar actionbar = null;

	private ImageTextAdapter iadpter = null;

	private ListView listView;

	/**
	 * The same object is handed to iadpter in onCreate, so it must be cleared and refilled, never
	 * reassigned, or the list view would stop seeing updates.
	 */
	private BasicBSONList planList = new BasicBSONList();

	RemwordApp mainApp;

	private LayoutInflater inflater = null;

	private ViewFlipper MainFlipper = null;

	private boolean IsShowMenu = true;

	private ImageButton createbutton;

	/**
	 * Reassigned once in onCreate before dictsAdapter is built; after that it is only cleared and
	 * refilled so the adapter keeps the same list.
	 */
	private ArrayList<HashMap<String, Object>> dictslist = new ArrayList<HashMap<String, Object>>();

	private ArrayList<String> dictslistkey = new ArrayList<String>();

	private RadioButtonAdapter dictsAdapter;

	private ListView dictListView;

	/**
	 * Index into dictslist of the dictionary marked as chosen; reset to 0 each time the form page
	 * is opened.
	 */
	private int selectindex = 0;

	private LoadImageAysnc loadImageAysnc = null;

	private TextView plan_select1 = null, plan_set2 = null;

	private TextView learnPlanEmptyInfo = null;

	private LinearLayout linear1, linear2;

	private View saveView;

	private ButtonDialog listDicts;

	private LinearLayout.LayoutParams params;

	/**
	 * Set by any plan callback and sent back in the result extra when the activity finishes from
	 * the list page.
	 */
	private boolean isSetsuccess = false;// 是否有设置学习计划

	private ProgressBarDialog mProgress;

	public Handler handler = new Handler() {

		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg) {
			// Skips handling when the current thread is flagged as interrupted.
			if (Thread.currentThread().isInterrupted()) {
				return;
			}
			switch (msg.what) {
			case 0:
				mProgress.hide();
				break;
			// Message 1 reloads the plans already set; it is sent from onResume and after a plan
			// is saved, so the list refreshes each time.
			case 1:
				mProgress.show();
				new Thread() {
					public void run() {
						final BasicBSONObject tempObject = mainApp
								.getBNData(mainApp.LISTTASKDicts, null, null,
										new String[] { "type" },
										new int[] { 1 });
						mainApp.mainLog(5, "AddLearnPlan", tempObject + "");
						// Any positive "ok" counts as success here; on failure the progress dialog
						// is only hidden and the old list stays.
						if (tempObject.getInt("ok") > 0) {
							final BasicBSONList templist = (BasicBSONList) tempObject
									.get("list");
							// The adapter and views may only be touched on the UI thread, so the
							// swap of planList is posted there.
							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									// removeAll on itself empties the list in place, keeping the
									// object the adapter holds.
									planList.removeAll(planList);
									planList.addAll(templist);
									iadpter.notifyDataSetChanged();
									// The empty hint shows only when the server returned no plans.
									if (planList.size() > 0) {
										learnPlanEmptyInfo
												.setVisibility(View.GONE);
									} else {
										learnPlanEmptyInfo
												.setVisibility(View.VISIBLE);
									}
									mProgress.dismiss();
								}
							});
						} else {
							handler.sendEmptyMessage(0);
						}
					}
				}.start();
				break;

			// Message 2 carries the type-0 result from the linear1 click; each list entry's "info"
			// map becomes one radio row.
			case 2:
				mProgress.hide();
				if (msg.obj != null) {
					ArrayList<BasicBSONObject> unSetPlanList = (ArrayList<BasicBSONObject>) ((BasicBSONObject) msg.obj)
							.get("list");
					dictslist.removeAll(dictslist);
					for (BasicBSONObject temp : unSetPlanList) {
						dictslist.add((HashMap<String, Object>) temp
								.get("info"));
					}
					// With more than three dictionaries the list gets a fixed 208dp height, so the
					// dialog scrolls instead of growing; with three or fewer it keeps its current
					// layout height.
					if (dictslist.size() > 3) {
						params = new LinearLayout.LayoutParams(
								LayoutParams.FILL_PARENT,
								mainApp.dip2px(context, 208.0F));
						dictListView.setLayoutParams(params);
					}
					// Adds the "isChecked" flag the radio adapter reads; exactly the entry at
					// selectindex gets 1, e.g. with three entries and selectindex 0 the flags are
					// 1, 0, 0.
					for (int i = 0; i < dictslist.size(); i++) {
						if (i == selectindex) {
							dictslist.get(i).put("isChecked", 1);
						} else {
							dictslist.get(i).put("isChecked", 0);
						}
					}
					dictsAdapter.notifyDataSetChanged();
					// The picker opens only when there is something to choose; otherwise a toast
					// says no materials can be added.
					if (dictslist.size() > 0) {
						listDicts.show();
					} else {
						DisplayToast("当前没有可以添加任务的资料");
					}
				}
				break;
			}
		}
	};

	/**
	 * Caches a row's child views in its tag so recycled rows skip the findViewById lookups.
	 */
	class ViewHolder {
		ImageView iview;
		TextView text1, text2, text3;
	}

	public class ImageTextAdapter extends MBaseAdapter {
		private int resource;

		private LayoutInflater mInflater;
		BasicBSONList itemInfos;

		/**
		 * info is kept by reference, so changes made to planList show after notifyDataSetChanged.
		 */
		public ImageTextAdapter(int res, BasicBSONList info,
				LayoutInflater inflater) {
			resource = res;
			itemInfos = info;
			mInflater = inflater;
		}

		@Override
		public int getCount() {
			return itemInfos.size();
		}

		@Override
		public Object getItem(int position) {
			return itemInfos.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Rows are inflated and themed only once; a recycled convertView already carries its
			// holder and text colors.
			if (convertView == null) {
				convertView = mInflater.inflate(resource, null);

				holder = new ViewHolder();
				holder.iview = (ImageView) convertView
						.findViewById(R.id.rf_addlearnplan_img);
				holder.text1 = (TextView) convertView
						.findViewById(R.id.rf_addlearnplan_title);
				holder.text2 = (TextView) convertView
						.findViewById(R.id.rf_addlearnplan_text1);
				holder.text3 = (TextView) convertView
						.findViewById(R.id.rf_addlearnplan_text2);

				convertView
						.setBackgroundResource(R.drawable.rf_list_click_color_status);
				holder.text1.setTextColor(getResources().getColorStateList(
						mainApp.isLight ? R.drawable.rf_listview_item_text_title_status
								: R.drawable.rf_listview_item_text_title_status_dark));
				holder.text2.setTextColor(getResources().getColorStateList(
						mainApp.isLight ? R.drawable.rf_listview_item_text_info_status
								: R.drawable.rf_listview_item_text_info_status_dark));
				holder.text3.setTextColor(getResources().getColorStateList(
						mainApp.isLight ? R.drawable.rf_listview_item_text_info_status
								: R.drawable.rf_listview_item_text_info_status_dark));

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Each plan entry holds its dictionary fields under "info" and its counts
			// (reviewcount, remaindays, wordcount, totaldays) at the top level.
			BasicBSONObject object = (BasicBSONObject) itemInfos.get(position);
			BasicBSONObject infoObj = (BasicBSONObject) object.get("info");

			holder.iview.setImageResource(R.drawable.rf_need_review_img);

			String name = infoObj.getString("name");
			String id = infoObj.getString("id");
			// The dictionary id is set as the image view's tag so the image callback can find the
			// row still showing this id; a recycled row gets a new tag and is not matched by a
			// late image for its old id.
			holder.iview.setTag(id);
			String logo = infoObj.getString("logo");
			String logo_md5 = infoObj.getString("logo_md5");
			holder.text1.setText(name);
			holder.text2.setText("每日学习："
					+ object.getInt("reviewcount")
					+ "\n还剩："
					+ object.getInt("remaindays") + "天");
			holder.text3.setText("词条数量："
					+ object.getInt("wordcount") + "\n总共需要："
					+ object.getInt("totaldays") + "天");
			// A null result means no image is ready now, so the default picture is shown and
			// callBack is relied on to set the image later.
			SoftReference<Drawable> drawable = loadImageAysnc.loadImage(name,
					id, logo, logo_md5, callBack);
			if (drawable == null) {
				holder.iview
						.setBackgroundResource(R.drawable.cloud_dict_moren);
				holder.iview
						.setImageResource(R.drawable.cloud_dict_moren);
			} else {
				holder.iview.setImageDrawable(drawable.get());
			}
			super.getView(position, convertView, parent);
			return convertView;
		}

	}

	@SuppressLint("HandlerLeak")
	public boolean onCreateOptionsMenu(Menu menu) {
		// Checked each time the menu is rebuilt by invalidateOptionsMenu, so the add item shows
		// only on the list page.
		if (IsShowMenu) {
			menu.add(0, 1, 0, mainApp.getString(R.string.learnplanmemo))
					.setIcon(
							mainApp.isLight ? R.drawable.rf_learn_addplan_light
									: R.drawable.rf_learn_addplan_dark)
					.setShowAsAction(
							com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_IF_ROOM);
		}

		return true;
	}

	public boolean onOptionsItemSelected(
			com.actionbarsherlock.view.MenuItem item) {
		switch (item.getItemId()) {
		// The add item resets the form (selection, picker list and both labels) before flipping to
		// the form page.
		case 1:
			dictslist.removeAll(dictslist);
			selectindex = 0;
			plan_select1.setText("您还没有添加学习资料");
			plan_set2.setText("还没有设置学习计划。");
			showItemAnimation(1);
			break;
		case android.R.id.home:
			Intent intent = new Intent();
			intent.putExtra("isSetsuccess", isSetsuccess);
			setResult(2, intent);
			finish();
			break;
		}
		// Returns false even after handling the item.
		return false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		mainApp = (RemwordApp) this.getApplication();
		// The theme and window background are set before super.onCreate so they take effect for
		// the views created afterwards.
		setTheme(mainApp.THEME);
		this.getWindow().setBackgroundDrawableResource(
				mainApp.isLight ? R.color.Light : R.color.Dark);
		super.onCreate(savedInstanceState);

		// Replaces the process-wide default handler for uncaught exceptions, not just one for this
		// screen.
		Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandler(
				this));

		inflater = getLayoutInflater();
		setContentView(R.layout.rf_addlearnplan);
		loadImageAysnc = new LoadImageAysnc(mainApp);

		actionbar = getSupportActionBar();
		actionbar.setLogo(R.drawable.rf_learnplanlog);
		actionbar.setDisplayShowTitleEnabled(true);
		actionbar.setDisplayShowCustomEnabled(true);
		actionbar.setDisplayHomeAsUpEnabled(true);
		actionbar.setTitle(mainApp.getString(R.string.learnplanmemo));

		linear1 = (LinearLayout) findViewById(R.id.rf_plan_select);
		plan_select1 = (TextView) findViewById(R.id.rf_plan_select1);
		linear2 = (LinearLayout) findViewById(R.id.rf_learnplanset);
		plan_set2 = (TextView) findViewById(R.id.rf_plan_set2);
		listView = (ListView) findViewById(R.id.rf_addlearnplan_list);
		learnPlanEmptyInfo = (TextView) findViewById(R.id.rf_learnplan_empty_info);
		MainFlipper = (ViewFlipper) findViewById(R.id.rf_learnplan_flipper);

		saveView = getLayoutInflater().inflate(R.layout.rf_dict_comment_btn,
				null);
		createbutton = (ImageButton) saveView
				.findViewById(R.id.rf_user_send_commentview);
		createbutton.setImageDrawable(getResources()
				.getDrawable(
						mainApp.isLight ? R.drawable.abs__ic_cab_done_holo_light
								: R.drawable.abs__ic_cab_done_holo_dark));
		// The done button and its custom action bar view start hidden; showItemAnimation shows
		// them only on the form page.
		createbutton.setVisibility(View.GONE);
		com.actionbarsherlock.app.ActionBar.LayoutParams lp = new com.actionbarsherlock.app.ActionBar.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// Clears the horizontal gravity bits and sets RIGHT, so the custom view sits at the right
		// end of the action bar.
		lp.gravity = lp.gravity & ~Gravity.HORIZONTAL_GRAVITY_MASK
				| Gravity.RIGHT;
		actionbar.setCustomView(saveView, lp);
		saveView.setVisibility(View.GONE);
		mProgress = new ProgressBarDialog(this);

		iadpter = new ImageTextAdapter(R.layout.rf_addlearnplan_list_item,
				planList, inflater);

		listView.setAdapter(iadpter);
		listView.setOnItemClickListener(onItemClick);

		// The dictionary picker is a list view built in code and placed inside the ButtonDialog.
		dictListView = new ListView(this);
		dictListView.setCacheColorHint(getResources().getColor(
				R.color.transparent_background1));
		dictListView.setDivider(mainApp.getDrawable(this,
				R.drawable.rf_noteslistline));

		params = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT);

		dictslist = new ArrayList<HashMap<String, Object>>();
		dictsAdapter = new RadioButtonAdapter(this, dictslist);
		dictListView.setAdapter(dictsAdapter);
		dictListView.setLayoutParams(params);
		dictListView.setOnItemClickListener(itemClickListener);

		listDicts = new ButtonDialog(this);
		listDicts.setView(dictListView);
		listDicts.setTitle(getString(R.string.selectdicts));
		// Confirm and cancel share onClicklistener, which tells them apart by the ids of
		// listDicts.confirm and listDicts.cancel.
		listDicts.setConfirm(getString(R.string.confirm), onClicklistener);
		listDicts.setCancel(getString(R.string.cancel), onClicklistener);
		listDicts.setOnCancelListener(cancelListener);

		linear1.setOnClickListener(onClicklistener);
		linear2.setOnClickListener(onClicklistener);

	}

	@Override
	protected void onResume() {
		// Reloads the plan list each time the activity comes to the front, including the first
		// start.
		handler.sendEmptyMessage(1);
		super.onResume();
	}

	View.OnClickListener onClicklistener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			mainApp.mainLog(5, "AddLearnPlan", "view : " + v);
			// Tapping the dictionary row fetches the type-0 list off the main thread; the handler
			// then fills and opens the picker through message 2.
			if (v.equals(linear1)) {
				mProgress.show();
				new Thread() {
					public void run() {
						BasicBSONObject tempObject = mainApp.getBNData(
								mainApp.LISTTASKDicts, null, null,
								new String[] { "type" }, new int[] { 0 });
						mainApp.mainLog(5, "AddLearnPlan", "501任务资料:"
								+ tempObject);
						// Here only an "ok" of exactly 1 counts as success; any other value just
						// hides the progress dialog.
						if (tempObject.getInt("ok") == 1) {
							Message msg = handler.obtainMessage();
							msg.what = 2;
							msg.obj = tempObject;
							msg.sendToTarget();
						} else {
							handler.sendEmptyMessage(0);
						}
					}
				}.start();

			} else if (v.equals(linear2)) {
				// The plan row needs a chosen dictionary; after a cancel the list is empty, so it
				// does nothing until one is picked again.
				if (dictslist.size() > 0 && dictslist.size() > selectindex) {
					String dict_id = dictslist.get(selectindex).get("id") + "";
					DictLearnPlanDialog dialog = new DictLearnPlanDialog(
							context, mainApp, dict_id);
					dialog.setOnCallBackListener(new onCallbackListener() {

						@Override
						public void listerner(int reviewType, int reviewCount,
								int reviewBegin, int reviewEnd) {
							// Type 1 is a daily count: days are total_count divided by
							// reviewCount, rounded up, e.g. 100 entries at 30 per day gives 100 %
							// 30 = 10, so 3 + 1 = 4 days, while 90 at 30 gives exactly 3; a count
							// of 0 is handled first so the division is never by zero.
							if (reviewType == 1) {
								int total_count = Integer
										.parseInt(dictslist.get(selectindex)
												.get("total_count") + "");
								if (reviewCount == 0) {
									plan_set2.setText("还没有设置学习计划。");
								} else if (total_count % reviewCount == 0) {
									plan_set2.setText("每天学习" + reviewCount
											+ "条，总共需要" + total_count
											/ reviewCount + "完成");
								} else {
									plan_set2.setText("每天学习" + reviewCount
											+ "条，总共需要" + (total_count
											/ reviewCount + 1) + "完成");
								}
								isSetsuccess = true;
							} else if (reviewType == 2) {
								SimpleDateFormat format = new SimpleDateFormat(
										"yyyy-MM-dd ");
								GregorianCalendar gc = new GregorianCalendar();
								gc.setTimeInMillis((long) reviewBegin * 1000);
								String start = format.format(gc.getTime());
								gc.setTimeInMillis((long) reviewEnd * 1000);
								String end = format.format(gc.getTime());
								plan_set2.setText("复习日期：" + start + "到" + end);
								isSetsuccess = true;
							}

							// After any plan is set, the plan list reloads and the flipper returns
							// to the list page.
							handler.sendEmptyMessage(1);
							showItemAnimation(0);
						}
					});
				}
			}

			// Runs after the row checks above because the same listener serves the dialog's
			// confirm and cancel buttons.
			if (v.getId() == listDicts.confirm.getId()) {

				// Confirm copies the chosen dictionary's name into the selection label and keeps
				// dictslist for the plan row.
				plan_select1.setText(dictslist.get(selectindex).get("name")
						+ "");
				listDicts.dismiss();

			} else if (v.getId() == listDicts.cancel.getId()) {
				// Cancel empties dictslist, so the plan row stays inactive until a dictionary is
				// picked again.
				dictslist.removeAll(dictslist);
				listDicts.dismiss();
			}
		}
	};

	/**
	 * Cancelling the dialog another way, such as with back, clears the picker list the same as the
	 * cancel button.
	 */
	DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
		@Override
		public void onCancel(DialogInterface dialog) {
			dictslist.removeAll(dictslist);
			listDicts.dismiss();
		}
	};

	OnItemClickListener onItemClick = new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
				long arg3) {
			// The clicked position indexes planList directly, matching the adapter's getItem.
			String dict_id = ((BasicBSONObject) ((BasicBSONObject) planList.get(arg2)).get("info")).getString("id");
			DictLearnPlanDialog dialog = new DictLearnPlanDialog(
					context, mainApp, dict_id);
			dialog.setOnCallBackListener(new onCallbackListener() {
				
				@Override
				public void listerner(int reviewType, int reviewCount,
						int reviewBegin, int reviewEnd) {
					// Any callback from an existing plan's dialog marks a plan as set and reloads
					// the list.
					isSetsuccess = true;
					handler.sendEmptyMessage(1);
				}
			});
			
		}
	};

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back on the form page (child 1) only flips to the list; on the list page it returns
			// result code 2 with isSetsuccess and finishes.
			if (MainFlipper.getDisplayedChild() == 1) {
				showItemAnimation(0);
			} else {
				Intent intent = new Intent();
				intent.putExtra("isSetsuccess", isSetsuccess);
				setResult(2, intent);
				finish();
			}
		}
		return false;
	}

	OnItemClickListener itemClickListener = new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
				long arg3) {
			// Keeps a single selection: the tapped row is flagged 1 and remembered in selectindex,
			// every other row is flagged 0.
			for (int i = 0; i < dictslist.size(); i++) {
				if (arg2 == i) {
					dictslist.get(i).put("isChecked", 1);
					selectindex = i;
				} else {

					dictslist.get(i).put("isChecked", 0);
				}
			}
			dictsAdapter.notifyDataSetChanged();
		}
	};
	private ImageCallBack callBack = new ImageCallBack() {

		@Override
		public void imageLoaded(String bookid,
				SoftReference<Drawable> softReference) {
			// Finds the row by the id tag set in getView; if the row has scrolled off or been
			// reused for another id, nothing is found and the image is dropped.
			ImageView imageViewTag = (ImageView) listView
					.findViewWithTag(bookid);
			if (imageViewTag != null) {
				// A null reference is treated as a failed load and gets the cloud_dict_image
				// placeholder, different from the default used while loading.
				if (softReference == null) {
					imageViewTag
							.setBackgroundResource(R.drawable.cloud_dict_image);
					imageViewTag
							.setImageResource(R.drawable.cloud_dict_image);
				} else {
					imageViewTag.setImageDrawable(softReference.get());
				}
			}
		}

	};

	/**
	 * Flag 0 slides back to the list page and shows the menu item; any other value slides forward
	 * to the form, hides the item and shows the done button.
	 */
	private void showItemAnimation(int flag) {
		if (flag == 0) {
			MainFlipper.setInAnimation(this, R.anim.slide_left_in);
			MainFlipper.setOutAnimation(this, R.anim.slide_right_out);
			MainFlipper.showPrevious();
			IsShowMenu = true;
			saveView.setVisibility(View.GONE);
			actionbar.setTitle(mainApp.getString(R.string.learnplanmemo));
		} else {
			MainFlipper.setInAnimation(this, R.anim.slide_right_in);
			MainFlipper.setOutAnimation(this, R.anim.slide_left_out);
			MainFlipper.showNext();
			IsShowMenu = false;
			saveView.setVisibility(View.VISIBLE);
			actionbar.setTitle(mainApp.getString(R.string.forumlateplan));

		}
		// Rebuilds the options menu so onCreateOptionsMenu reads the new IsShowMenu.
		invalidateOptionsMenu();
	}

	private void DisplayToast(String str) {
		mainApp.getToast(str).show();
	}

	@Override
	protected void onDestroy() {
		// Dismisses the progress dialog so it does not stay attached to a window that is being
		// destroyed.
		if (mProgress != null) {
			mProgress.dismiss();
		}
		super.onDestroy();
	}
}
