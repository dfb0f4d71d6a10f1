/*
 * Builds a themed header row from `search_list_item`, installs it as the pinned header of the
 * expandable list, and sets a layout animation for the rows. Each row fades in over 50 ms while
 * sliding down from one of its own heights above over 100 ms, starting half an animation duration
 * after the previous row.
 */
package com.altavel.mwdao.main;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.altavel.mwdao.R;
import com.altavel.mwdao.common.RemwordApp;

public class SearchbarList extends UITableExpandableView {

	ImageView imageView;
	View view;
	Context context;
	LayoutInflater inflater;
	TextView txtPinned;
	RemwordApp mainApp;

	public SearchbarList(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		// The context must be an Activity whose Application is RemwordApp.
		mainApp = (RemwordApp)((Activity)context).getApplication();
		inflater = LayoutInflater.from(context);
		// `InitText` reads `inflater`, `mainApp` and `context`, so it must run after they are
		// assigned.
		InitText();
		AnimationSet set = new AnimationSet(true);
		Animation animation = new AlphaAnimation(0.0f, 1.0f);
		animation.setDuration(50);
		set.addAnimation(animation);
		// The Y offset runs from −1.0 of the view's own height to 0, so each row slides down into
		// place.
		animation = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
				0.0f, Animation.RELATIVE_TO_SELF, -1.0f,
				Animation.RELATIVE_TO_SELF, 0.0f);
		animation.setDuration(100);
		set.addAnimation(animation);
		LayoutAnimationController controller = new LayoutAnimationController(
				set, 0.5f);
		setLayoutAnimation(controller);
	}

	public void InitText() {
		view = inflater.inflate(R.layout.search_list_item, null);
		RelativeLayout rl = (RelativeLayout) view.findViewById(R.id.rf_search_item_rl);
		rl.setBackgroundResource(mainApp.isLight? R.drawable.search_group_status : R.drawable.search_group_dark_status);
		// The header's outer background follows the theme; the inner row uses a state drawable
		// picked the same way.
		view.setBackgroundColor(mainApp.isLight? context.getResources().getColor(R.color.Light) : context.getResources().getColor(R.color.Dark));
		imageView = (ImageView) view.findViewById(R.id.rf_search_item_im);
		// This looks the title up in the inflated header view.
		txtPinned = (TextView) view.findViewById(R.id.rf_search_item_title);

		android.widget.LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		view.setLayoutParams(lp);
		imageView.setImageDrawable(context.getResources().getDrawable(!mainApp.isLight? R.drawable.groupindicator_bottom_light : R.drawable.groupindicator_bottom_dark));
		// Hands the finished header to the superclass as its pinned header view.
		setPinnedHeaderView(view);
	}
}
