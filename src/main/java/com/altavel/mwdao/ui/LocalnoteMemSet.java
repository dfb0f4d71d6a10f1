/*
 * Shows one row per review level for the current book, with its review interval, its forget rate
 * and whether smart curve correction is on, and lets the user change a level's interval.
 * getReviewList loads the rows from mainApp into List, and ReviewListAdapter renders them. Tapping
 * a row opens a ButtonDialog and keeps its widgets in activity fields, so the confirm handler and
 * ComputeDouble can read them later. Confirm sends the new setting as BSON through mainApp, then
 * posts message 1 so that handler reloads the list. Intervals are shown in the largest unit that
 * fits but are converted to seconds before sending.
 */
package com.altavel.mwdao.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.altavel.mwdao.R;
import com.altavel.mwdao.common.RemwordApp;
import com.altavel.mwdao.main.RemwordActionbarActivity;
import com.altavel.mwdao.ui.dialog.ButtonDialog;
import com.altavel.mwdao.ui.dialog.ProgressBarDialog;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.bson.BSON;
import org.bson.BasicBSONObject;

public class LocalnoteMemSet extends RemwordActionbarActivity {
	
	private RemwordApp mainApp;
	private ListView reviewList = null;
	/**
	 * Backing list shared by reference with reviewlistadapter, so reloads must change this
	 * instance in place rather than replace it.
	 */
	private ArrayList<HashMap<String, Object>> List = new ArrayList<HashMap<String, Object>>();
	private ReviewListAdapter reviewlistadapter = null;
	private LayoutInflater mInflater = null;
	private ButtonDialog SetButtonDialog = null;
	private PSelectBox pselectbox = null;
	private CheckBox cbox = null;
	private EditText Edit = null;
	private TextView pview = null;
	/**
	 * Level of the row last tapped; the confirm handler sends it as "level".
	 */
	private int level = 0;
	private ProgressBarDialog barDialog = null;
	private ViewFlipper reMainFlipper = null;
	private Button button1 = null;
	private Button button2 = null;
	private ActionBar actionbar = null;
	private Thread.UncaughtExceptionHandler previousExceptionHandler = null;
	
	/**
	 * Attached to the unit label of the dialog's select box, so changing the unit empties the
	 * number field; only afterTextChanged acts.
	 */
	private TextWatcher watcher = new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}
		
		@Override
		public void afterTextChanged(Editable s) {
			Edit.setText("");
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		mainApp = (RemwordApp)getApplication();
		// The theme and window background are applied before super.onCreate and setContentView so
		// the inflated views pick them up.
		setTheme(mainApp.THEME);
		getWindow().setBackgroundDrawableResource(mainApp.isLight?R.color.Light:R.color.Dark);
		super.onCreate(savedInstanceState);
		// Installs a process-wide handler built with this activity; onDestroy restores the previous one.
		previousExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(new com.altavel.mwdao.catchexception.UncaughtExceptionHandler(this));
		setContentView(R.layout.rf_notememory_list);
		
		reviewList = (ListView) findViewById(R.id.rf_localnote_memlist);
		reviewList.setOnItemClickListener(new ItemClickListener());
		barDialog = new ProgressBarDialog(this);
		
		actionbar = getSupportActionBar();
		actionbar.setLogo(R.drawable.rf_notes_list_logo);
		actionbar.setDisplayHomeAsUpEnabled(true);
		// The first call creates the adapter and binds it to reviewList, so reviewList must
		// already be found above.
		getReviewList();
		mInflater = getLayoutInflater();
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	/**
	 * 获取复习时间复习曲线列表
	 */
	private void getReviewList(){
		// Clears in place (removing every element of itself) so the adapter's reference to the
		// same list stays valid.
		if(List.size()>0) List.removeAll(List);
		// Asks mainApp for the REVIEWLEVEL data of the current book; a null result or a missing
		// "list" key just leaves the list empty.
		BasicBSONObject listitem = mainApp.getBNData(mainApp.REVIEWLEVEL, new String[]{"book_id"},new String[]{mainApp.book_id}, null, null);
		if (listitem != null && listitem.get("list") != null) {
			ArrayList<HashMap<String, Object>> list = (ArrayList<HashMap<String, Object>>) listitem.get("list");
			List.addAll(list);
		}
		// The adapter is created only on the first load; later calls only notify it of the changed
		// contents.
		if(reviewlistadapter==null){
			reviewlistadapter = new ReviewListAdapter(List);
			reviewList.setAdapter(reviewlistadapter);
		}
		reviewlistadapter.notifyDataSetChanged();
	}
	/**
	 * 设置主线程Handler
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
				if (!Thread.currentThread().isInterrupted()) {
					switch (msg.what) {
					case 1:
						barDialog.show();
						getReviewList();
						barDialog.hide();
						break;
					}
				}
		}
	};
	
	@Override
	protected void onDestroy() {
		// Dismisses the progress dialog so its window does not outlive the activity.
		if (barDialog != null) {
			barDialog.dismiss();
		}
		// Replaces the global exception handler installed in onCreate, which holds a reference to
		// this activity, with the one it replaced.
		Thread.setDefaultUncaughtExceptionHandler(previousExceptionHandler);
		super.onDestroy();
	}
	
	/**
	 * 复习曲线适配器
	 */
	class ReviewListAdapter extends BaseAdapter{
		LayoutInflater inflater;
        ArrayList<HashMap<String, Object>> arrayList;

        public ReviewListAdapter(ArrayList<HashMap<String, Object>> arrayList){
            this.arrayList= arrayList;
            inflater = getLayoutInflater();
        }
        @Override
        public int getCount() {
            return arrayList.size();
        }

        @Override
        public Object getItem(int position) {
            return arrayList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Standard holder pattern: colours depending on the light or dark theme are set only
            // when a row is first inflated, because recycled rows keep them.
            if (convertView == null){
                    holder = new ViewHolder();
                    convertView = inflater.inflate(R.layout.rf_notes_reviewtime_set, null);
                    holder.levelText = (TextView) convertView.findViewById(R.id.rf_level_text);
                    holder.reviewText = (TextView) convertView.findViewById(R.id.rf_review_text);
                    holder.forgetText = (TextView) convertView.findViewById(R.id.rf_forget_text);
                    holder.forgetText2 = (TextView) convertView.findViewById(R.id.rf_forget_text2);
                    
					holder.levelText.setTextColor(getResources().getColorStateList(mainApp.isLight?R.drawable.rf_listview_item_text_title_status:R.drawable.rf_listview_item_text_title_status_dark));
					holder.reviewText.setTextColor(getResources().getColorStateList(mainApp.isLight?R.drawable.rf_listview_item_text_info_status:R.drawable.rf_listview_item_text_info_status_dark));
					holder.forgetText.setTextColor(getResources().getColorStateList(mainApp.isLight?R.drawable.rf_listview_item_text_info_status:R.drawable.rf_listview_item_text_info_status_dark));
					holder.forgetText2.setTextColor(getResources().getColorStateList(mainApp.isLight?R.drawable.rf_listview_item_text_info_status:R.drawable.rf_listview_item_text_info_status_dark));
					
					convertView.setTag(holder);

            }else {
                    holder = (ViewHolder) convertView.getTag();
            }
			// Every field is read by turning the map value into a string and parsing it, so a
			// missing key becomes "null" and parsing throws.
			HashMap<String, Object> temp = (HashMap<String, Object>) getItem(position);
			holder.levelText.setText(temp.get("level")+"级");
			holder.reviewText.setText(ConverTime(""+temp.get("time")));
			int forget = Integer.parseInt(temp.get("forget")+"");
			int total  = Integer.parseInt(temp.get("total")+"");
			Spanned  text ;
			// A "customize" value of 1 shows the green "on" text; any other number shows the red
			// "off" text.
			if(Integer.parseInt(temp.get("customize")+"")==1){
				text= Html.fromHtml(
		                "智能记忆曲线修正:<font color='#669900'>开启</font>");
			}else{
				text= Html.fromHtml(
		                "智能记忆曲线修正:<font color='#ff4e00'>关闭</font>");
			}
			
			holder.forgetText.setText(ForgetRate(forget,total));
			holder.forgetText2.setText(text);
            return convertView;
        }     
}
	
	class ViewHolder{
        TextView levelText;
        TextView reviewText;
        TextView forgetText;
        TextView forgetText2;
	} 
	
	/**
	 * 转换时间
	 * 
	 * @param time
	 * @return
	 */
	private String ConverTime(String time) {
		// The stored time is in seconds and is cut to a whole number; the unit is the largest one
		// that fits. Example: 90 gives 1.5 minutes, 5400 gives 1.5 hours, 86400 gives 1.0 days.
		int t = (int) Float.parseFloat(time);
		String strt = "";
		if (t < 60) {
			strt = t + "秒钟";
		}
		if (t < 60 * 60 && t >= 60) {
			double t1 = t / 60.0;
			strt = CovertDouble(t1) + "分钟";
		}
		if (t >= 60 * 60 && t < 60 * 60 * 24) {
			double t1 = t / (60 * 60.0);
			strt = CovertDouble(t1) + "小时";
		}
		if (t >= 60 * 60 * 24) {
			double t1 = t / (60 * 60 * 24.0);
			strt = CovertDouble(t1) + "天";
		}
		return "复习间隔:"+strt;
	}
	
	/**
	 * 格式化时间
	 * @param value
	 * @return
	 */
	private String CovertDouble(double value){
		// The pattern always keeps one decimal and drops a leading zero: 2.0 becomes "2.0", 0.5
		// becomes ".5". Rounding follows DecimalFormat's default half-even mode, so 2.25 becomes
		// "2.2".
		DecimalFormat df2  = new DecimalFormat("###.0");
		return df2.format(value);
	}
	
	/**
	 * 格式化遗忘率
	 * @param forgetnum
	 * @param totalnum
	 * @return
	 */
	private String ForgetRate(int forgetnum,int totalnum){
		String forgetstr ;
		// A total of zero or less gives "0%" and avoids dividing by zero.
		if(totalnum<=0){
			forgetstr = "0%";
		}else{
			// Integer division truncates: 1 forgotten out of 3 gives 33%.
			int forget = forgetnum*100/totalnum;
			forgetstr = forget+"%";
		}
		return "遗忘率:"+forgetstr;
	}
	
	/**
	 * 计算时间
	 * @param value
	 * @return
	 */
	private double ComputeDouble(double value){
		// Reads the unit chosen in the dialog's select box, so it only works after a row click has
		// set pselectbox. Example: 1.5 with the unit set to hours gives 5400 seconds; seconds, or
		// any unmatched unit, leaves the value unchanged.
		String curstr = pselectbox.getSelectStr();
		double result = value ;
    	if(curstr.endsWith("分钟")){
    		result = value*60;
    	}else if(curstr.endsWith("小时")){
    		result = value*60*60;
    	}else if(curstr.endsWith("天")){
    		result = value*60*60*24;
    	}
		return result;
	}

    class ItemClickListener implements AdapterView.OnItemClickListener{
    	@Override
    	public void onItemClick(AdapterView<?> parent, View view, int position,
    			long id) {
    		// Each click builds a new dialog and reassigns the shared widget fields, which the
    		// confirm handler then reads.
    		final HashMap<String, Object> map = List.get(position);
    		LinearLayout linearview = (LinearLayout) mInflater.inflate(R.layout.rf_notesset_modify, null);
    		TextView text1 = (TextView) linearview.findViewById(R.id.text1);
    		text1.setTextColor(getResources().getColor(mainApp.isLight?R.color.TitleLight:R.color.TitleDark));
    		
    		TextView text2 = (TextView) linearview.findViewById(R.id.text2);
    		text2.setTextColor(getResources().getColor(mainApp.isLight?R.color.TitleLight:R.color.TitleDark));
    		
    		pselectbox = (PSelectBox) linearview.findViewById(R.id.rf_pselectbox_item);
    		pselectbox.setList(new String[]{"秒钟","分钟","小时","天"});
    		// Starting at seconds, index 0, matches the prefilled value, which is stored in
    		// seconds.
    		pselectbox.setSelectindex(0);

    		cbox = (CheckBox) linearview.findViewById(R.id.rf_momset_check);
    		cbox.setTextColor(getResources().getColor(mainApp.isLight?R.color.TitleLight:R.color.TitleDark));
    		cbox.setButtonDrawable(mainApp.isLight?R.drawable.rf_sechbar_box_status:R.drawable.rf_sechbar_box_status_dark);

    		Edit = (EditText) linearview.findViewById(R.id.rf_pselectbox_num);
    		// The phone keypad also lets the user enter characters that are not numbers; the
    		// confirm handler catches the parse failure that follows.
    		Edit.setInputType(InputType.TYPE_CLASS_PHONE);
    		pview = pselectbox.getTextView();
    		reMainFlipper = (ViewFlipper) linearview.findViewById(R.id.rf_notemom_setfillper);
    		button1 = (Button) linearview.findViewById(R.id.rf_momset_help);
    		button2 = (Button) linearview.findViewById(R.id.rf_momset_back);
    		// The back button slides the flipper to the previous page, and the help button below
    		// slides it to the next one.
    		button2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					reMainFlipper.setInAnimation(LocalnoteMemSet.this, R.anim.slide_left_in);
					reMainFlipper.setOutAnimation(LocalnoteMemSet.this, R.anim.slide_right_out);
					reMainFlipper.showPrevious();
				}
			});
    		button1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					reMainFlipper.setInAnimation(LocalnoteMemSet.this, R.anim.slide_right_in);
					reMainFlipper.setOutAnimation(LocalnoteMemSet.this, R.anim.slide_left_out);
					reMainFlipper.showNext();
				}
			});
    		//单位选择改变时清空输入框
    		Edit.setText(""+((int)Float.parseFloat(map.get("time")+"")));
    		// The watcher is attached only after the unit is set and the field is prefilled, so
    		// that setup does not empty the field.
    		pview.addTextChangedListener(watcher);
    		level = Integer.parseInt(map.get("level")+"");
    		if(Integer.parseInt(map.get("customize")+"")==1){
    			cbox.setChecked(true);
    		}else{
    			cbox.setChecked(false);
    		}
    		SetButtonDialog = new ButtonDialog(LocalnoteMemSet.this);
    		SetButtonDialog.setTitle(mainApp.getString(R.string.notememset));
    		SetButtonDialog.setView(linearview);
    		SetButtonDialog.setConfirm(mainApp.getString(R.string.confirm), new View.OnClickListener() {
    			@Override
    			public void onClick(View v) {
    				// The dialog closes before validation, so bad input shows a toast and nothing
    				// is sent.
    				SetButtonDialog.dismiss();
    				String nums = Edit.getText()+"";
    				// An empty field counts as 0.
    				nums = nums.length()<=0?"0":nums;
    				double d;
					try {
						d = Double.parseDouble(nums);
					} catch (Exception e) {
						mainApp.getToast(mainApp.getString(R.string.inputerror)).show();
						return;
					}
    				// The input is rounded to one decimal, then converted to seconds in the
    				// selected unit. Example: "2.25" with hours becomes "2.2", then about 7920
    				// seconds.
    				String num = new DecimalFormat("###.0", new DecimalFormatSymbols(Locale.US)).format(d);
    				boolean chcecked = cbox.isChecked();
    				BasicBSONObject args = new BasicBSONObject();
    				args.append("opt", mainApp.REVIEWTIEMSET);
    				args.append("book_id",mainApp.book_id);
    				args.append("level", level);
    				args.append("time", ComputeDouble(Double.parseDouble(num)));
    				if(!chcecked){
    					args.append("customize", 0);
    				}else{
    					args.append("customize", 1);
    				}
					mainApp.sendMsg(BSON.encode(args));
    				// The list is reloaded right after the send through handler message 1.
    				handler.sendEmptyMessage(1);
    			}
    		});
    		SetButtonDialog.setCancel(mainApp.getString(R.string.cancel), new View.OnClickListener() {
    			@Override
    			public void onClick(View v) {
    				SetButtonDialog.dismiss();
    			}
    		});
    		SetButtonDialog.show();
    		
    	}
    }
}
