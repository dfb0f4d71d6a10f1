/*
 * Stand-in for the tab of the app's modified ViewPagerIndicator (not in any served version): one
 * tab of TabPageIndicator. Its title is a TextView with id android.R.id.text1; beside it sits a
 * drop-down arrow, hidden until the app shows it through selectimage1/selectimage2.
 */
package com.viewpagerindicator;

import android.content.Context;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class TabView extends LinearLayout {

	final ImageView arrow;

	TabView(Context context, CharSequence title) {
		super(context);
		setGravity(Gravity.CENTER);
		setBackgroundResource(R.drawable.vpi__tab_indicator);
		int pad = (int) (12 * getResources().getDisplayMetrics().density);
		setPadding(0, pad, 0, pad);
		TextView text = new TextView(context);
		text.setId(android.R.id.text1);
		text.setText(title);
		addView(text);
		arrow = new ImageView(context);
		arrow.setImageResource(android.R.drawable.arrow_down_float);
		arrow.setVisibility(GONE);
		addView(arrow);
	}
}
