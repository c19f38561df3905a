package com.torritro.torritro.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.ProgressBar;

/**
 * Image holder that ImageFetcher loads into. It stacks an ImageView and a small waiting indicator,
 * which shows while a download runs and hides once an image is set.
 */
public class FetcherImageView extends FrameLayout {

	private ImageView image;
	private ProgressBar waiting;

	public FetcherImageView(Context context) {
		super(context);
		init(context, null);
	}

	public FetcherImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	private void init(Context context, AttributeSet attrs) {
		image = new ImageView(context);
		image.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(image);

		waiting = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
		waiting.setIndeterminate(true);
		waiting.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		waiting.setVisibility(View.GONE);
		addView(waiting);

		// The layouts may give the usual ImageView attributes; the array must stay sorted by id.
		if(attrs != null) {
			TypedArray a = context.obtainStyledAttributes(attrs, new int[] { android.R.attr.src, android.R.attr.scaleType });
			Drawable src = a.getDrawable(0);
			if(src != null) image.setImageDrawable(src);
			int scale = a.getInt(1, -1);
			if(scale >= 0 && scale < ScaleType.values().length) image.setScaleType(ScaleType.values()[scale]);
			a.recycle();
		}
	}

	public ImageView getImageView() {
		return image;
	}

	public Drawable getImageDrawable() {
		return image.getDrawable();
	}

	/**
	 * A bitmap drawable without a bitmap is ImageFetcher's placeholder for a download in flight, so
	 * it leaves the indicator as it is; anything else (an image, or null to clear) ends the wait.
	 */
	public void setImageDrawable(Drawable d) {
		image.setImageDrawable(d);
		if(!(d instanceof BitmapDrawable) || ((BitmapDrawable) d).getBitmap() != null) stopWaiting();
	}

	public void setImageResource(int resId) {
		image.setImageResource(resId);
		stopWaiting();
	}

	public ScaleType getScaleType() {
		return image.getScaleType();
	}

	public void setScaleType(ScaleType type) {
		image.setScaleType(type);
	}

	public void startWaiting() {
		waiting.setVisibility(View.VISIBLE);
	}

	public void stopWaiting() {
		waiting.setVisibility(View.GONE);
	}
}
