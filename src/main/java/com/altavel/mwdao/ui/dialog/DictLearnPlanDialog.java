/*
 * Shows a dialog for setting a dictionary's learning plan, either a daily word count or a begin
 * and end date, after loading the stored plan, and saves the chosen plan back. The constructor
 * posts message 1 to the handler, which starts a thread running getLocalEntryMode. That thread's
 * request 411 result returns as message 22, which fills reviewtype, reviewCount, reviewbegin and
 * reviewend before initLearnPlan builds and shows a ButtonDialog. Confirming calls
 * setDictReviewMode, which sends request 412 on a worker thread and, on success, posts message 14
 * so the handler passes the values to the registered onCallbackListener.
 */
package com.altavel.mwdao.ui.dialog;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.altavel.mwdao.R;
import com.altavel.mwdao.common.RemwordApp;
import com.altavel.mwdao.ui.PSelectBox;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.bson.BSON;
import org.bson.BasicBSONObject;

public class DictLearnPlanDialog {

	private String TAG = "DictLearnPlanDialog";
	private int reviewtype = 1; // 复习方式 1:每日学习个数、2:某时间段内学完
	private int reviewCount = 0; // 学习个数次数
	private TextView TitleText;
	private PSelectBox box1;
	private DatePickerDialog datalog = null;
	private EditText starttime = null;
	private EditText endtime = null;
	private EditText setnums = null;
	private LinearLayout setmode1;
	private LinearLayout setmode2;
	private ButtonDialog learnPlanDialog = null;
	private Activity context;
	private RemwordApp mainApp;
	private String dict_id;
	private LayoutInflater inflater;

	private final String[] List = new String[] { "每天学习个数", "某个时间段内" };

	/**
	 * 0 when the start field opened the date picker, 1 for the end field; onDateSetListener writes
	 * the picked date into the matching field.
	 */
	private int flag = 0;
	/**
	 * Both plan bounds are whole seconds since the epoch at local midnight of the picked day,
	 * stored as int.
	 */
	private int reviewbegin = 0;
	private int reviewend = 0;
	private onCallbackListener callBack = null;
	private DateFormat dformat = new SimpleDateFormat("yyyy-MM-dd");
	private Calendar cal = Calendar.getInstance();
	private Calendar cal2 = Calendar.getInstance();

	public DictLearnPlanDialog(Activity context, RemwordApp mainApp,
			String dict_id) {
		this.dict_id = dict_id;
		this.context = context;
		this.mainApp = mainApp;
		inflater = ((Activity) context).getLayoutInflater();
		handler.sendEmptyMessage(1);
	}

	/**
	 * Built with no Looper argument, the handler is bound to the thread that constructs this
	 * object, so messages 14 and 22 posted by the worker threads are handled on that thread rather
	 * than on the workers.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (!Thread.currentThread().isInterrupted()) {
				switch (msg.what) {
				case 1:
					new Thread() {
						public void run() {
							getLocalEntryMode(dict_id);
						}
					}.start();
					break;
				case 14: // 412
					// arg1 carries the reviewtype that setDictReviewMode sent, so the callback
					// reports the plan that was saved.
					if (msg.arg1 == 1) {
						reviewtype = 1;
						if (!TextUtils.isEmpty(setnums.getText())) {
							reviewCount = Integer
									.parseInt("" + setnums.getText());
						} else {
							reviewCount = 0;
						}
						callBack.listerner(reviewtype, reviewCount,
								reviewbegin, reviewend);
					} else if (msg.arg1 == 2) {
						reviewtype = 2;
						// For the date plan the callback fires only when begin is set and strictly
						// before end.
						if (reviewbegin < reviewend && reviewbegin > 0) {
							callBack.listerner(reviewtype, reviewCount,
									reviewbegin, reviewend);
						}
					}
					break;
				case 22:
					// No dialog is built once the Activity is null or finishing.
					if (context == null)
						return;
					if (context.isFinishing())
						return;
					BasicBSONObject object = (BasicBSONObject) msg.obj;
					reviewtype = object.getInt("reviewtype");
					// A stored type of 0 is treated as the daily-count plan; this also keeps
					// setSelectindex(reviewtype - 1) in initLearnPlan from receiving -1.
					if (reviewtype == 0) {
						reviewtype = 1;
					}
					reviewbegin = object.getInt("reviewbegin");
					reviewend = object.getInt("reviewend");
					reviewCount = object.getInt("reviewcount");
					initLearnPlan();
					break;
				}
			}
		}
	};

	View.OnTouchListener onTouch = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (v.equals(starttime)) {
				flag = 0;
			} else if (v.equals(endtime)) {
				flag = 1;
			}
			datalog.show();
			// Returning false lets the EditText still handle the touch itself.
			return false;
		}
	};

	DatePickerDialog.OnDateSetListener onDateSetListener = new DatePickerDialog.OnDateSetListener() {
		public void onDateSet(DatePicker view, int year,
				int monthOfYear, int dayOfMonth) {

			// Hours, minutes and seconds are zeroed but milliseconds are not; the division by 1000
			// below drops that remainder, so picking the same day twice gives the same seconds
			// value.
			cal.set(year, monthOfYear, dayOfMonth, 0, 0, 0);
			Date date = cal.getTime();
			Log.v("Test", "----" + year + "-" + monthOfYear + "-" + dayOfMonth
					+ ", 毫秒: " + date.getTime());
			if (flag == 0) {
				reviewbegin = (int) (date.getTime() / 1000);
				starttime.setText(dformat.format(date));
			} else if (flag == 1) {
				reviewend = (int) (date.getTime() / 1000);
				endtime.setText(dformat.format(date));
			}
		}
	};

	View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Today is taken as local midnight in seconds, so a start on today's date passes the
			// first check below.
			Calendar calendar = Calendar.getInstance();
			calendar.set(calendar.get(Calendar.YEAR),
					calendar.get(Calendar.MONTH),
					calendar.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
			Date date = calendar.getTime();
			mainApp.mainLog(5, TAG, "start = " + reviewbegin + ", end = "
					+ reviewend + ",　当前：" + date.getTime() / 1000 + "，年:"
					+ calendar.get(Calendar.YEAR) + "-"
					+ calendar.get(Calendar.MONTH) + "-"
					+ calendar.get(Calendar.DAY_OF_MONTH));
			if (v.getId() == learnPlanDialog.confirm.getId()) {
				if (reviewtype == 1) {
					setDictReviewMode(reviewtype);
				} else if (reviewtype == 2) {
					if (reviewbegin < date.getTime() / 1000) {
						DisplayToast("起始时间不能小于当前时间");
						return;
					} else if ((reviewbegin + (24 * 60 * 60)) > reviewend) {
						DisplayToast("学习计划时间至少需要１天");
						return;
					}
					setDictReviewMode(reviewtype);
				}

				learnPlanDialog.dismiss();
			}
			// Cancel closes the dialog without saving; a failed check above returns before
			// reaching this line, which leaves the dialog open.
			learnPlanDialog.dismiss();
		}
	};

	private void initLearnPlan() {
		View learn_plan_view = inflater.inflate(R.layout.rf_learnplan_set, null);

		TitleText = (TextView) learn_plan_view
				.findViewById(R.id.rf_selecttitle);
		TitleText.setTextColor(mainApp.isLight ? context.getResources()
				.getColor(R.color.TitleLight) : context.getResources()
				.getColor(R.color.TitleDark));

		box1 = (PSelectBox) learn_plan_view.findViewById(R.id.rf_selectbox1);
		box1.SetPopWidth(140);
		box1.setList(List);
		// The selector index is reviewtype minus 1: index 0 is the daily count and index 1 is the
		// date range.
		box1.setSelectindex(reviewtype - 1);

		box1.setChoiceListener(new PSelectBox.ChoiceListener() {
			@Override
			public void Choice(View view, int index, String str) {
				// Index 0 shows setmode2 and hides setmode1, and any other index does the reverse,
				// matching how reviewtype 1 and 2 are laid out further down.
				if (index == 0) {
					reviewtype = 1;
					setmode1.setVisibility(View.GONE);
					setmode2.setVisibility(View.VISIBLE);
				} else {
					reviewtype = 2;
					setmode1.setVisibility(View.VISIBLE);
					setmode2.setVisibility(View.GONE);
				}
			}
		});
		setmode1 = (LinearLayout) learn_plan_view.findViewById(R.id.rf_settime);
		starttime = (EditText) learn_plan_view.findViewById(R.id.rf_start_time);
		endtime = (EditText) learn_plan_view.findViewById(R.id.rf_end_time);
		setmode2 = (LinearLayout) learn_plan_view.findViewById(R.id.rf_setnums);
		setnums = (EditText) learn_plan_view.findViewById(R.id.rf_setnums_edit);
		
		setnums.setSelectAllOnFocus(true);

		starttime.setOnTouchListener(onTouch);
		endtime.setOnTouchListener(onTouch);

		if (reviewtype == 1) {
			if (reviewCount > 0) {
				setnums.setText(reviewCount + "");
			}
			setmode1.setVisibility(View.GONE);
			setmode2.setVisibility(View.VISIBLE);
		} else if (reviewtype == 2) {

			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd ");

			GregorianCalendar gc = new GregorianCalendar();
			// The stored seconds are multiplied as a long because in int arithmetic any value
			// above 2,147,483 times 1000 would overflow.
			gc.setTimeInMillis(reviewbegin * 1000L);
			String start = format.format(gc.getTime());

			gc.setTimeInMillis(reviewend * 1000L);
			String end = format.format(gc.getTime());

			starttime.setText(start);
			endtime.setText(end);
			setmode1.setVisibility(View.VISIBLE);
			setmode2.setVisibility(View.GONE);
		}

		learnPlanDialog = new ButtonDialog(context);
		learnPlanDialog.setView(learn_plan_view);
		learnPlanDialog.setTitle("设置学习计划");
		learnPlanDialog.setConfirm("确定", onClickListener);
		learnPlanDialog.setCancel("取消", onClickListener);

		learnPlanDialog.show();

		// Whichever field is touched, the picker opens on the date held in cal2, which was
		// captured when this object was created.
		datalog = new DatePickerDialog(context, onDateSetListener,
				cal2.get(Calendar.YEAR), cal2.get(Calendar.MONTH),
				cal2.get(Calendar.DAY_OF_MONTH));
	}

	public void getLocalEntryMode(final String dict_id) {
		BasicBSONObject object = mainApp.getBNData(411,
				new String[] { "dict_id" }, new String[] { dict_id }, null,
				null);
		mainApp.mainLog(5, TAG, "object : " + object);
		// When ok is not 1, no message is posted and no dialog is shown.
		if (object.getInt("ok") == 1) {
			Message msg = handler.obtainMessage();
			msg.what = 22;
			msg.obj = object;
			msg.sendToTarget();
		}
	}

	/**
	 * The request runs on a new thread, off the handler's thread. For the daily plan the count is
	 * parsed from setnums at send time, and an empty field is sent as 0. For the date plan the
	 * stored reviewbegin and reviewend are sent.
	 */
	private void setDictReviewMode(final int reviewtype) {
		new Thread() {
			public void run() {
				BasicBSONObject basicBSONObject = new BasicBSONObject();
				basicBSONObject.append("opt", 412);
				basicBSONObject.append("dict_id", dict_id);
				basicBSONObject.append("reviewtype", reviewtype);
				if (reviewtype == 1) {
					if (!TextUtils.isEmpty(setnums.getText())) {
						basicBSONObject.append("reviewcount",
								Integer.parseInt("" + setnums.getText()));
					} else {
						basicBSONObject.append("reviewcount", 0);
					}

				} else if (reviewtype == 2) {
					basicBSONObject.append("reviewbegin", reviewbegin);
					basicBSONObject.append("reviewend", reviewend);
				}
				BasicBSONObject object = mainApp.sendMsg(BSON
						.encode(basicBSONObject));
				mainApp.mainLog(5, "DictSeting", "412-->object : " + object);
				if (object.getInt("ok") == 1) {
					Message msg = handler.obtainMessage();
					msg.what = 14;
					msg.arg1 = reviewtype;
					msg.sendToTarget();
				}
			};
		}.start();
	}

	/**
	 * The listener must be set before a save succeeds, because message 14 calls callBack directly.
	 */
	public void setOnCallBackListener(onCallbackListener callBack) {
		this.callBack = callBack;
	}

	public interface onCallbackListener {
		public void listerner(int reviewtype, int reviewCount, int reviewbegin,
				int reviewend);
	}
	private void DisplayToast(String str) {
		Toast mToast = mainApp.getToast(str);
		mToast.show();
	}
}
