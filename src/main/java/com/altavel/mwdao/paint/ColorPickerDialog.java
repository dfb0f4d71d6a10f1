package com.altavel.mwdao.paint;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.SweepGradient;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

/**
 * Colour wheel dialog: touching the ring picks a hue, touching the centre disc reports the picked
 * colour to the listener and closes the dialog.
 */
public class ColorPickerDialog extends Dialog {

	public interface OnColorChangedListener {
		void colorChanged(int color);
	}

	private OnColorChangedListener mListener;
	private int mInitialColor;

	public ColorPickerDialog(Context context, OnColorChangedListener listener, int initialColor) {
		super(context);
		mListener = listener;
		mInitialColor = initialColor;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(new WheelView(getContext()));
		setTitle("取色");
	}

	private static final int[] COLORS = { 0xFFFF0000, 0xFFFF00FF, 0xFF0000FF, 0xFF00FFFF,
			0xFF00FF00, 0xFFFFFF00, 0xFFFF0000 };

	private class WheelView extends View {
		private Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
		private Paint centre = new Paint(Paint.ANTI_ALIAS_FLAG);
		private int radius;

		WheelView(Context context) {
			super(context);
			radius = (int) (100 * context.getResources().getDisplayMetrics().density);
			ring.setShader(new SweepGradient(0, 0, COLORS, null));
			ring.setStyle(Paint.Style.STROKE);
			ring.setStrokeWidth(radius / 3);
			centre.setColor(mInitialColor);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			setMeasuredDimension(radius * 2, radius * 2);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			canvas.translate(radius, radius);
			canvas.drawCircle(0, 0, radius - ring.getStrokeWidth() / 2, ring);
			canvas.drawCircle(0, 0, radius / 3, centre);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			float x = event.getX() - radius;
			float y = event.getY() - radius;
			if (Math.sqrt(x * x + y * y) < radius / 3) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					mListener.colorChanged(centre.getColor());
					dismiss();
				}
				return true;
			}
			// The gradient runs clockwise from 3 o'clock; a hue is blended from its two neighbours.
			float unit = (float) (Math.atan2(y, x) / (2 * Math.PI));
			if (unit < 0) {
				unit += 1;
			}
			float p = unit * (COLORS.length - 1);
			int i = (int) p;
			if (i >= COLORS.length - 1) {
				i = COLORS.length - 2;
			}
			centre.setColor(blend(COLORS[i], COLORS[i + 1], p - i));
			invalidate();
			return true;
		}

		private int blend(int a, int b, float f) {
			return Color.rgb(Math.round(Color.red(a) + (Color.red(b) - Color.red(a)) * f),
					Math.round(Color.green(a) + (Color.green(b) - Color.green(a)) * f),
					Math.round(Color.blue(a) + (Color.blue(b) - Color.blue(a)) * f));
		}
	}
}
