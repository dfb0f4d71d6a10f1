/*
 * Shows user comments as rows that cannot be selected, with index, user name, time and content.
 * getView reuses views through a holder in the tag and turns emoticon codes in the content into
 * img tags. Html.fromHtml renders them, and an ImageGetter loads each image from the app's assets.
 */
package com.altavel.mwdao.tools.adapter;

import android.app.Activity;
import android.content.res.AssetManager;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.altavel.mwdao.R;
import com.altavel.mwdao.bean.Commentbean;
import com.altavel.mwdao.common.RemwordApp;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.bson.BasicBSONObject;

public class CommentAdapter extends BaseAdapter{
	private ArrayList<BasicBSONObject> mData = null;
	private Activity context = null;
	private LayoutInflater inflater = null;
	private RemwordApp mainApp = null;
	/**
	 * The holder is kept in a field and replaced on every getView call, so it only points at the
	 * row being bound.
	 */
	private Commentbean viewHolder =null;
	/**
	 * The ImageGetter writes the drawable and stream into these shared fields for each image it
	 * loads.
	 */
	private Drawable imageDrawable;
	private AssetManager am;
	private InputStream is;
	public CommentAdapter(ArrayList<BasicBSONObject> data,
			Activity context, ListView listView, RemwordApp app) {
		this.mData = data;
		this.context = context;
		this.mainApp=app;
		am = this.context.getAssets();
		inflater = this.context.getLayoutInflater();
	}
	@Override
	public boolean isEnabled(int position) {
		return false;
	}
	
	@Override
	public int getCount(){
		return mData.size();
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
	public View getView(final int position, View view, ViewGroup viewGroup) {
		if (view == null) {
			viewHolder = new Commentbean();
			view = inflater.inflate(R.layout.rf_user_comment_item, null);
			viewHolder.userCommentId = (TextView) view.findViewById(R.id.rf_user_comment_id);
			viewHolder.userCommentName = (TextView) view.findViewById(R.id.rf_user_name);
			viewHolder.userCommentTime = (TextView) view.findViewById(R.id.rf_user_comment_time);
			viewHolder.userCommentContent = (TextView) view.findViewById(R.id.rf_user_comment_content);
	        viewHolder.userCommentName.setTextColor(context.getResources()
						.getColorStateList(
						mainApp.isLight ? R.drawable.rf_listview_item_text_title_status
								: R.drawable.rf_listview_item_text_title_status_dark));
	        
			view.setTag(viewHolder);
			} else {
				viewHolder = (Commentbean) view.getTag();
			}
			
			BasicBSONObject temp = mData.get(position);
			// The numeric "index" is turned into text with an empty string.
			viewHolder.userCommentId.setText(temp.getInt("index")+"");
			viewHolder.userCommentName.setText(temp.getString("user_name"));
			viewHolder.userCommentTime.setText(temp.getString("ct"));
		
			// emoticon codes become asset image tags
			String html = temp.getString("content") != null
					? temp.getString("content").replaceAll("/ue([0-9a-z]{3}?)", "<img src='images/fc/e$1.png'>")
					: null;
			
			// Content that is null or only whitespace shows an empty text; html is null only in
			// the first case, so it is never passed on as null.
			if (temp.getString("content") != null && temp.getString("content").trim().length() >= 1) {
				Html.ImageGetter imageGetter = new Html.ImageGetter() {
					
					@Override
					public Drawable getDrawable(final String source) {
						
						try {
							is = am.open( source);
							imageDrawable = new BitmapDrawable(is);
							is.close();
						} catch (IOException e) {
							e.printStackTrace();
							// A failed asset open returns null, leaving that image to
							// Html.fromHtml.
							return null;
						}
						// Bounds are the image's own size plus 20 pixels each way, for example 24
						// by 24 becomes 44 by 44.
						imageDrawable.setBounds(0, 0, imageDrawable
								.getIntrinsicWidth() + 20, imageDrawable
								.getIntrinsicHeight() + 20);
						return imageDrawable;
					}
				};

				viewHolder.userCommentContent.setText(Html.fromHtml(html,imageGetter,null));
			} else {
				viewHolder.userCommentContent.setText("");
			}

			
		
		return view;
	}

}
