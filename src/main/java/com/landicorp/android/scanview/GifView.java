/*
 * Loops a GIF decoded from a raw resource, drawn centred. onDraw sets the movie time from elapsed
 * uptime and then calls invalidate, so the view keeps redrawing.
 */
package com.landicorp.android.scanview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

/**
 * 动图: plays a GIF from the raw resources, over and over (shown instead of the preview).
 */
public class GifView extends View {
	private Movie movie;
	private long movieStart;

	public GifView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setMovieResource(int rawId) {
		movie = Movie.decodeStream(getResources().openRawResource(rawId));
		movieStart = SystemClock.uptimeMillis();
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (movie == null) {
			return;
		}
		// A zero duration would make the modulo fail, so 1000 ms is used instead. With 2500 ms
		// elapsed in a 1000 ms movie, time 500 is shown.
		int duration = movie.duration() > 0 ? movie.duration() : 1000;
		movie.setTime((int) ((SystemClock.uptimeMillis() - movieStart) % duration));
		movie.draw(canvas, (getWidth() - movie.width()) / 2f, (getHeight() - movie.height()) / 2f);
		invalidate();
	}
}
