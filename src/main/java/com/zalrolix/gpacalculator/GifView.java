/*
 * Draws an animated GIF, decoded with android.graphics.Movie from a raw resource, stretched to
 * fill the view. When no movie is loaded it falls back to normal image drawing. The movie comes
 * either from an android:src attribute naming a raw resource or from setGIFResource. Each draw
 * computes the playback time from the first draw and calls invalidate, so the view redraws
 * continuously while a movie is set.
 */
package com.zalrolix.gpacalculator;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import java.io.IOException;
import java.io.InputStream;

public class GifView extends AppCompatImageView {
    private Movie gifMovie;
    private int movieWidth, movieHeight;
    private long movieStart;
    private boolean loop;

    public GifView(Context context) {
        this(context, null);
    }

    public GifView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GifView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        String namespace = "http://schemas.android.com/apk/res/android";
        // The id is read from the raw attribute set so its resource type can be checked below; 0
        // means no src was given.
        int srcId = attrs != null ? attrs.getAttributeResourceValue(namespace, "src", 0) : 0;

        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.GifView);
        loop = ta.getBoolean(R.styleable.GifView_loop, true);
        ta.recycle();

        // Only raw resources are decoded as animated GIFs
        if (srcId > 0) {
            if (getResources().getResourceTypeName(srcId).equals("raw"))
                setGIFResource(srcId);
        }
    }

    public void setGIFResource(int resId) {
        InputStream stream = getResources().openRawResource(resId);
        gifMovie = Movie.decodeStream(stream);
        try {
            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Width and height are cached here for the scale factors computed on every draw.
        movieWidth = gifMovie.width();
        movieHeight = gifMovie.height();
    }

    public void setLoop(boolean loop) {
        this.loop = loop;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (gifMovie != null) {
            long now = SystemClock.uptimeMillis();

            if (movieStart == 0)
                movieStart = now;

            // Each axis is scaled separately, so the GIF is stretched without keeping its aspect
            // ratio; a 100x50 movie in a 300x300 view scales by 3 horizontally and 6 vertically.
            float scaleX = (float) getWidth() / movieWidth;
            float scaleY = (float) getHeight() / movieHeight;
            canvas.scale(scaleX, scaleY);

            int duration = gifMovie.duration();
            // A zero duration is replaced by 1000 ms so the modulo below never divides by zero.
            if (duration == 0)
                duration = 1000;

            int relTime;
            // With looping, elapsed time wraps: 2500 ms on a 1000 ms movie plays position 500.
            // Without looping the time keeps growing past the duration, and 2500 is passed
            // unchanged.
            if (loop)
                relTime = (int) ((now - movieStart) % duration);
            else
                relTime = (int) (now - movieStart);

            gifMovie.setTime(relTime);
            gifMovie.draw(canvas, 0, 0);
            invalidate();
        } else
            super.onDraw(canvas);
    }
}
