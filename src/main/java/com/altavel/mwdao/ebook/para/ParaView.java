/*
 * A View that shows one Para. Its id is the paragraph number and it is measured at screen width
 * and at the paragraph's computed height. Painting is left to Para.draw, with exceptions caught
 * and logged. A down-then-up within 300 ms counts as a tap and selects the sentence under the
 * touch point.
 */
package com.altavel.mwdao.ebook.para;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.altavel.mwdao.common.RemwordApp;
import com.altavel.mwdao.ui.ReaderMainViewActivity;

public class ParaView extends View {
    public Para para;
    Handler mainHandler;
    private ReaderMainViewActivity main;
    private RemwordApp mainApp;
    private long touchDownSec;

    public ParaView(Context context, Para para, Handler msgHandler, ReaderMainViewActivity main) {
        super(context);
        this.para = para;
        this.mainHandler = msgHandler;
        this.main = main;
        mainApp = (RemwordApp) main.getApplication();

        setId(para.paraNum);
        setFocusable(true);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        //先关闭浮动气泡
        boolean isproceed = false;
        main.closePwindow();
        if (event.getAction() == MotionEvent.ACTION_UP) {
            if (System.currentTimeMillis() - touchDownSec < 300) {
                int x = (int) event.getX();
                int y = (int) event.getY();

                para.setOnClickSentence(x, y);
                main.clearSelSentence();

            }
        } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
            touchDownSec = System.currentTimeMillis();
            isproceed = true;
        }
        return isproceed;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The height comes from the Para layout, so Para.initial must have run before measuring.
        setMeasuredDimension(mainApp.screenWidth, getParaViewHeight());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        try {
            // An exception while painting is only logged, so one paragraph failing to paint does
            // not abort the frame.
            para.draw(canvas);
        } catch (Exception e) {
            Log.i("paint_failed", "绘制失败");
        }
    }

    public int getParaViewHeight() {
        return para.getParaViewHeight(mainApp.yPix);
    }

    public void clearSelSentence() {
        para.clearSelSentence();
    }
}
