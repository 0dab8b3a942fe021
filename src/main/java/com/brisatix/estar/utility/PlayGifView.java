package com.brisatix.estar.utility;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.Build;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;

/**
 * View to display gif animation.
 */
public class PlayGifView extends View
{
	private int resourceId;
	private Movie movie;

	private long startTime = 0;
	private int frameTime = 0;

	@SuppressLint("NewApi")
	public PlayGifView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// setLayerType only exists from API 11. The software layer lets Movie frames draw in
		// hardware-accelerated windows.
		if (Build.VERSION.SDK_INT>=11) {
			setLayerType(LAYER_TYPE_SOFTWARE, null);
		}
	}

	/**
	 * Calculate next frame to display.
	 */
	private void updateFrame() {
		long currentTime = SystemClock.uptimeMillis();

		// A startTime of 0 means not started, so the first drawn frame fixes the animation start.
		if(startTime == 0) startTime = currentTime;

		int gifDuration = movie.duration();
		// A zero duration would make the modulo below divide by zero, so 1000 ms is used instead.
		if(gifDuration == 0) gifDuration = 1000;

		// Wraps elapsed time into one loop, e.g. 2500 ms elapsed with a 1000 ms duration gives
		// frame time 500.
		frameTime = (int)((currentTime - startTime) % gifDuration);
	}

	/**
	 * Display the next frame of the gif.
	 *
	 * @param canvas the canvas on which to draw the frame.
	 */
	private void drawFrame(Canvas canvas) {
		movie.setTime(frameTime);
		movie.draw(canvas, 0.0f, 0.0f);
	}

	/**
	 * Display the next frame of the gif.
	 *
	 * @param canvas the canvas on which to draw the frame.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		if(movie != null) {
			updateFrame();
			drawFrame(canvas);

			// Schedules the next onDraw, so the animation keeps running for as long as a movie is
			// set.
			invalidate();
		}
	}

	/**
	 * Sets the width and height of the view.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if(movie != null) {
			int movieWidth = movie.width();
			int movieHeight = movie.height();

			// The view takes the gif's own size and ignores the measure specs.
			setMeasuredDimension(movieWidth, movieHeight);
		} else {
			setMeasuredDimension(getSuggestedMinimumWidth(), getSuggestedMinimumHeight());
		}
	}

	/**
	 * Sets the image for the view.
	 *
	 * @param resId the resource id of the gif.
	 */
	public void setImageResource(int resId) {
		this.resourceId = resId;
		// Replaces any previous movie; requestLayout makes onMeasure pick up the new size.
		try (InputStream stream = getResources().openRawResource(resourceId)) {
			movie = Movie.decodeStream(stream);
		} catch (IOException e) {
			// the movie is decoded by then
		}
		requestLayout();
	}
}
