/*
 * Lets the user choose a storage volume and a folder name to move the app's data path to. onCreate
 * collects the volumes with getSdPath, finds which one holds mainApp.path with getCurPath, and
 * fills the header text's [0], [1] and [2] placeholders with that disk name, volume path and last
 * path segment. Each volume is a HashMap with string keys path, pathname, size and enable, shared
 * by the list, the adapter and the click handlers. Tapping a row makes it selectmap and sets its
 * enable flag. The button checks the name, asks for confirmation, then on a worker thread calls
 * mainApp.ShiftFile with the volume path plus name and the volume's size, closing the screen on
 * success.
 */
package com.altavel.mwdao.ui;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.altavel.mwdao.R;
import com.altavel.mwdao.catchexception.UncaughtExceptionHandler;
import com.altavel.mwdao.common.RemwordApp;
import com.altavel.mwdao.main.RemwordActionbarActivity;
import com.altavel.mwdao.ui.dialog.ButtonDialog;
import com.altavel.mwdao.ui.dialog.ProgressBarDialog;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;

public class SetSysPath extends RemwordActionbarActivity {

	ListView listview = null;
	LinearLayout header;
	RemwordApp mainApp;
	private LayoutInflater inflater;
	private ActionBar actionbar = null;

	ImageTextAdapter iadapter = null;

	ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
	/**
	 * The chosen volume's map; null until a row other than the header is tapped, and the button
	 * refuses to proceed while it is null.
	 */
	HashMap<String, String> selectmap = null;
	ImageView imageview = null;
	ImageButton button = null;
	/**
	 * Filled by getCurPath; all three stay empty when no volume path is a prefix of mainApp.path.
	 */
	String CurPath = "";
	String FileName = "";
	String diskName = "";
	EditText NewFileName = null;
	String modifyName = "";
	private ProgressBarDialog mProgress = null;
	private Thread.UncaughtExceptionHandler previousExceptionHandler = null;

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		if (item.getItemId() == android.R.id.home) {
			// Up does the same as the back key: SetSystemsetting(null), then finish.
			mainApp.SetSystemsetting(null);

			this.finish();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		mainApp = (RemwordApp) getApplication();

		this.setTheme(mainApp.THEME);

		this.getWindow().setBackgroundDrawableResource(
				mainApp.isLight ? R.color.Light : R.color.Dark);

		super.onCreate(savedInstanceState);

		previousExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandler(
				this));

		setContentView(R.layout.rf_setsyspath);
		listview = (ListView) findViewById(R.id.rf_sdlistpath);
		button = (ImageButton) findViewById(R.id.rf_setpath_button);
		NewFileName = (EditText) findViewById(R.id.rf_setpath_name);

		// The progress dialog is created hidden here and shown only once the move is confirmed.
		mProgress = mainApp.showProgress(this, false);

		inflater = LayoutInflater.from(this);

		AbsListView.LayoutParams param = new AbsListView.LayoutParams(
				AbsListView.LayoutParams.FILL_PARENT,
				AbsListView.LayoutParams.WRAP_CONTENT);

		header = new LinearLayout(this);
		header.setOrientation(LinearLayout.VERTICAL);
		header.setLayoutParams(param);
		// 1 is Gravity.CENTER_HORIZONTAL.
		header.setGravity(1);

		// getSdPath must run before getCurPath, which scans the list it fills, and both must run
		// before the header text is built from their results.
		getSdPath();
		getCurPath();

		LinearLayout.LayoutParams params3 = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);

		params3.setMargins(0, 15, 0, 15);

		TextView text3 = new TextView(this);
		text3.setLayoutParams(params3);
		text3.setTextColor(getResources().getColor(
				mainApp.isLight ? R.color.updatevip1 : R.color.TitleDark));
		String str = getResources().getString(R.string.setpathex);
		// Each placeholder is replaced only when its value is non-null, so an unmatched path
		// substitutes empty text.
		if (diskName != null) {
			str = str.replace("[0]", diskName);
		}
		if (CurPath != null) {
			str = str.replace("[1]", CurPath);
		}
		if (FileName != null) {
			str = str.replace("[2]", FileName);
		}

		text3.setText(str);
		text3.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
		header.addView(text3);

		// The header sits at position 0, which is why ItemClickListener ignores position 0 and
		// indexes list with position - 1.
		listview.addHeaderView(header);

		iadapter = new ImageTextAdapter(R.layout.rf_setsyspathatapter, list);
		listview.setAdapter(iadapter);
		listview.setOnItemClickListener(new ItemClickListener());

		actionbar = getSupportActionBar();
		actionbar.setLogo(R.drawable.remword4);
		actionbar.setDisplayHomeAsUpEnabled(true);
		actionbar.setTitle(getResources().getString(R.string.setpath));

		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (selectmap == null) {
					mainApp.getToast(
							getResources().getString(R.string.selectdisk))
							.show();
				} else {
					modifyName = NewFileName.getText().toString().trim();
					// An empty or whitespace-only name shows inputpathname, and a name with
					// anything but letters or digits shows onlyleterordigit; only then is the
					// confirmation dialog built.
					if (modifyName != null && modifyName.trim().length() >= 1) {
						if (!isLetterOrDigit()) {
							mainApp.getToast(
									getResources().getString(
											R.string.onlyleterordigit)).show();
						} else {
							final ButtonDialog dialog = new ButtonDialog(
									SetSysPath.this);
							dialog.setTitle(getResources().getString(
									R.string.dialogtitle));
							dialog.setContent(getResources().getString(
									R.string.confirmsetpath));
							dialog.setCancelable(false);
							dialog.setConfirm(
									getResources().getString(R.string.confirm),
									new View.OnClickListener() {

										@Override
										public void onClick(View v) {
											dialog.dismiss();

											mProgress.show();

											new Thread() {
												@Override
												public void run() {
													// Download threads are closed first, and the whole
													// move runs off the UI thread; the progress
													// dismissal is queued after ShiftFile returns.
													mainApp.closeAllDownThread();
													Boolean result = false;

													// The second ShiftFile argument is false when the
													// current path already lies on the chosen volume and
													// true otherwise; the target is the volume path plus
													// the name, e.g. "/mnt/sdcard/" + "words" gives
													// "/mnt/sdcard/words", and size is the map's string
													// parsed back to an int.
													if (mainApp.path
															.startsWith(selectmap
																	.get("path"))) {
														result = mainApp
																.ShiftFile(
																		SetSysPath.this,
																		false,
																		selectmap
																				.get("path")
																				+ modifyName,
																		Integer.parseInt(""
																				+ selectmap
																						.get("size")));
													} else {
														result = mainApp
																.ShiftFile(
																		SetSysPath.this,
																		true,
																		selectmap
																				.get("path")
																				+ modifyName,
																		Integer.parseInt(""
																				+ selectmap
																						.get("size")));
													}
													runOnUiThread(new Runnable() {
														@Override
														public void run() {
															mProgress.dismiss();
														}
													});
													// Only a true result shows the success toast and
													// closes the screen, on the UI thread; a false
													// result does nothing further.
													if (result) {
														runOnUiThread(new Runnable() {
															@Override
															public void run() {
																mainApp.getToast(
																		getResources()
																				.getString(
																						R.string.success))
																		.show();
																mainApp.close(SetSysPath.this);
															}
														});
													}
												}
											}.start();
										}
									});
							dialog.setCancel(
									getResources().getString(R.string.cancel),
									new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											dialog.dismiss();
										}
									});
							dialog.show();
						}

					} else {
						mainApp.getToast(
								getResources().getString(
										R.string.inputpathname)).show();
					}
				}
			}
		});
	}

	@Override
	protected void onDestroy() {
		Thread.setDefaultUncaughtExceptionHandler(previousExceptionHandler);

		super.onDestroy();

	}

	// 获取所有SD卡路径
	private ArrayList<HashMap<String, String>> getSdPath() {

		// From API 14 volumes come through reflection on StorageVolume.getPath and
		// StorageManager.getVolumeList and getVolumeState; an exception anywhere ends the scan,
		// keeping volumes already added. Older versions list only the primary external storage.
		if (android.os.Build.VERSION.SDK_INT >= 14) {

			StorageManager storageManager = (StorageManager) getSystemService(Context.STORAGE_SERVICE);
			try {
				Class storageVolumeClazz = Class.forName("android.os.storage.StorageVolume");
				Method getPath = storageVolumeClazz.getMethod("getPath");		
				Class cl = storageManager.getClass();

				Method getVolumeList = cl.getMethod("getVolumeList");
				Method getVolumeState = cl.getMethod("getVolumeState",
						String.class);

				Object[] ob = null;

				if (getVolumeList != null) {

					ob = (Object[]) getVolumeList.invoke(storageManager);
				}

				Log.e("ob1", "" + ob);

				if (ob != null && ob.length > 0) {
					int count = ob.length;

					for (int i = 0; i < count; i++) {
						HashMap<String, String> ips = new HashMap<String, String>();

						String Path = "" + getPath.invoke(ob[i]); 

						String Status = "" + getVolumeState.invoke(storageManager, Path);
						
						// The trailing slash lets the path serve both as a prefix for mainApp.path
						// and as a base for appending the folder name; disks are numbered from 1.
						ips.put("path", Path + "/");
						ips.put("pathname", "磁盘" + (i + 1));

						// Only a volume whose state is exactly "mounted" gets a size from
						// SDAvailaleSize; any other gets "0", which the adapter shows with an M
						// suffix.
						if (!Status.equals("mounted")) {
							ips.put("size", "0");
						} else {
							ips.put("size", ""
									+ mainApp.SDAvailaleSize(Path
											+ "/"));
						}
						// "0" means unselected; ItemClickListener sets exactly one entry to "1".
						ips.put("enable", "0");
						list.add(ips);
					}
				}
			} catch (Exception e) {
			}
		} else {
			String path = Environment.getExternalStorageDirectory() + "/";
			HashMap<String, String> ips = new HashMap<String, String>();
			ips.put("path", Environment.getExternalStorageDirectory() + "/");
			ips.put("pathname", "磁盘1");
			ips.put("size", "" + mainApp.SDAvailaleSize(path));
			ips.put("enable", "0");
			list.add(ips);
		}
		return list;
	}

	private void getCurPath() {
		int count = list.size();

		for (int i = 0; i < count; i++) {
			HashMap<String, String> ips = list.get(i);

			// The first volume whose path prefixes mainApp.path wins; FileName is the text after
			// the last slash, e.g. "/mnt/sdcard/remword" gives "remword".
			if (mainApp.path.startsWith("" + ips.get("path"))) {

				CurPath = "" + ips.get("path");

				int lastindex = mainApp.path.lastIndexOf("/");

				FileName = mainApp.path.substring(lastindex + 1);
				diskName = "" + ips.get("pathname");

				return;
			}
		}

	}

	/**
	 * 检查是否是数字或在字母
	 * 
	 * @return
	 */
	private boolean isLetterOrDigit() {

		// Reads the trimmed text and returns true for an empty string, which the caller has
		// already rejected; Character.isLetterOrDigit accepts Unicode letters and digits, not only
		// ASCII.
		String accounts = NewFileName.getText().toString().trim();

		boolean flag = true;
		char[] str = accounts.toCharArray();
		int n = str.length;
		for (int i = 0; i < str.length; i++) {
			if (!Character.isLetterOrDigit(str[i])) {
				flag = false;
				break;

			}
		}
		return flag;
	}

	class ViewHolder {
		ImageView imagev;

		TextView viewTitle;

		TextView viewdesc;
	}

	class ImageTextAdapter extends BaseAdapter {
		private int resource;
		/**
		 * Holds the same list object as the activity, so changes to enable flags show after
		 * notifyDataSetChanged.
		 */
		ArrayList<HashMap<String, String>> itemInfos;

		public ImageTextAdapter(int id, ArrayList<HashMap<String, String>> l) {
			this.resource = id;
			this.itemInfos = l;
		}

		@Override
		public Object getItem(int arg0) {
			return itemInfos.get(arg0);
		}

		@Override
		public long getItemId(int arg0) {

			return arg0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup arg2) {
			ViewHolder viewholder = null;
			if (convertView == null) {
				// A row is inflated and themed only when no recycled view is given; recycled rows
				// keep their colors and reach their views through the ViewHolder tag.
				convertView = inflater.inflate(resource, null);
				viewholder = new ViewHolder();

				viewholder.imagev = (ImageView) convertView
						.findViewById(R.id.rf_setsyspath_selected);
				viewholder.viewTitle = (TextView) convertView
						.findViewById(R.id.rf_setsyspath_name);
				viewholder.viewdesc = (TextView) convertView
						.findViewById(R.id.rf_setsyspath_sdaviable);

				viewholder.viewTitle.setTextColor(getResources().getColor(
						mainApp.isLight ? R.color.black : R.color.TitleDark));
				viewholder.viewdesc.setTextColor(getResources()
						.getColor(
								!mainApp.isLight ? R.color.TitleDark
										: R.color.black));
				viewholder.imagev
						.setBackgroundResource(mainApp.isLight ? R.drawable.rf_updatevip_selected_status
								: R.drawable.rf_updatevip_selected_status_dark);
				convertView.setTag(viewholder);
			} else {
				viewholder = (ViewHolder) convertView.getTag();
			}
			HashMap<String, String> map = list.get(position);
			// An enable of "1" turns the check image's enabled state on for the selected volume;
			// every other row gets it off.
			if (Integer.parseInt("" + map.get("enable")) == 1) {
				viewholder.imagev.setEnabled(true);
			} else {
				viewholder.imagev.setEnabled(false);
			}
			viewholder.viewTitle.setText("" + map.get("pathname"));

			viewholder.viewdesc.setText("可用大小：" + map.get("size") + "M");
			return convertView;
		}

		@Override
		public int getCount() {
			return itemInfos.size();
		}

	}

	class ItemClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Position 0 is the header and is ignored; otherwise all flags are cleared before the
			// tapped row, at position - 1, is set, so only one row is ever selected.
			if (position != 0) {
				selectmap = (HashMap<String, String>) parent.getAdapter()
						.getItem(position);

				if (selectmap != null) {
					for (int i = 0; i < list.size(); i++) {
						list.get(i).put("enable", "0");
					}
					list.get(position - 1).put("enable", "1");
					iadapter.notifyDataSetChanged();
				}
			}
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			mainApp.SetSystemsetting(null);
			finish();
		}

		// Back runs SetSystemsetting(null) and finish, then still passes the event to the
		// superclass.
		return super.onKeyDown(keyCode, event);
	}
}
