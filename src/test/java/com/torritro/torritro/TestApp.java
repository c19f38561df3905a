package com.torritro.torritro;

import static org.robolectric.Shadows.shadowOf;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.RemoteViews;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowChoreographer;

import com.torritro.torritro.activities.MainActivity;
import com.torritro.torritro.widget.WidgetDbHelper;

/**
 * What the tests share: the backend stand-in, fresh singletons for each test (Robolectric keeps
 * static fields between tests), the app's start, and waiting while its background work runs.
 */
public class TestApp {

	/**
	 * The launcher's part for the guide widget (@Config(shadows = TestApp.Launcher.class)): an
	 * update for the provider reaches every widget bound to it, which Robolectric's shadow leaves out.
	 */
	@Implements(AppWidgetManager.class)
	public static class Launcher extends ShadowAppWidgetManager {
		@Implementation
		protected void updateAppWidget(ComponentName provider, RemoteViews views) {
			updateAppWidget(getAppWidgetIds(provider), views);
		}
	}

	public static void startBackend() {
		// frames come with the looper's clock, so endless animations (the menu's peeks) can run
		ShadowChoreographer.setPaused(true);
		try {
			stubs.server.Backend.start();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		// a request of the last test still running reports to nobody
		Charon.getInstance().setOnProcessCompleteListener(null);
		Charon.getInstance().setVolatileListener(null);
		for (Class<?> c : new Class<?>[] { Charon.class, ImageFetcher.class, DbHelper.class, WidgetDbHelper.class })
			for (Field f : c.getDeclaredFields())
				if (java.lang.reflect.Modifier.isStatic(f.getModifiers()) && f.getType() == c) {
					try {
						f.setAccessible(true);
						f.set(null, null);
					} catch (IllegalAccessException e) {
						throw new RuntimeException(e);
					}
				}
	}

	/** Starts MainActivity against the backend stand-in and waits until the splash is gone. */
	public static ActivityController<MainActivity> boot() {
		startBackend();
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		final MainActivity activity = controller.get();
		waitFor(() -> activity.findViewById(R.id.main_shell_splash).getVisibility() == View.GONE);
		return controller;
	}

	/**
	 * The web login from the user bar, doing the browser's part of LoginFragment2's WebView: the
	 * gateway page with the app's signed header, the form posted, the redirect handed back.
	 */
	public static void webLogin(MainActivity activity, String name, String email) throws Exception {
		activity.findViewById(R.id.main_userbar).performClick();
		waitFor(() -> activity.findViewById(R.id.login_web) != null);
		WebView web = (WebView) activity.findViewById(R.id.login_web);
		HttpURLConnection c = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
		for (Map.Entry<String, String> header : shadowOf(web).getLastAdditionalHttpHeaders().entrySet())
			c.setRequestProperty(header.getKey(), header.getValue());
		Matcher ticket = Pattern.compile("name=\"ticket\" value=\"([^\"]+)\"").matcher(new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next());
		if (!ticket.find())
			throw new AssertionError("no gateway form");
		c = (HttpURLConnection) new URL("https://www.fashionchannel.example/mobile/gateway/gateway.php").openConnection();
		c.setInstanceFollowRedirects(false);
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(("ticket=" + ticket.group(1) + "&name=" + URLEncoder.encode(name, "UTF-8") + "&email=" + URLEncoder.encode(email, "UTF-8")).getBytes(StandardCharsets.UTF_8));
		}
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, c.getHeaderField("Location"));
		waitFor(() -> Charon.getInstance().isLogged());
	}

	/** The progress shield is up. */
	public static boolean shield(MainActivity activity) {
		return activity.findViewById(R.id.main_shield).getVisibility() == View.VISIBLE;
	}

	/**
	 * Runs the main looper, its clock 100 ms a step, until the condition holds; fails after about
	 * 30 s of real time (the tests' own clock is Robolectric's, so steps are counted).
	 */
	public static void waitFor(BooleanSupplier condition) {
		for (int step = 0; !condition.getAsBoolean(); step++) {
			if (step > 1500)
				throw new AssertionError("timed out waiting");
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}
}
