package com.altavel.mwdao.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.altavel.mwdao.R;
import com.altavel.mwdao.bean.Dict;
import com.altavel.mwdao.common.RemwordApp;
import com.altavel.mwdao.tools.adapter.RadioButtonAdapter;
import com.altavel.mwdao.tools.adapter.SettingAdapter;
import com.altavel.mwdao.tools.thread.DictThread;
import com.altavel.mwdao.ui.dialog.ButtonDialog;
import com.altavel.mwdao.ui.dialog.DictLearnPlanDialog;
import com.altavel.mwdao.ui.dialog.ProgressBarDialog;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.bson.BSON;
import org.bson.BasicBSONObject;

public class DictSetting {

	private View rootView;
	private ListView settinglistview = null;
	private SettingAdapter adapter = null;
	private ArrayList<HashMap<String, Object>> settinglist = null;
	private Activity context;
	private BasicBSONObject tmplsetting=null;//默认设置
	private int rememberMode = 0;
	private LayoutInflater inflater;
	private RemwordApp mainApp;
	private dictSettingCallBack callBack;
	private int reviewtype = 1;
	private int reviewcount =0;
	private boolean intoUserByDict = false;
	private ArrayList<HashMap<String,Object>> tabsList;
	private RadioButtonAdapter tabsAapter;
	private Dict dict;
	private ButtonDialog tabDialog=null,buttondialog=null,noteDialog=null;
	private ProgressBarDialog mDialog = null;
	private BasicBSONObject dataobject = null;
	private int reviewbegin=0,reviewend=0;
	private String default_bookname;
	DateFormat dformat = new SimpleDateFormat("yyyy-MM-dd");
	public DictSetting(Activity context,RemwordApp mainApp,Dict dict,dictSettingCallBack callBack,LayoutInflater inflate) {
		this.dict = dict;
		this.context = context;
		this.mainApp = mainApp;
		this.callBack = callBack;
		this.inflater = inflate;
		initSettingView();
	}

	public View getRootView() {
		return rootView;
	}

	public void setRootView(View rootView) {
		this.rootView = rootView;
	}

	/**
	 * 设置选项
	 */
	private void initSettingView(){
		// settinglist is created before the adapter so the adapter and every later rebuild share
		// this one list instance.
		settinglist = new ArrayList<HashMap<String,Object>>();
		rootView = inflater.inflate(R.layout.rf_setting_view, null);
		settinglistview = (ListView)rootView.findViewById(R.id.rf_setting_list_view);
		adapter = new SettingAdapter(context, settinglist);
		settinglistview.setAdapter(adapter);
		settinglistview.setOnItemClickListener(onItemClickListener);
		buttondialog=new ButtonDialog(context);
		mDialog = new ProgressBarDialog(context);
	}
	private void DisplayToast(String message) {
		mainApp.getToast(message).show();
	}
	/**
	 * 初始化默认数据
	 * @param obj
	 */
	private void initPreference(BasicBSONObject obj){
		tmplsetting=(BasicBSONObject)obj.get("tmplsetting");//默认设置
		rememberMode=obj.getInt("remember_mode");		
		reviewtype=obj.getInt("reviewtype");
		reviewcount=obj.getInt("reviewcount");
		reviewbegin=obj.getInt("reviewbegin");
		reviewend=obj.getInt("reviewend");
		// initnote starts the notebook load before inisetting creates defaultNotebMap. The worker
		// only touches that map through runOnUiThread, so when this method runs on the UI thread
		// the map exists by then.
		initnote();
		// default_bookname is read later by the notebook worker and its posted UI runnable, not
		// during initnote itself.
		default_bookname = obj.getString("default_bookname");
		inisetting();
		// Index 1 is the remember-mode row, because inisetting always adds the group header at
		// index 0 first.
		settinglist.get(1).put("isChecked", rememberMode);
	}

	private int bookindex;

	private RadioButtonAdapter noteAdapter;
	private ArrayList<HashMap<String, Object>> noteList = null;
	private ListView noteListView;
	private  LinearLayout.LayoutParams noteParams;
	private void initnote(){
		noteDialog = new ButtonDialog(context);
		noteDialog.setTitle(context.getString(R.string.defaultnotess2));
		noteDialog.setConfirm(context.getString(R.string.confirm), new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				setRemeberMode("default_bookid",""+noteList.get(bookindex).get("id"),null);
				defaultNotebMap.put("info", noteList.get(bookindex).get("name"));
				noteDialog.dismiss();
				adapter.notifyDataSetChanged();
			}
		});
		noteDialog.setCancel(context.getString(R.string.cancel), new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				noteDialog.dismiss();
			}
		});
		noteListView = new ListView(context);
		noteListView.setCacheColorHint(context.getResources().getColor(R.color.transparent_background1));
		noteListView.setDivider(mainApp.getDrawable(context , R.drawable.rf_noteslistline));
		noteList = new ArrayList<HashMap<String,Object>>();
		noteAdapter = new RadioButtonAdapter(context, noteList);
		noteParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		noteListView.setLayoutParams(noteParams);
		noteListView.setAdapter(noteAdapter);
		noteDialog.setView(noteListView);
		noteListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if(parent!=null){
					for(int i=0;i<noteList.size();i++){
						if(position==i){
							noteList.get(i).put("isChecked", 1);
							bookindex=i;
						}else{
							noteList.get(i).put("isChecked", 0);
						}	
					}		
					noteAdapter.notifyDataSetChanged();
				}
			}
		});
		getNote();
	}
	
	private HashMap<String,Object> defaultNotebMap;
	
	private void inisetting(){
		// A dictionary whose expire text equals the free_lifetime string gets no renewal row (id
		// 3). Any other expire value adds that row.
		if(context.getResources().getString(R.string.free_lifetime).equals(dict.expire)){
			intoUserByDict = false;
		}else{
			intoUserByDict = true;
		}
		// The list is cleared in place, not replaced, because the adapter holds this exact
		// instance.
		if(settinglist!=null){
			settinglist.removeAll(settinglist);
		}
		HashMap<String, Object> localdictmap = new HashMap<String, Object>();
		// Row order is fixed: header at 0, remember mode at 1, learning plan at 2. The handler and
		// the click listener address rows 1 and 2 by these positions.
		localdictmap = new HashMap<String, Object>();
		localdictmap.put("title", 1);
		localdictmap.put("name", "基本设置");
		settinglist.add(localdictmap);
		localdictmap = new HashMap<String, Object>();
		localdictmap.put("name", context.getString(R.string.item_visible));
		localdictmap.put("type", 0);
		localdictmap.put("id",1);
		if(rememberMode==1){
			localdictmap.put("isChecked",1);
		}else{
			localdictmap.put("isChecked",0);
		}
		localdictmap.put("info", "");
		settinglist.add(localdictmap);
		localdictmap = new HashMap<String, Object>();
		localdictmap.put("name", "学习计划");
		localdictmap.put("type", 1);
		localdictmap.put("id",4);
		if(reviewtype==1){ //正常学习
			if(reviewcount==0){
				localdictmap.put("desc", "还没有设置学习计划。");
			}else if(reviewcount>0 && reviewcount<dict.total_count){
				if(dict.total_count%reviewcount==0){
					localdictmap.put("desc", "每天学习 "+reviewcount+" 个，共需要 "+dict.total_count/reviewcount+" 天完成");
				}else{
					localdictmap.put("desc", "每天学习 "+reviewcount+" 个，共需要 "+(dict.total_count/reviewcount+1)+" 天完成");
				}			
			}else if(reviewcount>0 && reviewcount>=dict.total_count){
				localdictmap.put("desc", "每天学习 "+reviewcount+" 个，共需要 1 天完成");

			}
		}else if(reviewtype == 2){//复习模式
			
			// Review dates are shown only for a positive begin strictly before end. The times are
			// seconds, and 1000L keeps the multiply in long so it cannot overflow int.
			if(reviewbegin<reviewend && reviewbegin >0){
				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd "); 
				GregorianCalendar gc = new GregorianCalendar();
				gc.setTimeInMillis(reviewbegin*1000L);
				String start =format.format(gc.getTime());
				gc.setTimeInMillis(reviewend*1000L);
				String end =format.format(gc.getTime());
				localdictmap.put("desc", "复习日期："+start+"到"+end);
			}
		}
		localdictmap.put("isChecked",0);
		localdictmap.put("info", "");
		settinglist.add(localdictmap);
		if(intoUserByDict){
			localdictmap = new HashMap<String, Object>();
			localdictmap.put("name", context.getResources().getString(R.string.expire)+dict.expire+")");			
			localdictmap.put("type", 1);
			localdictmap.put("isChecked",0);
			localdictmap.put("info", "");
			localdictmap.put("id",3);
			settinglist.add(localdictmap);
		}
		defaultNotebMap = new HashMap<String,Object>();
		defaultNotebMap.put("name", context.getString(R.string.dictdefaultnotess));
		defaultNotebMap.put("id",5);
		defaultNotebMap.put("type", 1);
		defaultNotebMap.put("isChecked", 0);
		settinglist.add(defaultNotebMap);
		localdictmap = new HashMap<String, Object>();
		localdictmap.put("name", "置为未读");			
		localdictmap.put("type", 1);
		localdictmap.put("isChecked",0);
		localdictmap.put("info", "重置已读词条状态为未读");
		localdictmap.put("id",6);
		settinglist.add(localdictmap);

		// Each tmplsetting group adds a header row and its items after the fixed rows, in key-set
		// order.
		if(tmplsetting!=null){
			Set<String> keySet = tmplsetting.keySet();
			Iterator<String> iterator = keySet.iterator();
			int i=100;
			while(iterator.hasNext()){
				String next = iterator.next();
				getItems(next,i);
			}
		}
		adapter.notifyDataSetChanged();

	}

	/**
	 * 获取数据
	 * 
	 * @param name
	 *            组名
	 * @param index
	 *            每组 Id 的值
	 */
	private void getItems(String name, int index) {
		BasicBSONObject parentItem = (BasicBSONObject)tmplsetting.get(name);	
		String parentString = parentItem.getString("name");
		HashMap<String, Object> localdictmap = new HashMap<String, Object>();
		localdictmap.put("title", 1);
		localdictmap.put("name", parentString);
		settinglist.add(localdictmap);
		ArrayList<BasicBSONObject> list =(ArrayList<BasicBSONObject>)parentItem.get("items");	
		ArrayList<HashMap<String, Object>> tempList1 = new ArrayList<HashMap<String, Object>>();
		for (int i = 0; i < list.size(); i++) {
			BasicBSONObject object = list.get(i);	
			ArrayList<Integer> sets= (ArrayList<Integer>)object.get("set");
			localdictmap = new HashMap<String, Object>();
			localdictmap.put("name",object.getString("name"));
			localdictmap.put("id",index+i);
			// The first element of "set" is the saved state. For a toggle it is 0 or 1; for a
			// radio it is the index of the chosen option.
			localdictmap.put("isChecked", sets.get(0));
			localdictmap.put("info", "");
			localdictmap.put("parent", name);
			if("turn".equals(object.getString("type"))){
				localdictmap.put("type", 0);
			}else if("radio".equals(object.getString("type"))){
				// Each radio item rebuilds the shared tab dialog and its list, so one picker
				// dialog serves every radio row.
				initTabsListView();
				localdictmap.put("type", 1);
				ArrayList<String> subItems =(ArrayList<String>)object.get("items");
				ArrayList<HashMap<String, Object>> subList=new ArrayList<HashMap<String,Object>>();
				for(int subIndex=0;subIndex<subItems.size();subIndex++){
					String item = subItems.get(subIndex);
					HashMap<String, Object> map = new HashMap<String, Object>();
					map.put("name", item);
					// Only the option whose index equals the saved set value is checked, and its
					// text is shown as the row info.
					if(subIndex==sets.get(0)){
						map.put("isChecked", 1);
						localdictmap.put("info", item);
					}else{
						map.put("isChecked",0);
					}
					subList.add(map);
				}
				localdictmap.put("radio", subList);
			}
			tempList1.add(localdictmap);
			settinglist.add(localdictmap);			
		}

	}
	private void initTabsListView(){
		tabsList = new ArrayList<HashMap<String,Object>>();
		final ListView tabsListView = new ListView(context);
		tabsListView.setDivider(mainApp.getDrawable(context , R.drawable.rf_noteslistline));
		tabsListView.setCacheColorHint(context.getResources().getColor(R.color.transparent_background1));
		tabsAapter = new RadioButtonAdapter(context, tabsList){
			@Override
			public void notifyDataSetChanged(){
				super.notifyDataSetChanged();
				if(tabsAapter.getCount()>4){
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 350);
					tabsListView.setLayoutParams(params);
				}else{
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					tabsListView.setLayoutParams(params);
				}
			}
		};
		tabsListView.setAdapter(tabsAapter);
		tabsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				for(int i=0;i<tabsList.size();i++){
					if(i==position){
						tabsList.get(i).put("isChecked", 1);
					}else{
						tabsList.get(i).put("isChecked", 0);
					}
				}
				tabsAapter.notifyDataSetChanged();	
				tabDialog.dismiss();			
				// The dialog data is the settings row that opened it, put there by the click
				// listener before show. Position is stored so changetmplSetting saves the chosen
				// index.
				HashMap<String, Object> map = (HashMap<String, Object>) tabDialog.getData();
				map.put("info", ""+tabsList.get(position).get("name"));
				map.put("position", position);
				changetmplSetting(map);
				// The whole tmplsetting object is sent after the in-memory change, so the server
				// receives the updated copy.
				setRemeberMode("tmplsetting", 100, tmplsetting);	
			}
		});
		tabDialog = new ButtonDialog(context);
		tabDialog.setTitle("设置");	
		tabDialog.setView(tabsListView);
		tabDialog.setConfirm(context.getResources().getString(R.string.close), new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				tabDialog.dismiss();
			}
		});
	}

	/**
	 * 修改当前词典的 setting
	 * @param temp
	 */
	private void changetmplSetting(HashMap<String, Object> temp) {
		String parent = ""+temp.get("parent");
		int set=0;
		if(Integer.parseInt(""+temp.get("type")) == 1){
			set = Integer.parseInt(""+temp.get("position"));
		}else{
			set = Integer.parseInt(""+temp.get("isChecked"));
		}	
		ArrayList<Integer> sets = new ArrayList<Integer>();
		sets.add(new Integer(set));
		ArrayList<BasicBSONObject> items = (ArrayList<BasicBSONObject>)((BasicBSONObject)tmplsetting.get(parent)).get("items");

		for(int x=0; x< items.size(); x++){
			BasicBSONObject itemBasicBSONObject = items.get(x);
			String nameString = ""+temp.get("name");
			if(nameString.equals(itemBasicBSONObject.getString("name"))){
				itemBasicBSONObject.append("set", sets);
				break;
			}
		}
	}
	/**
	 * 初始化列表点击事件
	 */
	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			if(parent!=null){
				// The row id comes from the view tag set by SettingAdapter, not from the list
				// position.
				SettingAdapter.SettingViews views = (SettingAdapter.SettingViews)view.getTag();
				switch (views.id) {
				case -10:
					tabDialog.show();		
					break;
				case 1:
					if(rememberMode == 1){
						setRemeberMode("remember_mode", 0,  null);
						// The local rememberMode field is not changed here; the row state is
						// flipped from it and sent to the server.
						settinglist.get(1).put("isChecked", 0);
					}else{
						setRemeberMode("remember_mode", 1,  null);
						settinglist.get(1).put("isChecked", 1);
					}
					break;
				case 3:
					Intent intent = new Intent();
					Bundle bundle = new Bundle();
					bundle.putString("dict_id", dict.id);
					bundle.putString("dict_name", dict.name);
					bundle.putBoolean("renewals", true);
					intent.putExtra("dict_info", bundle);
					intent.setClass(context, UserDictBuy.class);
					context.startActivity(intent);
					break;
				case 4:
					DictLearnPlanDialog dialog = new DictLearnPlanDialog(context,mainApp, dict.id);
					dialog.setOnCallBackListener(new DictLearnPlanDialog.onCallbackListener() {
						@Override
						public void listerner(int type,int count,int begin,int end) {
							reviewtype = type;
							reviewcount = count;
							reviewbegin=begin;
							reviewend=end;
							// Message 14 is posted to the handler so the plan row is rebuilt on
							// the handler's thread with the new values.
							handler.sendEmptyMessage(14);
							
						}
					});
					break;
				case 5:
					// The dialog reopens with the remembered bookindex checked, discarding any
					// unconfirmed selection.
					int tempIndex = noteList.size();
					for(int i=0;i<tempIndex;i++){
						if(i==bookindex){
							noteList.get(i).put("isChecked", 1);
						}else{
							noteList.get(i).put("isChecked", 0);
						}
					}
					// More than 3 notebooks fixes the list height at 230 px. The height is never
					// set back, because the note list only grows.
					if(noteList.size()>3){
						noteParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 230);
						noteListView.setLayoutParams(noteParams);
					}
					noteAdapter.notifyDataSetChanged();
					noteDialog.show();
					break;
				case 6:
					SettingListener(context.getResources().getString(R.string.setReadAsUnread), 0);
					break;

				default:
					// Rows are found by their displayed name, so the first row with that name wins
					// if two groups share an item name.
					String name = views.name.getText().toString();
					for(int i=0;i<settinglist.size();i++){
						HashMap<String, Object> map = settinglist.get(i);
						if(name.equals(""+map.get("name"))){
							if(Integer.parseInt(""+map.get("type"))==1){
								ArrayList<HashMap<String,Object>> tempMapList= (ArrayList<HashMap<String,Object>>)map.get("radio");
								tabsList.removeAll(tabsList);
								tabsList.addAll(tempMapList);
								tabsAapter.notifyDataSetChanged();
								tabDialog.setData(map);		
								tabDialog.show();
							}else{
								if(Integer.parseInt(""+map.get("isChecked"))==0){
									map.put("isChecked", 1);
								}else{
									map.put("isChecked", 0);
								}
								changetmplSetting(map);
							}
							break;
						}
					}
					// The settings are sent here even for radio rows whose dialog is only being
					// opened, before any option is picked.
					setRemeberMode("tmplsetting", 100, tmplsetting);
					break;
				}
				adapter.notifyDataSetChanged();	
			}
		}
	};
	/**
	 * 确认弹窗点击事件
	 */
	class SettingOnClickListener implements View.OnClickListener{
		private int flag=0;
		public SettingOnClickListener(int flag){
			this.flag=flag;
		}

		DictThread entryThread;
		@Override
		public void onClick(View v) {
			switch(flag){
			/**置为未读*/
			case 0 :
				mDialog.show();
				entryThread = new DictThread(mainApp,handler);
				entryThread.data.append("dict_id", dict.id);
				entryThread.dictAction= 17;
				entryThread.start();
				break;
			}	
			buttondialog.dismiss();
		}

	}
	/**
	 *  @param message String  弹窗显示的内容
	 *  @param flag int 操作类型
	 */
	private void SettingListener(String message,int flag){
		// The shared buttondialog is reconfigured on each call, replacing the previous confirm
		// listener.
		buttondialog.setContent(message);
		buttondialog.goneButton();
		buttondialog.setTitle(context.getResources().getString(R.string.dialogtitle));
		buttondialog.setConfirm(context.getResources().getString(R.string.confirm),
				new SettingOnClickListener(flag));
		buttondialog.setCancel(context.getResources().getString(R.string.cancel),
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						buttondialog.dismiss();
					}

				});
		buttondialog.show();
	}

	/**
	 * 通过 handler 的形式进行数据更改
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message message) {
			// Messages: 22 carries the preference object, 14 refreshes the learning-plan row at
			// index 2, and 57 reports a DictThread result, where arg2 greater than 0 means
			// success.
			if (!Thread.currentThread().isInterrupted()) {
				switch (message.what) {
				case 22:
					if (message.obj != null) {
						BasicBSONObject obj = (BasicBSONObject) message.obj;
						initPreference(obj);
					}
					break;
				case 14:
					if(reviewtype==1){ //正常学习
						if(reviewcount==0){
								settinglist.get(2).put("desc", "还没有设置学习计划。");
						}else if(reviewcount>0 && reviewcount<dict.total_count){
							if(dict.total_count%reviewcount==0){				
								settinglist.get(2).put("desc", "每天学习 "+reviewcount+" 个，共需要 "+dict.total_count/reviewcount+" 天完成");
							}else{
								settinglist.get(2).put("desc", "每天学习 "+reviewcount+" 个，共需要 "+(dict.total_count/reviewcount+1)+" 天完成");
							}
							
						}else if(reviewcount>0 && reviewcount>=dict.total_count){
							settinglist.get(2).put("desc", "每天学习 "+reviewcount+" 个，共需要 1 天完成");
							
						}
					}else if(reviewtype == 2){//复习模式
						// Unlike the initial build, review mode is formatted here without checking
						// begin against end.
						SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd "); 
						GregorianCalendar gc = new GregorianCalendar();
						gc.setTimeInMillis(reviewbegin*1000L);
						String start =format.format(gc.getTime());
						gc.setTimeInMillis(reviewend*1000L);
						String end =format.format(gc.getTime());
						settinglist.get(2).put("desc", "复习日期："+start+"到"+end);
					}
					callBack.callBack2getsort(reviewtype, reviewcount,reviewbegin,reviewend);
					adapter.notifyDataSetChanged();
					break;
				case 57:
					if (message != null && message.arg2 > 0) {
						DisplayToast(context.getResources() .getString(R.string.success));
						
					} else {
						DisplayToast(context.getResources() .getString(R.string.operateFalse));
					}
					mDialog.dismiss();
					break;
				}
			}
		};
	};

	/**
	 * 字典 默认设置
	 * 
	 * @param key_action
	 *            : remember_mode、default_bookid、tmplsetting
	 * @param value
	 * @param tmplset
	 */
	public void setRemeberMode(String key_action, Object value,
			BasicBSONObject  tmplset) {
		adapter.notifyDataSetChanged();
		DictThread entryThread = new DictThread(mainApp, handler);
		entryThread.dictAction = 21;
		entryThread.data.append("dict_id", dict.id);
		entryThread.data.append("key_action", key_action);
		entryThread.data.append("value", value);
		entryThread.data.append("tmplsetting", tmplset);		
		entryThread.start();
	}

	public void setDataObject(BasicBSONObject object) {
		dataobject = object;
		initPreference(dataobject);
	}
	

	/**
	 * 获取学习笔记信息
	 */
	private ArrayList<HashMap<String, Object>> getNoteInfo() {
		BasicBSONObject basicBSONObject = new BasicBSONObject();
		// This call blocks on mainApp.sendMsg, so it is only called from the worker thread in
		// getNote. A reply without "books" yields an empty list.
		basicBSONObject.append("opt", mainApp.GETBOOKLIST);
		basicBSONObject.append("groupid", "all");
		BasicBSONObject object2 = mainApp.sendMsg(BSON.encode(basicBSONObject));
		mainApp.mainLog(5, "bookindex", object2.toString());
		ArrayList<HashMap<String, Object>> book = null;
		if (object2.get("books") != null) {
			book = (ArrayList<HashMap<String, Object>>) object2.get("books");
		}else{
			book =  new ArrayList<HashMap<String,Object>>();
		}
		return book;
	}
	private void getNote(){
		// The note list is loaded only once, and only while it is still empty.
		if(noteList.size()<=0){
			new Thread(){
				@Override
				public void run(){
					//更改默认笔记
					context.runOnUiThread(new Runnable() {				
						@Override
						public void run() {
							defaultNotebMap.put("info", default_bookname);
							adapter.notifyDataSetChanged();
						}
					});
					HashMap<String, Object>noteMap = new HashMap<String, Object>();
					if(context!=null&&!context.isFinishing()){
						// Index 0 is always the "none" entry, so a default book found among the
						// server books lands at index 1 or later.
						noteMap.put("name",context.getResources().getString(R.string.no));
						noteMap.put("id","");
						noteList.add(noteMap);
						ArrayList<HashMap<String, Object>> notelist = getNoteInfo();
						noteList.addAll(notelist);
						for(int i=0;i<noteList.size();i++){
							HashMap<String, Object> hashMap = noteList.get(i);
							if(hashMap.containsKey("name") && !"".equals(""+hashMap.get("name"))){
								String bookName = ""+hashMap.get("name");
								// bookindex stays 0, the "none" entry, when no name matches
								// default_bookname.
								if(bookName.equals(default_bookname)){
									bookindex=i;
								}
							}
						}
						
						context.runOnUiThread(new Runnable() {				
							@Override
							public void run() {
								noteAdapter.notifyDataSetChanged();
							}
						});
					}
				}
			}.start();
		}
	}
	public interface dictSettingCallBack{
		void callBack2getsort(int reviewtype,int reviewcount,int begin,int end);
	}
}
