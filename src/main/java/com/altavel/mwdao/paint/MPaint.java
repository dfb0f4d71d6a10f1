/*
 * Per-stroke brush settings copied when a stroke starts, defaulting to an anti-aliased, dithered,
 * round-capped outline stroke.
 */
package com.altavel.mwdao.paint;

import android.graphics.Paint;

public class MPaint {
	public boolean antiAlias=true;
	public boolean dither=true;
	public int color;
	public Paint.Style style=Paint.Style.STROKE;
	public Paint.Join strokeJoin= Paint.Join.ROUND;
	public Paint.Cap strokeCap = Paint.Cap.ROUND;
	public int strokeWidth;
}
