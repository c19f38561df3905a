/*
 * Shows the videos of one VideoObject as a list of titled thumbnails; the object is picked from
 * Charon's p23_vidObjects by the "vidIndex" argument. A tap plays the item's id in YoutubeActivity
 * when the YouTube API service is available. Otherwise it goes through a vnd.youtube intent, or to
 * a YouTube watch page in the browser if nothing handles that intent.
 */
package com.torritro.torritro.fragments;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.youtube.player.YouTubeApiServiceUtil;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.torritro.torritro.Charon;
import com.torritro.torritro.ImageFetcher;
import com.torritro.torritro.R;
import com.torritro.torritro.Utils;
import com.torritro.torritro.activities.YoutubeActivity;
import com.torritro.torritro.objects.VideoObject;
import com.torritro.torritro.objects.VideoObject.VideoItem;
import com.torritro.torritro.views.FetcherImageView;

import java.util.List;

public class VideoItemsFragment extends KronosFragment {
  private Charon charon;
  private ImageFetcher fetcher;
  private LayoutInflater inflater;

  private ListView list;

  private VideoObject vObject = null;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    charon = Charon.getInstance();
    charon.setContext(getActivity());
    fetcher = ImageFetcher.getInstance(getActivity());

    if (!getArguments().containsKey("vidIndex"))
      finish();

    // get throws if vidIndex lies outside p23_vidObjects.
    vObject = charon.p23_vidObjects.get(getArguments().getInt("vidIndex"));
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    this.inflater = inflater;
    View v = inflater.inflate(R.layout.fragment_video_items, container, false);

    ((TextView) v.findViewById(R.id.video_items_title)).setTypeface(tGothic);
    ((TextView) v.findViewById(R.id.video_items_title)).setText(vObject.title);

    list = (ListView) v.findViewById(R.id.video_items_list);
    list.setOnItemClickListener(new OnItemClickListener() {

      @Override
      public void onItemClick(AdapterView<?> parentView, View itemView, int position,
          long id) {
        // There are three fallbacks in order: the in-app player, an external handler for the
        // vnd.youtube scheme, then the browser.
        if (YouTubeApiServiceUtil.isYouTubeApiServiceAvailable(getActivity()) == YouTubeInitializationResult.SUCCESS) {
          Intent targetActivity = new Intent(getActivity(),
              YoutubeActivity.class);
          targetActivity.putExtra("target", vObject.videos.get(position).id);
          startActivity(targetActivity);
        } else {
          Intent hopefullyYoutube = new Intent(Intent.ACTION_VIEW,
              Uri.parse("vnd.youtube:" + vObject.videos.get(position).id));
          // The id goes both in the URI and as a VIDEO_ID extra for handlers that read either one.
          hopefullyYoutube.putExtra("VIDEO_ID", vObject.videos.get(position).id);
          if (!Utils.isCallable(hopefullyYoutube, getActivity())) {
            // Video URL in a browser
            Intent inTheBrowser = new Intent(Intent.ACTION_VIEW);
            inTheBrowser.setData(Uri.parse("http://www.youtube.com/watch?v="
                + vObject.videos.get(position).id));
            startActivity(inTheBrowser);
          } else
            startActivity(hopefullyYoutube);
        }
      }
    });

    list.setAdapter(new VideoItemAdapter(getActivity(), vObject.videos));

    return v;
  }

  private class VideoItemAdapter extends ArrayAdapter<VideoItem> {
    public VideoItemAdapter(Context context, List<VideoItem> objects) {
      super(context, 0, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      if (convertView == null) {
        convertView = inflater.inflate(R.layout.item_video_item, parent, false);

        ((TextView) convertView.findViewById(R.id.item_video_item_title))
            .setTypeface(tGothic);
      }

      ((TextView) convertView.findViewById(R.id.item_video_item_title))
          .setText(getItem(position).title);

      // Set on every bind, unlike the typeface, because prop differs per item. Example: realWidth
      // 1080 gives width 540, and prop 1.78 gives height round(303.4) = 303.
      convertView.findViewById(R.id.item_video_item_image)
          .getLayoutParams().width = realWidth / 2;
      convertView.findViewById(R.id.item_video_item_image)
          .getLayoutParams().height = Math.round((realWidth / 2) / getItem(position).prop);
      // Unlike the dashboard, the item's image value is used as the full URL.
      fetcher
          .getImage(
              fetcher.new RemoteImage(getItem(position).image),
              (FetcherImageView) convertView
                  .findViewById(R.id.item_video_item_image));

      return convertView;
    }
  }
}
