/*
 * Robolectric tests of sign-in and the profile: web sign-in on phone and tablet, the profile's
 * counters and lists, Twitter and Facebook links, logout, and the login pop's two required terms.
 * loggedIn boots an activity or reuses one, signs in through the web page and waits until the
 * profile is current with its progress shield down. run() starts one of Charon's processes,
 * catches its result code through the volatile listener and requires 0. counters() and list()
 * reopen the profile from the user bar before each read, and flagged() counts guide rows carrying
 * a like or reminder with a direct SQL query. Some tests set system properties to pick the social
 * account used at sign-in, clearing them at their end.
 */
package com.torritro.torritro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.net.HttpURLConnection;
import java.net.URL;

import android.app.Dialog;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.torritro.torritro.activities.MainActivity;
import com.torritro.torritro.fragments.ListFragment;
import com.torritro.torritro.fragments.LoginFragment;
import com.torritro.torritro.fragments.ProfileFragment;
import com.torritro.torritro.views.FetcherImageView;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

	@Test
	public void webLoginEndsInProfileWithName() throws Exception {
		MainActivity activity = TestApp.boot().get();
		TestApp.webLogin(activity, "Ada Lovelace", "ada.signin@example.org");
		TestApp.waitFor(() -> activity.currFrag() instanceof ProfileFragment);
		// The user bar shows the name uppercased after "WELCOME" and a line break.
		assertTrue(((TextView) activity.findViewById(R.id.main_user_name)).getText().toString().contains("WELCOME\nADA LOVELACE"));
	}

	/** On a tablet the profile shows in the pop right after the sign-in. */
	@Test
	@Config(qualifiers = "xlarge-land")
	public void tabletWebLoginShowsProfileInPop() throws Exception {
		MainActivity a = TestApp.boot().get();
		TestApp.webLogin(a, "Ada Tablet", "ada.tablet@example.org");
		// On a tablet the profile goes into the pop container, not the main shell.
		TestApp.waitFor(() -> a.getFragmentManager().findFragmentById(R.id.main_shell_pop) instanceof ProfileFragment);
		assertTrue(a.findViewById(R.id.profile_name).isShown());
		assertEquals("Ada Tablet", text(a, R.id.profile_name));
	}

	@Test
	public void profileCountsAndListsUnlikeAndUnremind() throws Exception {
		MainActivity a = loggedIn("Bea Counter", "bea.counter@example.org");
		Charon c = Charon.getInstance();
		// Runs first because it fills p3_objectId and p3_eid, which the like, reminder and
		// check-in calls read.
		run(c::getCurrentLiveInfo);
		run(() -> c.setLike(c.p3_objectId));
		run(() -> c.setReminder(c.p3_objectId, c.p3_eid));
		run(() -> c.checkIn(c.p3_objectId, c.p3_eid, "watching"));
		// One each of like, check-in, reminder and the fourth counter (profile_label_fav),
		// concatenated as one digit per label.
		assertEquals("1111", counters(a));
		AbsListView likes = list(a, R.id.profile_section_like, R.id.list_list);
		// getView with a null convertView builds a fresh row from the adapter; its multi button
		// removes that entry.
		likes.getAdapter().getView(0, null, likes).findViewById(R.id.item_list_multi_button).performClick();
		TestApp.waitFor(() -> likes.getAdapter().getCount() == 0);
		assertEquals(1, list(a, R.id.profile_section_checkin, R.id.list_list).getCount());
		assertEquals(1, list(a, R.id.profile_section_fav, R.id.list_grid).getCount());
		AbsListView reminders = list(a, R.id.profile_section_remind, R.id.list_list);
		reminders.getAdapter().getView(0, null, reminders).findViewById(R.id.item_list_multi_button).performClick();
		TestApp.waitFor(() -> reminders.getAdapter().getCount() == 0);
		// Like and reminder are back to 0 while the check-in and the fourth counter stay at 1.
		assertEquals("0101", counters(a));
	}

	@Test
	public void logoutRestoresTheUserBarAndClearsGuideFlags() throws Exception {
		MainActivity a = loggedIn("Leo Logout", "leo.logout@example.org");
		Charon c = Charon.getInstance();
		run(c::getCurrentLiveInfo);
		run(() -> c.setLike(c.p3_objectId));
		// The like is already recorded in the cached guide before logout.
		assertTrue(flagged(a) > 0);
		a.findViewById(R.id.profile_logout).performClick();
		// Logout ends when the user bar reads the access string again and no section fragment is
		// open.
		TestApp.waitFor(() -> a.getString(R.string.common_access).equals(text(a, R.id.main_user_name)) && a.currFrag() == null);
		assertNull(((FetcherImageView) a.findViewById(R.id.main_user_avatar)).getImageDrawable());
		assertFalse(c.isLogged());
		assertEquals(0, flagged(a));
	}

	@Test
	public void twitterConnectAsksForAValidEmailAndTheServerKeepsTheLink() throws Exception {
		System.setProperty("stubs.twitter.user", "style_watcher");
		MainActivity a = loggedIn("Tess Tweet", "tess.tweet@example.org");
		// closed by back, the dialog comes again with TWITTER
		Dialog closed = twitterMailDialog(a);
		closed.onBackPressed();
		TestApp.waitFor(() -> !closed.isShowing());
		// The dialog must come again from a fresh TWITTER tap.
		Dialog mail = twitterMailDialog(a);
		((EditText) mail.findViewById(R.id.dialog_edit)).setText("tess at example");
		mail.findViewById(R.id.dialog_pos).performClick();
		// An address without a valid form only raises a toast, and the dialog stays open.
		assertEquals(a.getString(R.string.login_error_mail), ShadowToast.getTextOfLatestToast());
		assertTrue(mail.isShowing());
		((EditText) mail.findViewById(R.id.dialog_edit)).setText("tess.tweet@example.org");
		mail.findViewById(R.id.dialog_pos).performClick();
		TestApp.waitFor(() -> a.findViewById(R.id.profile_social_twitter).isSelected());
		// a new sign-in shows the link the server reports
		a.findViewById(R.id.profile_logout).performClick();
		TestApp.waitFor(() -> !Charon.getInstance().isLogged() && a.currFrag() == null);
		// Signs in again on the same activity, so the Twitter state shown comes from the server's
		// reply.
		loggedIn(a, "Tess Tweet", "tess.tweet@example.org");
		assertTrue(a.findViewById(R.id.profile_social_twitter).isSelected());
		a.findViewById(R.id.profile_social_twitter).performClick();
		TestApp.waitFor(() -> !a.findViewById(R.id.profile_social_twitter).isSelected());
		// isConnected reads 0 once the link is removed; it read 2 after the Facebook link below.
		assertEquals(0, Charon.getInstance().isConnected());
		System.clearProperty("stubs.twitter.user");
	}

	@Test
	public void facebookConnectsAndDisconnectsFromTheProfile() throws Exception {
		MainActivity a = loggedIn("Fay Book", "fay.book@example.org");
		View face = a.findViewById(R.id.profile_social_face);
		face.performClick();
		TestApp.waitFor(face::isSelected);
		assertEquals(2, Charon.getInstance().isConnected());
		face.performClick();
		TestApp.waitFor(() -> !face.isSelected());
		assertEquals(0, Charon.getInstance().isConnected());
	}

	@Test
	public void loginPopGoesOnOnlyWithBothTermsAccepted() throws Exception {
		System.setProperty("facebook.user.id", "100000000000777");
		System.setProperty("facebook.user.email", "pia.pop@example.org");
		MainActivity a = TestApp.boot().get();
		a.openPop(new LoginFragment());
		a.findViewById(R.id.login_face).performClick();
		// The Facebook tap first shows the terms panel; the sign-in may go on only with both
		// switches checked.
		assertTrue(a.findViewById(R.id.login_container_privacy).isShown());
		((Switch) a.findViewById(R.id.login_privacy_tos)).setChecked(true);
		a.findViewById(R.id.login_privacy_accept).performClick();
		assertEquals(a.getString(R.string.login_error_checked), ShadowToast.getTextOfLatestToast());
		int[] steps = { 0 }; // time enough for a wrongly started sign-in to reach the server
		// Polls 21 times without a condition, giving a sign-in started by mistake time to complete
		// before the check.
		TestApp.waitFor(() -> ++steps[0] > 20);
		assertFalse(Charon.getInstance().isLogged());
		((Switch) a.findViewById(R.id.login_privacy_privacy)).setChecked(true);
		a.findViewById(R.id.login_privacy_accept).performClick();
		TestApp.waitFor(() -> text(a, R.id.main_user_name).contains("PIA POP"));
		// A successful sign-in closes the pop.
		assertNull(a.getFragmentManager().findFragmentById(R.id.main_shell_pop));
		assertEquals(2, Charon.getInstance().isConnected());
		System.clearProperty("facebook.user.id");
		System.clearProperty("facebook.user.email");
	}

	/** TWITTER on the profile, the OAuth page doing its redirect, then the e-mail dialog. */
	private static Dialog twitterMailDialog(MainActivity a) throws Exception {
		Dialog before = ShadowDialog.getLatestDialog();
		a.findViewById(R.id.profile_social_twitter).performClick();
		TestApp.waitFor(() -> ShadowDialog.getLatestDialog() != before);
		Dialog oauth = ShadowDialog.getLatestDialog();
		// The OAuth dialog's WebView is the first child of its content view.
		WebView web = (WebView) ((ViewGroup) oauth.findViewById(android.R.id.content)).getChildAt(0);
		HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
		// Redirects are not followed, so the Location header can be read and handed to the view's
		// client as the page's redirect would be.
		page.setInstanceFollowRedirects(false);
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, page.getHeaderField("Location"));
		TestApp.waitFor(() -> ShadowDialog.getLatestDialog() != oauth);
		return ShadowDialog.getLatestDialog();
	}

	private static MainActivity loggedIn(String name, String email) throws Exception {
		return loggedIn(TestApp.boot().get(), name, email);
	}

	private static MainActivity loggedIn(MainActivity a, String name, String email) throws Exception {
		TestApp.webLogin(a, name, email);
		TestApp.waitFor(() -> profileReady(a));
		return a;
	}

	/** The profile is shown and its counters have come. */
	private static boolean profileReady(MainActivity a) {
		// A lowered shield is taken as the sign that the counters have arrived.
		return a.currFrag() instanceof ProfileFragment && !TestApp.shield(a);
	}

	/**
	 * Opens the profile from the user bar and reads its like, check-in, reminder and badge counters.
	 * (Back is not used: Robolectric's Activity.onBackPressed finishes the activity.)
	 */
	private static String counters(MainActivity a) {
		a.findViewById(R.id.main_userbar).performClick();
		TestApp.waitFor(() -> profileReady(a));
		return text(a, R.id.profile_label_like) + text(a, R.id.profile_label_checkin) + text(a, R.id.profile_label_remind) + text(a, R.id.profile_label_fav);
	}

	/** Opens a section's list from the profile and waits until it is filled. */
	private static AbsListView list(MainActivity a, int section, int id) {
		// Goes through counters so the section is tapped on a ready profile.
		counters(a);
		a.findViewById(section).performClick();
		TestApp.waitFor(() -> a.currFrag() instanceof ListFragment && ((AbsListView) a.findViewById(id)).getAdapter() != null);
		return (AbsListView) a.findViewById(id);
	}

	/** Runs one of Charon's processes (as the app's sections start them) and waits for its success. */
	private static void run(Runnable process) {
		// -1 marks no reply yet; any code the listener sets ends the wait, and only 0 passes.
		int[] result = { -1 };
		Charon.getInstance().setVolatileListener((id, code) -> result[0] = code);
		process.run();
		TestApp.waitFor(() -> result[0] != -1);
		assertEquals(0, result[0]);
	}

	private static String text(MainActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Shows of the cached guide that carry the user's like or reminder. */
	private static int flagged(MainActivity a) {
		// The cursor is closed by try-with-resources; COUNT(*) always yields one row, so
		// moveToFirst finds it.
		try (Cursor rows = DbHelper.getInstance(a).getReadableDatabase().rawQuery("SELECT COUNT(*) FROM guide WHERE liked = 1 OR remind = 1", null)) {
			rows.moveToFirst();
			return rows.getInt(0);
		}
	}
}
