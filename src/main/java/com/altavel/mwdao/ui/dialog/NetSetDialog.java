/*
 * A ButtonDialog that offers to open the system wireless settings. A checkbox in it mirrors the
 * "isRemindNetState" setting. One listener serves the confirm button, the cancel button and the
 * checkbox, telling them apart by view id.
 */
package com.altavel.mwdao.ui.dialog;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;

import com.altavel.mwdao.R;
import com.altavel.mwdao.common.RemwordApp;

/**
 * 网络设置弹出框
 */
public class NetSetDialog extends ButtonDialog {// 网络设置弹出框

	private RemwordApp mApp;
	private LayoutInflater inflater;
	private View customView;
	private Activity context;
	private CheckBox checkBox;

	public NetSetDialog(Activity context) {
		super(context);
		this.context = context;
		mApp = (RemwordApp) this.context.getApplication();
		init();
	}

	private void init() {
		inflater = context.getLayoutInflater();
		customView = inflater.inflate(R.layout.rf_net_set, null);
		setView(customView);
		setTitle(context.getString(R.string.dialogtitle));
		checkBox = (CheckBox) customView
				.findViewById(R.id.rf_network_set_not_remind);
		// Read from SystemSetting and defaults to false when the key is absent.
		boolean isRemindNetState = mApp.SystemSetting.getBoolean(
				"isRemindNetState", false);
		checkBox.setChecked(isRemindNetState);
		checkBox.setOnClickListener(onClickListener);
		checkBox.setTextColor(context.getResources().getColor(
				mainApp.isLight ? R.color.TitleLight : R.color.TitleDark));
		checkBox.setButtonDrawable(mainApp.isLight ? R.drawable.rf_sechbar_box_status : R.drawable.rf_sechbar_box_status_dark);
		checkBox.setText(R.string.notcaution);
		setConfirm("设置", onClickListener);
		setCancel("取消", onClickListener);
	}

	private View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			// confirm and cancel are ButtonDialog fields filled by setConfirm and setCancel in
			// init, which run before any click.
			if (v.getId() == confirm.getId()) {
				// 设置。
				context.startActivity(new Intent(
						Settings.ACTION_WIRELESS_SETTINGS));
				dismiss();
			} else if (v.getId() == cancel.getId()) {
				// 取消
				dismiss();
			} else if (v.getId() == checkBox.getId()) {
				// 点击了 此选项
				boolean flag = checkBox.isChecked();
				// Each checkbox click commits the new value at once, whichever button later closes
				// the dialog.
				mApp.editor.putBoolean("isRemindNetState", flag);
				mApp.editor.commit();
			}

		}
	};
}
