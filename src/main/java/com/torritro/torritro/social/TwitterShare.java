package com.torritro.torritro.social;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.ConfigurationBuilder;

/**
 * Signs in to Twitter with OAuth: a request token, the authorization page in a WebView dialog,
 * the callback with its verifier, then the access token, kept in token. The network steps run
 * off the main thread; the listener hears back on the main thread. The consumer key and secret
 * are the system properties twitter.consumer.key and twitter.consumer.secret.
 */
public class TwitterShare {
	private static final String TAG = "TwitterShare";
	private static final String CALLBACK_URL = "torritro://twitter";

	public AccessToken token;

	private Activity act;
	private dialogListener listener;
	private Handler handler = new Handler(Looper.getMainLooper());

	public TwitterShare(Activity act) {
		this.act = act;
	}

	public void setDialogListener(dialogListener listener) {
		this.listener = listener;
	}

	/**
	 * Starts a new sign-in. Its outcome reaches the listener: onComplete once token holds the
	 * access token, onError when a step fails or the user closes the dialog.
	 */
	public void login() {
		final Twitter twitter = new TwitterFactory(new ConfigurationBuilder()
				.setOAuthConsumerKey(System.getProperty("twitter.consumer.key", "YOUR_TWITTER_CONSUMER_KEY"))
				.setOAuthConsumerSecret(System.getProperty("twitter.consumer.secret", "YOUR_TWITTER_CONSUMER_SECRET"))
				.build()).getInstance();
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					final RequestToken requestToken = twitter.getOAuthRequestToken(CALLBACK_URL);
					handler.post(new Runnable() {
						@Override
						public void run() {
							showDialog(twitter, requestToken);
						}
					});
				} catch (TwitterException e) {
					fail("Request token: " + e.getMessage());
				}
			}
		}).start();
	}

	/**
	 * Shows the authorization page. The page ends by sending the browser to the callback URL,
	 * which the WebViewClient takes instead of loading.
	 */
	private void showDialog(final Twitter twitter, final RequestToken requestToken) {
		if (act.isFinishing()) {
			return;
		}
		final Dialog dialog = new Dialog(act);
		final boolean[] done = {false};
		WebView webView = new WebView(act);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			@SuppressWarnings("deprecation")
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (!url.startsWith(CALLBACK_URL)) {
					return false;
				}
				if (!done[0]) {
					done[0] = true;
					dialog.dismiss();
					onCallback(twitter, requestToken, Uri.parse(url));
				}
				return true;
			}
		});
		// Closing the dialog by back or a touch outside ends the sign-in.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface d) {
				if (!done[0]) {
					done[0] = true;
					fail("Cancelled");
				}
			}
		});
		dialog.setContentView(webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		dialog.show();
		webView.loadUrl(requestToken.getAuthorizationURL());
	}

	/**
	 * The callback carries oauth_verifier when the user allowed access, or denied when not.
	 */
	private void onCallback(final Twitter twitter, final RequestToken requestToken, Uri callback) {
		final String verifier = callback.getQueryParameter("oauth_verifier");
		String tokenBack = callback.getQueryParameter("oauth_token");
		if (verifier == null || verifier.length() == 0) {
			fail("Access denied");
			return;
		}
		if (tokenBack != null && !tokenBack.equals(requestToken.getToken())) {
			fail("Callback for another request token");
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					final AccessToken accessToken = twitter.getOAuthAccessToken(requestToken, verifier);
					handler.post(new Runnable() {
						@Override
						public void run() {
							token = accessToken;
							if (listener != null) {
								listener.onComplete(accessToken.getScreenName());
							}
						}
					});
				} catch (TwitterException e) {
					fail("Access token: " + e.getMessage());
				}
			}
		}).start();
	}

	private void fail(final String message) {
		Log.e(TAG, message);
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onError(message);
				}
			}
		});
	}

	public interface dialogListener {
		public void onError(String value);
		public void onComplete(String value);
	}
}
