/*
 * Collects a finger-drawn signature: touch events draw line segments into an off-screen white
 * bitmap on the UI thread, while PainterThread copies that bitmap onto the surface every 40 ms.
 * The view's own monitor guards the bitmap between the two threads. surfaceCreated starts the
 * drawing thread and surfaceDestroyed stops it. freeze makes later touches ignored, and saveBitmap
 * writes the bitmap as a JPEG into the app's private files.
 */
package ru.zenrenix.taxi064.misc;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;

import ru.zenrenix.taxi064.Preferences;

/**
 * Поле для подписи клиента: пальцем рисуется на битмапе, поток выводит его на поверхность.
 * Толщина и цвет пера из настроек.
 */
public class PainterCanvas extends SurfaceView implements SurfaceHolder.Callback {
	private final Paint paint = new Paint();
	private Bitmap bitmap;
	private PainterThread thread;
	private float lastX, lastY;

	public PainterCanvas(Context context, AttributeSet attrs) {
		super(context, attrs);
		getHolder().addCallback(this);
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeWidth(Preferences.getSizePen());
		paint.setColor(Preferences.getColorPen());
		thread = new PainterThread();
	}

	public PainterThread getThread() {
		return thread;
	}

	/**
	 * Creates the bitmap lazily at the view's current size, clamped to at least 1x1 because
	 * Bitmap.createBitmap rejects zero sizes; once made it is kept and reused.
	 */
	private synchronized Bitmap getBitmap() {
		if (bitmap == null) {
			bitmap = Bitmap.createBitmap(Math.max(getWidth(), 1), Math.max(getHeight(), 1), Bitmap.Config.ARGB_8888);
			bitmap.eraseColor(Color.WHITE);
		}
		return bitmap;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (thread.frozen)
			return false;
		float x = event.getX(), y = event.getY();
		// On ACTION_DOWN the last point is moved to the touch itself, so the first segment is a
		// zero-length dot and no line joins the new stroke to the previous one.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			lastX = x;
			lastY = y;
		}
		synchronized (this) {
			new Canvas(getBitmap()).drawLine(lastX, lastY, x, y, paint);
		}
		lastX = x;
		lastY = y;
		return true;
	}

	//сохранение подписи в файл приложения
	public synchronized void saveBitmap(String fileName) throws FileNotFoundException {
		FileOutputStream out = getContext().openFileOutput(fileName, Context.MODE_PRIVATE);
		getBitmap().compress(Bitmap.CompressFormat.JPEG, 90, out);
		try {
			out.close();
		} catch (Exception e) {
		}
	}

	public void surfaceCreated(SurfaceHolder holder) {
		// A Thread can be started only once, so after the surface is recreated a fresh
		// PainterThread replaces the one already started.
		if (thread.getState() != Thread.State.NEW)
			thread = new PainterThread();
		thread.running = true;
		thread.start();
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		thread.running = false;
	}

	public class PainterThread extends Thread {
		volatile boolean running = false;
		volatile boolean frozen = false;

		//подпись больше не меняется
		public void freeze() {
			frozen = true;
		}

		public void clearBitmap() {
			synchronized (PainterCanvas.this) {
				getBitmap().eraseColor(Color.WHITE);
			}
		}

		@Override
		public void run() {
			while (running) {
				// lockCanvas may return null while the surface is not ready; that frame is skipped
				// and tried again after the sleep.
				Canvas c = getHolder().lockCanvas();
				if (c != null) {
					synchronized (PainterCanvas.this) {
						c.drawBitmap(getBitmap(), 0, 0, null);
					}
					getHolder().unlockCanvasAndPost(c);
				}
				try {
					// Gives about 25 frames a second; an interrupt ends the loop at once.
					Thread.sleep(40);
				} catch (InterruptedException e) {
					return;
				}
			}
		}
	}
}
