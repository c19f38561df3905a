/*
 * Plays a live video stream into a TextureView and lays a playback controller, like and invite
 * buttons and a programme info box over it. onCreate works out the video sizes once from the
 * screen dimensions. onStart asks Charon for the stream list and onCreateView asks it for the
 * current programme; both replies arrive in marshalledResult, which picks a stream, fills the info
 * views or sends a pending like. startStream is reached through onSurfaceTextureAvailable or
 * directly when the stream request fails, and playback begins in onPrepared only while the
 * fragment is not paused. On phones an orientation change or the fullscreen button swaps the
 * portrait and landscape controllers by rotating and scaling the video; on tablets the button
 * scales the video and hides the sidebar. The three handlers carry the controller fade timers, the
 * progress ticks and the five-minute info poll.
 */
package com.torritro.torritro.fragments;

import android.annotation.TargetApi;
import android.app.Fragment;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;
import com.torritro.torritro.Charon;
import com.torritro.torritro.Debug;
import com.torritro.torritro.R;
import com.torritro.torritro.Utils;
import com.torritro.torritro.activities.MainActivity;

import java.util.ArrayList;
import java.util.List;

public class LiveFragment extends KronosFragment implements TextureView.SurfaceTextureListener {
	
	/**
	 * Shared request object; every server reply for this screen comes back through
	 * marshalledResult.
	 */
	private Charon charon;
	
	/**
	 * Created in onCreate, so it outlives view recreation; the error paths in startStream swap in
	 * a fresh instance.
	 */
	private MediaPlayer mPlayer;
	private TextureView vv_full;
	private Surface surface;

	private ViewGroup shellVideo;
	private View cBar, lscBar, titleBar, containerInfo, shellFake, shellNext, shellInfo;
	private ProgressBar progress, lsProgress;
	private AlphaAnimation fadeout;
	private View controller, lsController, activeController, activeBar;
	private View decorView;
	private ProgressBar activeProgress;
	private ImageButton linkConnect;
	private ImageButton cButtonFull, cButtonPlayPause, activeButtonPlayPause, activeButtonFull;
	private ImageButton lscButtonFull, lscButtonPlayPause;
	private ImageButton buttonLike, buttonInvite;
	private TextView title;
	private Handler pHandler;
	private Handler handler;
	private Handler pollHandler;
	// Refreshes the programme info; posted five minutes after each reply and after a resume.
	private final Runnable poll = new Runnable() {
		@Override
		public void run() {
			showCounterProgress();
			charon.getCurrentLiveInfo();
		}
	};
	
	private PowerManager.WakeLock wakelock;
	
	private String lastStream = "";
	private int lastConnectionType = 0;
	private List<String> streams = new ArrayList<String>();
	
	/**
	 * Pixel sizes set once in onCreate: the small video box (pWidth x pHeight), its centring
	 * margins, and on tablets the margins for full screen.
	 */
	private int sWidth, sHeight, pWidth = 0, pHeight, smallMarginTop = 0, smallMarginLeft = 0, largeMarginTop = 0, largeMarginLeft = 0;
	private boolean isFullScreen = false;

	/**
	 * Height of the info bar in pixels, used as the video shell's top margin whenever the video is
	 * not full screen.
	 */
	private float baseDistance = 0;
	
	/**
	 * Progress messages tick about once a second. The bar starts fading 3000 ms after the last
	 * interaction, and the fade takes 1000 ms.
	 */
	private static final int SHOW_PROGRESS = 1;
	private static final int FADE_OUT = 0;
	private static final int CONTROLLER_TIMEOUT = 3000;
	private static final int CONTROLLER_FADE = 1 * 1000;
	private boolean barVisible = true;
	private boolean fading = false;
	/**
	 * Set only in onPrepared; until then controller touches are ignored.
	 */
	private boolean prepared = false;
	private boolean progressable = false;
	/**
	 * True only while a surface exists; orientation flips are ignored without one.
	 */
	private boolean flipready = false;
	private boolean currFlipPortrait = true;
	
	/**
	 * Scale factor applied to the video in landscape (phone) or full screen (tablet).
	 */
	private float pInflate;
	
	/**
	 * Pending user actions that run when the next programme-info reply arrives.
	 */
	private boolean likeTrigger = false, unlikeTrigger = false, inviteTrigger = false, infoReady = false;

	private TextView infoMainTime, infoNext, infoMainDesc, infoNextTitle, infoNextTime;
	
	/**
	 * Starts true, so a prepare that finishes before onResume does not start playback.
	 */
	private boolean paused = true;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		decorView = getActivity().getWindow().getDecorView();
		sHeight = realHeight;
		
		baseDistance = getResources().getDimension(R.dimen.live_infobar_height);
		
		// Tablet example with usableLargeWidth 1600, realHeight 1200 and baseDistance 100: pHeight
		// is first 1100, the ratio 1.45 is below 16:9, so pWidth becomes 1600 and pHeight 900.
		// That gives smallMarginLeft 0 and smallMarginTop (1200-100-900)/2 = 100.
		if (isTablet()) {
			sWidth = usableLargeWidth;
			pHeight = Math.round(realHeight-baseDistance);
			
			float deviceRatio = (float) sWidth / (float) pHeight;
			
			float videoRatio = 16f / 9f;
			
			if (deviceRatio > videoRatio) {
				pWidth = Math.round(pHeight * videoRatio);
			} else {
				pWidth = sWidth;
				pHeight = Math.round(pWidth/videoRatio);
			}

			smallMarginLeft = Math.round((sWidth-pWidth)/2f);				
			smallMarginTop = Math.round((realHeight-baseDistance-pHeight)/2f);
			
			// With realWidth 1920 the ratio 1.6 is below 16:9, so fullWidth is 1920,
			// largeMarginTop is (1200-1080)/2 = 60 and pInflate is 1920/1600 = 1.2.
			deviceRatio = (float) realWidth / (float) realHeight;

			int fullWidth;			
			if (deviceRatio > videoRatio) {
				fullWidth = Math.round(realHeight * videoRatio);
			} else {
				fullWidth = realWidth;
			}
			
			largeMarginLeft = Math.round((realWidth-fullWidth)/2f);		
			largeMarginTop = Math.round((realHeight-(fullWidth/videoRatio))/2f);		
				
			pInflate = (float) fullWidth / (float) pWidth;
		} else {
			// Phone example at 1080x2160: pHeight is round(1080/1.778) = 608. The height-to-width
			// ratio 2.0 exceeds 16:9, so pInflate is capped at 1.778. Rotated 90°, the video then
			// spans 1920 along the long side and 1080 across.
			sWidth = realWidth;
			pHeight = Math.round(sWidth / (16f/9f));
			
			float videoRatio = 16f / 9f;
			
			if (((float) sHeight / (float) sWidth) > videoRatio) {
				pInflate = videoRatio;
			} else {
				pInflate = (float) sHeight / (float) sWidth;
			}
		}

		charon = Charon.getInstance();
		charon.setContext(getActivity());
		
		handler = new Handler();
		pollHandler = new Handler();
		
		// The next tick is aligned to the next whole second of playback: at position 2350 ms it is
		// sent 650 ms later. Ticks stop once the player pauses or the bar hides; toggleBar and
		// onPrepared restart them.
		pHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				int pos;
				switch (msg.what) {
				case SHOW_PROGRESS:
					if (progressable) {
						pos = setProgress();
						if (mPlayer != null) {
							if (mPlayer.isPlaying() && barVisible) {
								msg = obtainMessage(SHOW_PROGRESS);
								sendMessageDelayed(msg, 1000 - (pos % 1000));
							}
						}
					}
					break;
				}
			}
		};
		
		fadeout = new AlphaAnimation(1.0f, 0.0f);
		fadeout.setDuration(CONTROLLER_FADE);
		// Only the end of the fade hides the bar; clearAnimation on a running fade leaves it
		// visible.
		fadeout.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {}
			public void onAnimationRepeat(Animation animation) {}
			public void onAnimationEnd(Animation animation) {
				activeBar.setVisibility(View.INVISIBLE);
				barVisible = false;
			}
		});
		
		mPlayer = new MediaPlayer();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// A recreated view waits for a new prepare before it accepts controller touches.
		prepared = false;
		View v = inflater.inflate(R.layout.fragment_live_flip, container, false);

		vv_full = (TextureView) v.findViewById(R.id.live_video_full);
		vv_full.setSurfaceTextureListener(this);
		
		shellFake = v.findViewById(R.id.live_shell_fake);
		// Keeps space for the video in the layout beneath it, at the same height as the video box.
		shellFake.getLayoutParams().height = pHeight;
				
		shellVideo = (ViewGroup) v.findViewById(R.id.live_shell_video);
		shellInfo = v.findViewById(R.id.live_shell_info);
		
		if (isTablet()) {
			containerInfo = v.findViewById(R.id.live_container_info);
			titleBar = v.findViewById(R.id.live_titlebar);
			// The info panel is 90% of the screen height tall and 55% of that wide: 1080 x 594 for
			// a height of 1200.
			shellInfo.getLayoutParams().height = Math.round(realHeight*0.9f);
			shellInfo.getLayoutParams().width = Math.round(realHeight*0.9f*0.55f);
			titleBar.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openInfoBox();
				}
			});
			containerInfo.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					closeInfoBox();
				}
			});
		} else {
			shellNext = v.findViewById(R.id.live_shell_next);
			shellNext.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// When opened from the guide, closing returns there instead of stacking
					// another guide on top.
					if (getArguments() != null && getArguments().containsKey("fromGuide")) {
						finish();
					} else {
						Fragment f = new GuideFragment();
						Bundle args = new Bundle();
						args.putBoolean("fromLive", true);
						f.setArguments(args);
						loadFrag(f, false);
					}
				}
			});
			linkConnect = (ImageButton) v.findViewById(R.id.live_button_connect);
			linkConnect.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					loadFrag(new ConnectFragment(), false);
				}
			});
		}
		
		// Both controllers are inflated and added to the shell; activateController shows one and
		// hides the other.
		controller = inflater.inflate(R.layout.item_live_controller, shellVideo, false);
		lsController = inflater.inflate(R.layout.item_live_controller_ls, shellVideo, false);

		progress = (ProgressBar) controller.findViewById(R.id.item_live_controller_progress);
		lsProgress = (ProgressBar) lsController.findViewById(R.id.item_live_controller_progress);
		cBar = controller.findViewById(R.id.item_live_controller_bar);
		cButtonPlayPause = (ImageButton) controller.findViewById(R.id.item_live_controller_pause);
		cButtonFull = (ImageButton) controller.findViewById(R.id.item_live_controller_fullscreen);
		lscBar = lsController.findViewById(R.id.item_live_controller_bar);
		lscButtonPlayPause = (ImageButton) lsController.findViewById(R.id.item_live_controller_pause);
		lscButtonFull = (ImageButton) lsController.findViewById(R.id.item_live_controller_fullscreen);
		buttonLike = (ImageButton) v.findViewById(R.id.live_button_like);
		buttonInvite = (ImageButton) v.findViewById(R.id.live_button_invite);
		
		buildInfoBox(v);
		
		title = (TextView) v.findViewById(R.id.live_title);
		
		title.setTypeface(tGothic);
		
		((RelativeLayout.LayoutParams)controller.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
		controller.getLayoutParams().height = pHeight;

    	// Sets the active fields and listeners that the touch and button handlers rely on.
    	activateController(true);

    	shellVideo.addView(controller);
    	shellVideo.addView(lsController);
    	
    	// The share text is built in the info reply, so it always uses the programme on air at the
    	// time of the tap.
    	buttonInvite.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				inviteTrigger = true;
				showCounterProgress();
				charon.getCurrentLiveInfo();
			}
		});
    	
    	// The tap only records the intent. The reply's liked state decides whether a like or an
    	// unlike is sent, so a stale button state cannot send the wrong request.
    	buttonLike.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!charon.isLogged()) {
					Toast.makeText(getActivity(), R.string.common_noauth, Toast.LENGTH_LONG).show();
				} else {
					if (v.isSelected()) {
						unlikeTrigger = true;
						showCounterProgress();
						charon.getCurrentLiveInfo();
					} else {
						likeTrigger = true;
						showCounterProgress();
						charon.getCurrentLiveInfo();
					}
				}
			}
		});
    	
    	showCounterProgress();
    	charon.getCurrentLiveInfo();
    	
    	if (!isTablet()) {
	    	// Slides the connect button in from twice its own width to the right after 500 ms; it
	    	// becomes visible only when the slide starts.
	    	TranslateAnimation connectIn = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 2f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f);
	    	connectIn.setStartOffset(500);
	    	connectIn.setDuration(600);
	    	connectIn.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
					linkConnect.setVisibility(View.VISIBLE);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {				
				}

				@Override
				public void onAnimationEnd(Animation animation) {				
				}
			});
	    	linkConnect.startAnimation(connectIn);
    	}
		
		return v;		
	}
	
	private void toggleBar() {
		// Cancels a running fade and any scheduled fade before switching visibility.
		activeBar.clearAnimation();
		Log.i("extra", "Clearing animation 1");
		handler.removeCallbacksAndMessages(null);
		if (!barVisible || fading) {
			activeBar.setVisibility(View.VISIBLE);
			barVisible = true;
			pHandler.sendEmptyMessage(SHOW_PROGRESS);
		} else {
			activeBar.setVisibility(View.INVISIBLE);
			barVisible = false;
			pHandler.removeMessages(SHOW_PROGRESS);
		}
	}
	
	@Override
	public void marshalledResult(int processId, int processResult) { 
		// Replies with other ids are ignored here, and the counter progress stays as it is for
		// them.
		if (processId == 3 || processId == 6 || processId == 7
				|| processId == 16 || processId == 18 || processId == 19 || processId == 24 || processId == 17) {
			hideCounterProgress();
			if (processId == 3 && processResult == 0) {
				
				// Puts the programme title and a link built from the invite path into the share
				// text.
				if (inviteTrigger) {
					inviteTrigger = false;
					Utils.shareText(getActivity(), getResources().getString(R.string.live_invite).
				    				replace("[PROGRAM_TITLE]", charon.p3_title).replace("[PROGRAM_LINK]", "http://www.tvchannel.example"+charon.p3_invite));
					
				}
				
				infoReady = true;
				title.setText(charon.p3_title);
				// A pending unlike is sent only if the server says the programme is liked, and a
				// pending like only if it is not.
				if (charon.p3_liked) {
					buttonLike.setSelected(true);
					if (unlikeTrigger) {
						showCounterProgress();
						charon.unsetLike(charon.p3_objectId);
					}
				} else {
					buttonLike.setSelected(false);
					if (likeTrigger) {
						showCounterProgress();
						charon.setLike(charon.p3_objectId);
					}
				}
				// Both triggers are cleared whether or not a request went out.
				likeTrigger = false;
				unlikeTrigger = false;
				
				infoMainTime.setText(charon.p3_time);
				infoMainDesc.setText(charon.p3_desc);
				infoNextTime.setText(charon.p3_nextTime);

				infoNextTitle.setText(charon.p3_nextTitle);
			} else if (processId == 6 && processResult == 0) {
				buttonLike.setSelected(true);
				charon.p3_liked = true;
			} else if (processId == 7 && processResult == 0) {
				buttonLike.setSelected(false);
				charon.p3_liked = false;
			} else if (processId == 24 && processResult == 0) {
				// The list replaces the old one; loadStream needs at least two entries to choose
				// one.
				streams = charon.p24_streams;
				loadStream();
			} else if (processId == 24) {
				// When the stream list fails, playback starts with lastStream as it stands, or the
				// fallback if it is empty.
				vv_full.setVisibility(View.VISIBLE);
		    	startStream();
			}
			// Any id-3 reply, success or failure, reschedules the poll; removing first keeps a
			// single pending poll.
			if (processId == 3) {
				inviteTrigger = false;
				pollHandler.removeCallbacksAndMessages(null);
				pollHandler.postDelayed(poll, 5*60*1000);
			}
		}
	}
	
	@Override
	public void orientationChanged(boolean portrait) {
		// Phones only, and only once a surface is available.
		if (flipready && !isTablet()) {
			shapeVideo(portrait);
		}
	}

	@Override
	public void onPause() {
		Debug.i("PAUSING");
		// Makes a prepare that finishes while paused skip its start.
		paused = true;
		if (mPlayer != null) {
			cButtonPlayPause.setSelected(false);
			lscButtonPlayPause.setSelected(false);
			try {
				mPlayer.pause();
				// Dropping the listener keeps a prepare that completes in the background from
				// doing anything.
				mPlayer.setOnPreparedListener(null);		
			} catch (Exception e) {
				e.printStackTrace();
			}
			getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		if (mPlayer != null && !prepared) {
			Debug.i("Removing preparedlistener");
			mPlayer.setOnPreparedListener(null);
		}
		pollHandler.removeCallbacksAndMessages(null);
	    super.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		paused = false;
		// The poll that onPause cancelled runs again once the programme has been fetched.
		if (infoReady) {
			pollHandler.postDelayed(poll, 5*60*1000);
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
		getTracker().set(Fields.SCREEN_NAME, "Live");
		getTracker().send(MapBuilder.createAppView().build());
		
		// An empty lastStream means no stream has been chosen yet, so the list is requested.
		if (lastStream.equals("")) {
			showCounterProgress();
			charon.getStupidStream();
		} else {
			vv_full.setVisibility(View.VISIBLE);
		}
		
		// Sets the base portrait or small-box geometry before any flip.
		shapeVideo();
		
		if (!isTablet()) {
			detectOrientation(true);
		}
	}
	
	@Override
	public void onDestroy() {
		// The player goes with the screen, and with it the decoder and the stream.
		pHandler.removeMessages(SHOW_PROGRESS);
		mPlayer.release();
		super.onDestroy();
	}
	
	@Override
	public void onStop() {
		super.onStop();
		if (!isTablet()) {
			detectOrientation(false);
		}
		// Lets the screen time out again while the fragment is not shown.
		getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	private View.OnClickListener playPauseListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Any scheduled fade is cancelled; only the start branch schedules a new one.
			handler.removeCallbacksAndMessages(null);
			activeBar.clearAnimation();
			if (mPlayer != null) {
				if (mPlayer.isPlaying()) {
					cButtonPlayPause.setSelected(false);
					lscButtonPlayPause.setSelected(false);
					getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					mPlayer.pause();
				} else {
					cButtonPlayPause.setSelected(true);
					lscButtonPlayPause.setSelected(true);
					mPlayer.start();
					getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							activeBar.startAnimation(fadeout);
						}
					}, CONTROLLER_TIMEOUT);
				}
			}
		}
	};

	private View.OnClickListener fullClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (isTablet()) {
				if (isFullScreen) {
					goLargeSmall();
				} else {
					goLargeFull();
				}
			} else {
				if (flipready) {
					// On phones the button flips the layout to the other orientation without the
					// device turning.
					shapeVideo(!currFlipPortrait);
				}
			}
		}
	};

	private View.OnTouchListener controllerTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (prepared) {
				switch (event.getAction() & MotionEvent.ACTION_MASK) {
					case MotionEvent.ACTION_DOWN:
						// Consuming DOWN makes the matching UP arrive here.
						toggleBar();
						return true;
					case MotionEvent.ACTION_UP:
						// Returning true only while playing; otherwise the event passes through to
						// the views below.
						if (mPlayer.isPlaying()) {
							if (activeBar.getVisibility() == View.VISIBLE) {
								handler.postDelayed(new Runnable() {
									public void run() {
										activeBar.startAnimation(fadeout);
									}
								}, CONTROLLER_TIMEOUT);
							}
							return true;
						}
						break;
					default:
						break;
				}
			}
			return false;
		}
	};
	
	private int setProgress() {
		if (mPlayer == null) {
			return 0;
		}

		int position = mPlayer.getCurrentPosition();

		int duration = mPlayer.getDuration();
		if (progress != null && duration > 0) {
			// Progress is scaled to 0..1000: position 30000 ms of 120000 ms gives 250. A long is
			// used because 1000 times a position beyond about 35 minutes would overflow an int.
			long pos = 1000L * position / duration;
			activeProgress.setProgress((int) pos);
		}
		// The raw position in milliseconds is returned so the caller can align the next tick.
		return position;
	}

	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
		flipready = true;
		// The Surface wrapper is kept until onSurfaceTextureDestroyed and is handed to the player
		// by startStream.
		this.surface = new Surface(surface);
		startStream();
	}

	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
		this.surface.release();
		this.surface = null;
		// Orientation changes stop reshaping the video until a new surface arrives. True lets the
		// view release the texture.
		flipready = false;
		return true;
	}

	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {}

	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surface) {}
	
	private void shapeVideo() {
		if (isTablet()) {
			// Tablet: the video fits the small box, and padding centres it.
			vv_full.getLayoutParams().width = pWidth;
			vv_full.getLayoutParams().height = pHeight;
			shellVideo.setPadding(smallMarginLeft, smallMarginTop, 0, 0);
		} else {
			vv_full.getLayoutParams().width = sWidth;
			vv_full.getLayoutParams().height = pHeight;
		}
		((FrameLayout.LayoutParams)shellVideo.getLayoutParams()).topMargin = (int) baseDistance;
	}
	
	/**
	 * Does nothing if the layout is already in the requested orientation. Landscape rotates the
	 * view 90°, scales it by pInflate, centres it on black and goes immersive; portrait undoes all
	 * of this. addRule with 0 removes a rule.
	 */
	private void shapeVideo(boolean portrait) {
		if (portrait != currFlipPortrait) {
			currFlipPortrait = portrait;
			if (portrait) {
				((FrameLayout.LayoutParams)shellVideo.getLayoutParams()).topMargin = (int)baseDistance;
				vv_full.setRotation(0.0f);
				
				vv_full.setScaleX(1f);
				vv_full.setScaleY(1f);
				
				shellVideo.setBackgroundColor(0);
				((RelativeLayout.LayoutParams)vv_full.getLayoutParams()).addRule(RelativeLayout.CENTER_IN_PARENT, 0);
				((RelativeLayout.LayoutParams)vv_full.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
				
		    	activateController(true);
		    	showUI();
			} else {
				((FrameLayout.LayoutParams)shellVideo.getLayoutParams()).topMargin = 0;
				vv_full.setRotation(90.0f);
				
				vv_full.setScaleX(pInflate);
				vv_full.setScaleY(pInflate);
				
				shellVideo.setBackgroundColor(0xFF000000);
				((RelativeLayout.LayoutParams)vv_full.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
				((RelativeLayout.LayoutParams)vv_full.getLayoutParams()).addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		    	
				activateController(false);
				hideUI();
			}
			vv_full.requestLayout();
		}
	}
	
	private void activateController(boolean portrait) {
		// Clears the fades and timers left by the previously active controller.
		handler.removeCallbacksAndMessages(null);
    	cBar.clearAnimation();
    	lscBar.clearAnimation();
    	
		if (portrait) {
			activeController = controller;
			activeProgress = progress;
			activeBar = cBar;
			activeButtonPlayPause = cButtonPlayPause;
			activeButtonFull = cButtonFull;
			
			activeButtonFull.setSelected(false);
			controller.setVisibility(View.VISIBLE);
			lsController.setVisibility(View.GONE);
		} else {
			activeController = lsController;
			activeProgress = lsProgress;
			activeBar = lscBar;
			activeButtonPlayPause = lscButtonPlayPause;
			activeButtonFull = lscButtonFull;
			
			// In landscape the full button shows its selected state.
			activeButtonFull.setSelected(true);
			controller.setVisibility(View.GONE);
			lsController.setVisibility(View.VISIBLE);
		}

		// Listeners go only to the active controller's views.
		activeButtonPlayPause.setOnClickListener(playPauseListener);
		activeButtonFull.setOnClickListener(fullClickListener);
		activeController.setOnTouchListener(controllerTouchListener);
		
		activeBar.setVisibility(View.VISIBLE);
		
		// While playing, the newly shown bar fades after the usual timeout.
		if (mPlayer.isPlaying()) {
			handler.postDelayed(new Runnable() {
	    		public void run() {
	    			activeBar.startAnimation(fadeout);
	    		}
	    	}, CONTROLLER_TIMEOUT);
		}
	}
	
	@Override
	public boolean onBackPressed() {
		// On tablets, Back first leaves full screen, then closes the info box, then switches the
		// sidebar to the guide when only one back-stack entry remains. True means the press was
		// consumed.
		if (isTablet() && isFullScreen) {
			goLargeSmall();
		} else if (isTablet() && shellInfo.getVisibility() == View.VISIBLE) {
			closeInfoBox();
		} else if (isTablet() && getFragmentManager().getBackStackEntryCount() == 1){
			((MainActivity)getActivity()).sidebarToGuide();
			return false;
		} else {
			return super.onBackPressed();
		}
		return true;
	}

	
	public void buildInfoBox(View v) {
		infoMainTime = (TextView) v.findViewById(R.id.live_info_maintime);
		infoMainDesc = (TextView) v.findViewById(R.id.live_info_maindesc);
		
		infoNext = (TextView) v.findViewById(R.id.live_info_next);
		infoNextTime = (TextView) v.findViewById(R.id.live_info_nexttime);
		infoNextTitle = (TextView) v.findViewById(R.id.live_info_nexttitle);

		infoMainTime.setTypeface(tGothic);
		infoMainDesc.setTypeface(tUtopia);
		
		infoNext.setTypeface(tGothic);		
		infoNextTime.setTypeface(tGothic);
		infoNextTitle.setTypeface(tGothic);
	}
	
	@Override
	public void onCoverClick() {
		super.onCoverClick();
		closeInfoBox();
	}
	
	public void openInfoBox() {
		// On tablets the container behind the box covers the sidebar, and tapping it closes the
		// box.
		if (isTablet()) {
			containerInfo.setVisibility(View.VISIBLE);
			coverSidebar();
		}
		shellInfo.setVisibility(View.VISIBLE);
	}
	
	public void closeInfoBox() {
		if (isTablet()) {
			containerInfo.setVisibility(View.INVISIBLE);
			uncoverSidebar();
		}
		shellInfo.setVisibility(View.INVISIBLE);
	}
	
	private void goLargeFull() {
		 ((MainActivity)getActivity()).hideSideBar();
		 
		 // Uses the large margins and scale from onCreate. The controller grows to the full screen
		 // height so touches reach it anywhere.
		 shellVideo.setPadding(largeMarginLeft, largeMarginTop, 0, 0);
		 vv_full.setScaleX(pInflate);
		 vv_full.setScaleY(pInflate);
		 
		 isFullScreen = true;
		 
		 ((FrameLayout.LayoutParams)shellVideo.getLayoutParams()).topMargin = 0;
		 controller.getLayoutParams().height = realHeight;
		 hideUI();
	}

	private void goLargeSmall() {
		 ((MainActivity)getActivity()).showSideBar();
		 vv_full.setScaleX(1);
		 vv_full.setScaleY(1);
		 shellVideo.setPadding(smallMarginLeft, smallMarginTop, 0, 0);
		 
		 isFullScreen = false;
		 
		 ((FrameLayout.LayoutParams)shellVideo.getLayoutParams()).topMargin = (int) baseDistance;
		 // Restores the small-box geometry so that the controller matches the video height again.
		 controller.getLayoutParams().height = pHeight;
		 showUI();
	}

	// Picks the stream quality from the list according to the current connection type.
	private void loadStream() {
		// With fewer than two entries, lastStream is unchanged and the view stays hidden.
		if (streams.size() < 2) {
			return;
		}
		ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		// Wi-Fi, WiMAX and LTE take the last entry. EDGE and UMTS take index 2 when it exists,
		// GPRS and unknown take index 1, and other mobile types take the second-to-last entry.
		// With four streams: Wi-Fi gives index 3, UMTS 2, GPRS 1. Index 0 is never chosen.
		if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI || activeNetwork.getType() == ConnectivityManager.TYPE_WIMAX) {
			lastStream = streams.get(streams.size() -1);
			lastConnectionType = 5;
		} else if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
			TelephonyManager tmgr = (TelephonyManager)getActivity().getSystemService(Context.TELEPHONY_SERVICE);
	        if (tmgr.getNetworkType() == TelephonyManager.NETWORK_TYPE_LTE) {
	        	lastStream = streams.get(streams.size() -1);
	        	lastConnectionType = 5;
	        } else if (tmgr.getNetworkType() == TelephonyManager.NETWORK_TYPE_EDGE || tmgr.getNetworkType() == TelephonyManager.NETWORK_TYPE_UMTS) {
	        	if (streams.size() > 2) {
	        		lastStream = streams.get(2);
		        	lastConnectionType = 3;
	        	} else {
	        		lastStream = streams.get(1);
		        	lastConnectionType = 2;
	        	}
	        } else if (tmgr.getNetworkType() == TelephonyManager.NETWORK_TYPE_GPRS || tmgr.getNetworkType() == TelephonyManager.NETWORK_TYPE_UNKNOWN) {
	        	lastStream = streams.get(1);
	        	lastConnectionType = 2;
	        } else {
	        	if (streams.size() > 2) {
	        		lastStream = streams.get(streams.size() -2);
	        		lastConnectionType = 4;
	        	} else {
	        		lastStream = streams.get(1);
	        		lastConnectionType = 2;
	        	}
	        }
		}
		Log.i("extra", "Stream selected: "+lastStream);
		vv_full.setVisibility(View.VISIBLE);
	}

	
	private void startStream() {
		// Offline, the player is left untouched.
		if (!Utils.isOnline(getActivity())) {
			return;
		}
	
		try {

			if (mPlayer.isPlaying()) {
				mPlayer.stop();
			}
			// Returns the player to its idle state, so that a data source can be set again.
			mPlayer.reset();
		    
			// The surface may still be null if a failed stream request calls this before
			// onSurfaceTextureAvailable.
			mPlayer.setSurface(surface);
		    
			// An empty lastStream means no stream was chosen, so a fixed fallback source is
			// played.
			if (lastStream.equals("")) {
				Log.i("extra", "Setting fallback");
				mPlayer.setDataSource("http://hls.tvchannel.example/i/event_1@151573/index_5_av-p.m3u8?sd=10&rebase=on");
			} else {
				mPlayer.setDataSource(lastStream);
			}

			mPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					try {
						mp.setOnPreparedListener(null);
						mp.reset();
						mp.release();
					} catch (Exception e) {}
					// The next stream or controller gets a player that is not released.
					mPlayer = new MediaPlayer();
					
					// Returning false lets MediaPlayer also call any completion listener.
					return false;
				}
			});

			mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(final MediaPlayer mp) {
					Debug.i("PREPARED!");
					// If the fragment is paused, the prepared player stays unstarted.
					if (!paused) {
						try {
							if (isTablet()) {
								shellVideo.setBackgroundColor(0xFF000000);
							}
							mp.start();
							getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
							cButtonPlayPause.setSelected(true);
							lscButtonPlayPause.setSelected(true);
							prepared = true;
							handler.postDelayed(new Runnable() {
					    		public void run() {
					    			activeBar.startAnimation(fadeout);
					    		}
					    	}, CONTROLLER_TIMEOUT);
							
							// A duration of 0 gets no ticks; both bars are simply filled to 1000.
							if (mp.getDuration() != 0) {
								progressable = true;
								pHandler.removeMessages(SHOW_PROGRESS);
								pHandler.sendEmptyMessage(SHOW_PROGRESS);
							} else {
								progress.setProgress(1000);
								lsProgress.setProgress(1000);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			});
		    
			// Returns at once; onPrepared or onError follows later.
			mPlayer.prepareAsync();
		} catch (Exception e) {
			e.printStackTrace();
			// A setup failure swaps in a fresh player for the next attempt.
			mPlayer.reset();
			mPlayer.release();
			mPlayer = new MediaPlayer();
		}
		
	}

	@TargetApi(Build.VERSION_CODES.KITKAT)
	private void hideUI() {
		// From KitKat on, immersive mode hides both system bars; older versions only dim them.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			decorView.setSystemUiVisibility(
					  View.SYSTEM_UI_FLAG_IMMERSIVE
					| View.SYSTEM_UI_FLAG_LAYOUT_STABLE
					| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
					| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_FULLSCREEN
			);
		} else {
			decorView.setSystemUiVisibility(
					  View.SYSTEM_UI_FLAG_LOW_PROFILE
			);
		}
	}
	
	private void showUI() {
		// Clearing all flags brings back the status and navigation bars.
		decorView.setSystemUiVisibility(0);
	}
}
