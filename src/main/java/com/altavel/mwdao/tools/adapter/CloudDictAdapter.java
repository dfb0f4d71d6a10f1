/*
 * Fills a ListView with rows built from a list of BSON documents, each shown either as a category
 * row or as a dictionary row with price, rating, size and entry count. getView picks the row kind
 * by whether the document has a "size" value, reuses inflated views through a holder kept in the
 * view tag, and asks the image loader for the logo. A later image arrives through the callback,
 * which finds the logo view by the tag the row set, so a row that has since been recycled for
 * another document is left alone. The publish flag hides two views only when a new view is
 * inflated, so it should be set before the list first draws.
 */
package com.altavel.mwdao.tools.adapter;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.altavel.mwdao.R;
import com.altavel.mwdao.bean.CloudDictViewHolder;
import com.altavel.mwdao.common.RemwordApp;
import com.altavel.mwdao.tools.LoadImageAysnc;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bson.BasicBSONObject;

public class CloudDictAdapter extends BaseAdapter {

	/**
	 * Backing list for getCount and getView; every position up to size() - 1 must hold a document.
	 */
	private ArrayList<BasicBSONObject> mData = null;
	private Activity context = null;
	private LayoutInflater inflater = null;
	/**
	 * Public so callers can reach the loader and its cache; setmData clears that cache under its
	 * lock.
	 */
	public LoadImageAysnc loadImageAysnc = null;
	private ListView listView = null;
	/**
	 * Each of these two LayoutParams objects is built once and then set on every logo view of its
	 * row kind, so a change to one of them reaches every row that uses it.
	 */
	private RelativeLayout.LayoutParams smallParams = null;
	private RelativeLayout.LayoutParams largeParams = null;
	private RemwordApp mainApp = null;
	/**
	 * Compared only with 1 and 0: 1 hides the public mark and uploader views and skips the
	 * uploader name, 0 fills the uploader name, and any other value does neither.
	 */
	private int isPublish = 0;

	public CloudDictAdapter(ArrayList<BasicBSONObject> data, Activity context,
			LayoutInflater inflater, ListView listView, RemwordApp app) {
		this.mData = data;
		this.context = context;
		this.inflater = inflater;
		this.listView = listView;
		this.mainApp = app;
		init();
	}

	/**
	 * Runs once from the constructor and needs mainApp and context already set, since every size
	 * is converted through them.
	 */
	public void init() {
		smallParams = new RelativeLayout.LayoutParams(mainApp.dip2px(context, 53),
				mainApp.dip2px(context, 53));
		smallParams.leftMargin = mainApp.dip2px(context, 12);
		smallParams.alignWithParent = true;
		smallParams.rightMargin = mainApp.dip2px(context, 12);
		smallParams.topMargin = mainApp.dip2px(context, 9);
		// setMargins takes raw pixels, so the 12, 9, 12 and 9 dp margins are converted here as
		// well.
		smallParams.setMargins(mainApp.dip2px(context, 12), mainApp.dip2px(context, 9),
				mainApp.dip2px(context, 12), mainApp.dip2px(context, 9));

		// Dictionary rows use a taller 60 by 81 logo with no left or top margin, against the 53 by
		// 53 square with margins used by category rows.
		largeParams = new RelativeLayout.LayoutParams(mainApp.dip2px(context, 60),
				mainApp.dip2px(context, 81));
		largeParams.leftMargin = mainApp.dip2px(context, 0);
		largeParams.alignWithParent = true;
		largeParams.rightMargin = mainApp.dip2px(context, 12);
		largeParams.topMargin = mainApp.dip2px(context, 0);

		loadImageAysnc = new LoadImageAysnc(mainApp);
	}

	public ArrayList<BasicBSONObject> getmData() {
		return mData;
	}

	/**
	 * The loader's cache is cleared while holding its own lock, so a loader thread that locks the
	 * same object cannot touch it halfway through; the list is not notified here, so the caller
	 * must refresh it.
	 */
	public void setmData(ArrayList<BasicBSONObject> mData) {
		if(loadImageAysnc!=null){
		synchronized (loadImageAysnc.cache) { loadImageAysnc.cache.clear(); }
		}
		this.mData = mData;
	}

	@Override
	public int getCount() {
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

		CloudDictViewHolder vh;
		if (view == null) {
			vh = new CloudDictViewHolder();
			view = inflater.inflate(R.layout.rf_sort_browse_list, null);
			vh.sort_dict_logo = (ImageView) view
					.findViewById(R.id.rf_sort_dict_logo);
			vh.sort_dict_name = (TextView) view
					.findViewById(R.id.rf_sort_dict_name);
			vh.sort_dict_desc = (TextView) view
					.findViewById(R.id.rf_sort_dict_desc);
			vh.dict_rl = (RelativeLayout) view.findViewById(R.id.rf_dict_rl);
			vh.dict_public_marks = (ImageView) view
					.findViewById(R.id.rf_dict_public_marks);
			vh.dict_user_public = (TextView) view
					.findViewById(R.id.rf_dict_user_public);
			vh.dict_ratingbar = (RatingBar) view
					.findViewById(R.id.rf_dict_ratingbar);

			vh.sort_dict_name.setTextColor(context.getResources()
					.getColorStateList(
							mainApp.isLight ? R.drawable.rf_listview_item_text_title_status
									: R.drawable.rf_listview_item_text_title_status_dark));
			// Checked only when a view is first inflated, so a recycled view keeps whatever
			// visibility it had when it was made.
			if (getIsPublish() == 1) {
				vh.dict_public_marks.setVisibility(View.GONE);
				vh.dict_user_public.setVisibility(View.GONE);
			}

			vh.dict_entry_count = (TextView) view
					.findViewById(R.id.rf_sort_entry_count);
			vh.sort_dict_size = (TextView) view
					.findViewById(R.id.rf_sort_dict_size);
			vh.cloud_dict_price = (TextView) view
					.findViewById(R.id.rf_cloud_dict_price);

			view.setTag(vh);
		} else {
			vh = (CloudDictViewHolder) view.getTag();
		}

		BasicBSONObject temp = mData.get(position);
		String id = temp.getString("id");
		String name = temp.getString("name");
		String logo = temp.getString("logo");
		String md5 = temp.getString("logo_md5");
		// The logo is tagged with the document id before the image is asked for, so the callback
		// can find this exact view; a recycled view gets the new id, and a late callback for the
		// old one no longer matches it.
		vh.sort_dict_logo.setTag(id);

		// A non-null reference is used at once; null means no image yet, and the row shows its
		// placeholder until the callback supplies one.
		SoftReference<Drawable> drawable = loadImageAysnc.loadImage(name, id,
				logo, md5, callBack);
		// Only dictionary documents carry "size"; without it the row is drawn as a category, with
		// the small logo and no price, rating or counts.
		if (temp.getString("size") == null) {
			if (drawable == null) {
				vh.sort_dict_logo.setBackgroundResource(R.drawable.cloud_dict_moren);
				vh.sort_dict_logo.setImageResource(R.drawable.cloud_dict_moren);
			} else {
				vh.sort_dict_logo.setImageDrawable(drawable.get());
			}

			// With a count the name gets it as a suffix, for example name "Verbs" and count 12
			// show "Verbs (12)".
			if (temp.containsField("count")) {
				vh.sort_dict_name.setText(temp.getString("name") + " ("
						+ temp.getInt("count") + ")");
			} else {
				vh.sort_dict_name.setText(temp.getString("name"));
			}

			String desc = temp.getString("desc");
			if (desc != null && desc.trim().length() > 0) {
				vh.sort_dict_desc.setText(desc);
				vh.sort_dict_desc.setVisibility(View.VISIBLE);
			} else {
				vh.sort_dict_desc.setVisibility(View.GONE);
			}
			// Hides the dictionary details a recycled dictionary row may still be showing.
			vh.dict_rl.setVisibility(View.GONE);
			vh.dict_ratingbar.setVisibility(View.GONE);
			vh.sort_dict_logo.setLayoutParams(smallParams);
		} else {
			vh.sort_dict_desc.setVisibility(View.GONE);
			if (drawable == null) {
				vh.sort_dict_logo.setBackgroundResource(R.drawable.cloud_dict_image);
				vh.sort_dict_logo.setImageResource(R.drawable.cloud_dict_image);
			} else {
				vh.sort_dict_logo.setImageDrawable(drawable.get());
			}

			if (getIsPublish() == 1) {
				String user_public = temp.getString("cu");
			}
			// This branch reads "pricetype", "price", "level" and "item_count" with no presence
			// check, so dictionary documents are expected to carry all four, with "price" a list
			// of maps.
			int pricetype = temp.getInt("pricetype");
			@SuppressWarnings("unchecked")
			List<Map<String, Object>> price = (List<Map<String, Object>>) temp
					.get("price");
			int size = price.size();

			vh.sort_dict_name.setText(temp.getString("name"));
			vh.dict_rl.setVisibility(View.VISIBLE);
			vh.sort_dict_logo.setLayoutParams(largeParams);
			// The "level" integer is used directly as the star count.
			vh.dict_ratingbar.setRating(temp.getInt("level"));
			vh.dict_ratingbar.setVisibility(View.VISIBLE);

			// At 0 the uploader from "cu" is shown with a leading space; at 1 those views were
			// hidden when the view was inflated.
			if (getIsPublish() == 0) {
				String user = temp.getString("cu");
				vh.dict_user_public.setText(" " + user);
			}

			// Both values get a leading space to sit after a label that is not set here.
			vh.dict_entry_count.setText(" " + temp.getInt("item_count"));
			vh.sort_dict_size.setText(" " + temp.getString("size"));

			// Pricetype 0 is free, 1 is priced in cloud coins and 2 in RMB. With several price
			// tiers, the first and last "p" values are shown as a range truncated to int, for
			// example 3.9 and 12.5 are shown as "3~12". Other pricetype values, or an empty price
			// list, show no price.
			vh.cloud_dict_price.setText("");
			if (pricetype == 0) {
				vh.cloud_dict_price.setText("免费");
			} else if (pricetype == 1) {
				if (size == 1) {
					vh.cloud_dict_price.setText("云币："
							+ (int) Float.parseFloat(price.get(0)
									.get("p") + ""));
				} else if (size > 1) {
					vh.cloud_dict_price
							.setText("云币："
									+ (int) Float.parseFloat(price.get(0)
											.get("p") + "")
									+ "~"
									+ (int) Float.parseFloat(price
											.get(size - 1).get("p") + ""));
				}
			} else if (pricetype == 2) {
				if (size == 1) {
					vh.cloud_dict_price.setText("人民币："
							+ (int) Float.parseFloat(price.get(0)
									.get("p") + ""));
				} else if (size > 1) {
					vh.cloud_dict_price
							.setText("人民币："
									+ (int) Float.parseFloat(price.get(0)
											.get("p") + "")
									+ "~"
									+ (int) Float.parseFloat(price
											.get(size - 1).get("p") + ""));
				}
			}

		}
		return view;
	}

	public int getIsPublish() {
		return isPublish;
	}

	public void setIsPublish(int isPublish) {
		this.isPublish = isPublish;
	}

	/**
	 * Runs when the loader hands over an image for a string key; it matches a row only if that key
	 * equals the id used as the logo's tag.
	 */
	private LoadImageAysnc.ImageCallBack callBack = new LoadImageAysnc.ImageCallBack() {

		@Override
		public void imageLoaded(String imageUrl,
				SoftReference<Drawable> imageDrawable) {
			ImageView image = (ImageView) listView
					.findViewWithTag(imageUrl);

			// A null result means no visible row still holds that tag, because it scrolled off or
			// was rebound, so nothing is drawn.
			if (image != null) {
				// A missing drawable falls back to the dictionary placeholder, whatever kind of
				// row holds the view.
				if (imageDrawable == null) {
					image.setBackgroundResource(R.drawable.cloud_dict_image);
					image.setImageResource(R.drawable.cloud_dict_image);
				} else {
					image.setImageDrawable(imageDrawable.get());
				}
			}
		}
	};
}
