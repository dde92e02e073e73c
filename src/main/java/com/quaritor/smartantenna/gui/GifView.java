/*
 * Custom view that plays an animated GIF from the raw resource named by its src attribute. The
 * resource is decoded once into a Movie in the constructor. Each draw derives the playback
 * position from uptime since the first draw and then invalidates itself, so frames keep coming
 * while the view is shown.
 */
package com.quaritor.smartantenna.gui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import com.quaritor.smartantenna.R;

import java.io.IOException;
import java.io.InputStream;

public class GifView extends View {

	private Movie movie;
	private long moviestart;

	public GifView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.GifView);
		if (!attributes.hasValue(R.styleable.GifView_src)) {
			// A layout that omits src fails at inflation.
			throw new RuntimeException("src must be defined");
		}
		int srcResId = attributes.getResourceId(R.styleable.GifView_src, 0);
		InputStream inputStream = context.getResources().openRawResource(srcResId);
		movie = Movie.decodeStream(inputStream);
		try {
			inputStream.close();
		} catch (IOException ignored) {
		}
	
		// TypedArray is a shared pooled object and must be recycled after use.
		attributes.recycle();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(Color.TRANSPARENT);
		super.onDraw(canvas);
		long now = SystemClock.uptimeMillis();

		// Zero marks "not started yet"; the first draw's uptime becomes the reference point.
		if (moviestart == 0) { // first time
			moviestart = now;
		}

		// Elapsed time wraps at the movie length: with a 1200 ms movie, 2500 ms elapsed plays
		// frame time 100. A single-frame movie, of length 0, stays at time 0.
		final int relTime = (int)((now - moviestart) % Math.max(movie.duration(), 1));
		movie.setTime(relTime);
		// The frame is drawn offset 10 px from the view's left and top edges.
		movie.draw(canvas, 10, 10);
		// Requests another draw at once, which drives the animation loop.
		invalidate();

	}
}
