package com.torritro.torritro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Scanner;
import java.util.TimeZone;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import com.torritro.torritro.activities.MainActivity;
import com.torritro.torritro.fragments.GuideFragment;
import com.torritro.torritro.objects.DayGuideObject.GuideObject;

/** The guide on a phone after boot, against the backend stand-in; the device is in Italy. */
@RunWith(RobolectricTestRunner.class)
public class GuideTest {

	private static final ZoneId ROME = ZoneId.of("Europe/Rome");
	private TimeZone deviceZone;
	private ActivityController<MainActivity> controller;
	private MainActivity activity;

	@Before
	public void italy() {
		deviceZone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone(ROME));
	}

	@After
	public void restore() {
		TimeZone.setDefault(deviceZone);
	}

	/** The guide day of picker entry i: six hours back, as the app counts days. */
	private static LocalDate day(int i) {
		return ZonedDateTime.now(ROME).minusHours(6).plusDays(i).toLocalDate();
	}

	/** hasGuideForDay of a day: 0 absent, 1 without the user's flags, 2 with them. */
	private static int cached(LocalDate d) {
		DbHelper dbh = DbHelper.getInstance(RuntimeEnvironment.getApplication());
		dbh.open();
		int r = dbh.hasGuideForDay(d.getDayOfMonth(), d.getMonthValue(), d.getYear());
		dbh.close();
		return r;
	}

	private GuideFragment guide() {
		android.app.Fragment f = activity.getFragmentManager().findFragmentById(R.id.main_shell_frag);
		return f instanceof GuideFragment ? (GuideFragment) f : null;
	}

	private ListView list() {
		return (ListView) guide().getView().findViewById(R.id.guide_list);
	}

	private GuideObject show(int position) {
		return (GuideObject) list().getItemAtPosition(list().getHeaderViewsCount() + position);
	}

	private int shows() {
		return list().getCount() - list().getHeaderViewsCount();
	}

	/** The first show with (or without) an info page. */
	private int firstWithPage(boolean page) {
		for (int i = 0; i < shows(); i++)
			if (show(i).link.isEmpty() != page)
				return i;
		throw new AssertionError("no such show");
	}

	/** The row on screen for a show, after a layout pass. */
	private View row(int position) {
		ListView l = list();
		l.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
		l.layout(0, 0, 1080, 20000);
		return l.getChildAt(l.getHeaderViewsCount() + position - l.getFirstVisiblePosition());
	}

	private void waitForShows(boolean header) {
		TestApp.waitFor(() -> guide() != null && guide().getView() != null && list().getAdapter() != null
				&& (list().getHeaderViewsCount() == 1) == header && shows() > 0);
	}

	/** Opens Guide from the menu, as a user does, and waits for today's shows. */
	private void openGuide() {
		activity.findViewById(R.id.main_menu_container_guide).performClick();
		waitForShows(true);
	}

	private void pick(int i) {
		((ViewGroup) guide().getView().findViewById(R.id.guide_daypicker)).getChildAt(i).performClick();
		waitForShows(i == 0);
	}

	private void click(int position, int option, int toast) {
		row(position).findViewById(option).performClick();
		assertEquals(activity.getString(toast), ShadowToast.getTextOfLatestToast());
	}

	/** A day's shows as the backend sends them. */
	private static JSONArray served(LocalDate d) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("https://www.tvchannel.example/mobile/tvguide/get").openConnection();
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(("date=" + d.getYear() + "-" + d.getMonthValue() + "-" + d.getDayOfMonth()).getBytes(StandardCharsets.UTF_8));
		}
		return new JSONArray(new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next());
	}

	private static long millis(String romeTime) {
		return LocalDateTime.parse(romeTime, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")).atZone(ROME).toInstant().toEpochMilli();
	}

	@Test
	public void guideJob() throws Exception {
		// a day left from an older week, which the boot's week job drops
		TestApp.startBackend();
		LocalDate stale = day(-3);
		DbHelper old = DbHelper.getInstance(RuntimeEnvironment.getApplication());
		old.openWrite();
		old.addDayToGuide(served(stale), stale.toString());
		old.close();
		assertEquals(1, cached(stale));

		controller = TestApp.boot();
		activity = controller.get();
		for (int i = 0; i < 7; i++)
			assertEquals("day " + i + " cached", 1, cached(day(i)));
		assertEquals(0, cached(stale));

		// today from the cache, under the live header, from the show on air on
		openGuide();
		assertEquals(Charon.getInstance().p3_start, show(0).start);
		assertEquals(Charon.getInstance().p3_title, show(0).title);

		// another day from the picker: all its shows, in order
		pick(2);
		JSONArray served = served(day(2));
		assertEquals(served.length(), shows());
		for (int i = 0; i < served.length(); i++) {
			assertEquals(served.getJSONObject(i).getString("title"), show(i).title);
			assertEquals(millis(served.getJSONObject(i).getString("start")), show(i).start);
		}

		// a row opens its options; without a user they ask for one, without a page there is none
		int page = firstWithPage(true);
		row(page).performClick();
		assertEquals(View.VISIBLE, row(page).findViewById(R.id.item_guide_guide_remind).getVisibility());
		assertEquals(View.VISIBLE, row(page).findViewById(R.id.item_guide_guide_invite).getVisibility());
		click(page, R.id.item_guide_guide_remind, R.string.common_noauth);
		click(page, R.id.item_guide_guide_like, R.string.common_noauth);
		click(firstWithPage(false), R.id.item_guide_guide_remind, R.string.guide_nooption);

		// a link to a day preselects it
		controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("torritro://guida/" + day(3).format(DateTimeFormatter.BASIC_ISO_DATE)))
				.addCategory(Intent.CATEGORY_BROWSABLE));
		TestApp.waitFor(() -> guide() != null && guide().getView() != null
				&& ((ViewGroup) guide().getView().findViewById(R.id.guide_daypicker)).getChildAt(3).isSelected());
		waitForShows(false);
		assertEquals(millis(served(day(3)).getJSONObject(0).getString("start")), show(0).start);
	}

	@Test
	public void userFlagsSetShownAndClearedByLogout() throws Exception {
		controller = TestApp.boot();
		activity = controller.get();
		TestApp.webLogin(activity, "Grace", "grace.guide@example.org");
		openGuide();
		pick(1);
		// logged in, a day is asked of the server again, with the user's flags
		TestApp.waitFor(() -> cached(day(1)) == 2);

		int pos = firstWithPage(true);
		int objectId = show(pos).object_id;
		row(pos).performClick();
		row(pos).findViewById(R.id.item_guide_guide_like).performClick();
		TestApp.waitFor(() -> show(pos).liked == 1);
		row(pos).findViewById(R.id.item_guide_guide_remind).performClick();
		TestApp.waitFor(() -> show(pos).remind == 1);
		assertTrue(row(pos).findViewById(R.id.item_guide_guide_like).isSelected());
		assertTrue(row(pos).findViewById(R.id.item_guide_guide_remind).isSelected());

		// a reload of the day from the cache keeps them, and every show of that programme is liked
		pick(2);
		pick(1);
		assertTrue(row(pos).findViewById(R.id.item_guide_guide_like).isSelected());
		assertTrue(row(pos).findViewById(R.id.item_guide_guide_remind).isSelected());
		for (int i = 0; i < shows(); i++)
			assertEquals(show(i).object_id == objectId ? 1 : 0, show(i).liked);

		// logout (the profile's button runs this) drops the user's flags: the day reads 1 again
		Charon.getInstance().disconnect();
		TestApp.waitFor(() -> !Charon.getInstance().isLogged());
		assertEquals(1, cached(day(1)));
		DbHelper dbh = DbHelper.getInstance(activity);
		dbh.open();
		for (GuideObject g : dbh.getGuideObjectForDay(day(1).getDayOfMonth(), day(1).getMonthValue(), day(1).getYear()).shows)
			assertEquals(0, g.liked + g.remind);
		dbh.close();
	}
}
