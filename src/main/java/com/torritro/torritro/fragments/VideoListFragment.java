/*
 * Shows video groups loaded through the Charon singleton, in one of two layouts chosen by
 * isTablet. onStart shows a progress counter and calls charon.getVideos(). When marshalledResult
 * later reports pid 23, it hides the counter and, on result 0, refills the active adapter from
 * charon.p23_vidObjects. On phones each row shows a title, a count and a bar whose width grows
 * with the group's video count, and tapping a row opens VideoItemsFragment. On tablets each row
 * holds a horizontal strip of thumbnails sized from barHeight, and tapping a thumbnail opens that
 * video. All adapters inflate through the inflater field, so they work only after onCreateView has
 * stored it.
 */
package com.torritro.torritro.fragments;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.android.youtube.player.YouTubeApiServiceUtil;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.torritro.torritro.Charon;
import com.torritro.torritro.ImageFetcher;
import com.torritro.torritro.R;
import com.torritro.torritro.Utils;
import com.torritro.torritro.activities.YoutubeActivity;
import com.torritro.torritro.objects.VideoObject;
import com.torritro.torritro.views.FetcherImageView;
import com.torritro.torritro.views.HorizontalListView;

import java.util.ArrayList;
import java.util.List;

public class VideoListFragment extends KronosFragment {

    private Charon charon;
    private ListView list;
    private ImageFetcher fetcher;
    private VideoObjectAdapter adapter;
    private VideoTitleThumbAdapter tAdapter;

    private LayoutInflater inflater;
    /**
     * Stays 0 on phones. On tablets onCreate sets it to a fifth of realHeight, for example 1000 /
     * 5 = 200 px, which is both the row height and the thumbnail height.
     */
    private int barHeight = 0;

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        charon = Charon.getInstance();
        charon.setContext(getActivity());

        // The fetcher and barHeight are set only here because only the tablet adapters use them.
        if (isTablet()) {
            fetcher = ImageFetcher.getInstance(getActivity());
            barHeight = Math.round(realHeight / (float) 5);
        }
    }

    @Override public void marshalledResult(int pid, int result) {
        super.marshalledResult(pid, result);
        // The counter is hidden for every pid 23 result, including failures, but the list is
        // refilled only when result is 0.
        if (pid == 23) hideCounterProgress();

        if (pid == 23 && result == 0) {
            // Only the adapter matching the onCreateView branch exists, so this check has to match
            // that one. Clearing before addAll replaces the rows instead of appending a second
            // copy.
            if (isTablet()) { tAdapter.clear(); tAdapter.addAll(charon.p23_vidObjects); tAdapter.notifyDataSetChanged(); }
            else { adapter.clear(); adapter.addAll(charon.p23_vidObjects); adapter.notifyDataSetChanged(); }
        }
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        this.inflater = inflater;
        // The inflater was stored just above so the inner adapters can inflate rows later.
        View v = inflater.inflate(R.layout.fragment_video, container, false);

        ((TextView)v.findViewById(R.id.video_title)).setTypeface(tGothic);

        list = (ListView)v.findViewById(R.id.video_list);

        if (isTablet()) {
            tAdapter = new VideoTitleThumbAdapter(getActivity(), new ArrayList<>());
            list.setAdapter(tAdapter);
        } else {
            adapter = new VideoObjectAdapter(getActivity(), new ArrayList<>());
            list.setAdapter(adapter);
            // Phone rows open the group as a whole. Tablet rows have no row click and react to
            // taps on single thumbnails instead.
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Fragment f = new VideoItemsFragment();
                    Bundle args = new Bundle();
                    // The row position is passed on as-is, and it matches the order in which
                    // p23_vidObjects was added to the adapter.
                    args.putInt("vidIndex", position);
                    f.setArguments(args);
                    loadFrag(f, false);
                }
            });
        }

        return v;
    }

    @Override public void onStart() {
        super.onStart();
        getTracker().set(Fields.SCREEN_NAME, "Video");
        getTracker().send(MapBuilder.createAppView().build());

        // Runs on every onStart, so the list is fetched again each time the fragment becomes
        // visible. marshalledResult hides the counter again.
        showCounterProgress();
        charon.getVideos();
    }

    private class VideoObjectAdapter extends ArrayAdapter<VideoObject> {
        /**
         * Pixels of bar per video. 0 means not yet computed; it is worked out once, on the first
         * getView call.
         */
        private int extendBase = 0;

        public VideoObjectAdapter(Context context, List<VideoObject> objects) {
            super(context, 0, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_video_object, parent, false);

                ((TextView)convertView.findViewById(R.id.item_video_object_count)).setTypeface(tGothic);
                ((TextView)convertView.findViewById(R.id.item_video_object_title)).setTypeface(tGothic);

                // Fonts and widths are set only when a row is first inflated. Recycled views keep
                // them.
                convertView.findViewById(R.id.item_video_object_title).getLayoutParams().width = Math.round(realWidth * 0.4f);
                convertView.findViewById(R.id.item_video_object_count).getLayoutParams().width = Math.round(realWidth * 0.1f);
            }

            // Half of 95% of the width is split into p23_max + 1 steps. With realWidth 1000 and
            // p23_max 9: 950 * 0.5 / 10 = 47.5, rounded to 48 px, so a group of 9 videos gets a
            // 432 px bar. Later changes to p23_max do not change the step.
            if (extendBase == 0)
                extendBase = Math.round((realWidth * 0.95f) * 0.5f / (charon.p23_max + 1));

            ((TextView) convertView.findViewById(R.id.item_video_object_count))
                    .setText(String.valueOf(getItem(position).videos.size()));
            ((TextView) convertView.findViewById(R.id.item_video_object_title))
                    .setText(getItem(position).title);
            // The layout params are changed in place, so requestLayout below is needed for the new
            // width to take effect on a recycled view.
            convertView.findViewById(R.id.item_video_object_extender).getLayoutParams().width = getItem(position).videos.size() * extendBase;
            convertView.requestLayout();

            return convertView;
        }
    }

    private class VideoTitleThumbAdapter extends ArrayAdapter<VideoObject> {
        public VideoTitleThumbAdapter(Context context, List<VideoObject> objects) {
            super(context, 0, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_video_object, parent, false);

                ((TextView)convertView.findViewById(R.id.item_video_object_title)).setTypeface(tGothic);

                // The row takes the same height as its thumbnails so the horizontal strip fills
                // it.
                convertView.getLayoutParams().height = barHeight;
            }

            ((TextView)convertView.findViewById(R.id.item_video_object_title)).setText(getItem(position).title);
            ((HorizontalListView)convertView.findViewById(R.id.item_video_object_hlist)).setAdapter
                    (new VideoThumbAdapter(getContext(), getItem(position).videos));
            ((HorizontalListView)convertView.findViewById(R.id.item_video_object_hlist)).
                    setOnItemClickListener(new AdapterView.OnItemClickListener() {
                // position comes from the enclosing getView, so a tap looks up the video in the
                // group shown on that row.
                @Override public void onItemClick(AdapterView<?> adapterView,
                                                  View view, int thumbPosition, long l) {
                    // If the YouTube API service reports SUCCESS, the id goes to YoutubeActivity
                    // as "target". Otherwise a vnd.youtube: URI is tried, and the watch URL in a
                    // browser is used when Utils.isCallable rejects that intent.
                    if (YouTubeApiServiceUtil.isYouTubeApiServiceAvailable(getActivity()) == YouTubeInitializationResult.SUCCESS) {
                        Intent youtube = new Intent(getActivity(), YoutubeActivity.class);
                        youtube.putExtra("target", getItem(position).videos.get(thumbPosition).id);
                        startActivity(youtube);
                    } else {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" +
                                getItem(position).videos.get(thumbPosition).id));
                        intent.putExtra("VIDEO_ID", getItem(position).videos.get(thumbPosition).id);
                        if (!Utils.isCallable(intent, getActivity())) {
                            Intent in = new Intent(Intent.ACTION_VIEW);
                            in.setData(Uri.parse("http://www.youtube.com/watch?v=" +
                                    getItem(position).videos.get(thumbPosition).id));
                            startActivity(in);
                        }
                        else startActivity(intent);
                    }
                }
            });

            return convertView;
        }

        private class VideoThumbAdapter extends ArrayAdapter<VideoObject.VideoItem> {
            public VideoThumbAdapter(Context context, List<VideoObject.VideoItem> objects) {
                super(context, 0, objects);
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.item_video_thumb, parent, false);

                    ((TextView)convertView.findViewById(R.id.item_video_thumb_text)).setTypeface(tGothic);
                    ((FetcherImageView)convertView.findViewById(R.id.item_video_thumb_image)).setScaleType(ImageView.ScaleType.FIT_XY);
                }

                // Width is prop times barHeight. For example, prop 1.5 with barHeight 200 gives
                // 300 px. The outer view, text and image are all given this width, and the view
                // and image also get barHeight.
                int barWidth = Math.round(getItem(position).prop * barHeight);

                convertView.getLayoutParams().height = barHeight;
                convertView.getLayoutParams().width = barWidth;
                convertView.findViewById(R.id.item_video_thumb_text).getLayoutParams().width = barWidth;
                convertView.findViewById(R.id.item_video_thumb_image).getLayoutParams().width = barWidth;
                convertView.findViewById(R.id.item_video_thumb_image).getLayoutParams().height = barHeight;

                ((TextView)convertView.findViewById(R.id.item_video_thumb_text)).setText(getItem(position).title);
                // fetcher is non-null only on tablets, which is the only path that builds this
                // adapter.
                fetcher.getImage(fetcher.new RemoteImage(getItem(position).image),
                        (FetcherImageView)convertView.findViewById(R.id.item_video_thumb_image));

                return convertView;
            }
        }
    }
}
