/*
 * Lets the user write a new note with a title, a body and image, audio or drawing attachments, and
 * sends it to the server under a chosen notebook. onCreate wires the views, the attachment pickers
 * and the notebook popup in the action bar. Picker results arrive in onActivityResult, dealImage
 * or dealAudio turn them into file paths, and addToFileList checks, resizes or renames each file
 * on a worker thread before appending an entry to the shared files list. The done button posts
 * message 1 to the Handler, which runs SaveContent on a new thread; SaveContent validates the
 * note, builds a BSON request carrying text and file bytes, sends it through mainApp and closes
 * the screen. Worker threads report back through the Handler's message codes or runOnUiThread.
 */
package com.altavel.mwdao.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Html;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.internal.widget.IcsListPopupWindow;
import com.actionbarsherlock.view.MenuItem;
import com.mobclick.android.MobclickAgent;
import com.altavel.mwdao.R;
import com.altavel.mwdao.common.RemwordApp;
import com.altavel.mwdao.main.RemwordActionbarActivity;
import com.altavel.mwdao.paint.Palette;
import com.altavel.mwdao.tools.BitmapUtil;
import com.altavel.mwdao.tools.RemwordMIMEType;
import com.altavel.mwdao.tools.adapter.EntryStateAdapter;
import com.altavel.mwdao.tools.adapter.RadioButtonAdapter;
import com.altavel.mwdao.ui.dialog.ButtonDialog;
import com.altavel.mwdao.ui.dialog.ProgressBarDialog;
import com.altavel.mwdao.ui.dialog.ShowMessageDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bson.BSON;
import org.bson.BasicBSONObject;

@SuppressWarnings("deprecation")
public class CreateNewNotes extends RemwordActionbarActivity{
	private Activity context = this;
	private RemwordApp mainApp = null;
	private Thread.UncaughtExceptionHandler previousExceptionHandler = null;
	private View searchView = null;
	private ImageButton createbutton = null;
	private ImageView view1 = null;
	private ImageView view2 = null;
	private EditText conttitle = null;
	private EditText conttenxt = null;
	private LinearLayout flipper = null;
	private int curpostion = 0;
	/**
	 * Guard against overlapping saves: set to false when a save thread starts, and set back to
	 * true by every exit path of SaveContent.
	 */
	private boolean isMaySave = true;
	private LinearLayout mainlayout = null;
	private LinearLayout affixlistlayout = null;
	
	private LinearLayout affixlayout = null;
	private LinearLayout selectedLayout = null;
	private ImageView affixpicture = null;
	private ImageView affixcmare = null;
	private ImageView affixvoice = null;
	private ImageView affixpaint = null;
	private TextView  affixtext= null;
	private LayoutInflater inflater = null;
	
	/**
	 * Request codes passed to startActivityForResult; onActivityResult switches on them to pick
	 * how the returned data is handled.
	 */
	private final int IMAGE_CODE = 0; // 这里的IMAGE_CODE是自己任意定义的  
	private final int RECORD_SOUND = 1;
	private final int IMAGE_CAPTURE = 2;
	private final int Graffiti = 3;
	private SimpleDateFormat format1;
	/**
	 * Attachments waiting to be sent. Each entry holds type (1 for image or drawing, 2 for audio),
	 * path, name and filesize in KB as a two-decimal string. SaveContent later adds raw bytes
	 * under data and cuts path down to the bare file name.
	 */
	private ArrayList<Map<String, Object>> files = new ArrayList<Map<String,Object>>();
	private ListView affixListView;
	private LinearLayout affixshow = null;
	Handler handler;
	private String newpath;
	
	private File checkFile;
	private HashMap<String, Object> fileMap;
	private ProgressBarDialog dialog;
	
	private ButtonDialog noteDialog = null;
	/**
	 * Target notebook id. An empty value, or one of length 1 or less, makes SaveContent ask for a
	 * notebook instead of saving.
	 */
	private String book_id = "";
	private String book_name = "";
	private ListView noteListView;
	private RadioButtonAdapter noteAdapter;
	private ArrayList<HashMap<String, Object>> noteList;
	private LinearLayout.LayoutParams noteParams;
	CheckBox defaultbook;

	private AffixAdapter adapter;
	
	int currentapiVersion =Build.VERSION.SDK_INT;
	
	private LinearLayout editarea = null;
	/**
	 * Maximum length of a title taken from the body when the title field is left blank.
	 */
	private int tlength = 20;
	
	/**
	 * Latest result intent from onActivityResult, kept so the Handler cases for messages 2 and 3
	 * can read it.
	 */
	private Intent data = null;
	
	/**
	 * Fixed file in the temp folder that the camera app is told to write into, so each new photo
	 * overwrites the last one there.
	 */
	private String cameraPath;
	/**
	 * Output file used when a photo of 2 MB or more is compressed before it is attached.
	 */
	private String BakzipPath;
	
	/**
	 * True when the intent extra IsFromMain was set. In that case the notebook list dialog is
	 * built and loaded in onResume; otherwise the notebook comes from mainApp.
	 */
	private boolean IsFromMain = false;
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
    	// The action-bar up arrow closes the screen; every item is still passed on to the
    	// superclass.
    	if(item.getItemId()==android.R.id.home ){
    		finish();
    	}
    	return super.onOptionsItemSelected(item);
    }
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Saves the application-level notebook id and name so that onCreate can write them back
		// into mainApp after the activity is recreated.
		outState.putString("bookid",mainApp.book_id);        
		outState.putString("bookname",mainApp.book_name);
		super.onSaveInstanceState(outState);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// mainApp is read first because the restored notebook, the theme and the window background
		// all come from it. They are applied before super.onCreate and setContentView so the
		// inflated views use the chosen theme.
		mainApp = (RemwordApp) getApplication();
		if(savedInstanceState != null)
		{
			mainApp.book_id=savedInstanceState.getString("bookid");
			mainApp.book_name=savedInstanceState.getString("bookname");
		}
		setTheme(mainApp.THEME);
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE); 
		this.getWindow().setBackgroundDrawableResource(mainApp.isLight?R.color.Light:R.color.Dark);
		IsFromMain = getIntent().getBooleanExtra("IsFromMain", false);
		super.onCreate(savedInstanceState);
		/* 捕获程序崩溃信息  */
		previousExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
		// Installs an app crash handler for this screen; the handler that was in place before is
		// kept so onDestroy can put it back.
		Thread.setDefaultUncaughtExceptionHandler(new com.altavel.mwdao.catchexception.UncaughtExceptionHandler(this));
		setContentView(R.layout.rf_createnewnotes);
		
		ShowIn = AnimationUtils.loadAnimation(context, R.anim.popwindow_in);		
		anim_left_in = AnimationUtils.loadAnimation(context, R.anim.slide_left_in);
		anim_left_out = AnimationUtils.loadAnimation(context, R.anim.slide_left_out);
		
		anim_right_in = AnimationUtils.loadAnimation(context,R.anim.slide_right_in);
		anim_right_out = AnimationUtils.loadAnimation(context,R.anim.slide_right_out);
		
		
		
		inflater = getLayoutInflater();
		format1 = new SimpleDateFormat("yyyyMMddhhmmss");
		File dir = new File(mainApp.temppath);
		// mkdir creates only the last folder level. The temp folder holds the camera photo, the
		// compressed copy and the JPEGs written by deal.
		dir.mkdir();
		
		cameraPath = mainApp.temppath+"/temp.png";
		BakzipPath = mainApp.temppath+"/ziptemp.png";
		
		dialog = mainApp.showProgress(context, false);
		flipper = (LinearLayout) this.findViewById(R.id.rf_showselect);
		mainlayout = (LinearLayout) this.findViewById(R.id.rf_createnote_main);
		affixlistlayout = (LinearLayout) this.findViewById(R.id.rf_show_affix);
		editarea = (LinearLayout) this.findViewById(R.id.rf_createnotesedit);

		conttitle = (EditText) this.findViewById(R.id.rf_createnotetitle);
		conttitle.setHint(this.getResources().getString(R.string.inputtitle1));
		conttenxt = (EditText) this.findViewById(R.id.rf_createnotecontent);
		conttenxt.setSingleLine(false);
		conttenxt.setHint(this.getResources().getString(R.string.inputcontent));
		editarea.setVisibility(View.VISIBLE);
		// The attachment bar is inflated separately and added to the flipper container later in
		// onCreate.
		affixlayout = (LinearLayout) inflater.inflate(R.layout.rf_createnewnotesaffix, null);
		affixlayout.setBackgroundResource((mainApp.isLight)?R.drawable.newnotesback:R.drawable.newnotesback_dark);
		affixpicture = (ImageView) affixlayout.findViewById(R.id.rf_picture);
		affixcmare = (ImageView) affixlayout.findViewById(R.id.rf_camera);
		affixvoice = (ImageView) affixlayout.findViewById(R.id.rf_access);
		affixpaint = (ImageView) affixlayout.findViewById(R.id.rf_graffiti);
		affixtext = (TextView) affixlayout.findViewById(R.id.rf_default_affix);
		affixshow = (LinearLayout) affixlayout.findViewById(R.id.rf_affix_show);
		
		affixpicture.setImageResource((mainApp.isLight)?R.drawable.rf_picture:R.drawable.rf_picture_dark);
		affixcmare.setImageResource((mainApp.isLight)?R.drawable.rf_camera:R.drawable.rf_camera_dark);
		affixvoice.setImageResource((mainApp.isLight)?R.drawable.rf_access:R.drawable.rf_access_dark);
		affixpaint.setImageResource((mainApp.isLight)?R.drawable.rf_graffiti:R.drawable.rf_graffiti_dark);
		
		// Opens a content picker for any image type; its result comes back with IMAGE_CODE and is
		// handled by dealImage through message 2.
		affixpicture.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				try {
					
						Intent intent = new Intent();
						intent.setType("image/*");
						intent.setAction(Intent.ACTION_GET_CONTENT);
						
						CreateNewNotes.this.startActivityForResult(intent, IMAGE_CODE);
				} catch (ActivityNotFoundException e) {
					 mainApp.getToast(getResources().getString(R.string.activitynotfoundexception)).show();
				}
			}
						
		});
		
		 
		//拍照的实现事件
		 affixcmare.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				try {
					Intent intent = new Intent();  
					//用来标志请求的动作  
					intent.setAction("android.media.action.IMAGE_CAPTURE"); 
					//指定创建的文件的路径，+uri标志用户的文件路径
					intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(cameraPath)));  
					//开启一个带有返回值的Activity，请求码为IMAGE_CAPTURE
					CreateNewNotes.this.startActivityForResult(intent, IMAGE_CAPTURE);  
		 		} catch (ActivityNotFoundException e) {
					//弹出提示
					mainApp.getToast(getResources().getString(R.string.activitynotfoundexception)).show();
		 		}
			}
		});
		 
		//录音实现事件
		affixvoice.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				try{
					Intent intent = new Intent();
					intent.setAction("android.provider.MediaStore.RECORD_SOUND");
					CreateNewNotes.this.startActivityForResult(intent, RECORD_SOUND);
				}
				catch(ActivityNotFoundException e){
					
					// Fallback when no activity handles the record-sound action: the system sound
					// recorder component is started explicitly, and any failure there shows the
					// not-found toast.
					try{
						Intent intent =
								new Intent(Intent.ACTION_GET_CONTENT);
							intent.setType("audio/amr");
							intent.setClassName("com.android.soundrecorder",
							"com.android.soundrecorder.SoundRecorder");
							CreateNewNotes.this.startActivityForResult(intent, RECORD_SOUND);  
					}
					catch(Exception ex){
						 mainApp.getToast(getResources().getString(R.string.activitynotfoundexception)).show();
					}
				}
			}
			
		});
		
		//涂鸦实现事件
		affixpaint.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(); 
		        intent.setAction(Intent.ACTION_VIEW); 
		        intent.setClass(context, Palette.class);
		        // The drawing screen's output is read from mainApp.PAINTRETURN when the Graffiti
		        // result arrives.
		        startActivityForResult(intent, Graffiti);
			}
		});
		
		// Slides from the editor to the attachment list. The adapter is created the first time the
		// list opens with at least one file; after that it is only told to refresh. With no files
		// the list is left unchanged and only a log line is written.
		affixtext.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mainlayout.startAnimation(anim_left_out);
				affixlistlayout.startAnimation(anim_right_in);
				mainlayout.setVisibility(View.GONE);
				affixlistlayout.setVisibility(View.VISIBLE);
				mainApp.mainLog(5, "CreateNewNotes", "text onclick");
					if (files.size()>0) {
						if (adapter==null){
							adapter = new AffixAdapter(files);
							adapter.setDataList(files);
							affixListView.setAdapter(adapter);
						}else{
							adapter.notifyDataSetChanged();						
						}
						
					}else{
						mainApp.mainLog(5, "show AffixList", "affixList's  size  is zero");
					}
				}
		});
		
		affixListView = (ListView) this.findViewById(R.id.rf_affix_list);
		affixListView.setDivider(mainApp.getDrawable(this, R.drawable.rf_noteslistline)); 
		try{
			affixListView.setFastScrollEnabled(true);
		}catch(NoSuchMethodError nsme){
		}
		// Opens the tapped attachment in any app that can view it, using a MIME type guessed from
		// the file name.
		affixListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (parent!=null) {
					@SuppressWarnings("unchecked")
					HashMap<String, Object> map = (HashMap<String, Object>) parent.getAdapter()
							.getItem(position);
					File file = new File(map.get("path")+"");
					Intent intent = new Intent();
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				    intent.setAction(android.content.Intent.ACTION_VIEW);
				    intent.setDataAndType(Uri.fromFile(file),RemwordMIMEType.getMIMEType(file.getName()));
				    startActivity(intent);					
				}
			}
			
		});
		//		新建对话框选择事件
		noteDialog = new ButtonDialog(this);
		noteDialog.setTitle(getString(R.string.checknotes));
		// Runs when the user confirms a notebook choice after a save was stopped for having no
		// notebook. It saves again on a new thread and, if the checkbox is ticked, first stores
		// the chosen id as the default notebook.
		noteDialog.setConfirm(getString(R.string.confirm), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				noteDialog.dismiss();
				if(book_id.length()>0)
				{
					isMaySave = false;
					// The checkbox state is read on the UI thread before the worker thread starts.
					final boolean setDefault = defaultbook.isChecked();
					new Thread(){
						public void run(){
							if(setDefault)
							{
								SetDefaultBookId(book_id);
							}
							SaveContent();
						}
					}.start();
				}
			}
		});
		// Refreshes mainApp.DefaultSetting so that the default_book lookup just below sees the
		// current settings.
		getDefaultBook();
		if(IsFromMain){
			// A non-empty stored default notebook becomes the preselected target.
			if (mainApp.DefaultSetting.getString("default_book")!=null && !"".equals(mainApp.DefaultSetting.getString("default_book"))) {
				book_id=mainApp.DefaultSetting.getString("default_book");
			}
			noteListView = new ListView(this);
			noteListView.setCacheColorHint(getResources().getColor(R.color.transparent_background1));
			noteListView.setDivider(mainApp.getDrawable(this, R.drawable.rf_noteslistline));		
			
			noteList = new ArrayList<HashMap<String, Object>>();
			noteAdapter = new RadioButtonAdapter(this, noteList);
			noteParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			noteListView.setLayoutParams(noteParams);
			noteListView.setAdapter(noteAdapter);
			noteDialog.setView(noteListView);
			
			defaultbook = new CheckBox(this);
			defaultbook.setText(mainApp.getString(R.string.defaultnotess));
			defaultbook.setButtonDrawable(mainApp.isLight?R.drawable.rf_sechbar_box_status:R.drawable.rf_sechbar_box_status_dark);
			noteDialog.addView(defaultbook);
			// Single choice: the tapped row gets isChecked 1 and all others get 0, and the tapped
			// row's id and name become the target notebook.
			noteListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					if (parent!=null) {
						int size = noteList.size();
						for (int i = 0; i < size; i++) {
							if (position==i) {
								noteList.get(i).put("isChecked", 1);
								book_id=noteList.get(position).get("id")+"";
								book_name=noteList.get(position).get("name")+"";
							}else{
								noteList.get(i).put("isChecked", 0);
							}
						}
						noteAdapter.notifyDataSetChanged();
					}
				}
			});
		}else{
			// When not opened from the main screen, the notebook selected elsewhere in the app, as
			// held by mainApp, is used.
			if (mainApp.book_id!=null) {
				book_name=mainApp.book_name;
				book_id = mainApp.book_id;
			}
		}
		flipper.addView(affixlayout);
		// Finds the target notebook in mainApp.noteslist, where note[0] is the id and note[1] the
		// name. Its index goes into selected so the popup can mark it, and the stored name
		// replaces book_name.
		if (book_id!=null&&book_id.length()>1) {
			int size = mainApp.noteslist.size();
			if(size>0){
				for (int i = 0; i < size; i++) {
					String[] note = mainApp.noteslist.get(i);
					if (note[0].equals(book_id)) {
						selected = i;
						book_name=note[1];
						break;
					}
				}
			}
		}
		actionbar=this.getSupportActionBar();	
		searchView = inflater.inflate(R.layout.rf_createnewnote_topbar, null);
		createbutton = (ImageButton)searchView.findViewById(R.id.rf_user_send_commentview);	
		createbutton.setImageDrawable(getResources().getDrawable(mainApp.isLight?R.drawable.abs__ic_cab_done_holo_light:R.drawable.abs__ic_cab_done_holo_dark));	
		createbutton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v){
				// Saving goes through the Handler so the isMaySave check and update run on the UI
				// thread.
				handler.sendEmptyMessage(1);
			}
			
		});
		title = (TextView) searchView.findViewById(R.id.rf_actionbar_title);
		if (book_name!=null&&book_name.length()>0) {
			title.setText(mainApp.getString(R.string.newnotes)+"（"+book_name+"）");
		}else{
			// Shown when no notebook name is known at this point.
			title.setText(mainApp.getString(R.string.newnotes)+"（无默认笔记本）");			
		}
		title.setTextColor(getResources().getColor(mainApp.isLight?R.color.TitleLight:R.color.TitleDark));
		
		ImageView entryStateSubscript = (ImageView) searchView.findViewById(R.id.rf_entry_state_subscript);
		entryStateSubscript.setBackgroundDrawable(getResources().getDrawable(mainApp.isLight?R.drawable.rf_entry_state_subscript:R.drawable.rf_entry_state_subscript_dark));
		View view = (View) searchView.findViewById(R.id.rf_entry_state_layout);
		view.setOnClickListener(
				new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The notebook popup is anchored to the view that was tapped.
					pWindow.setAnchorView(v);
					pWindow.show();
				}
		});
		actionbar.setDisplayOptions(16, 16);
		actionbar.setDisplayHomeAsUpEnabled(true);
		actionbar.setDisplayShowTitleEnabled(true);
		actionbar.setLogo(R.drawable.rf_notes_list_logo);
		actionbar.setCustomView(searchView);
		initPopuWindows();
		// All message codes posted by this screen and its worker threads land here, on the thread
		// that created the Handler, which is the UI thread in onCreate. Code 17 shows the progress
		// dialog and 18 dismisses it, around the network call in SaveContent.
		handler = new Handler()
		{

			@Override
			public void handleMessage(final Message msg) {
				//线程被中断时不处理消息
				if (!Thread.currentThread().isInterrupted()) {
				switch (msg.what) {
					// 保存笔记
					case 1:
							// isMaySave blocks a second save while one is running. The flag is
							// cleared here on the UI thread before the new thread starts.
							if (isMaySave) {
								isMaySave = false;
								new Thread(){
									public void run(){
										SaveContent();
									}
								}.start();
							}
						break;
						//调用图片
					case 2:
							try {
								CreateNewNotes.this.dealImage(data);
							} catch (IOException e) {
								e.printStackTrace();
							}
						break;
					//调用录音,保存"audio/*"类型 		
					case 3:
						
						// Audio path lookup uses a ContentResolver query, so it runs off the UI
						// thread.
						new Thread()
						{
							public void run(){
								CreateNewNotes.this.dealAudio(data);
							}
						}.start();
						
						break;
					//文件过大
					case 4:
							Toast("附件过大,单个笔记不能超过1M");
						break;
					//文件不存在
					case 7:
						Toast("文件不存在");
						break;
					//操作成功
					case 8:
							// Sent when addToFileList has added a file. It refreshes the list if
							// one exists and updates the attachment count label.
							if (adapter!=null) {
								adapter.notifyDataSetChanged();
								
							}
							if (files.size()>0) {
							affixshow.setVisibility(View.VISIBLE);
						    affixtext.setText("附件("+files.size()+")");
							}else{
								affixshow.setVisibility(View.GONE);
							}
							Toast("操作成功");
						break;
					//图片过大
					case 15:
						Toast("图片过大");
						break;
					case 10:
						Toast("文件类型错误");
						break;
					
					//添加词条失败
					case 14:
						Toast("添加词条失败");
						break;
					//内容为空
					case 12:
						Toast("请输入内容");
						break;
					case 17:
						dialog.show();
						break;
					case 18:
						dialog.dismiss();
						break;
					
					default:
						break;
					}
				}
			}
		};
	}
	Animation ShowIn;
	private Animation anim_left_in;
	private Animation anim_left_out;
	private Animation anim_right_in;
	private Animation anim_right_out;
	private IcsListPopupWindow pWindow = null;
	private EntryStateAdapter stateAdapter;
	private int selected = -1;
	private ActionBar actionbar = null;
	private TextView title = null;
	
	/**
	 * Handles a notebook picked from the action-bar popup. The position indexes mainApp.noteslist
	 * directly, so when that list is empty the placeholder row does nothing. If the lookup throws,
	 * the target is cleared and selected is reset to -1.
	 */
	AdapterView.OnItemClickListener popItemClickListener = new AdapterView.OnItemClickListener(){

		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				final int position, long id) {
			pWindow.dismiss();
			if(mainApp.noteslist.size()>0)
			{
				try{
					String[] note = mainApp.noteslist.get(position);
					selected = position;	
					book_id =  note[0];
					book_name = note[1];
				}catch(Exception e){
					book_id = "";
					book_name = "";
					selected = -1;
				}
				if (book_name!=null&&book_name.length()>0) {
					title.setText(mainApp.getString(R.string.newnotes)+"（"+book_name+"）");
				}else{
					title.setText(mainApp.getString(R.string.newnotes));
				}
				stateAdapter.setSelected(selected);	
			}
		}
		
	};
	private void initPopuWindows()
	{
		// Builds the popup rows from the notebook names. With no notebooks, one placeholder row is
		// shown.
		int size = mainApp.noteslist.size();
		String[] notesname;
		if(size>0){
			notesname = new String[size];
			for (int i = 0; i < size; i++) {
				String[] note = mainApp.noteslist.get(i);
				notesname[i] = note[1];
			}
		}
		else{//无笔记本
			notesname = new String[]{"无笔记本"};
		}
			
		stateAdapter = new EntryStateAdapter(this, notesname,mainApp);
		pWindow = new IcsListPopupWindow(this);
		stateAdapter.setSelected(selected);
		// The popup is 190 dp wide, converted to pixels for this device.
		pWindow.setContentWidth(mainApp.dip2px(this,190.0F));
		pWindow.setModal(true);
		pWindow.setAdapter(stateAdapter);
		pWindow.setOnItemClickListener(popItemClickListener);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {  
		super.onActivityResult(requestCode, resultCode, data);  
		// Proceeds when the result is OK or when any data intent came back, and stores that intent
		// for the Handler.
		if (resultCode == RESULT_OK|| data != null) {
			   this.data = data;
		  switch (requestCode) {  
		  case IMAGE_CODE:  
			  handler.sendEmptyMessage(2);
			  break;  
		  case RECORD_SOUND:
			  
			  handler.sendEmptyMessage(3);
			  break;
		  case IMAGE_CAPTURE:
			  // Camera and drawing results are added straight away. Only the camera photo is
			  // treated as a photo, so only it can be compressed and re-encoded; the drawing goes
			  // through the rename path.
			  addToFileList(1, cameraPath,true);
			  break;
	      case Graffiti:
	    	  addToFileList(1, mainApp.PAINTRETURN,false);
	    	  break;
		  default:  
			  break;  
		  } 
		}
	}    

	/**
	 * Reads the first row of the returned audio URI, takes its file path from the DATA column and
	 * attaches it as type 2. Only the first row is used.
	 */
	public void dealAudio(Intent data)
	{

		Uri audioPath = data.getData(); //路径Uri
		Cursor cursor = this.getContentResolver().query(audioPath, null, null, null, null);//游标 
		if(cursor.moveToNext()){
			String Filedata = cursor.getString(cursor  
		                .getColumnIndex(MediaStore.Audio.Media.DATA));
			addToFileList(2, Filedata, false);
		}
		cursor.close();
	}
	
	 
	public void dealImage(Intent data) throws IOException  
	{
		if (data!=null) {
			Uri originalUri = data.getData();
			String uriText = originalUri.toString();  
			if(uriText.startsWith("file:///")){
				addToFileList(1, uriText.substring(7,uriText.length()),true);
			} else if(uriText.startsWith("content://")){
				//获取图片图片地址  
				String[] proj = { MediaStore.Images.Media.DATA };  
				Cursor cursor = managedQuery(originalUri, proj, null, null, null);  
				//获得图片路径所在列的索引值  
				int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);  
				//将光标移至开头 ，这个很重要，不小心很容易引起越界  
				cursor.moveToFirst();  
				//最后根据索引值获取图片路径 
				String path = cursor.getString(column_index);
				if (path == null) {
					mainApp.getToast(mainApp.getString(R.string.picerror)).show();
				}else{
					addToFileList(1, path,true);
				}
			}
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK){
			// Back while the attachment list is showing slides back to the editor and updates the
			// attachment label. Back in the editor closes the screen.
			if (mainlayout.getVisibility()==View.GONE) {
				mainlayout.startAnimation(anim_left_in);
				affixlistlayout.startAnimation(anim_right_out);
				affixlistlayout.setVisibility(View.GONE);
				mainlayout.setVisibility(View.VISIBLE);
				if (files.size()>0) {
					affixshow.setVisibility(View.VISIBLE);
					affixtext.setText("附件("+files.size()+")");
					}else{
						affixshow.setVisibility(View.GONE);
					}
			}else{
				this.finish();

			}
		}
		// Returns false for every key, so no key event is reported as consumed.
		return false;
	}
	

	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (this.noteDialog!=null) {
			this.noteDialog.dismiss();
		}
		// Restores the crash handler that was in place before onCreate so it no longer holds this Activity.
		Thread.setDefaultUncaughtExceptionHandler(previousExceptionHandler);
	}
	
	/**
	 * Runs on a worker thread. It checks the input in order: something to save, a notebook, a
	 * title that is not already used, the total attachment size and free memory. It then sends the
	 * note and closes the screen. Each early exit sets isMaySave back to true so the done button
	 * works again.
	 */
	private void SaveContent(){
		long size = 0;
		String title = conttitle.getText().toString();
		String content = conttenxt.getText().toString();
		// Nothing to save: the title and the body are blank after trimming and there are no
		// attachments.
		if(title.trim().length()<=0&&content.trim().length()<=0&&files.size()<1)
		{
			runOnUiThread(new Runnable() {
				public void run() {
					Toast(mainApp.getString(R.string.inputtitle));
				}
			});	
			isMaySave = true;
			return;
		}



		// Without a notebook id the chooser dialog is shown; its confirm button starts the save
		// again.
		if(book_id.length()<=1)
		{
			runOnUiThread(new Runnable() {
				public void run() {
					noteDialog.show();
				}
			});	
			isMaySave = true;
			return;
		}
		
		// With attachments only, the title becomes the fixed label followed by the current date
		// and time in the format yyyy/MM/dd HH:mm.
		if(title.trim().length()<=0&&content.trim().length()<=0){
			SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm");

			title = "无标题" + " "+format.format(new Date());
		}
		// Asks mainApp for a note with this book id and title. A reply with ok equal to 1 shows
		// the bookexist message and stops the save.
		if(mainApp.getBNData(mainApp.GET_BOOK_NOTE_DATA, new String[]{"book_id","item_id"}, new String[]{book_id,title},null,null).getInt("ok")==1)
		{
			runOnUiThread(new Runnable() {
				public void run() {
					Toast(mainApp.getString(R.string.bookexist));
				}
			});	
			isMaySave = true;
			return;
		}
		
		if (files.size()>0) {
			for (Map<String, Object> map : files) {
				String path = map.get("path").toString();
				File file = new File(path);
				size += file.length();
			}
			// The file sizes are added up in bytes and compared in KB. For example, 1,500 KB plus
			// 600 KB makes 2,100 KB, which is 2048 or more, so message 4 is sent and the save
			// stops.
			if((size/1024)>=2048){
				handler.sendEmptyMessage(4);
				isMaySave = true;
				return;
			}
		}
		
		long freemem = Runtime.getRuntime().freeMemory();
		mainApp.mainLog(5, "size", "可用内存:"+freemem);
		// The attachment bytes are all read into memory below, so a total larger than the heap's
		// current free memory stops the save.
		if(size>freemem)
		{
			runOnUiThread(new Runnable() {
				public void run() {
					Toast(mainApp.getString(R.string.moreaddon));
				}
			});	
			isMaySave = true;
			return ;
		}
		
		handler.sendEmptyMessage(17);
		// At this point the title can be blank only if the body is not blank. A 30-character body
		// then gives its first 20 characters as the title, and a body of 20 characters or fewer is
		// used whole.
		if(title.trim().length()<=0)
			if(content.length()>tlength)
				title = content.substring(0,tlength);
			else
				title = content;
		

		BasicBSONObject basicBSONObject = new BasicBSONObject();

		basicBSONObject.append("opt", mainApp.ADDCUSTOMZINE);
		basicBSONObject.append("book_id", book_id);
		basicBSONObject.append("title", title);
		String desstr = "";
		// The desc field is the first 19 characters when the body is longer than 20, otherwise the
		// whole body. Only then is content replaced by the HTML form of the editor text, which
		// keeps its styling.
		if(content!=null&&content.length()>0)
		{
		if(content.length()>20){
			desstr = content.substring(0, 19);
		}else{
			desstr = content;
		}
		content = Html.toHtml(conttenxt.getText());
		}
		basicBSONObject.append("content", content);
		basicBSONObject.append("desc", desstr);
		if (files.size()>0) {
			// Each attachment entry gets its bytes added under data and its path cut to the bare
			// file name, so the request carries no device paths. If reading fails the entry is
			// sent without data.
			for (Map<String, Object> map : files) {
				String path = map.get("path").toString();
						String[] paths = path.split("/");
						try {
							byte[] b = mainApp.getBytesFromFile(new File(path));
							map.put("data", b);
							map.put("path", paths[paths.length-1]);
				} catch (IOException e) {
					e.printStackTrace();
					Log.e("files", "1>>>>" + e);

				}
				
			}
			basicBSONObject.append("files", files);
		}
		Log.e("files", "2>>>>" + basicBSONObject);
		
		try {
			// A blocking network call through mainApp. Any exception here goes to the catch block,
			// which hides the progress dialog and shows the failure toast without closing the
			// screen.
			BasicBSONObject BSObj = mainApp.sendMsg(BSON.encode(basicBSONObject));
			Log.e("files", "保存笔记>>>>" + BSObj);
			handler.sendEmptyMessage(18);
			if (BSObj.getInt("ok")>0) {
				runOnUiThread(new Runnable() {
					public void run() {
						mainApp.TaskObject = null;
						Toast(mainApp.getString(R.string.addentrysuccess));
					}
				});
			}else{
				final BasicBSONObject reply = BSObj;
				runOnUiThread(new Runnable() {
					public void run() {
						// A reply with ok equal to -18 shows the server's error text in a message
						// dialog; any other non-positive reply shows the generic failure toast.
						if(reply.getInt("ok") == -18)
						{
							ShowMessageDialog dialog = new ShowMessageDialog(CreateNewNotes.this, reply.getString("error"), mainApp.getString(R.string.taobaopay),mainApp);
							dialog.show();
						}
						else
							Toast(mainApp.getString(R.string.addentryfailed));
					}
				});
			}
			// After any reply the files list is dropped and the screen closes with result code 1.
			// The Runnables posted earlier run first, because they are queued on the same UI
			// thread in order.
			runOnUiThread(new Runnable() {
				public void run() {
					files = null;
					Close();
					System.gc();
				}
			});	
		} catch (Exception e) {
			
			e.printStackTrace();
			handler.sendEmptyMessage(18);
			runOnUiThread(new Runnable() {
				public void run() {
					Toast(mainApp.getString(R.string.addentryfailed));
				}
			});
		}

		// Reached after both success and exception, so the guard is always released before the
		// event is logged.
		isMaySave = true;
		MobclickAgent.onEvent(context, mainApp.umuseraddnotes);
	}
	
	private void Toast(String message)
	{
		mainApp.getToast(message).show();
	}
	public void addToFileList(int type,String path,final boolean isPhoto){
		checkFile = new File(path);
		if ( (RemwordMIMEType.getMIMEType(checkFile.getName())).equals("audio/*")||
				(RemwordMIMEType.getMIMEType(checkFile.getName())).equals("image/*")
		) {
			runOnUiThread(new Runnable() {
				public void run() {
					dialog.show();
				}
			});
			new Thread(){

				public void run() {
					if (checkFile.isFile()&&checkFile.exists()) {
						if (isPhoto && checkFile.length()/1024 >= 2048) {//文件大于2M，先压缩
							// The compressed copy replaces checkFile only for the size check that
							// follows.
							mainApp.ZipBigBitmap(CreateNewNotes.this,path,BakzipPath);
							checkFile = new File(BakzipPath);
						}
						if (checkFile.length()/1024 >= 2048) {
							handler.sendEmptyMessage(15);	
						}else{
							if (isPhoto) {
								// deal() is given the original path, not BakzipPath, so it
								// re-reads the source image and scales it to screen size. deal()
								// returns null if encoding fails, and the image is then not
								// attached.
								checkFile = deal(path);
								if (checkFile != null) {
								fileMap = new HashMap<String, Object>();
								fileMap.put("type", type);
								fileMap.put("path", checkFile.getAbsolutePath());
								fileMap.put("name", checkFile.getName());
								fileMap.put("filesize", String.format("%.2f", checkFile.length()/1024.0));
								files.add(fileMap);
								}
							}else{
								// Non-photo files are renamed in place to a yyyyMMddHHmmss stamp,
								// keeping the text after the last dot as the extension. For
								// example, /sdcard/rec/voice.amr becomes /sdcard/rec/<stamp>.amr.
								Date date = new Date();
								SimpleDateFormat ft = new SimpleDateFormat ("yyyyMMddHHmmss");
								String dateTime = ft.format(date);
								String[] strs = path.split("/");
								String[] strs2 = path.split("\\.");
								newpath = path.replace(strs[strs.length-1], dateTime)+"."+strs2[strs2.length-1];
								
								File file = new File(newpath);
								// If the rename fails, the original path is kept.
								if (!checkFile.renameTo(file)) {
									newpath = path;
									file = checkFile;
								}
							mainApp.mainLog(5, "newpath", newpath);
								fileMap = new HashMap<String, Object>();
								fileMap.put("type", type);
								fileMap.put("path", newpath);
								fileMap.put("name", file.getName());
								fileMap.put("filesize", String.format("%.2f", file.length()/1024.0));
								files.add(fileMap);
							}
							// checkFile is null only when deal failed for a photo; that sends
							// message 10, and every other outcome sends success message 8.
							handler.sendEmptyMessage(checkFile != null ? 8 : 10);
						}
						
					}
					else{
					
						// A path that is missing or is not a regular file gets the filenotexist
						// toast, and nothing is added.
						runOnUiThread(new Runnable() {
							public void run() {
								Toast(mainApp.getString(R.string.filenotexist));
							}
						});
					}
					runOnUiThread(new Runnable() {
						public void run() {
							dialog.dismiss();
						}
					});

				}
				
			}.start();
		}
		else{
			handler.sendEmptyMessage(10);
		}
	}
	/**
	 * Decodes the image with BitmapUtil, passing the screen width and height. It writes the bitmap
	 * as a JPEG at quality 100 to a time-stamped file in the temp folder and returns that file. It
	 * returns null if encoding reports failure or any exception is thrown.
	 */
	private File deal(String path){
		//获取手机屏幕宽高
		WindowManager manage = getWindowManager();
		Display display =  manage.getDefaultDisplay();
		int screenHeight =  display.getHeight();
		int screenWidth = display.getWidth();
		Bitmap bmp = null;
		 File file =null;
		try {
			bmp = BitmapUtil.getBitmapByPath(path, BitmapUtil.getOptions(path),screenWidth,screenHeight);
			FileOutputStream out = null;
			String newname = "/"+format1.format(new Date())+".jpg";//年月日时分秒
			file = new File(mainApp.temppath+newname);
			out = new FileOutputStream(file);
			try {
				// The stream is closed in finally whether or not compress succeeds.
				if (bmp.compress(Bitmap.CompressFormat.JPEG, 100, out)){
					out.flush();
				} else {
					file = null;
				}
			} finally {
				out.close();
			}
			bmp.recycle();
		} catch (Exception e) {
			e.printStackTrace();
			file = null;
		}
		return file;
	}

	private void Close(){
		// Result code 1 is the only result this screen sets; it is set before finishing.
		setResult(1);
		this.finish();
	}
	class ViewHolder
	{
		TextView name;
		TextView desc;
		ImageButton delete;
		
	}
	
	/**
	 * Shows the files entries, each row with its name, its size in KB and a delete button. The
	 * list is the same object as files, so a notifyDataSetChanged call shows changes made
	 * elsewhere.
	 */
	class AffixAdapter extends BaseAdapter{
		List<Map<String, Object>> dataList;
		public AffixAdapter(List<Map<String, Object>> dataList){
			this.dataList = dataList;
		}
		public List<Map<String, Object>> getDataList() {
			return dataList;
		}
		public void setDataList(List<Map<String, Object>> dataList) {
			this.dataList = dataList;
		}
		@Override
		public int getCount() {
			return dataList.size();
		}

		@Override
		public Object getItem(int position) {
			return dataList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder = null;
			// Rows are inflated and themed only once; recycled rows reuse the ViewHolder stored in
			// their tag.
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = inflater.inflate(R.layout.rf_affix_list_item, null);
					
					viewHolder.name = (TextView)convertView.findViewById(R.id.rf_note_affix_name);
					viewHolder.desc = (TextView) convertView.findViewById(R.id.rf_note_affix_desc);
					viewHolder.delete = (ImageButton) convertView.findViewById(R.id.rf_note_affix_delete);
					viewHolder.name.setTextColor(mainApp.isLight?getResources().getColorStateList(R.drawable.rf_listview_item_text_title_status):getResources().getColorStateList(R.drawable.rf_listview_item_text_title_status_dark));
					viewHolder.delete.setImageResource((mainApp.isLight)?R.drawable.rf_cancel:R.drawable.rf_cancel_dark);
				
				convertView.setTag(viewHolder);
				
			}else{
				viewHolder = (ViewHolder) convertView.getTag();
			}
			
			viewHolder.name.setText((dataList.get(position).get("name").toString()));
			viewHolder.desc.setText("文件大小："+dataList.get(position).get("filesize").toString()+"KB");
			// A new listener is attached on every bind, so a recycled row deletes the position it
			// now shows.
			viewHolder.delete.setOnClickListener(new bumOnClick(position));


			return convertView;
		}
		
	}
	/**
	 * Asks for confirmation, then removes the attachment at the stored position. When the last one
	 * is removed the editor is shown again and the attachment summary is hidden.
	 */
	class bumOnClick implements View.OnClickListener
	{
		int position;

		public bumOnClick(int position) {
			super();
			this.position = position;

		}

		@Override
		public void onClick(View v) {
			final ButtonDialog deldialog = new ButtonDialog(CreateNewNotes.this);
			deldialog.setTitle(mainApp.getString(R.string.dialogtitle));
			deldialog.setCancel(mainApp.getString(R.string.cancel), new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					deldialog.dismiss();
				}
			});
			deldialog.setContent(mainApp.getString(R.string.confirmdelaffix));
			deldialog.setConfirm(mainApp.getString(R.string.confirm), new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					deldialog.dismiss();
					files.remove(position);
					adapter.notifyDataSetChanged();
					if (files.size()==0) {
						mainlayout.setVisibility(View.VISIBLE);
						affixlistlayout.setVisibility(View.GONE);
						affixshow.setVisibility(View.GONE);
					}
				}
			});
			deldialog.show();

		}
		
	}
	public void getDefaultBook(){
		mainApp.DefaultSetting = mainApp.GetSystemSetting();
	}
	@SuppressWarnings("unchecked")
	private ArrayList<HashMap<String, Object>> getNoteInfo(){
		BasicBSONObject basicBSONObject = new BasicBSONObject();
		basicBSONObject.append("opt", mainApp.GETBOOKLIST);
		basicBSONObject.append("groupid", "all");
		BasicBSONObject response =  mainApp.sendMsg(BSON.encode(basicBSONObject));
		// A reply without a books field gives an empty list, so the dialog simply stays empty.
		ArrayList<HashMap<String, Object>> listbook = response.get("books")==null?new ArrayList<HashMap<String, Object>>():(ArrayList<HashMap<String, Object>>)response.get("books");
		
	    return listbook;
	}
	@Override
	protected void onResume() {
		if(IsFromMain){
			// The notebook list is fetched only while it is empty, so later resumes do not fetch
			// it again. The network call runs on a worker thread and the results are added on the
			// UI thread.
			if (noteList.size()<=0) {
				new Thread() {
					@Override
					public void run() {
						final ArrayList<HashMap<String, Object>> notelist = getNoteInfo();
						
						runOnUiThread(new Runnable() {
							public void run() {
								noteList.addAll(notelist);
								// With more than three notebooks the list height is fixed at 230
								// pixels, which keeps the dialog from growing with the list.
								if (noteList.size()>3) {
									noteParams = new LinearLayout.LayoutParams(
											LinearLayout.LayoutParams.MATCH_PARENT,
											230);
									noteListView.setLayoutParams(noteParams);
								}
								noteAdapter.notifyDataSetChanged();
							}
						});	
					}
				}.start();
			}
		}

		MobclickAgent.onResume(this);
		super.onResume();
	}
	public void SetDefaultBookId(String id)
	{
		BasicBSONObject msgobj = new BasicBSONObject();
		msgobj.append("opt", mainApp.SET_SYSTEM_SETTING);
		// A null or empty id is sent as an empty default_book.
		if(id!=null&&!"".equals(id))
		{
			msgobj.append("default_book", id);
		}
		else
		{
			msgobj.append("default_book", "");
		}

		mainApp.sendMsg(BSON.encode(msgobj));
	}
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
