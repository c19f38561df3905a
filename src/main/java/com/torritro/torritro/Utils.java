/*
 * Static helpers for the app: network state, turning channel times into instants, pixel sizes of
 * drawables, dp conversion, launching YouTube and share intents, and hiding the keyboard.
 */
package com.torritro.torritro;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.inputmethod.InputMethodManager;

import com.google.android.youtube.player.YouTubeApiServiceUtil;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.torritro.torritro.activities.YoutubeActivity;

public class Utils {

	public static boolean isOnline(Context context) {
		NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		// getActiveNetworkInfo gives null when no network is active, which counts as offline.
		return info != null && info.isConnected();
	}

	/**
	 * Reads a "yyyy-MM-dd HH:mm" time of the channel (Rome time, as WidgetDbHelper reads it)
	 * and gives its instant in milliseconds; 0 when the text does not parse.
	 */
	public static long localDateToGMTTimestamp(String date) {
		// A new formatter is made on each call, since SimpleDateFormat is not thread-safe.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
		// The text carries no zone, so it is read as Rome time: 20:30 in winter (UTC+1) gives the
		// instant of 19:30 UTC.
		format.setTimeZone(TimeZone.getTimeZone("Europe/Rome"));
		try {
			return format.parse(date).getTime();
		} catch (ParseException e) {
			e.printStackTrace();
			// Callers get the epoch for text that does not parse. A null date throws instead,
			// because only ParseException is caught.
			return 0;
		}
	}

	/**
	 * Size in pixels of a drawable resource when drawn at the given density (dpi).
	 */
	public static Point getRequestedSize(Resources res, int resId, int density) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// With inJustDecodeBounds no bitmap is made. With inScaled false, outWidth and outHeight
		// are the file's own pixels, and inDensity gives the density of the resource's folder.
		options.inScaled = false;
		BitmapFactory.decodeResource(res, resId, options);
		// For example, a 96x48 image from a 320 dpi folder asked for at 480 gives a scale of 1.5
		// and a size of 144x72. When no density is read, 160 is the base.
		float scale = (float) density / (options.inDensity > 0 ? options.inDensity : DisplayMetrics.DENSITY_DEFAULT);
		return new Point(Math.round(options.outWidth * scale), Math.round(options.outHeight * scale));
	}

	public static void remGListener(View view, OnGlobalLayoutListener listener) {
		view.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
	}

	public static float dp2px(float dp, Context context) {
		// At a display density of 3.0, 16 dp gives 48 px.
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
	}

	public static boolean isCallable(Intent intent, Context context) {
		// MATCH_DEFAULT_ONLY keeps only the activities that startActivity could pick for this
		// intent.
		return !context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
	}

	/**
	 * Plays in the app's player when the YouTube API service is there, else through a
	 * vnd.youtube intent, else the watch page in a browser.
	 */
	public static void playYoutubeVideo(Activity activity, String videoId) {
		Intent intent;
		// Any result other than SUCCESS, such as a missing or outdated service, takes the intent
		// route.
		if (YouTubeApiServiceUtil.isYouTubeApiServiceAvailable(activity) == YouTubeInitializationResult.SUCCESS) {
			intent = new Intent(activity, YoutubeActivity.class);
			intent.putExtra("target", videoId);
		} else {
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + videoId));
			intent.putExtra("VIDEO_ID", videoId);
			if (!isCallable(intent, activity))
				intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/watch?v=" + videoId));
		}
		activity.startActivity(intent);
	}

	public static void shareText(Context context, String text) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, text);
		context.startActivity(Intent.createChooser(intent, null));
	}

	public static void closeKeyboard(Activity activity) {
		View focus = activity.getCurrentFocus();
		// Without a focused view there is no window token, so the keyboard is left alone.
		if (focus != null)
			((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(focus.getWindowToken(), 0);
	}
}
