/*
 * Renders offline download rows from a Voiceinfo list, reusing row views through ViewHolder. For
 * each row it looks on mainApp for a DownOfflineThread matching the voice id. If that thread has
 * importVoice 2, the thread's data drives the progress bar and status. Otherwise the row's stored
 * progress shows either a paused percentage or its capacity and update text. With OfflineType 0
 * the lookup splits the id into a prefix and a number.
 */
package com.altavel.mwdao.ui;

import android.app.Activity;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.umeng.common.Log;
import com.altavel.mwdao.R;
import com.altavel.mwdao.bean.Voiceinfo;
import com.altavel.mwdao.common.RemwordApp;
import com.altavel.mwdao.tools.adapter.MBaseAdapter;
import com.altavel.mwdao.tools.thread.DownOfflineThread;

import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * 离线下载和本地原声标准界面的listView的adapter
 * 
 */
public class ListOffLineAdapter extends MBaseAdapter {

	private ArrayList<Voiceinfo> list;
	private LayoutInflater minflater;
	private Activity mContext;
	/**
	 * Gives two decimals for the paused percentage, e.g. 45.67.
	 */
	private DecimalFormat decimal = new DecimalFormat("0.00");
	private int resource;
	private RemwordApp mainApp = null;
	/**
	 * 0 switches thread lookup to the split "prefix-number" id.
	 */
	private int OfflineType = 0;

	/**
	 * 功能：构造函数。 描述：设置传入页面的Activity对象。
	 */
	public ListOffLineAdapter(Activity context, int resource, ArrayList<Voiceinfo> vlist, int OfflineType) {
		super();
		this.mContext = context;
		this.resource = resource;
		minflater = LayoutInflater.from(mContext);
		this.list = vlist;
		this.mainApp = (RemwordApp) this.mContext.getApplication();
		this.OfflineType = OfflineType;
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		// Inflates and themes the text colours only once; recycled views keep their holder and
		// colours.
		if (convertView == null) {
			convertView = minflater.inflate(resource, null);
			viewHolder = new ViewHolder();
			viewHolder.voice_name = (TextView) convertView.findViewById(R.id.rf_listvoice_title);
			viewHolder.current_state = (TextView) convertView.findViewById(R.id.rf_listvoice_num);
			viewHolder.current_progress_text = (TextView) convertView.findViewById(R.id.rf_listvoice_updatenum);
			viewHolder.progressbar = (ProgressBar) convertView.findViewById(R.id.rf_listvoice_progress);
			viewHolder.voice_name.setTextColor(mContext.getResources().getColorStateList(
					mainApp.isLight ? R.drawable.rf_listview_item_text_title_status
							: R.drawable.rf_listview_item_text_title_status_dark));
			viewHolder.current_state.setTextColor(mContext.getResources().getColorStateList(
					mainApp.isLight ? R.drawable.rf_listview_item_text_info_status
							: R.drawable.rf_listview_item_text_info_status_dark));
			viewHolder.current_progress_text.setTextColor(mContext.getResources().getColorStateList(
					mainApp.isLight ? R.drawable.rf_listview_item_text_info_status
							: R.drawable.rf_listview_item_text_info_status_dark));
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// 控件赋值
		Voiceinfo vinfo = list.get(position);
		viewHolder.voice_name.setText(vinfo.title);
		viewHolder.voiceid = vinfo.voiceid;
		DownOfflineThread thread = mainApp.traversingThread(vinfo.voiceid);
		if (OfflineType == 0) {
			// An id like "abc-3" becomes traversingThreadbytype("abc", 3). Without a dash the
			// plain id lookup is used. parseInt throws if the part after the dash is not numeric.
			String ids[] = vinfo.voiceid.split("-");
			if (ids.length > 1)
				thread = mainApp.traversingThreadbytype(ids[0], Integer.parseInt(ids[1]));
			else
				thread = mainApp.traversingThread(vinfo.voiceid);
		}
		if (thread != null && thread.data.importVoice == 2) {
			viewHolder.progressbar.setMax(thread.data.total);
			viewHolder.progressbar.setProgress(thread.data.progress);
			viewHolder.current_progress_text.setText(thread.data.progress_text);
			// had_save false shows the saving text. Otherwise step > 0 shows the thread's status,
			// and step 0 shows an indeterminate bar with the waiting text.
			if (thread.data.had_save) {
				if (thread.data.step > 0) {
					viewHolder.progressbar.setIndeterminate(false);
					viewHolder.current_state.setText(thread.data.progress_status);
				} else {
					viewHolder.progressbar.setIndeterminate(true);
					viewHolder.current_state.setText("等待下载...");
				}
			} else {
				viewHolder.progressbar.setIndeterminate(false);
				viewHolder.current_state.setText("正在保存数据...");
			}
			viewHolder.progressbar.setVisibility(View.VISIBLE);
		} else {
			viewHolder.progressbar.setIndeterminate(false);
			Log.e("vinfo.progress", "vinfo.progress" + vinfo.progress);
			// A fraction strictly between 0 and 1 means paused. For example, 0.4567 shows "45.67％"
			// and fills 4567 of 10000.
			if (vinfo.progress > 0 && vinfo.progress < 1) {
				viewHolder.current_state.setText("已经暂停");
				viewHolder.current_progress_text.setText(this.decimal.format(vinfo.progress * 100) + "％");
				viewHolder.progressbar.setMax(10000);
				viewHolder.progressbar.setProgress((int) (vinfo.progress * 10000));
				viewHolder.progressbar.setVisibility(View.VISIBLE);
			} else {
				// Type 0 shows needupdate in red when needupdateFlag is set; types 1 and 2 show it
				// plain. Any other type sets no text, so a recycled view keeps its old text.
				switch (vinfo.offlinetype) {
				case 0:
					viewHolder.current_state.setText(vinfo.capatity);
					if (vinfo.needupdateFlag) {
						Spanned text = Html.fromHtml("<font color='red'>" + vinfo.needupdate + "</font>");
						viewHolder.current_progress_text.setText(text);
					} else
						viewHolder.current_progress_text.setText(vinfo.needupdate);
					break;
				case 1:
					viewHolder.current_state.setText(vinfo.capatity);
					viewHolder.current_progress_text.setText(vinfo.needupdate);
					break;
				case 2:
					viewHolder.current_state.setText(vinfo.capatity);
					viewHolder.current_progress_text.setText(vinfo.needupdate);
					break;
				}
				// Resets and hides the bar, so a recycled view does not show a previous row's
				// progress.
				viewHolder.progressbar.setMax(0);
				viewHolder.progressbar.setProgress(0);
				viewHolder.progressbar.setVisibility(View.GONE);
			}
		}
		// The base class result is ignored; the view prepared here is what gets returned.
		super.getView(position, convertView, parent);
		return convertView;
	}

	@Override
	public int getCount() {
		// A null list gives zero rows instead of throwing.
		return list != null ? list.size() : 0;
	}
}
