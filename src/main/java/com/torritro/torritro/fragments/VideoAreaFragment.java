/*
 * Shows one video area: onCreateView asks Charon for the area's first page, and marshalledResult
 * reacts to Charon's finished processes by id, with 28 for an area page, 29 for a like and 30 for
 * an unlike. The first successful page builds a header once, and each page then creates or extends
 * a VideoAdapter, and while the area holds more videos than are loaded, a paging listener is
 * installed. Tapping a video plays it or opens the ad fragment, and after a delay it opens a share
 * panel on that row. The selectedVideoId field is shared by the adapter, openShare and
 * ShareRunnable, so at most one row shows the panel, even as rows are recycled. Tablet and phone
 * layouts differ throughout, chosen by isTablet().
 */
package com.torritro.torritro.fragments;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView.ScaleType;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;
import com.torritro.torritro.Charon;
import com.torritro.torritro.ImageFetcher;
import com.torritro.torritro.ImageFetcher.RemoteImage;
import com.torritro.torritro.R;
import com.torritro.torritro.Utils;
import com.torritro.torritro.objects.VideoAreaObject.VideoObject;
import com.torritro.torritro.views.FetcherImageView;
import com.torritro.torritro.views.HorizontalListView;
import com.torritro.torritro.views.HorizontalListView.RunningOutOfDataListener;

import java.util.ArrayList;
import java.util.List;

public class VideoAreaFragment extends KronosFragment{
	
	private Charon charon;
	private TextView title;
	/**
	 * Keeps the header from being added twice when later pages arrive; onCreateView resets it
	 * because each new view needs its own header.
	 */
	private boolean headerSet = false;
	private ImageFetcher fetcher;
	/**
	 * These three heights are computed only on tablets, in onCreateView, and are read when the
	 * header and rows are sized.
	 */
	private int imageHeight;
	private int descHeight;
	private int listHeight;
	private FrameLayout shellHeader;
	private HorizontalListView hList;
	private View buttonInvite;
	private View buttonLike;
	private LayoutInflater inflater;
	private ListView list;
	/**
	 * Holds the videoId of the row whose share panel is open; the empty string means no row is
	 * open.
	 */
	private String selectedVideoId = "";
	
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		charon = Charon.getInstance();
		fetcher = ImageFetcher.getInstance(getActivity());
		// Resets the unseen count for this area, found through the index keyed by the areaId
		// argument; a link opens the area before the index is loaded.
		if(charon.p27_areaIndex.indexOfKey(getArguments().getInt("areaId")) >= 0)
			charon.p27_objects_areas.get(charon.p27_areaIndex.get(getArguments().getInt("areaId"))).unseen = 0;
	}
	
	/**
	 * Charon reports each finished request here with its process id and a result, where 0 means
	 * success.
	 */
	@Override
	public void marshalledResult(int processId, int processResult){
		super.marshalledResult(processId, processResult);
		// The progress indicator is hidden for any result of these three processes, including
		// failures.
		if(processId == 28 || processId == 29 || processId == 30){
			hideProgress();
			if(processId == 28 && processResult == 0){
				if(!headerSet){
					View header = inflater.inflate(R.layout.item_video_area_header, list, false);
					if(isTablet()){
						header.findViewById(R.id.item_video_area_header_shell_image).getLayoutParams().height = imageHeight;
						header.findViewById(R.id.item_video_area_header_description).getLayoutParams().height = descHeight;
					}else{
						// Phone header height is 30% of the screen height, capped at half the
						// width: with a height of 1280 and a width of 720, 384 is capped to 360.
						int frameHeight = Math.round(0.3f * realHeight);
						if(frameHeight > 0.5f * realWidth){
							frameHeight = Math.round(0.5f * realWidth);
						}
						header.findViewById(R.id.item_video_area_header_shell_image).getLayoutParams().height = frameHeight;
					}
					title.setText(charon.p28_area.areaTitle);
					((TextView)header.findViewById(R.id.item_video_area_header_title)).setTypeface(tGothicObl);
					((TextView)header.findViewById(R.id.item_video_area_header_subtitle)).setTypeface(tGothicObl);
					((TextView)header.findViewById(R.id.item_video_area_header_description)).setTypeface(tUtopia);
					((TextView)header.findViewById(R.id.item_video_area_header_title)).setTextColor(Color.parseColor(charon.p28_area.colorTitle));
					((TextView)header.findViewById(R.id.item_video_area_header_title)).setBackgroundColor(Color.parseColor(charon.p28_area.colorTitleBack));
					((TextView)header.findViewById(R.id.item_video_area_header_title)).setText(charon.p28_area.title+"\u00A0");
					((TextView)header.findViewById(R.id.item_video_area_header_subtitle)).setTextColor(Color.parseColor(charon.p28_area.colorSub));
					((TextView)header.findViewById(R.id.item_video_area_header_subtitle)).setBackgroundColor(Color.parseColor(charon.p28_area.colorSubBack));
					((TextView)header.findViewById(R.id.item_video_area_header_subtitle)).setText(charon.p28_area.subtitle+"\u00A0");
					((TextView)header.findViewById(R.id.item_video_area_header_description)).setText(charon.p28_area.description);
					// The area's imageUrl is a path, so the site host is prefixed here and in the
					// invite link.
					RemoteImage image = fetcher.new RemoteImage("http://www.videoportal.example"+charon.p28_area.imageUrl);
					image.setKeepProportionsSmallest();
					image.setUpscaleable(true);
					((FetcherImageView)header.findViewById(R.id.item_video_area_header_image)).setScaleType(ScaleType.CENTER_CROP);
					fetcher.getImage(image, (FetcherImageView)header.findViewById(R.id.item_video_area_header_image));
					
					// On tablets the invite and like buttons live in the fragment layout; on
					// phones they live in the header, so buttonLike is set from the header there.
					if(isTablet()){
						buttonInvite.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								Utils.shareText(getActivity(), getResources().getString(R.string.guide_invite)
										.replace("[PROGRAM_TITLE]", charon.p28_area.title)
										.replace("[PROGRAM_LINK]", "http://www.videoportal.example"+charon.p28_area.inviteLink));
							}
						});
					}else{
						header.findViewById(R.id.item_video_area_header_button_invite).setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								Utils.shareText(getActivity(), getResources().getString(R.string.guide_invite)
										.replace("[PROGRAM_TITLE]", charon.p28_area.title)
										.replace("[PROGRAM_LINK]", "http://www.videoportal.example"+charon.p28_area.inviteLink));
							}
						});
						buttonLike = header.findViewById(R.id.item_video_area_header_button_like);
					}
					
					if(charon.p28_area.liked){
						buttonLike.setSelected(true);
					}
					// The button's selected state decides between unlike and like; it changes only
					// when process 29 or 30 reports success, not on the tap itself.
					buttonLike.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							if(!charon.isLogged()){
								Toast.makeText(getActivity(), R.string.common_noauth, Toast.LENGTH_LONG).show();
							}else{
								showProgress();
								if(v.isSelected()){
									charon.unlikeVideoArea(charon.p28_area.id);
								} else{
									charon.likeVideoArea(charon.p28_area.id);
								}
							}
						}
					});
					
					// On phones the header is added before the adapter is first set below, which
					// older ListView versions require; it also wraps the adapter in a
					// HeaderViewListAdapter.
					if(isTablet()){
						shellHeader.addView(header);
					}else{
						// Not selectable: the header is no video, so a tap on it plays nothing.
						list.addHeaderView(header, null, false);
					}
					
					headerSet = true;
				}
				if(isTablet()){
					// The adapter gets its own copy of the videos, which Charon fills on its own
					// thread; a refresh adds the new page to it here.
					if(charon.p28_refresh){
						VideoAdapter adapter = (VideoAdapter)hList.getAdapter();
						// Only videos past the adapter's current count are appended, so a page of
						// 10 arriving after 20 loaded adds items 20 to 29.
						adapter.addAll(charon.p28_area.videos.subList(adapter.getCount(), charon.p28_area.videos.size()));
					}else{
						hList.setAdapter(new VideoAdapter(getActivity(), new ArrayList<VideoObject>(charon.p28_area.videos), listHeight));
					}
				}else{
					if(charon.p28_refresh){
						// The header wraps the adapter, so the VideoAdapter must be unwrapped
						// before new videos can be appended.
						VideoAdapter adapter = (VideoAdapter)((HeaderViewListAdapter)list.getAdapter()).getWrappedAdapter();
						adapter.addAll(charon.p28_area.videos.subList(adapter.getCount(), charon.p28_area.videos.size()));
					}else{
						// Phone rows get a thumbnail a third of the screen width wide.
						list.setAdapter(new VideoAdapter(getActivity(), new ArrayList<VideoObject>(charon.p28_area.videos), Math.round(realWidth/3f)));
					}
				}
				
				// Paging stays on while totalVids exceeds the loaded count; each request uses the
				// loaded count as its offset.
				if(charon.p28_area.totalVids > charon.p28_area.videos.size()){
					if(isTablet()){
						hList.setRunningOutOfDataListener(new RunningOutOfDataListener() {
							@Override
							public void onRunningOutOfData() {
								showProgress();
								charon.getVideoArea(charon.p28_area.id, charon.p28_area.videos.size());
							}
						}, 1);
					}else{
						list.setOnScrollListener(new OnScrollListener() {
							private int preLast;
							@Override
							public void onScrollStateChanged(AbsListView view, int scrollState) {}
							@Override
							public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
								// The last visible position equals totalItemCount (the header
								// included) once the list is scrolled to its end.
								final int lastItem = firstVisibleItem + visibleItemCount;				 
								if(lastItem == totalItemCount) {
									// preLast stops repeated scroll events at the same end from
									// requesting the same page again; a new page raises
									// totalItemCount, which allows the next request.
									if(preLast != lastItem) {
										preLast = lastItem;
										showProgress();
										charon.getVideoArea(charon.p28_area.id, charon.p28_area.videos.size());
									}
								}
							}
						});
					}
				}else{
					// Once everything is loaded, the paging listeners are removed, so no more
					// requests are made.
					if(isTablet()){
						hList.setRunningOutOfDataListener(null, 0);
					}else{
						list.setOnScrollListener(null);
					}
				}
				
			}else if(processId == 29 && processResult == 0){
				buttonLike.setSelected(true);
			}else if(processId == 30 && processResult == 0){
				buttonLike.setSelected(false);
			}else if (processId == 28){
				finish();
			}
		}
	}
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		this.inflater = inflater;
		View v = inflater.inflate(R.layout.fragment_video_area, container, false);
		
		// Tablet split: the area below the info bar goes 40% to the image, 12% to the description
		// and the rest to the list, so 1000 px gives 400, 120 and 480.
		if(isTablet()){
			int usableHeight = realHeight - getResources().getDimensionPixelSize(R.dimen.live_infobar_height);
			imageHeight = Math.round(usableHeight * 0.4f);
			descHeight = Math.round(usableHeight * 0.12f);
			listHeight = usableHeight - imageHeight - descHeight;
			
			buttonInvite = v.findViewById(R.id.video_area_button_invite);
			buttonLike = v.findViewById(R.id.video_area_button_like);
			hList = (HorizontalListView) v.findViewById(R.id.video_area_list);
			hList.getLayoutParams().height = listHeight;
			hList.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// On tablets the share panel opens before the video is played or the ad is
					// shown; the phone listener does the reverse and uses the non-tablet cover.
					openShare(view, position, ((VideoObject)parent.getItemAtPosition(position)).title+"\n"+((VideoObject)parent.getItemAtPosition(position)).shareUrl);
					
					if(charon.p28_area.hasIntrastate){
						gotoInterState(((VideoObject)parent.getItemAtPosition(position)).videoId, charon.p28_area.intraTitle, charon.p28_area.intraLink, charon.p28_area.intraCoverTab);
					}else{
						Utils.playYoutubeVideo(getActivity(), ((VideoObject)parent.getItemAtPosition(position)).videoId);
					}
				}
			});
			shellHeader = (FrameLayout) v.findViewById(R.id.video_area_shell_header);
		}else{
			// getItemAtPosition accounts for the header row, so positions here map straight to
			// VideoObjects.
			list = (ListView) v.findViewById(R.id.video_area_list);
			list.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					if(charon.p28_area.hasIntrastate){
						gotoInterState(((VideoObject)parent.getItemAtPosition(position)).videoId, charon.p28_area.intraTitle, charon.p28_area.intraLink, charon.p28_area.intraCover);
					}else{
						Utils.playYoutubeVideo(getActivity(), ((VideoObject)parent.getItemAtPosition(position)).videoId);
					}
					openShare(view, position, ((VideoObject)parent.getItemAtPosition(position)).title+"\n"+((VideoObject)parent.getItemAtPosition(position)).shareUrl);
				}
			});
		}

		title = (TextView) v.findViewById(R.id.video_area_title);
		title.setTypeface(tGothic);
		headerSet = false;
		showProgress();
		// Offset 0 requests the first page; the answer arrives in marshalledResult as process 28.
		charon.getVideoArea(getArguments().getInt("areaId"), 0);
		return v;
	}
	
	/**
	 * Rounds to whole minutes, and anything under 60 s shows as one minute, save a zero remainder
	 * after whole hours, which shows no minutes. The strict > 3600
	 * means exactly one hour reads as 60 minutes. When there is no hour part, the text starts with
	 * a space.
	 */
	private String durationToText(int duration){
		String toReturn = "";
		int dur;
		// Examples: 5400 gives one hour and 30 minutes, 7200 gives two hours with no minutes, and
		// 90 gives 2 minutes, since 1.5 rounds up.
		if(duration > 3600){
			if(duration < 2*3600){
				toReturn += 1+" "+getResources().getString(R.string.common_unit_time_hour_s);
				dur = duration - 3600; 
			}else{
				toReturn += (int) Math.floor(duration/3600.0)+" "+getResources().getString(R.string.common_unit_time_hour_p);
				dur = duration % 3600;
			}
		}else{
			dur = duration;
		}
		if(dur == 0 && duration > 3600){
			// Whole hours read without minutes.
			return toReturn;
		}else if(dur < 60){
			toReturn += " "+1+" "+getResources().getString(R.string.common_unit_time_minute_s);
			return toReturn;
		}else{
			toReturn += " "+Math.round(dur/60.0f)+" "+getResources().getString(R.string.common_unit_time_minute_p);
			return toReturn;
		}
	}
	
	@Override
	public void receiveArguments(Bundle args){
		super.receiveArguments(args);
		// The ad hands its video back as "autoPlay" when it collapses.
		if(args.containsKey("autoPlay"))
			Utils.playYoutubeVideo(getActivity(), args.getString("autoPlay"));
	}
	
	private void gotoInterState(String ytID, String blurb, String url, String intraImage){
		Fragment f = new VideoAdFragment();
		Bundle args = new Bundle();
		args.putString("ytID", ytID);
		args.putString("blurb", blurb);
		args.putString("url", url);
		args.putString("intraImage", intraImage);
		f.setArguments(args);
		loadFrag(f, false);
	}
	
	private void openShare(View v, int position, String shareText){
		// Before a new row opens, every visible row with a share panel is closed and its colors
		// are restored.
		if(selectedVideoId.compareTo("") != 0){
			for(int i = 0; i < (isTablet() ? hList.getChildCount() : list.getChildCount()); i++){
				if(isTablet()){
					// A visible child may have no share view, such as the phone header, so these
					// rows are skipped by the null check.
					View toClose = hList.getChildAt(i).findViewById(R.id.item_video_area_item_share);
					if(toClose != null){
						toClose.setVisibility(View.INVISIBLE);
						hList.getChildAt(i).setBackgroundResource(R.color.effe_beige);
						((TextView)hList.getChildAt(i).findViewById(R.id.item_video_area_item_subtitle)).setTextColor(getResources().getColor(R.color.text_comment_light));
					}
				}else{
					View toClose = list.getChildAt(i).findViewById(R.id.item_video_area_item_share);
					if(toClose != null){
						// Phones collapse the panel with GONE, while tablets keep its space with
						// INVISIBLE, so horizontal rows keep their size.
						toClose.setVisibility(View.GONE);
						list.getChildAt(i).setBackgroundResource(R.color.effe_beige);
						((TextView)list.getChildAt(i).findViewById(R.id.item_video_area_item_subtitle)).setTextColor(getResources().getColor(R.color.text_comment_light));
					}
				}
			}
		}
		// The row's holder carries the videoId that ShareRunnable later compares against.
		VideoItemHolder holder = (VideoItemHolder)v.getTag();
		selectedVideoId = holder.videoId;
		// The panel opens 800 ms later, on the row view's message queue.
		v.postDelayed(new ShareRunnable(shareText, v), 800);
	}
	
	private class ShareRunnable implements Runnable{

		private String shareText;
		private View v;
		
		public ShareRunnable(String shareText, View v){
			this.shareText = shareText;
			this.v = v;
		}
		
		@Override
		public void run() {
			// A row recycled for another video in the meantime is left closed.
			if(selectedVideoId.compareTo(((VideoItemHolder)v.getTag()).videoId) != 0)
				return;
			v.findViewById(R.id.item_video_area_item_share).setVisibility(View.VISIBLE);
			v.setBackgroundResource(R.color.item_video_open);
			((TextView)v.findViewById(R.id.item_video_area_item_subtitle)).setTextColor(Color.WHITE);
			
			// The share buttons act only when their app is installed; otherwise they are dimmed to
			// 40% and get no listener.
			if(hasFB()){
				v.findViewById(R.id.item_video_area_item_share_fb).setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						try{
							Intent intent = new Intent(android.content.Intent.ACTION_SEND);
						    intent.setType("text/plain");
						    intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
						    intent.putExtra(android.content.Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name));
						    // setPackage sends the share intent straight to that app; a failure to
						    // start it is only logged.
						    intent.setPackage("com.facebook.katana");
						    startActivity(intent);
						}catch(Exception e){
						    e.printStackTrace();
						}
					}
				});
			} else{
				v.findViewById(R.id.item_video_area_item_share_fb).setAlpha(0.4f);
			}
			if(hasTW()){
				v.findViewById(R.id.item_video_area_item_share_tw).setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						try{
							Intent share = new Intent(android.content.Intent.ACTION_SEND);
							share.setType("text/plain");
							share.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
							share.setPackage("com.twitter.android");
							startActivity(share);
						}catch(Exception e){
							e.printStackTrace();
						}
					}
				});
			}else{
				v.findViewById(R.id.item_video_area_item_share_tw).setAlpha(0.4f);
			}
		}
	}
	/**
	 * getApplicationInfo throws NameNotFoundException when the package is absent, and that is read
	 * as not installed.
	 */
	private boolean hasFB(){
		try{
		    getActivity().getPackageManager().getApplicationInfo("com.facebook.katana", 0);
		    return true;
		}catch (PackageManager.NameNotFoundException e){
			return false;
		}
	}
	private boolean hasTW(){
		try{
			getActivity().getPackageManager().getApplicationInfo("com.twitter.android", 0);
		    return true;
		}catch (PackageManager.NameNotFoundException e){
			return false;
		}
	}
	
	private class VideoAdapter extends ArrayAdapter<VideoObject>{

		/**
		 * Highest position animated so far; rows scrolled back into view are not animated again.
		 */
		private int mLastPosition = -1;
		private int imageWidth;

		public VideoAdapter(Context context, List<VideoObject> objects, int imageWidth) {
			// Resource id 0 is passed because getView inflates its own row layout.
			super(context, 0, objects);
			this.imageWidth = imageWidth;
		}

		public View getView(int position, View convertView, ViewGroup parent){
			VideoItemHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_video_area_item, parent, false);	
				holder = new VideoItemHolder();
				holder.title = (TextView) convertView.findViewById(R.id.item_video_area_item_title);
				holder.subtitle = (TextView) convertView.findViewById(R.id.item_video_area_item_subtitle);
				holder.time = (TextView) convertView.findViewById(R.id.item_video_area_item_time);
				holder.image = (FetcherImageView) convertView.findViewById(R.id.item_video_area_item_image);
				holder.share = convertView.findViewById(R.id.item_video_area_item_share);
				convertView.setTag(holder);
				holder.title.setTypeface(tGothic);
				holder.subtitle.setTypeface(tGothic);
				holder.time.setTypeface(tGothicObl);
				// Tablet rows are as tall as the list and 2/3 of that wide: a list of 480 gives
				// rows 320 wide, with images 320 by 192. These sizes are set only at inflation,
				// since recycled rows keep them.
				if(isTablet()){
					holder.image.getLayoutParams().width = Math.round(imageWidth * 0.4f/0.6f);
					holder.image.getLayoutParams().height = Math.round(imageWidth * 0.4f);
					convertView.getLayoutParams().height = imageWidth;
					convertView.getLayoutParams().width = Math.round(imageWidth * 0.4f/0.6f);
				}else{
					// Phone thumbnails keep a 5:3 shape: a 240-wide image is 144 tall.
					holder.image.getLayoutParams().width = imageWidth;
					holder.image.getLayoutParams().height = Math.round(imageWidth * 0.6f);
				}
				holder.image.setScaleType(ScaleType.CENTER_CROP);
			}else{
				holder = (VideoItemHolder) convertView.getTag();
			}
			
			holder.title.setText(getItem(position).title);
			holder.subtitle.setText(getItem(position).subtitle);
			holder.time.setText(durationToText(getItem(position).duration)+"\u00A0");
			holder.videoId = getItem(position).videoId;
			
			// Recycled rows may carry another video's open or closed look, so the state is set
			// again from selectedVideoId on every bind.
			if(selectedVideoId.compareTo(holder.videoId) == 0){
				holder.share.setVisibility(View.VISIBLE);
				convertView.setBackgroundResource(R.color.item_video_open);
				((TextView)convertView.findViewById(R.id.item_video_area_item_subtitle)).setTextColor(Color.WHITE);
			}else{
				if(isTablet()){
					holder.share.setVisibility(View.INVISIBLE);
				}else{
					holder.share.setVisibility(View.GONE);
				}
				convertView.setBackgroundResource(R.color.effe_beige);
				((TextView)convertView.findViewById(R.id.item_video_area_item_subtitle)).setTextColor(getResources().getColor(R.color.text_comment_light));
			}

			RemoteImage image = fetcher.new RemoteImage(getItem(position).imageUrl);
			image.canUpscale();
			if(isTablet()){
				image.setInCrop(0.85f);
			}else{
				image.setInCrop(0.9f);
			}
			fetcher.getImage(image, holder.image);

			if(position > mLastPosition){
				TranslateAnimation animation;
				if(isTablet()){
					// Tablet rows slide up from one row height below; phone rows slide in from one
					// row width to the right, both over 300 ms.
					animation = new TranslateAnimation(
							Animation.RELATIVE_TO_SELF, 0, 
							Animation.RELATIVE_TO_SELF, 0,
							Animation.RELATIVE_TO_SELF, 1,
							Animation.RELATIVE_TO_SELF, 0);
				}else{
					animation = new TranslateAnimation(
							Animation.RELATIVE_TO_SELF, 1, 
							Animation.RELATIVE_TO_SELF, 0,
							Animation.RELATIVE_TO_SELF, 0,
							Animation.RELATIVE_TO_SELF, 0);
				}
				animation.setDuration(300);
				convertView.startAnimation(animation);
				mLastPosition = position;
			}
			return convertView;
		}
	}
	
	/**
	 * Cached row views are stored as the row's tag, and videoId records which video the row
	 * currently shows.
	 */
	static class VideoItemHolder{
		TextView title;
		TextView subtitle;
		TextView time;
		FetcherImageView image;
		View share;
		String videoId;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Reports a screen view for this screen to the analytics tracker each time the fragment
		// starts.
		getTracker().set(Fields.SCREEN_NAME, "Video Area");
		getTracker().send(MapBuilder.createAppView().build());
	}
}
