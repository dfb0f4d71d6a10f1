/*
 * A screen for buying storage space or unlimited-space time. It shows the user's space usage,
 * loads purchase plans from the server and takes a plan through a payment client back to the
 * server. On create, the layout is bound, and then a background thread fills two plan lists.
 * Tapping a plan stores it in SelectInfo and flips to an email/referrer form. The action-bar
 * button asks the server for a trade number, then confirms in a dialog. The handler builds and
 * signs the order and reads the payment result. A verified payment is reported to the server with
 * the same trade number.
 */
package com.altavel.mwdao.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.altavel.mwdao.R;
import com.altavel.mwdao.catchexception.UncaughtExceptionHandler;
import com.altavel.mwdao.common.RemwordApp;
import com.altavel.mwdao.localnotes.Paylistinfo;
import com.altavel.mwdao.main.RemwordActionbarActivity;
import com.altavel.mwdao.pay.alipay.MobileSecurePayHelper;
import com.altavel.mwdao.pay.alipay.MobileSecurePayer;
import com.altavel.mwdao.pay.alipay.ResultChecker;
import com.altavel.mwdao.pay.alipay.Rsa;
import com.altavel.mwdao.ui.dialog.ButtonDialog;
import com.altavel.mwdao.ui.dialog.ProgressBarDialog;

import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.bson.BSON;
import org.bson.BasicBSONObject;
import org.bson.types.BasicBSONList;

public class UpdateVip extends RemwordActionbarActivity {
	ListView listview = null;
	ListView listview1 = null;
	private ProgressBarDialog mProgress = null;
	RemwordApp mainApp;
	private View saveView;
	private ImageButton createbutton;

	/**
	 * Fee placed in the order string. PayOnClickListener overwrites it with the selected plan's
	 * price before any order is built.
	 */
	private double TOTAL_FEE = 0.01;
	/**
	 * Type id of the selected plan, copied from SelectInfo and sent as vip_id when requesting a
	 * trade number.
	 */
	private String Groupid;
	/**
	 * Trade number returned by the server. It is reused as out_trade_no in the order and as
	 * trade_no when the paid result is reported, so both requests refer to one trade.
	 */
	private String outorderstr = "";
	ImageTextAdapter iadapter = null;
	ImageTextAdapter iadapter1 = null;
	ArrayList<String> NoteNameList = new ArrayList<String>();
	/* 支付包操作返回 */
	public static final int RQF_PAY = 1;
	/* 支付宝类型支付 */
	public static final int ALIXPAY = 0;
	public static final int RQF_INSTALL_CHECK = 2;
	/**
	 * Plan picked by the last list tap. While it is null, the pay button only shows a toast.
	 */
	Paylistinfo SelectInfo;
	private TextView SelectText;
	private LayoutInflater inflater;
	private String times;
	private TextView usedText;
	private TextView totalText;
	private TextView unlimitText;
	private ProgressBar pbar;
	/**
	 * Plans whose size string is longer than one character. The other plans go to unlimitlist.
	 * Both lists are only appended to, once, from getSpacePayList.
	 */
	private ArrayList<Paylistinfo> permanentlist = new ArrayList<Paylistinfo>();
	private ArrayList<Paylistinfo> unlimitlist = new ArrayList<Paylistinfo>();

	private ActionBar actionbar = null;
	/**
	 * Child 0 holds the plan lists and child 1 the email/referrer form. Back navigation and item
	 * taps switch between them.
	 */
	ViewFlipper mainViewFlipper;
	EditText email = null;
	EditText reperson = null;
	String uemail = "";
	String repersoname = "";
	String Vip = "";
	/**
	 * Confirmation text built on item tap and reused as the content of the payment dialog in
	 * VipPay.
	 */
	String buyinfo = "";
	/**
	 * Default handler saved in onCreate so onDestroy can put it back after this screen's handler
	 * replaces it.
	 */
	private Thread.UncaughtExceptionHandler previousExceptionHandler = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		mainApp = (RemwordApp) getApplication();
		// Theme and window background are set before super.onCreate so that the views created
		// later use them.
		setTheme(mainApp.THEME);
		getWindow().setBackgroundDrawableResource(
				mainApp.isLight ? R.color.Light : R.color.Dark);
		super.onCreate(savedInstanceState);
		// Installs a process-wide handler for the life of this activity. onDestroy restores the
		// saved one.
		previousExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandler(
				this));
		setContentView(R.layout.rf_buy_space);
		inflater = LayoutInflater.from(this);
		actionbar = getSupportActionBar();
		actionbar.setLogo(R.drawable.remword4);
		actionbar.setDisplayHomeAsUpEnabled(true);
		actionbar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM,
				ActionBar.DISPLAY_SHOW_CUSTOM);
		// Custom action-bar view holding the pay button. It stays GONE until a plan is tapped.
		saveView = this.getLayoutInflater().inflate(
				R.layout.rf_dict_comment_btn, null);
		createbutton = (ImageButton) saveView
				.findViewById(R.id.rf_user_send_commentview);
		createbutton
				.setImageDrawable(getResources().getDrawable(
						mainApp.isLight ? R.drawable.abs__ic_cab_done_holo_light
								: R.drawable.abs__ic_cab_done_holo_dark));
		createbutton.setOnClickListener(new PayOnClickListener());
		ActionBar.LayoutParams lp = new ActionBar.LayoutParams(
				ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT);
		// Clears only the horizontal gravity bits and then sets RIGHT, so any vertical gravity
		// already set is kept.
		lp.gravity = (lp.gravity & (~Gravity.HORIZONTAL_GRAVITY_MASK))
				| Gravity.RIGHT;
		actionbar.setCustomView(saveView, lp);
		saveView.setVisibility(View.GONE);
		// The progress dialog must exist before the loading thread starts, because that thread
		// shows and dismisses it.
		this.mProgress = mainApp.showProgress(this, false);
		// Settings are refreshed before ShowContentView reads capacity and expiry from them.
		mainApp.DefaultSetting = mainApp.GetSystemSetting();
		uemail = mainApp.DefaultSetting.getString("user_email");
		Vip = mainApp.DefaultSetting.getString("vip_expire");
		if (null == uemail)
			uemail = "";

		// Views are bound before the thread starts, because getSpacePayList attaches adapters to
		// listview and listview1.
		ShowContentView();

		new Thread() {
			@Override
			public void run() {
				getSpacePayList();
			}
		}.start();

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home on the form page returns to the plan lists. On the lists page it closes the
		// activity.
		if (item.getItemId() == android.R.id.home) {
			if (mainViewFlipper.getDisplayedChild() == 1) {
				mainViewFlipper.setInAnimation(this, R.anim.slide_left_in);
				mainViewFlipper.setOutAnimation(this, R.anim.slide_right_out);
				mainViewFlipper.showPrevious();
			} else
				finish();
		}
		return super.onOptionsItemSelected(item);
	}

	public void ShowContentView() {
		listview = (ListView) findViewById(R.id.rf_buy_permanent_list);
		listview1 = (ListView) findViewById(R.id.rf_buy_unlimit_list);
		usedText = (TextView) this.findViewById(R.id.rf_used_space);
		totalText = (TextView) this.findViewById(R.id.rf_total_space);
		unlimitText = (TextView) this.findViewById(R.id.rf_unlimit_space);
		SelectText = (TextView) this.findViewById(R.id.rf_selectspaceinfo);
		pbar = (ProgressBar) this.findViewById(R.id.rf_space_sizerate);
		long total = 0, curtal = 0;
		String vip = null;
		// Capacities are divided by 1048576 with integer division to whole megabytes. For example,
		// 5767168 bytes shows as 5M.
		if (mainApp.DefaultSetting.containsField("base_capacity"))
			total = mainApp.DefaultSetting.getLong("base_capacity") / 1048576;
		if (mainApp.DefaultSetting.containsField("current_capacity"))
			curtal = mainApp.DefaultSetting.getLong("current_capacity") / 1048576;
		if (mainApp.DefaultSetting.containsField("vip_expire"))
			vip = mainApp.DefaultSetting.getString("vip_expire");
		usedText.setText(mainApp.getString(R.string.curusespace) + curtal + "M");
		totalText.setText(mainApp.getString(R.string.totalspace) + total + "M");
		// When an expiry string is present, the remaining whole days from timeDay replace [0] in
		// the message. Otherwise a no-subscription text is shown.
		if (null != vip && vip.length() >= 1) {
			long days = timeDay(vip);
			unlimitText.setText(mainApp.getString(R.string.unlimittimeout)
					.replace("[0]", days + ""));
		} else {
			unlimitText.setText(mainApp.getString(R.string.unlimitspacenoper));
		}
		// Usage as a percentage: 30M of 100M gives 30. When total is 0, a non-zero usage gives
		// infinity, which is clamped to 100. Zero usage gives NaN, which the int cast turns into
		// 0.
		float rate = (float) (100 * curtal) / total;
		if (rate > 100) {
			rate = 100;
		}
		pbar.setProgress((int) (rate));
		mainViewFlipper = (ViewFlipper) this
				.findViewById(R.id.rf_updatevip_flipper);
		email = (EditText) findViewById(R.id.rf_updateemailaddress);
		reperson = (EditText) findViewById(R.id.rf_updatereperson);
		// The saved email is prefilled only when it is longer than three characters.
		if (uemail.length() > 3)
			email.setText(uemail);
		// The flag tells the listener which list was tapped and therefore which confirmation
		// template to use.
		listview.setOnItemClickListener(new ItemClickListener(0));
		listview1.setOnItemClickListener(new ItemClickListener(1));

	}

	/**
	 * Parses a yyyy-MM-dd prefix. On a parse failure it prints the stack trace and returns null.
	 */
	private Date stringToDate(String str) {
		Date date = null;
		DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		try {
			date = sdf.parse(str);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return date;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The back key follows the same two-page rule as the home button.
			if (mainViewFlipper.getDisplayedChild() == 1) {
				mainViewFlipper.setInAnimation(this, R.anim.slide_left_in);
				mainViewFlipper.setOutAnimation(this, R.anim.slide_right_out);
				mainViewFlipper.showPrevious();
			} else
				finish();
		}
		return false;
	}

	@Override
	public void onResume() {
		super.onResume();
	};

	/**
	 * Runs on a background thread. Only the progress dialog and the adapter setup are posted to
	 * the UI thread, and the network call blocks this thread.
	 */
	public void getSpacePayList() {
		runOnUiThread(new Runnable() {
			public void run() {
				mProgress.show();
			}
		});
		BasicBSONObject msgobj = new BasicBSONObject();
		// Type 1 selects the kind of pay list requested from the server.
		msgobj.append("opt", mainApp.GETPAYLIST);
		msgobj.append("type", 1);
		BasicBSONList booklist = (BasicBSONList) mainApp
				.sendMsg(BSON.encode(msgobj)).get("list");
		// A missing list leaves both lists empty, but the adapters are still attached and the
		// progress dialog is dismissed.
		if (booklist != null) {
			for (int i = 0; i < booklist.size(); i++) {
				BasicBSONObject lob = (BasicBSONObject) booklist.get(i);
				Paylistinfo info = new Paylistinfo();
				info.setTypeid(lob.getString("id"));
				info.setName(lob.getString("name"));
				info.setDesc(lob.getString("desc"));
				info.setPrice(lob.getDouble("price"));
				info.setSize(lob.getString("size"));
				// The split is by string length. A size such as "100" goes to the permanent list,
				// while "5" or "" goes to the unlimited list.
				if (lob.getString("size").length() > 1) {
					permanentlist.add(info);
				} else {
					unlimitlist.add(info);
				}
			}
		}

		// Both lists are fully filled before this runnable is posted, so the adapters never see a
		// partly built list.
		runOnUiThread(new Runnable() {

			public void run() {
				iadapter = new ImageTextAdapter(R.layout.rf_updatevipledge_item,
						permanentlist);
				listview.setAdapter(iadapter);

				iadapter1 = new ImageTextAdapter(R.layout.rf_updatevipledge_item,
						unlimitlist);
				listview1.setAdapter(iadapter1);
				mProgress.dismiss();
			}
		});
	}

	/**
	 * Created on the thread that builds the activity. ALIXPAY starts a payment, RQF_PAY receives
	 * the payment client's result string, and codes 10 and 11 toggle the progress dialog or swap
	 * in the unlimited plans.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case ALIXPAY: {
				// The order string uses outorderstr and TOTAL_FEE, so this case relies on
				// PayOnClickListener having already stored both.
				try {
					// 获取支付宝需要的订单信息
					String info = getOrderInfo();
					// 对订单签名
					String signType = getSignType();
					String strsign = sign(signType, info);
					// The signature is URL-encoded before it is quoted and appended after the
					// order fields, followed by the sign_type field.
					strsign = URLEncoder.encode(strsign);
					// 给订单加标志信息
					info += "&sign=\"" + strsign + "\"" + "&" + getSignType();
					PayMoney(info);

				} catch (Exception ex) {

				}
			}
				break;
			case RQF_PAY: {
				// Expected shape of the result: for example
				// resultStatus={9000};memo={...};result={...}.
				String strRet = (String) msg.obj;
				try {
					// Text before the first semicolon is cut from its first brace, so
					// "resultStatus={9000}" becomes "{9000}".
					int index = strRet.indexOf(";");
					String strstatus = strRet.substring(0, index);
					int sindex = strstatus.indexOf("{");
					strstatus = strstatus.substring(sindex, index);
					// Only status {9000} goes on to signature checking. Any other status just
					// closes the progress dialog.
					if (strstatus.equals("{9000}")) {
						// Keeps the part after the status. The memo is then the text between
						// "memo=" and ";result=".
						strRet = strRet.substring(index + 1);
						String memo = "memo=";
						int imemoStart = strRet.indexOf("memo=");
						imemoStart += memo.length();
						int imemoEnd = strRet.indexOf(";result=");
						memo = strRet.substring(imemoStart, imemoEnd);
						// 验证签名
						ResultChecker resultChecker = new ResultChecker(
								strRet, mainApp);
						// 2 leads to reporting the payment to the server, 1 shows a signature
						// error, and any other value shows the memo.
						int retVal = resultChecker.checkSign();

						// 验证通过后显示支付结果
						if (retVal == 2) {
							// Server calls block, so they run on a new thread and post dialogs
							// back to the UI thread.
							new Thread() {
								public void run() {
									BasicBSONObject ret = mainApp.getBNData(
											mainApp.UPDATEVIPPAYS, new String[] {
													"trade_no", "email",
													"recommend" },
											new String[] { outorderstr, uemail,
													repersoname }, null, null);
									// The paid trade is reported with the same trade number, email
									// and referrer used when the order was requested.
									int ok = ret.getInt("ok");
									// On success a SOFTUPDATE request also sends the device IMEI,
									// platform, version number and channel. Its result is not
									// read.
									if (ok > 0) {
										mainApp.getBNData(
												mainApp.SOFTUPDATE,
												new String[] { "imei",
														"type" },
												new String[] {
														mainApp.PhoneImei,
														"android" }, 
														new String[] { "ver", "channel" },
														new int[] { mainApp.VERSIONNUM, mainApp.CHANELID });
										runOnUiThread(new Runnable() {
											public void run() {
												closeProgress();
												final ButtonDialog buttondialog = new ButtonDialog(
														UpdateVip.this);
												buttondialog
														.setTitle(mainApp
																.getString(R.string.dialogtitle));
												buttondialog
														.setContent(mainApp
																.getString(R.string.paysuccessok));
												buttondialog.setConfirm(
														mainApp.getString(R.string.confirm),
														new View.OnClickListener() {
															public void onClick(
																	View v) {
																buttondialog
																		.dismiss();
																backnotelist();
															}
														});
												buttondialog.setCancel(
														mainApp.getString(R.string.cancel),
														new View.OnClickListener() {
															public void onClick(
																	View v) {
																buttondialog
																		.dismiss();
																backnotelist();
															}
														});
												buttondialog.show();
											}
										});
									} else {
										runOnUiThread(new Runnable() {

											@Override
											public void run() {
												closeProgress();
												final ButtonDialog buttondialog = new ButtonDialog(
														UpdateVip.this);
												buttondialog
														.setTitle(mainApp
																.getString(R.string.dialogtitle));
												buttondialog
														.setContent(mainApp
																.getString(R.string.payerror));
												buttondialog.setConfirm(
														mainApp.getString(R.string.confirm),
														new View.OnClickListener() {
															public void onClick(
																	View v) {
																buttondialog
																		.dismiss();
																backnotelist();
															}
														});
												buttondialog.setCancel(
														mainApp.getString(R.string.cancel),
														new View.OnClickListener() {
															public void onClick(
																	View v) {
																buttondialog
																		.dismiss();
																backnotelist();
															}
														});
												buttondialog.show();

											}
										});
									}

								}
							}.start();
						} else if (retVal == 1) {
							// Signature check returned 1, so an alert dialog reports the signature
							// error.
							closeProgress();
							mainApp.showDialog(
									UpdateVip.this,
									mainApp.getString(R.string.dialogtitle),
									mainApp.getString(R.string.signatureerror),
									android.R.drawable.ic_dialog_alert);
						} else {
							// Any other check value shows the memo text taken from the result.
							closeProgress();
							mainApp.showDialog(UpdateVip.this,
									mainApp.getString(R.string.dialogtitle),
									memo, R.drawable.infoicon);
						}

					} else {
						closeProgress();
						// 其他状态值则为支付失败
					}
				} catch (Exception e) {
					// Any parsing failure, such as a missing semicolon or memo marker, shows the
					// exception text in a dialog.
					closeProgress();
					mainApp.showDialog(UpdateVip.this,
							mainApp.getString(R.string.dialogtitle),
							e + "" + "", R.drawable.infoicon);
				}
				break;
			}
			// Shows the progress dialog only when it exists and is not already visible.
			case 10: {
				if (mProgress != null && !mProgress.isShowing())
					mProgress.show();
				break;
			}
			// Replaces the permanent-list adapter with the unlimited plans in a different row
			// layout.
			case 11: {
				iadapter = new ImageTextAdapter(R.layout.rf_updateviplist_item,
						unlimitlist);
				listview.setAdapter(iadapter);

				if (mProgress != null && mProgress.isShowing())
					mProgress.dismiss();
				break;
			}

			}
		}
	};

	/**
	 * MobileSecurePayer receives the handler and RQF_PAY, and the result is read from an RQF_PAY
	 * message.
	 */
	private void PayMoney(String info) {
		MobileSecurePayer msp = new MobileSecurePayer();
		msp.pay(info, handler, RQF_PAY, this);
	}

	/**
	 * get the order info.
	 * 
	 * @return The order info.
	 * 
	 */

	String getOrderInfo() {
		// Builds key="value" pairs joined by &. The values are not escaped, so they are inserted
		// exactly as they are.
		String strOrderInfo = "partner=" + "\"" + "YOUR_PARTNER_ID" + "\"";

		strOrderInfo += "&";
		strOrderInfo += "seller=" + "\"" + "YOUR_PARTNER_ID" + "\"";

		strOrderInfo += "&";
		strOrderInfo += "out_trade_no=" + "\"" + outorderstr + "\"";

		strOrderInfo += "&";
		strOrderInfo += "subject=" + "\"" + mainApp.getString(R.string.buyspace)
				+ "\"";

		strOrderInfo += "&";
		strOrderInfo += "body=" + "\"" + mainApp.getString(R.string.buyspace) + "\"";

		strOrderInfo += "&";
		// The double is appended with Java's default formatting, so a price of 10 becomes "10.0".
		strOrderInfo += "total_fee=" + "\"" + TOTAL_FEE + "\"";
		strOrderInfo += "&";
		strOrderInfo += "notify_url=" + "\"" + mainApp.Notify_url + "\"";

		return strOrderInfo;
	}

	/**
	 * Returns the sign_type pair. It is appended to the order after the signature.
	 */
	String getSignType() {
		String getSignType = "sign_type=" + "\"" + "RSA" + "\"";
		return getSignType;
	}

	String getCharset() {
		String charset = "charset=\"utf-8\"";
		return charset;
	}

	/**
	 * sign the order info. 对订单信息进行签名
	 * 
	 * @param signType
	 *            签名方式
	 * @param content
	 *            待签名订单信息
	 */
	String sign(String signType, String content) {
		// The signType argument is ignored. Signing always uses Rsa.sign with the key literal
		// given here.
		return Rsa.sign(content, "YOUR_RSA_PRIVATE_KEY");
	}

	/**
	 * Caches a row's two text views on the row itself so recycled rows skip findViewById.
	 */
	class ViewHolder {
		TextView viewTitle;
		TextView viewprice;
	}

	/**
	 * Adapter over one of the two plan lists. The row layout is chosen by the caller, and the
	 * adapter reads the list directly without copying it.
	 */
	class ImageTextAdapter extends BaseAdapter {
		private int resource;
		ArrayList<Paylistinfo> itemInfos;

		public ImageTextAdapter(int resource,
				ArrayList<Paylistinfo> itemInfos) {
			this.resource = resource;
			this.itemInfos = itemInfos;
		}

		public Object getItem(int position) {
			return itemInfos.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// New rows are inflated and colored for the light or dark theme once. Recycled rows
			// reuse the holder from their tag.
			if (convertView == null) {
				convertView = inflater.inflate(resource, null);
				holder = new ViewHolder();
				holder.viewTitle = (TextView) convertView
						.findViewById(R.id.rf_space_name);
				holder.viewprice = (TextView) convertView
						.findViewById(R.id.rf_space_price);
				holder.viewTitle.setTextColor(getResources()
						.getColor(
								mainApp.isLight ? R.color.black
										: R.color.TitleDark));
				holder.viewprice.setTextColor(getResources().getColor(
						mainApp.isLight ? R.color.black : R.color.TitleDark));
				convertView.setTag(holder);

			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			Paylistinfo item = itemInfos.get(position);
			holder.viewTitle.setText(item.getName());
			// The price is shown after a yuan-sign prefix, with default double formatting.
			holder.viewprice.setText("￥：" + item.getPrice());
			return convertView;
		}

		@Override
		public int getCount() {
			return itemInfos.size();
		}

	}

	/**
	 * flag 0 marks the permanent list, and any other value marks the unlimited list.
	 */
	class ItemClickListener implements AdapterView.OnItemClickListener {
		private int flag = 0;

		public ItemClickListener(int flag) {
			this.flag = flag;
		}

		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {

			// The item is read from the tapped list's own adapter, so the right list is used
			// whichever one was tapped.
			Paylistinfo localnotesinfo = (Paylistinfo) arg0.getAdapter()
					.getItem(arg2);
			if (localnotesinfo != null) {
				SelectInfo = localnotesinfo;
				// The template's [0] is replaced with the plan name and [1] with its price.
				if (flag == 0) {
					buyinfo = mainApp
							.getString(R.string.selectpermanent)
							.replace("[0]", localnotesinfo.getName())
							.replace("[1]", localnotesinfo.getPrice() + "");
				} else {
					buyinfo = mainApp
							.getString(R.string.selectunlimit)
							.replace("[0]", localnotesinfo.getName())
							.replace("[1]", localnotesinfo.getPrice() + "");
				}
				SelectText.setText(buyinfo);
				// Shows the pay button and slides to the form page.
				saveView.setVisibility(View.VISIBLE);
				mainViewFlipper.setInAnimation(UpdateVip.this,
						R.anim.slide_right_in);
				mainViewFlipper.setOutAnimation(UpdateVip.this,
						R.anim.slide_left_out);
				mainViewFlipper.showNext();
			}
		}

	}

	/**
	 * Dismisses the progress dialog if it exists. Any exception from dismiss is caught and
	 * printed.
	 */
	void closeProgress() {
		try {
			if (mProgress != null) {
				mProgress.dismiss();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mProgress != null) {
			mProgress.dismiss();
			mProgress = null;
		}
		// Puts back the handler saved in onCreate.
		Thread.setDefaultUncaughtExceptionHandler(previousExceptionHandler);

	}

	/**
	 * Opens MainInterface without finishing this activity.
	 */
	private void backnotelist() {
		Intent intent = new Intent();
		intent.setClass(this, MainInterface.class);
		startActivity(intent);
	}

	class PayOnClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Without a selected plan, a toast is shown and nothing is sent.
			if (SelectInfo == null) {
				mainApp.getToast(
						mainApp.getString(R.string.updatevippayerror)).show();
			} else {
				// The email is trimmed but the referrer is not. Both are kept in fields for the
				// later report of the payment.
				uemail = email.getText().toString().trim();
				repersoname = reperson.getText().toString();
				TOTAL_FEE = SelectInfo.getPrice();
				Groupid = SelectInfo.getTypeid();
				if (!mainApp.isNetworkAvailable(UpdateVip.this)) {
					mainApp.getToast(mainApp.getString(R.string.intenetFalse))
							.show();
				} else {
					mProgress.show();
					new Thread() {
						public void run() {
							// Asks the server for a trade number for the selected plan. ok > 0
							// with a trade_no continues to VipPay, and any other result toasts.
							final BasicBSONObject ret = mainApp.getBNData(
									mainApp.UPDATEVIPPAYS, new String[] { "vip_id",
											"email", "recommend" }, new String[] {
											Groupid, uemail, repersoname }, null,
									null);
							int ok = ret.getInt("ok");
							if (ok > 0) {
								if (ret.getString("trade_no") == null) {
									runOnUiThread(new Runnable() {
										public void run() {
											mainApp.getToast(
													mainApp.getString(R.string.updateviperror))
													.show();
										}
									});
								} else {
									// Stored before VipPay so that the order and the later report
									// use this trade number.
									outorderstr = ret.getString("trade_no");
									VipPay();
								}
							} else {
								runOnUiThread(new Runnable() {
									public void run() {
										mainApp.getToast(ret.getString("error"))
												.show();
										mProgress.dismiss();
									}
								});
							}
						}
					}.start();
				}
			}
		}
	}

	/**
	 * The new thread only posts the dialog to the UI thread.
	 */
	private void VipPay() {
		new Thread() {
			public void run() {
				runOnUiThread(new Runnable() {
					public void run() {
						final ButtonDialog buttondialog = new ButtonDialog(
								UpdateVip.this);
						buttondialog
								.setTitle(mainApp.getString(R.string.dialogtitle));
						buttondialog.setContent(buyinfo);
						buttondialog.setConfirm(
								mainApp.getString(R.string.taobaopay1),
								new View.OnClickListener() {
									public void onClick(View v) {
										MobileSecurePayHelper mspHelper = new MobileSecurePayHelper(
												UpdateVip.this, mainApp);
										boolean isMobile_spExist = mspHelper
												.detectMobile_sp();
										// The order is sent only when detectMobile_sp reports
										// true. Otherwise the dialog stays open.
										if (isMobile_spExist) {
											handler.sendEmptyMessage(ALIXPAY);
											buttondialog.dismiss();
										}
									}
								});

						buttondialog.setCancel(mainApp.getString(R.string.cancel),
								new View.OnClickListener() {
									public void onClick(View v) {
										buttondialog.dismiss();
										// Cancel hides the progress dialog left showing since the
										// pay button was pressed.
										mProgress.hide();
									}
								});
						buttondialog.show();
					}
				});
			}
		}.start();
	}

	/**
	 * Returns true only when the date in str is later than today. Any failure, including the null
	 * from stringToDate, is logged and returns false.
	 */
	public boolean comparetime(String str) {
		boolean bo = false;
		try {
			SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd");
			// Dates are compared as yyyyMMdd integers. Year, month and day come in falling order
			// of weight, so integer order matches calendar order.
			Integer t1 = Integer.parseInt(f.format(new Date()));
			// The first 11 characters of a "yyyy-MM-dd HH:mm:ss" string include a trailing space,
			// and the parser ignores it.
			String str1 = str.substring(0, 11);
			mainApp.mainLog(Log.WARN, "times", "" + str1);
			Date times = (Date) stringToDate(str1);
			Integer t2 = Integer.parseInt(f.format(times));
			if (t1 < t2) {
				bo = true;
			}
		} catch (Exception e) {
			mainApp.mainLog(Log.WARN, "times", "" + e);
		}
		return bo;
	}

	/**
	 * Returns whole days from now until vip_expire. A parse failure or a past expiry gives 0.
	 */
	private long timeDay(String vip_expire) {
		long days = 0;
		try {
			SimpleDateFormat dfs = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Date end = dfs.parse(vip_expire);
			// Milliseconds are converted to seconds.
			long between = (end.getTime() - new Date().getTime()) / 1000;// 除以1000是为了转换成秒
			// Integer division drops partial days. For example, 129600 seconds (36 hours) gives 1
			// day.
			days = between / (24 * 3600);
			if (days < 0)
				days = 0;
		} catch (Exception e) {
		}
		return days;
	}
}
