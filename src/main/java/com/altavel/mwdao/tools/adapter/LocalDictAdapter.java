/*
 * Shows the user's local word books in a list, one row per Dict, with its name, owner, expiry,
 * read count, total count and a cover image fetched through LoadImageAysnc. Each row's download
 * area is chosen from one of two sources: a DownDictThread the application still tracks for that
 * dict, or else the fraction saved in the Dict's own progress field. Covers that arrive later come
 * back through the shared callback, which finds the row in bookListView by its tag. Every getView
 * ends by calling MBaseAdapter.getView, which repaints the row background according to the pressed
 * position.
 */
package com.altavel.mwdao.tools.adapter;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.altavel.mwdao.R;
import com.altavel.mwdao.bean.Dict;
import com.altavel.mwdao.common.RemwordApp;
import com.altavel.mwdao.tools.LoadImageAysnc;
import com.altavel.mwdao.tools.thread.DownDictThread;

import java.lang.ref.SoftReference;
import java.text.DecimalFormat;
import java.util.ArrayList;

public class LocalDictAdapter extends MBaseAdapter{
	
	/**
	 * Application object that supplies the light/dark theme flag, resources, running download
	 * threads and logging; it is cast from the Activity's Application in the constructor.
	 */
	private RemwordApp mainApp=null;
	private String TAG="LocalDictAdapter";
	/**
	 * Formats the percentage text with exactly two decimals, so 45.5 becomes "45.50".
	 */
	private DecimalFormat dcmFmt=new DecimalFormat("0.00");
	private ArrayList<Dict> localList=null;
	private Activity context=null;
	private LayoutInflater  inflater;
	/**
	 * Needed by the image callback, which looks up the cover view by tag inside this list after an
	 * asynchronous load.
	 */
	private ListView bookListView;//侦听list里的Item 
	private LoadImageAysnc loadImageAysnc;
	/**
	 * Holds the count of the row most recently bound; it is overwritten on every getView call and
	 * only decides whether that row's download mark is shown.
	 */
	int mCount=0;
	/**
	 * The context must be an Activity whose Application is a RemwordApp, otherwise the cast throws
	 * ClassCastException; the list is kept by reference, so changes to it appear after
	 * notifyDataSetChanged.
	 */
	public LocalDictAdapter(ArrayList<Dict> localList,ListView bookListView,Activity context){
		this.localList=localList;
		this.bookListView=bookListView;
		this.context=context;
		inflater = context.getLayoutInflater();
		mainApp=(RemwordApp) context.getApplication();
		loadImageAysnc=new LoadImageAysnc(mainApp);
	}

	@Override
	public int getCount() {
		// A null list is treated as empty rather than failing.
		return localList != null ? localList.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LocalLexiconViewHolder viewHolder;
		// Lookups and theme colours are done only when a row is first inflated; recycled rows
		// reuse the holder stored as the tag.
		if(convertView==null){
			viewHolder=new LocalLexiconViewHolder();
			convertView = inflater.inflate(R.layout.rf_locallexicon_item_detail_row, null);
			viewHolder.localBookCover=(ImageView) convertView.findViewById(R.id.rf_local_book_cover);
			viewHolder.DownLoadMarks=(ImageView) convertView.findViewById(R.id.rf_download_update_mark);
			viewHolder.Book_Layout_Default=(RelativeLayout) convertView.findViewById(R.id.layout_two_one2_1);
			viewHolder.Book_Layout_Two=(RelativeLayout) convertView.findViewById(R.id.layout_two_two2_2);
			viewHolder.LocalBook_Name=(TextView) convertView.findViewById(R.id.rf_localbook_name);
			viewHolder.EntryReadCount=(TextView) convertView.findViewById(R.id.rf_entry_read_count);
			viewHolder.DictEntryCount=(TextView) convertView.findViewById(R.id.rf_dict_entry_count);
			viewHolder.expirationTime=(TextView) convertView.findViewById(R.id.rf_dict_expiration_time);
			viewHolder.dictUserPublic=(TextView) convertView.findViewById(R.id.rf_dict_user_public);
			viewHolder.DownloadProgressBar=(android.widget.ProgressBar) convertView.findViewById(R.id.rf_dict_download_progress);
			viewHolder.DownloadStatus=(TextView) convertView.findViewById(R.id.rf_dict_download_status);
			viewHolder.DownloadProgress=(TextView) convertView.findViewById(R.id.rf_dict_loading_progress_text);
			// Theme colours are fixed at inflation time, so a row that is recycled after isLight
			// changes keeps its old colours until a new row is inflated.
			viewHolder.LocalBook_Name.setTextColor(mainApp.getResources().getColorStateList(mainApp.isLight ? R.drawable.rf_listview_item_text_title_status : R.drawable.rf_listview_item_text_title_status_dark));
			viewHolder.EntryReadCount.setTextColor(mainApp.getResources().getColorStateList(mainApp.isLight ? R.drawable.rf_listview_item_text_info_status : R.drawable.rf_listview_item_text_info_status_dark));
			viewHolder.DictEntryCount.setTextColor(mainApp.getResources().getColorStateList(mainApp.isLight ? R.drawable.rf_listview_item_text_info_status : R.drawable.rf_listview_item_text_info_status_dark));
			viewHolder.expirationTime.setTextColor(mainApp.getResources().getColorStateList(mainApp.isLight ? R.drawable.rf_listview_item_text_info_status : R.drawable.rf_listview_item_text_info_status_dark));
			viewHolder.dictUserPublic.setTextColor(mainApp.getResources().getColorStateList(mainApp.isLight ? R.drawable.rf_listview_item_text_info_status : R.drawable.rf_listview_item_text_info_status_dark));
			ImageView dict_press_marks=(ImageView) convertView.findViewById(R.id.rf_dict_press_marks);
			dict_press_marks.setBackgroundResource(mainApp.isLight ? R.drawable.rf_dict_public_name : R.drawable.rf_dict_public_name_dark);
			ImageView local_entry_view=(ImageView) convertView.findViewById(R.id.local_entry_view);
			local_entry_view.setBackgroundResource(mainApp.isLight ? R.drawable.rf_entry_count : R.drawable.rf_entry_count_dark);
			ImageView entry_read_view=(ImageView) convertView.findViewById(R.id.entry_read_view);
			entry_read_view.setBackgroundResource(mainApp.isLight ? R.drawable.rf_readed : R.drawable.rf_readed_dark);
			ImageView rf_expiration_time=(ImageView) convertView.findViewById(R.id.rf_expiration_time);
			rf_expiration_time.setBackgroundResource(mainApp.isLight ? R.drawable.expiration_time : R.drawable.expiration_time_dark);
			convertView.setTag(viewHolder);
		}else{
			viewHolder = (LocalLexiconViewHolder) convertView.getTag();
		}
		// The position must be valid for localList; the numeric fields are prefixed with a space
		// so they sit apart from their icons.
		Dict temp=localList.get(position);
		mCount=temp.count;
		viewHolder.LocalBook_Name.setText(temp.name);
		viewHolder.dictUserPublic.setText(" "+temp.user);
		viewHolder.expirationTime.setText(" "+temp.expire);
		viewHolder.EntryReadCount.setText(" "+temp.read_count);
		viewHolder.DictEntryCount.setText(" "+temp.total_count);
		//--------------------------文件存在时直接获取文件----------------------------------------------------
		viewHolder.localBookCover.setTag(temp.id);
		// The tag set just above (the dict id) is what the callback later matches; a cached
		// drawable is used at once, and when none is held or the soft reference was cleared the
		// placeholder is shown on both background and image.
		SoftReference<Drawable> drawable=loadImageAysnc.loadImage(temp.name,temp.id,temp.logo,temp.logo_md5,callBack);
		if(drawable!=null && drawable.get() != null){
        	viewHolder.localBookCover.setImageDrawable(drawable.get());
        }else{
        	viewHolder.localBookCover.setBackgroundResource(R.drawable.cloud_dict_image);
        	viewHolder.localBookCover.setImageResource(R.drawable.cloud_dict_image);
        }
		// The download mark is visible only for dicts whose count is above zero.
		if(mCount > 0){
			viewHolder.DownLoadMarks.setVisibility(View.VISIBLE);
		}else{
			viewHolder.DownLoadMarks.setVisibility(View.GONE);
		}
		//--------------------------检查是否正在下载---------------------------------------------------
		DownDictThread thread = mainApp.traversingDictThread(temp.id);
		// Only a tracked thread whose data.isimport equals 2 switches the row to the second
		// layout; any other case falls back to the saved progress below.
		if(thread != null && thread.data.isimport == 2){//有正在下载的数据
			viewHolder.Book_Layout_Default.setVisibility(View.GONE);
			viewHolder.Book_Layout_Two.setVisibility(View.VISIBLE);	
			
			// A positive step means transfer has started: the bar becomes determinate with max
			// total and progress current, and the status shows the thread's own text only once
			// hava_save is true, otherwise the saving message.
			if(thread.data.step > 0){
				viewHolder.DownloadProgressBar.setIndeterminate(false);
				viewHolder.DownloadProgress.setText(thread.data.down_progress_text);
				viewHolder.DownloadProgressBar.setMax(thread.data.total);
				viewHolder.DownloadProgressBar.setProgress(thread.data.current);
				if(thread.data.hava_save){
					viewHolder.DownloadStatus.setText(thread.data.text_status);
				}else{
					viewHolder.DownloadStatus.setText(mainApp.getResources().getString(R.string.saving_data));
				}
				viewHolder.DownLoadMarks.setBackgroundResource(R.drawable.rf_download_pause);
			}else{
				// With no step yet the bar is reset and made indeterminate, and the row reads as
				// waiting to download.
				viewHolder.DownloadProgressBar.setMax(0);
				viewHolder.DownloadProgressBar.setProgress(0);
				viewHolder.DownloadProgressBar.setIndeterminate(true);
				viewHolder.DownloadProgress.setText("");
				viewHolder.DownLoadMarks.setBackgroundResource(R.drawable.rf_dict_wait_load_status);
				viewHolder.DownloadStatus.setText(mainApp.getResources().getString(R.string.waitfor_download));
			}

		}else{
			// Without an active thread the bar is never indeterminate; a progress strictly between
			// 0 and 1 counts as a paused download.
			viewHolder.DownloadProgressBar.setIndeterminate(false);
			if(temp.progress > 0 && temp.progress < 1){
				viewHolder.Book_Layout_Default.setVisibility(View.GONE);
				viewHolder.Book_Layout_Two.setVisibility(View.VISIBLE);	
				viewHolder.DownLoadMarks.setBackgroundResource(R.drawable.rf_dict_wait_load_status);
				viewHolder.DownloadStatus.setText(mainApp.getResources().getString(R.string.hava_pause));
				viewHolder.DownloadProgressBar.setMax(10000);
				// Progress is scaled onto a 0–10000 bar: for 0.4567, numSize is 4567 and the text
				// shows "45.67％".
				int numSize=(int) (10000*temp.progress);
				viewHolder.DownloadProgressBar.setProgress(numSize);
				mainApp.mainLog(Log.WARN, TAG, "progress = "+temp.progress+",  "+(temp.progress*100)+"%");
				viewHolder.DownloadProgress.setText(dcmFmt.format(temp.progress*100)+"％");
			}else{//无正在下载的数据
				// Progress of 0, 1 or outside that range shows the default layout with the sync
				// mark and clears all download text.
				viewHolder.DownLoadMarks.setBackgroundResource(R.drawable.rf_book_synchronize_refresh);
				viewHolder.DownloadProgressBar.setMax(0);
				viewHolder.DownloadProgressBar.setProgress(0);
				viewHolder.DownloadProgress.setText("");
				viewHolder.DownloadStatus.setText("");
				viewHolder.Book_Layout_Default.setVisibility(View.VISIBLE);
				viewHolder.Book_Layout_Two.setVisibility(View.GONE);	
			}
		}
		/**可以处理选择项*/
		super.getView(position, convertView, parent);
		return convertView;
	}
	/**
	 * @单词本适配器的条目视图协助工具
	 */
	class LocalLexiconViewHolder{

		ImageView localBookCover;//封面
		ImageView DownLoadMarks;
		RelativeLayout Book_Layout_Default;
		RelativeLayout Book_Layout_Two;
		TextView LocalBook_Name;//书名
		TextView CurrentEntryCount;//当前单词条目
		TextView EntryReadCount;//标识查阅
		TextView DictEntryCount;//单词本的单词总量

		TextView expirationTime;
		TextView dictUserPublic;

		//下载相关的控件
		ProgressBar DownloadProgressBar;//下载进度
		TextView DownloadStatus;//下载状态
		TextView DownloadProgress;//下载进度
	}
	/***
	 * 异步加载数据来更新封面图片
	 */
	private LoadImageAysnc.ImageCallBack callBack=new LoadImageAysnc.ImageCallBack() {
		@Override
		public void imageLoaded(String path,
				SoftReference<Drawable> drawable) {
			// Only a view still tagged with the returned key is updated, so a row that was
			// recycled for another dict or scrolled away is left alone.
			ImageView imageView=(ImageView) bookListView.findViewWithTag(path);
			if(imageView!=null){
				if(drawable!=null && drawable.get() != null){
					imageView.setImageDrawable(drawable.get());
				}else{
					imageView.setBackgroundResource(R.drawable.cloud_dict_image);
					imageView.setImageResource(R.drawable.cloud_dict_image);
				}
			}
		}
	};
}
