/*
 * Runs the live-event social screen: a paged comment list, a compose box for comments and replies,
 * a check-in panel with promo banners, and a sync panel. Lifecycle methods and click handlers
 * start requests on the shared Charon singleton. Results arrive later through marshalledResult as
 * a numeric process id, and each handled id reads the matching p-prefixed fields on Charon and
 * updates the views. onCreate must run before onCreateView, which assigns the views and the
 * inflater that onStart then uses. Some views exist only in the tablet layout and others only in
 * the phone layout, so each use of them sits behind isTablet().
 */
package com.torritro.torritro.fragments;

import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;
import com.torritro.torritro.Charon;
import com.torritro.torritro.ImageFetcher;
import com.torritro.torritro.R;
import com.torritro.torritro.Utils;
import com.torritro.torritro.activities.MainActivity;
import com.torritro.torritro.adapters.CommentAdapter;
import com.torritro.torritro.views.FetcherImageView;

import java.util.ArrayList;

public class ConnectFragment extends KronosFragment {

    /**
     * Shows the comments; every successful process 0 result gives it a new adapter.
     */
    private ListView list;
    /**
     * Stays null until the first onStart. After that the same adapter is kept until a process 0
     * result replaces it, so a restart with comments already loaded does not fetch the first page
     * again.
     */
    private CommentAdapter adapter = null;
    /**
     * Saved in onCreateView and used later to build adapters and the compose box, so those steps
     * need onCreateView to have run first.
     */
    private LayoutInflater inflater;

    /**
     * 0 means a new comment; any other value is the id of the comment being replied to, set by
     * onReplyClicked. The send button reads it to choose between addComment and commentReply.
     */
    private int currComposeTarget = 0;
    private String composeReplyTarget = "";
    /**
     * Set while a comment page request is in flight, so repeated onScroll calls at the bottom of
     * the list do not issue the same request twice. Cleared when process 0 returns, whether it
     * succeeded or not.
     */
    private boolean gettingComments = false;

    /**
     * Sends the requests and also holds their results in public fields that marshalledResult reads
     * once a result arrives.
     */
    private Charon charon;
    private ImageFetcher fetcher;

    private View buttonComment;
    private Button checkinButton;
    private EditText checkinEdit;
    private FetcherImageView checkinImage;
    private FetcherImageView containerSyncImage;
    private FetcherImageView checkinAdImage;
    private View buttonCheckin;
    private View buttonSync;
    private View composeBox;
    private View shellCompose;
    private View shellCheckin;
    private View shellCheckinAd;
    private TextView checkinAdTitle;
    private TextView checkinAdAuthors;
    private FetcherImageView checkinBanner;
    private TextView composeTitle;
    private TextView checkinTitle;
    private TextView composeCharLeft;
    private EditText composeEdit;
    private Button composeSend;
    private View shellSync;
    private View containerSyncSimple;
    private View containerSync;
    private FetcherImageView badgeImage;
    private TextView syncClaim;
    private TextView syncTitle;
    private TextView badgeText;
    private TextView badgeTitle;
    private Button syncButton;
    private View containerCheckin;
    private View containerList;

    private boolean socialTwitter = false;
    private boolean socialFace = false;

    /**
     * When true, a successful process 20 result misses its own branch and goes to the plain
     * processId == 20 branch, so a tablet hides the sync column as if the request had failed.
     */
    private boolean testNoSync = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
		// The activity context is passed to the singleton before any request from this screen is
		// made.
		charon = Charon.getInstance();
		charon.setContext(getActivity());
		// Loads remote images into FetcherImageView targets for the sync panel, check-in image,
		// badges, avatar and banners.
		fetcher = ImageFetcher.getInstance(getActivity());
	}
	    
    @Override
	public void marshalledResult(int processId, int processResult) {
		super.marshalledResult(processId, processResult);
		    	// only the Charon requests issued by this screen are handled here
		    	if(processId == 0 || processId == 16 || processId == 3 || processId == 17 || processId == 18 || processId == 20 || 
		    	   processId == 22 || processId == 25 || processId == 26 || processId == 19) {
		    		// One progress count is released for each result this screen handles, matching
		    		// the showCounterProgress call made when the request was sent.
		    		hideCounterProgress();

		    	if(processId == 0 && processResult == 0) {

		    		// The adapter gets its own copy of p0_comments, so later changes to Charon's
		    		// list do not reach the list view until the next process 0 result replaces the
		    		// adapter. A further page keeps the reader where they were; a first page starts
		    		// at the top.
		    		boolean page = gettingComments && adapter.getCount() > 0;
		    		// The first visible position and the pixel offset of its row are saved before
		    		// the adapter is swapped. For example first = 12 and top = -40 means row 12
		    		// sits 40 px above the top edge, and setSelectionFromTop puts it back there.
		    		int first = list.getFirstVisiblePosition();
		    		int top = list.getChildCount() > 0 ? list.getChildAt(0).getTop() : 0;
		    		adapter = new CommentAdapter(this.getActivity(), new ArrayList<>(charon.p0_comments), inflater, 
		    				 					 charon,fetcher,tGothic,tUtopia);
		    		
		    		adapter.setMultiClickListener(multi);
		    		// Copying p0_more lets onScroll stop asking for pages once the server reports
		    		// no more.
		    		adapter.hasMore = charon.p0_more;
		    		list.setAdapter(adapter);
		    		if(page)
		    			list.setSelectionFromTop(first, top);
	    			gettingComments = false;

		    	} else if(processId == 0) {
		    		// A failed page lets the next scroll at the bottom ask for it again.
		    		gettingComments = false;

		    	} else if(processId == 3 && processResult == 0) {

					// An empty image path shows the placeholder and leaves the height as it is.
					if(!charon.p3_image.equals("")) {
						if(isTablet()) {
                            // The height keeps the image's aspect ratio, where p3_prop is width
                            // over height. On a tablet the width is the check-in shell width:
                            // realHeight 1200 gives 1200 * 0.9 * 0.55 = 594, and p3_prop 1.5 gives
                            // 396. On a phone realWidth 1080 with p3_prop 1.5 gives 720.
                            checkinImage.getLayoutParams().height = Math.round((realHeight * 0.9f * 0.55f) / charon.p3_prop);
                        }
                        else
                            checkinImage.getLayoutParams().height = Math.round(realWidth / charon.p3_prop);

						// p3_image is a path added to a fixed host, unlike the p20 and p22 images,
						// which are used as full URLs.
						fetcher.getImage(fetcher.new RemoteImage("http://www.broadcaster.example"+charon.p3_image), checkinImage);
					} else {
						checkinImage.setImageResource(R.drawable.common_image_placeholder);
					}
					
	    			checkinTitle.setText(getResources().getString(R.string.connect_title_pre)+" "+charon.p3_title);
		    	} else if((processId == 16 || processId == 17) && processResult == 0) {

	    			// Closing the box also clears its text. The list is then reloaded from the
	    			// start with getCommentsForLive(0, 0). gettingComments is left unset, so the
	    			// process 0 result that follows replaces the adapter and scrolls to the top.
	    			closeComposeBox();
					showCounterProgress();
					charon.getCommentsForLive(0, 0);

		    	} else if(processId == 20 && processResult == 0 && !testNoSync){

    				// On a tablet, type 0 shows claim text with a button in a column half of
    				// usableLargeWidth wide. Any other type shows only an image, with the column
    				// sized to that image.
    				if(isTablet()) {
    					if(charon.p20_type == 0) {
    						syncClaim.setText(charon.p20_claim);
    						syncTitle.setText(charon.p20_title);

    						containerSyncImage.setVisibility(View.INVISIBLE);
    						shellSync.setVisibility(View.VISIBLE);
    						buttonSync.setVisibility(View.VISIBLE);

    						containerSync.getLayoutParams().width = Math.round((usableLargeWidth / 2));

    						// When the URL is empty the listener is set to null, so no handler
    						// from an earlier result stays attached.
    						if(!charon.p20_url.equals(""))
    							syncButton.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										getTracker().send(MapBuilder.createEvent("ACTION", 
												  				 "second_screen_content_loaded", "",
												  				 (long) 0).build());
    									openWebFrag(charon.p20_url);
									}
								});
    						else
    							syncButton.setOnClickListener(null);
    							
    					} else {
    						containerSyncImage.setVisibility(View.VISIBLE);
    						shellSync.setVisibility(View.INVISIBLE);
    						buttonSync.setVisibility(View.INVISIBLE);
    						
    						containerSync.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;

    						// Here p20_image is used as a full URL, with no size set.
    						fetcher.getImage(fetcher.new RemoteImage(charon.p20_image), containerSyncImage);

    						if(!charon.p20_url.equals(""))
    							containerSyncImage.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										getTracker().send(MapBuilder.createEvent("ACTION", 
														  				 "second_screen_content_loaded", "",
														  				 (long) 0).build());
    									openWebFrag(charon.p20_url);
									}
								});
    						else
    							containerSyncImage.setOnClickListener(null);
    					}

    				} else {

    					// On a phone the two sync containers share one place: type 0 shows the
    					// text version and any other type shows the image. The whole shellSync
    					// area is the click target.
    					if(charon.p20_type == 0) {
    						syncClaim.setText(charon.p20_claim);
    						syncTitle.setText(charon.p20_title);

    						containerSyncSimple.setVisibility(View.VISIBLE);
    						containerSyncImage.setVisibility(View.INVISIBLE);

    					} else {
    						containerSyncSimple.setVisibility(View.INVISIBLE);
    						containerSyncImage.setVisibility(View.VISIBLE);

    						ImageFetcher.RemoteImage image = fetcher.new RemoteImage(charon.p20_image);
							// The image is requested at the screen width.
							image.setOutSize(realWidth, 0, true);
    						fetcher.getImage(image, containerSyncImage);
    					}

    					if(!charon.p20_url.equals(""))
    						shellSync.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
    								openWebFrag(charon.p20_url);
								}
							});
    					else
    						shellSync.setOnClickListener(null);
    					// On a phone shellSync is always made visible here. On a tablet it is
    					// visible only for type 0.
    					shellSync.setVisibility(View.VISIBLE);
    				}

		    	} else if(processId == 20){

	    			if(isTablet()) {
	    				// With layout weight 0 the LinearLayout uses the given width instead of
	    				// sharing the free space, so the list takes a fixed 60 % of realWidth once
	    				// the sync column is gone.
	    				containerSync.setVisibility(View.GONE);
	    				((LinearLayout.LayoutParams)containerList.getLayoutParams()).weight = 0;
	    				containerList.getLayoutParams().width = Math.round((realWidth * 0.6f));
	    			}
		    	} else if(processId == 21 && processResult == 0){
		    		Log.e("extra", "Deprecated method called");
		    	} else if(processId == 22 && processResult == 0){
		    		// A successful check-in swaps the form for the post-check-in promo and a
		    		// badge. A badge with an image shows only when p22_badgetitle is not empty;
		    		// otherwise only the plain "checked in" title shows.
		    		getTracker().send(MapBuilder.createEvent("ACTION", 
				  				 							 "checkin", "",
				  				 							 (long) 0).build());
		    		
		    		buildPostPromo();

					checkinTitle.setVisibility(View.INVISIBLE);
					checkinButton.setVisibility(View.INVISIBLE);
					checkinEdit.setVisibility(View.INVISIBLE);
		    		
					if(!"".equals(charon.p22_badgetitle)) {
                        badgeTitle.setVisibility(View.VISIBLE);
                        badgeImage.setVisibility(View.VISIBLE);
                        badgeText.setVisibility(View.VISIBLE);

                        badgeTitle.setText(R.string.connect_badge);
                        badgeText.setText(charon.p22_badgetitle);

                        fetcher.getImage(fetcher.new RemoteImage(charon.p22_badgeimage), badgeImage);
					} else {
						badgeTitle.setVisibility(View.VISIBLE);

						badgeTitle.setText(R.string.connect_checked_in);
					}

		    	} else if(processId == 22){
		    		// A failed check-in result still switches the panel to the checked-in text,
		    		// without a badge or post promo.
		    		checkinTitle.setVisibility(View.INVISIBLE);
					checkinButton.setVisibility(View.INVISIBLE);
					checkinEdit.setVisibility(View.INVISIBLE);
	    			badgeTitle.setVisibility(View.VISIBLE);

	    			badgeTitle.setText(R.string.connect_checked_in);
	    			
		    	} else if(processId == 25 && processResult == 0){
		    		// The check-in state decides what the panel shows: the form with the pre
		    		// promo, or the checked-in text with the post promo. The panel opens in both
		    		// cases.
		    		if(charon.p25_isCheckedIn) {
		    			checkinTitle.setVisibility(View.INVISIBLE);
		    			checkinButton.setVisibility(View.INVISIBLE);
		    			checkinEdit.setVisibility(View.INVISIBLE);
		    			badgeTitle.setVisibility(View.VISIBLE);

		    			badgeTitle.setText(R.string.connect_checked_in);

		    			buildPostPromo();
		    		} else {
		    			checkinTitle.setVisibility(View.VISIBLE);
		    			checkinButton.setVisibility(View.VISIBLE);
		    			checkinEdit.setVisibility(View.VISIBLE);

		    			buildPrePromo();
		    		}

		    		openCheckinBox();
		    	} else if(processId == 26 && processResult == 0){
		    		// Rebuilding re-reads p25_promoUsed, so the claimed banner switches to the
		    		// used-promo image and drops the claim dialog: the pre banner while the check-in
		    		// form shows, the post one after.
		    		if(checkinButton.getVisibility() == View.VISIBLE)
		    			buildPrePromo();
		    		else
		    			buildPostPromo();
		    	}
	    }
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Kept for buildComposeShell and for the adapters made in onStart and marshalledResult.
		this.inflater = inflater;
		View v = inflater.inflate(R.layout.fragment_connect, container, false);

		list = (ListView)v.findViewById(R.id.connect_list);

		buttonComment = v.findViewById(R.id.connect_button_comment);
		buttonCheckin = v.findViewById(R.id.connect_button_checkin);
		buttonSync = v.findViewById(R.id.connect_button_sync);
		shellSync = v.findViewById(R.id.connect_shell_sync);
		syncClaim = (TextView)v.findViewById(R.id.connect_sync_claim);
		syncTitle = (TextView)v.findViewById(R.id.connect_sync_title);
		badgeText = (TextView)v.findViewById(R.id.connect_checkin_badge_text);
		badgeTitle = (TextView)v.findViewById(R.id.connect_checkin_badge_title);
		
		containerSyncImage = (FetcherImageView)v.findViewById(R.id.connect_container_sync_image);
		checkinBanner = (FetcherImageView)v.findViewById(R.id.connect_checkin_banner);
		badgeImage = (FetcherImageView)v.findViewById(R.id.connect_checkin_badge_image);

		syncClaim.setTypeface(tGothic);
		syncTitle.setTypeface(tGothicObl);
		((TextView)v.findViewById(R.id.connect_title)).setTypeface(tGothic);
		badgeText.setTypeface(tGothic);
		badgeTitle.setTypeface(tGothic);
		
		shellCompose = v.findViewById(R.id.connect_shell_compose);
		shellCheckin = v.findViewById(R.id.connect_shell_checkin);
		shellCheckinAd = v.findViewById(R.id.connect_checkin_ad);
		
		if(isTablet()) {
			// containerSync, containerList, syncButton and containerCheckin are looked up only in
			// this tablet branch, so code outside a tablet check must not use them.
			containerSync = v.findViewById(R.id.connect_container_sync);
			
			containerSync.getLayoutParams().width = Math.round((usableLargeWidth / 2));

			containerList = v.findViewById(R.id.connect_container_list);
			
			syncButton = (Button)v.findViewById(R.id.connect_sync_button);
			syncButton.setTypeface(tGothic);
			((TextView)v.findViewById(R.id.connect_list_header)).setTypeface(tGothic);

			// Tablet overlays are 90 % of realHeight tall and 55 % of that wide. For example
			// realHeight 1200 gives 1080 x 594; the promo and check-in image sizes below use the
			// same width.
			shellCheckin.getLayoutParams().height = Math.round(realHeight * 0.9f);
			shellCheckin.getLayoutParams().width = Math.round((realHeight * 0.9f) * 0.55f);
			
			v.findViewById(R.id.connect_checkin_checkShell).setMinimumHeight(Math.round(realHeight * 0.9f));

			shellCompose.getLayoutParams().height = Math.round(realHeight * 0.9f);
			shellCompose.getLayoutParams().width = Math.round((realHeight * 0.9f) * 0.55f);
			containerCheckin = v.findViewById(R.id.connect_container_gen);
			// Tapping the backdrop around an overlay closes whichever overlay is open.
			containerCheckin.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					closeTabShield();
				}
			});
		} else {
			// containerSyncSimple exists only in the phone layout.
			v.findViewById(R.id.connect_checkin_checkShell).setMinimumHeight(realHeight);
			containerSyncSimple = v.findViewById(R.id.connect_container_sync_simple);
		}

		checkinEdit = (EditText)v.findViewById(R.id.connect_checkin_edit);
		checkinImage = (FetcherImageView)v.findViewById(R.id.connect_checkin_image);
		checkinTitle = (TextView)v.findViewById(R.id.connect_checkin_title);
		checkinButton = (Button)v.findViewById(R.id.connect_checkin_button);
		checkinAdTitle = (TextView)v.findViewById(R.id.connect_checkin_ad_title);
		checkinAdAuthors = (TextView)v.findViewById(R.id.connect_checkin_ad_authors);
		checkinAdImage = (FetcherImageView)v.findViewById(R.id.connect_checkin_ad_image);
		
		checkinEdit.setTypeface(tUtopia);
		checkinTitle.setTypeface(tGothic);
		checkinButton.setTypeface(tGothic);

		checkinAdTitle.setTypeface(tUtopia);
		checkinAdAuthors.setTypeface(tUtopia);
		((TextView)v.findViewById(R.id.connect_checkin_ad_label)).setTypeface(tGothic);
		
		v.findViewById(R.id.connect_checkin_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeCheckinBox();
			}
		});

		// The compose box is built, and the comment, check-in and action buttons are wired, only
		// for a logged-in user. Otherwise only the sync button gets a listener, and it shows a
		// toast.
		if(charon.isLogged()){

			buttonComment.setVisibility(View.VISIBLE);
			buttonCheckin.setVisibility(View.VISIBLE);

			buildComposeShell((ViewGroup)shellCompose);

			buttonComment.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					currComposeTarget = 0;
                    openComposeBox();
				}
			});

			// Toggles the sync panel. On a tablet the button also hides itself, and nothing here
			// shows it again.
			buttonSync.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(isTablet())
						v.setVisibility(View.INVISIBLE);

					if(shellSync.getVisibility() == View.VISIBLE)
						shellSync.setVisibility(View.GONE);
					else
						shellSync.setVisibility(View.VISIBLE);
				}
			});

			buttonCheckin.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showCounterProgress();
					// Uses the event ids filled in by the process 3 result, so it relies on
					// getCurrentLiveInfo having returned.
					charon.prepareCheckin(charon.p3_objectId, charon.p3_eid);
				}
			});

			checkinButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showCounterProgress();
					// Sends the text typed in the check-in box along with the same event ids.
					charon.checkIn(charon.p3_objectId, charon.p3_eid, checkinEdit.getText().toString());
				}
			});
		} else {
			buttonSync.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Toast.makeText(getActivity(), R.string.common_noauth, Toast.LENGTH_LONG).show();
				}
			});
		}
		
		return v;
    }

	@Override
	public void onStart(){
		super.onStart();
		
		// Records a screen view each time the fragment starts.
		getTracker().set(Fields.SCREEN_NAME, "Connect");
	    getTracker().send(MapBuilder.createAppView().build());
		
    	if(adapter == null) {
    		adapter = new CommentAdapter(this.getActivity(), new ArrayList<>(), inflater, charon, 
    									 fetcher,tGothic,tUtopia);
    		adapter.setMultiClickListener(multi);
    	}

		// The list is given the adapter again on every start, because the views come from a new
		// onCreateView.
		list.setAdapter(adapter);

		list.setOnScrollListener(new AbsListView.OnScrollListener() {
		   @Override
		   public void onScrollStateChanged(AbsListView view, int scrollState) {}

		   @Override
		   public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		        // Fires when the last row is visible. For example firstVisibleItem 20 and
		        // visibleItemCount 10 with totalItemCount 30 give 30 == 30. totalItemCount > 0
		        // stops an empty list from paging, and gettingComments stops a second request
		        // while one is in flight.
		        if(firstVisibleItem+visibleItemCount==totalItemCount && totalItemCount>0 && !gettingComments && adapter.hasMore) {
		            showCounterProgress();
		            gettingComments = true;
		            // The next 30 comments are requested after p0_lastId, the last id Charon
		            // holds.
		            charon.getCommentsForLive(charon.p0_lastId, 30);
		        }
		   }
	    });

    	// The progress count is raised by 2, matching the two requests issued next.
    	showCounterProgress(2);
		charon.getCurrentLiveInfo();
		charon.getStreams(isTablet());

    	// The first page is fetched only while the adapter is empty. Setting gettingComments here
    	// makes the result count as a first page, because the adapter count is still 0, so the
    	// list starts at the top.
    	if(adapter.getCount() == 0) {
        	showCounterProgress();
        	gettingComments = true;
    		charon.getCommentsForLive(0, 30);
    	}
	}
    
    private void buildComposeShell(ViewGroup parent) {
    	composeBox = inflater.inflate(R.layout.item_compose, parent, false);
    	
    	composeSend = (Button)composeBox.findViewById(R.id.item_compose_send);
    	composeSend.setTypeface(tGothic);
    	
    	composeTitle = (TextView)composeBox.findViewById(R.id.item_compose_title);
    	composeTitle.setTypeface(tGothic);
    	((TextView)composeBox.findViewById(R.id.item_compose_username)).setTypeface(tGothic);
    	((TextView)composeBox.findViewById(R.id.item_compose_screenname)).setTypeface(tGothic);
    	((TextView)composeBox.findViewById(R.id.item_compose_username)).setText(charon.p100_name);
    	((TextView)composeBox.findViewById(R.id.item_compose_screenname)).setText("@"+charon.p100_screenName);
    	
    	fetcher.getImage(fetcher.new RemoteImage(charon.p100_avatar),
    					 (FetcherImageView)composeBox.findViewById(R.id.item_compose_avatar));

    	composeCharLeft = (TextView)composeBox.findViewById(R.id.item_compose_charCounter);
    	composeCharLeft.setTypeface(tGothic);
    	composeEdit = (EditText)composeBox.findViewById(R.id.item_compose_edit);
    	composeEdit.setTypeface(tUtopia);
    	
    	composeEdit.addTextChangedListener(new TextWatcher() {					
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
				
				@Override
				public void afterTextChanged(Editable s) {
			    	// The counter shows 140 minus the text length, for example 25 characters show
			    	// "115". Empty text disables send and resets the counter to "140".
			    	if(s.length() > 0) {
						composeSend.setEnabled(true);
						composeSend.setTextColor(getResources().getColor(R.color.text_white));
						composeCharLeft.setText(String.valueOf(140-s.length()));
					} else {
						composeSend.setEnabled(false);
						composeSend.setTextColor(getResources().getColor(R.color.common_button_off_stroke));
						composeCharLeft.setText("140");
					}
				}
		});
    	
    	composeSend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The isEnabled check means a disabled button sends nothing, even if a click still
				// reaches it.
				if(v.isEnabled()){
			    	if(currComposeTarget == 0) {
			    		showCounterProgress();
						charon.addComment(composeEdit.getText().toString());
			    	} else {
			    		showCounterProgress();
			    		charon.commentReply(composeEdit.getText().toString(), currComposeTarget);
			    	}
				}
			}
		});
    	
    	// The fake comment button inside the box works as a close control.
    	composeBox.findViewById(R.id.item_compose_button_comment_fake).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeComposeBox();
			}
		});
    	   	
    	parent.addView(composeBox);
    }

    private void openComposeBox() {
    	// On a tablet the backdrop is shown and the sidebar covered before the overlay appears,
    	// and closeComposeBox undoes both.
    	if(isTablet()){
			containerCheckin.setVisibility(View.VISIBLE);
			coverSidebar();
    	}

		if(currComposeTarget == 0){

	    	composeTitle.setText(R.string.live_compose_title_comment);
	    	composeEdit.setHint(R.string.live_compose_hint);
	    	// A new comment is pre-filled with the event hashtag and a space, with the cursor at
	    	// the end so typing continues after it.
	    	if(!charon.p3_hash.equals("")) {
	    		composeEdit.setText(charon.p3_hash+" ");
	    		composeEdit.setSelection(composeEdit.getText().length());
	    	}
	    	
		} else {
	    	composeTitle.setText(R.string.live_compose_title_reply);
	    	composeEdit.setHint("");
	    	// A reply is pre-filled as "@handle ". The cursor moves to the end even when no handle
	    	// was given.
	    	if(!composeReplyTarget.equals("")) {
	    		composeEdit.setText("@"+composeReplyTarget+" ");
	    	}
	    	composeEdit.setSelection(composeEdit.getText().length());
		}
		
		// The comment and check-in buttons are hidden while the box is open, and closeComposeBox
		// shows them again.
		buttonComment.setVisibility(View.INVISIBLE);
    	buttonCheckin.setVisibility(View.INVISIBLE);
    	shellCompose.setVisibility(View.VISIBLE);
    	composeEdit.requestFocus();

		// SHOW_IMPLICIT asks for the soft keyboard without forcing it, now that the edit has
		// focus.
		InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
		      Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(composeEdit, InputMethodManager.SHOW_IMPLICIT);
    }

    private void closeComposeBox(){
    	if(isTablet()){
			containerCheckin.setVisibility(View.INVISIBLE);
    		uncoverSidebar();
    	}
		buttonComment.setVisibility(View.VISIBLE);
		buttonCheckin.setVisibility(View.VISIBLE);
    	shellCompose.setVisibility(View.INVISIBLE);
    	// Focus moves to the shell before the text is cleared and the keyboard closed.
    	shellCompose.requestFocus();
		// Clearing the text fires afterTextChanged, which disables send and sets the counter back
		// to 140 for the next open.
		composeEdit.setText("");
		Utils.closeKeyboard(getActivity());
    }

    @Override
    public boolean onBackPressed() {
        
    	// The compose box is checked before the check-in panel. Returning true tells the caller
    	// the back press was used here; only when neither is open does the base class decide.
    	boolean ret = true;

		if(shellCompose.getVisibility() == View.VISIBLE)
			closeComposeBox();
		else if(shellCheckin.getVisibility() == View.VISIBLE)
			closeCheckinBox();
		else
        	ret = super.onBackPressed();
    	
    	return ret;
    }

    /**
     * Called only from the process 25 result, after that branch has set up the form or the
     * checked-in view.
     */
    private void openCheckinBox() {
    	if(isTablet()){
			containerCheckin.setVisibility(View.VISIBLE);
			coverSidebar();
    	}

    	shellCheckin.setVisibility(View.VISIBLE);
    }

    private void closeCheckinBox(){
    	if(isTablet()){
			containerCheckin.setVisibility(View.INVISIBLE);
    		uncoverSidebar();
    	}
    	shellCheckin.setVisibility(View.INVISIBLE);
		// Closing resets the panel to its pre-check-in form and hides every badge view, so the
		// next process 25 result decides what shows again.
		checkinEdit.setText("");

		checkinTitle.setVisibility(View.VISIBLE);
		checkinButton.setVisibility(View.VISIBLE);
		checkinEdit.setVisibility(View.VISIBLE);

		badgeTitle.setVisibility(View.INVISIBLE);
		badgeImage.setVisibility(View.INVISIBLE);
		badgeText.setVisibility(View.INVISIBLE);

		Utils.closeKeyboard(getActivity());
    }

	@Override
	public void onCoverClick() {
		closeTabShield();
	}

	private void closeTabShield() {

		// The check-in panel is checked before the compose box, the reverse of onBackPressed.
		if(shellCheckin.getVisibility() == View.VISIBLE)
			closeCheckinBox();
		else if(shellCompose.getVisibility() == View.VISIBLE)
			closeComposeBox();
	}

	/**
	 * Receives clicks from comment rows. Retweet and favourite only raise the progress count here,
	 * while reply opens the compose box aimed at that comment.
	 */
	CommentAdapter.MultiClickListener multi = new CommentAdapter.MultiClickListener() {

		@Override
		public void onRetweetClicked() {
   			showCounterProgress();
		}

		@Override
		public void onReplyClicked(int commentId, String userHandle) {
			// Both values are read by openComposeBox and the send button, so they must be set
			// before it opens.
			currComposeTarget = commentId;
			composeReplyTarget = userHandle;

   			openComposeBox();
		}

		@Override
		public void onFavouriteClicked() {
   			showCounterProgress();
		}

		@Override
		public void onHashClicked(String content) { 
			// content comes without the '#'; "%23" is its URL-encoded form, so "news" searches for
			// "#news".
			openWebFrag("https://twitter.com/search?src=hash&mode=realtime&q=%23"+content);
		}

		@Override
		public void onUserClicked(String content) {
			openWebFrag("http://twitter.com/"+content);
		}

		@Override
		public void onLinkClicked(String content) {
			openWebFrag(content);
		}
	};

	/**
	 * Targets starting with "torritro" stay inside the app. Anything else is opened in a WebFragment
	 * through the "webTarget" argument. On tablets the sidebar is hidden first.
	 */
	private void openWebFrag(String target) {

		if(target.startsWith("torritro")) {
            // The same URL fields can point to a screen in the app or to a web page.
            handleInternalLink(target);
		}
		else {
			Fragment frag = new WebFragment();
			Bundle args = new Bundle();
			args.putString("webTarget",target);
			frag.setArguments(args);

			// On a tablet the sidebar is hidden before the web screen loads.
			if(isTablet())
				((MainActivity)getActivity()).hideSideBar();

			loadFrag(frag, false);
		}
	}

    /**
     * Chooses the pre-check-in promo from p25_preType: 0 shows an ad card with cover, title and
     * authors; 1 shows a promo banner that can be claimed; 2 and 3 show a plain banner that links
     * out; any other value hides both.
     */
    private void buildPrePromo() {

        switch(charon.p25_preType) {
            case 0:
                checkinBanner.setVisibility(View.INVISIBLE);
                shellCheckinAd.setVisibility(View.VISIBLE);

                checkinAdTitle.setText(charon.p25_pre_title);
                checkinAdAuthors.setText(getResources().getString(R.string.connect_author_pre)+" "+charon.p25_pre_authors);

                ImageFetcher.RemoteImage cover = fetcher.new RemoteImage(charon.p25_pre_cover);
                if(isTablet()) {
                    // The tablet cover is a quarter by a half of the shell width. A width of 594
                    // gives Math.round(148.5) = 149 by 297.
                    cover.setOutSize(Math.round((realHeight * 0.9f * 0.55f) * 0.25f),
                            Math.round((realHeight * 0.9f * 0.55f) * 0.5f));
                }
                fetcher.getImage(cover, checkinAdImage);
                if(!charon.p25_pre_url.equals(""))
                    shellCheckinAd.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            getTracker().send(MapBuilder.createEvent("ACTION",
                                    "checkin_banner_click", "",
                                    (long) 0).build());
                            openWebFrag(charon.p25_pre_url);
                        }
                    });

                break;

            case 1:
                checkinBanner.setVisibility(View.VISIBLE);
                shellCheckinAd.setVisibility(View.INVISIBLE);

                // Once the promo is used, the banner switches to the used-promo image and gets no
                // claim listener.
                ImageFetcher.RemoteImage promoImage = fetcher.new RemoteImage(
                                                  charon.p25_promoUsed ? charon.p25_pre_promoimage
                                                                       : charon.p25_pre_image);
				if(!isTablet())
					promoImage.setOutSize(realWidth, 0, true);
				else
					promoImage.setOutSize(Math.round((realHeight * 0.9f) * 0.55f), 0, true);

                fetcher.getImage(promoImage, checkinBanner);
                if(!charon.p25_promoUsed) {
                    checkinBanner.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            getTracker().send(MapBuilder.createEvent("ACTION",
                                    "checkin_promo_clicked", "",
                                    (long) 0).build());
                            // The flag is checked again on click, because the listener was
                            // attached while the promo was unused and a claim may have gone
                            // through since then.
                            if (!charon.p25_promoUsed) {

                                final Dialog dialog = new Dialog(getActivity());
                                dialog.setTitle(R.string.connect_access_email);

                                dialog.setContentView(R.layout.dialog_enter_mail);

                                dialog.findViewById(R.id.dialog_mail_icon).setVisibility(View.GONE);
                                dialog.findViewById(R.id.dialog_mail_message).setVisibility(View.VISIBLE);

                                dialog.findViewById(R.id.dialog_pos).setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // The typed address must match Patterns.EMAIL_ADDRESS. A
                                        // bad address shows a toast and leaves the dialog open for
                                        // a retry.
                                        if (Patterns.EMAIL_ADDRESS.matcher(((EditText) dialog.findViewById(R.id.dialog_edit)).
                                                getText()).matches()) {
                                            showCounterProgress();
                                            // The claim sends the check-in id, the pre promo's id
                                            // and code, and the typed email; the process 26 result
                                            // rebuilds the banner.
                                            charon.claimPromo(charon.p25_checkinId, charon.p25_preId, charon.p25_pre_promo,
                                                    ((EditText) dialog.findViewById(R.id.dialog_edit)).getText().toString());
                                            dialog.dismiss();
                                        } else
                                            Toast.makeText(getActivity(), R.string.connect_error_mail, Toast.LENGTH_LONG).show();
                                    }
                                });
                                dialog.findViewById(R.id.dialog_neg).setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        dialog.dismiss();
                                    }
                                });

                                // Back or a tap outside dismisses the dialog without claiming.
                                dialog.setCancelable(true);
                                dialog.setCanceledOnTouchOutside(true);

                                dialog.show();
                            }
                        }
                    });
                }
                break;

            case 2:
            case 3:
                checkinBanner.setVisibility(View.VISIBLE);
                shellCheckinAd.setVisibility(View.INVISIBLE);

                ImageFetcher.RemoteImage image = fetcher.new RemoteImage(charon.p25_pre_image);
                if(!isTablet())
                    image.setOutSize(realWidth, 0, true);
                else
                    image.setOutSize(Math.round((realHeight * 0.9f) * 0.55f), 0, true);

                fetcher.getImage(image, checkinBanner);
                if(!charon.p25_pre_url.equals(""))
                    checkinBanner.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            getTracker().send(MapBuilder.createEvent("ACTION",
                                    "checkin_banner_click", "",
                                    (long) 0).build());
                            openWebFrag(charon.p25_pre_url);
                        }
                    });
                break;

            default:
                checkinBanner.setVisibility(View.INVISIBLE);
                shellCheckinAd.setVisibility(View.INVISIBLE);
                break;
        }
    }

	/**
	 * Same layout rules as buildPrePromo, but reads the post fields and p25_postType. It runs
	 * after a successful check-in, or when process 25 reports the user is already checked in.
	 */
	private void buildPostPromo() {

		switch(charon.p25_postType) {
			case 0:
				checkinBanner.setVisibility(View.INVISIBLE);
				shellCheckinAd.setVisibility(View.VISIBLE);
				
				checkinAdTitle.setText(charon.p25_post_title);
				checkinAdAuthors.setText(getResources().getString(R.string.connect_author_pre)+" "+charon.p25_post_authors);	

                ImageFetcher.RemoteImage cover = fetcher.new RemoteImage(charon.p25_post_cover);
                if(isTablet()) {
					cover.setOutSize(Math.round((realHeight * 0.9f * 0.55f) * 0.25f),
							Math.round((realHeight * 0.9f * 0.55f) * 0.5f));
				}
				fetcher.getImage(cover, checkinAdImage);	
				if(!charon.p25_post_url.equals(""))
					shellCheckinAd.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							getTracker().send(MapBuilder.createEvent("ACTION",
											  				 "checkin_banner_click", "",
											  				 (long) 0).build());
							openWebFrag(charon.p25_post_url);
						}
					});

				break;

			case 1:
				checkinBanner.setVisibility(View.VISIBLE);
				shellCheckinAd.setVisibility(View.INVISIBLE);

				// As in the pre promo, p25_promoUsed picks the used-promo image and also decides
				// below whether a claim listener is attached.
				ImageFetcher.RemoteImage promoImage = fetcher.new RemoteImage(
                   		  					   charon.p25_promoUsed ? charon.p25_post_promoimage
                   		  					   						: charon.p25_post_image);
				if(!isTablet())
					promoImage.setOutSize(realWidth, 0, true);
				else
					promoImage.setOutSize(Math.round((realHeight * 0.9f) * 0.55f), 0, true);

				fetcher.getImage(promoImage, checkinBanner);
				if(!charon.p25_promoUsed) {
                    checkinBanner.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            getTracker().send(MapBuilder.createEvent("ACTION",
                                    "checkin_promo_click", "",
                                    (long) 0).build());
                            if (!charon.p25_promoUsed) {

                                final Dialog dialog = new Dialog(getActivity());
                                dialog.setTitle(R.string.connect_access_email);

                                dialog.setContentView(R.layout.dialog_enter_mail);

                                dialog.findViewById(R.id.dialog_mail_icon).setVisibility(View.GONE);
                                dialog.findViewById(R.id.dialog_mail_message).setVisibility(View.VISIBLE);

                                dialog.findViewById(R.id.dialog_pos).setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if (Patterns.EMAIL_ADDRESS.matcher(((EditText) dialog.findViewById(R.id.dialog_edit)).
                                                getText()).matches()) {
                                            showCounterProgress();
                                            // Claims with the post promo's id and code, so a claim
                                            // from this banner is tied to p25_postId rather than
                                            // p25_preId.
                                            charon.claimPromo(charon.p25_checkinId, charon.p25_postId, charon.p25_post_promo,
                                                    ((EditText) dialog.findViewById(R.id.dialog_edit)).getText().toString());
                                            dialog.dismiss();
                                        } else
                                            Toast.makeText(getActivity(), R.string.connect_error_mail, Toast.LENGTH_LONG).show();
                                    }
                                });
                                dialog.findViewById(R.id.dialog_neg).setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        dialog.dismiss();
                                    }
                                });

                                dialog.setCancelable(true);
                                dialog.setCanceledOnTouchOutside(true);

                                dialog.show();
                            }
                        }
                    });
				}
				break;

			case 2:
            case 3:
                checkinBanner.setVisibility(View.VISIBLE);
                shellCheckinAd.setVisibility(View.INVISIBLE);

                ImageFetcher.RemoteImage image = fetcher.new RemoteImage(charon.p25_post_image);
				if(!isTablet())
					image.setOutSize(realWidth, 0, true);
				else
					image.setOutSize(Math.round((realHeight * 0.9f) * 0.55f), 0, true);

				fetcher.getImage(image, checkinBanner);

				// Types 2 and 3 link out only when p25_post_url is not empty, and they log a
				// different event name from the ad card.
				if(!charon.p25_post_url.equals("")) {
					checkinBanner.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							getTracker().send(MapBuilder.createEvent("ACTION",
											  				 "checkin_button_click", "",
											  				 (long) 0).build());
							openWebFrag(charon.p25_post_url);
						}
					});
				}
				break;

			default:
				checkinBanner.setVisibility(View.INVISIBLE);
				shellCheckinAd.setVisibility(View.INVISIBLE);
				break;
		}
	}

    /**
     * Maps in-app links to fragments. The value of tabIndex selects the tablet sidebar tab to highlight:
     * 1 live, 2 guide, 3 video.
     */
    private void handleInternalLink(String link) {
        // tabIndex stays 0 when no prefix matches.
        Fragment frag = null;
        int tabIndex = 0;

        // "live" needs an exact match, while the guide and video links are matched by prefix and
        // may carry a suffix.
        if(link.equals("torritro://live")) {
            frag = new LiveFragment();
            tabIndex = 1;
        }
        else if(link.startsWith("torritro://guida")) {
            frag = new GuideFragment();
            tabIndex = 2;

            if(link.length() > "torritro://guida".length()) {
                Bundle args = new Bundle();
                args.putString("gotoDate", link.substring("torritro://guida".length() + 1));
                frag.setArguments(args);
            }
        }
        else if(link.startsWith("torritro://video")) {
            frag = new VideoDashFragment();

            if(link.length() > "torritro://video".length()) {
                Bundle args = new Bundle();
                try {
                    args.putInt("autoArea", Integer.valueOf(link.substring("torritro://video".length() + 1)));
                    frag.setArguments(args);
                } catch(NumberFormatException e) {
                    // A suffix that is no area id opens the dash itself.
                }
            }
            tabIndex = 3;
        }

        // Only tablets have the sidebar tabs to highlight.
        if(isTablet())
            highlightTabSideButton(tabIndex);

        cancelHomeAnimation();
        // Here loadFrag gets true, while web pages from openWebFrag get false.
        loadFrag(frag, true);
    }
}
