package com.torritro.torritro;

import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;
import java.net.BindException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import android.os.Looper;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

import com.torritro.torritro.activities.MainActivity;
import com.torritro.torritro.widget.WidgetDbHelper;

/**
 * What the tests share: the backend stand-in, fresh singletons for each test (Robolectric keeps
 * static fields between tests), the app's start, and waiting while its background work runs.
 */
public class TestApp {

	public static void startBackend() {
		// frames come with the looper's clock, so endless animations (the menu's peeks) can run
		ShadowChoreographer.setPaused(true);
		try {
			stubs.server.Backend.start();
		} catch (BindException e) {
			// already serving, started from another test sandbox
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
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
