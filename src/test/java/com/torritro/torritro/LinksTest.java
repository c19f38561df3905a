package com.torritro.torritro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import com.torritro.torritro.activities.MainActivity;
import com.torritro.torritro.fragments.ConnectFragment;
import com.torritro.torritro.fragments.GuideFragment;
import com.torritro.torritro.fragments.LiveFragment;
import com.torritro.torritro.fragments.VideoAreaFragment;
import com.torritro.torritro.fragments.VideoDashFragment;
import com.torritro.torritro.fragments.WebFragment;

/** Links and notifications (job 19) at start and on a new intent; the web page and the prelaunch page (job 18). */
@RunWith(RobolectricTestRunner.class)
public class LinksTest {

	private static final String PRELAUNCH = "https://www.tvchannel.example/mobile/prelaunch.html";

	@After
	public void noPrelaunch() {
		System.clearProperty("stubs.prelaunch");
	}

	@Test
	public void linksAndNotificationsOpenTheirScreens() {
		ActivityController<MainActivity> c = start(link("torritro://live"));
		MainActivity a = c.get();
		TestApp.waitFor(() -> a.currFrag() instanceof LiveFragment);

		// each Connect is left once its comments are in, which would reach the next screen otherwise
		Object comments = Charon.getInstance().p0_comments;
		c.newIntent(link("torritro://connect"));
		TestApp.waitFor(() -> a.currFrag() instanceof ConnectFragment && Charon.getInstance().p0_comments != comments);
		c.newIntent(link("torritro://guida"));
		TestApp.waitFor(() -> a.currFrag() instanceof GuideFragment);
		c.newIntent(link("torritro://video"));
		TestApp.waitFor(() -> a.currFrag() instanceof VideoDashFragment && !Charon.getInstance().p27_objects_areas.isEmpty());
		c.newIntent(link("torritro://video/12"));
		TestApp.waitFor(() -> a.currFrag() instanceof VideoAreaFragment);
		assertEquals(12, a.currFrag().getArguments().getInt("areaId"));
		c.newIntent(link("torritro://video/new"));
		TestApp.waitFor(() -> a.currFrag() instanceof VideoDashFragment);
		assertEquals(null, a.currFrag().getArguments());

		Object loaded = Charon.getInstance().p0_comments;
		c.newIntent(new Intent(a, MainActivity.class).putExtra("gcm_link", "connect").putExtra("gcm_id", 42));
		TestApp.waitFor(() -> a.currFrag() instanceof ConnectFragment && Charon.getInstance().p0_comments != loaded);
		assertEquals(42, a.currFrag().getArguments().getInt("gcm_id"));
		c.newIntent(new Intent(a, MainActivity.class).putExtra("gcm_link", "live"));
		TestApp.waitFor(() -> a.currFrag() instanceof LiveFragment);
		c.newIntent(link("torritro://guida"));
		TestApp.waitFor(() -> a.currFrag() instanceof GuideFragment);
		c.newIntent(new Intent(a, MainActivity.class).putExtra("fromGuideWidget", true));
		TestApp.waitFor(() -> a.currFrag() instanceof LiveFragment);
	}

	/**
	 * Live left for a screen still loading, then shown again by a link, the widget or a
	 * notification: the replies meant for that screen leave Live running, its shield down.
	 */
	@Test
	public void liveOverScreensStillLoading() {
		ActivityController<MainActivity> c = start(link("torritro://live"));
		MainActivity a = c.get();
		TestApp.waitFor(() -> a.findViewById(R.id.live_title) != null && !TestApp.shield(a));
		Object comments = Charon.getInstance().p0_comments;
		a.findViewById(R.id.live_button_connect).performClick();
		c.newIntent(link("torritro://live"));
		TestApp.waitFor(() -> Charon.getInstance().p0_comments != comments && a.currFrag() instanceof LiveFragment && !TestApp.shield(a));

		a.findViewById(R.id.live_shell_next).performClick();
		c.newIntent(new Intent(a, MainActivity.class).putExtra("fromGuideWidget", true));
		TestApp.waitFor(() -> a.findViewById(R.id.live_title) != null && !TestApp.shield(a));
		a.findViewById(R.id.live_button_invite).performClick();
		TestApp.waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
		assertFalse(TestApp.shield(a));

		a.findViewById(R.id.live_shell_next).performClick();
		TestApp.waitFor(() -> a.currFrag() instanceof GuideFragment);
		c.newIntent(new Intent(a, MainActivity.class).putExtra("gcm_link", "live"));
		TestApp.waitFor(() -> a.findViewById(R.id.live_title) != null);
	}

	/** An area's link at start, before the video index is loaded. */
	@Test
	public void areaLinkAtStart() {
		MainActivity a = start(link("torritro://video/12")).get();
		TestApp.waitFor(() -> a.currFrag() instanceof VideoAreaFragment && Charon.getInstance().p28_area != null);
		assertEquals(12, Charon.getInstance().p28_area.id);
	}

	/** A push message for Connect at start. */
	@Test
	public void extrasAtStart() {
		MainActivity a = start(new Intent(Intent.ACTION_MAIN).putExtra("gcm_link", "connect").putExtra("gcm_id", 5)).get();
		TestApp.waitFor(() -> a.currFrag() instanceof ConnectFragment && !Charon.getInstance().p0_comments.isEmpty());
		assertEquals(5, a.currFrag().getArguments().getInt("gcm_id"));
	}

	/** On a tablet a link from the home screen opens the section beside the sidebar, its tab marked. */
	@Test
	@Config(qualifiers = "xlarge-land")
	public void tabletLinkShowsSidebarWithItsTab() {
		ActivityController<MainActivity> c = start(new Intent(Intent.ACTION_MAIN));
		MainActivity a = c.get();
		// each Connect is left once its comments are in, which would reach the next screen otherwise
		Object comments = Charon.getInstance().p0_comments;
		c.newIntent(link("torritro://connect"));
		TestApp.waitFor(() -> a.currFrag() instanceof ConnectFragment && Charon.getInstance().p0_comments != comments);
		assertEquals(View.VISIBLE, a.findViewById(R.id.main_large_menu).getVisibility());
		assertTrue(a.findViewById(R.id.main_sidebar_button_connect).isSelected());
	}

	/** The server's prelaunch page shows after boot, browses back and forward, and closes. */
	@Test
	public void prelaunchPageShownInWebPage() {
		System.setProperty("stubs.prelaunch", PRELAUNCH);
		MainActivity a = start(new Intent(Intent.ACTION_MAIN)).get();
		TestApp.waitFor(() -> a.currFrag() instanceof WebFragment);
		WebView web = (WebView) a.findViewById(R.id.web_web);
		assertEquals(PRELAUNCH, shadowOf(web).getLastLoadedUrl());

		// A link in the page (the history is the browser's part), then back and forward.
		String tos = "https://www.tvchannel.example/mobile/legal/tos.html";
		shadowOf(web).pushEntryToHistory(PRELAUNCH);
		// The page loads the link itself, so the view is told not to load it a second time.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, tos));
		shadowOf(web).pushEntryToHistory(tos);
		assertEquals(tos, shadowOf(web).getLastLoadedUrl());
		a.findViewById(R.id.web_nav_button_prev).performClick();
		assertEquals(1, shadowOf(web).getGoBackInvocations());
		a.findViewById(R.id.web_nav_button_next).performClick();
		assertEquals(1, shadowOf(web).getGoForwardInvocations());

		a.findViewById(R.id.web_nav_button_close).performClick();
		TestApp.waitFor(() -> a.currFrag() == null);
	}

	private static Intent link(String uri) {
		return new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addCategory(Intent.CATEGORY_BROWSABLE);
	}

	/** Starts MainActivity with a launch intent against the backend stand-in; waits until the splash is gone. */
	private static ActivityController<MainActivity> start(Intent intent) {
		TestApp.startBackend();
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, intent).setup();
		TestApp.waitFor(() -> c.get().findViewById(R.id.main_shell_splash).getVisibility() == View.GONE);
		return c;
	}
}
