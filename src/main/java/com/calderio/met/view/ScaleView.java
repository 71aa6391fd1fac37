/*
 * Draws a map-style scale bar: two short vertical ticks joined by a horizontal line of a given
 * length, with a distance label centred above it, anchored to the left or right edge of the view.
 * setZoom picks the label by index and sets the bar length, then requests a redraw. getDistence
 * reads the same index from a parallel table of distances. Line and text colours are set
 * separately, and a zero argument leaves that colour as it was.
 */
package com.calderio.met.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

public class ScaleView extends View {
	private int color = Color.BLACK;
	private int textColor = Color.BLACK;
	private float heigh = 15;
	private float length = 200;
	private float width = 4;
	private float textSize = 25;
	private Paint paint;
	private Rect rect = null;
	/**
	 * texts and distances are parallel arrays indexed by zoom; each has 18 entries, so valid
	 * indices run from 0 to 17.
	 */
	private String[] texts=new String[]{
			"2000千米", "1000千米", "500千米", "200千米",
			"100千米",  "50千米", "25千米", "20千米", "10千米", "5千米",
			"2千米","1千米", "500米",
			"200米","100米", "50米","20米", "10米"};
	private int[] distances=new int[]{
			2000000, 1000000, 500000, 200000,
			100000,  50000, 25000, 20000, 10000, 5000,
			2000, 1000, 500,
			200, 100,  50, 20, 10};
	/**
	 * The default index 13 selects the "200米" label.
	 */
	private int zoom=13;
	/**
	 * Only LEFT is tested for, so RIGHT, the default, anchors the bar to the view's right edge.
	 */
	private Gravity align = Gravity.RIGHT;
	public ScaleView(Context context) {
		super(context);
	}

	public ScaleView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ScaleView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// One Paint is reused, so line settings must be applied before the lines and text settings
		// after, since applyTextPaint overwrites the colour.
		applyLinePaint();
		rect = new Rect();
		getDrawingRect(rect); // 取得绘图区域大小
		if (align == Gravity.LEFT) {
			// Ticks are inset by half the stroke width so each stroke stays inside 0..length; with
			// width 4 and length 200 they sit at x=2 and x=198, running down heigh pixels from the
			// centre to the base line.
			canvas.drawLine(width / 2, rect.centerY(), width / 2,
					heigh + rect.centerY(), paint);
			canvas.drawLine(length - width / 2, rect.centerY(), length - width
					/ 2, heigh + rect.centerY(), paint);
			canvas.drawLine(0, rect.centerY() + heigh, length,
					heigh + rect.centerY(), paint);
			applyTextPaint();
			// The text baseline is the vertical centre, so the label sits above the bar,
			// horizontally centred by the CENTER alignment.
			canvas.drawText(texts[zoom], length/2, rect.centerY(), paint);
		} else {
			// Same shape as the LEFT case, shifted so the bar spans rect.right - length to
			// rect.right.
			canvas.drawLine(rect.right - length + width / 2, rect.centerY(),
					rect.right - length + width / 2, heigh + rect.centerY(),
					paint);
			canvas.drawLine(rect.right - width / 2, rect.centerY(), rect.right
					- width / 2, heigh + rect.centerY(), paint);
			canvas.drawLine(rect.right - length, rect.centerY() + heigh,
					rect.right, heigh + rect.centerY(), paint);

			applyTextPaint();
			canvas.drawText(texts[zoom], rect.right - length/2, rect.centerY(), paint);
		}
	}

	private void applyLinePaint() {
		if (paint == null) {
			paint = new Paint();
		}
		paint.setColor(color);
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.FILL);
		paint.setStrokeWidth(width);
	}
	private void applyTextPaint() {
		if (paint == null) {
			paint = new Paint();
		}
		paint.setColor(textColor);
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.FILL);
		paint.setTextSize(textSize);
		paint.setTextAlign(Paint.Align.CENTER);//设置文字对齐
	}

	public void setZoom(int zoom, float length) {
		// An index outside 0..17 is logged and ignored: the return in finally leaves length, zoom
		// and the display unchanged.
		if(zoom >= texts.length){
			try {
				throw new Exception("传入的zoom 太大");
			} catch (Exception e) {
				e.printStackTrace();
			}finally {
				return;
			}
		}
		if(zoom < 0){
			try {
				throw new Exception("传入的zoom 小于0");
			} catch (Exception e) {
				e.printStackTrace();
			}finally {
				return;
			}
		}
		// Length and zoom are stored together so the label and the bar change in a single redraw.
		this.length=length;
		this.zoom=zoom;
		invalidate();
	}
	public int getDistence(int zoom){
		return distances[zoom];
	}

	public void setLineColor(int color) {
		setLineTextColor(0, color);
	}

	public void setTextColor(int color) {
		setLineTextColor(color, 0);
	}

	/**
	 * A value of 0 means keep the current colour; setLineColor and setTextColor rely on this to
	 * change just one, and invalidate runs only when at least one colour was given.
	 */
	public void setLineTextColor(int textColor, int lineColor) {
		if (textColor != 0) {
			this.textColor = textColor;
		}
		if (lineColor != 0) {
			color = lineColor;
		}
		if (textColor != 0 || lineColor != 0) {
			invalidate();
		}
	}

	public enum Gravity {
		LEFT, RIGHT
	}

}
