/*
 * Lists the user's notebooks from the server and handles opening, deleting, reordering and
 * update-syncing them. Nearly all flow goes through the handler field. Message 1 fetches the list
 * on a worker thread and refills the shared list on the UI thread. Message 13 starts checkNotes,
 * which leads to message 102 (prompt, then SynNotesThread) or 100, while 17, 19 and 104 show sync
 * progress and finish it. A long press stores SelectNoteid and SelectPos, which setItemLongData,
 * the delete prompt and the move cases read later; Issyn and synnotes decide whether rows show
 * sync state.
 */
package com.altavel.mwdao.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.ActionMode;
import com.altavel.mwdao.R;
import com.altavel.mwdao.common.RemwordApp;
import com.altavel.mwdao.database.SocketClient;
import com.altavel.mwdao.localnotes.Localnotesinfo;
import com.altavel.mwdao.tools.CustomActionMode;
import com.altavel.mwdao.tools.adapter.MBaseAdapter;
import com.altavel.mwdao.tools.thread.SynNotesThread;
import com.altavel.mwdao.ui.dialog.ButtonDialog;
import com.altavel.mwdao.ui.dialog.ProgressBarDialog;

import java.util.ArrayList;
import java.util.Map;

import org.bson.BSON;
import org.bson.BasicBSONObject;
import org.bson.types.BasicBSONList;

/**
 * Implements CustomActionMode.longItemCallback so the action mode created in onCreateView can
 * reset clickLongflag through setCliclLongFlag.
 */
public class NotesListFragment extends SherlockFragment implements
		CustomActionMode.longItemCallback {

	private View contentView;

	private MainInterface activity;

	private RemwordApp mainApp;

	private ArrayList<Localnotesinfo> list;

	/**
	 * Holds the same ArrayList as the list field, so the list must be changed in place with
	 * removeAll and addAll, never reassigned, or the adapter stops seeing the data.
	 */
	public ImageTextAdapter iadapter; // 适配器的声明

	private ListView listView;

	private int rnm = 0;

	/**
	 * Book group sent with list requests; onCreate seeds it from the saved booklastid setting, and
	 * message 1 turns null, empty or "null" into "all".
	 */
	public String Groupid;

	private String bookidstr = "";

	private RelativeLayout progressbar = null;

	/**
	 * False while an update check or note sync is running; every path that ends one sets it back
	 * to true and sends message 29 to the activity handler.
	 */
	public boolean updateComplete = true;

	private RelativeLayout linearshowprogress = null;

	private TextView progresstext = null;

	private ProgressBar progeressbar = null;

	private Button progressbutton = null;

	/**
	 * True between onResume and onPause; checkNotes offers the update prompt only while it is set.
	 */
	private boolean isshow = true;

	private ButtonDialog buttonshow = null;

	private CustomActionMode custommode = null;

	private ActionMode mMode = null;

	/**
	 * Arms SelectPos for one move: a move step clears it and the next reload re-arms it while the
	 * action mode is open, so a second press before that reload does not shift SelectPos again.
	 */
	private boolean selectflag = true;

	/**
	 * Set while the long-press action mode is open; message 1 checks it to push the current
	 * selection back into the action mode after each reload.
	 */
	private boolean clickLongflag = false;

	private ProgressBarDialog mProgress;
	ImageView adpositon1 = null;
	ImageView adpositon2 = null;

	private String color;

	/**
	 * Delete confirmation built on the first delete request and reused afterwards; its listener
	 * reads SelectNoteid at click time, so reuse picks up the latest selection.
	 */
	private ButtonDialog buttondialog = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Runs before onCreateView, so activity and mainApp are ready when init builds the dialogs
		// and adapter.
		super.onCreate(savedInstanceState);
		activity = (MainInterface) getActivity();
		mainApp = (RemwordApp) activity.getApplication();
		// When DefaultSetting is null, Groupid stays null; message 1 and checkNotes both send
		// "all" in that case.
		if (mainApp.DefaultSetting != null) {
			Groupid = mainApp.DefaultSetting.getString("booklastid") == null ? ""
					: mainApp.DefaultSetting.getString("booklastid");
		}
		color = mainApp.isLight == true ? "<font color=\t#f9668d>"
				: "<font color=#f9668d>";
	}

	@Override
	public void onResume() {
		super.onResume();
		// Relies on contentView and listView from onCreateView, which the fragment lifecycle runs
		// before onResume.
		listView.setSelection(-1);
		isshow = true;
		handler.sendEmptyMessage(1);
		// A sync thread registered in mainApp.notethread is picked up again: onPause detached this
		// handler, so the first thread gets it back and Issyn makes rows show sync state.
		if (mainApp.notethread.size() > 0) {
			Issyn = true;
			synnotes = mainApp.notethread.get(0);
			synnotes.SetHandler(handler);
			updateComplete = false;
			// One second later the activity's animation view is hidden and its sync view started.
			handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					activity.animView.setVisibility(View.GONE);
					activity.animView.clearAnimation();
					activity.StartSynView();
				}
			}, 1000);

		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		contentView = inflater.inflate(R.layout.rf_local_notes_list, null);
		init();
		// Built after init because it needs iadapter and handler.
		custommode = new CustomActionMode(2, iadapter, handler, mainApp, this);
		// 14, 15 and 16 are the handler cases for the delete prompt, move up and move down; -10
		// matches no case and falls to default.
		custommode.SetHandlerOpt(14, 15, 16, -10, -10, -10);

		return contentView;
	}

	private void init() {
		mProgress = new ProgressBarDialog(activity);
		mProgress.setMessage(mainApp.getString(R.string.dialogmsg1));
		mProgress.setCancelable(true);
		// Created before the adapter, which keeps this same list object.
		list = new ArrayList<Localnotesinfo>();
		listView = (ListView) contentView
				.findViewById(R.id.rf_notes_list_view);
		progressbar = (RelativeLayout) contentView
				.findViewById(R.id.rf_cloud_dict_progressbar1);
		listView.setOnItemClickListener(new ItemClickListener());
		iadapter = new ImageTextAdapter(activity, R.layout.rf_localnotes_item,
				list);
		listView.setAdapter(iadapter);
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				// Records the pressed note before branching, so both the cancel-sync dialog and
				// later action-mode steps see it.
				Localnotesinfo info = list.get(arg2);
				if (info != null) {
					SelectNoteid = info.getNoteid();
					SelectPos = arg2;
					// With no sync running, any open action mode is finished first, and the
					// selection is pushed into custommode before the new mode starts.
					if (!Issyn) {
						if (mMode != null) {
							mMode.finish();
						}
						clickLongflag = true;
						setItemLongData();
						mMode = activity.startActionMode(custommode);
					} else {
						final ButtonDialog dialog = new ButtonDialog(activity);
						dialog.setTitle(mainApp.getString(R.string.dialogtitle));
						dialog.setContent(mainApp.getString(R.string.iscancelsyn));
						dialog.setConfirm(mainApp.getString(R.string.confirm),
								new View.OnClickListener() {

									@Override
									public void onClick(View v) {
										dialog.dismiss();
										// Breaks the sync only when the pressed note is the one
										// being synced now; for any other note the dialog just
										// closes.
										if (synnotes != null
												&& synnotes.CurNoteid
														.equals(SelectNoteid)) {
											synnotes.isbreak = true;
										}
									}
								});

						dialog.setCancel(mainApp.getString(R.string.cancel),
								new View.OnClickListener() {

									@Override
									public void onClick(View v) {
										dialog.dismiss();
									}
								});
						dialog.show();
					}
				}

				// Returning true consumes the press, so no item click follows.
				return true;
			}
		});

		linearshowprogress = (RelativeLayout) contentView
				.findViewById(R.id.rf_notesshowprogress);
		progresstext = (TextView) contentView
				.findViewById(R.id.rf_noteprogress_text);
		progeressbar = (ProgressBar) contentView
				.findViewById(R.id.rf_update_progress);
		progeressbar.setMax(100);
		progressbutton = (Button) contentView
				.findViewById(R.id.rf_noteprogress_button);
		// Only changes the label and disables the button; message 104 re-enables it and hides the
		// progress panel.
		progressbutton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				progresstext.setText("正在断开...");
				progressbutton.setEnabled(false);
			}
		});
		adpositon1 = (ImageView) contentView
				.findViewById(R.id.rf_localnotes_topadshow);
		adpositon2 = (ImageView) contentView
				.findViewById(R.id.rf_localnotes_bottomadshow);
		mainApp.Ad(activity, adpositon1, 2);
		mainApp.Ad(activity, adpositon2, 3);


	}

	private String SelectNoteid = "";

	private int SelectPos = 0;

	public SynNotesThread synnotes = null;

	public boolean Issyn = false;

	private void setItemLongData() {
		// Gives the action mode the selected note id as vinfo and its row index as position;
		// called on each long press and after each reload while clickLongflag is set, so the data
		// follows SelectPos after moves.
		BasicBSONObject temp = new BasicBSONObject();
		temp.append("vinfo", SelectNoteid);
		temp.append("position", SelectPos);
		custommode.setData(temp);
	}

	public class ImageTextAdapter extends MBaseAdapter {
		private Context mContext;
		ArrayList<Localnotesinfo> itemInfos;
		private int resource;
		private LayoutInflater mInflater;
		/**
		 * A single LayoutParams object shared by every title; a margin set on it for one row
		 * applies to every row using it.
		 */
		private RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);

		public ImageTextAdapter(Context context, int resource,
				ArrayList<Localnotesinfo> itemInfos) {
			this.mContext = context;
			this.resource = resource;
			this.itemInfos = itemInfos;
			this.mInflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// The 7dp left margin is converted to pixels once, here in the constructor.
			param.leftMargin = mainApp.dip2px(activity, 7);
		}

		@Override
		public Object getItem(int location) {
			return itemInfos.get(location);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@SuppressWarnings("deprecation")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Inflates and styles a row only when no recycled view is given; the holder stored as
			// the tag avoids repeated findViewById on reuse.
			if (convertView == null) {
				convertView = mInflater.inflate(resource, null);
				holder = new ViewHolder();
				holder.imagev = (ImageView) convertView
						.findViewById(R.id.rf_localnote_image);
				holder.viewTitle = (TextView) convertView
						.findViewById(R.id.localnotes_title); // 书本名称
				holder.viewtotalnum = (TextView) convertView
						.findViewById(R.id.localnotes_totalnums); // 总数量
				holder.Relative = (RelativeLayout) convertView
						.findViewById(R.id.rf_note_sync);
				holder.progress = (ProgressBar) convertView
						.findViewById(R.id.rf_sync_progress);
				holder.protext = (TextView) convertView
						.findViewById(R.id.rf_note_sync_state_key);
				holder.frameLayout = (FrameLayout) convertView
						.findViewById(R.id.localnotes_review_fl);
				// Title, count and sync text pick light or dark color lists from mainApp.isLight,
				// fixed when the row is first inflated.
				holder.viewTitle
						.setTextColor(getResources()
								.getColorStateList(
										mainApp.isLight ? R.drawable.rf_listview_item_text_title_status
												: R.drawable.rf_listview_item_text_title_status_dark));
				holder.viewtotalnum
						.setTextColor(getResources()
								.getColorStateList(
										mainApp.isLight ? R.drawable.rf_listview_item_text_info_status
												: R.drawable.rf_listview_item_text_info_status_dark));
				holder.protext
						.setTextColor(getResources()
								.getColorStateList(
										mainApp.isLight ? R.drawable.rf_listview_item_text_info_status
												: R.drawable.rf_listview_item_text_info_status_dark));

				convertView
						.setBackgroundResource(R.drawable.rf_list_click_color_status);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			Localnotesinfo item = itemInfos.get(position);
			// getLocalnotes sets every review count to "0", so list rows take the notestotal
			// branch, with "[0]" in the template replaced by the count, e.g. 12.
			int num = Integer.parseInt(item.getReviewnum());
			holder.viewTitle.setText((item.getNotesName()));
			SetNotebook(holder.imagev, item.getLogo());
			if (num == 0) {
				String str = mainApp.getString(R.string.notestotal).replace(
						"[0]", "" + item.getNotesTotalnum());
				holder.viewtotalnum.setText(str);
			} else
				holder.viewtotalnum.setText(Html.fromHtml("共"
						+ item.getNotesTotalnum() + "条笔记"));
			// Each branch sets the visibility of the count, sync panel and update marker, because
			// a recycled row may still show another note's state.
			if (item.isIsneedupdate()) {
				holder.frameLayout.setVisibility(View.VISIBLE);
				// While syncing, a row needing update whose id is not yet in synnotes.Oknotelist
				// shows the waiting text at zero progress instead of the count; finished notes
				// show the count again.
				if (Issyn
						&& !synnotes.Oknotelist.contains(item.getNoteid())) {
					holder.viewtotalnum.setVisibility(View.GONE);
					holder.Relative.setVisibility(View.VISIBLE);
					holder.progress.setProgress(0);
					holder.protext.setText(mainApp
							.getString(R.string.synnotewait));
					param.rightMargin = mainApp.dip2px(activity, 10);
					holder.viewTitle.setLayoutParams(param);
				} else {
					holder.viewtotalnum.setVisibility(View.VISIBLE);
					holder.viewTitle.setLayoutParams(param);
					holder.Relative.setVisibility(View.GONE);
				}
			} else {
				holder.viewTitle.setLayoutParams(param);
				holder.frameLayout.setVisibility(View.INVISIBLE);
				holder.Relative.setVisibility(View.GONE);
				holder.viewtotalnum.setVisibility(View.VISIBLE);
			}
			// The base adapter's return value is discarded; the filled convertView is what the
			// list gets.
			super.getView(position, convertView, parent);
			return convertView;
		}

		@Override
		public int getCount() {
			return itemInfos.size();
		}
	}

	class ViewHolder {
		ImageView imagev;
		TextView viewTitle;
		TextView viewtotalnum;
		TextView needupdate;
		RelativeLayout Relative;
		ProgressBar progress;
		TextView protext;
		FrameLayout frameLayout;

	}

	/**
	 * Network work started here runs on new threads, and results come back through runOnUiThread
	 * or another message to this handler.
	 */
	public Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Messages are ignored when the handling thread is interrupted.
			if (!Thread.currentThread().isInterrupted()) {
				switch (msg.what) {
				case 1:// 获取所有笔记列表
					new Thread() {
						@Override
						public void run() {
							BasicBSONObject msgobj = new BasicBSONObject();
							msgobj.append("opt", mainApp.GETBOOKLIST);
							// Groupid itself is rewritten to "all", so later checkNotes calls send
							// "all" too.
							if (Groupid == null || Groupid.equals("")
									|| Groupid.equals("null"))
								Groupid = "all";
							msgobj.append("groupid", Groupid);
							final BasicBSONObject reply = mainApp
									.sendMsg(BSON.encode(msgobj));
							final BasicBSONList booklist = (BasicBSONList) reply
									.get("books");
							final ArrayList<Localnotesinfo> deallist = getLocalnotes(booklist);
							activity.runOnUiThread(new Runnable() {

								@Override
								public void run() {
									// Clearing and refilling in place keeps the adapter's list
									// reference valid.
									if (list != null) {
										list.removeAll(list);
									}
									if (reply.containsField("groupcount")) {
										int groupcount = reply
												.getInt("groupcount");
										// Calls controlSelectedIamge(1, 1) when groupcount exceeds
										// 1, otherwise (1, 0); a reply without groupcount skips
										// the call.
										if (groupcount > 1) {
											activity.controlSelectedIamge(1, 1);
										} else {
											activity.controlSelectedIamge(1, 0);
										}
									}
									list.addAll(deallist);
									// While the action mode is open, re-arms selectflag and pushes
									// the selection again so the next move step can adjust
									// SelectPos.
									if (clickLongflag) {
										selectflag = true;
										setItemLongData();
									}
									iadapter.notifyDataSetChanged();
									progressbar.setVisibility(View.GONE);

									mainApp.CheckException(activity);
								}
							});
						}
					}.start();
					break;
				case 14:
					// The delete prompt opens only when IsSDAvailale passes for LimitSd; otherwise
					// the intenetFalse toast is shown.
					if (mainApp.IsSDAvailale(mainApp.LimitSd)) {
						if (buttondialog == null) {
							buttondialog = new ButtonDialog(activity);
							buttondialog.setTitle(mainApp.getResources()
									.getString(R.string.dialogtitle));
							buttondialog.setContent(mainApp.getResources()
									.getString(R.string.IsDeleteNote));
							buttondialog.setConfirm(mainApp.getResources()
									.getString(R.string.confirm),
									new View.OnClickListener() {

										@Override
										public void onClick(View v) {
											mProgress.show();
											new Thread() {
												@Override
												public void run() {

													// Sends DELNOTE with the selected note id as book_id
													// off the UI thread; an ok above 0 counts as
													// success.
													final BasicBSONObject obj = mainApp
															.getBNData(
																	mainApp.DELNOTE,
																	new String[] { "book_id" },
																	new String[] { SelectNoteid },
																	null, null);
													if (obj.getInt("ok") > 0) {
														activity.runOnUiThread(new Runnable() {

															@Override
															public void run() {
																mProgress
																		.dismiss();
																mainApp.getToast(
																		mainApp.getResources()
																				.getString(
																						R.string.deletesucces))
																		.show();
																// On success the list reloads, the action mode ends
																// and clickLongflag is cleared before that reload
																// runs, so the deleted selection is not pushed
																// again.
																handler.sendEmptyMessage(1);
																if (mMode != null) {
																	mMode.finish();
																}
																clickLongflag = false;
															}
														});
													} else {
														activity.runOnUiThread(new Runnable() {
															@Override
															public void run() {
																mainApp.getToast(
																		mainApp.getResources()
																				.getString(
																						R.string.deletefalse))
																		.show();
																mProgress
																		.dismiss();
															}
														});
													}

												}
											}.start();
											// The dialog closes at once; mProgress stays up until
											// the delete reply arrives.
											buttondialog.dismiss();
										}
									});
							buttondialog.setCancel(mainApp.getResources()
									.getString(R.string.cancel),
									new View.OnClickListener() {

										@Override
										public void onClick(View v) {
											buttondialog.dismiss();
										}
									});

						}

						buttondialog.show();
					} else {
						mainApp.getToast(
								mainApp.getString(R.string.intenetFalse))
								.show();
					}
					break;
				case 2:
					// Redraws rows and hides the loading indicator without fetching again.
					iadapter.notifyDataSetChanged();
					progressbar.setVisibility(View.GONE);
					break;
				case 13:
					// list is null only before init runs; the check is then skipped and finished
					// through message 100.
					if (list != null) {
						updateComplete = false;
						checkNotes(true);
					} else {
						handler.sendEmptyMessage(100);
					}
					break;
				case 15:// 上移单词本
					// Move up: the first press after a reload points SelectPos at the row above,
					// so GetSortList swaps that row with the selected one, e.g. selected row 3
					// becomes 2 and rows 2 and 3 trade places.
					if (selectflag) {
						selectflag = false;
						SelectPos--;
					}
					if (SelectPos >= 0) {
						BasicBSONObject data = new BasicBSONObject();
						data.append("opt", mainApp.NOTEDICTVSORT);
						data.append("list", GetSortList());
						sendSortList(data);
					} else {
						// Pressing up on row 0 gives -1, which restores 0 and re-arms selectflag
						// without sending anything.
						SelectPos = 0;
						selectflag = true;
					}
					break;
				case 16:
					// Move down: swaps SelectPos with the next row, then points SelectPos at the
					// moved note, e.g. row 2 of 5 swaps with 3 and SelectPos becomes 3; the last
					// row or a press before the reload does nothing.
					if (selectflag && SelectPos < list.size() - 1) {
						BasicBSONObject data = new BasicBSONObject();
						data.append("opt", mainApp.NOTEDICTVSORT);
						data.append("list", GetSortList());
						sendSortList(data);
						if (selectflag) {
							selectflag = false;
							SelectPos++;
						}
					}
					break;
				case 17: {
					// Finds the row of synnotes.CurNoteid and subtracts the first visible position
					// to get the on-screen child, e.g. index 7 with first visible 5 updates child
					// 2; rows off screen are not touched.
					int size = list.size();
					int pos = -1;
					int showpos = listView.getFirstVisiblePosition();
					for (int i = 0; i < size; i++) {
						Localnotesinfo info = list.get(i);
						if (info.getNoteid().equals(synnotes.CurNoteid)) {
							pos = i - showpos;
							break;
						}
					}
					if (pos >= 0) {
						View view = listView.getChildAt(pos);
						if (view != null) {
							ProgressBar bar = (ProgressBar) view
									.findViewById(R.id.rf_sync_progress);
							TextView text = (TextView) view
									.findViewById(R.id.rf_note_sync_state_key);
							bar.setProgress(synnotes.progress);
							text.setText(synnotes.proText);
						}
					}
				}
					break;
				case 19:// 下载完成后让界面图标隐藏
					int size = list.size();
					int pos = 0;
					// msg.obj is read as "noteid,count"; the matching note's total is set to count
					// before its sync panel is hidden and the adapter refreshed.
					String str = msg.obj + "";
					String[] maps = str.split(",");
					for (int i = 0; i < size; i++) {
						Localnotesinfo info = list.get(i);
						if (info.getNoteid().equals(maps[0])) {
							pos = i;
							info.setNotesTotalnum(Integer.parseInt(maps[1]));// 更新本地的总数
							break;
						}
					}
					// pos stays 0 when no note id matches.
					View view = listView.getChildAt(pos);
					if (view != null) {
						RelativeLayout relative = (RelativeLayout) view
								.findViewById(R.id.rf_note_sync);
						TextView tview = (TextView) view
								.findViewById(R.id.localnotes_totalnums);
						relative.setVisibility(View.GONE);
						tview.setVisibility(View.VISIBLE);
					}
					iadapter.notifyDataSetChanged();
					break;
				case 20:
					// Clears sync state, sends opt 321 through getBNData off the UI thread (the
					// same opt checkNotes sends) and then reloads.
					Issyn = false;
					new Thread() {
						@Override
						public void run() {
							mainApp.getBNData(321, null,
									null, null, null);
							handler.sendEmptyMessage(1);
						}
					}.start();
					break;
				case 100:
					// Ends an update check with no sync: toast, completion flag, message 29 to the
					// activity, and a reload.
					mainApp.getToast(mainApp.getString(R.string.notesupdata))
							.show();
					updateComplete = true;
					activity.handler.sendEmptyMessage(29);
					handler.sendEmptyMessage(1);
					break;
				case 101:
					// Sends INTERRUPT_NOTES_SYNC with bookidstr as book_id, on the handler's
					// thread.
					mainApp.getBNData(mainApp.INTERRUPT_NOTES_SYNC,
							new String[] { "book_id" },
							new String[] { bookidstr }, null, null);
					break;
				case 102:
					if (mainApp.IsSDAvailale(mainApp.LimitSd)) {
						@SuppressWarnings({ "unchecked" })
						ArrayList<String> map = (ArrayList<String>) msg.obj;
						int size_l = map.size();
						buttonshow = new ButtonDialog(activity);
						buttonshow.setTitle(mainApp.getString(R.string.remind));
						String content = mainApp
								.getString(R.string.needupdatecheck) + size_l
								+ mainApp.getString(R.string.needupdatenotes);
						buttonshow.setContent(content);
						buttonshow.setConfirm(
								mainApp.getString(R.string.confirm),
								new View.OnClickListener() {

									@Override
									public void onClick(View v) {
										buttonshow.dismiss();
										Issyn = true;
										iadapter.notifyDataSetChanged();
										// Issyn is already set so rows show waiting state; a new
										// SynNotesThread starts only when mainApp.notethread holds
										// no thread.
										if (mainApp.notethread.size() <= 0) {
											synnotes = new SynNotesThread(
													mainApp, map, activity);
											synnotes.SetHandler(handler);
											synnotes.start();
										}

									}
								});
						buttonshow.setCancel(mainApp.getString(R.string.cancel),
								new View.OnClickListener() {

									@Override
									public void onClick(View v) {
										buttonshow.dismiss();
										// Declining goes through message 100, so the check ends
										// the same way as when nothing needs updating.
										handler.sendEmptyMessage(100);
									}
								});
						buttonshow.show();
					} else {
						// When the SD check fails, ShiftFile runs and the check ends without a
						// prompt.
						mainApp.ShiftFile(activity, true);
						updateComplete = true;
						activity.handler.sendEmptyMessage(29);
					}
					break;
				case 104:
					// Sync finished: clears sync state and synnotes.Oknotelist so getView stops
					// showing per-note progress, then reloads and notifies the activity; synnotes
					// must be set when this arrives.
					updateComplete = true;
					progressbutton.setEnabled(true);
					linearshowprogress.setVisibility(View.GONE);
					Issyn = false;
					synnotes.Oknotelist.removeAll(synnotes.Oknotelist);
					handler.sendEmptyMessage(1);
					activity.handler.sendEmptyMessage(29);
					break;
				default:
					break;
				}
			}
		}
	};

	// 根据提供的数据获取相应的对象
	public ArrayList<Localnotesinfo> getLocalnotes(BasicBSONList list) {
		// Turns the reply's books into list items and rebuilds mainApp.noteslist as {id, name}
		// pairs in the same order; a null list or finishing activity gives an empty result and
		// leaves mainApp.noteslist untouched.
		rnm = 0;
		ArrayList<Localnotesinfo> local = new ArrayList<Localnotesinfo>();
		if (list != null && activity != null && !activity.isFinishing()) {
			int size = list.size();
			mainApp.noteslist.removeAll(mainApp.noteslist);
			for (int i = 0; i < size; i++) {
				BasicBSONObject item = (BasicBSONObject) list.get(i);
				Localnotesinfo mylinofo = new Localnotesinfo();
				mylinofo.setNotesName(item.getString("name"));
				mylinofo.setNoteid(item.getString("id"));
				mylinofo.setNotetype(item.getInt("booktype"));
				mylinofo.setNotesTotalnum(item.getInt("count"));
				mylinofo.setLogo(item.getInt("logo"));
				String[] map = { item.getString("id"), item.getString("name") };
				mainApp.noteslist.add(map);
				// A missing or non-integer update field is printed, and the item's update flag is
				// not set here.
				try {
					if (item.getInt("update") > 0) {
						mylinofo.setIsneedupdate(true);
					} else {
						mylinofo.setIsneedupdate(false);
					}
				} catch (Exception e) {
					System.out.println("eee:" + e);
				}
				// Review count is fixed at "0", which selects the notestotal text in getView.
				mylinofo.setReviewnum("0");
				local.add(mylinofo);
			}
		}
		return local;
	}

	/**
	 * Calls mainApp.sendMsg on the calling thread for one book's info; returns its booktype parsed
	 * from its string form, or -1 when info or booktype is missing.
	 */
	public int getBookType(String book_id) {
		BasicBSONObject msgobj = new BasicBSONObject();
		Map<String, Object> map;
		msgobj.append("opt", mainApp.GET_BOOK_INFO);
		msgobj.append("book_id", book_id);
		final BasicBSONObject msg = mainApp.sendMsg(BSON.encode(msgobj));
		map = (Map<String, Object>) msg.get("info");
		if (map != null && map.get("booktype") != null)
			return Integer.parseInt(map.get("booktype") + "");
		return -1;
	}

	private void SetNotebook(ImageView view, int flag) {
		// Logo values 1 to 14 pick the matching cover drawable; any other value, including 0 and
		// negatives, falls back to cover 1.
		switch (flag) {
		case 1:
			view.setBackgroundResource(R.drawable.rf_notecheck_cover1);
			break;
		case 2:
			view.setBackgroundResource(R.drawable.rf_notecheck_cover2);
			break;
		case 3:
			view.setBackgroundResource(R.drawable.rf_notecheck_cover3);
			break;
		case 4:
			view.setBackgroundResource(R.drawable.rf_notecheck_cover4);
			break;
		case 5:
			view.setBackgroundResource(R.drawable.rf_notecheck_cover5);
			break;
		case 6:
			view.setBackgroundResource(R.drawable.rf_notecheck_cover6);
			break;
		case 7:
			view.setBackgroundResource(R.drawable.rf_notecheck_cover7);
			break;
		case 8:
			view.setBackgroundResource(R.drawable.rf_notecheck_cover8);
			break;
		case 9:
			view.setBackgroundResource(R.drawable.rf_notecheck_cover9);
			break;
		case 10:
			view.setBackgroundResource(R.drawable.rf_notecheck_cover10);
			break;
		case 11:
			view.setBackgroundResource(R.drawable.rf_notecheck_cover11);
			break;
		case 12:
			view.setBackgroundResource(R.drawable.rf_notecheck_cover12);
			break;
		case 13:
			view.setBackgroundResource(R.drawable.rf_notecheck_cover13);
			break;
		case 14:
			view.setBackgroundResource(R.drawable.rf_notecheck_cover14);
			break;
		default:
			view.setBackgroundResource(R.drawable.rf_notecheck_cover1);
			break;
		}
	}

	class ItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
				long arg3) {
			// The adapter returns the shared list's entry for that position.
			Localnotesinfo localdict = (Localnotesinfo) arg0.getAdapter().getItem(arg2);
			// The chosen book reaches NotesBrowse through these mainApp fields, not through the
			// intent.
			mainApp.book_id = localdict.getNoteid();
			mainApp.book_name = localdict.getNotesName();
			mainApp.book_type = localdict.getNotetype();
			mainApp.book_total_count = localdict.getNotesTotalnum();
			Intent intent = new Intent();
			intent.setClass(activity, NotesBrowse.class);
			startActivity(intent);
		}
	}

	/**
	 * 检测笔记本是否更新
	 */
	private void checkNotes(final boolean IsShowUpdate) {
		// Runs the whole check on a new thread with its own SocketClient, which each exit path
		// closes; UI work is posted with runOnUiThread.
		new Thread() {
			@Override
			public void run() {
				if (list != null) {
					final SocketClient socket = new SocketClient(mainApp);
					if (mainApp.isNetworkAvailable(activity) == false) {
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								mainApp.getToast(
										mainApp.getString(R.string.intenetFalse))
										.show();
								updateComplete = true;
								activity.handler.sendEmptyMessage(29);
							}
						});
						socket.closeSocket();
					} else {
						BasicBSONObject Detect = new BasicBSONObject();
						Detect.append("opt", 321);
						// Only null is mapped to "all" here.
						Detect.append("groupid", (Groupid == null) ? "all"
								: Groupid);
						final BasicBSONObject reply = socket.sendMsg(BSON
								.encode(Detect));
						final BasicBSONList templist = (BasicBSONList) reply
								.get("books");
						// A negative ok ends the check, using the server's error text for the
						// toast when present.
						if (reply.getInt("ok") < 0) {
							if (reply.getString("error") != null) {
								activity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										mainApp.getToast(
												reply.getString("error")).show();
									}
								});

							} else {
								activity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										mainApp.getToast(
												mainApp.getString(R.string.intenetFalse))
												.show();
									}
								});

							}
							updateComplete = true;
							activity.handler.sendEmptyMessage(29);
							socket.closeSocket();
						} else {
							if (templist == null) {
								mainApp.getToast(
										mainApp.getString(R.string.intenetFalse))
										.show();
								updateComplete = true;
								activity.handler.sendEmptyMessage(29);
								socket.closeSocket();
							} else {
								// The fresh list is shown even when the prompt is skipped.
								activity.runOnUiThread(new Runnable() {

									@Override
									public void run() {
										list.removeAll(list);
										list.addAll(getLocalnotes(templist));
										iadapter.notifyDataSetChanged();
										progressbar.setVisibility(View.GONE);
									}
								});
								socket.closeSocket();
								// Prompts only while visible and when the caller asked; ids with
								// update above 0 are collected, e.g. books with update 1, 0 and 2
								// give two ids and message 102, none gives message 100.
								if (isshow && IsShowUpdate) {
									int size = templist.size();
									ArrayList<String> updatelist = new ArrayList<String>();
									for (int i = 0; i < size; i++) {
										BasicBSONObject bsbject = (BasicBSONObject) templist
												.get(i);
										try {
											if (bsbject.getInt("update") > 0) {
												updatelist.add(bsbject
														.getString("id"));
											}
										} catch (Exception e) {
											System.out.println(e);
										}
									}
									if (updatelist.size() > 0) {
										Message msg = new Message();
										msg.obj = updatelist;
										msg.what = 102;
										handler.sendMessage(msg);
									} else {
										handler.sendEmptyMessage(100);
									}
								} else {
									updateComplete = true;
									activity.handler.sendEmptyMessage(29);
								}
							}
						}
					}
				}
			}
		}.start();
	}

	@Override
	public void onPause() {
		// Clearing isshow stops a running checkNotes from prompting while paused.
		isshow = false;
		if (mMode != null) {
			// clickLongflag is cleared before the mode finishes so later reloads stop pushing
			// selection data.
			clickLongflag = false;
			mMode.finish();
		}
		// Detaches this handler from the sync thread; onResume attaches it again through
		// mainApp.notethread.
		if (synnotes != null)
			synnotes.RemoveHandler();
		super.onPause();
	}

	@Override
	public void onDestroy() {
		if (mProgress != null)
			mProgress.dismiss();
		super.onDestroy();
	}

	private ArrayList<BasicBSONObject> GetSortList() {
		// Builds the full order for NOTEDICTVSORT: each note keeps its index as pos except
		// SelectPos and the next note, which trade places, e.g. four notes with SelectPos 1 give
		// A:0, B:2, C:1, D:3; SelectPos must be below the last index.
		ArrayList<BasicBSONObject> slist = new ArrayList<BasicBSONObject>();
		int size = list.size();
		for (int i = 0; i < size; i++) {
			Localnotesinfo item = list.get(i);
			if (SelectPos == i) {
				BasicBSONObject entry = new BasicBSONObject();
				entry.append("id", item.getNoteid());
				entry.append("pos", i + 1);
				slist.add(entry);
				item = list.get(i + 1);
				entry = new BasicBSONObject();
				entry.append("id", item.getNoteid());
				entry.append("pos", i);
				slist.add(entry);
				// Skips the next note, already emitted with the swapped position.
				i++;
			} else {
				BasicBSONObject entry = new BasicBSONObject();
				entry.append("id", item.getNoteid());
				entry.append("pos", i);
				slist.add(entry);
			}
		}
		return slist;
	}

	private void sendSortList(final BasicBSONObject data) {
		// Sends the order off the UI thread, logs the reply and reloads through message 1, which
		// also re-arms selectflag while the action mode is open.
		new Thread() {
			@Override
			public void run() {
				BasicBSONObject object = mainApp.sendMsg(BSON.encode(data));
				Log.e("object", object + "");
				handler.sendEmptyMessage(1);
			}
		}.start();
	}

	@Override
	public void setCliclLongFlag(boolean flag) {
		// Called through longItemCallback; false stops reloads from pushing selection data into
		// the action mode.
		clickLongflag = flag;
	}

}
