/*
 * Lets the user browse the file system from the root, one directory per list, and either pick a
 * file with the extension selected by the intent's type extra or, for type 3, pick the current
 * directory as the app's main path. Tapping a directory replaces the adapter with that directory's
 * listing and updates the title; back walks to the parent until the root is reached. lastFile
 * holds the directory on screen and is shared by the item click, back and save handlers. A picked
 * file returns its path with RESULT_FIRST_USER; a confirmed directory is stored through the app,
 * which is then closed.
 */
package com.altavel.mwdao.tools;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.altavel.mwdao.R;
import com.altavel.mwdao.common.RemwordApp;
import com.altavel.mwdao.main.RemwordActionbarActivity;
import com.altavel.mwdao.ui.dialog.ButtonDialog;

import java.io.File;
import java.util.ArrayList;

public class SelectFile extends RemwordActionbarActivity {
	private ListView listView; // 列表对像
	/**
	 * 1 lists .ycd, 2 .ycm, 4 .yce, 5 .ycq and 6 .ycp files; 3 lists directories only and enables
	 * the save button.
	 */
	private int type; // 类型 用于过滤格式
	private File lastFile; // 当前目录文件
	/**
	 * Root of browsing; back finishes the activity once lastFile's path equals it.
	 */
	private String defaultPath = "/";
	private View saveView;
	private ImageButton createbutton;
	private ActionBar actionbar = null;

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Row holder kept in each row's tag so recycled rows skip findViewById.
	 */
	class FileView {
		TextView fileName;
		ImageView fileIm;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		mainApp = (RemwordApp) getApplication();
		setTheme(mainApp.THEME);
		getWindow().setBackgroundDrawableResource(
				mainApp.isLight ? R.color.Light : R.color.Dark);
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		// Defaults to 1, the .ycd filter, when the extra is missing.
		type = intent.getIntExtra("type", 1);
		setContentView(R.layout.rf_select_flie_mian);
		actionbar = getSupportActionBar();
		actionbar.setLogo(R.drawable.rf_dict_title_bg);
		actionbar.setDisplayHomeAsUpEnabled(true);
		actionbar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM,
				ActionBar.DISPLAY_SHOW_CUSTOM);
		saveView = getLayoutInflater().inflate(R.layout.rf_dict_comment_btn,
				null);
		createbutton = ((ImageButton) saveView
				.findViewById(R.id.rf_user_send_commentview));
		// Only directory-choosing mode shows the done button that saves the current directory.
		if (type == 3) {
			createbutton.setVisibility(View.VISIBLE);
		} else {
			createbutton.setVisibility(View.GONE);
		}
		createbutton.setImageDrawable(getResources().getDrawable(
				mainApp.isLight ? R.drawable.abs__ic_cab_done_holo_light
						: R.drawable.abs__ic_cab_done_holo_dark));
		createbutton.setOnClickListener(new SavePathListener());
		ActionBar.LayoutParams lp = new ActionBar.LayoutParams(
				ActionBar.LayoutParams.WRAP_CONTENT,
				ActionBar.LayoutParams.WRAP_CONTENT);
		lp.gravity = (lp.gravity & ~android.view.Gravity.HORIZONTAL_GRAVITY_MASK)
				| android.view.Gravity.RIGHT;
		actionbar.setCustomView(saveView, lp);
		listView = (ListView) findViewById(R.id.rf_select_list_list);
		// On platforms lacking this method the error is swallowed and the list scrolls without
		// fast scroll.
		try {
			listView.setFastScrollEnabled(true);
		} catch (NoSuchMethodError e) {
		}
		String path = defaultPath;
		actionbar.setTitle(path);

		lastFile = new File(path);
		FileAdapter fileAdapter = new FileAdapter(getFileList(lastFile));
		listView.setAdapter(fileAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long id) {
				if (adapterView != null) {
					File file = (File) adapterView
							.getAdapter().getItem(position);
					// A directory is opened in place; any other entry is the selection and ends
					// the activity.
					if (file.isDirectory()) {
						lastFile = file;
						getSupportActionBar().setTitle(lastFile.getPath());
						FileAdapter fileAdapter = new FileAdapter(
								getFileList(lastFile));
						listView.setAdapter(fileAdapter);
					} else {
						Intent intent = new Intent();
						intent.putExtra("path", file.getPath());
						setResult(RESULT_FIRST_USER, intent);
						finish();
					}
				}
			}

		});

	}

	/**
	 * 重写返回监听
	 */
	@Override
	public void onBackPressed() {
		// Example: from /sdcard/dict, getParent gives /sdcard, then /, where the next back press
		// finishes.
		if (!lastFile.getPath().equals(defaultPath)) {
			String path = lastFile.getParent();
			lastFile = new File(path);
			getSupportActionBar().setTitle(lastFile.getPath());
			FileAdapter fileAdapter = new FileAdapter(getFileList(lastFile));
			listView.setAdapter(fileAdapter);
		} else {
			finish();
		}
	}

	/**
	 * 文件列表适配器
	 */
	class FileAdapter extends BaseAdapter {
		ArrayList<File> arrayList;
		LayoutInflater inflater;

		public FileAdapter(ArrayList<File> arrayList) {
			this.arrayList = arrayList;
			inflater = getLayoutInflater();
		}

		@Override
		public int getCount() {
			return arrayList.size();
		}

		@Override
		public Object getItem(int position) {
			return arrayList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			FileView holder;
			if (convertView == null) {
				holder = new FileView();
				view = inflater.inflate(R.layout.rf_select_list_item, null);
				holder.fileName = (TextView) view
						.findViewById(R.id.rf_select_flie_name);
				holder.fileIm = (ImageView) view
						.findViewById(R.id.rf_select_flie_im);
				holder.fileName
						.setTextColor(getResources()
								.getColorStateList(
										mainApp.isLight ? R.drawable.rf_listview_item_text_title_status
												: R.drawable.rf_listview_item_text_title_status_dark));
				view.setTag(holder);
			} else {
				// A recycled row already carries its holder, so only text and icon are reset
				// below.
				holder = (FileView) (view = convertView).getTag();
			}

			File file = (File) getItem(position);
			holder.fileName.setText(file.getName());

			if (file.isDirectory()) {
				holder.fileIm.setBackgroundResource(R.drawable.rf_flie);
			} else {
				// Files get an icon only outside type 3; type 2 uses the audio icon, every other
				// type the dictionary icon.
				if (type != 3) {
					if (type != 2) {
						holder.fileIm
								.setBackgroundResource(R.drawable.rf_flie_dict);
					} else {
						holder.fileIm
								.setBackgroundResource(R.drawable.rf_flie_audio);
					}
				}
			}

			return view;
		}

	}

	/**
	 * 过滤文件列表
	 */
	private ArrayList<File> getFileList(File file) {

		ArrayList<File> arrayList = new ArrayList<File>();
		ArrayList<File> suffixList = new ArrayList<File>();
		try {
			// listFiles returns null for an unreadable directory; the loop then throws, the catch
			// logs it and the list comes back empty.
			File[] files = file.listFiles();
			String fileName, s;
			for (File f : files) {
				// Hidden directories fall through to the suffix test like files.
				if (!f.isHidden() && f.isDirectory()) {
					arrayList.add(f);
				} else {
					fileName = f.getName();
					// Text after the last dot; lastIndexOf gives -1 for a name without a dot, so
					// the whole name is used; "a.YCD" gives "YCD", matched as "ycd" for type 1.
					s = fileName.substring(fileName.lastIndexOf(".") + 1,
							fileName.length());
					// Type 3 and any other unlisted type have no case, so no files are added.
					switch (type) {
					case 1:
						if (s.toLowerCase().equals("ycd"))
							suffixList.add(f);
						break;
					case 2:
						if (s.toLowerCase().equals("ycm"))
							suffixList.add(f);
						break;
					case 4:
						if (s.toLowerCase().equals("yce"))
							suffixList.add(f);
						break;
					case 5:
						if (s.toLowerCase().equals("ycq"))
							suffixList.add(f);
						break;
					case 6:
						if (s.toLowerCase().equals("ycp"))
							suffixList.add(f);
						break;
					}
				}
			}
			// Matching files are inserted at index 0, ahead of the directories.
			arrayList.addAll(0, suffixList);

		} catch (Exception e) {
			mainApp.mainLog(5, "X", e.toString());
		}

		return arrayList;
	}

	class SavePathListener implements android.view.View.OnClickListener {

		@Override
		public void onClick(View v) {
			final String path = lastFile.getPath();
			// Writability check: a probe directory named by getMd5 of a fixed string is created
			// and deleted; mkdir also returns false if that name already exists, which shows the
			// same toast.
			File file2 = new File(path + "/"
					+ mainApp.getMd5("http://www.notes.example"));
			if (!file2.mkdir()) {
				mainApp.getToast("目录没有读写权限").show();
			} else {
				file2.delete();
				// Fills the 【0】 and 【1】 placeholders with the current and the chosen path.
				// Both paths are inserted literally.
				String content = getString(R.string.setpathex)
						.replace("【0】", mainApp.path)
						.replace("【1】", path);
				final ButtonDialog buttonDialog = new ButtonDialog(
						SelectFile.this);
				buttonDialog.setTitle(getString(R.string.dialogtitle));
				buttonDialog.setContent(content);
				buttonDialog.setConfirm(getString(R.string.confirm),
						new android.view.View.OnClickListener() {

							@Override
							public void onClick(View v) {
								buttonDialog.dismiss();
								// The new path is stored first, then fullyExit is set before close
								// is called on the app with this activity.
								mainApp.setAllMainPath(path);
								finish();
								mainApp.fullyExit = true;
								mainApp.close(SelectFile.this);
							}
						});
				buttonDialog.setCancel(getString(R.string.cancel),
						new android.view.View.OnClickListener() {

							@Override
							public void onClick(View v) {
								buttonDialog.dismiss();
							}
						});
				buttonDialog.show();
			}

		}

	}

}
