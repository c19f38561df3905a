/*
 * Shows the URL from the "webTarget" argument in a WebView with JavaScript and pinch zoom, and
 * adds back, forward and close buttons. The WebViewClient keeps two flags, loaded and redirect.
 * Together they hide the progress and update the buttons' alpha only when a page finishes without
 * a URL change cutting in first. The back key moves through the WebView history before handing off
 * to KronosFragment. The close button leaves the page at once.
 */
package com.torritro.torritro.fragments;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import com.torritro.torritro.Debug;
import com.torritro.torritro.R;
import com.torritro.torritro.activities.MainActivity;

public class WebFragment extends KronosFragment {

    private WebView webview;
    private ImageButton buttonPrev, buttonNext, buttonClose;

    private boolean loaded, redirect;

    private String target;

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the argument is missing, target stays null and is loaded as-is in onCreateView.
        if (getArguments() != null && getArguments().containsKey("webTarget"))
            target = getArguments().getString("webTarget");
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_web, container, false);

        buttonPrev = (ImageButton)v.findViewById(R.id.web_nav_button_prev);
        buttonNext = (ImageButton)v.findViewById(R.id.web_nav_button_next);
        buttonClose = (ImageButton)v.findViewById(R.id.web_nav_button_close);

        webview = (WebView)v.findViewById(R.id.web_web);

        WebSettings ws = webview.getSettings();
        ws.setJavaScriptEnabled(true);
        ws.setSupportZoom(true);
        ws.setBuiltInZoomControls(true);
        ws.setDisplayZoomControls(false);

        Debug.i("WebFrag with target: " + target);

        webview.loadUrl(target);
        webview.setPadding(0, 0, 0, 0);
        ws.setLoadWithOverviewMode(true);
        ws.setUseWideViewPort(true);

        buttonPrev.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (webview.canGoBack()) webview.goBack();
            }
        });
        buttonNext.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (webview.canGoForward()) webview.goForward();
            }
        });
        buttonClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        });

        webview.setWebViewClient(new WebViewClient() {
            @Override public void onPageFinished(WebView view, String url) {
                // Trace for a redirect: page A starts and loaded becomes false.
                // shouldOverrideUrlLoading then sets redirect. When A finishes, loaded stays false
                // and the else branch clears redirect. When B finishes, loaded becomes true and
                // the progress is hidden.
                if (!redirect) loaded = true;
                if (loaded && !redirect) {
                    hideProgress();
                    // Each arrow is dimmed to 0.65 when there is no history in its direction.
                    if (view.canGoBack())
                        buttonPrev.setAlpha(1.0f);
                    else buttonPrev.setAlpha(0.65f);
                    if (view.canGoForward())
                        buttonNext.setAlpha(1.0f);
                    else buttonNext.setAlpha(0.65f);
                }
                else redirect = false;

                super.onPageFinished(view, url);
            }

            @Override public void onPageStarted(WebView view, String url, Bitmap favicon) {
                loaded = false;
                showProgress();
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // A new URL before the current page finished counts as a redirect. The next
                // onPageFinished is then skipped once and clears the flag. The page loads it here,
                // so the view is told not to load it again.
                if (!loaded) redirect = true;
                // The new page counts as not loaded until its own onPageFinished runs.
                loaded = false;
                webview.loadUrl(url);
                return true;
            }
        });

        return v;
    }

    /**
     * Returns true when the WebView history used up the press. Otherwise, on tablets the side bar
     * is shown before the super result is returned.
     */
    @Override public boolean onBackPressed() {
        final boolean rtn;
        if (webview.canGoBack()) { webview.goBack(); rtn = true; }
        else {
            if (isTablet()) ((MainActivity) getActivity()).showSideBar();
            rtn = super.onBackPressed();
        }

        return rtn;
    }

    // –––––––––––––––––––  Private methods  –––––––––––––––––––

    private void goBack() {
        // On tablets with a back stack, the side bar is shown and the fragment finishes. On
        // tablets without one, the menu is shown and the fragment stays. On phones it just
        // finishes.
        if (isTablet() && getFragmentManager().getBackStackEntryCount() > 0) ((MainActivity) getActivity()).showSideBar();
        else if (isTablet()) {
            ((MainActivity) getActivity()).showStupidMenu();
            return;
        }
        finish();
    }
}
