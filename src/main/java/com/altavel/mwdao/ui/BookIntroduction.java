/*
 * Shows one dictionary's detail page and handles its download or purchase. onCreate reads the
 * "dict_info" bundle, shows a progress dialog and posts message 1. That message starts a
 * DictThread (action 8), whose reply arrives as message 1010 and fills the page, sets the download
 * button and asks for cover and avatar images (408/409). Clicks go through one shared listener,
 * which reads the reply kept in temp, so it relies on 1010 having arrived. Download requests go
 * out as message 9. Success comes back as 7 and errors as 0, with a code in arg2.
 */
package com.altavel.mwdao.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.mobclick.android.MobclickAgent;
import com.altavel.mwdao.R;
import com.altavel.mwdao.common.RemwordApp;
import com.altavel.mwdao.main.RemwordActionbarActivity;
import com.altavel.mwdao.tools.thread.DictThread;
import com.altavel.mwdao.tools.thread.OfflineResourceThread;
import com.altavel.mwdao.ui.dialog.ButtonDialog;
import com.altavel.mwdao.ui.dialog.ProgressBarDialog;
import com.altavel.mwdao.ui.dialog.ShowMessageDialog;

import java.util.List;
import java.util.Map;

import org.bson.BasicBSONObject;

public class BookIntroduction extends RemwordActionbarActivity {

	/**
	 * Alias for this, so the anonymous handler and listeners can pass the activity without writing
	 * BookIntroduction.this.
	 */
	private BookIntroduction context		=	this;
	private TextView DictPrice,dictUserPublic,userDictCount, bookName, bookCount,
			bookDownLoad, bookTime, booksize, bookDesc;
	private ImageView bookImageView,dictUserCapture;
	private Button BookBuy, ItemBrows,dictDisclaimer, dictComment;
	private LayoutInflater inflate = null;
	private View dialogView = null;
	/**
	 * Taken from the bundle's "type". The value 4 chooses the publish-state rules for the download
	 * button and opt 1038 when browsing entries. Every other value uses the buy/price rules and
	 * opt 1029.
	 */
	private int type = 0;
	private Intent intent = null;
	private List<Map<String,Object>> price = null;	//此字典的对应价格
	/**
	 * Detail object from the 1010 reply. The click handlers read "buy", "user", "pubnum",
	 * "comment_count", "voice" and "img" from it, so it is null until that reply has been handled.
	 */
	private BasicBSONObject temp;
	private String dict_id, dict_name, dict_desc, publish;
	/**
	 * buy_flag is false while a download request is pending; the back key only closes the page
	 * while it is true. Replies 0 and 7 set it back to true. haveDict starts from the reply's
	 * "have_dict" and is set to true once message 7 arrives.
	 */
	private boolean buy_flag = true,haveDict = false;
	/**
	 * The same Bundle received in onCreate. Every screen opened from here gets it with more keys
	 * added, so keys put for one screen are still there for the next.
	 */
	private Bundle bundle;
	private RatingBar Show_RatingBar;
	private ProgressBarDialog dialog;
	private ButtonDialog DownDialog,disclaimerDialog;
	private RemwordApp mainApp = null;
	private DictThread introThread = null;
	/**
	 * When true, downloads go through OfflineResourceThread and a confirmed download opens
	 * OfflineResources instead of MainInterface.
	 */
	private boolean ISFromOffline = false;
	/**
	 * pricetype picks the currency text in initPriceRange (0 free, 1 cloud coin, 2 RMB). priceSize
	 * is the length of the price list.
	 */
	private int priceSize,pricetype;
	private RelativeLayout public_user_layout = null;
	private LinearLayout dictIntroParent;
	private Thread.UncaughtExceptionHandler previousExceptionHandler = null;

	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		mainApp = (RemwordApp) getApplication();
		// The theme and window background are set before super.onCreate and setContentView, so the
		// inflated layout picks them up.
		setTheme(mainApp.THEME);
		getWindow().setBackgroundDrawableResource(mainApp.isLight ? R.color.Light	: R.color.Dark);
		super.onCreate(savedInstanceState);
		// Installs an app-wide handler for uncaught exceptions; onDestroy restores the previous one.
		previousExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(new com.altavel.mwdao.catchexception.UncaughtExceptionHandler(this));
		setContentView(R.layout.rf_dict_introduction);
		
		mainApp = (RemwordApp) getApplication();
		inflate = getLayoutInflater();
		// A flag on the shared application object, set while this page exists and cleared in
		// onDestroy.
		mainApp.isIntoBookIntroduction = true;

		intent = getIntent();
		// The reads below assume this extra is present.
		bundle = intent.getBundleExtra("dict_info");

		dict_id = bundle.getString("dict_id");
		dict_name = bundle.getString("name");
		publish = bundle.getString("publish");
		ISFromOffline = bundle.getBoolean("ISFromOffline", false);
		// Only pages opened from the offline list get the other title; all other pages keep the
		// default.
		if (ISFromOffline)	setTitle(R.string.dictinfo2);
		type = bundle.getInt("type");
		mainApp.mainLog(5, "Bookintroduction", "public = "+publish);
		initWidget();

	}

	public void initWidget() {

		// Stays visible until the 1010 reply or an error message (0) hides it.
		dialog = new ProgressBarDialog(context);
		dialog.setMessage(getResources().getString(R.string.dialogmsg1));
		dialog.setCancelable(true);
		dialog.show();
		
		// Inflated before Dialog() runs, because that method places this view inside the
		// disclaimer dialog.
		dialogView = inflate.inflate(R.layout.rf_dict_disclaimer_layout, null);
		
		getSupportActionBar().setLogo(R.drawable.rf_dict_title_bg);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setDisplayOptions(
				ActionBar.DISPLAY_SHOW_CUSTOM, ActionBar.DISPLAY_SHOW_CUSTOM);

		dictIntroParent		=	(LinearLayout) findViewById(R.id.rf_dict_intro_parent);
		bookImageView		=	(ImageView)findViewById(R.id.rf_dict_book);

		bookName			=	(TextView) findViewById(R.id.rf_dict_name);
		bookName.setTextColor(context.getResources().getColorStateList(mainApp.isLight ? R.drawable.rf_listview_item_text_title_status : R.drawable.rf_listview_item_text_title_status_dark));
		bookCount			=	(TextView) findViewById(R.id.rf_entry_quantity_num);
		DictPrice			=	(TextView)findViewById(R.id.dict_price);
		bookDownLoad		=	(TextView) findViewById(R.id.rf_dict_usenum);
		bookTime			=	(TextView) findViewById(R.id.rf_dict_createtime);
		booksize			=	(TextView) findViewById(R.id.rf_dict_filesize);
		bookDesc			=	(TextView) findViewById(R.id.rf_dict_introduce);
		
		public_user_layout	= 	(RelativeLayout) findViewById(R.id.rf_public_user_layout);
		dictUserPublic		=	(TextView)findViewById(R.id.rf_dict_user_name);
		public_user_layout.setBackgroundDrawable(context.getResources().getDrawable(mainApp.isLight ? R.drawable.rf_dict_comment : R.drawable.rf_dict_comment_dark));
		dictUserPublic.setTextColor(context.getResources().getColorStateList(mainApp.isLight ? R.drawable.rf_listview_item_text_title_status : R.drawable.rf_listview_item_text_title_status_dark));
		userDictCount		=	(TextView)findViewById(R.id.rf_user_dict_count);
		dictUserCapture		=	(ImageView)findViewById(R.id.rf_dict_user_capture);
		public_user_layout.setOnClickListener(onClickListener);
		
		BookBuy				=	(Button) findViewById(R.id.rf_dict_download);
		BookBuy.setGravity(Gravity.CENTER);
		BookBuy.setOnClickListener(onClickListener);
		
		ItemBrows			= (Button) findViewById(R.id.book_item_brows);
		ItemBrows.setTextColor(getResources().getColorStateList(mainApp.isLight ? R.drawable.rf_listview_item_text_title_status : R.drawable.rf_listview_item_text_title_status_dark));
		ItemBrows.setText(getResources().getString(R.string.browse_online));
		ItemBrows.setOnClickListener(onClickListener);
		
		dictComment			=	(Button) findViewById(R.id.rf_dict_comment);
		dictComment.setBackgroundDrawable(context.getResources().getDrawable(mainApp.isLight ? R.drawable.rf_dict_comment : R.drawable.rf_dict_comment_dark));
		dictComment.setTextColor(context.getResources().getColorStateList(mainApp.isLight ? R.drawable.rf_listview_item_text_title_status : R.drawable.rf_listview_item_text_title_status_dark));
		dictComment.setOnClickListener(onClickListener);
		
		Show_RatingBar		=  (RatingBar) findViewById(R.id.small_ratingbar);
		dictDisclaimer		=	(Button) findViewById(R.id.rf_dict_disclaimer);
		dictDisclaimer.setTextColor(context.getResources().getColorStateList(mainApp.isLight ? R.drawable.rf_listview_item_text_title_status : R.drawable.rf_listview_item_text_title_status_dark));
		dictDisclaimer.setBackgroundDrawable(context.getResources().getDrawable(mainApp.isLight ? R.drawable.rf_dict_comment : R.drawable.rf_dict_comment_dark));
		dictDisclaimer.setOnClickListener(onClickListener);

		// Both dialogs must exist before Dialog() configures them and before any click can reach
		// the shared listener, which reads DownDialog.confirm and DownDialog.cancel.
		DownDialog		= new ButtonDialog(context);
		disclaimerDialog= new ButtonDialog(context);
		Dialog();		//对话制作

		// Posting message 1 means the detail request starts from the main looper once onCreate has
		// returned.
		bookIntroHandler.sendEmptyMessage(1);

	}

	public void Dialog() {
		// DownDialog's buttons use the shared onClickListener, which tells them apart by view id
		// at the end of onClick. The disclaimer's confirm button only hides the dialog.
		DownDialog.setCancelable(true);
		DownDialog.setTitle(getResources().getString(R.string.dialogtitle));
		DownDialog.setContent(getResources().getString(R.string.IsupdateDict));
		DownDialog.setConfirm(	getResources().getString(R.string.downdictnow), onClickListener);
		DownDialog.setCancel(	getResources().getString(R.string.browsecontinue), onClickListener);
		disclaimerDialog.setCancelable(true);
		disclaimerDialog.setTitle(getResources().getString(R.string.dict_Disclaimer));
		disclaimerDialog.setConfirm(getResources().getString(R.string.confirm), clickListener);
		// The disclaimer view gets 60% of the display height; on an 800 px tall screen that is
		// (int)(800 * 0.6) = 480.
		disclaimerDialog.setView(dialogView,
				new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.FILL_PARENT,
						(int) (getWindowManager().getDefaultDisplay()
								.getHeight() * 0.6)));
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The up arrow in the action bar closes this page.
		case android.R.id.home:
			finish();
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	public void getWebLogo(String logo,String md5,int case_num) {
		// Starts a DictThread (action 10) to fetch an image by url and md5. The two calls here
		// pass case 408 for the cover and 409 for the avatar, and the handler shows the Bitmaps
		// that arrive under those codes.
		DictThread thread	= new DictThread(mainApp, bookIntroHandler);
		thread.data.append("url", logo);
		thread.data.append("md5", md5);
		thread.data.append("case", case_num);
		thread.dictAction =10;
		thread.start();
	}
	
	private void initPriceRange(){
		// Shows one price or a range from the first and last "p" in the list. Each value is turned
		// into text, parsed as a float and truncated, so "12.5" and "30" give ":12~30". An empty
		// list, or a pricetype other than 0, 1 or 2, leaves the text as it was.
		if(pricetype == 0){
			DictPrice.setText("人民币：免费");
		}else if(pricetype == 1){
			if(priceSize == 1){
				DictPrice.setText(getResources().getString(R.string.cloud_coin)+"："+(int)Float.parseFloat(""+price.get(0).get("p")));
			}else if(priceSize > 1){
				DictPrice.setText(getResources().getString(R.string.cloud_coin)+"："+(int)Float.parseFloat(""+price.get(0).get("p"))+"~"
						+(int)Float.parseFloat(""+price.get(priceSize-1).get("p")));
			}
		}else if(pricetype == 2){
			if(priceSize == 1){
				DictPrice.setText(getResources().getString(R.string.altavel4_RMB)+"："+(int)Float.parseFloat(""+price.get(0).get("p")));
			}else if(priceSize > 1){
				DictPrice.setText(getResources().getString(R.string.altavel4_RMB)+"："+(int)Float.parseFloat(""+price.get(0).get("p"))+"~"
						+(int)Float.parseFloat(""+price.get(priceSize-1).get("p")));
			}
		}
	}
	
	/**
	 * Created on the main thread, so every branch runs on the UI thread, including the replies
	 * posted by worker threads.
	 */
	Handler bookIntroHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (Thread.currentThread().isInterrupted())
				return;
			switch (msg.what) {

			// 搜索到网络图片
			case 408:
				if (msg.obj != null) {
					bookImageView.setImageBitmap((Bitmap) msg.obj);
				}
				break;
			case 409:
				if (msg.obj != null) {
					dictUserCapture.setImageBitmap((Bitmap)msg.obj);
				}
				break;
			// 错误提示
			case 0:
				buy_flag = true;
				if (dialog.isShowing()) dialog.hide();
				if (msg.obj != null) {

					if (msg.arg2 == -200) {
						DisplayToast(msg.obj.toString());
						finish();
					} else if (msg.arg2 == -3) {
						addDictCache();
					} else if (msg.arg2 == -2) {
						DisplayToast(msg.obj.toString());
						finish();
					} else if (msg.arg2 == -19) {
						// This local dialog hides the progress-dialog field for the rest of this
						// branch.
						ShowMessageDialog dialog = new ShowMessageDialog(BookIntroduction.this, msg.obj.toString(), mainApp.getString(R.string.taobaopay), mainApp);
						dialog.show();
					} else DisplayToast(msg.obj.toString());

				}
				break;
			// Asks for the dictionary's details (DictThread action 8); the answer comes back as
			// 1010.
			case 1:				
				introThread = new DictThread(mainApp, bookIntroHandler);
				introThread.dictAction = 8;
				introThread.data.append("dict_id", dict_id);			
				introThread.start();
				break;

			case 1010:
				mainApp.mainLog(5, "TAG", "case 1010");
				if (msg.obj != null) {
					temp = (BasicBSONObject) msg.obj;
					// price and priceSize must be set before initPriceRange runs, because it reads
					// both.
					haveDict		=	temp.getBoolean("have_dict");
					pricetype		=	temp.getInt("pricetype");
					price			=	(List<Map<String,Object>>)temp.get("price");
					priceSize		=	price.size();
					initPriceRange();
					bookName.setText(temp.getString("name"));					
					Show_RatingBar.setRating(temp.getInt("level"));
					// A default cover and avatar are set first, so they stay in place if an image
					// fetch never answers.
					bookImageView.setImageResource(R.drawable.dict_default_cover);
					dictComment.setText("  "+ context.getResources().getString(R.string.have) 
							+" "+ temp.getInt("comment_count")+ " "
							+context.getResources().getString(R.string.peoplecomment));
					bookCount.setText(context.getResources().getString(R.string.entrycount)
							+temp.getInt("item_count"));
					bookDownLoad.setText(context.getResources().getString(R.string.selectcount)
							+temp.getInt("down_count"));
					bookTime.setText(context.getResources().getString(R.string.ct)
							+temp.getString("create_time"));
					booksize.setText(context.getResources().getString(R.string.filesize)
							+temp.getString("size"));
					
					dictUserPublic.setText(temp.getString("user"));
					String str		= getResources().getString(R.string.publish_dict);
					// Puts the publisher's published-dictionary count in place of the "[0]"
					// placeholder in the string resource.
					str				= str.replace("[0]", temp.getString("pubnum")+"");
					userDictCount.setText(str);
					dict_desc = temp.getString("desc");
					bookDesc.setText(dict_desc);
					dictUserCapture.setImageResource(R.drawable.rf_publisher_capture);
					getWebLogo(temp.getString("logo"),temp.getString("logo_md5"), 408);
					// The cover is always requested; the avatar only when the reply contains one.
					if (temp.getString("avatar")!=null) 
						getWebLogo(temp.getString("avatar"), temp.getString("avatar_md5"),409);
					
					// For type 4, publish "1" means the button offers a free download, or is
					// disabled if the dictionary is already owned. "0" or a missing value disables
					// it as unreleased. Otherwise buy==1 shows bought (disabled) or free download,
					// depending on haveDict, and buy==0 shows download now.
					if(type == 4){
						if(publish != null){
							int pub		=	Integer.parseInt(publish);
							if(pub == 1) {
								if(!haveDict){
									BookBuy.setText(getResources().getString(R.string.dict_free_download));
								}else {
									BookBuy.setText(getResources().getString(R.string.hava_down));
									BookBuy.setEnabled(false);
								}
							}else if(pub == 0){
								BookBuy.setText(getResources().getString(R.string.unrelease));
								BookBuy.setEnabled(false);
							}
						}else {
							BookBuy.setText(getResources().getString(R.string.unrelease));
							BookBuy.setEnabled(false);
						}						
				}else {
					if(haveDict	&& temp.getInt("buy")	==1){						
						BookBuy.setText(getResources().getString(R.string.hava_buy));
						BookBuy.setEnabled(false);
					}else if(!haveDict && temp.getInt("buy")	==1){
						BookBuy.setText(getResources().getString(R.string.dict_free_download));
					}else if(temp.getInt("buy")	==0){			
						BookBuy.setText(getResources().getString(R.string.downdictnow));			
					}				
				}
				// The page is only made visible, and the progress dialog only hidden, when the
				// reply carried data.
				dictIntroParent.setVisibility(View.VISIBLE);
				dialog.hide();
				}
				
				break;

			// 新词库
			case 7:
				haveDict = true;
				buy_flag = true;
				dialog.hide();
				DownDialog.setContent(getResources().getString(R.string.add_new_dict));
				DownDialog.show();
				break;
			// 购买词库
			case 9:
				MobclickAgent.onEvent(context, mainApp.umuseradddict);
				dialog.show();
				if(!ISFromOffline){
					introThread	= new DictThread(mainApp, bookIntroHandler);
					introThread.dictAction =1043;
					introThread.data.append("dict_id", dict_id);
					introThread.data.append("type", msg.arg1);
					introThread.data.append("groupid", msg.obj+"");
					introThread.start();
				}else {

					OfflineResourceThread vThread = new OfflineResourceThread(bookIntroHandler, mainApp, 0);
					vThread.voiceAction = 5;
					vThread.dictsPurchaseObject.append("opt", 1043);
					vThread.dictsPurchaseObject.append("dict_id", dict_id);
					vThread.dictsPurchaseObject.append("type", msg.arg1);
					vThread.dictsPurchaseObject.append("isdict",1);
					vThread.dictsPurchaseObject.append("groupid", msg.obj+"");
					vThread.data.append("voice", mainApp.OfflineDictsObject); 
					vThread.start();
				}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Used only by the disclaimer's confirm button.
	 */
	View.OnClickListener clickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			disclaimerDialog.hide();
		}
	};
	
	View.OnClickListener onClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			// Without a network, any click shows a toast and opens MainInterface with the current
			// intent, dict_info extra included. This page is not closed.
			if (!mainApp.isNetworkAvailable(context)) {

				DisplayToast(getResources()
						.getString(R.string.intenetFalse));
				intent.setClass(context, MainInterface.class);
				context.startActivity(intent);

			} else {

				// Download button. With type 4 only publish "1" does anything: an owned dictionary
				// goes straight to message 7, otherwise message 9 is posted. buy_flag is cleared
				// first so the back key cannot close the page while the request is pending.
				if ( BookBuy.equals(v)) {

					if (type == 4) {
						if(publish!=null){
							int pub		=	Integer.parseInt(publish);
							if(pub == 1) {
								if(!haveDict){
									buy_flag = false;
									Message msg = bookIntroHandler.obtainMessage();
									msg.what = 9;
									msg.arg1 = 2;
									msg.obj = "000";
									msg.sendToTarget();
								}else bookIntroHandler.sendEmptyMessage(7);
							}
					}
					} else {

						// Without type 4, buy==1 is handled like a free download. buy==0 with a
						// price opens UserDictBuy, and isdict marks an offline resource. buy==0
						// with pricetype 0 is handled like a free download.
						if (temp.getInt("buy") == 1) {// 是否已经购买

							if (haveDict) {
								bookIntroHandler.sendEmptyMessage(7);
							} else {
								buy_flag = false;
								Message msg = bookIntroHandler.obtainMessage();
								msg.what = 9;
								msg.arg1 = 2;
								msg.obj = "000";
								msg.sendToTarget();
							}

						} else if (temp.getInt("buy") == 0) { // 是否需要购买

							if (pricetype > 0) {
								
								bundle.putString("dict_id", dict_id);
								bundle.putString("dict_name", temp.getString("name"));
								bundle.putString("dict_desc", temp.getString("desc"));
								bundle.putBoolean("renewals", false);
								if ( ISFromOffline ) {
									bundle.putInt("isdict", 1);
								} else {
									bundle.putInt("isdict", 0);
								}

								intent.putExtra("dict_info", bundle);
								intent.setClass(context, UserDictBuy.class);
								context.startActivity(intent);
							} else {
								if (haveDict) {
									bookIntroHandler.sendEmptyMessage(7);
								} else {
									buy_flag = false;
									Message msg = bookIntroHandler.obtainMessage();
									msg.what = 9;
									msg.arg1 = 2;
									msg.obj = "000";
									msg.sendToTarget();
								}
							}
						}
					}

				}  else if (public_user_layout.equals(v)) {
					// Opens the publisher's page with the user name and published count from the
					// detail reply.
					bundle.putString("user", temp.getString("user"));
					bundle.putString("pubnum", temp.getString("pubnum"));
					intent.putExtra("user_publish",bundle);
					intent.setClass(context, PublisherInfo.class);
					startActivity(intent);
				} else if ( dictComment.equals(v)) {

					bundle.putString("comment_count",temp.getString("comment_count"));
					bundle.putString("publish",publish);
					intent.putExtra("dictInfo",bundle);
					intent.setClass(BookIntroduction.this, UserComment.class);
					BookIntroduction.this.startActivity(intent);

				} else if ( ItemBrows.equals(v)){

					// Browsing asks for entries with opt 1038 for type 4 and 1029 otherwise. A
					// missing "voice" counts as 0.
					if(type	==4)	bundle.putInt("opt", 1038);
					else bundle.putInt("opt", 1029);
					bundle.putString("dict_id", dict_id);
					bundle.putString("dict_name", dict_name);
					bundle.putString("desc", dict_desc);
					bundle.putInt("voice", temp.getInt("voice",0));
					bundle.putInt("isimg", temp.getInt("img"));
					intent.putExtra("DictItem", bundle);
					intent.setClass(context, CloudItemDetail.class);
					startActivity(intent);
				}else if(dictDisclaimer.equals(v)){
					disclaimerDialog.show();
				}

				// This check runs after the chain above on every click, so DownDialog's own
				// buttons are matched by id here. Confirm either hands dict_id to the offline
				// download screen and closes this page, or stores it as newDictID and opens
				// MainInterface.
				if (v.getId() == DownDialog.confirm.getId()) {

					DownDialog.hide();
					if (ISFromOffline){
						Intent tent	=	new Intent();
						mainApp.download_Resourceid	=	dict_id;
						mainApp.downloadFlag	=0;
						tent.setClass(context, OfflineResources.class);
						context.startActivity(tent);
						context.finish();
					}else {
						buy_flag = true;
						mainApp.newDictID = dict_id;
						intent.setClass(context, MainInterface.class);
						context.startActivity(intent);
					}
				} else if (v.getId() == DownDialog.cancel.getId()) {// 浏览词库
					// "Continue browsing" closes this page along with the dialog.
					context.finish(); 
					DownDialog.hide();
				}

			}
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// super is never called and false is always returned, so the back key only closes the page
		// when no download request is pending.
		if (keyCode == event.KEYCODE_BACK && buy_flag) {

			finish();
		}
		return false;
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears the flag, restores the exception handler that was in place before onCreate, and
		// dismisses all three dialogs so none outlives the activity.
		mainApp.isIntoBookIntroduction = false;
		Thread.setDefaultUncaughtExceptionHandler(previousExceptionHandler);
		dialog.dismiss();
		DownDialog.dismiss();
		disclaimerDialog.dismiss();
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Analytics session start, paired with onPause.
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}
	private void DisplayToast(String str) {

		// Toasts are built by the shared application object.
		mainApp.getToast(str).show();
	}
	/**本地缓存新词库**/
	private void addDictCache(){
		// Error -3 path: a linear scan adds dict_id to the app's DictList only if it is not there
		// yet. The user is then told of the error, FlagGoLogin is set and the page closes.
		boolean flag	=	false;
		for(String id:mainApp.DictList){
			if(dict_id.equals(id)){
				flag	=	true;
				break;
			}
		}
		if (!flag) mainApp.DictList.add(dict_id);
		DisplayToast(getResources().getString(R.string.systemerror4));
		mainApp.FlagGoLogin	=	true;
		finish();
	}
}
