/*
 * Robolectric tests on an extra-large landscape configuration. One test drives the main activity's
 * video dash and one video area with synthesized touch events. Two tests drive ImageFetcher on a
 * bare FetcherImageView through failing and replaced downloads. The touch helpers share a static
 * down time that each ACTION_DOWN resets, so every gesture must begin with ACTION_DOWN for its
 * later events to belong to it.
 */
package com.torritro.torritro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import android.app.Application;
import android.app.Fragment;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import com.torritro.torritro.activities.MainActivity;
import com.torritro.torritro.fragments.VideoAreaFragment;
import com.torritro.torritro.objects.VideoTileObject;
import com.torritro.torritro.views.FetcherImageView;
import com.torritro.torritro.views.HorizontalListView;

/**
 * The tablet's horizontal lists and the fetched images, through the video dash and a video area.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge-land")
public class ViewsTest {

	@Test
	public void tabletDashTilesImagesTapAndAreaPaging() {
		MainActivity a = TestApp.boot().get();
		a.findViewById(R.id.main_menu_container_video).performClick();
		// list() returns null until the dash exists, so the null check has to come before
		// getChildCount.
		TestApp.waitFor(() -> list(a, R.id.video_dash_list) != null && list(a, R.id.video_dash_list).getChildCount() > 0);
		HorizontalListView dash = list(a, R.id.video_dash_list);
		// The dash has one adapter item for each entry of Charon's p27_objects_areas.
		assertEquals(Charon.getInstance().p27_objects_areas.size(), dash.getAdapter().getCount());
		// This needs at least two children. It passes only when the second tile starts at or after
		// the first tile's right edge, so the tiles do not overlap.
		assertTrue(dash.getChildAt(1).getLeft() >= dash.getChildAt(0).getRight());

		// The tile's image comes from the stand-in and the waiting indicator goes.
		FetcherImageView image = (FetcherImageView) dash.getChildAt(0).findViewById(R.id.item_video_dash_tile_image);
		// fetched() requires an AsyncBitmap whose bitmap is loaded and whose url begins with
		// "http".
		TestApp.waitFor(() -> fetched(image.getImageDrawable()));
		assertEquals(View.GONE, image.getChildAt(1).getVisibility());

		// A tap on the first tile opens its area.
		int area = ((VideoTileObject) dash.getAdapter().getItem(0)).id;
		View tile = dash.getChildAt(0);
		// DOWN and UP land on the same x, 50 ms apart, so the list sees a tap and not a drag. For
		// a tile with left 0 and width 200, both land at x 100.
		touch(dash, MotionEvent.ACTION_DOWN, tile.getLeft() + tile.getWidth() / 2f, 0);
		touch(dash, MotionEvent.ACTION_UP, tile.getLeft() + tile.getWidth() / 2f, 50);
		TestApp.waitFor(() -> currFrag(a) instanceof VideoAreaFragment && list(a, R.id.video_area_list) != null
				&& list(a, R.id.video_area_list).getChildCount() > 0);
		// The fragment's "areaId" argument must equal the id of the first tile's item, which was
		// read before the tap.
		assertEquals(area, currFrag(a).getArguments().getInt("areaId"));

		// Dragging to the end of its videos asks for the next page.
		HorizontalListView videos = list(a, R.id.video_area_list);
		int loaded = videos.getAdapter().getCount();
		// Paging can be observed only if the area holds more videos than the first load.
		assertTrue(Charon.getInstance().p28_area.totalVids > loaded);
		// Each poll that sees no new items drags left by half the list's width. The condition
		// holds once the count exceeds the first load.
		TestApp.waitFor(() -> {
			if (videos.getAdapter().getCount() > loaded)
				return true;
			drag(videos, -videos.getWidth() / 2f);
			return false;
		});
		// The first growth must bring the count up to totalVids, so the next page has to hold all
		// the rest.
		assertEquals(Charon.getInstance().p28_area.totalVids, videos.getAdapter().getCount());
	}

	private static final String IMAGE = "https://www.media-site.example/img/area/1_400x400.png";

	@Test
	public void failedDownloadLeavesTheViewToTheNextRequest() {
		TestApp.startBackend();
		Application app = RuntimeEnvironment.getApplication();
		ImageFetcher fetcher = ImageFetcher.getInstance(app);
		FetcherImageView image = new FetcherImageView(app);
		// A one-element array lets the anonymous listener change the count it captures.
		int[] errors = { 0 };
		ImageFetcher.FetcherListener count = new ImageFetcher.FetcherListener() {
			public void onImageSet(boolean cache) {
			}

			public void onFetchError() {
				errors[0]++;
			}
		};
		// nothing listens on port 1, so the download fails
		ImageFetcher.RemoteImage refused = fetcher.new RemoteImage("http://127.0.0.1:1/img/area/2_400x400.png");
		refused.setFetcherListener(count);
		fetcher.getImage(refused, image);
		TestApp.waitFor(() -> errors[0] == 1);

		// asking again tries again, and another image is shown
		Drawable failed = image.getImageDrawable();
		fetcher.getImage(refused, image);
		// The drawable changes right after the second getImage, before that download fails.
		assertNotSame(failed, image.getImageDrawable());
		// The second error shows that the earlier failure was not kept as a final answer for that
		// URL.
		TestApp.waitFor(() -> errors[0] == 2);
		fetcher.getImage(fetcher.new RemoteImage(IMAGE), image);
		TestApp.waitFor(() -> fetched(image.getImageDrawable()) && IMAGE.equals(((ImageFetcher.AsyncBitmap) image.getImageDrawable()).url));
	}

	@Test
	public void replacedDownloadThatFailsStillShowsTheNewImage() throws Exception {
		TestApp.startBackend();
		Application app = RuntimeEnvironment.getApplication();
		ImageFetcher fetcher = ImageFetcher.getInstance(app);
		FetcherImageView image = new FetcherImageView(app);
		// The socket is on a free loopback port with a backlog of 1. It accepts the fetcher's
		// connection but never answers it.
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			// A fetch that never connects fails the test after 30 s instead of hanging it.
			server.setSoTimeout(30000);
			fetcher.getImage(fetcher.new RemoteImage("https://127.0.0.1:" + server.getLocalPort() + "/img/area/2_400x400.png"), image);
			// while the first download waits for its server, the view asks for another image; then
			// the server drops the connection
			Socket first = server.accept();
			fetcher.getImage(fetcher.new RemoteImage(IMAGE), image);
			first.close();
		}
		// The replaced download's failure must not take the view away from IMAGE.
		TestApp.waitFor(() -> fetched(image.getImageDrawable()) && IMAGE.equals(((ImageFetcher.AsyncBitmap) image.getImageDrawable()).url));
	}

	private static boolean fetched(Drawable d) {
		return d instanceof ImageFetcher.AsyncBitmap && ((ImageFetcher.AsyncBitmap) d).getBitmap() != null
				&& ((ImageFetcher.AsyncBitmap) d).url.startsWith("http");
	}

	private static void drag(View v, float dx) {
		// The drag starts near the edge opposite its direction. For width 1000 and dx -500, it
		// starts at x 900, moves in five steps to 400 at 40 ms intervals, and lifts at 240 ms.
		float x = dx < 0 ? v.getWidth() * 0.9f : v.getWidth() * 0.1f;
		touch(v, MotionEvent.ACTION_DOWN, x, 0);
		for (int i = 1; i <= 5; i++)
			touch(v, MotionEvent.ACTION_MOVE, x + dx * i / 5, i * 40);
		touch(v, MotionEvent.ACTION_UP, x + dx, 240);
	}

	private static long downTime;

	private static void touch(View v, int action, float x, long after) {
		if (action == MotionEvent.ACTION_DOWN)
			downTime = SystemClock.uptimeMillis();
		// y is always the view's vertical middle, and after counts milliseconds from the gesture's
		// down time.
		MotionEvent e = MotionEvent.obtain(downTime, downTime + after, action, x, v.getHeight() / 2f, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	private static HorizontalListView list(MainActivity a, int id) {
		return (HorizontalListView) a.findViewById(id);
	}

	private static Fragment currFrag(MainActivity a) {
		return a.getFragmentManager().findFragmentById(R.id.main_shell_frag);
	}
}
