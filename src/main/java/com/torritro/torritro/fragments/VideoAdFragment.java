/*
 * Shows an ad image with a short blurb, then after a countdown collapses itself, passing the
 * "ytID" argument on as "autoPlay"; the skip button does the same at once. The countdown starts
 * once the image has either loaded or failed, and runs as a chain of TimeRunner steps posted on a
 * Handler that exists only between onResume and onPause. Pausing drops the pending steps, and
 * resuming restarts the full countdown if the ad is ready.
 */
package com.torritro.torritro.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.torritro.torritro.ImageFetcher;
import com.torritro.torritro.R;
import com.torritro.torritro.Utils;
import com.torritro.torritro.views.FetcherImageView;

public class VideoAdFragment extends KronosFragment {
    private ImageFetcher fetcher;
    /**
     * Seconds counted down before the fragment collapses.
     */
    private static final int AD_COUNTDOWN = 5;
    private Handler handler;
    private TextView timeLeft;
    private ProgressBar progress;
    /**
     * Set once the image load finishes either way; onResume uses it to decide whether to restart
     * the countdown.
     */
    private boolean adReady = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        fetcher = ImageFetcher.getInstance(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_video_ad, container, false);

        progress = (ProgressBar) v.findViewById(R.id.video_ad_progress);

        TextView blurb = (TextView) v.findViewById(R.id.video_ad_blurb);
        blurb.setTypeface(tGothic);
        blurb.setText(getArguments().getString("blurb"));
        // Measures at the fragment's real width with unspecified height so the line count and
        // height reflect the current text size.
        blurb.measure(View.MeasureSpec.makeMeasureSpec(realWidth, View.MeasureSpec.EXACTLY), 0);
        // shrink the blurb until it fits in two lines, ellipsizing if it still doesn't
        int count = 0;
        int limit = Math.round(Utils.dp2px(12, getActivity()));
        // With a density of 2, for example, 45.5dp is 91px, so max is 92px and limit is 24px.
        final int max = Math.round(Utils.dp2px(45.5f, getActivity())) + 1;
        while (blurb.getMeasuredHeight() > max || blurb.getLineCount() > 2) {
            blurb.setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.round(blurb.getTextSize()) - 1);
            blurb.measure(View.MeasureSpec.makeMeasureSpec(realWidth, View.MeasureSpec.EXACTLY), 0);
            count++;
            // Gives up after 102 shrink steps, when the text drops below 12dp, or when it reports
            // above 200px, then falls back to two lines cut off with an ellipsis.
            if (count > 101 || blurb.getTextSize() < limit || blurb.getTextSize() > 200) {
                if (blurb.getLineCount() > 2) {
                    blurb.setMaxLines(2);
                    blurb.setEllipsize(TextUtils.TruncateAt.END);
                }
                break;
            }
        }

        timeLeft = (TextView) v.findViewById(R.id.video_ad_time);
        timeLeft.setTypeface(tGothicObl);
        setTimeLeft(AD_COUNTDOWN);

        ((TextView) v.findViewById(R.id.video_ad_skip)).setTypeface(tGothic);

        ImageFetcher.RemoteImage image = fetcher.new RemoteImage(getArguments().getString("intraImage"));
        image.setFetcherListener(new ImageFetcher.FetcherListener() {

            @Override
            public void onImageSet(boolean fromCache) {
                progress.setVisibility(View.INVISIBLE);
                adReady = true;
                // A failed fetch also starts the countdown, so the ad never blocks playback.
                startCountdown(AD_COUNTDOWN);
            }

            @Override
            public void onFetchError() {
                progress.setVisibility(View.INVISIBLE);
                adReady = true;
                startCountdown(AD_COUNTDOWN);
            }
        });
        fetcher.getImage(image, (FetcherImageView) v.findViewById(R.id.video_ad_image));

        v.findViewById(R.id.video_ad_skip).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Bundle args = new Bundle();
                args.putString("autoPlay", getArguments().getString("ytID"));
                collapseFrag(false, args);
            }
        });

        return v;
    }

    private void setTimeLeft(int time) {
        // The " s " placeholder sits right after the start text; e.g. with a 10-character start
        // text, the span over indices 11 to 12 covers that "s" and draws the clock icon in its
        // place.
        Spannable span = new SpannableString(getResources().getString(R.string.video_ad_vidstart) + " s " + time + " " + getResources().getString(R.string.common_unit_time_second_abbrev));
        ImageSpan is = new ImageSpan(getActivity(), R.drawable.common_icon_time_black_larger, ImageSpan.ALIGN_BASELINE);
        span.setSpan(is, getResources().getString(R.string.video_ad_vidstart).length() + 1, getResources().getString(R.string.video_ad_vidstart).length() + 2, 0);
        timeLeft.setText(span);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Removes every pending step, so no countdown tick runs while paused; the handler is then
        // dropped so startCountdown posts nothing.
        handler.removeCallbacksAndMessages(null);
        handler = null;
    }

    @Override
    public void onResume() {
        super.onResume();

        handler = new Handler();
        if (adReady) {
            // The countdown restarts from the full 5 seconds, not from where it was paused.
            startCountdown(AD_COUNTDOWN);
        }
    }

    private void startCountdown(int time) {
        // When the image loads while paused, the handler is null and nothing is posted; onResume
        // starts the countdown later because adReady is already true.
        if (handler != null)
            handler.post(new TimeRunner(time));
    }

    private class TimeRunner implements Runnable {

        private int time = 0;

        @Override
        public void run() {
            setTimeLeft(time);

            // Starting at 5, the text shows 5 at once, then 4 down to 0 one second apart, and the
            // step with -1 collapses the fragment about six seconds after the start.
            if (time >= 0) {
                handler.postDelayed(new TimeRunner(time - 1), 1000);
            } else {
                Bundle args = new Bundle();
                args.putString("autoPlay", getArguments().getString("ytID"));
                collapseFrag(false, args);
            }
        }

        public TimeRunner(int time) {
            this.time = time;
        }

    }
}
