/*
 * Shows a web login page in a WebView and finishes the login when the page navigates to the app's
 * own authentication scheme. The request URL carries a random n1 value and a width in
 * density-independent pixels, and Charon signs the same path and query for a header, so the two
 * strings must stay identical. The WebViewClient loads every navigated URL itself and uses the
 * loaded and redirect flags so that progress is hidden only when a page finishes with no redirect
 * pending.
 */
package com.torritro.torritro.fragments;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.torritro.torritro.Charon;
import com.torritro.torritro.Debug;
import com.torritro.torritro.R;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class LoginFragment2 extends KronosFragment {

	private Charon charon;

	private WebView webview;
	private Map<String, String> headers = null;
	/**
	 * True once a page has finished with no redirect pending; onPageStarted sets it back to false.
	 */
	private boolean loaded;
	/**
	 * Set when a navigation is taken over before the current page finished, so that page's
	 * onPageFinished leaves the progress showing.
	 */
	private boolean redirect;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		charon = Charon.getInstance();

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View v = inflater.inflate(R.layout.fragment_login_2, container, false);

		webview = (WebView) v.findViewById(R.id.login_web);

		WebSettings ws = webview.getSettings();
		ws.setJavaScriptEnabled(true);
		ws.setSupportZoom(true);
		ws.setBuiltInZoomControls(true);
		ws.setDisplayZoomControls(false); //remove zoom buttons

		// Value from 0 to 9999998, so each request URL and its signature differ.
		int randomInt = new Random().nextInt(9999999);

		DisplayMetrics metrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

		int webViewWidth = 0;
		// On a tablet the width comes from the height, for example 1600 × 0.9 × 0.6 / 2.0 density
		// = 432; on a phone 1080 wide at density 3.0 gives 360.
		if(isTablet()){
			webViewWidth = Math.round(realHeight * 0.9f * 0.6f / metrics.density);
		}else{
			webViewWidth = Math.round(realWidth / metrics.density);
		}

		String targetUrl = "https://www.fashionchannel.example/mobile/gateway/gateway.php?" +
                                            "n1=" 	+ randomInt +
                                           "&w=" 	+ webViewWidth
				;

		headers = new HashMap<>();
		// The signed string is the URL without its host, with the parameters in the same order;
		// any change to one must be made to the other too.
		headers.put("X-Torritro-device-signature", charon.buildAuthHeader("gateway/gateway.php?" +
                                                                                "n1=" 	+ randomInt +
                                                                               "&w=" 	+ webViewWidth,
                                                                                null)
				);

		Debug.i("Loading: " + targetUrl);

		webview.loadUrl(targetUrl,headers);

		webview.setPadding(0, 0, 0, 0);
		//Allows the page to be shown as zoomed out if it would normally take more space
		ws.setLoadWithOverviewMode(true);
		//Allows the page to be shown as zoomed to fit the screen
		ws.setUseWideViewPort(true);



		webview.setWebViewClient(new WebViewClient(){
			@Override
			public void onPageFinished(WebView view, String url) {
				// Trace: a page starts (loaded false), a redirect is taken over (redirect true),
				// and that page finishes: redirect is cleared and progress stays. The next finish
				// sets loaded and hides the progress.
				if(!redirect){loaded = true;}
				if(loaded && !redirect) {
					hideProgress();
				}else{
					redirect = false;
				}
				super.onPageFinished(view, url);
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				loaded = false;
				showProgress();
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				boolean handled = true;
				// A navigation taken over before the current page has finished counts as a
				// redirect.
				if(!loaded){redirect = true;}
				Debug.i("Overriding url: " + url);
				// The app-scheme URL is never loaded; it only triggers authenticated() and returns
				// true. Any other URL is loaded here, and true keeps the view from loading it again.
				if(url.startsWith("torritro://authentication")){
					authenticated();
				}else {
					loaded = false;
					webview.loadUrl(url);
				}
				return handled;
			}
		});
		webview.setWebChromeClient(new WebChromeClient());

		return v;
	}

	/**
	 * Leaves progress showing while Charon completes the new login.
	 */
	private void authenticated(){
		Debug.i("Authenticated!");
		showProgress();
		charon.newLogin();
	}
}
