package com.altavel.mwdao.ui;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.altavel.mwdao.R;
import com.altavel.mwdao.main.RemwordActionbarActivity;

/**
 * Buy or renew screen for the dictionary in the "dict_info" extras (dict_name, dict_desc). No
 * payment can be made here: the buy button only answers that the payment failed, and nothing is
 * granted.
 */
public class UserDictBuy extends RemwordActionbarActivity {

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = getIntent().getBundleExtra("dict_info");
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(bundle.getString("dict_name"));

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		TextView desc = new TextView(this);
		desc.setText(bundle.getString("dict_desc", ""));
		layout.addView(desc);
		Button buy = new Button(this);
		buy.setText(R.string.taobaopay);
		buy.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mainApp.getToast(getString(R.string.payerror)).show();
			}
		});
		layout.addView(buy);
		setContentView(layout);
	}
}
