package com.altavel.mwdao.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.altavel.mwdao.R;
import com.altavel.mwdao.main.RemwordActionbarActivity;
import com.altavel.mwdao.pay.alipay.MobileSecurePayHelper;
import com.altavel.mwdao.pay.alipay.MobileSecurePayer;
import com.altavel.mwdao.pay.alipay.PartnerConfig;
import com.altavel.mwdao.pay.alipay.ResultChecker;
import com.altavel.mwdao.pay.alipay.Rsa;
import com.altavel.mwdao.ui.dialog.ProgressBarDialog;

import java.net.URLEncoder;

import org.bson.BasicBSONObject;

/**
 * Buy or renew screen for the dictionary in the "dict_info" extras (dict_id, dict_name, dict_desc,
 * renewals, isdict), paid as the app's other purchases are: the core makes the order for that
 * dictionary (BUYSERVICEPAY type 1), the Alipay helpers take it and their answer is shown. A
 * payment that Alipay signs is confirmed with the core (type 5) before anything is granted.
 */
public class UserDictBuy extends RemwordActionbarActivity {
	/* 支付宝操作返回 */
	public static final int RQF_PAY = 1;
	private Bundle bundle;
	private ProgressBarDialog dialog;
	private String outorderstr;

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
		bundle = getIntent().getBundleExtra("dict_info");
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(bundle.getString("dict_name"));
		dialog = mainApp.showProgress(this, false);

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
				if (!mainApp.isNetworkAvailable(UserDictBuy.this)) {
					mainApp.getToast(getString(R.string.intenetFalse)).show();
				} else if (new MobileSecurePayHelper(UserDictBuy.this, mainApp).detectMobile_sp()) {
					// 向服务端提交支付请求，由服务端生成订单号
					ask("id", bundle.getString("dict_id"), 1);
				}
			}
		});
		layout.addView(buy);
		setContentView(layout);
	}

	/** Sends BUYSERVICEPAY (type 1 the order, 5 its confirmation) off the UI thread, then goes on with the answer. */
	private void ask(final String key, final String value, final int type) {
		dialog.show();
		new Thread() {
			public void run() {
				final BasicBSONObject ret = mainApp.getBNData(mainApp.BUYSERVICEPAY, new String[] { key },
						new String[] { value }, new String[] { "type", "renewals", "isdict" }, new int[] { type,
								bundle.getBoolean("renewals") ? 1 : 0, bundle.getInt("isdict") });
				runOnUiThread(new Runnable() {
					public void run() {
						if (ret.getInt("ok") <= 0) {
							dialog.dismiss();
							mainApp.getToast(ret.getString("error")).show();
						} else if (type == 1) {
							outorderstr = ret.getString("trade_no");
							pay(ret.getInt("price"));
						} else {
							dialog.dismiss();
							mainApp.getToast(getString(R.string.paysuccess)).show();
						}
					}
				});
			}
		}.start();
	}

	/** Hands the signed order to the Alipay helpers; they answer through handler. */
	private void pay(int price) {
		String info = "partner=\"" + PartnerConfig.PARTNER + "\"&seller=\"" + PartnerConfig.SELLER
				+ "\"&out_trade_no=\"" + outorderstr + "\"&subject=\"" + bundle.getString("dict_name")
				+ "\"&body=\"" + bundle.getString("dict_desc", "") + "\"&total_fee=\"" + price
				+ "\"&notify_url=\"" + mainApp.Notify_url + "\"";
		info += "&sign=\"" + URLEncoder.encode(Rsa.sign(info, PartnerConfig.RSA_PRIVATE)) + "\"&sign_type=\"RSA\"";
		new MobileSecurePayer().pay(info, handler, RQF_PAY, this);
	}

	/** The Alipay answer: a signed one is confirmed with the core, any other shows its memo. */
	private final Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			String strRet = (String) msg.obj;
			strRet = strRet.substring(strRet.indexOf(";") + 1);
			String memo = strRet.substring(strRet.indexOf("memo=") + 5, strRet.indexOf(";result="));
			int result = new ResultChecker(strRet, mainApp).checkSign();
			if (result == 2) {
				ask("trade_no", outorderstr, 5);
			} else {
				dialog.dismiss();
				mainApp.showDialog(UserDictBuy.this, getString(R.string.remind),
						result == 1 ? getString(R.string.SignatureFalse) : memo, R.drawable.infoicon);
			}
		}
	};
}
