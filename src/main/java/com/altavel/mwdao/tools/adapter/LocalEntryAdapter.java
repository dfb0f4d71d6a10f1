/*
 * Lists the words of one dictionary, each a BSON object read for its "name" and "desc", with an
 * optional picture, a pronounce button and an add-note button. The display flag and isVoice decide
 * which of those controls appear, and the pressed index set from outside decides which row is
 * highlighted. Pictures come from a file path built from the app's cache path and an MD5 of the
 * word, loaded through LoadImageAysnc with the application's shared image cache, and late arrivals
 * are applied by the callback via findViewWithTag. Pronouncing runs RemwordApp.PlayWord on a new
 * thread per click, and adding a note goes through an AddNote made once in the constructor.
 */
package com.altavel.mwdao.tools.adapter;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.altavel.mwdao.R;
import com.altavel.mwdao.bean.Entrybean;
import com.altavel.mwdao.common.RemwordApp;
import com.altavel.mwdao.main.AddNote;
import com.altavel.mwdao.tools.LoadImageAysnc;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;

import org.bson.BasicBSONObject;

/**
 * 本地预览单词自定义适配器
 */
public class LocalEntryAdapter extends BaseAdapter {
	private final String TAG="LocalEntryAdapter";
	private ArrayList<BasicBSONObject> Data = null;
	private Activity mContext = null;
	private RemwordApp mApp=null;
	private LayoutInflater inflate = null;
	/**
	 * When true, rows show the voice layout and the add-note button; it affects rows bound after
	 * the change.
	 */
	private boolean display=false;//true显示，false不显示	
	private int isVoice=0;	//语音文件是否下载 	1为下载 0 为未下载
	private int cloude=0;
	private AddNote addnotes;
	private String dict_id;
	/**
	 * The same map object as the application's image cache, so pictures loaded here are shared
	 * with other users of that cache.
	 */
	private HashMap<String, SoftReference<Drawable>> cache;
	public LoadImageAysnc aysnc;
	/**
	 * -1 matches no position, so no row is highlighted until setPressedItem is called.
	 */
	private int mItemIndex = -1;
	private ListView listView; 
	


	public LocalEntryAdapter(ArrayList<BasicBSONObject> mData, Activity context,ListView listView, RemwordApp mainApp,String dict_id) {
										
		Data = mData;
		mContext = context;
		this.listView=listView; 
		mApp=mainApp;
		inflate = mContext.getLayoutInflater();
		this.dict_id = dict_id;
		// One AddNote instance serves every row; the dict id given to it here is fixed, while each
		// click passes the current getDict_id().
		addnotes=new AddNote(mContext, null, dict_id);
		cache=mApp.imgCache;
		aysnc=new LoadImageAysnc(mainApp,cache);
	}

	public boolean isDisplay() {
		return display;
	}

	public void setDisplay(boolean display) {
		this.display = display;
	}
	public void setVoice(int voice){
		this.isVoice = voice;		
	}
	public int isVoice(){
		return isVoice;
	}
	public void setDict_id(String dict_id) {
		this.dict_id = dict_id;
	}

	public String getDict_id() {
		return dict_id;
	}
	public void setCloude(int cloude) {
		this.cloude = cloude;
	}

	public int getCloude() {
		return cloude;
	}

	public void setPressedItem(int Index) {
		this.mItemIndex = Index;
	}

	public int getPressdItem() {
		return this.mItemIndex;
	}

	public int getCount() {
		return Data.size();
	}

	public Object getItem(int position) {
		return Data.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		Entrybean viewHolder;
		// A recycled view with no tag is treated like a new one and inflated again.
		if (convertView == null || convertView.getTag() ==null) {
			viewHolder = new Entrybean();
			convertView = inflate.inflate(R.layout.rf_dict_entry_item, null);
			viewHolder.add_voice_layout	= (LinearLayout) convertView.findViewById(R.id.rf_add_voice_layout);						
			viewHolder.word_voice	= (ImageButton) convertView.findViewById(R.id.rf_word_voice);
			viewHolder.entry_addnotes	= (ImageButton) convertView.findViewById(R.id.rf_item_addnotes);
			viewHolder.entry_name	= (TextView) convertView.findViewById(R.id.rf_book_item_name);
			viewHolder.entry_desc	= (TextView) convertView.findViewById(R.id.rf_book_item_desc);
			viewHolder.entry_logo = (ImageView) convertView.findViewById(R.id.rf_dict_entry_logo);
			viewHolder.entry_addnotes.setBackgroundDrawable(mContext.getResources().getDrawable(mApp.isLight ? R.drawable.rf_item_addnotes : R.drawable.rf_item_addnotes_dark));
			viewHolder.word_voice.setBackgroundDrawable(mContext.getResources().getDrawable(mApp.isLight ? R.drawable.rf_presenter_pronsound_status : R.drawable.rf_presenter_pronsound_status_dark));
			viewHolder.entry_name.setTextColor(mContext.getResources().getColorStateList(mApp.isLight ? R.drawable.rf_listview_item_text_title_status : R.drawable.rf_listview_item_text_title_status_dark));
			viewHolder.entry_desc.setTextColor(mContext.getResources().getColorStateList(mApp.isLight ? R.drawable.rf_listview_item_text_info_status : R.drawable.rf_listview_item_text_info_status_dark));
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (Entrybean) convertView.getTag();
		}
		// The pressed row gets the keep-click colour for the current theme; every other row gets
		// the state drawable back, which undoes a highlight left on a recycled view.
		if (position == getPressdItem()) {
			convertView.setSelected(true);
			convertView.setPressed(true);
			convertView.setBackgroundDrawable(mApp.isLight ? mContext.getResources().getDrawable(R.color.keepclickcolor) : mContext.getResources().getDrawable(R.color.keepclickcolor_dark));
		}else{
			convertView.setSelected(false);
			convertView.setPressed(false);
			convertView.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.rf_list_click_color_status));
		}
		final BasicBSONObject temp = Data.get(position);
		// Each entry needs a non-null "name", since it is trimmed below and in both click
		// handlers.
		final String name = temp.getString("name");
		viewHolder.entry_name.setText(name);
		// A name over 15 characters after trimming gets two lines and the description one; e.g. a
		// 20-character name takes two lines, while a 10-character one leaves the description two
		// lines.
		if(name.trim().length() > 15){
			viewHolder.entry_name.setSingleLine(false);
			viewHolder.entry_name.setMaxLines(2);
			viewHolder.entry_desc.setSingleLine(true);
			viewHolder.entry_desc.setMaxLines(1);
		}else{
			viewHolder.entry_name.setSingleLine(true);
			viewHolder.entry_name.setMaxLines(1);
			viewHolder.entry_desc.setSingleLine(false);
			viewHolder.entry_desc.setMaxLines(2);
		}
		String desc = temp.getString("desc");
		// A null or blank description hides the view instead of showing empty space.
		if (desc != null && desc.trim().length() > 0) {
			viewHolder.entry_desc.setText(desc.trim());
			viewHolder.entry_desc.setVisibility(View.VISIBLE);
		} else {
			viewHolder.entry_desc.setVisibility(View.GONE);
		}
		// The picture is hidden first so a recycled row does not show the previous word's picture
		// while getLogo decides.
		viewHolder.entry_logo.setVisibility(View.GONE);
		initList(viewHolder,temp,position);
		// Listeners are replaced on every bind so the captured name and entry always belong to the
		// row's current position.
		viewHolder.word_voice.setOnClickListener(new OnClick(name));
        viewHolder.entry_addnotes.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// A missing "desc" is passed as an empty string; otherwise its string form is
				// used, together with the current isVoice.
				addnotes.AddNote(getDict_id(),name.trim(), temp.get("desc") == null ? "" : ""+temp.get("desc"), 0,isVoice);
			}});
		return convertView;
	}
	/**
	 * Both branches load the picture; display only changes control visibility, and the pronounce
	 * button appears only when display is on and isVoice is above 0.
	 */
	public void initList(Entrybean viewHolder,BasicBSONObject object,int position){
		if (isDisplay()) {
			getLogo(viewHolder, object);
			viewHolder.add_voice_layout.setVisibility(View.VISIBLE);
			viewHolder.entry_addnotes.setVisibility(View.VISIBLE);
			if(isVoice() > 0){
				viewHolder.word_voice.setVisibility(View.VISIBLE);
			}else{
				viewHolder.word_voice.setVisibility(View.GONE);
			}
			
		} else {
			getLogo(viewHolder, object);
			viewHolder.add_voice_layout.setVisibility(View.GONE);
			viewHolder.entry_addnotes.setVisibility(View.GONE);
			viewHolder.word_voice.setVisibility(View.GONE);
			
		}
	}
	
	/**
	 * The path is cachePath, "/", fileDictid, the MD5 of the name and ".png" with no separator
	 * between the id and the hash; that path is both the view tag and the loader key.
	 */
	private void getLogo(Entrybean viewHolder,BasicBSONObject object){
		StringBuffer sb = new StringBuffer();
		sb.append(mApp.cachePath);
		sb.append("/");
		sb.append(mApp.fileDictid);
		String name = object.getString("name");
		String md5=mApp.getMd5(name);
		sb.append(md5);
		sb.append(".png");
		viewHolder.entry_logo.setTag(sb.toString());
		SoftReference<Drawable> ds = aysnc.loadImage(sb.toString(),callBack);
		if(ds != null && ds.get()!=null){
			viewHolder.entry_logo.setVisibility(View.VISIBLE);
			viewHolder.entry_logo.setImageDrawable(ds.get());
		}else{
			viewHolder.entry_logo.setVisibility(View.GONE);
		}
	}
	
	private LoadImageAysnc.ImageCallBack callBack=new LoadImageAysnc.ImageCallBack() {
		@Override
		public void imageLoaded(String path,
				SoftReference<Drawable> drawable) {
			// A null or cleared drawable hides the picture rather than showing a placeholder.
			ImageView imageView=(ImageView) listView.findViewWithTag(path);
			if(imageView!=null){
				if(drawable!=null && drawable.get() != null){
					imageView.setVisibility(View.VISIBLE);
					imageView.setImageDrawable(drawable.get());
				}else{
					imageView.setVisibility(View.GONE);
				}
			}
		}
	};
	class OnClick implements android.view.View.OnClickListener{
		String name;
		public OnClick(String name){
			this.name=name;
		}
		@Override
		public void onClick(View view) {
			// Playback runs off the UI thread, one new thread per click, reading isVoice and the
			// dict id at the moment it runs.
			Thread t = new Thread() {
    			public void run() {
            		mApp.mainLog(Log.WARN,TAG,"列表点击发音name = "+name+"  , isVoice = "+isVoice+", dict_id: "+getDict_id()); 
					if (!mApp.PlayWord(mContext, name.trim(), getDict_id(), isVoice)) {
					}
    			}
    		};
    		t.start();
		}
		
	}
}
