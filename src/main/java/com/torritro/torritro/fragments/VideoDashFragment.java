/*
 * Builds the video dashboard: a paged spotlight carousel with bullet indicators, plus a list of
 * video-area tiles. On tablets the carousel sits above a horizontal list with a 60/40 height
 * split; on phones the carousel is the vertical list's header. onCreateView only builds empty
 * views. onStart shows progress and asks Charon for the video areas, and marshalledResult fills
 * the bullets, the pager adapter and the tile adapter when process 27 reports back. Tile taps open
 * a VideoAreaFragment, and spotlight play buttons open a VideoAdFragment or play the video
 * directly.
 */
package com.torritro.torritro.fragments;

import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PointF;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;
import com.torritro.torritro.Charon;
import com.torritro.torritro.Debug;
import com.torritro.torritro.ImageFetcher;
import com.torritro.torritro.ImageFetcher.RemoteImage;
import com.torritro.torritro.R;
import com.torritro.torritro.Utils;
import com.torritro.torritro.adapters.VidTileAdapter;
import com.torritro.torritro.objects.VideoSpotlightObject;
import com.torritro.torritro.objects.VideoTileObject;
import com.torritro.torritro.views.FetcherImageView;
import com.torritro.torritro.views.HorizontalListView;

import java.util.ArrayList;
import java.util.List;

public class VideoDashFragment extends KronosFragment {
  private Charon charon;
  private LayoutInflater inflater;
  private ImageFetcher fetcher;
  /**
   * Index of the spotlight page whose bullet is selected. onPageSelected keeps it in step with the
   * pager, and marshalledResult clamps it on each reload.
   */
  private int currSpotlight = 0;
  private LinearLayout shellBullets;
  private ViewPager pager;
  /**
   * Phone-only height of the carousel header frame; it stays 0 on tablets.
   */
  private int frameHeight = 0;

  private HorizontalListView hList;
  /**
   * Tablet-only tile size: the height left below the pager. It is used as each tile's width and
   * height and as the start offset of the tile slide-in animation, and stays 0 on phones.
   */
  private int listHeight = 0;

  private ListView list;
  private FrameLayout frame;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    charon = Charon.getInstance();
    fetcher = ImageFetcher.getInstance(getActivity());

    // The "autoArea" argument jumps straight to that area's screen, before this fragment has built
    // any views.
    if (getArguments() != null && getArguments().containsKey("autoArea"))
      gotoVideoArea(getArguments().getInt("autoArea"));
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    this.inflater = inflater;
    View v = inflater.inflate(R.layout.fragment_video_dash, container, false);

    ((TextView) v.findViewById(R.id.video_dash_title)).setTypeface(tGothic);

    // Built in code rather than inflated. marshalledResult adds one bullet per spotlight, and the
    // bullets sit over the bottom centre of the pager with a 5dp margin.
    shellBullets = new LinearLayout(getActivity());
    shellBullets.setLayoutParams(new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.WRAP_CONTENT,
        FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM
        | Gravity.CENTER_HORIZONTAL));
    ((FrameLayout.LayoutParams) shellBullets.getLayoutParams()).bottomMargin = Math
        .round(Utils.dp2px(5.0F, getActivity()));
    shellBullets.setOrientation(LinearLayout.HORIZONTAL);
    shellBullets.setGravity(Gravity.CENTER);

    pager = new ViewPager(getActivity());
    pager.setOverScrollMode(View.OVER_SCROLL_NEVER);
    pager.setOnTouchListener(new OnTouchListener() {

      @Override
      public boolean onTouch(View v, MotionEvent event) {
        PointF downP = new PointF();
        PointF curP = new PointF();
        int act = event.getAction();
        if (act == MotionEvent.ACTION_DOWN || act == MotionEvent.ACTION_MOVE
            || act == MotionEvent.ACTION_UP) {
          // Keep parent views from stealing the pager's touch events
          ((ViewGroup) v).requestDisallowInterceptTouchEvent(true);
          if (downP.x == curP.x && downP.y == curP.y) {

          }
        }
        // Returning false lets the pager still handle the event and scroll; this listener only
        // stops parent views from intercepting it.
        return false;
      }
    });

    pager.setOnPageChangeListener(new OnPageChangeListener() {

      @Override
      public void onPageSelected(int position) {
        // This assumes exactly one bullet per page, which is how marshalledResult builds them. The
        // old bullet is cleared before the new one is selected.
        shellBullets.getChildAt(currSpotlight).setSelected(false);
        shellBullets.getChildAt(position).setSelected(true);
        currSpotlight = position;
      }

      @Override
      public void onPageScrolled(int position, float positionOffset,
          int positionOffsetPixels) {
        // Pages are found by the position tag that instantiateItem sets. For example, at width
        // 1000, halfway from page 2 the offset is 500 pixels: page 2's image shifts +250 and page
        // 3's image shifts -500 + 250 = -250. The step is skipped at offset 0, where position + 1
        // may be past the last page.
        if (positionOffset != 0) {
          // Parallax: the spotlight images move at half the scroll speed
          pager.findViewWithTag(position)
              .findViewById(R.id.item_video_dash_spotlight_image)
              .setTranslationX(0.5f * positionOffsetPixels);
          pager
              .findViewWithTag(position + 1)
              .findViewById(R.id.item_video_dash_spotlight_image)
              .setTranslationX(-0.5f * pager.getWidth() + 0.5f * positionOffsetPixels);
        }
      }

      @Override
      public void onPageScrollStateChanged(int state) {
      }
    });

    if (isTablet()) {
      hList = (HorizontalListView) v.findViewById(R.id.video_dash_list);

      ((FrameLayout)v.findViewById(R.id.video_dash_shell_pager)).addView(pager);
      ((FrameLayout)v.findViewById(R.id.video_dash_shell_pager)).addView(shellBullets);

      // Example: with realHeight 1200 and a 100px title bar, usable is 1100, the pager gets
      // round(660) = 660, and the tile list gets 440.
      int usableHeight = realHeight -
              getResources().getDimensionPixelSize(R.dimen.common_titlebar_height);
      int pagerHeight = Math.round(usableHeight * 0.6F);
      listHeight = usableHeight - pagerHeight;
      Debug.i("Listheight: " + listHeight + " usable: " + usableHeight + " pager: " + pagerHeight);
      v.findViewById(R.id.video_dash_shell_pager).getLayoutParams().height = pagerHeight;
      hList.getLayoutParams().height = listHeight;
    } else {
      list = (ListView) v.findViewById(R.id.video_dash_list);
      frame = new FrameLayout(getActivity());
      // The phone header is 40% of the screen height, capped at the screen width. For example,
      // height 3000 and width 1000 give 1200, which is capped to 1000.
      frameHeight = Math.round(realHeight * 0.4F);
      if (frameHeight > realWidth)
        frameHeight = realWidth;

      // AbsListView.LayoutParams is used because the frame becomes a ListView header.
      frame.setLayoutParams(new AbsListView.LayoutParams(
          ListView.LayoutParams.MATCH_PARENT, frameHeight));

      frame.addView(pager);
      frame.addView(shellBullets);

      // The header is added here, before marshalledResult gives the list its adapter.
      list.addHeaderView(frame);
    }


    return v;
  }

  @Override
  public void onStart() {
    super.onStart();

    getTracker().set(Fields.SCREEN_NAME, "Video");
    getTracker().send(MapBuilder.createAppView().build());

    showProgress();
    // The reply arrives later through marshalledResult with process id 27, which also hides the
    // progress shown here.
    charon.getVideoAreas();
  }

  @Override
  public void marshalledResult(int processId, int processResult) {
    super.marshalledResult(processId, processResult);

    // Process 27 fills p27_objects_spot and p27_objects_areas, which are read below. A result of 0
    // rebuilds the screen; any other result closes the fragment. The adapters get copies, since
    // the next start refills the lists on Charon's own thread while they are shown.
    if (processId == 27) {
      hideProgress();
      if (processId == 27 && processResult == 0) {
        shellBullets.removeAllViews();

        // The bullets are rebuilt on every reload so their count matches the new pager adapter.
        for (int i=0; i<charon.p27_objects_spot.size(); i++) {
          ImageView bullet = new ImageView(getActivity());
          bullet.setLayoutParams(new LinearLayout.LayoutParams(
              LinearLayout.LayoutParams.WRAP_CONTENT,
              LinearLayout.LayoutParams.WRAP_CONTENT));
          int margin = Math.round(Utils.dp2px(5.0F, getActivity()));
          ((LinearLayout.LayoutParams) bullet.getLayoutParams()).leftMargin = margin;
          ((LinearLayout.LayoutParams) bullet.getLayoutParams()).rightMargin = margin;
          bullet.setImageResource(R.drawable.video_dash_bullet);
          shellBullets.addView(bullet);
        }

        pager.setAdapter(new SpotlightAdapter(new ArrayList<VideoSpotlightObject>(charon.p27_objects_spot)));
        // currSpotlight survives reloads, so the previously viewed page is restored; a reload
        // with fewer pages starts at the first.
        if (currSpotlight >= charon.p27_objects_spot.size())
          currSpotlight = 0;
        pager.setCurrentItem(currSpotlight);
        // Guards the case of zero spotlights, where there is no bullet to select.
        if (shellBullets.getChildCount() > 0)
          shellBullets.getChildAt(currSpotlight).setSelected(true);

        if (isTablet()) {
          hList.setAdapter(new VidTileLargeAdapter(getActivity(), new ArrayList<VideoTileObject>(charon.p27_objects_areas)));
          hList.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parentView, View itemView, int position, long id) {
              // The tapped tile's area id is read back from the list's own item at that position.
              gotoVideoArea(((VideoTileObject) hList.getItemAtPosition(position)).id);
            }
          });

        } else {
          // Phone tiles get half the screen width, rounded; for example, 1080 becomes 540. Taps
          // come back as area ids through TileClickListener.
          list.setAdapter(new VidTileAdapter(getActivity(), new ArrayList<VideoTileObject>(charon.p27_objects_areas), fetcher,
              Math.round(realWidth / 2.f),
                    tGothicObl, tUtopia, tGothic,
              new VidTileAdapter.TileClickListener() {

                @Override
                public void onTileClicked(int id) {
                  gotoVideoArea(id);
                }

              }));
        }
      } else if (processId == 27) {
        // Any result other than 0 for process 27 closes this screen.
        finish();
      }
    }
  }

  /**
   * Creates one page per spotlight on demand. Each page object is its view, so isViewFromObject
   * compares identity and destroyItem removes that same view.
   */
  private class SpotlightAdapter extends PagerAdapter {
    private List<VideoSpotlightObject> objects;

    public SpotlightAdapter(List<VideoSpotlightObject> objects) {
      this.objects = objects;
    }

    @Override
    public int getCount() {
      return objects.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
      return view == ((View) object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
      // Uses the fragment's inflater, which onCreateView stores; pages can only be built after
      // that.
      final View v = inflater.inflate(R.layout.item_video_dash_spotlight,
          container, false);

      ((TextView) v.findViewById(R.id.item_video_dash_spotlight_call))
          .setTypeface(tUtopia);
      ((TextView) v.findViewById(R.id.item_video_dash_spotlight_title))
          .setTypeface(tGothicObl);
      ((TextView) v.findViewById(R.id.item_video_dash_spotlight_time))
          .setTypeface(tGothicObl);
      ((TextView) v.findViewById(R.id.item_video_dash_spotlight_description))
          .setTypeface(tUtopia);

      // On tablets these text sizes replace the layout's sizes for the call-out and title.
      if (isTablet()) {
        ((TextView) v.findViewById(R.id.item_video_dash_spotlight_call))
            .setTextSize(14);
        ((TextView) v.findViewById(R.id.item_video_dash_spotlight_title))
            .setTextSize(26);
      }

      ((TextView) v.findViewById(R.id.item_video_dash_spotlight_call))
          .setText(objects.get(position).subtitle);
      ((TextView) v.findViewById(R.id.item_video_dash_spotlight_call)).setTextColor(Color
          .parseColor(objects.get(position).colorSub));
      ((TextView) v.findViewById(R.id.item_video_dash_spotlight_call))
          .setBackgroundColor(Color
          .parseColor(objects.get(position).colorSubBack));

      ((TextView) v.findViewById(R.id.item_video_dash_spotlight_title))
          .setText(objects.get(position).title + "\u00A0");
      ((TextView) v.findViewById(R.id.item_video_dash_spotlight_title)).setTextColor(Color
          .parseColor(objects.get(position).colorTitle));
      ((TextView) v.findViewById(R.id.item_video_dash_spotlight_title))
          .setBackgroundColor(Color
          .parseColor(objects.get(position).colorTitleBack));

      ((TextView) v.findViewById(R.id.item_video_dash_spotlight_time))
          .setText(durationToText(objects.get(position).duration) + "\u00A0");
      ((TextView) v.findViewById(R.id.item_video_dash_spotlight_description))
          .setText(objects.get(position).description);

      ((FetcherImageView) v.findViewById(R.id.item_video_dash_spotlight_image))
          .setScaleType(ImageView.ScaleType.CENTER_CROP);

      // hasIntrastate decides the route. It either opens a VideoAdFragment with the tablet or
      // phone cover image, or plays the object's id as a YouTube video. The final position
      // captures which spotlight this page shows.
      v.findViewById(R.id.item_video_dash_spotlight_play)
          .setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
              if (objects.get(position).hasIntrastate())
                gotoInterState(objects.get(position).id,
                    objects.get(position).intraTitle,
                    objects.get(position).intraLink,
                    isTablet() ? objects.get(position).intraCoverTab
                        : objects.get(position).intraCover);
              else
                Utils.playYoutubeVideo(getActivity(), objects.get(position).id);
            }

          });

      // The image URL is the fixed host followed by the object's imageUrl path.
      RemoteImage imgRef = fetcher.new RemoteImage(
          "http://www.media-portal.example" + objects.get(position).imageUrl);
      imgRef.setKeepProportionsSmallest();
      imgRef.setUpscaleable(true);
      fetcher.getImage(
          imgRef,
          (FetcherImageView) v.findViewById(R.id.item_video_dash_spotlight_image));

      container.addView(v, 0);
      // findViewWithTag in onPageScrolled looks up this tag; the boxed Integer matches by equals.
      v.setTag(position);
      return v;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
      ((ViewPager) container).removeView((View) object);
    }
  }

  /**
   * Tablet tile adapter. Each tile is a square of listHeight and slides up into place the first
   * time its position is shown while scrolling forward.
   */
  private class VidTileLargeAdapter extends ArrayAdapter<VideoTileObject> {
    /**
     * Highest position animated so far. Only positions beyond it animate, so scrolling back or
     * rebinding a position already seen does not replay the animation.
     */
    private int lastPosition = -1;
    private AnimatorSet baseSet;

    public VidTileLargeAdapter(Context context, List<VideoTileObject> objects) {
      super(context, 0, objects);
      baseSet = new AnimatorSet();
      // Slides a tile from listHeight pixels below up to 0 over 500 ms. The target stays null here
      // and is set on each clone.
      ObjectAnimator translate = ObjectAnimator.ofFloat(null, "translationY", listHeight, 0);
      translate.setDuration(500);
      baseSet.play(translate);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      if (convertView == null) {
        convertView = inflater.inflate(R.layout.item_video_dash_tile, parent, false);

        // Square sizing happens only when a view is inflated; recycled views keep it.
        convertView.getLayoutParams().width = listHeight;
        convertView.getLayoutParams().height = listHeight;
        convertView.findViewById(R.id.item_video_dash_tile_image).getLayoutParams().width = listHeight;
        convertView.findViewById(R.id.item_video_dash_tile_image).getLayoutParams().height = listHeight;
        ((FetcherImageView)convertView.findViewById(R.id.item_video_dash_tile_image)).setScaleType(ImageView.ScaleType.FIT_XY);

        ((TextView) convertView.findViewById(R.id.item_video_dash_tile_title))
            .setTypeface(tGothicObl);
        ((TextView) convertView.findViewById(R.id.item_video_dash_tile_subtitle))
            .setTypeface(tUtopia);
        ((TextView) convertView.findViewById(R.id.item_video_dash_tile_vidsleft))
            .setTypeface(tGothic);
      }

      // When showTitle is false both texts are blanked, so a recycled view cannot keep another
      // tile's title.
      if (getItem(position).showTitle) {
        ((TextView) convertView.findViewById(R.id.item_video_dash_tile_title))
            .setText(getItem(position).title + "\u00A0");
        ((TextView) convertView.findViewById(R.id.item_video_dash_tile_subtitle))
            .setText(getItem(position).subtitle);
      } else {
        ((TextView) convertView.findViewById(R.id.item_video_dash_tile_title))
            .setText("");
        ((TextView) convertView.findViewById(R.id.item_video_dash_tile_subtitle))
            .setText("");
      }

      // Badge with the unseen count. INVISIBLE rather than GONE keeps its space in the tile
      // layout.
      if (getItem(position).unseen > 0) {
        convertView.findViewById(R.id.item_video_dash_tile_vidsleft)
            .setVisibility(View.VISIBLE);
        ((TextView) convertView.findViewById(R.id.item_video_dash_tile_vidsleft))
            .setText(String.valueOf(getItem(position).unseen));
      } else
        convertView.findViewById(R.id.item_video_dash_tile_vidsleft)
            .setVisibility(View.INVISIBLE);

      fetcher.getImage(
          fetcher.new RemoteImage("http://www.media-portal.example"
              + getItem(position).imageUrl),
          (FetcherImageView) convertView.findViewById(R.id.item_video_dash_tile_image));

      // Example: the first draw animates positions 0 to 3 and sets lastPosition to 3. Going back
      // to position 1 animates nothing, and position 4 animates next.
      if (position > lastPosition) {
        playFancyAnimation(convertView);
        if (getItem(position).unseen > 0) {
          AnimatorSet pop = (AnimatorSet) AnimatorInflater.loadAnimator
                  (getContext(), R.animator.pop);
          pop.setTarget(convertView.findViewById(R.id.item_video_dash_tile_vidsleft));
          // The badge pop starts 300 ms after the tile's slide begins.
          pop.setStartDelay(300);
          pop.start();
        }
        lastPosition = position;
      }
      return convertView;
    }

    private void playFancyAnimation(View target) {
      // Cloning gives each tile its own animator and leaves the shared baseSet untargeted for
      // later clones.
      AnimatorSet clone = baseSet.clone();
      clone.setTarget(target);
      clone.start();
    }
  }

  /**
   * Above one hour the whole hours are shown, then rounded minutes. For example, 5400 gives 1 hour
   * and " 30" minutes, and 7300 gives 2 hours, remainder 100, then " 2" minutes. Exactly 3600
   * gives " 60" minutes, and anything under 60, including 0, shows " 1" minute, save a zero
   * remainder after whole hours, which shows no minutes. Results without hours start with a space.
   */
  private String durationToText(int seconds) {
      String durString = "";
      if (seconds > 3600) {
          if (seconds < 7200) {
              durString += "1 " + getResources().getString(R.string.common_unit_time_hour_s);
              seconds -= 3600;
          } else {
              durString += (int) Math.floor(seconds / 3600.f) + " " +
                  getResources().getString(R.string.common_unit_time_hour_p);
              seconds %= 3600;
          }
      }

      if (seconds == 0 && !durString.equals(""))
          return durString;
      if (seconds < 60)
          durString += " 1 " + getResources().getString(R.string.common_unit_time_minute_s);
      else
          durString += " " + Math.round(seconds / 60.f) +
              " " + getResources().getString(R.string.common_unit_time_minute_p);

      return durString;
  }

  /**
   * Opens the area screen, passing its id under "areaId".
   */
  private void gotoVideoArea(int areaId) {
    Fragment newFrag = new VideoAreaFragment();
    Bundle args = new Bundle();
    args.putInt("areaId", areaId);
    newFrag.setArguments(args);
    loadFrag(newFrag, false);
  }

  /**
   * Passes the video id, blurb, link and cover image under the keys "ytID", "blurb", "url" and
   * "intraImage".
   */
  private void gotoInterState(String ytID, String blurb, String url, String intraImage) {
    Fragment newFrag = new VideoAdFragment();
    Bundle args = new Bundle();
    args.putString("ytID", ytID);
    args.putString("blurb", blurb);
    args.putString("url", url);
    args.putString("intraImage", intraImage);
    newFrag.setArguments(args);
    loadFrag(newFrag, false);
  }

  @Override
  public void receiveArguments(Bundle args) {
    super.receiveArguments(args);

    // An "autoPlay" argument plays that YouTube id right away; the superclass handles the other
    // arguments.
    if (args.containsKey("autoPlay"))
      Utils.playYoutubeVideo(getActivity(), args.getString("autoPlay"));
  }
}
