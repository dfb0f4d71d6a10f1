/*
 * An activity hosting a PaintView with a colour bar, a stroke-width popup and action-bar items for
 * clear, brush, undo and save. Colour buttons call SetPaintColor or open a ColorPickerDialog,
 * whose result arrives through colorChanged, and the popup's seek bar feeds setFontSize. Saving
 * goes through the handler: message 1 starts PaintView.SaveBitMap with this handler and the
 * launching intent. The worker thread then replies with 3 for a success toast and 2 to finish with
 * RESULT_OK.
 */
package com.altavel.mwdao.paint;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.SeekBar;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.altavel.mwdao.R;
import com.altavel.mwdao.common.RemwordApp;
import com.altavel.mwdao.main.RemwordActionbarActivity;

public class Palette extends RemwordActionbarActivity implements ColorPickerDialog.OnColorChangedListener {

    private PaintView paletteView=null;
    private Palette context=this;
    
    private Intent intent=null;
    
    private SeekBar  seekbar;
    private RemwordApp mainApp;
    private PopupWindow mPopupWindow=null;
    private RadioButton Cbutton1;
    private RadioButton Cbutton2;
    private RadioButton Cbutton3;
    private RadioButton Cbutton4;
    private RadioButton Cbutton5;
    private RadioButton Cbutton6;
    private RadioButton Cbutton7;
    private RadioButton Cbutton8;
    private LinearLayout colorbar;

    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	
    	mainApp = (RemwordApp) this.getApplication();
		// Theme and window background are set before super.onCreate so that they apply when the
		// views are inflated.
		super.setTheme(mainApp.THEME);
		getWindow().setBackgroundDrawableResource(mainApp.isLight?R.color.Light:R.color.Dark);
		
        super.onCreate(savedInstanceState);
        
        intent=getIntent();
        
        // Resets the shared return path to a fixed marker; a successful save overwrites it with
        // the PNG's absolute path.
        mainApp.PAINTRETURN="ooppp";
        
        Rect frame = new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        // Top of the visible frame is taken as the status bar height and only stored in the view's
        // BarHeight.
        int statusBarHeight = frame.top;//状态栏高度.
        
        setContentView(R.layout.rf_localnotes_paint2);
        getSupportActionBar().setLogo(R.drawable.rf_dict_title_bg);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        
        paletteView=(PaintView)findViewById(R.id.rf_paint_view);
        paletteView.setApplication(mainApp);
        Cbutton1=(RadioButton)findViewById(R.id.rf_localnotes_paint5);
        Cbutton2=(RadioButton)findViewById(R.id.rf_localnotes_paint6);
        Cbutton3=(RadioButton)findViewById(R.id.rf_localnotes_paint7);
        Cbutton4=(RadioButton)findViewById(R.id.rf_localnotes_paint8);
        Cbutton5=(RadioButton)findViewById(R.id.rf_localnotes_paint9);
        Cbutton6=(RadioButton)findViewById(R.id.rf_localnotes_paint10);
        Cbutton7=(RadioButton)findViewById(R.id.rf_localnotes_paint11);
        Cbutton8=(RadioButton)findViewById(R.id.rf_localnotes_paint12);
        colorbar=(LinearLayout)findViewById(R.id.rf_localnotes_paint_colorbar);
        
        paletteView.BarHeight=statusBarHeight;
        
        // Button n gets index n-1: index 0 opens the picker, and the others select preset colours
        // 1 to 7.
        Cbutton1.setOnClickListener(new ColorOnClickListener(0));
        Cbutton2.setOnClickListener(new ColorOnClickListener(1));
        Cbutton3.setOnClickListener(new ColorOnClickListener(2));
        Cbutton4.setOnClickListener(new ColorOnClickListener(3));
        Cbutton5.setOnClickListener(new ColorOnClickListener(4));
        Cbutton6.setOnClickListener(new ColorOnClickListener(5));
        Cbutton7.setOnClickListener(new ColorOnClickListener(6));
        Cbutton8.setOnClickListener(new ColorOnClickListener(7));
        
        //初始化popwindow        
        View contentView1 = getLayoutInflater().inflate(R.layout.rf_localnotes_pait_popwindow, null ); 
        contentView1.setBackgroundResource(mainApp.isLight?R.color.Light:R.color.Dark);
        // Full-width popup holding the width seek bar, shown and hidden by the brush menu item.
        mPopupWindow = new PopupWindow(contentView1,LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
        seekbar=(SeekBar)contentView1.findViewById(android.R.id.progress);
        seekbar.setMax(100);
        // Set before the listener is attached, so this call does not change the view's width,
        // which starts at 6.
        seekbar.setProgress(40);//一开始设置为默认粗细
        seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {


			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Each change re-buckets the stroke width in tens of progress; see setFontSize.
				paletteView.setFontSize(progress);
			}


			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

				
			}


			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				
			}
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	    	
        // Item ids 1 to 4 are matched in onOptionsItemSelected as clear, brush, undo and save.
        menu.add(0, 1, 0, "清空")
                .setIcon(mainApp.isLight?R.drawable.content_discard_light:R.drawable.content_discard_dark)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        
        menu.add(0, 2, 0, "画笔")
                .setIcon(mainApp.isLight?R.drawable.rf_graffiti:R.drawable.rf_graffiti_dark)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        
        menu.add(0, 3, 0, "撤销")
                .setIcon(mainApp.isLight?R.drawable.rf_repeal:R.drawable.rf_repeal_dark)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        
        menu.add(0, 4, 0, "保存")
                .setIcon(mainApp.isLight?R.drawable.abs__ic_cab_done_holo_light:R.drawable.abs__ic_cab_done_holo_dark)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	
        switch (item.getItemId()) {
            case 1:
				paletteView.CleanALLAction();		
                break;
            case 2:                	
            	if (mPopupWindow.isShowing()) {  
            		mPopupWindow.dismiss(); // 关闭   
				} else {
					
					// Toggles the popup beneath the colour bar, shifted up by -67 passed through
					// mainApp.dip2px.
					mPopupWindow.showAsDropDown(colorbar, 0, mainApp.dip2px(this, -67.f));
				    
				}  
                break;
            case 3:
            	paletteView.BackAcionOne();
            	break;
            // Save is routed through handler message 1 rather than called directly, so SaveBitMap
            // receives the handler it reports back on.
            case 4:
            	/**保存图片**/
            	handler.sendEmptyMessage(1); 
            	break;
            case android.R.id.home:
                context.finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Message 1 starts saving, 3 shows the success toast, and 2 returns RESULT_OK with an empty
     * intent and closes. A successful save sends 3 before 2; a failed write or a name collision
     * sends only 2.
     */
    Handler handler=new Handler(){  
        @Override  
        public void handleMessage(Message msg) {  
             Thread thread=Thread.currentThread();  
             if(!thread.isInterrupted()){  
                  switch(msg.what){    
                  case 1:  
                	  paletteView.SaveBitMap(handler, intent);
                	  break;
                  case 2:  
                	  setResult(Activity.RESULT_OK,new Intent());
                	  finish();
                	  break;
                  case 3:  
                	  mainApp.getToast(getResources().getString(R.string.saveSucces)).show();
                	  break; 
                 default:break;  
                  }  
             }    
        }  
   };  


    @Override
    protected void onPause() {
    	
    	// Dismiss the popup before pausing so that it is not left open.
    	if (mPopupWindow != null && mPopupWindow.isShowing()) {  
    		mPopupWindow.dismiss(); // 关闭   
		}
        super.onPause();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
    	// Touches that reach the activity close the popup and are then passed to the drawing view.
    	if (mPopupWindow != null && mPopupWindow.isShowing()) {  
    		mPopupWindow.dismiss(); // 关闭   
		}
        return paletteView.onTouchEvent(event);
    }
    
    @Override    
    public boolean onKeyDown(int keyCode, KeyEvent event) {  
        // Back finishes without setting a result and is reported as handled; other keys go to super.
        if (keyCode == KeyEvent.KEYCODE_BACK) {                      
            finish();
            return true;
        }    
        return super.onKeyDown(keyCode, event);    
    }

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) {
			Rect frame = new Rect();
			getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
			paletteView.BarHeight = frame.top;
		}
	}

	@Override
	public void colorChanged(int color) {
		// A picked colour only changes currentColor, so it applies from the next stroke.
		paletteView.setColor(color);
	}
	@Override
	protected void onDestroy() {
        super.onDestroy();
	}
	
	/**
	 * Each listener holds the fixed palette index assigned to it in onCreate.
	 */
	class ColorOnClickListener implements View.OnClickListener{
		private int index=0;
		public ColorOnClickListener(int index){
			this.index=index;
		}
		@Override
		public void onClick(View v) {

			if (index==0) {
				//如果是index=0的话，弹出取色对话框
				new ColorPickerDialog(context, context, 0xffff0000).show();
			}else{
				paletteView.SetPaintColor(index);
			}
		}
	}
}
