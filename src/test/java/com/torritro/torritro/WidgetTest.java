/*
 * Robolectric tests of the guide widget. Before each test, the provider is enabled, which creates
 * the widget database, and the guide day is set. update() then adds a widget, runs the
 * UpdateService that the provider started, and waits for a text. Expectations come from the
 * backend's guide answer or from a row written straight into the database. They are checked
 * against the shown titles, the HH:mm start times and the next scheduled alarm. Guide times are
 * "yyyy-MM-dd HH:mm" strings in Rome time, and millis() turns them into epoch milliseconds.
 */
package com.torritro.torritro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAppWidgetManager;

import com.torritro.torritro.widget.WidgetDbHelper;
import com.torritro.torritro.widget.WidgetGuideProvider;

/** The guide widget through its provider and UpdateService; the test does the launcher's part. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestApp.Launcher.class)
public class WidgetTest {

	private static final ZoneId ROME = ZoneId.of("Europe/Rome");
	/**
	 * JUnit makes a new instance for each test, so this field and the ones set in enable() start
	 * fresh every time.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	private ShadowAppWidgetManager widgets;
	private int widgetId;
	private LocalDate day;

	/** Enables the provider; adding the widget (below, per test) calls its onUpdate. */
	@Before
	public void enable() {
		TestApp.startBackend();
		new WidgetGuideProvider().onEnabled(app);
		// onDisabled is expected to delete this database again, as the first test checks.
		assertTrue(WidgetDbHelper.DBExists(app));
		widgets = shadowOf(AppWidgetManager.getInstance(app));
		// the guide day the widget asks for: Rome time, six hours back
		day = ZonedDateTime.now(ROME).minusHours(6).toLocalDate();
	}

	@After
	public void clearSettings() {
		// The property is cleared so that one test's off-air day cannot reach the next test.
		System.clearProperty("stubs.offair");
	}

	/** Adds the widget, runs the UpdateService its onUpdate started, waits for the text (any, when null). */
	private View update(int textId, String expected) {
		// Adding the widget calls the provider's onUpdate, which is expected to start the
		// UpdateService checked below.
		widgetId = widgets.createWidget(WidgetGuideProvider.class, R.layout.widget_guide_default);
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(WidgetGuideProvider.UpdateService.class.getName(), started.getComponent().getClassName());
		Robolectric.buildService(WidgetGuideProvider.UpdateService.class, started).create().startCommand(0, 1);
		// The text view can be missing while the other layout is shown, hence the null check. A
		// null expected value accepts any non-empty text.
		TestApp.waitFor(() -> {
			TextView t = (TextView) widgets.getViewFor(widgetId).findViewById(textId);
			return t != null && (expected == null ? t.getText().length() > 0 : expected.equals(t.getText().toString()));
		});
		// The view is read again after the wait, so the caller gets the layout as it now stands.
		return widgets.getViewFor(widgetId);
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	@Test
	public void updateShowsOnAirAndNextTwo() throws Exception {
		// the day's shows not yet over, as the backend sends them for the widget's date form
		HttpURLConnection c = (HttpURLConnection) new URL("http://www.tvguide.example/mobile/tvguide/get").openConnection();
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			// Day and month are sent without leading zeros, joined by dashes.
			out.write(("date=" + day.getDayOfMonth() + "-" + day.getMonthValue() + "-" + day.getYear()).getBytes(StandardCharsets.UTF_8));
		}
		// The \A delimiter makes the whole body a single token.
		JSONArray shows = new JSONArray(new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next());
		// Shows not yet over are kept in response order; the first is taken to be on air.
		List<JSONObject> ahead = new ArrayList<JSONObject>();
		for (int i = 0; i < shows.length(); i++)
			if (millis(shows.getJSONObject(i).getString("end")) > System.currentTimeMillis())
				ahead.add(shows.getJSONObject(i));

		View v = update(R.id.widget_guide_text_live_title, null);
		assertEquals(ahead.get(0).getString("title"), text(v, R.id.widget_guide_text_live_title));
		int[][] rows = { { R.id.widget_guide_text_title_2, R.id.widget_guide_text_time_2 }, { R.id.widget_guide_text_title_3, R.id.widget_guide_text_time_3 } };
		for (int i = 1; i <= 2; i++) {
			// Row i appears only when more than i shows are left; otherwise both its title and its
			// time must be empty.
			boolean shown = i < ahead.size();
			// Starts are parsed as Rome time but shown in the device zone. On a device in UTC, a
			// winter start at 20:30 in Rome shows as 19:30.
			String hhmm = shown ? DateTimeFormatter.ofPattern("HH:mm").format(Instant.ofEpochMilli(millis(ahead.get(i).getString("start"))).atZone(ZoneId.systemDefault())) : "";
			assertEquals(shown ? ahead.get(i).getString("title") : "", text(v, rows[i - 1][0]));
			assertEquals(hhmm, text(v, rows[i - 1][1]));
		}
		// the next refresh comes when the next show starts, or when the day's last show ends
		AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		// With only one show left, ending at 23:00, the alarm is due at 23:00 Rome time.
		assertEquals(millis(ahead.size() > 1 ? ahead.get(1).getString("start") : ahead.get(0).getString("end")), shadowOf(am).peekNextScheduledAlarm().triggerAtTime);

		// a tap opens the app on live
		v.performClick();
		Intent tap = shadowOf(app).getNextStartedActivity();
		assertEquals("com.torritro.torritro.activities.MainActivity", tap.getComponent().getClassName());
		assertTrue(tap.getBooleanExtra("fromGuideWidget", false));

		new WidgetGuideProvider().onDisabled(app);
		assertFalse(WidgetDbHelper.DBExists(app));
	}

	@Test
	public void onlyTheShowOnAirLeftIsShown() throws Exception {
		// the day as an earlier update stored it, down to its last show, on air now
		ZonedDateTime now = ZonedDateTime.now(ROME);
		DateTimeFormatter stamp = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
		// The stored show started an hour ago and ends in an hour, so it is on air now.
		String end = now.plusHours(1).format(stamp);
		WidgetDbHelper dbh = WidgetDbHelper.getInstance(app);
		dbh.openWrite();
		// The row is keyed by the same day that enable() computed, so the update finds it.
		dbh.addGuideValue(day.toString(), now.minusHours(1).format(stamp), end, "Night Owls", "", "");
		dbh.close();
		// Waiting for this exact title shows that the widget used the stored row.
		View v = update(R.id.widget_guide_text_live_title, "Night Owls");
		assertEquals("", text(v, R.id.widget_guide_text_title_2));
		AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		assertEquals(millis(end), shadowOf(am).peekNextScheduledAlarm().triggerAtTime);
	}

	@Test
	public void offlineShowsNoConnection() {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, the update is expected to show the no-connection text.
		shadowOf(cm).setActiveNetworkInfo(null);
		update(R.id.widget_default_text, app.getString(R.string.widget_guide_noconn));
	}

	@Test
	public void dayWithoutShowsShowsError() {
		// With this day named in stubs.offair, the update is expected to end in the error text.
		System.setProperty("stubs.offair", day.toString());
		update(R.id.widget_default_text, app.getString(R.string.widget_guide_error));
	}

	private static long millis(String romeTime) {
		// Rome's zone rules decide the UTC offset, so summer and winter times convert correctly.
		return LocalDateTime.parse(romeTime, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")).atZone(ROME).toInstant().toEpochMilli();
	}
}
