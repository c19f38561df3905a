package com.torritro.torritro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;

import android.app.Fragment;
import android.content.Intent;
import android.graphics.Color;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;


import com.torritro.torritro.activities.MainActivity;
import com.torritro.torritro.activities.YoutubeActivity;
import com.torritro.torritro.fragments.VideoAdFragment;
import com.torritro.torritro.fragments.VideoAreaFragment;
import com.torritro.torritro.fragments.VideoDashFragment;
import com.torritro.torritro.fragments.VideoItemsFragment;
import com.torritro.torritro.fragments.VideoListFragment;
import com.torritro.torritro.fragments.YoutubeFragment;
import com.torritro.torritro.objects.VideoAreaObject.VideoObject;
import com.torritro.torritro.views.HorizontalListView;

/** The video screens (dash, areas, ad, YouTube player, groups) against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class VideoTest {

	/**
	 * The fragment now in the shell container, or null when there is none; callers fetch it again
	 * after each navigation, since a reference held across a screen change would point at the old
	 * screen.
	 */
	private static Fragment frag(MainActivity a) {
		return a.getFragmentManager().findFragmentById(R.id.main_shell_frag);
	}

	/**
	 * Depth-first search that checks v itself before its children and returns the first match. A
	 * null v gives null, because neither isInstance nor instanceof matches null, so
	 * frag(a).getView() can be passed in before the view exists.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends View> T find(View v, Class<T> type) {
		if (type.isInstance(v))
			return (T) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T found = find(((ViewGroup) v).getChildAt(i), type);
				if (found != null)
					return found;
			}
		return null;
	}

	/** The dash from the menu's video row, once its spotlight and tiles are in. */
	private static ViewPager openDash(MainActivity a) {
		a.findViewById(R.id.main_menu_container_video).performClick();
		// Page views are looked up with their position as tag, so tag 0 in the pager means the
		// first spotlight page is built and play(pager, 0) has a view to click.
		TestApp.waitFor(() -> frag(a) instanceof VideoDashFragment && find(frag(a).getView(), ViewPager.class) != null
				&& find(frag(a).getView(), ViewPager.class).findViewWithTag(0) != null);
		return find(frag(a).getView(), ViewPager.class);
	}

	private static void play(ViewPager pager, int page) {
		// The page must already be instantiated: findViewWithTag returns null for a page the pager
		// has not built, which is why callers wait for the tag before playing another page.
		pager.findViewWithTag(page).findViewById(R.id.item_video_dash_spotlight_play).performClick();
	}

	/** Job 13 on a phone: a bullet per spotlight page, area tiles two a row with their unseen counts, a spotlight plays. */
	@Test
	public void videoDash() {
		MainActivity a = TestApp.boot().get();
		ViewPager pager = openDash(a);
		// The bullet row is the pager's sibling at index 1; one bullet per spotlight, so three
		// spotlights give three bullets.
		LinearLayout bullets = (LinearLayout) ((ViewGroup) pager.getParent()).getChildAt(1);
		assertEquals(3, bullets.getChildCount());
		assertTrue(bullets.getChildAt(0).isSelected());
		pager.setCurrentItem(2);
		TestApp.waitFor(() -> bullets.getChildAt(2).isSelected());
		assertTrue(!bullets.getChildAt(0).isSelected());

		ListView list = (ListView) frag(a).getView().findViewById(R.id.video_dash_list);
		// getWrappedAdapter leaves out the list header, so 2 counts tile rows only; child 0 of the
		// list is the header, which is why the first tile row is child 1.
		assertEquals(2, ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount());
		View row = list.getChildAt(1);
		assertEquals("7", ((TextView) row.findViewById(R.id.item_video_dash_tile_left_vidsleft)).getText().toString());
		assertEquals("Icons", ((TextView) row.findViewById(R.id.item_video_dash_tile_right_title)).getText().toString());
		assertEquals("1", ((TextView) row.findViewById(R.id.item_video_dash_tile_right_vidsleft)).getText().toString());

		play(pager, 2);
		// getNextStartedActivity takes the intent off Robolectric's queue, so the null check at
		// 307 sees only what the ad spotlight started.
		assertEquals("tgbNymZ7vqY", shadowOf(a).getNextStartedActivity().getStringExtra("target"));
		// A spotlight with an ad opens the ad first
		pager.setCurrentItem(1);
		TestApp.waitFor(() -> pager.findViewWithTag(1) != null);
		play(pager, 1);
		TestApp.waitFor(() -> frag(a) instanceof VideoAdFragment);
		assertEquals(null, shadowOf(a).getNextStartedActivity());
	}

	/** The dash reloaded with fewer spotlights than the page it showed, then with none: the first page, or no bullet. */
	@Test
	public void dashReloadWithFewerSpotlights() {
		MainActivity a = TestApp.boot().get();
		// Leaving the pager on page 2 makes the reload with one spotlight and then none show fewer
		// pages than the one last shown.
		openDash(a).setCurrentItem(2);
		try {
			for (int spotlights : new int[] { 1, 0 }) {
				System.setProperty("stubs.spotlight", String.valueOf(spotlights));
				// Opening an area and collapsing back makes the dash load again with the property
				// in force; the wait below expects the dash fragment and a pager with an adapter.
				openArea(a, 0, false);
				a.collapseFrag(false);
				TestApp.waitFor(() -> frag(a) instanceof VideoDashFragment && find(frag(a).getView(), ViewPager.class) != null
						&& find(frag(a).getView(), ViewPager.class).getAdapter() != null);
				ViewPager pager = find(frag(a).getView(), ViewPager.class);
				LinearLayout bullets = (LinearLayout) ((ViewGroup) pager.getParent()).getChildAt(1);
				assertEquals(spotlights, pager.getAdapter().getCount());
				assertEquals(spotlights, bullets.getChildCount());
				// With zero spotlights there is no bullet to check for selection.
				if (spotlights > 0)
					assertTrue(bullets.getChildAt(0).isSelected());
			}
		} finally {
			System.clearProperty("stubs.spotlight");
		}
	}

	/** The area of dash tile row r, left or right, once its first page is in. */
	private static ListView openArea(MainActivity a, int row, boolean right) {
		ListView tiles = (ListView) frag(a).getView().findViewById(R.id.video_dash_list);
		// Row r of the tiles is list child 1 + r because child 0 is the header; the left or right
		// tile view is clicked inside that row.
		tiles.getChildAt(1 + row).findViewById(right ? R.id.item_video_dash_tile_right : R.id.item_video_dash_tile_left).performClick();
		// More than one child means the header plus at least one video row, so the first page has
		// arrived.
		TestApp.waitFor(() -> frag(a) instanceof VideoAreaFragment && frag(a).getView() != null
				&& ((ListView) frag(a).getView().findViewById(R.id.video_area_list)).getChildCount() > 1);
		return (ListView) frag(a).getView().findViewById(R.id.video_area_list);
	}

	private static int videos(ListView list) {
		// Counts videos loaded so far, header excluded.
		return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount();
	}

	/** Job 14 on a phone, logged in: header, paging by 30, like and unlike, invite, a video's share panel and play. */
	@Test
	public void videoArea() throws Exception {
		MainActivity a = TestApp.boot().get();
		TestApp.webLogin(a, "Vera Area", "vera.area@example.org");
		// Back closes the login screen so the menu's video row is reachable again.
		a.onBackPressed();
		openDash(a);
		ListView list = openArea(a, 0, false);
		// A tap on the header's picture plays nothing.
		View header = list.getChildAt(0);
		// A down and an up at the header's horizontal middle, 10 px below its top, make a tap on
		// the header picture.
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP })
			list.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, header.getWidth() / 2f, header.getTop() + 10, 0));
		// A second of looper time gives any delayed start a chance to be recorded before asserting
		// none happened.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(null, shadowOf(a).getNextStartedActivity());
		assertEquals("The Collections", ((TextView) a.findViewById(R.id.video_area_title)).getText().toString());
		TextView title = (TextView) list.findViewById(R.id.item_video_area_header_title);
		// The header texts end with a no-break space (U+00A0).
		assertEquals("The Collections\u00A0", title.getText().toString());
		assertEquals(Color.WHITE, title.getCurrentTextColor());
		assertEquals(Color.parseColor("#C2185B"), ((ColorDrawable) title.getBackground()).getColor());
		assertEquals("Season shows in full\u00A0", ((TextView) list.findViewById(R.id.item_video_area_header_subtitle)).getText().toString());
		assertEquals("2 hours 2 minutes\u00A0", ((TextView) list.getChildAt(1).findViewById(R.id.item_video_area_item_time)).getText().toString());
		assertEquals(30, videos(list));
		// Selecting position 30, the end of the first page, makes the list ask for more; the
		// second page adds 15, so 45 videos. With the header at position 0, position 45 is the
		// 45th video, the last one loaded.
		list.setSelection(30);
		TestApp.waitFor(() -> videos(list) == 45);
		assertEquals("C11E001", ((VideoObject) list.getItemAtPosition(45)).videoId);

		View like = list.findViewById(R.id.item_video_area_header_button_like);
		// Like and unlike each wait, since the selected state changes only after the backend
		// answers.
		like.performClick();
		TestApp.waitFor(() -> like.isSelected());
		like.performClick();
		TestApp.waitFor(() -> !like.isSelected());

		list.findViewById(R.id.item_video_area_header_button_invite).performClick();
		// The started intent carries the share intent in EXTRA_INTENT, as a chooser does, and its
		// text holds the area's link.
		Intent invite = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(invite.getStringExtra(Intent.EXTRA_TEXT).contains("http://www.videoportal.example/collezioni/11"));

		// the first video under the header, which is not selectable
		list.setSelectionFromTop(1, header.getHeight());
		// Placing position 1 just below the header's height keeps the header on screen, so first
		// visible is 0 and list child 2 is position 2.
		TestApp.waitFor(() -> list.getFirstVisiblePosition() == 0);
		View row = list.getChildAt(2);
		list.performItemClick(row, 2, list.getItemIdAtPosition(2));
		assertEquals("C11E044", shadowOf(a).getNextStartedActivity().getStringExtra("target"));
		TestApp.waitFor(() -> row.findViewById(R.id.item_video_area_item_share).getVisibility() == View.VISIBLE);
	}

	/** Job 15: the ad before a spotlight video counts down from 5, then goes back and plays; skip does so at once. */
	@Test
	public void videoAd() {
		MainActivity a = TestApp.boot().get();
		ViewPager pager = openDash(a);
		pager.setCurrentItem(1);
		TestApp.waitFor(() -> pager.findViewWithTag(1) != null);
		play(pager, 1);
		TestApp.waitFor(() -> frag(a) instanceof VideoAdFragment);
		TextView blurb = (TextView) a.findViewById(R.id.video_ad_blurb);
		// The ad blurb must fit in two lines.
		assertTrue(blurb.getLineCount() <= 2);
		TextView time = (TextView) a.findViewById(R.id.video_ad_time);
		// The countdown starts at 5; waiting for 4 shows it ticks with the looper's clock while
		// nothing has been started yet.
		assertTrue(time.getText().toString().contains(" 5 "));
		TestApp.waitFor(() -> time.getText().toString().contains(" 4 "));
		assertEquals(null, shadowOf(a).getNextStartedActivity());
		// When the countdown ends the ad returns to the dash and only then starts the video.
		TestApp.waitFor(() -> frag(a) instanceof VideoDashFragment);
		assertEquals("M7lc1UVf-VE", shadowOf(a).getNextStartedActivity().getStringExtra("target"));

		TestApp.waitFor(() -> find(frag(a).getView(), ViewPager.class) != null && find(frag(a).getView(), ViewPager.class).findViewWithTag(1) != null);
		play(find(frag(a).getView(), ViewPager.class), 1);
		TestApp.waitFor(() -> frag(a) instanceof VideoAdFragment);
		// The image, cached now, is in before the ad resumes: the countdown runs all the same.
		TextView again = (TextView) a.findViewById(R.id.video_ad_time);
		TestApp.waitFor(() -> again.getText().toString().contains(" 4 "));
		// Skip works at once: the fragment check right after the click has no wait.
		a.findViewById(R.id.video_ad_skip).performClick();
		assertTrue(frag(a) instanceof VideoDashFragment);
		assertEquals("M7lc1UVf-VE", shadowOf(a).getNextStartedActivity().getStringExtra("target"));
	}

	/** Job 16: the player activity the dash starts cues the video full screen. */
	@Test
	public void youtube() {
		MainActivity a = TestApp.boot().get();
		play(openDash(a), 0);
		// The player activity is built from the very intent the dash started, so its extras reach
		// it unchanged.
		YoutubeActivity y = Robolectric.buildActivity(YoutubeActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
		YoutubeFragment player = (YoutubeFragment) y.getFragmentManager().findFragmentById(android.R.id.content);
		TestApp.waitFor(() -> player.getPlayer() != null);
		// The stubbed player cues the video of spotlight 0 and reports full screen.
		assertEquals("aqz-KE-bpKQ", player.getPlayer().getCuedVideoId());
		assertTrue(player.getPlayer().isFullscreen());
	}

	/** Job 17 on a phone: the groups with their counts and bars, a group's videos, one plays. */
	@Test
	public void videoGroups() {
		MainActivity a = TestApp.boot().get();
		// The groups screen is loaded directly rather than through the menu.
		a.loadFrag(new VideoListFragment(), false);
		ListView groups = (ListView) a.findViewById(R.id.video_list);
		TestApp.waitFor(() -> groups.getChildCount() == 2);
		View latest = groups.getChildAt(0), interviews = groups.getChildAt(1);
		assertEquals("Latest shows", ((TextView) latest.findViewById(R.id.item_video_object_title)).getText().toString());
		assertEquals("3", ((TextView) latest.findViewById(R.id.item_video_object_count)).getText().toString());
		assertEquals("2", ((TextView) interviews.findViewById(R.id.item_video_object_count)).getText().toString());
		// The bars scale with the counts 3 and 2; cross-multiplying avoids integer division, e.g.
		// widths 300 and 200 give 3 × 200 = 2 × 300.
		assertEquals(3 * interviews.findViewById(R.id.item_video_object_extender).getWidth(),
				2 * latest.findViewById(R.id.item_video_object_extender).getWidth());

		groups.performItemClick(interviews, 1, groups.getItemIdAtPosition(1));
		TestApp.waitFor(() -> frag(a) instanceof VideoItemsFragment && a.findViewById(R.id.video_items_list) != null);
		ListView items = (ListView) a.findViewById(R.id.video_items_list);
		TestApp.waitFor(() -> items.getChildCount() == 2);
		assertEquals("Interviews", ((TextView) a.findViewById(R.id.video_items_title)).getText().toString());
		items.performItemClick(items.getChildAt(1), 1, items.getItemIdAtPosition(1));
		assertEquals("tgbNymZ7vqY", shadowOf(a).getNextStartedActivity().getStringExtra("target"));
	}

	/** Ad first or play: an area with an ad opens it before any video (phone cover), then plays it; logged out, like only tells to log in. */
	@Test
	public void areaAdFirstAndNoauthLike() {
		MainActivity a = TestApp.boot().get();
		openDash(a);
		// The right tile of row 0 is the Icons area, whose title the dash test checks.
		ListView list = openArea(a, 0, true);
		list.findViewById(R.id.item_video_area_header_button_like).performClick();
		// Logged out, like only shows the common_noauth toast and stays unselected.
		assertEquals(a.getString(R.string.common_noauth), ShadowToast.getTextOfLatestToast());
		assertTrue(!list.findViewById(R.id.item_video_area_header_button_like).isSelected());

		list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
		TestApp.waitFor(() -> frag(a) instanceof VideoAdFragment);
		assertEquals(null, shadowOf(a).getNextStartedActivity());
		// The ad fragment carries the video id in its arguments and starts nothing until skip; the
		// phone cover is the 640x360 image, the tablet's at 516 the 1280x720 one.
		assertEquals("C12E012", frag(a).getArguments().getString("ytID"));
		assertEquals("Icons is brought to you by Sartoria Example", ((TextView) a.findViewById(R.id.video_ad_blurb)).getText().toString());
		assertTrue(frag(a).getArguments().getString("intraImage").endsWith("_640x360.png"));
		a.findViewById(R.id.video_ad_skip).performClick();
		assertTrue(frag(a) instanceof VideoAreaFragment);
		assertEquals("C12E012", shadowOf(a).getNextStartedActivity().getStringExtra("target"));
	}

	/** The fallback chain: without the player service the YouTube app's intent, without that app the browser; the player itself toasts. */
	@Test
	public void youtubeFallbacks() {
		MainActivity a = TestApp.boot().get();
		ViewPager pager = openDash(a);
		// With the player service marked unavailable and no app resolving the YouTube intent, play
		// falls back to the browser URL.
		System.setProperty("youtube.available", "false");
		try {
			play(pager, 0);
			assertEquals("http://www.youtube.com/watch?v=aqz-KE-bpKQ", shadowOf(a).getNextStartedActivity().getDataString());

			Intent app = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:aqz-KE-bpKQ"));
			ResolveInfo youtubeApp = new ResolveInfo();
			youtubeApp.activityInfo = new ActivityInfo();
			youtubeApp.activityInfo.packageName = "com.google.android.youtube";
			youtubeApp.activityInfo.name = "UrlActivity";
			// Registering an activity for the vnd.youtube intent makes the next play pick the app
			// intent, with the id also in VIDEO_ID.
			shadowOf(a.getPackageManager()).addResolveInfoForIntent(app, youtubeApp);
			play(pager, 0);
			Intent started = shadowOf(a).getNextStartedActivity();
			assertEquals("vnd.youtube:aqz-KE-bpKQ", started.getDataString());
			assertEquals("aqz-KE-bpKQ", started.getStringExtra("VIDEO_ID"));

			// Built directly with the player unavailable, YoutubeActivity shows the youtube_error
			// toast.
			Robolectric.buildActivity(YoutubeActivity.class, new Intent().putExtra("target", "aqz-KE-bpKQ")).setup();
			TestApp.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
			assertEquals(a.getString(R.string.youtube_error), ShadowToast.getTextOfLatestToast());
		} finally {
			System.clearProperty("youtube.available");
		}
	}

	/** The tablet's branches: a spotlight's ad with the tablet cover; the groups as thumbnail strips that play. */
	@Test
	@Config(qualifiers = "xlarge-land")
	public void tabletAdCoverAndGroupStrips() {
		MainActivity a = TestApp.boot().get();
		ViewPager pager = openDash(a);
		pager.setCurrentItem(1);
		TestApp.waitFor(() -> pager.findViewWithTag(1) != null);
		play(pager, 1);
		TestApp.waitFor(() -> frag(a) instanceof VideoAdFragment);
		assertTrue(frag(a).getArguments().getString("intraImage").endsWith("_1280x720.png"));

		a.loadFrag(null, true);
		a.loadFrag(new VideoListFragment(), false);
		ListView groups = (ListView) a.findViewById(R.id.video_list);
		// Each group row holds a horizontal strip; the first group's strip must show all three of
		// its videos before the third is clicked.
		TestApp.waitFor(() -> groups.getChildCount() == 2
				&& ((HorizontalListView) groups.getChildAt(0).findViewById(R.id.item_video_object_hlist)).getChildCount() == 3);
		HorizontalListView strip = (HorizontalListView) groups.getChildAt(0).findViewById(R.id.item_video_object_hlist);
		assertEquals("London street casting", ((TextView) strip.getChildAt(2).findViewById(R.id.item_video_thumb_text)).getText().toString());
		// Clicking the strip's third thumbnail plays that video.
		strip.performItemClick(strip.getChildAt(2), 2, 2);
		assertEquals("YE7VzlLtp-4", shadowOf(a).getNextStartedActivity().getStringExtra("target"));
	}
}
