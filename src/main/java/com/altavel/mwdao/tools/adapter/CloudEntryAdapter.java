/*
 * Shows the entries of one cloud dictionary as list rows, each with a name, an optional
 * description, an optional picture and, in display mode, buttons to play the word and to add a
 * note. getView reuses views through a holder in the tag, sets name and description, then initList
 * builds a cache file path that serves both as the picture's view tag and as the key given to the
 * image loader. The loader gets this adapter's own cache map, and its callback finds the picture
 * by that path tag, so only a row still showing that entry is updated. The display flag, the voice
 * value and the dictionary id are read while binding rows and in the click handlers, so they
 * should be set before the list draws.
 */
package com.altavel.mwdao.tools.adapter;

import android.app.Activity;
import android.graphics.drawable.Drawable;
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

public class CloudEntryAdapter extends BaseAdapter {

	private final String TAG = "CloudEntryAdapter";
	private ArrayList<BasicBSONObject> Data = null;
	private Activity mContext = null;
	private LayoutInflater inflate = null;
	public LoadImageAysnc aysnc = null;
	private RemwordApp mApp = null;
	private ListView listView = null;
	private boolean display = false;
	private int isVoice = 0;
	private String dict_id;
	private AddNote addnotes = null;
	/**
	 * Owned by this adapter and handed to the loader in the constructor, so this adapter's
	 * pictures stay apart from other loaders' caches.
	 */
	private HashMap<String, SoftReference<Drawable>> cache = null;
	private int cloude =0;
	private int isimg = 0;

	public CloudEntryAdapter(ArrayList<BasicBSONObject> data, Activity context,
			ListView listView, RemwordApp app) {

		this.Data = data;
		this.mContext = context;
		this.listView = listView;
		this.mApp = app;
		this.cache = new HashMap<String, SoftReference<Drawable>>();
		inflate = mContext.getLayoutInflater();
		addnotes = new AddNote(mContext);
		// The cache must exist before the loader is built, because the loader gets this same map.
		aysnc = new LoadImageAysnc(app, this.cache);

	}

	public boolean isDisplay() {
		return display;
	}

	public void setDisplay(boolean display) {
		this.display = display;
	}

	public void setVoice(int voice) {
		this.isVoice = voice;
	}

	public int isVoice() {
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

	public int getIsimg() {
		return isimg;
	}

	public void setIsimg(int isimg) {
		this.isimg = isimg;
	}

	@Override
	public int getCount() {
		return Data.size();
	}

	@Override
	public Object getItem(int index) {
		return Data.get(index);
	}

	@Override
	public long getItemId(int position) {
		// The position serves as the id, since entries carry no numeric key that is used here.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup arg2) {
		Entrybean viewHolder;
		if (convertView == null) {
			viewHolder = new Entrybean();
			convertView = inflate.inflate(R.layout.rf_dict_entry_item, null);
			viewHolder.add_voice_layout = (LinearLayout) convertView
					.findViewById(R.id.rf_add_voice_layout);
			viewHolder.word_voice = (ImageButton) convertView
					.findViewById(R.id.rf_word_voice);
			viewHolder.entry_addnotes = (ImageButton) convertView
					.findViewById(R.id.rf_item_addnotes);
			viewHolder.entry_logo = (ImageView) convertView
					.findViewById(R.id.rf_dict_entry_logo);
			viewHolder.entry_name = (TextView) convertView
					.findViewById(R.id.rf_book_item_name);
			viewHolder.entry_desc = (TextView) convertView
					.findViewById(R.id.rf_book_item_desc);

			viewHolder.entry_addnotes
					.setBackgroundDrawable(mContext
							.getResources()
							.getDrawable(
									mApp.isLight ? R.drawable.rf_item_addnotes
											: R.drawable.rf_item_addnotes_dark));
			
			
			viewHolder.word_voice
					.setBackgroundDrawable(mContext
							.getResources()
							.getDrawable(
									mApp.isLight ? R.drawable.rf_presenter_pronsound_status
											: R.drawable.rf_presenter_pronsound_status_dark));
			viewHolder.entry_name.setTextColor(mContext.getResources()
							.getColorStateList(
									mApp.isLight ? R.drawable.rf_listview_item_text_title_status
											: R.drawable.rf_listview_item_text_title_status_dark));
			viewHolder.entry_desc.setTextColor(mContext.getResources()
					.getColorStateList(
							mApp.isLight ? R.drawable.rf_listview_item_text_info_status
									: R.drawable.rf_listview_item_text_info_status_dark));
			convertView.setTag(viewHolder);

		} else {
			viewHolder = (Entrybean) convertView.getTag();
		}
		final BasicBSONObject temp = Data.get(position);
		String desc = temp.getString("desc");
		String path = temp.getString("item_id");
		// In display mode the row names the entry by its item_id; otherwise it uses the "name"
		// field.
		if (isDisplay()) {
			viewHolder.entry_name.setText(temp.getString("item_id"));
		} else {
			viewHolder.entry_name.setText(temp.getString("name"));
		}

		// Names over 15 characters after trimming get two lines and the description one; shorter
		// names take one line and leave two for the description, for example a 20-character name
		// wraps and a 10-character one does not.
		if (viewHolder.entry_name.getText().toString().trim().length() > 15) {
			viewHolder.entry_name.setSingleLine(false);
			viewHolder.entry_name.setMaxLines(2);
			viewHolder.entry_desc.setSingleLine(true);
			viewHolder.entry_desc.setMaxLines(1);

		} else {

			viewHolder.entry_name.setSingleLine(true);
			viewHolder.entry_name.setMaxLines(1);
			viewHolder.entry_desc.setSingleLine(false);
			viewHolder.entry_desc.setMaxLines(2);
		}
		if (desc != null && desc.trim().length() > 0) {
			viewHolder.entry_desc.setText(desc.trim());
			viewHolder.entry_desc.setVisibility(View.VISIBLE);
		} else {
			viewHolder.entry_desc.setVisibility(View.GONE);
		}
		// Sets the picture tag and the button visibility; it runs on every bind so a recycled view
		// never keeps the previous entry's state.
		initList(viewHolder, temp, position);

		// New listeners are made on every bind so each one holds the document of the row now
		// shown, not of the row the view was first made for.
		viewHolder.word_voice.setOnClickListener(new OnClick(temp));
		viewHolder.entry_addnotes
				.setOnClickListener(new android.view.View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						// Assumes item_id is present: if it is missing, trim() throws. A missing
						// description is passed on as "".
						addnotes.AddNote(getDict_id(), temp.getString("item_id")
								.trim(), temp.get("desc") == null ? "" : "" + temp.get("desc"),
								1, isVoice);
					}
				});

		return convertView;
	}

	/**
	 * Builds the path as cachePath, "/", fileDictid and then item_id (or id when item_id is
	 * absent) plus ".png", with no separator between the last two; for example "/c", "d1" and
	 * "apple" give "/c/d1apple.png".
	 */
	public void initList(Entrybean viewHolder,
			BasicBSONObject object, int position) {
		viewHolder.entry_logo.setVisibility(View.VISIBLE);
		StringBuffer sb = new StringBuffer();
		sb.append(mApp.cachePath);
		sb.append("/").append(mApp.fileDictid);
		if (object.containsField("item_id")) {
			sb.append(object.getString("item_id"));
		} else {
			sb.append(object.getString("id"));
		}
		sb.append(".png");
		// The tag must equal the string passed to loadImage, because the callback finds the view
		// by that string.
		viewHolder.entry_logo.setTag(sb.toString());

		SoftReference<Drawable> softReference = aysnc.loadImage(sb.toString(),
				callBack);
		// The picture is hidden both when nothing is cached yet and when the soft reference has
		// been cleared, so no row keeps a stale image.
		if (softReference != null && softReference.get() != null) {
			viewHolder.entry_logo.setVisibility(View.VISIBLE);
			viewHolder.entry_logo.setImageDrawable(softReference.get());
		} else {
			viewHolder.entry_logo.setVisibility(View.GONE);
		}

		if (isDisplay()) {
			viewHolder.add_voice_layout.setVisibility(View.VISIBLE);
			viewHolder.entry_addnotes.setVisibility(View.VISIBLE);
			// The play button is shown only for a voice value above zero, and only in display
			// mode.
			if (isVoice() > 0) {
				viewHolder.word_voice.setVisibility(View.VISIBLE);
			} else {
				viewHolder.word_voice.setVisibility(View.GONE);
			}
		} else {
			viewHolder.add_voice_layout.setVisibility(View.GONE);
			viewHolder.entry_addnotes.setVisibility(View.GONE);
			viewHolder.word_voice.setVisibility(View.GONE);
		}
	}

	/**
	 * Holds the row's document so the click plays the word shown at bind time.
	 */
	class OnClick implements View.OnClickListener {

		BasicBSONObject temp;

		public OnClick(BasicBSONObject temp) {
			this.temp = temp;
		}

		@Override
		public void onClick(View v) {

			// Playing runs on a new thread for each click so the UI thread is not held while
			// PlayWord works; it needs item_id to be present, because trim is called on it.
			new Thread() {
				@Override
				public void run() {
					if (!mApp.PlayWord(mContext, temp.getString("item_id")
							.trim(), getDict_id(), isVoice)) {
					}
				}
			}.start();

		}
	}

	private LoadImageAysnc.ImageCallBack callBack = new LoadImageAysnc.ImageCallBack() {
		@Override
		public void imageLoaded(String imageUrl,
				SoftReference<Drawable> imageDrawable) {

			// Finds the picture by its path tag; a null result means no visible row still shows
			// that entry.
			ImageView image = (ImageView) listView
					.findViewWithTag(imageUrl);
			if (image != null) {
				// A null reference or a cleared drawable hides the picture instead of showing a
				// placeholder.
				if (imageDrawable != null && imageDrawable.get() != null) {
					image.setVisibility(View.VISIBLE);
					image.setImageDrawable(imageDrawable.get());
				} else {
					image.setVisibility(View.GONE);
				}

			}

		}
	};
}
