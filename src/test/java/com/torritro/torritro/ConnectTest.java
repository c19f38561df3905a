package com.torritro.torritro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import android.app.Fragment;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import com.torritro.torritro.activities.MainActivity;
import com.torritro.torritro.adapters.CommentAdapter;
import com.torritro.torritro.fragments.ConnectFragment;
import com.torritro.torritro.fragments.GuideFragment;
import com.torritro.torritro.fragments.VideoAreaFragment;
import com.torritro.torritro.fragments.VideoDashFragment;
import com.torritro.torritro.fragments.WebFragment;
import com.torritro.torritro.objects.CommentObject;

import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.ConfigurationBuilder;

/**
 * The Connect screen (phone) against the backend stand-in: its comment list, compose, reply,
 * retweet, favourite and tag links logged in, paging, and what a visitor who is not logged in gets.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectTest {

	/** Process results Charon reports, seen on their way to MainActivity. */
	private final List<int[]> results = new CopyOnWriteArrayList<int[]>();

	@Test
	public void loggedInCommentReplyRetweetFavouriteAndTags() throws Exception {
		MainActivity a = TestApp.boot().get();
		loginWithTwitter(a);
		ListView list = openConnect(a);

		// The server's comments, each with its replies under it.
		CommentObject withReplies = find(list, c -> !c.replies.isEmpty());
		View row = list.getAdapter().getView(adapter(list).getPosition(withReplies), null, list);
		assertEquals(withReplies.replies.size(), ((android.view.ViewGroup) row.findViewById(R.id.item_comment_replies)).getChildCount());

		// A reply from the first row's reply button lands under that comment.
		CommentObject first = adapter(list).getItem(0);
		list.getChildAt(0).findViewById(R.id.item_comment_button_reply).performClick();
		EditText edit = (EditText) a.findViewById(R.id.item_compose_edit);
		assertEquals("@" + first.screen_name + " ", edit.getText().toString());
		String reply = edit.getText() + "d'accordo, è vero " + System.nanoTime();
		send(a, reply);
		TestApp.waitFor(() -> {
			CommentObject c = find(list, o -> o.id == first.id);
			return c != null && c.replies.stream().anyMatch(r -> r.comment.equals(reply));
		});

		// After the reply, the comment button writes a new comment again, with a hashtag, a user and a link in it.
		String text = "Terzo: è proprio una bella serata #runway with @style_watcher http://www.tvchannel.example/x" + System.nanoTime();
		a.findViewById(R.id.connect_button_comment).performClick();
		assertEquals(a.getString(R.string.live_compose_title_comment), ((TextView) a.findViewById(R.id.item_compose_title)).getText().toString());
		send(a, text);
		TestApp.waitFor(() -> find(list, c -> c.comment.equals(text)) != null);

		// Retweet and favourite of a tweet are accepted by the server.
		CommentObject tweet = find(list, c -> c.tid != -1);
		View tweetRow = list.getAdapter().getView(adapter(list).getPosition(tweet), null, list);
		tweetRow.findViewById(R.id.item_comment_button_retweet).performClick();
		tweetRow.findViewById(R.id.item_comment_button_favourite).performClick();
		TestApp.waitFor(() -> result(18) != null && result(19) != null);
		assertEquals(0, (int) result(18));
		assertEquals(0, (int) result(19));

		// The hashtag in the new comment opens its search page.
		CommentObject mine = find(list, c -> c.comment.equals(text));
		TextView shown = (TextView) list.getAdapter().getView(adapter(list).getPosition(mine), null, list).findViewById(R.id.item_comment_text);
		ClickableSpan[] spans = ((Spanned) shown.getText()).getSpans(0, shown.length(), ClickableSpan.class);
		assertEquals(3, spans.length);
		spans[0].onClick(shown);
		TestApp.waitFor(() -> currFrag(a) instanceof WebFragment);
		assertEquals("https://twitter.com/search?src=hash&mode=realtime&q=%23runway", currFrag(a).getArguments().getString("webTarget"));
	}

	@Test
	public void pagingAsksNextThirtyOnlyWhileMoreAndIdle() throws Exception {
		MainActivity a = TestApp.boot().get();
		ListView list = openConnect(a);
		CommentAdapter page1 = adapter(list);
		assertTrue(page1.hasMore);
		int lastId = Charon.getInstance().p0_lastId;

		// Scrolled to the end offline: the page fails, and online again the next scroll asks for it.
		ConnectivityManager cm = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		results.clear();
		list.setSelection(page1.getCount() - 1);
		TestApp.waitFor(() -> result(0) != null);
		assertNotEquals(0, (int) result(0));
		shadowOf(cm).setActiveNetworkInfo(online);

		// At the end twice before the reply: one request, for the 30 after the last id.
		AbsListView.OnScrollListener scroll = scrollListener(list);
		results.clear();
		scroll.onScroll(list, 0, page1.getCount(), page1.getCount());
		scroll.onScroll(list, 0, page1.getCount(), page1.getCount());
		list.setSelection(page1.getCount() - 1);
		TestApp.waitFor(() -> list.getLastVisiblePosition() == page1.getCount() - 1);
		int reading = list.getFirstVisiblePosition();
		TestApp.waitFor(() -> adapter(list) != page1);
		// The reader stays where they were, once the new adapter is laid out.
		TestApp.waitFor(() -> !list.isLayoutRequested());
		assertEquals(reading, list.getFirstVisiblePosition());
		// The next page is added below the first one.
		assertEquals(page1.getItem(0).id, adapter(list).getItem(0).id);
		assertTrue(adapter(list).getCount() > page1.getCount());
		for (int i = page1.getCount(); i < adapter(list).getCount(); i++)
			assertTrue(adapter(list).getItem(i).id < lastId);
		pause(a);
		assertEquals(1, count(0));

		// The last page: no more requests at its end.
		assertTrue(!adapter(list).hasMore);
		scroll.onScroll(list, 0, adapter(list).getCount(), adapter(list).getCount());
		pause(a);
		assertEquals(1, count(0));
	}

	/** A show with no comments yet: the empty page is no error. */
	@Test
	public void noCommentsYet() throws Exception {
		System.setProperty("stubs.comments.since", "0");
		try {
			MainActivity a = TestApp.boot().get();
			recordResults();
			a.findViewById(R.id.main_menu_container_connect).performClick();
			TestApp.waitFor(() -> result(0) != null);
			assertEquals(0, (int) result(0));
			assertEquals(0, adapter((ListView) a.findViewById(R.id.connect_list)).getCount());
		} finally {
			System.clearProperty("stubs.comments.since");
		}
	}

	@Test
	public void notLoggedInNoComposeNoCheckinSyncSaysNoauth() throws Exception {
		MainActivity a = TestApp.boot().get();
		ListView list = openConnect(a);
		assertNotEquals(View.VISIBLE, a.findViewById(R.id.connect_button_comment).getVisibility());
		assertNotEquals(View.VISIBLE, a.findViewById(R.id.connect_button_checkin).getVisibility());
		assertNotEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.item_comment_buttons).getVisibility());
		a.findViewById(R.id.connect_button_sync).performClick();
		assertEquals(a.getString(R.string.common_noauth), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void syncPanelOpensItsLinkAndInAppLinks() throws Exception {
		MainActivity a = TestApp.boot().get();
		openConnect(a);
		TestApp.waitFor(() -> result(20) != null);
		assertEquals(0, (int) result(20));
		String url = Charon.getInstance().p20_url;
		a.findViewById(R.id.connect_shell_sync).performClick();
		TestApp.waitFor(() -> !(currFrag(a) instanceof ConnectFragment));
		if (url.startsWith("http"))
			assertEquals(url, currFrag(a).getArguments().getString("webTarget"));

		// Panel links into the app: a guide day, the video dash, an area, the dash for a suffix that is no area.
		syncLink(a, "torritro://guida/20240315");
		TestApp.waitFor(() -> currFrag(a) instanceof GuideFragment);
		assertEquals("20240315", currFrag(a).getArguments().getString("gotoDate"));
		syncLink(a, "torritro://video");
		TestApp.waitFor(() -> currFrag(a) instanceof VideoDashFragment);
		syncLink(a, "torritro://video/12");
		TestApp.waitFor(() -> currFrag(a) instanceof VideoAreaFragment);
		assertEquals(12, currFrag(a).getArguments().getInt("areaId"));
		syncLink(a, "torritro://video/");
		TestApp.waitFor(() -> currFrag(a) instanceof VideoDashFragment);
	}

	/** Opens Connect again and, once its panel has loaded, taps it with the given link. */
	private void syncLink(MainActivity a, String link) {
		int loaded = count(20);
		a.loadFrag(new ConnectFragment(), true);
		TestApp.waitFor(() -> count(20) > loaded);
		Charon.getInstance().p20_url = link;
		a.findViewById(R.id.connect_shell_sync).performClick();
	}

	/** Opens Connect from its menu row and waits for the first page of comments. */
	private ListView openConnect(MainActivity a) throws Exception {
		recordResults();
		a.findViewById(R.id.main_menu_container_connect).performClick();
		TestApp.waitFor(() -> a.findViewById(R.id.connect_list) != null
				&& adapter((ListView) a.findViewById(R.id.connect_list)).getCount() > 0
				&& ((ListView) a.findViewById(R.id.connect_list)).getChildCount() > 0);
		return (ListView) a.findViewById(R.id.connect_list);
	}

	/**
	 * Signs in with Twitter as the profile's Twitter button would: OAuth with the stand-in (the
	 * browser's part done here), then the app's own connectTwitter.
	 */
	private void loginWithTwitter(MainActivity a) throws Exception {
		Twitter twitter = new TwitterFactory(new ConfigurationBuilder().setOAuthConsumerKey("test-key")
				.setOAuthConsumerSecret("test-secret").build()).getInstance();
		RequestToken rt = twitter.getOAuthRequestToken("torritro://twitter");
		HttpURLConnection c = (HttpURLConnection) new URL(rt.getAuthorizationURL()).openConnection();
		c.setInstanceFollowRedirects(false);
		String verifier = c.getHeaderField("Location").replaceAll(".*oauth_verifier=([^&]*).*", "$1");
		AccessToken at = twitter.getOAuthAccessToken(rt, verifier);
		Charon.getInstance().connectTwitter(at.getToken(), at.getTokenSecret(), at.getUserId(), "fan@example.com");
		TestApp.waitFor(() -> Charon.getInstance().isLogged());
	}

	private static void send(MainActivity a, String text) {
		((EditText) a.findViewById(R.id.item_compose_edit)).setText(text);
		a.findViewById(R.id.item_compose_send).performClick();
	}

	private static CommentAdapter adapter(ListView list) {
		return (CommentAdapter) list.getAdapter();
	}

	private static CommentObject find(ListView list, java.util.function.Predicate<CommentObject> p) {
		for (int i = 0; i < adapter(list).getCount(); i++)
			if (p.test(adapter(list).getItem(i)))
				return adapter(list).getItem(i);
		return null;
	}

	private static Fragment currFrag(MainActivity a) {
		return a.getFragmentManager().findFragmentById(R.id.main_shell_frag);
	}

	private static AbsListView.OnScrollListener scrollListener(ListView list) throws Exception {
		Field f = AbsListView.class.getDeclaredField("mOnScrollListener");
		f.setAccessible(true);
		return (AbsListView.OnScrollListener) f.get(list);
	}

	/** Wraps MainActivity's listener on Charon to record each result. */
	private void recordResults() throws Exception {
		Field f = Charon.class.getDeclaredField("pc_listener");
		f.setAccessible(true);
		final Charon.onProcessCompleteListener inner = (Charon.onProcessCompleteListener) f.get(Charon.getInstance());
		Charon.getInstance().setOnProcessCompleteListener((id, result) -> {
			results.add(new int[] { id, result });
			inner.processCompleted(id, result);
		});
	}

	private Integer result(int id) {
		for (int[] r : results)
			if (r[0] == id)
				return r[1];
		return null;
	}

	private int count(int id) {
		int n = 0;
		for (int[] r : results)
			if (r[0] == id)
				n++;
		return n;
	}

	/** Lets any stray request come back (a second page request would show up here). */
	private static void pause(MainActivity a) throws Exception {
		long end = System.currentTimeMillis() + 1500;
		TestApp.waitFor(() -> System.currentTimeMillis() > end);
	}
}
