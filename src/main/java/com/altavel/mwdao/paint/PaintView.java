/*
 * A finger-drawing view: touch events build a smoothed Path that onDraw previews live. On release,
 * the path is drawn into an off-screen bitmap through mCanvas and recorded as a DrawPath for undo.
 * Brush colour and width come from currentColor and currentSize, which the hosting activity
 * changes, and each stroke copies them when it begins. Undo and clear rebuild the bitmap, while
 * SaveBitMap scales it and writes it as a PNG on a worker thread, reporting back to a Handler with
 * messages 3 and 2. setApplication must be called before saving, since the storage check, toasts
 * and paths all go through mainApp.
 */
package com.altavel.mwdao.paint;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Environment;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.altavel.mwdao.R;
import com.altavel.mwdao.common.RemwordApp;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PaintView extends View{
	private final String TAG=PaintView.class.getSimpleName();
	
	private Handler mhandler;
	private Intent mintent;
	private RemwordApp mainApp;
	/**
	 * Static, so one list is shared by every PaintView instance; the constructor replaces it with
	 * a fresh list each time a view is built.
	 */
	private static List<DrawPath> savePath;
	private Paint mPaint;
	private Bitmap mBitmap;
	private Canvas mCanvas;
	private Path mPath;
	private Paint mBitmapPaint;
	private float mX, mY;
	/**
	 * Minimum movement in pixels on either axis before a new curve segment is added; smaller
	 * jitters are dropped.
	 */
	private static final float TOUCH_TOLERANCE = 4;
	private DrawPath dp;
	/**
	 * True until the first onDraw, which resizes the backing bitmap to the real canvas size.
	 */
	private boolean initFlag=true;
	private int currentSize=6;//当前画笔粗细
	private int currentColor=Color.BLACK;
	public  int BarHeight=0;//状态栏高度
	/**
	 * Size for the constructor's bitmap until onDraw learns the canvas size; undo and clear reuse
	 * whatever these two fields hold at that moment.
	 */
	private int screenWidth=200;
	private int screenHeight=300;
	/**
	 * Scale applied before saving: a 1080x1920 bitmap is written as 432x768.
	 */
	private float imageRate =(float) 0.4;
	/**
	 * One finished stroke: its path plus a copy of the brush settings from when it began, so undo
	 * can replay it.
	 */
	private class DrawPath{
		public Path path;     // 路径
		public MPaint param;    // 参数
		public DrawPath(){
			param = new MPaint();
		}
	}
	public PaintView(Context c, AttributeSet attrs) {
		super(c, attrs);
		// A small bitmap gives mCanvas a target before layout; it is replaced on the first draw.
		mBitmap = Bitmap.createBitmap(screenWidth, screenHeight, Bitmap.Config.ARGB_8888);
		mCanvas = new Canvas(mBitmap);
		mBitmapPaint = new Paint(Paint.DITHER_FLAG);

		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setDither(true);
		mPaint.setColor(currentColor);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeJoin(Paint.Join.ROUND);
		mPaint.setStrokeCap(Paint.Cap.ROUND);
		mPaint.setStrokeWidth(currentSize);
		
		savePath = new ArrayList<DrawPath>();
	}
	@Override
	public void onDraw(Canvas canvas) {
			// Runs once because the canvas size is only known here: the old bitmap is recycled,
			// and a white full-size one is attached to the same mCanvas.
			if(initFlag){
			    initFlag=false;
				screenWidth=canvas.getWidth();
				screenHeight=canvas.getHeight();
				if(!mBitmap.isRecycled()){
					mBitmap.recycle();
				}
				mBitmap = Bitmap.createBitmap(screenWidth, screenHeight, Bitmap.Config.ARGB_8888);
				mCanvas.setBitmap(mBitmap);
				mCanvas.drawColor(Color.WHITE);
			}
		// Order matters: the white background comes first, then the committed strokes, then the
		// stroke still in progress on top.
		canvas.drawColor(Color.WHITE);
		if(!mBitmap.isRecycled()){
			canvas.drawBitmap(mBitmap, 0, 0, mBitmapPaint);
		}
		if (mPath != null) {
			canvas.drawPath(mPath, mPaint);
		}
	}

	private void touch_start(float x, float y) {
		mPath.moveTo(x, y);
		mX = x;
		mY = y;
	}

	private void touch_move(float x, float y) {
		float dx = Math.abs(x - mX);
		float dy = Math.abs(mY - y);

		if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
			// Uses the previous point as the control and the midpoint as the end, which smooths
			// jagged input; for example, moving from (10,10) to (20,10) ends the segment at
			// (15,10).
			mPath.quadTo(mX, mY, (x + mX) / 2, (y + mY) / 2);
			mX = x;
			mY = y;
		}
	}

	/**
	 * Closes the stroke at the last kept point, draws it into the bitmap with the current paint
	 * and records it; nulling mPath stops onDraw from drawing it a second time.
	 */
	private void touch_up() {
		mPath.lineTo(mX, mY);
		mCanvas.drawPath(mPath, mPaint);
		savePath.add(dp);//保存路径，用于撤销
		mPath = null;
	}
	/**
	 * Drops the newest stroke, then redraws every remaining one with its own colour and width onto
	 * a new bitmap. Afterwards mPaint keeps the last replayed stroke's colour and width until the
	 * next ACTION_DOWN resets them.
	 */
	public void undo() {
		
		mBitmap = Bitmap.createBitmap(screenWidth, screenHeight, Bitmap.Config.ARGB_8888);
		mCanvas.setBitmap(mBitmap);

		if ( null != savePath && savePath.size() > 0 ) {
			savePath.remove(savePath.size() - 1);
		    for(DrawPath d : savePath ){
		    	
		    	mPaint.setColor(d.param.color);
		    	mPaint.setStrokeWidth(d.param.strokeWidth);
		    	mCanvas.drawPath(d.path, mPaint);
		    }
		    invalidate();// 刷新
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			
			// Each down event starts a new DrawPath that shares mPath, so later moves edit the
			// recorded path directly; currentColor and currentSize are copied into it here.
			dp = new DrawPath();
			mPath = new Path();
			dp.path = mPath;
			
			mPaint.setAntiAlias(dp.param.antiAlias);
			mPaint.setDither(dp.param.dither);
			
			dp.param.color=currentColor;
			mPaint.setColor(dp.param.color);
			
			mPaint.setStyle(dp.param.style);
			mPaint.setStrokeJoin(dp.param.strokeJoin);
			mPaint.setStrokeCap(dp.param.strokeCap);
			
			dp.param.strokeWidth=currentSize;
			mPaint.setStrokeWidth(dp.param.strokeWidth);
		        
			touch_start(x, y);
			invalidate();
			break;
		case MotionEvent.ACTION_MOVE:
			touch_move(x, y);
			invalidate();
			break;
		case MotionEvent.ACTION_UP:
			touch_up();
			invalidate();
			break;
		}
		// Always consumes the event so that move and up events keep arriving.
		return true;
	}
	public String getNowDate() {
		Date currentTime = new Date();
		SimpleDateFormat formatter = new  SimpleDateFormat("yyyyMMdd");
		String dateString  = formatter.format(currentTime);
		return dateString;
	}
	/**
	 * Buckets progress by tens: 0-9 gives width 1, 40-49 gives 7 and 90-99 gives 12. Any other
	 * bucket, such as a progress of 100, matches no case and keeps the current width.
	 */
	public void setFontSize(int progess){
		
		int info=progess/10;
		
		switch (info) {
		case 0:
			currentSize=1;
			break;
		case 1:
			currentSize=3;
			break;
		case 2:
			currentSize=5;
			break;
		case 3:
			currentSize=6;
			break;
		case 4:
			currentSize=7;
			break;
		case 5:
			currentSize=8;
			break;
		case 6:
			currentSize=9;
			break;
		case 7:
			currentSize=10;
			break;
		case 8:
			currentSize=11;
			break;
		case 9:
			currentSize=12;
			break;
		}
		mPaint.setStrokeWidth(currentSize);
	}
	
	/**
	 * Starts a blank bitmap and empties the stroke list; the view is invalidated only when there
	 * were strokes to remove.
	 */
	public void CleanALLAction(){
		
		mBitmap = Bitmap.createBitmap(screenWidth, screenHeight, Bitmap.Config.ARGB_8888);
		mCanvas.setBitmap(mBitmap);
    	
		if (null != savePath && savePath.size() > 0) {
			savePath.removeAll(savePath);
			invalidate();
		}
	}
	public void BackAcionOne(){
		undo();
	}
	/**
	 * Maps a palette index to a fixed ARGB colour; unknown indexes fall back to black.
	 */
	public void SetPaintColor(int index){
		switch (index) {
		case 0:
			currentColor=0xffff0000;
			break;
		case 1:
			currentColor=0xffff6600;
			break;
		case 2:
			currentColor=0xffEABD0B;
			break;
		case 3:
			currentColor=0xff00FF00;
			break;
		case 4:
			currentColor=0xff52ABDC;
			break;
		case 5:
			currentColor=0xff0000ff;
			break;
		case 6:
			currentColor=0xff7200FF;
			break;
		case 7:
			currentColor=Color.BLACK;
			break;
		case 8:
			currentColor=0xffB0E0E6;
			break;
		case 9:
			currentColor=0xffADFF2F;
			break;
		default:
			currentColor=Color.BLACK;
			break;
		}
		mPaint.setColor(currentColor);
	}
	
	public void setBarHeight(int barheight){
	}

	/**
	 * Needs mainApp set and writable external storage; otherwise it returns without sending any
	 * message.
	 */
	public void SaveBitMap(Handler handler,Intent intent){
		
		mhandler=handler;
		mintent=intent;
		
		if(isStorageAvailable()){
			
			File  f3=null;
			f3= new File(mainApp.temppath+"/"+getNowDate() );//自建目录
			if(!f3.exists()){
				f3.mkdirs();//创建目录
			 }
			// Writing happens off the UI thread, and results go back through the handler.
			new Thread() {
	              @Override
	              public void run() {

					// Folder is named by yyyyMMdd and the file by MMddHHmmss, so two saves within
					// the same second produce the same name and the second one writes nothing.
					String filepath = mainApp.temppath + "/" + getNowDate()
							+ "/" + getOutTradeNo() + ".png";
					File fileCheck = new File(filepath);
					if (!fileCheck.exists()) {
						try {
							fileCheck.createNewFile();
							mainApp.mainLog(Log.WARN, TAG,
									"2: " + fileCheck.getAbsolutePath());
							// A scaled copy of mBitmap is written and then recycled; mBitmap
							// itself is kept for drawing.
							Bitmap scaled = getZoomBitmap(mBitmap, imageRate);
							FileOutputStream fos = new FileOutputStream(
									fileCheck);
							try {
								scaled.compress(Bitmap.CompressFormat.PNG, 50, fos);
								fos.flush();
							} finally {
								fos.close();
								if(scaled != mBitmap && !scaled.isRecycled()){
									scaled.recycle();
								}
							}
							mintent.putExtra("data", filepath);
							mainApp.PAINTRETURN = fileCheck
									.getAbsolutePath();
							mainApp.mainLog(Log.WARN, "createfile",
									fileCheck.getAbsolutePath());
	        		//发送更新消息  
	        		mhandler.sendEmptyMessage(3); 
						
	     		} catch (Exception e) {
							e.printStackTrace();
						}
					}
	        		//发送更新消息  
	        		mhandler.sendEmptyMessage(2);  
	              }
			} .start();
		}
	}
	/**
	 * Returns true only for MEDIA_MOUNTED; a read-only or any other state shows a toast and
	 * returns false.
	 */
	private boolean isStorageAvailable() {
		boolean rtn; // 是否有SDCARD的标志
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			rtn = true;
			// We can read and write the media
		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			// We can only read the media
			rtn = false;
			mainApp.getToast(getResources().getString(R.string.StorageNotWrite))
					.show();
		} else {
			// Something else is wrong. It may be one of many other states, but
			// all we need to know is we can neither read nor write
			rtn = false;
			mainApp.getToast(getResources().getString(R.string.NotWriteRead))
					.show();
		}

		return rtn;

	}
	/**
	 * Timestamp with one-second resolution, used as the PNG file name.
	 */
	String getOutTradeNo() {
		SimpleDateFormat format = new SimpleDateFormat("MMddHHmmss");
		Date date = new Date();
		String strKey = format.format(date);

		return strKey;
	}
	
	public void setApplication(RemwordApp mainApp){
		this.mainApp=mainApp;
	}
	/**
	 * Only updates currentColor; mPaint picks it up at the next ACTION_DOWN.
	 */
	public void setColor(int color){
		this.currentColor=color;
	}
	//对Bitmap 进行缩放.
	private Bitmap getZoomBitmap(Bitmap map1, float rate) {
		   // Builds a new bitmap through a scale matrix; the filter flag smooths the downscale.
		   int width = map1.getWidth();
		   int height = map1.getHeight();
		   Matrix matrix = new Matrix();
		   matrix.postScale(rate, rate);
		   return   Bitmap.createBitmap(map1, 0, 0, width, height, matrix, true);
		}
}
