package com.torritro.torritro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.torritro.torritro.activities.MainActivity;
import com.torritro.torritro.fragments.WebFragment;
import com.torritro.torritro.views.FetcherImageView;

/** Check-in (job 12) in Connect: the sheet, its banners, the check-in and its badge, the promo claim. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CheckinTest {

	@After
	public void rotateBanners() {
		System.clearProperty("stubs.checkin.banners");
	}

	/** A text card before, a promo after: check in, earn the first badge, claim the promo by e-mail. */
	@Test
	public void checkInEarnsBadgeAndPromoIsClaimedByMail() throws Exception {
		MainActivity a = signedInSheet("301,302", "Check Inn", "check.inn@example.org");
		assertEquals(View.VISIBLE, a.findViewById(R.id.connect_checkin_button).getVisibility());
		assertEquals(View.VISIBLE, a.findViewById(R.id.connect_checkin_ad).getVisibility());
		assertEquals("The Fashion Book", text(a, R.id.connect_checkin_ad_title));
		assertEquals(a.getString(R.string.connect_author_pre) + " Anna Sarti", text(a, R.id.connect_checkin_ad_authors));

		((EditText) a.findViewById(R.id.connect_checkin_edit)).setText("Prima fila, è festa!");
		a.findViewById(R.id.connect_checkin_button).performClick();
		TestApp.waitFor(() -> a.findViewById(R.id.connect_checkin_badge_title).getVisibility() == View.VISIBLE && !TestApp.shield(a));
		assertEquals(a.getString(R.string.connect_badge), text(a, R.id.connect_checkin_badge_title));
		assertEquals("First check-in", text(a, R.id.connect_checkin_badge_text));
		assertEquals(View.INVISIBLE, a.findViewById(R.id.connect_checkin_button).getVisibility());

		// The post banner is the promo: an e-mail is asked, a wrong one refused, a right one claims it.
		FetcherImageView banner = (FetcherImageView) a.findViewById(R.id.connect_checkin_banner);
		assertEquals(View.VISIBLE, banner.getVisibility());
		TestApp.waitFor(() -> color(banner) != 0);
		assertNotEquals(GREY, color(banner));
		banner.performClick();
		Dialog mail = ShadowDialog.getLatestDialog();
		((EditText) mail.findViewById(R.id.dialog_edit)).setText("not-an-address");
		mail.findViewById(R.id.dialog_pos).performClick();
		assertEquals(a.getString(R.string.connect_error_mail), ShadowToast.getTextOfLatestToast());
		assertTrue(mail.isShowing());
		((EditText) mail.findViewById(R.id.dialog_edit)).setText("check.inn@example.org");
		mail.findViewById(R.id.dialog_pos).performClick();
		TestApp.waitFor(() -> color(banner) == GREY);

		// Opened again, the sheet is in the checked-in state with the used promo.
		a.findViewById(R.id.connect_checkin_close).performClick();
		openSheet(a);
		assertEquals(a.getString(R.string.connect_checked_in), text(a, R.id.connect_checkin_badge_title));
		assertEquals(View.INVISIBLE, a.findViewById(R.id.connect_checkin_button).getVisibility());
		TestApp.waitFor(() -> color(banner) == GREY);
	}

	/** A promo before the check-in: claimed, it shows as used in its place. After it, a book with a link opens its page. */
	@Test
	public void prePromoClaimedShowsUsed() throws Exception {
		MainActivity a = signedInSheet("302,305", "Pre Promo", "pre.promo@example.org");
		FetcherImageView banner = (FetcherImageView) a.findViewById(R.id.connect_checkin_banner);
		TestApp.waitFor(() -> color(banner) != 0);
		banner.performClick();
		Dialog mail = ShadowDialog.getLatestDialog();
		((EditText) mail.findViewById(R.id.dialog_edit)).setText("pre.promo@example.org");
		mail.findViewById(R.id.dialog_pos).performClick();
		TestApp.waitFor(() -> color(banner) == GREY);
		assertEquals(View.VISIBLE, banner.getVisibility());

		a.findViewById(R.id.connect_checkin_button).performClick();
		TestApp.waitFor(() -> a.findViewById(R.id.connect_checkin_badge_title).getVisibility() == View.VISIBLE && !TestApp.shield(a));
		assertEquals("Style Notes", text(a, R.id.connect_checkin_ad_title));
		a.findViewById(R.id.connect_checkin_ad).performClick();
		TestApp.waitFor(() -> a.currFrag() instanceof WebFragment);
		assertEquals("http://www.tvchannel.example/libri/305", a.currFrag().getArguments().getString("webTarget"));
	}

	/** On a tablet: an image banner before; after the check-in a linked banner, which opens its page. */
	@Test
	@Config(qualifiers = "xlarge-land")
	public void tabletImageThenLinkedBanner() throws Exception {
		MainActivity a = signedInSheet("304,303", "Tab Let", "tab.let@example.org");
		assertEquals(View.VISIBLE, a.findViewById(R.id.connect_container_gen).getVisibility());
		assertEquals(View.VISIBLE, a.findViewById(R.id.connect_checkin_banner).getVisibility());
		assertNotEquals(View.VISIBLE, a.findViewById(R.id.connect_checkin_ad).getVisibility());
		a.findViewById(R.id.connect_checkin_button).performClick();
		TestApp.waitFor(() -> a.findViewById(R.id.connect_checkin_badge_title).getVisibility() == View.VISIBLE && !TestApp.shield(a));

		// A tap beside the sheet closes it; opened again it says "checked in".
		a.findViewById(R.id.connect_container_gen).performClick();
		assertNotEquals(View.VISIBLE, a.findViewById(R.id.connect_shell_checkin).getVisibility());
		openSheet(a);
		assertEquals(a.getString(R.string.connect_checked_in), text(a, R.id.connect_checkin_badge_title));
		assertEquals(2, Charon.getInstance().p25_postType);
		a.findViewById(R.id.connect_checkin_banner).performClick();
		TestApp.waitFor(() -> a.currFrag() instanceof WebFragment);
		assertEquals("http://www.tvchannel.example/programmi/1007", a.currFrag().getArguments().getString("webTarget"));
	}

	private static final int GREY = 0xFF9E9E9E;

	/** With these pre and post banners, boots, signs in and opens the check-in sheet. */
	private static MainActivity signedInSheet(String banners, String name, String email) throws Exception {
		System.setProperty("stubs.checkin.banners", banners);
		MainActivity a = TestApp.boot().get();
		TestApp.webLogin(a, name, email);
		a.onBackPressed();
		openSheet(a);
		return a;
	}

	/** Opens Connect if needed, waits for the programme on air, taps check-in and waits for the sheet. */
	private static void openSheet(MainActivity a) {
		if (a.findViewById(R.id.connect_button_checkin) == null)
			a.findViewById(R.id.main_menu_container_connect).performClick();
		TestApp.waitFor(() -> a.findViewById(R.id.connect_checkin_title) != null && text(a, R.id.connect_checkin_title).length() > a.getString(R.string.connect_title_pre).length() + 1 && !TestApp.shield(a));
		a.findViewById(R.id.connect_button_checkin).performClick();
		TestApp.waitFor(() -> a.findViewById(R.id.connect_shell_checkin).getVisibility() == View.VISIBLE && !TestApp.shield(a));
	}

	private static int color(FetcherImageView v) {
		Drawable d = v.getImageDrawable();
		return d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap() != null ? ((BitmapDrawable) d).getBitmap().getPixel(0, 0) : 0;
	}

	private static String text(MainActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}
}
