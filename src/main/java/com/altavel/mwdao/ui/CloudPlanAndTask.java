/*
 * Shows a study plan's bundled services and price, collects an exam date, name and phone, then
 * pays for the plan through a mobile payment client. onCreate reads the plan id from the launching
 * intent and posts message 1 to the shared Handler, which loads the plan on a DictThread; message
 * 2 fills the list and the price footer. Tapping pay validates the form and asks the server for a
 * trade number on a background thread. Message 3 then builds and signs the order from that number
 * and the stored price. The payment result comes back as message 4, which checks it and confirms
 * the purchase with the server.
 */
package com.altavel.mwdao.ui;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.mobclick.android.MobclickAgent;
import com.altavel.mwdao.R;
import com.altavel.mwdao.common.RemwordApp;
import com.altavel.mwdao.main.RemwordActionbarActivity;
import com.altavel.mwdao.pay.alipay.MobileSecurePayHelper;
import com.altavel.mwdao.pay.alipay.MobileSecurePayer;
import com.altavel.mwdao.pay.alipay.ResultChecker;
import com.altavel.mwdao.pay.alipay.Rsa;
import com.altavel.mwdao.tools.adapter.TaskandPlanAdapter;
import com.altavel.mwdao.tools.thread.DictThread;
import com.altavel.mwdao.ui.dialog.ButtonDialog;
import com.altavel.mwdao.ui.dialog.ProgressBarDialog;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.bson.BasicBSONObject;

/*
 * 描述:云词包 任务 计划类
 */
public class CloudPlanAndTask extends RemwordActionbarActivity {
	private Activity context = this;
	private LayoutInflater inflate = null;
	private View headview = null;
	private View footerview = null;
	private ListView cloud_dict_top_view = null;
	private Intent intent = null;
	private ImageButton join_in_plan_task = null;
	private ImageButton plan_task_payment = null;
	// 计划任務描述的標籤
	private TextView task_plan_total_price = null; // 計劃任務總價格標籤
	private TextView task_plan_now_price = null; // 現在計劃任務總價格標籤
	private TextView task_plan_info_explain = null; // 計劃任務描述標籤

	private ScrollView task_plan_scroll_layout = null; // 計劃任務支付表單
	private EditText plan_task_examtime = null; // 考試時間輸入框
	private EditText plan_task_user_realname = null; // 用戶姓名輸入框
	private EditText plan_task_user_phone_number = null; // 用戶電話號碼輸入框

	private DictThread mThread = null;
	private Bundle bundle;
	private ProgressBar gressbar = null;
	private ActionBar actionbar = null;
	private TaskandPlanAdapter adapter = null;
	private ArrayList<BasicBSONObject> tasklist = null;
	private String task_name; // 任務名稱
	private String color1 = null;
	private String color2 = null;
	private String PayTitle = "";
	private String Paybody = "";
	/**
	 * Starts at 0.01 and is replaced by the plan price in message 2, so the order's total_fee
	 * follows the server price. A price of 99 is written as "99.0" because the float is
	 * concatenated into the string.
	 */
	private float TOTAL_FEE = 0.01f;// 单位是元，即商品套餐的价格，必须是float型的，如1.0
	
	/**
	 * Formats the picked exam date and builds today's yyyyMMdd number that the form check compares
	 * against.
	 */
	SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
	/**
	 * One message loop serves the whole screen: -1 hides the spinner, 1 loads the plan, 2 shows
	 * it, 3 starts payment and 4 handles the payment result.
	 */
	private Handler Handler = new Handler() {
		public void handleMessage(Message msg) {
			int result;
			if (!Thread.currentThread().isInterrupted()) {
				switch (msg.what) {
				case -1:
					gressbar.setVisibility(View.GONE);
					break;
				case 1:
					gressbar.setVisibility(View.VISIBLE);
					// The thread is given this Handler so it can post its result back into this
					// loop.
					mThread = new DictThread(mainApp, Handler);
					mThread.dictAction = 1050;
					mThread.data.append("id", task_id);
					mThread.data.append("type", 3);
					mThread.start();
					break;
				case 2:
					if (msg.obj != null) {
						// Clears the list in place rather than replacing it, because the adapter
						// was built on this same list instance.
						tasklist.removeAll(tasklist);
						BasicBSONObject object = (BasicBSONObject) msg.obj;
						tasklist.addAll((ArrayList<BasicBSONObject>) object.get("services"));
						adapter.notifyDataSetChanged();
						// Sums each service's own price for the full total. With services priced
						// 30 and 50 the footer reads "总计80元", while the payable price comes
						// separately from the plan's price field.
						int total = 0;
						for (BasicBSONObject obj : tasklist) {
							total += obj.getInt("price");
						}
						task_plan_total_price.setText("总计" + total + "元");

						// 記錄計劃價格
						TOTAL_FEE = object.getInt("price");
						// color1 and color2 open font tags, and color2 also opens big; the literal
						// closing tags end them, so the payable price shows large and red.
						task_plan_now_price.setText(Html.fromHtml(color1 + "现在只需" + "</font>" + color2 + object.getInt("price") + "</big>元</font>"));
						task_plan_info_explain.setText("" + object.getString("info"));
						gressbar.setVisibility(View.GONE);
						// The list stays hidden from initWidget until this first successful load.
						cloud_dict_top_view.setVisibility(View.VISIBLE);
					}
					break;
				case 3:
					// 提取签名&签名类型
					final String orderInfo = getOrderInfo();
					String sign_type = getSignType();
					String strsign = sign(sign_type, orderInfo);
					// Only the signature is URL-encoded; the order fields are sent as they were
					// built.
					strsign = URLEncoder.encode(strsign); // 仅需对sign 做URL编码
					// 完整的符合支付宝参数规范的订单信息
					final String info = orderInfo + "&sign=" + "\"" + strsign + "\"" + "&" + getSignType();
					PayMoney(info);
					break;
				case 4:
					// The payer posts its raw result string here as msg.obj.
					String strRet = (String) msg.obj;
					try {
						// Trace for "a;memo=M;result=R": everything up to the first ";" is
						// dropped, leaving "memo=M;result=R". memo then becomes "M", the text
						// between "memo=" and ";result=".
						int index = strRet.indexOf(";");
						strRet = strRet.substring(index + 1);
						String memo = "memo=";
						int imemoStart = strRet.indexOf("memo=");
						imemoStart += memo.length();
						int imemoEnd = strRet.indexOf(";result=");
						memo = strRet.substring(imemoStart, imemoEnd);

						// The code returned by checkSign picks the branch: 2 confirms with the
						// server, 1 reports a signature error, and any other value shows the memo
						// text.
						ResultChecker resultChecker = new ResultChecker(strRet, mainApp);
						mainApp.mainLog(5, "taobaoback", ">>:" + strRet);
						result = resultChecker.checkSign();
						if (result == 2) {
							// 验签成功
							new Thread() {
								public void run() {
									// Confirmation runs off the UI thread, with type 5 and the
									// same trade number that created the order.
									final BasicBSONObject mBasicBSONObjec = mainApp.getBNData(mainApp.BUYSERVICEPAY, new String[] { "trade_no" },
											new String[] { outorderstr }, new String[] { "type" }, new int[] { 5 });
									if (mBasicBSONObjec.getInt("ok") > 0) {
										// 如果支付成功且后台更改成功,强制手机重新下载词库列表
										mainApp.getBNData(mainApp.SOFTUPDATE, new String[] { "imei", "type" }, new String[] { mainApp.PhoneImei, "android" },
												new String[] { "ver", "channel" }, new int[] { mainApp.VERSIONNUM, mainApp.CHANELID });
										// UI work is posted back to the main thread because this
										// code runs on the confirmation thread.
										CloudPlanAndTask.this.runOnUiThread(new Runnable() {
											public void run() {
												// 强制重新检测词库
												mainApp.IsAutoChkdicted = true;
												closeProgress();
												mainApp.getToast(getResources().getString(R.string.paysuccess)).show();
											}
										});

									} else {
										// When the server does not confirm, a dialog is still
										// shown, carrying the same paysuccess text.
										CloudPlanAndTask.this.runOnUiThread(new Runnable() {
											public void run() {
												final ButtonDialog buttondialog = new ButtonDialog(CloudPlanAndTask.this);
												buttondialog.setTitle(getResources().getString(R.string.dialogtitle));
												buttondialog.setContent(getResources().getString(R.string.paysuccess));
												buttondialog.setConfirm(getResources().getString(R.string.confirm), new View.OnClickListener() {
													public void onClick(View v) {
														buttondialog.dismiss();
													}
												});
												buttondialog.setCancel(getResources().getString(R.string.cancel), new View.OnClickListener() {
													public void onClick(View v) {
														buttondialog.dismiss();
													}
												});
												buttondialog.show();
											}
										});
									}
								}
							}.start();
							break;
						} else if (result == 1) {
							// 验签错误
							mainApp.showDialog(CloudPlanAndTask.this, getResources().getString(R.string.remind),
									getResources().getString(R.string.SignatureFalse), android.R.drawable.ic_dialog_alert);
							break;
						} else {
							mainApp.showDialog(CloudPlanAndTask.this, getResources().getString(R.string.remind), memo, R.drawable.infoicon);
						}
					} catch (Exception e) {
						// Any exception while parsing or checking, such as a result string without
						// "memo=" or ";result=", is shown as text in a dialog instead of leaving
						// the handler.
						mainApp.showDialog(CloudPlanAndTask.this, getResources().getString(R.string.remind), e + "", R.drawable.infoicon);
					}
					break;
				}
			}
		}
	};
	
	/**
	 * Plan id taken from the intent extras; it is sent both when loading the plan and when
	 * creating the order.
	 */
	private String task_id;
	/**
	 * The server's reply to the order request; it is read on the background thread and in the UI
	 * runnables that thread posts.
	 */
	private BasicBSONObject createoutno;

	/**
	 * Shared by the join button, the pay button and the exam-date field; the tapped view picks the
	 * branch.
	 */
	View.OnClickListener onclick = new View.OnClickListener() {
		public void onClick(View v) {
			if (v.equals(join_in_plan_task)) {
				// 隐藏另一个布局,显示支付表单布局
				cloud_dict_top_view.setVisibility(View.GONE);
				task_plan_scroll_layout.setVisibility(View.VISIBLE);
			} else if (v.equals(plan_task_payment)) {
				final String times = plan_task_examtime.getText().toString();
				final String username = plan_task_user_realname.getText().toString();
				final String userTel = plan_task_user_phone_number.getText().toString();
				
				// Both dates become yyyyMMdd digits so they can be compared as integers; a later
				// day always gives a larger number.
				String nowtimes = format.format(new Date()).replace("-", "");
				String times1 = times.replace("-", "");
				
				
				// Checks run in order and stop at the first failure, each with its own toast: exam
				// time, time after today, name, phone, then network.
				if (times == null||times.length()<4) {					
					mainApp.getToast(mainApp.getString(R.string.learnplantime)).show();
				} else if(Integer.parseInt(times1)<=Integer.parseInt(nowtimes))
				{
					mainApp.getToast(mainApp.getString(R.string.learntimeinfo)).show();
				}	else if (username == null||username.length()<1) {
					mainApp.getToast(mainApp.getString(R.string.learnplanname)).show();
				} else if (userTel == null ||!mainApp.isTelPhone(userTel)) {
					mainApp.getToast(mainApp.getString(R.string.learnplantel)).show();
				} else {
					// 判断网络是否可用
					if (mainApp.isNetworkAvailable(CloudPlanAndTask.this) == false) {
						mainApp.getToast(mainApp.getString(R.string.intenetFalse)).show();
					} else {
						MobileSecurePayHelper mspHelper = new MobileSecurePayHelper(CloudPlanAndTask.this, mainApp);
						boolean isMobile_spExist = mspHelper.detectMobile_sp();
						// Payment proceeds only when the helper detects the payment client.
						if (!isMobile_spExist) {
						} else {
							// The progress dialog stays up until the order request fails, or until
							// PayMoney or the confirmation closes it.
							dialog.show();
							new Thread() {
								public void run() {
									// 向服务端提交支付请求，由服务端生成订单号
									createoutno = mainApp.getBNData(mainApp.BUYSERVICEPAY, 
											 new String[] { "rel_name",		"exam_time","tlephone",	   "id" }, 
											 new String[] { username,		times,		 userTel,		task_id }, 
											 new String[] { "type" }, 
											 new int[] { 4});
									if (createoutno.getInt("ok")>0) {
										// A reply with ok above zero but no trade_no is still
										// treated as a failure.
										if (createoutno.getString("trade_no")==null) {
											runOnUiThread(new Runnable() {
												public void run() {
													mainApp.getToast(mainApp.getString(R.string.updateviperror)).show();
													dialog.dismiss();
												}
											});
										} else {
											outorderstr = createoutno.getString("trade_no");
											// Signing is handed to the Handler as message 3 so it
											// runs on the main thread after outorderstr is set.
											Handler.sendEmptyMessage(3);
										}
									} else {
										runOnUiThread(new Runnable() {
											public void run() {
												mainApp.getToast(createoutno.getString("error")).show();
												dialog.dismiss();
											}
										});
									}
								}
							}.start();
						}
					}
				}
			} else if (v.equals(plan_task_examtime)) {
				// 起動時間選擇界面
				dateDialog.show();
			}
		}
	};
	private String outorderstr;
	private ProgressBarDialog dialog;
	private DatePickerDialog dateDialog;
	/**
	 * Set to today's midnight in onCreate; relativeDate keeps that instant for the date picker
	 * check.
	 */
	private Calendar calendar = Calendar.getInstance();
	private Date relativeDate;
	public static final int ALIXPAY = 3;
	public static final int RQF_INSTALL_CHECK = 5;
	/**
	 * Passed to the payer as the message code for its result, which is why case 4 handles payment
	 * results.
	 */
	public final static int RQF_PAY = 4;
	/**
	 * Holds the process-wide handler that onCreate replaces, so that onDestroy can restore it.
	 */
	private Thread.UncaughtExceptionHandler previousExceptionHandler = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Clears the time of day, so relativeDate marks the start of today.
		calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
		relativeDate = calendar.getTime();
		mainApp = (RemwordApp) getApplication();
		// Theme and window background are set before super.onCreate and setContentView, so the
		// layout inflates with them.
		setTheme(mainApp.THEME);
        getWindow().setBackgroundDrawableResource(mainApp.isLight?R.color.Light:R.color.Dark);
		super.onCreate(savedInstanceState);
		previousExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
		// The replacement applies to every thread in the process until onDestroy puts the saved
		// handler back.
		Thread.setDefaultUncaughtExceptionHandler(new com.altavel.mwdao.catchexception.UncaughtExceptionHandler(this));
		setContentView(R.layout.rf_cloud_plan_task_layout);
		color1 = mainApp.isLight?"<font color= #000000>":"<font color=#ADADAD>";
		color2 = "<font color = #a60a02> <big>";
		mainApp = (RemwordApp) getApplication();
		inflate = getLayoutInflater();
		intent = getIntent(); // 获取传递过来的Intent对象值
		bundle = intent.getBundleExtra("dict_info");
		// Reads the plan fields from the "dict_info" bundle. The payment subject is the plan name
		// with a fixed prefix, and the body is task_info.
		task_id = bundle.getString("task_id");
		PayTitle = task_name =bundle.getString("task_name");
		PayTitle = "云词赔付计划-" + PayTitle;
		Paybody = bundle.getString("task_info");
		dialog = new ProgressBarDialog(this);
		initWidget();
		Calendar calendar = Calendar.getInstance();

        // The picker opens on today's date; the listener decides whether a pick is accepted.
        dateDialog = new DatePickerDialog(this, onDateSetListener, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
		// Starts the plan load only after initWidget, because message 1 shows the spinner bound
		// there.
		Handler.sendEmptyMessage(1);
	}

	DatePickerDialog.OnDateSetListener onDateSetListener = new DatePickerDialog.OnDateSetListener() {

		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			Log.v("Test", "----" + year + "-" + monthOfYear + "-" + dayOfMonth);
			Calendar cal = Calendar.getInstance();
			// The picked day at midnight is compared with relativeDate. Only a later instant is
			// written to the field; otherwise a toast is shown.
			cal.set(year, monthOfYear, dayOfMonth, 0, 0, 0);
			Date date = cal.getTime();
			if (date.getTime() > relativeDate.getTime()) {
			plan_task_examtime.setText(format.format(date));
			} else
			{
				DisplayToast("考试时间不能小于当前时间");
			}
		}
	};
	
	/**
	 * Sets up the action bar, inflates the header and the footer that carry the price labels and
	 * join button, and binds the form fields and the list. The list created here is the one
	 * message 2 refills.
	 */
	public void initWidget() {
		actionbar = getSupportActionBar();
		actionbar.setLogo(R.drawable.rf_learnplanlog);
		actionbar.setDisplayHomeAsUpEnabled(true);
		actionbar.setDisplayShowTitleEnabled(true);
		actionbar.setTitle(task_name);
		actionbar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM, ActionBar.DISPLAY_SHOW_CUSTOM);
		headview = inflate.inflate(R.layout.rf_plan_task_headview, null);
		footerview = inflate.inflate(R.layout.rf_plan_task_footer_layout, null);
		task_plan_total_price = (TextView) footerview.findViewById(R.id.rf_task_plan_total_price);
		task_plan_now_price = (TextView) footerview.findViewById(R.id.rf_task_plan_now_price);
		task_plan_info_explain = (TextView) footerview.findViewById(R.id.rf_task_plan_info_explain);
		join_in_plan_task = (ImageButton) footerview.findViewById(R.id.rf_join_in_plan_task);
		join_in_plan_task.setOnClickListener(onclick);
		cloud_dict_top_view = (ListView) findViewById(R.id.rf_cloud_plan_task_listview);
		cloud_dict_top_view.setVisibility(View.GONE);
		task_plan_scroll_layout = (ScrollView) findViewById(R.id.rf_task_plan_scroll_layout);
		plan_task_examtime = (EditText) findViewById(R.id.rf_plan_task_examtime);
		plan_task_examtime.setOnClickListener(onclick);
		plan_task_user_realname = (EditText) findViewById(R.id.rf_plan_task_user_realname);
		plan_task_user_phone_number = (EditText) findViewById(R.id.rf_plan_task_user_phone_number);
		plan_task_payment = (ImageButton) findViewById(R.id.rf_plan_task_payment);
		plan_task_payment.setOnClickListener(onclick);
		// Header and footer are added before setAdapter, as ListView requires on older Android
		// versions.
		cloud_dict_top_view.addHeaderView(headview);
		cloud_dict_top_view.addFooterView(footerview);
		tasklist = new ArrayList<BasicBSONObject>();
		adapter = new TaskandPlanAdapter(context, inflate, mainApp, tasklist);
		cloud_dict_top_view.setAdapter(adapter);
		gressbar = (ProgressBar) findViewById(R.id.rf_cloud_dict_progressbar);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// 判断表单布局是否显示
			if (task_plan_scroll_layout.getVisibility() == View.VISIBLE) {
				cloud_dict_top_view.setVisibility(View.VISIBLE);
				task_plan_scroll_layout.setVisibility(View.GONE);
			} else {
				finish();
			}
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			if(keyCode ==KeyEvent.KEYCODE_BACK){
				if (task_plan_scroll_layout.getVisibility() == View.VISIBLE) {
					cloud_dict_top_view.setVisibility(View.VISIBLE);
					task_plan_scroll_layout.setVisibility(View.GONE);
				} else {
					finish();
				}
			}
			return false;
		}
	/**
	 * 调用支付宝平台接口
	 * 
	 */
	private void PayMoney(final String info) {
		MobileSecurePayer msp = new MobileSecurePayer();
		boolean bRet = msp.pay(info, Handler, RQF_PAY, CloudPlanAndTask.this);
		if (bRet) {
			closeProgress();
		}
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
		// Delegates to Rsa.sign with the order content and the key string given here.
		return Rsa.sign(content, "YOUR_RSA_PRIVATE_KEY");
	}

	/**
	 * get the sign type we use. 获取签名方式
	 * 
	 */
	String getSignType() {
		// Produces sign_type="RSA", which message 3 appends after the signature.
		String getSignType = "sign_type=" + "\"" + "RSA" + "\"";
		return getSignType;
	}

	/**
	 * get the characet which we use. 获取字符集编码
	 * 
	 */
	String getCharset() {
		String charset = "charset=" + "\"" + "utf-8" + "\"";
		return charset;
	}

	/**
	 * create the order info. 创建订单信息
	 * 
	 */
	String getOrderInfo() {

		// Fields are joined as key="value" pairs separated by &. partner and seller use the same
		// id, while out_trade_no, subject, body and total_fee come from state set earlier.
		String strOrderInfo = "partner=" + "\"" + "YOUR_PARTNER_ID" + "\"";
		strOrderInfo += "&";
		strOrderInfo += "seller=" + "\"" + "YOUR_PARTNER_ID" + "\"";
		strOrderInfo += "&";
		strOrderInfo += "out_trade_no=" + "\"" + outorderstr + "\"";
		strOrderInfo += "&";
		strOrderInfo += "subject=" + "\"" + PayTitle + "\"";
		strOrderInfo += "&";
		strOrderInfo += "body=" + "\"" + Paybody + "\"";
		strOrderInfo += "&";
		strOrderInfo += "total_fee=" + "\"" + TOTAL_FEE + "\"";
		strOrderInfo += "&";
		strOrderInfo += "notify_url=" + "\"" + mainApp.Notify_url + "\"";

		return strOrderInfo;
	}

	void closeProgress() {
		// Guards the case where the dialog has not been created yet.
		if (dialog != null) {
			dialog.dismiss();
		}
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Restores the default handler saved in onCreate.
		Thread.setDefaultUncaughtExceptionHandler(previousExceptionHandler);
	}

	protected void onResume() {
		super.onResume();
		// Session tracking calls are paired here and in onPause.
		MobclickAgent.onResume(this);
	}
	
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}
	
	/**
	 * Shorthand the date listener uses for its error toast.
	 */
	private void DisplayToast(String str){
		mainApp.getToast(str).show();
	}
}
