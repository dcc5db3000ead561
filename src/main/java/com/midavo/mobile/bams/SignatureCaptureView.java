package com.midavo.mobile.bams;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import com.midavo.mobile.bams.device2.AppLogger;
import com.midavo.mobile.bams.device2.ObjectCache;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ShortBuffer;
import java.util.ArrayList;

/**
 * The signature capture view displays the actual capture canvas object and
 * manages each recorded stroke.
 */
public class SignatureCaptureView
	extends View
{
	// Represents the sig capture
	private Bitmap bitmap = null;
	private Canvas canvas = null;
	private RectF bounds = null;

	// Stroking characteristics
	private final Paint bitmapPaint;
	private final Paint strokePaint;
	private final Paint textPaint;
	private final Paint linePaint;
	private final Paint borderPaint;
	private final int backgroundColor;

	// Paths used for drawing
	private Path strokePath;
	private Path clipPath;

	// Starting coordinates for lines
	private float lastX;
	private float lastY;

	/**
	 * Initialize a new SignatureCaptureView instance and populate colours for
	 * the stroking/clearing.
	 */
	public SignatureCaptureView(Context c) {
		super(c);
		backgroundColor = c.getResources().getColor(R.color.sign_background_color);

		this.strokePath = new Path();

		this.strokePaint = new Paint();
		strokePaint.setAntiAlias(true);
		strokePaint.setDither(true);
		strokePaint.setColor(c.getResources().getColor(R.color.sign_signature_color));
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setStrokeJoin(Paint.Join.ROUND);
		strokePaint.setStrokeCap(Paint.Cap.ROUND);
		strokePaint.setStrokeWidth(4);

		bitmapPaint = new Paint(Paint.DITHER_FLAG);

		textPaint = new Paint();
		textPaint.setAntiAlias(true);
		textPaint.setDither(true);
		textPaint.setColor(c.getResources().getColor(R.color.sign_line_color));
		textPaint.setStyle(Paint.Style.FILL);
		textPaint.setStrokeWidth(4);
		textPaint.setTextAlign(Paint.Align.LEFT);
		textPaint.setTextSize(36);

		linePaint = new Paint();
		linePaint.setColor(c.getResources().getColor(R.color.sign_line_color));
		linePaint.setStyle(Paint.Style.STROKE);
		linePaint.setStrokeWidth(4);
		linePaint.setStrokeCap(Paint.Cap.ROUND);

		borderPaint = new Paint();
		borderPaint.setAntiAlias(true);
		borderPaint.setDither(true);
		borderPaint.setColor(c.getResources().getColor(R.color.sign_border_color));
		borderPaint.setStyle(Paint.Style.STROKE);
		borderPaint.setStrokeJoin(Paint.Join.ROUND);
		borderPaint.setStrokeCap(Paint.Cap.ROUND);
		borderPaint.setStrokeWidth(5);
	}

	/**
	 * Draw the signature line onto the canvas.
	 */
	private void drawSignatureLine() {
		canvas.drawText("X", 20, getMeasuredHeight() - 20, textPaint);
		canvas.drawLine(61, getMeasuredHeight() - 20, getMeasuredWidth() - 20, getMeasuredHeight() - 20, linePaint);
	}

	/**
	 * Capture a signature and convert to bit values.
	 */
	public final ArrayList getBitmapRows(int maxWidth) {
		// return bitmap as byte array
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		// Downscale factor, capped at 1 so nothing is enlarged; for example 768 pixels wide with
		// maxWidth 384 gives 0.5.
		float ratio = (float)maxWidth / width;
		if(ratio > 1.0f) ratio = 1.0f;
		
		// RGB_565 pixels take 16 bits each, so one short per pixel.
		ShortBuffer buf = ShortBuffer.allocate(bitmap.getWidth() * bitmap.getHeight());
		bitmap.copyPixelsToBuffer(buf);
		ArrayList list = new ArrayList();

		// One bit per output pixel; 768 times 0.5 gives 384 pixels, which is 48 bytes per row.
		int totalBytes = (int) Math.ceil(width * ratio / 8.0f);
		for (int i = 0; i < height * ratio; ++i) {
			list.add(new byte[totalBytes]);
		}
		int totalPixels = buf.capacity();
		for(int i = 0;i < totalPixels;) {
			// Every pixel that is not white sets its bit in the row
			if(buf.get(i) != (short) 0xffff)
			{
				Point point = new Point((int) (i % width * ratio), (int) (i / (float) width * ratio));
				byte[] data = (byte[]) list.get(point.y);
				data[point.x / 8] |= 0x80 >> (byte) (point.x % 8);
			}
			// Adds 1/ratio to an int, which truncates, so with ratio 0.5 it steps by 2 pixels and
			// with ratio 1 it steps by 1.
			i += 1.0f / ratio;
		}

		return list;
	}
	
	/**
	 * Clear the captured signature.
	 */
	public final void clear() {
		AppLogger.debug("MidavoPay", "Clearing canvas.");
		// Clears to white, not to the background colour used in onSizeChanged.
		canvas.drawColor(Color.WHITE);
		drawSignatureLine();
		invalidate();
	}

	/**
	 * Save the signature to a PNG file.
	 */
	public final void saveToFile(String fName) {
		try {
			getContext().deleteFile(fName);
			
			FileOutputStream fos = getContext().openFileOutput(fName, Context.MODE_PRIVATE);
			// The file holds a half-size copy, so 768 by 400 is saved as 384 by 200.
			Bitmap squish = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() / 2, bitmap.getHeight() / 2, false);
			squish.compress(Bitmap.CompressFormat.PNG, 90, fos);
			fos.flush();
			fos.close();
			
			AppLogger.debug("MidavoPay", "Saved signature to: " + fName);
		} catch (FileNotFoundException fnfe) {
			AppLogger.debug("MidavoPay", "Unable to save signature. " + fnfe.getMessage());
		} catch (IOException ioe) {
			AppLogger.debug("MidavoPay", "Unable to save signature. " + ioe.getMessage());
		}
	}
	
	/**
	 * Save the captured signature as PNG bytes in the object cache so it can be
	 * reused for a receipt.
	 */
	public final void saveToPreferences() {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		Bitmap squish = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() / 2, bitmap.getHeight() / 2, false);
		squish.compress(Bitmap.CompressFormat.PNG, 90, bos);
		
		try {
			bos.flush();
			byte[] bytes = bos.toByteArray();
			bos.close();
			
			// Stored under a fixed key, so each new signature replaces the one before.
			ObjectCache.getInstance().put("CAPTURED_SIGNATURE_IMAGE_BYTES", bytes);
		} catch(IOException ioe) {
			AppLogger.debug("MidavoPay", "Unable to save signature. " + ioe.getMessage());
		}
	}
	
	/**
	 * Draw the current signature on the canvas.
	 */
	@Override
	protected void onDraw(Canvas c) {
		// Nothing is drawn until onSizeChanged has made the bitmap and bounds.
		if (bitmap == null || bounds == null) {
			return;
		}

		// The clip rounds the corners to match the border drawn below.
		c.clipPath(clipPath);
		c.drawBitmap(bitmap, 0, 0, bitmapPaint);

		// Paint the stroke line which the user moves
		c.drawPath(strokePath, strokePaint);

		// Draw the border
		c.drawRoundRect(bounds, 10.0f, 10.0f, borderPaint);
	}

	/**
	 * Allocate a new capture bitmap and canvas for the new size.
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// RGB_565 is the 16-bit layout that getBitmapRows reads back as shorts.
		this.bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
		this.canvas = new Canvas(bitmap);
		RectF bounds = new RectF();
		bounds.set(0, 0, w, h);
		this.bounds = bounds;
		this.clipPath = new Path();
		this.clipPath.addRoundRect(bounds, 10.0f, 10.0f, Path.Direction.CW);
		canvas.drawColor(backgroundColor);
		drawSignatureLine();
	}

	/**
	 * Capture touch within the display area and record the strokes.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			strokePath.reset();
			strokePath.moveTo(x, y);
			lastX = x;
			lastY = y;
			invalidate();
			break;

		case MotionEvent.ACTION_MOVE:
			float dx = Math.abs(x - lastX);
			float dy = Math.abs(y - lastY);
			// Moves under one pixel are skipped so the path does not fill with tiny segments.
			if (dx >= 1f || dy >= 1f) {
				// Curves through the midpoint with the last point as control, which smooths the
				// stroke.
				strokePath.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
				lastX = x;
				lastY = y;
			}
			invalidate();
			break;

		case MotionEvent.ACTION_UP:
			strokePath.lineTo(lastX, lastY);
			// Strokes are only written into the bitmap on lift; until then onDraw shows them from
			// strokePath.
			canvas.drawPath(strokePath, strokePaint);
			strokePath.reset();
			invalidate();
			break;
		}

		return true;
	}
}
