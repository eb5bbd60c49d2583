/*
 * SurfaceView that draws each block of audio samples either as a waveform or as randomly coloured
 * marks, with a label showing the absolute value of the block's first sample. The surface
 * callbacks set surfaceReady and canDraw and derive the width, vertical scale and centre line from
 * the surface size, so nothing is drawn until the surface exists and has a size. nextViewType and
 * setViewType choose the drawing style, and updatePaintColor picks the matching colour for lines
 * and label.
 */
package net.alrofen.microphone_amplifier;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.Random;

public class XView extends SurfaceView implements SurfaceHolder.Callback {

	private static final int VIEW_WAVEFORM_SOLID = 0;
	private static final int VIEW_WAVEFORM_DASH = 1;
	private static final int VIEW_WAVEFORM_PIX = 2;
	private static final int VIEW_TWINKLES_LINE = 3;
	private static final int VIEW_TWINKLES_PIX = 4;
	private static final int VIEW_TWINKLES_CIRCLE = 5;
	private static final int VIEW_TWINKLES_LINE_RECT = 6;
	private static final int VIEW_TYPE_COUNT = 8;

	private static final int COLOR_COUNT = 6;

	private int viewType;
	/**
	 * Y of the centre line, which is half the surface height.
	 */
	private int centerOffset;
	/**
	 * Previous point of the line styles; lastX is reset to -1 each frame, so the first segment
	 * starts just left of the edge at the last frame's final Y.
	 */
	private float lastX;
	private float lastY;
	private float viewWidth;
	/**
	 * Sample units per pixel. Example: height 600 gives half 300 and scale 32767/300 = 109
	 * (integer division), so a sample of 32767 maps to about y 600.6 and 0 maps to 300.
	 */
	private float scale;
	private String labelPrefix;
	private Paint[] wavePaints;
	private Paint paint;
	private Paint.FontMetrics fontMetrics;
	/**
	 * Used as the text baseline, so the label's ascent sits just inside the top.
	 */
	private float labelHeight;
	private int[] waveColors;
	private Random random;
	private boolean surfaceReady;
	private SurfaceHolder holder;
	/**
	 * False while a frame is being drawn, or after a failed lock; frames arriving then are
	 * skipped.
	 */
	private boolean canDraw;

	public XView(Context context, AttributeSet attrs) {
		super(context, attrs);
		holder = this.getHolder();
		holder.addCallback(this);
		holder.setFormat(PixelFormat.TRANSPARENT);

		paint = new Paint();
		paint.setColor(0xFF00FF00);
		paint.setTextSize(30);
		paint.setStrokeWidth(2);

		fontMetrics = paint.getFontMetrics();
		labelHeight = (float) Math.ceil(fontMetrics.descent - fontMetrics.ascent);

		random = new Random(System.currentTimeMillis());

		wavePaints = new Paint[COLOR_COUNT];

		waveColors = new int[COLOR_COUNT];
		waveColors[0] = 0xFFFF0000;
		waveColors[1] = 0xFF00FF00;
		waveColors[2] = 0xFF0000FF;
		waveColors[3] = 0xFF00FFFF;
		waveColors[4] = 0xFFFFFF00;
		waveColors[5] = 0xFFFFFFFF;

		for (int i = 0; i < wavePaints.length; i++) {
			wavePaints[i] = new Paint();
			wavePaints[i].setColor(waveColors[i]);
		}
		labelPrefix = context.getString(R.string.xview_current_input) + " ";
	}

	/**
	 * The three waveform styles each have their own colour; every other style uses green, which
	 * also colours the label.
	 */
	private void updatePaintColor() {
		switch (viewType) {
		case VIEW_WAVEFORM_SOLID:
		default:
			paint.setColor(0xFF00FF00);
			break;
		case VIEW_WAVEFORM_DASH:
			paint.setColor(0xFF0000FF);
			break;
		case VIEW_WAVEFORM_PIX:
			paint.setColor(0xFFFF0000);
			break;
		}
	}

	/**
	 * Clears the surface and shows the label with a value of 0; surfaceChanged calls it once the
	 * size is known.
	 */
	public void drawLabel() {
		if (surfaceReady) {
			try {
				Canvas canvas = holder.lockCanvas();
				if (canvas != null) {
					synchronized (canvas) {
						canvas.drawColor(Color.BLACK);
						canvas.drawText(labelPrefix + 0, 1, labelHeight, paint);
					}
					holder.unlockCanvasAndPost(canvas);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Steps through 0 to VIEW_TYPE_COUNT - 1 and then wraps back to 0.
	 */
	public int nextViewType() {
		if (viewType + 1 > VIEW_TYPE_COUNT - 1) {
			viewType = 0;
		} else {
			viewType++;
		}
		updatePaintColor();
		return viewType;
	}

	public void setViewType(int viewType) {
		this.viewType = viewType;
		updatePaintColor();
	}

	/**
	 * Clearing canDraw drops frames that arrive while one is drawing or after lockCanvas returned
	 * null.
	 */
	public void drawWaveform(final short[] data, int sampleCount) {
		if (data == null) {
			return;
		}
		if (!surfaceReady || !canDraw) {
			return;
		}
		canDraw = false;
		Canvas canvas = null;
		try {
			canvas = holder.lockCanvas();
			if (canvas != null) {
				lastX = -1;
				// Example: 1024 samples across a width of 512 gives ratio 2. x steps by 2, so
				// data[0], data[4], … are read, and x * ratio stays below sampleCount.
				float ratio = (sampleCount / viewWidth);
				synchronized (canvas) {
					canvas.drawColor(Color.BLACK);
					for (float x = 0; x < viewWidth; x += 2) {
						float y = data[(int) (x * ratio)] / scale + centerOffset;
						switch (viewType) {
						case VIEW_WAVEFORM_SOLID:
						case VIEW_WAVEFORM_DASH:
						case VIEW_WAVEFORM_PIX:
							canvas.drawLine(lastX, lastY, x, y, paint);
							lastX = x;
							lastY = y;
							break;
						case VIEW_TWINKLES_LINE:
							canvas.drawLine(lastX, lastY, x, y, wavePaints[random.nextInt(COLOR_COUNT)]);
							lastX = x;
							lastY = y;
							break;
						case VIEW_TWINKLES_PIX:
							canvas.drawPoint(x, y, wavePaints[random.nextInt(COLOR_COUNT)]);
							break;
						case VIEW_TWINKLES_LINE_RECT:
							// Each mark is a rectangle up to 19 by 5 pixels in a random colour.
							canvas.drawRect(x, y, x + random.nextInt(20), y + random.nextInt(6),
									wavePaints[random.nextInt(COLOR_COUNT)]);
							break;
						case VIEW_TWINKLES_CIRCLE:
							// Radius is a random 0 to 5.
							canvas.drawCircle(x, y, random.nextInt(6), wavePaints[random.nextInt(COLOR_COUNT)]);
							break;
						}

					}
					// data[0] is widened to int first, so Math.abs(-32768) gives 32768.
					canvas.drawText(labelPrefix + Math.abs(data[0]), 1, labelHeight, paint);
				}
			} else {
				// canDraw stays false until the surface is created again
				return;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (canvas != null) {
				holder.unlockCanvasAndPost(canvas);
			}
		}
		// Reached after a finished frame or a caught exception, so one failed frame does not stop
		// later ones.
		canDraw = true;
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		// A zero-sized surface keeps the previous width and scale.
		if (width != 0 && height != 0) {
			viewWidth = width;
			int halfHeight = height >> 1;
			scale = Short.MAX_VALUE / halfHeight;
			lastY = centerOffset = halfHeight;
			drawLabel();
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// A new surface allows drawing again, including after a failed lock.
		surfaceReady = true;
		canDraw = true;
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		surfaceReady = false;
		canDraw = false;
	}

}
