/*
 * Robolectric tests of the Live screen: each test boots the app, sets the connection type through
 * the connectivity and telephony shadows, opens Live from the menu and compares what it shows with
 * replies fetched straight from the server. Stream URLs are fetched and registered with the media
 * player shadow before Live opens, so the player the app builds can prepare them. Each player the
 * app creates is recorded by a create listener, and play() hands the video view a surface, then
 * takes the most recently created player and waits for it to start. The poll test drives the main
 * looper's clock by hand to check the five-minute refresh.
 */
package com.torritro.torritro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.CopyOnWriteArrayList;

import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.TextureView;
import android.view.View;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import com.torritro.torritro.activities.MainActivity;
import com.torritro.torritro.fragments.ConnectFragment;
import com.torritro.torritro.fragments.GuideFragment;
import com.torritro.torritro.fragments.LiveFragment;

/** Live (job 9): the programme on air, the stream for the connection, like, invite, the poll. */
@RunWith(RobolectricTestRunner.class)
public class LiveTest {

	/** The players the app makes, as Robolectric's media player shadow sees them. */
	private final List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<ShadowMediaPlayer>();

	/**
	 * Registers the listener before the app is booted, so every MediaPlayer built during the test
	 * lands in players. The copy-on-write list lets play() read the last element while new players
	 * may still be added.
	 */
	@Before
	public void recordPlayers() {
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
	}

	@After
	public void forgetPlayers() {
		// The create listener is static on the shadow, so it is cleared here; otherwise a later
		// test would keep appending to this instance's list.
		ShadowMediaPlayer.setCreateListener(null);
	}

	@Test
	public void liveShowsOnAirPlaysStreamLikesInvitesAndLinks() throws Exception {
		MainActivity a = TestApp.boot().get();
		// Fetched before Live opens, because each stream URL needs its MediaInfo registered before
		// the app sets it as a player's data source.
		JSONArray streams = streams();
		// WiFi with a mobile subtype of 0, so only the connection type decides the stream.
		network(a, ConnectivityManager.TYPE_WIFI, 0);
		TestApp.webLogin(a, "Live Viewer", "live.viewer@example.org");
		// Closes the screen the web sign-in ended on before Live is opened from the menu.
		a.onBackPressed();
		// The same programme reply Live receives, fetched here to give the expected texts.
		JSONObject live = post("live");
		openLive(a);

		assertEquals(live.getString("title"), text(a, R.id.live_title));
		assertEquals(live.getString("time"), text(a, R.id.live_info_maintime));
		assertEquals(live.getString("short_description"), text(a, R.id.live_info_maindesc));
		assertEquals(live.getString("next_title"), text(a, R.id.live_info_nexttitle));
		assertEquals(live.getString("next_times"), text(a, R.id.live_info_nexttime));

		// On WiFi the highest stream plays once the video surface is there.
		ShadowMediaPlayer player = play(a);
		// On WiFi the expected source is the list's last entry, index length - 1.
		assertEquals(DataSource.toDataSource(streams.getJSONObject(streams.length() - 1).getString("url")), player.getDataSource());
		// A selected pause control means the player is running.
		assertTrue(a.findViewById(R.id.item_live_controller_pause).isSelected());

		// Like, then unlike, each confirmed by the server.
		View like = a.findViewById(R.id.live_button_like);
		like.performClick();
		// Waited for, because the selection only changes once the server's reply has come.
		TestApp.waitFor(like::isSelected);
		like.performClick();
		TestApp.waitFor(() -> !like.isSelected());

		// Invite shares the programme's title and page.
		a.findViewById(R.id.live_button_invite).performClick();
		TestApp.waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
		// The started activity is a chooser; the ACTION_SEND intent it offers is carried in its
		// EXTRA_INTENT.
		Intent share = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		// Both placeholders of the invite string are replaced; infolink is a path, so it is
		// prefixed with the site root to give the full page address.
		assertEquals(a.getString(R.string.live_invite).replace("[PROGRAM_TITLE]", live.getString("title"))
				.replace("[PROGRAM_LINK]", "http://www.tvchannel.example" + live.getString("infolink")), share.getStringExtra(Intent.EXTRA_TEXT));

		// The connect button opens Connect.
		a.findViewById(R.id.live_button_connect).performClick();
		TestApp.waitFor(() -> a.currFrag() instanceof ConnectFragment);
	}

	@Test
	public void loggedOutLikeSaysNoauth() throws Exception {
		MainActivity a = TestApp.boot().get();
		openLive(a);
		a.findViewById(R.id.live_button_like).performClick();
		// Read at once, without a wait: with no user the toast is shown before any request, and
		// the like stays unselected.
		assertEquals(a.getString(R.string.common_noauth), ShadowToast.getTextOfLatestToast());
		assertFalse(a.findViewById(R.id.live_button_like).isSelected());
	}

	/** Each reply re-arms one poll five minutes on, which fetches the programme again. */
	@Test
	public void pollRefreshesEveryFiveMinutes() throws Exception {
		MainActivity a = TestApp.boot().get();
		openLive(a);
		String title = text(a, R.id.live_title);
		// Blanking the title means a non-empty title afterwards can only come from a new fetch.
		for (int i = 0; i < 2; i++) {
			((TextView) a.findViewById(R.id.live_title)).setText("");
			// At 299 seconds, one short of five minutes, the title must still be blank, so the
			// poll has not fired early. The second loop pass checks that the first reply re-armed
			// the poll.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(299));
			assertEquals("", text(a, R.id.live_title));
			TestApp.waitFor(() -> !text(a, R.id.live_title).isEmpty());
			assertEquals(title, text(a, R.id.live_title));
		}
		// The polls leave the progress count even: a tap's reply lifts the shield again.
		a.findViewById(R.id.live_button_invite).performClick();
		TestApp.waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
		assertFalse(TestApp.shield(a));
	}

	/** On a mobile network the stream follows its type: EDGE takes the third; "next" opens the guide. */
	@Test
	public void edgeTakesThirdStreamAndNextOpensGuide() throws Exception {
		MainActivity a = TestApp.boot().get();
		JSONArray streams = streams();
		network(a, ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE);
		openLive(a);
		// Index 2 is the third stream, the one EDGE selects.
		assertEquals(DataSource.toDataSource(streams.getJSONObject(2).getString("url")), play(a).getDataSource());
		a.findViewById(R.id.live_shell_next).performClick();
		TestApp.waitFor(() -> a.currFrag() instanceof GuideFragment);
	}

	@Test
	@Config(qualifiers = "xlarge-land")
	public void tabletInfoBoxOpensFromTitleBarAndPlayerStarts() throws Exception {
		MainActivity a = TestApp.boot().get();
		streams();
		network(a, ConnectivityManager.TYPE_WIFI, 0);
		openLive(a);
		// The tablet layout also shows the next programme's title.
		assertEquals(post("live").getString("next_title"), text(a, R.id.live_info_nexttitle));
		a.findViewById(R.id.live_titlebar).performClick();
		assertEquals(View.VISIBLE, a.findViewById(R.id.live_shell_info).getVisibility());
		// On a tablet, back hides the info box (INVISIBLE, not GONE) and Live stays open.
		a.onBackPressed();
		assertEquals(View.INVISIBLE, a.findViewById(R.id.live_shell_info).getVisibility());
		play(a);
	}

	/** After a player error a new surface plays on a player that is not released; leaving Live releases it. */
	@Test
	public void playerErrorThenNewSurfacePlaysLeavingReleases() throws Exception {
		MainActivity a = TestApp.boot().get();
		streams();
		network(a, ConnectivityManager.TYPE_WIFI, 0);
		openLive(a);
		ShadowMediaPlayer failed = play(a);
		// Reports a server-died error on the first player.
		failed.invokeErrorListener(MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
		// A second surface must start a new player object, which assertNotSame checks.
		ShadowMediaPlayer player = play(a);
		assertNotSame(failed, player);
		a.onBackPressed();
		TestApp.waitFor(() -> !(a.currFrag() instanceof LiveFragment));
		// END is the shadow's state after release(), so leaving Live released the player it was
		// using.
		assertEquals(ShadowMediaPlayer.State.END, player.getState());
	}

	/** Opens Live from its menu row and waits for the programme and the stream list. */
	private static void openLive(MainActivity a) {
		a.findViewById(R.id.main_menu_container_live).performClick();
		// Live counts as ready only when it is current, its title is filled and the video view is
		// visible.
		TestApp.waitFor(() -> a.currFrag() instanceof LiveFragment && !text(a, R.id.live_title).isEmpty()
				&& a.findViewById(R.id.live_video_full).getVisibility() == View.VISIBLE);
	}

	/** Hands the video view its surface, as the display would, and waits for playback. */
	private ShadowMediaPlayer play(MainActivity a) {
		TextureView video = (TextureView) a.findViewById(R.id.live_video_full);
		// Robolectric draws nothing, so the surface callback is called directly, with a 1080×608
		// size.
		video.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(false), 1080, 608);
		// The newest recorded player is the one this surface started.
		ShadowMediaPlayer player = players.get(players.size() - 1);
		TestApp.waitFor(() -> player.getState() == ShadowMediaPlayer.State.STARTED);
		return player;
	}

	private static void network(Context c, int type, int mobileType) {
		// A connected, available network of the given type with subtype 0; the mobile subtype is
		// set on the telephony shadow instead.
		shadowOf((ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
		shadowOf((TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkType(mobileType);
	}

	/** The live streams the server lists, each known to the media player shadow. */
	private static JSONArray streams() throws Exception {
		// A plain GET; the reply is a JSON array whose entries each carry a url.
		JSONArray streams = new JSONArray(read(new URL("https://www.tvchannel.example/mobile/live/streams").openConnection()));
		for (int i = 0; i < streams.length(); i++)
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(streams.getJSONObject(i).getString("url")), new MediaInfo(3600000, 200));
		return streams;
	}

	private static JSONObject post(String target) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("https://www.tvchannel.example/mobile/" + target).openConnection();
		// setDoOutput makes the connection send a POST; the body is empty.
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(new byte[0]);
		}
		return new JSONObject(read(c));
	}

	private static String read(java.net.URLConnection c) throws Exception {
		// The \A delimiter makes the whole stream one token, so next() returns the full body; an
		// empty body makes next() throw NoSuchElementException.
		return new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next();
	}

	private static String text(MainActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}
}
