/*
 * Runs the app's main screen: a splash and boot handshake, a four-row animated menu on phones or a
 * sidebar on tablets, a main fragment shell plus a pop shell, and routing of push, widget and
 * deep-link intents. onCreate wires the views and registers a listener on the Charon singleton,
 * whose processCompleted callbacks go to the shown fragments and drive login, logout and boot.
 * onStart settles the stored push preference and then calls bootIfNeeded. loadedAndReady runs once
 * both the splash animation has ended and process 100 has succeeded, in whichever order they
 * finish. Clicks are gated by uiLocked and loading, and the fake views animate the move between a
 * menu row and its fragment.
 */
package com.torritro.torritro.activities;

import android.animation.Animator;
import android.animation.Animator.AnimatorListener;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentManager.OnBackStackChangedListener;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.Settings;
import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.torritro.torritro.Charon;
import com.torritro.torritro.Debug;
import com.torritro.torritro.ImageFetcher;
import com.torritro.torritro.R;
import com.torritro.torritro.Utils;
import com.torritro.torritro.fragments.ConnectFragment;
import com.torritro.torritro.fragments.GuideFragment;
import com.torritro.torritro.fragments.KronosFragment;
import com.torritro.torritro.fragments.LiveFragment;
import com.torritro.torritro.fragments.LoginFragment;
import com.torritro.torritro.fragments.LoginFragment2;
import com.torritro.torritro.fragments.ProfileFragment;
import com.torritro.torritro.fragments.VideoDashFragment;
import com.torritro.torritro.fragments.WebFragment;
import com.torritro.torritro.views.FetcherImageView;

/**
 * currFrag, loadFrag, isTablet, setFragAnimations, tracker, getTracker and the typefaces are used
 * here but declared higher in the class chain, so their behaviour is not defined in this class.
 */
public class MainActivity extends KronosActivity {

	// ///////////////////////////////////////////////////////////////////////
	// Sys
	// ///////////////////////////////////////////////////////////////////////

	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	private static final boolean WIPE_PREFS = false;

	/**
	 * Private preferences file named after the package. The single editor below is reused for
	 * every write, and each group of writes ends with commit.
	 */
	private SharedPreferences prefs;
	private SharedPreferences.Editor editor;

	private boolean gcm = false;

	/**
	 * gcmDialog is built once and shown again by each onStart while "gcm_enabled" is still unset.
	 * playDialog is replaced each time it is built. onPause dismisses both.
	 */
	private AlertDialog gcmDialog = null;
	private AlertDialog playDialog = null;

	// ///////////////////////////////////////////////////////////////////////
	// Member Variables
	// ///////////////////////////////////////////////////////////////////////

	private ImageFetcher fetcher;
	/**
	 * Process singleton that is given this activity as its context in onCreate and has its
	 * onDestroy called when this activity is destroyed.
	 */
	private Charon charon;

	/**
	 * Size of the content root, measured by the first global layout pass in onCreate. It is 0
	 * until then, and the tablet pop sizing and tabletInflate's pivot read it.
	 */
	public int realWidth = 0;
	public int realHeight = 0;

	// ///////////////////////////////////////////////////////////////////////
	// Last Used Fragment ID (DropMenu Item ID)
	// ///////////////////////////////////////////////////////////////////////

	private int currMenuItem;

	// ///////////////////////////////////////////////////////////////////////
	// Animation Handlers
	// ///////////////////////////////////////////////////////////////////////

	// Fake menu item used for the transition animations
	private static final float menuPivots[] = { 0.0f, 1 / 4.0f, 3 / 4.0f, 1.0f };
	/**
	 * The fake block, label, shell and icon are overlay views. They play the row-to-fragment
	 * transition on top of the real menu and are hidden again by the reverse animations or by
	 * cancelFakeAnimation.
	 */
	private View fakeBlock;
	private TextView fakeLabel;
	private View shellFake;
	private ImageView iconFake;

	/**
	 * The menu arrays share one order: 0 connect, 1 live, 2 guide, 3 video. menuLabels is filled
	 * only on tablets and stays null on phones.
	 */
	private ImageView[] menuIcons;
	private View[] menuItems;
	private int[] iconResources;
	public View[] menuLabels;

	/**
	 * shrink and inflateAndCenter are built only on phones, and tabletInflate and tabletShrink
	 * only on tablets. The other pair stays null.
	 */
	private ObjectAnimator shrink;
	private AnimatorSet inflateAndCenter;
	private AnimatorSet tabletInflate;
	private AnimatorSet tabletShrink;

	// Main Menu
	private TranslateAnimation dropin1, dropin2, dropin3, dropin4;

	// Text and Icon Animations
	private float flipShift = 0;
	/**
	 * One set per row for the icon and one for the text. They are built only on phones and restart
	 * themselves through RepeatListener.
	 */
	private AnimatorSet iconPeek1, iconPeek2, iconPeek3, iconPeek4;
	private AnimatorSet textPeek1, textPeek2, textPeek3, textPeek4;
	// Set by pauseAnimations, so RepeatListener lets the ended sets stay ended.
	private boolean peeksPaused = false;

	// Button Icons and Animations
	private View buttonMenuConnect, buttonMenuLive, buttonMenuGuide,
			buttonMenuVideo;
	/**
	 * Phone menu icons, animated up and down by the peek sets.
	 */
	private ImageView iconConnect, iconLive, iconGuide, iconVideo;

	// Tablet Sidebar Menu
	private TranslateAnimation slideInLeft, slideOutLeft, slideInRight,
			slideOutRight;
	
	// Animation Times (ms)
	private static final int ANIM_TIME_OVERUP = 1000;
	/**
	 * ANIM_TIME_INFLATE (200 ms) times the move and scale of the fake views in both directions.
	 */
	private static final int ANIM_TIME_INFLATE = 200;
	private static final int ANIM_TIME_FLIP = 300;
	private static final int ANIM_TIME_DROP = 400;
	private static final int ANIM_TIME_SLIDE = 600;
	private static final int ANIM_TIME_ROTATE = 800;
	/**
	 * A peek cycle is 10000 + 700 + 700 + 700 = 12100 ms for the icon sequence and also for the
	 * text sequence. Because the lengths match, icon and text of a row stay in step on every loop.
	 */
	private static final int ANIM_TIME_GLIMPSE_REMAIN = 10000;
	/**
	 * Start delay between rows on the first run: 0, 100, 200 and 300 ms for rows 0 to 3.
	 */
	private static final int ANIM_TIME_GLIMPSE_STEP = 100;
	private static final int ANIM_TIME_GLIMPSE_PAUSE = 700;
	private static final int ANIM_TIME_GLIMPSE_SWITCH = 700;

	// ///////////////////////////////////////////////////////////////////////
	// Onscreen Widget Handling
	// ///////////////////////////////////////////////////////////////////////

	private FetcherImageView userAvatar;
	/**
	 * Shows the welcome text with the user's name, or the access label after logout.
	 */
	private TextView userName;
	private View userBar;

	/**
	 * shellMenu is found only on phones; shellHome and containerPop are found only on tablets.
	 */
	private View shellMenu;
	private View shellHome;
	private View shellFrag;
	private View shellPop;
	private View shellSplash;
	private View containerPop;

	// ///////////////////////////////////////////////////////////////////////
	// Progress Management
	// ///////////////////////////////////////////////////////////////////////

	private boolean loading = false;
	/**
	 * loadSet is set when boot process 100 succeeds, and splashSet when the splash text animation
	 * ends. Whichever of the two comes second calls loadedAndReady.
	 */
	private boolean loadSet = false;
	private boolean splashSet = false;
	/**
	 * Starts true so menu and user-bar clicks are ignored during the splash. Tablets clear it at
	 * the end of onCreate, and phones clear it in loadedAndReady.
	 */
	private boolean uiLocked = true;
	private boolean dialogOpen = false;

	private int currRequestedIndex = 0;

	// ///////////////////////////////////////////////////////////////////////
	// Tablet Sidebar functions
	// ///////////////////////////////////////////////////////////////////////

	private View containerSidebar;
	/**
	 * Tablet sidebar buttons. The first one uses index 4 and the other four use 0 to 3, in the
	 * menu order.
	 */
	private View buttonSideEffe, buttonSideConnect, buttonSideLive,
			buttonSideGuide, buttonSideVideo;
	private FetcherImageView sideAvatar;
	/**
	 * Tablet overlay that, while visible, sends sidebar clicks to the current fragment's
	 * onCoverClick instead of the buttons.
	 */
	private View sidebarShield;

	private boolean covered = false;
	private boolean twistedMenu = false;

	/**
	 * Content width left beside the tablet sidebar: realWidth minus the sidebar dimension,
	 * computed at the first layout.
	 */
	public int usableLargeWidth = 0;
	/**
	 * Sidebar index last acted on, 0 to 4. A click on the same index is ignored by
	 * SidebarButtonClickListener.
	 */
	private int currSidebarIndex = 0;

	/**
	 * Finds the views, hooks up listeners and process callbacks, measures flipShift and the
	 * screen, and builds the animations. Device-specific views are looked up only on their own
	 * device type, so fields of the other type stay null.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		Debug.i("onCreate");

		// The context is set before the listener is registered and before anything can call into
		// the singleton.
		charon = Charon.getInstance();
		charon.setContext(this);

		fetcher = ImageFetcher.getInstance(this);

		// Callbacks from Charon processes. Every result goes first to the main fragment and to the
		// pop fragment, and the activity then handles the login, boot and logout ids itself.
		charon.setOnProcessCompleteListener(new Charon.onProcessCompleteListener() {

			@Override
			public void processCompleted(int processId, int processResult) {
				if (currFrag() instanceof KronosFragment) {
					((KronosFragment) currFrag()).marshalledResult(processId,
							processResult);
				}

				if (getFragmentManager().findFragmentById(
						R.id.main_shell_pop) instanceof KronosFragment) {
					((KronosFragment) getFragmentManager().findFragmentById(
							R.id.main_shell_pop)).marshalledResult(processId,
							processResult);
				}

				// Login processes (9, 10, 31), boot (100) and logout (200)
				if ((processId == 9 || processId == 10 || processId == 31)
						&& processResult == 0) {
					getTracker()
							.send(MapBuilder
									.createEvent("ACTION",
											"login_completed", "", 0L)
									.build());
					// On a successful login, the profile replaces the login pop only when the pop
					// is showing a login screen. In every case the user bar is refreshed.
					Fragment pop = getFragmentManager().findFragmentById(R.id.main_shell_pop);
					if (pop instanceof LoginFragment2 || pop instanceof LoginFragment) {
						hideProgress();
						closePop();
						if (isTablet()) {
							openPop(new ProfileFragment());
						} else {
							loadFrag(new ProfileFragment(), true);
						}
					}

					// The user bar, and on tablets the side avatar, is refreshed on every
					// successful login, whatever is in the pop.
					loginUser();
				} else if (processId == 31) {
					if (getFragmentManager().findFragmentById(
							R.id.main_shell_pop) instanceof LoginFragment2) {
						closePop();
					}
					hideProgress();
					Toast.makeText(MainActivity.this,
							R.string.common_error, Toast.LENGTH_SHORT)
							.show();
				} else if (processId == 9 || processId == 10) {
					hideProgress();
					Toast.makeText(MainActivity.this,
							R.string.common_error, Toast.LENGTH_SHORT)
							.show();
				} else if (processId == 100 && processResult == 0) {
					loadSet = true;
					if (splashSet) {
						loadedAndReady();
					}
				} else if (processId == 200 && processResult == 0) {
					logoutUser();
				}

			}
		});

		buttonMenuConnect = findViewById(R.id.main_menu_container_connect);
		buttonMenuLive = findViewById(R.id.main_menu_container_live);
		buttonMenuGuide = findViewById(R.id.main_menu_container_guide);
		buttonMenuVideo = findViewById(R.id.main_menu_container_video);

		iconConnect = (ImageView) findViewById(R.id.main_menu_connect_icon);
		iconLive = (ImageView) findViewById(R.id.main_menu_live_icon);
		iconGuide = (ImageView) findViewById(R.id.main_menu_guide_icon);
		iconVideo = (ImageView) findViewById(R.id.main_menu_video_icon);

		shellFrag = findViewById(R.id.main_shell_frag);
		shellPop = findViewById(R.id.main_shell_pop);
		shellSplash = findViewById(R.id.main_shell_splash);

		userAvatar = (FetcherImageView) findViewById(R.id.main_user_avatar);
		userName = (TextView) findViewById(R.id.main_user_name);
		userBar = findViewById(R.id.main_userbar);

		// The user bar opens the profile or login screen. loginOrProfile ignores the tap while
		// uiLocked is set.
		userBar.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				loginOrProfile();
			}
		});

		// Computed before buildMenuAnimations runs, because the peek animators capture flipShift as
		// fixed values when they are built. The shift is twice the icon height drawn at the screen's
		// density.
		flipShift = Utils.getRequestedSize(getResources(),
				R.drawable.main_menu_icon_connect,
				Math.round(DisplayMetrics.DENSITY_DEFAULT * getResources().getDisplayMetrics().density)).y * 2;

		userAvatar.setBackgroundResource(R.drawable.common_avatar_placeholder);
		userAvatar.setScaleType(ScaleType.FIT_XY);

		// Each row gets a listener holding its own index, so the row's position here must match
		// the order of menuIcons and iconResources.
		menuItems = new View[] { buttonMenuConnect, buttonMenuLive,
				buttonMenuGuide, buttonMenuVideo };
		for (int i = 0; i < menuItems.length; i++) {
			menuItems[i].setOnClickListener(new OnMenuClickListener(i));
		}

		userName.setTypeface(tGothic);

		((TextView) findViewById(R.id.main_menu_connect_text))
				.setTypeface(tGothicObl);
		((TextView) findViewById(R.id.main_menu_live_text))
				.setTypeface(tGothicObl);
		((TextView) findViewById(R.id.main_menu_guide_text))
				.setTypeface(tGothicObl);
		((TextView) findViewById(R.id.main_menu_video_text))
				.setTypeface(tGothicObl);

		// Sizes are read on the first layout pass, when views have real dimensions. The listener
		// removes itself via Utils.remGListener, so the values are computed once and not updated
		// on later layouts.
		ViewTreeObserver vto = buttonMenuVideo.getViewTreeObserver();
		vto.addOnGlobalLayoutListener(new OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				realWidth = ((ViewGroup) findViewById(android.R.id.content))
						.getChildAt(0).getWidth();
				realHeight = ((ViewGroup) findViewById(android.R.id.content))
						.getChildAt(0).getHeight();

				usableLargeWidth = Math
						.round(realWidth
								- getResources().getDimension(
										R.dimen.main_size_sidebar));

				// The tablet pop is 90% of the screen height and 60% of that as width. For a 1200
				// px tall screen: 1200 × 0.9 = 1080 px high and 1080 × 0.6 = 648 px wide.
				if (isTablet()) {
					shellPop.getLayoutParams().height = Math
							.round(realHeight * 0.9f);
					shellPop.getLayoutParams().width = Math.round((realHeight
							* 0.9f * 0.6f));
				}

				Utils.remGListener(buttonMenuVideo, this);
			}
		});

		shellFake = findViewById(R.id.main_shell_fake);
		fakeBlock = findViewById(R.id.main_fake_block);
		iconFake = (ImageView) findViewById(R.id.main_icon_fake);
		fakeLabel = (TextView) findViewById(R.id.main_fake_text);

		fakeLabel.setTypeface(tGothicObl);

		menuIcons = new ImageView[] { iconConnect, iconLive, iconGuide,
				iconVideo };

		iconResources = new int[] { R.drawable.main_menu_icon_connect,
				R.drawable.main_menu_icon_live, R.drawable.main_menu_icon_guide,
				R.drawable.main_menu_icon_video };

		// Tablet specific stuff

		if (!isTablet()) {
			// On phones the menu rows are made visible here and again in loadedAndReady, where
			// their drop-in animations start.
			for (View v : menuItems) {
				v.setVisibility(View.VISIBLE);
			}
			
			shellMenu = findViewById(R.id.main_shell_menu_real);
		} else {

			buttonSideEffe = findViewById(R.id.main_sidebar_button_effe);
			buttonSideConnect = findViewById(R.id.main_sidebar_button_connect);
			buttonSideLive = findViewById(R.id.main_sidebar_button_live);
			buttonSideGuide = findViewById(R.id.main_sidebar_button_guide);
			buttonSideVideo = findViewById(R.id.main_sidebar_button_video);

			containerPop = findViewById(R.id.main_container_pop);
			shellHome = findViewById(R.id.main_shell_home);

			containerSidebar = findViewById(R.id.main_large_menu);

			sideAvatar = (FetcherImageView) findViewById(R.id.main_avatar_side);
			sideAvatar.setBackgroundResource(R.drawable.common_avatar_placeholder);
			sideAvatar.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					loginOrProfile();
				}
			});

			// Index 4 is the home button: the listener routes it to showStupidMenu instead of a
			// fragment.
			buttonSideEffe.setOnClickListener(new SidebarButtonClickListener(4));
			buttonSideConnect
					.setOnClickListener(new SidebarButtonClickListener(0));
			buttonSideLive
					.setOnClickListener(new SidebarButtonClickListener(1));
			buttonSideGuide
					.setOnClickListener(new SidebarButtonClickListener(2));
			buttonSideVideo
					.setOnClickListener(new SidebarButtonClickListener(3));

			// A tap on the dimmed area around the tablet pop closes it.
			containerPop.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					closePop();
				}
			});

			// Tablets are unlocked at once, so the sidebar works even before loadedAndReady runs.
			uiLocked = false;

			sidebarShield = findViewById(R.id.main_sidebar_shield);
			// The cast assumes the main shell holds a KronosFragment whenever the shield is
			// visible.
			sidebarShield.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					((KronosFragment) currFrag()).onCoverClick();
				}
			});
			
			// Label views in menu order, read by tabletInflate for their text, colour and
			// position.
			menuLabels = new View[] {
					findViewById(R.id.main_menu_connect_text),
					findViewById(R.id.main_menu_live_text),
					findViewById(R.id.main_menu_guide_text),
					findViewById(R.id.main_menu_video_text)
			};
		}

		// This call must follow the view lookups and the flipShift computation, because the built
		// animators keep their targets and flipShift values from this moment.
		buildDropInAnimations();
		buildMenuAnimations();

		// Preferences are opened last but before onStart, which reads "gcm_enabled" from them.
		prefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
		editor = prefs.edit();

	}

	/**
	 * The install report runs on every resume. Any exception it throws is printed and ignored, so
	 * resuming goes on.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		
	   // Facebook install tracking
	   try {
             Settings.publishInstallAsync(this, "YOUR_FACEBOOK_APP_ID");
         } catch (Exception e) {
             e.printStackTrace();
         }
	}

	/**
	 * Sends the screen view, then decides the push preference before booting. With "gcm_enabled"
	 * unset, boot waits for the dialog answer, unless Play services are missing, in which case
	 * false is stored and boot starts at once. With the key set, boot starts directly, after a
	 * recheck first if "gcm_retry" is pending. bootIfNeeded does nothing once Charon is booting or
	 * booted, so calling it on each start is harmless.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		tracker.set(Fields.SCREEN_NAME, "Main");
		tracker.send(MapBuilder.createAppView().build());

		if (!prefs.contains("gcm_enabled")) {
			// The splash is shown while the dialog is up, so the menu is not visible before boot.
			shellSplash.setVisibility(View.VISIBLE);

			if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(this) == ConnectionResult.SERVICE_MISSING) {
				// Set default
				editor.putBoolean("gcm_enabled", false);
				editor.commit();
				
				bootIfNeeded();
			} else {
				if (gcmDialog == null) {
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setMessage(R.string.splash_gcm);
					builder.setPositiveButton(R.string.common_enable,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									gcm = true;
									
									// The status is read before checkPlayServices so that, on
									// failure, the same code chooses between the install and
									// update messages below.
									int resultCode = GooglePlayServicesUtil
											.isGooglePlayServicesAvailable(MainActivity.this);

									// On success, checkPlayServices also drops any "noplay" key
									// before true is stored.
									if (checkPlayServices()) {
										// Now launch boot!
										editor.putBoolean("gcm_enabled", true);
										editor.commit();
										
										bootIfNeeded();
									} else {
										if (GooglePlayServicesUtil
												.isUserRecoverableError(resultCode)) {
											AlertDialog.Builder builder = new AlertDialog.Builder(
													MainActivity.this);

											builder.setCancelable(true);

											int posText;
											// SERVICE_MISSING offers install; any other
											// recoverable code offers update.
											if (resultCode == ConnectionResult.SERVICE_MISSING) {
												builder.setMessage(R.string.common_error_gcm_recoverable_none);
												posText = R.string.common_install;
											} else {
												builder.setMessage(R.string.common_error_gcm_recoverable_old);
												posText = R.string.common_update;
											}

											builder.setPositiveButton(
													posText,
													new DialogInterface.OnClickListener() {

														@Override
														public void onClick(
																DialogInterface dialog,
																int which) {
															dialog.dismiss();

															try {
																// Availability is queried again at tap time, and the
																// library's resolution intent for that code is sent
																// with request code 0.
																GooglePlayServicesUtil.getErrorPendingIntent(
																				GooglePlayServicesUtil
																						.isGooglePlayServicesAvailable(MainActivity.this),
																				MainActivity.this,
																				0)
																		.send();
															} catch (Exception e) {
																e.printStackTrace();
															}
														}
													});

											builder.setNegativeButton(
													R.string.common_disable,
													new DialogInterface.OnClickListener() {

														@Override
														public void onClick(
																DialogInterface dialog,
																int which) {
															dialog.dismiss();
														}
													});

											playDialog = builder.create();
											playDialog.show();

											// False is stored with a "gcm_retry" flag so the next
											// onStart checks Play services again and stores the
											// real result. Boot is not held back by the second
											// dialog.
											editor.putBoolean("gcm_enabled",
													false);
											editor.putBoolean("gcm_retry", true);
											editor.commit();
											
											bootIfNeeded();
										} else {
											editor.putBoolean("gcm_enabled",
													false);
											editor.commit();
											
											bootIfNeeded();
										}
									}

									dialog.dismiss();
								}
							});

					// Refusing push stores false and boots at once.
					builder.setNegativeButton(R.string.common_disable,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									editor.putBoolean("gcm_enabled", false);
									editor.commit();
									
									bootIfNeeded();

									dialog.dismiss();
								}
							});

					// Not cancelable, so back cannot close the dialog without an answer, which
					// would leave boot waiting.
					builder.setCancelable(false);
					gcmDialog = builder.create();
				}
				gcmDialog.show();

			}

		} else {
			// A pending retry is resolved by a fresh check, and the flag is removed in the same
			// commit so the check runs only once.
			if (prefs.contains("gcm_retry")) {
				if (checkPlayServices()) {
					editor.putBoolean("gcm_enabled", true);
				} else {
					editor.putBoolean("gcm_enabled", false);
				}

				editor.remove("gcm_retry");
				editor.commit();

				bootIfNeeded();
			}else {
				bootIfNeeded();
			}
		}
	}

	/**
	 * Shown dialogs are dismissed when the activity pauses, so they do not stay attached to a
	 * window that is leaving the screen. gcmDialog comes back in the next onStart if the
	 * preference is still unset.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		if (gcmDialog != null && gcmDialog.isShowing()) {
			gcmDialog.dismiss();
		}

		if (playDialog != null && playDialog.isShowing()) {
			playDialog.dismiss();
		}
	}

	/**
	 * Charon is shut down before the framework teardown in super.onDestroy.
	 */
	@Override
	protected void onDestroy() {
		if (charon != null) {
			charon.onDestroy();
		}

		super.onDestroy();
	}

	/**
	 * Handles intents delivered while the activity already runs. Unlike loadedAndReady, here a
	 * push link and the widget flag are checked independently, so both handlers can run for one
	 * intent. A missing "gcm_id" defaults to 0.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		Debug.i("New intent!");

		if (intent.getExtras() != null) {
			if (intent.getExtras().containsKey("gcm_link")) {
				handleGCM(intent.getExtras().getString("gcm_link"), intent
						.getExtras().getInt("gcm_id", 0));
			}

			if (intent.getExtras().containsKey("fromGuideWidget")) {
				handleWidgetGuideClick();
			}
		}

		// Only VIEW intents in the browsable or default category are treated as deep links. Their
		// data string is passed as given.
		if ((intent.hasCategory(Intent.CATEGORY_BROWSABLE) || intent
				.hasCategory(Intent.CATEGORY_DEFAULT))
				&& Intent.ACTION_VIEW.equals(intent.getAction())) {
			handleDeepLink(intent.getDataString());
		}
	}

	/**
	 * Opens the screen named by a push message after closing any pop. "live" keeps an already
	 * shown LiveFragment and loads one only when the main shell ends up empty. "connect" always
	 * clears the shell and loads a new ConnectFragment that receives the message id. "badge" and
	 * unknown types change nothing beyond the pop.
	 */
	private void handleGCM(String type, int id) {

		if (getFragmentManager().findFragmentById(R.id.main_shell_pop) != null) {
			closePop();
		}

		if (type.equals("live")) {
			if (currFrag() != null && !(currFrag() instanceof LiveFragment)) {
				loadFrag(null, false);
			}

			if (currFrag() == null) {
				loadFrag(new LiveFragment(), true);
			}
		} else if (type.equals("connect")) {
			if (currFrag() != null) {
				loadFrag(null, false);
			}

			Bundle args = new Bundle();
			args.putInt("gcm_id", id);
			Fragment fragment = new ConnectFragment();
			fragment.setArguments(args);

			loadFrag(fragment, true);
		} else if (type.equals("badge")) {

		}
	}

	/**
	 * Each row starts its own height times its position above its place, for rows 1 to 4, and all
	 * four fall for 400 ms, so they land together with the lower rows moving faster. For rows 150
	 * px high, the fourth row starts 600 px above.
	 */
	private void buildDropInAnimations() {
		// Menu drop-in animations
		dropin1 = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
				-1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
		dropin2 = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
				-2.0f, Animation.RELATIVE_TO_SELF, 0.0f);
		dropin3 = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
				-3.0f, Animation.RELATIVE_TO_SELF, 0.0f);
		dropin4 = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
				-4.0f, Animation.RELATIVE_TO_SELF, 0.0f);

		dropin1.setDuration(ANIM_TIME_DROP);
		dropin2.setDuration(ANIM_TIME_DROP);
		dropin3.setDuration(ANIM_TIME_DROP);
		dropin4.setDuration(ANIM_TIME_DROP);
	}

	/**
	 * Maps a row index to its fragment and plays the entry transition. On phones the UI is locked
	 * first and unlocked only by the back-navigation paths. On tablets, coming from the home view
	 * loads with the flag false and slides the sidebar in from the left and the fragment from the
	 * right, while from another screen it loads with the flag true and no slide.
	 */
	private void gotoMenuItem(int index) {
		if (!isTablet()) {
			uiLocked = true;
		}

		Fragment fragment = null;

		switch (index) {
		case 0:
			fragment = new ConnectFragment();
			break;
		case 1:
			fragment = new LiveFragment();
			break;
		case 2:
			fragment = new GuideFragment();
			break;
		case 3:
			fragment = new VideoDashFragment();
			break;
		}

		// Indices outside 0 to 3 leave fragment null, so nothing is loaded or animated.
		if (fragment != null) {
			if (isTablet()) {
				highlightTabSideButton(index);

				if (shellHome.getVisibility() == View.VISIBLE) {
					loadFrag(fragment, false);
					containerSidebar.setVisibility(View.VISIBLE);

					findViewById(R.id.main_menu_large_sidebar)
							.startAnimation(slideInLeft);
					shellFrag.startAnimation(slideInRight);
				} else {
					loadFrag(fragment, true);
				}
			} else {
				loadFrag(fragment, false);
				shellMenu.startAnimation(AnimationUtils.loadAnimation(
						MainActivity.this, R.anim.slide_out_top));
				shellFrag.startAnimation(AnimationUtils.loadAnimation(
						MainActivity.this, R.anim.slide_in_bottom));
			}
		}
	}

	/**
	 * Ignored while progress is shown. A pop takes precedence: it is closed when the back stack is
	 * empty, otherwise the framework pops one entry. A KronosFragment in the main shell gets the
	 * first chance to consume the key. If it returns false and the back stack is empty, phones
	 * return to the menu, with a reverse animation except from the profile, and tablets return to
	 * the home view.
	 */
	@Override
	public void onBackPressed() {
		if (!loading) {
			if (getFragmentManager().findFragmentById(R.id.main_shell_pop) != null) {
				if (getFragmentManager().getBackStackEntryCount() == 0) {
					closePop();
				} else {
					super.onBackPressed();
				}
			} else if (currFrag() != null) {
				if (!(currFrag() instanceof KronosFragment)) {
					super.onBackPressed();
				} else if (!((KronosFragment) currFrag()).onBackPressed()) {
					if (getFragmentManager().getBackStackEntryCount() == 0) {
						if (!isTablet()) {
							// The profile is entered from the user bar, not from a row, so there
							// is no row for the fake icon to return to. The fake views are dropped
							// at once and the peeks restart.
							if (currFrag() instanceof ProfileFragment) {
								uiLocked = false;

								// HIDE AND CLEAR ANIMATION
								iconFake.setVisibility(View.INVISIBLE);
								iconFake.clearAnimation();
								fakeBlock.setVisibility(View.INVISIBLE);
								fakeBlock.clearAnimation();
								restartAnimations();

								loadFrag(null, false);
							} else {
								// Clear label
								fakeLabel.setVisibility(View.INVISIBLE);
								fakeLabel.clearAnimation();
								fakeLabel.setText("");

								// Reverse of the entry: the menu slides in from the top while the
								// fragment leaves at the bottom. The icon is animated back only
								// after the fragment's slide ends.
								shellMenu.startAnimation(AnimationUtils
										.loadAnimation(MainActivity.this,
												R.anim.slide_in_top));
								TranslateAnimation slideOut = (TranslateAnimation) AnimationUtils
										.loadAnimation(MainActivity.this,
												R.anim.slide_out_bottom);

								slideOut.setAnimationListener(new AnimationListener() {

									@Override
									public void onAnimationStart(
											Animation animation) {
									}

									@Override
									public void onAnimationRepeat(
											Animation animation) {
									}

									@Override
									public void onAnimationEnd(
											Animation animation) {
										loadFrag(null, false);

										AnimationSet goBack = new AnimationSet(
												true);
										goBack.setInterpolator(new LinearInterpolator());

										// Same formula as centerY in OnMenuClickListener, so the
										// icon lands on the spot it left. With parent top 300, row
										// top 300, icon top 40, a 1000 px fake shell and a 100 px
										// icon: 300 + 340 - (1000 - 100) / 2 = 190 px.
										final int rowTop = menuItems[currMenuItem]
												.getTop()
												+ menuIcons[currMenuItem].getTop();
										final float moveDistance = ((View) menuIcons[currMenuItem]
												.getParent()).getTop()
												+ rowTop
												- (shellFake.getHeight() - menuIcons[currMenuItem]
														.getHeight()) / 2.0f;

										TranslateAnimation moveBack = new TranslateAnimation(
												TranslateAnimation.RELATIVE_TO_SELF,
												0.0f,
												TranslateAnimation.RELATIVE_TO_SELF,
												0.0f,
												TranslateAnimation.RELATIVE_TO_SELF,
												0.0f, TranslateAnimation.ABSOLUTE,
												moveDistance);

										moveBack.setDuration(ANIM_TIME_INFLATE);

										// Scales from the 2x left by the entry animation back to
										// 1x, around the icon's centre, while the block shrinks
										// via shrink.
										ScaleAnimation deflate = new ScaleAnimation(
												2.0f,
												1.0f,
												2.0f,
												1.0f,
												TranslateAnimation.RELATIVE_TO_SELF,
												0.5f,
												TranslateAnimation.RELATIVE_TO_SELF,
												0.5f);

										deflate.setDuration(ANIM_TIME_INFLATE);

										goBack.addAnimation(deflate);
										goBack.addAnimation(moveBack);

										goBack.setAnimationListener(new AnimationListener() {

											@Override
											public void onAnimationStart(
													Animation animation) {
											}

											@Override
											public void onAnimationRepeat(
													Animation animation) {
											}

											@Override
											public void onAnimationEnd(
													Animation animation) {
												// Only when the icon is back are clicks re-enabled,
												// the overlays hidden and the peek loops restarted.
												uiLocked = false;

												// HIDE AND CLEAR ANIMATION
												iconFake.setVisibility(View.INVISIBLE);
												iconFake.clearAnimation();
												fakeBlock
														.setVisibility(View.INVISIBLE);
												fakeBlock.clearAnimation();
												restartAnimations();
											}
										});

										iconFake.startAnimation(goBack);
										shrink.start();
									}
								});

								shellFrag.startAnimation(slideOut);
							}
						} else {
							// TABLET MENU CALL
							showStupidMenu();
						}
					} else if (getFragmentManager().getBackStackEntryCount() == 1) {
						super.onBackPressed();
					} else {
						super.onBackPressed();
					}
				}
			} else {
				super.onBackPressed();
			}

			// On tablets, the dim container is hidden when it is still showing but no fragment is
			// left in the pop shell after the back handling.
			if (isTablet() && containerPop.getVisibility() == View.VISIBLE
					&& getFragmentManager().findFragmentById(R.id.main_shell_pop) == null) {
				containerPop.setVisibility(View.GONE);
				shellPop.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * On tablets the dim container behind the pop is shown as well; loadPop then places the
	 * fragment in the pop shell.
	 */
	public void openPop(Fragment f) {
		if (isTablet()) {
			containerPop.setVisibility(View.VISIBLE);
		}
		shellPop.setVisibility(View.VISIBLE);
		loadPop(f);
	}

	/**
	 * On tablets, the back stack is popped through the entry named "pop" (inclusive), then any
	 * fragment still in the pop shell is removed. On phones the pop fragment is removed and every
	 * back-stack entry is popped at once, so closing a phone pop also discards the main shell's
	 * history.
	 */
	public void closePop() {
		if (isTablet()) {
			containerPop.setVisibility(View.GONE);
			getFragmentManager().popBackStack("pop",
					FragmentManager.POP_BACK_STACK_INCLUSIVE);

			FragmentManager fm = getFragmentManager();
			if (fm.findFragmentById(R.id.main_shell_pop) != null) {
				FragmentTransaction fragmentTransaction = fm.beginTransaction();
				fragmentTransaction.remove(fm.findFragmentById(R.id.main_shell_pop));
				fragmentTransaction.commit();
			}
		} else {
			FragmentManager fm = getFragmentManager();
			FragmentTransaction fragmentTransaction = fm.beginTransaction();
			fragmentTransaction.remove(fm.findFragmentById(R.id.main_shell_pop));
			fragmentTransaction.commit();

			// Empty the whole back stack
			if (!isTablet()) {
				while (fm.popBackStackImmediate()) {
				}
			}
		}

		shellPop.setVisibility(View.GONE);
	}

	/**
	 * While loading is true, onBackPressed does nothing, and the shield view covers the screen.
	 */
	public void showProgress() {
		loading = true;
		findViewById(R.id.main_shield).setVisibility(View.VISIBLE);
	}

	public void hideProgress() {
		loading = false;
		findViewById(R.id.main_shield).setVisibility(View.INVISIBLE);
	}

	/**
	 * Does nothing unless Charon reports a logged user. The label becomes the welcome text and the
	 * name, both upper-cased and split by a newline. The grey span covers the length of the
	 * welcome string, and white covers the rest: for a 7-character welcome text, characters 0 to 6
	 * are grey and the newline and name are white.
	 */
	private void loginUser() {
		if (charon.isLogged()) {
			
			if (isTablet()) {
				fetcher.getImage(fetcher.new RemoteImage(charon.p100_avatar),
						sideAvatar);
			}
			
			fetcher.getImage(fetcher.new RemoteImage(charon.p100_avatar),
					userAvatar);
			Spannable userText = new SpannableString(new StringBuilder(
					getResources().getString(R.string.main_menu_label_welcome)
							.toUpperCase()).append("\n").append(
					charon.p100_name.toUpperCase()).toString());
			userText.setSpan(new ForegroundColorSpan(Color.GRAY), 0,
					getResources()
							.getString(R.string.main_menu_label_welcome)
							.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			userText.setSpan(new ForegroundColorSpan(Color.WHITE),
					getResources()
							.getString(R.string.main_menu_label_welcome)
							.length(), userText.length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			userName.setText(userText);
		}
	}

	/**
	 * Clears the avatars and puts back the access label. The placeholder background set in
	 * onCreate stays.
	 */
	private void logoutUser() {
		userAvatar.setImageDrawable(null);
		userName.setText(R.string.common_access);

		if (isTablet()) {
			sideAvatar.setImageDrawable(null);
		}
	}

	/**
	 * Results are passed both to the main shell's fragment and to the pop's fragment when each is
	 * a KronosFragment, so either one can have started the request.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Forward to fragment
		if (currFrag() instanceof KronosFragment) {
			((KronosFragment) currFrag()).marshalledActivityResult(requestCode,
					resultCode, data);
		}

		// Forward to popfragment
		if (getFragmentManager().findFragmentById(R.id.main_shell_pop) instanceof KronosFragment) {
			((KronosFragment) getFragmentManager().findFragmentById(
					R.id.main_shell_pop)).marshalledActivityResult(requestCode,
					resultCode, data);
		}
	}

	/**
	 * Tablet only: the shield takes clicks meant for the sidebar. covered records the state.
	 */
	public void coverSideBar() {
		if (isTablet()) {
			covered = true;
			sidebarShield.setVisibility(View.VISIBLE);
		}
	}

	public void uncoverSideBar() {
		if (isTablet()) {
			covered = false;
			sidebarShield.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Hides only the inner sidebar view; the containerSidebar around it keeps its visibility.
	 */
	public void hideSideBar() {
		findViewById(R.id.main_menu_large_sidebar).setVisibility(View.GONE);
	}

	public void showSideBar() {
		findViewById(R.id.main_menu_large_sidebar).setVisibility(View.VISIBLE);
	}

	/**
	 * Returns a tablet to its home view. It locks the UI, shows home under the sidebar container,
	 * and slides that container down by its own height over 600 ms. When the slide ends, the UI is
	 * unlocked and the container hidden. The fake tile collapses with animation when the label is
	 * still showing and the back stack is empty, or is dropped at once when the back stack has
	 * entries. The main shell is then cleared.
	 */
	public void showStupidMenu() {
		uiLocked = true;

		shellHome.setVisibility(View.VISIBLE);

		TranslateAnimation slideOut = new TranslateAnimation(
				TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
				TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
				TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
				TranslateAnimation.RELATIVE_TO_SELF, 1.0f);

		slideOut.setDuration(ANIM_TIME_SLIDE);
		slideOut.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				uiLocked = false;

				containerSidebar.setVisibility(View.INVISIBLE);

				if (fakeLabel.getVisibility() == View.VISIBLE
						&& getFragmentManager().getBackStackEntryCount() == 0) {
					tabletCollapse();
				} else if (getFragmentManager().getBackStackEntryCount() > 0) {
					cancelFakeAnimation();
				}

				loadFrag(null, false);
			}
		});

		containerSidebar.startAnimation(slideOut);
	}

	/**
	 * Tapping the avatar does nothing while uiLocked is set. A logged user gets the profile, in
	 * the main shell on phones or in the pop on tablets. Others get LoginFragment2 in the pop on
	 * both device types.
	 */
	private void loginOrProfile() {
		if (!uiLocked) {
			if (charon.isLogged() && !isTablet()) {
				loadFrag(new ProfileFragment(), true);
			} else if (charon.isLogged() && isTablet()) {
				openPop(new ProfileFragment());
			} else {
				openPop(new LoginFragment2());
			}
		}
	}

	/**
	 * Returns true only for SUCCESS. As a side effect, success removes the "noplay" key and
	 * commits.
	 */
	private boolean checkPlayServices() {
		int status = GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(this);
		if (status != ConnectionResult.SUCCESS) {
			return false;
		} else {
			editor.remove("noplay");
			editor.commit();
			return true;
		}
	}

	/**
	 * Runs once both the boot result and the splash animation are in. It hides the splash, unlocks
	 * clicks, shows any prelaunch page, starts the phone menu animations, fills the user bar and
	 * finally handles the intent that launched the activity.
	 */
	private void loadedAndReady() {

		shellSplash.setVisibility(View.GONE);
		uiLocked = false;

		// A non-empty prelaunch address is shown once in a WebFragment. The field is emptied right
		// after it is read, so a later call does not show it again.
		if (!charon.p100_prelaunch.equals("")) {
			WebFragment wb = new WebFragment();
			Bundle args = new Bundle();

			args.putString("webTarget", charon.p100_prelaunch);
			args.putBoolean("tabletTop", true);

			wb.setArguments(args);

			charon.p100_prelaunch = "";

			loadFrag(wb, false);

			// On tablets the container is shown but its inner sidebar hidden, so the page slides
			// in alone.
			if (isTablet()) {
				containerSidebar.setVisibility(View.VISIBLE);
				hideSideBar();

				shellFrag.startAnimation(slideInRight);
			}

		}

		if (!isTablet()) {
			buttonMenuConnect.setVisibility(View.VISIBLE);
			buttonMenuLive.setVisibility(View.VISIBLE);
			buttonMenuGuide.setVisibility(View.VISIBLE);
			buttonMenuVideo.setVisibility(View.VISIBLE);

			iconConnect.setVisibility(View.VISIBLE);
			iconLive.setVisibility(View.VISIBLE);
			iconGuide.setVisibility(View.VISIBLE);
			iconVideo.setVisibility(View.VISIBLE);

			// The peek loops start together with the rows' drop-in, so the first icon flip comes
			// about 10 s after the menu appears.
			startAnimations();

			buttonMenuConnect.startAnimation(dropin1);
			buttonMenuLive.startAnimation(dropin2);
			buttonMenuGuide.startAnimation(dropin3);
			buttonMenuVideo.startAnimation(dropin4);
		}

		loginUser();

		// Handle intent
		if (getIntent().getExtras() != null) {
			if (getIntent().getExtras().containsKey("gcm_link")) {
				handleGCM(getIntent().getExtras().getString("gcm_link"),
						getIntent().getExtras().getInt("gcm_id", 0));
			} else if (getIntent().getExtras().containsKey("fromGuideWidget")) {
				handleWidgetGuideClick();
			}
		}

		if ((getIntent().hasCategory(Intent.CATEGORY_BROWSABLE) || getIntent()
				.hasCategory(Intent.CATEGORY_DEFAULT))
				&& Intent.ACTION_VIEW.equals(getIntent().getAction())) {
			handleDeepLink(getIntent().getDataString());
		}
	}

	/**
	 * Starts boot only when Charon is neither booting nor booted. The splash text moves up out of
	 * view over 600 ms; after a 3000 ms offset it comes in from below over 600 ms. The set ends at
	 * 3600 ms, which sets splashSet, so the splash stays at least 3.6 s even if boot finishes
	 * sooner.
	 */
	private void bootIfNeeded() {
		if (!charon.isBooting() && !charon.hasBooted()) {
			shellSplash.setVisibility(View.VISIBLE);

			AnimationSet flip = new AnimationSet(false);

			// Close splash
			flip.setAnimationListener(new AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					splashSet = true;

					if (loadSet) {
						loadedAndReady();
					}
				}
			});

			TranslateAnimation flipIn = new TranslateAnimation(
					TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
					TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
					TranslateAnimation.RELATIVE_TO_SELF, 1.0f,
					TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
			flipIn.setDuration(Math.round(ANIM_TIME_OVERUP * 0.6f));

			TranslateAnimation flipOut = new TranslateAnimation(
					TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
					TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
					TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
					TranslateAnimation.RELATIVE_TO_SELF, -1.0f);
			flipOut.setDuration(Math.round(ANIM_TIME_OVERUP * 0.6f));
			flipIn.setStartOffset(Math.round(ANIM_TIME_OVERUP * 3.0f));

			flip.addAnimation(flipIn);
			flip.addAnimation(flipOut);

			// fillAfter keeps the text where the set leaves it after the end instead of jumping
			// back.
			flip.setFillAfter(true);

			findViewById(R.id.main_splash_text).startAnimation(flip);
			// Boot is started after the animation, and its result arrives as process 100 in the
			// listener set in onCreate.
			charon.boot();
		}
	}

	/**
	 * Builds the device-specific animations. On tablets it builds the scale pairs for the fake
	 * block and the four 600 ms slides. On phones it builds the eight peek sets and the vertical
	 * inflate and shrink of the fake block.
	 */
	private void buildMenuAnimations() {
		if (isTablet()) {
			// The block grows 5x wide and 2x tall in 200 ms. Its end opens the fragment for
			// currMenuItem, so the fragment load follows the inflate.
			tabletInflate = new AnimatorSet();
			ObjectAnimator scaleX = ObjectAnimator.ofFloat(fakeBlock, "scaleX",
					1.0f, 5.0f);
			ObjectAnimator scaleY = ObjectAnimator.ofFloat(fakeBlock, "scaleY",
					1.0f, 2.0f);

			tabletInflate.playTogether(scaleX, scaleY);
			tabletInflate.setDuration(ANIM_TIME_INFLATE);
			tabletInflate.addListener(new AnimatorListener() {

				@Override
				public void onAnimationStart(Animator animation) {
				}

				@Override
				public void onAnimationRepeat(Animator animation) {
				}

				@Override
				public void onAnimationEnd(Animator animation) {
					gotoMenuItem(currMenuItem);
				}

				@Override
				public void onAnimationCancel(Animator animation) {
				}
			});

			// Exact reverse of tabletInflate, started by tabletCollapse.
			tabletShrink = new AnimatorSet();
			tabletShrink.setDuration(ANIM_TIME_INFLATE);

			ObjectAnimator sScaleX = ObjectAnimator.ofFloat(fakeBlock, "scaleX",
					5.0f, 1.0f);
			ObjectAnimator sScaleY = ObjectAnimator.ofFloat(fakeBlock, "scaleY",
					2.0f, 1.0f);

			tabletShrink.playTogether(sScaleX, sScaleY);
			tabletShrink.setDuration(ANIM_TIME_INFLATE);

			slideInLeft = new TranslateAnimation(
					TranslateAnimation.RELATIVE_TO_SELF, -1.0f,
					TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
					TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
					TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
			slideInRight = new TranslateAnimation(
					TranslateAnimation.RELATIVE_TO_SELF, 1.0f,
					TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
					TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
					TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
			slideOutLeft = new TranslateAnimation(
					TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
					TranslateAnimation.RELATIVE_TO_SELF, -1.0f,
					TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
					TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
			slideOutRight = new TranslateAnimation(
					TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
					TranslateAnimation.RELATIVE_TO_SELF, 1.0f,
					TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
					TranslateAnimation.RELATIVE_TO_SELF, 0.0f);

			slideInLeft.setDuration(ANIM_TIME_SLIDE);
			slideInRight.setDuration(ANIM_TIME_SLIDE);
			slideOutLeft.setDuration(ANIM_TIME_SLIDE);
			slideOutRight.setDuration(ANIM_TIME_SLIDE);

			// When the sidebar has slid in, the home view under it is hidden. showStupidMenu makes
			// it visible again.
			slideInLeft.setAnimationListener(new AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					shellHome.setVisibility(View.INVISIBLE);
				}
			});
		} else {
			// Only the first set has no start delay; rows 2 to 4 wait 100, 200 and 300 ms more, so
			// the flips ripple down the menu.
			iconPeek1 = new AnimatorSet();
			iconPeek1.addListener(new RepeatListener());

			textPeek1 = new AnimatorSet();
			textPeek1.addListener(new RepeatListener());

			iconPeek2 = new AnimatorSet();
			iconPeek2.addListener(new RepeatListener());
			iconPeek2.setStartDelay(ANIM_TIME_GLIMPSE_STEP);

			textPeek2 = new AnimatorSet();
			textPeek2.addListener(new RepeatListener());
			textPeek2.setStartDelay(ANIM_TIME_GLIMPSE_STEP);

			iconPeek3 = new AnimatorSet();
			iconPeek3.addListener(new RepeatListener());
			iconPeek3.setStartDelay(ANIM_TIME_GLIMPSE_STEP * 2);

			textPeek3 = new AnimatorSet();
			textPeek3.addListener(new RepeatListener());
			textPeek3.setStartDelay(ANIM_TIME_GLIMPSE_STEP * 2);

			iconPeek4 = new AnimatorSet();
			iconPeek4.addListener(new RepeatListener());
			iconPeek4.setStartDelay(ANIM_TIME_GLIMPSE_STEP * 3);

			textPeek4 = new AnimatorSet();
			textPeek4.addListener(new RepeatListener());
			textPeek4.setStartDelay(ANIM_TIME_GLIMPSE_STEP * 3);

			// The icon waits 10 s, slides down by flipShift over 700 ms, pauses 700 ms and then
			// drops back in from above. The text does the opposite: it comes down into place as
			// the icon leaves, then moves out downward as the icon returns.
			ObjectAnimator iconOut = ObjectAnimator.ofFloat(iconConnect,
					"translationY", 0.0f, flipShift);
			iconOut.setDuration(ANIM_TIME_GLIMPSE_SWITCH);
			iconOut.setStartDelay(ANIM_TIME_GLIMPSE_REMAIN);

			ObjectAnimator iconIn = ObjectAnimator.ofFloat(iconConnect,
					"translationY", -flipShift, 0);
			iconIn.setDuration(ANIM_TIME_GLIMPSE_SWITCH);
			iconIn.setStartDelay(ANIM_TIME_GLIMPSE_PAUSE);

			ObjectAnimator textIn = ObjectAnimator.ofFloat(
					findViewById(R.id.main_menu_connect_text),
					"translationY", -flipShift, 0);
			textIn.setDuration(ANIM_TIME_GLIMPSE_SWITCH);
			textIn.setStartDelay(ANIM_TIME_GLIMPSE_REMAIN);

			ObjectAnimator textOut = ObjectAnimator.ofFloat(
					findViewById(R.id.main_menu_connect_text),
					"translationY", 0, flipShift);
			textOut.setDuration(ANIM_TIME_GLIMPSE_SWITCH);
			textOut.setStartDelay(ANIM_TIME_GLIMPSE_PAUSE);

			// Each set receives clones, so it keeps the target set at clone time. The templates
			// are retargeted only after cloning, so this clone-then-retarget order must be kept
			// for every row.
			iconPeek1.playSequentially(iconOut.clone(), iconIn.clone());
			textPeek1.playSequentially(textIn.clone(), textOut.clone());

			iconOut.setTarget(iconLive);
			iconIn.setTarget(iconLive);

			textOut.setTarget(findViewById(R.id.main_menu_live_text));
			textIn.setTarget(findViewById(R.id.main_menu_live_text));

			iconPeek2.playSequentially(iconOut.clone(), iconIn.clone());
			textPeek2.playSequentially(textIn.clone(), textOut.clone());

			iconOut.setTarget(iconGuide);
			iconIn.setTarget(iconGuide);

			textOut.setTarget(findViewById(R.id.main_menu_guide_text));
			textIn.setTarget(findViewById(R.id.main_menu_guide_text));

			iconPeek3.playSequentially(iconOut.clone(), iconIn.clone());
			textPeek3.playSequentially(textIn.clone(), textOut.clone());

			iconOut.setTarget(iconVideo);
			iconIn.setTarget(iconVideo);

			textOut.setTarget(findViewById(R.id.main_menu_video_text));
			textIn.setTarget(findViewById(R.id.main_menu_video_text));

			iconPeek4.playSequentially(iconOut.clone(), iconIn.clone());
			textPeek4.playSequentially(textIn.clone(), textOut.clone());

			inflateAndCenter = new AnimatorSet();
			// The block grows only in height, 10x in 200 ms, while the icon moves to the centre.
			// shrink reverses it.
			ObjectAnimator inflate = ObjectAnimator.ofFloat(fakeBlock, "scaleY",
					1.0f, 10.0f);
			inflate.setDuration(ANIM_TIME_INFLATE);

			shrink = ObjectAnimator.ofFloat(fakeBlock, "scaleY", 10f, 1.0f);
			shrink.setDuration(ANIM_TIME_INFLATE);

			inflateAndCenter.playTogether(inflate);
		}
	}

	/**
	 * The texts are first placed flipShift above their rest position, which is where textIn
	 * starts, then shown, and then all eight sets start.
	 */
	private void startAnimations() {
		findViewById(R.id.main_menu_connect_text).setTranslationY(-flipShift);
		findViewById(R.id.main_menu_live_text).setTranslationY(-flipShift);
		findViewById(R.id.main_menu_guide_text).setTranslationY(-flipShift);
		findViewById(R.id.main_menu_video_text).setTranslationY(-flipShift);

		findViewById(R.id.main_menu_connect_text).setVisibility(View.VISIBLE);
		findViewById(R.id.main_menu_live_text).setVisibility(View.VISIBLE);
		findViewById(R.id.main_menu_guide_text).setVisibility(View.VISIBLE);
		findViewById(R.id.main_menu_video_text).setVisibility(View.VISIBLE);

		iconPeek1.start();
		textPeek1.start();

		iconPeek2.start();
		textPeek2.start();

		iconPeek3.start();
		textPeek3.start();

		iconPeek4.start();
		textPeek4.start();
	}

	/**
	 * The flag is raised before end(), because end() fires onAnimationEnd and RepeatListener would
	 * otherwise start each set again.
	 */
	private void pauseAnimations() {
		peeksPaused = true;
		iconPeek1.end();
		textPeek1.end();

		iconPeek2.end();
		textPeek2.end();

		iconPeek3.end();
		textPeek3.end();

		iconPeek4.end();
		textPeek4.end();
	}

	/**
	 * RepeatListener sets each start delay to 0 after the first run, so the staggered delays are
	 * put back before the restart.
	 */
	private void restartAnimations() {
		peeksPaused = false;
		iconPeek2.setStartDelay(ANIM_TIME_GLIMPSE_STEP);
		textPeek2.setStartDelay(ANIM_TIME_GLIMPSE_STEP);

		iconPeek3.setStartDelay(ANIM_TIME_GLIMPSE_STEP * 2);
		textPeek3.setStartDelay(ANIM_TIME_GLIMPSE_STEP * 2);

		iconPeek4.setStartDelay(ANIM_TIME_GLIMPSE_STEP * 3);
		textPeek4.setStartDelay(ANIM_TIME_GLIMPSE_STEP * 3);

		iconPeek1.start();
		textPeek1.start();

		iconPeek2.start();
		textPeek2.start();

		iconPeek3.start();
		textPeek3.start();

		iconPeek4.start();
		textPeek4.start();
	}

	/**
	 * Handles the five tablet sidebar buttons. A click on the current index is ignored. Otherwise
	 * the four tab buttons are deselected and the chosen one selected; index 4 selects none and
	 * goes home. currSidebarIndex is updated before the move, and tabs 0 to 3 get fade transitions
	 * and drop any leftover fake tile before gotoMenuItem.
	 */
	private class SidebarButtonClickListener implements OnClickListener {

		private int index = 0;

		public SidebarButtonClickListener(int index) {
			this.index = index;
		}

		@Override
		public void onClick(View v) {
			Debug.i("Sidebar click: " + index + " currSideBar: "
					+ currSidebarIndex);
			if (currSidebarIndex != index) {
				// Disable all the buttons
				buttonSideConnect.setSelected(false);
				buttonSideLive.setSelected(false);
				buttonSideGuide.setSelected(false);
				buttonSideVideo.setSelected(false);

				switch (index) {
				case 0:
					buttonSideConnect.setSelected(true);
					break;
				case 1:
					buttonSideLive.setSelected(true);
					break;
				case 2:
					buttonSideGuide.setSelected(true);
					break;
				case 3:
					buttonSideVideo.setSelected(true);
					break;
				}

				if (index != 4) {
					setFragAnimations(R.animator.fade_in, R.animator.fade_out);
				}

				currSidebarIndex = index;

				if (index != 4) {
					cancelFakeAnimation();
					gotoMenuItem(index);
				} else {
					showStupidMenu();
				}
			}
		}

	}

	/**
	 * Handles a tap on menu row index. It does nothing while locked, and shows a toast when
	 * offline. Tablets play tabletInflate. Phones stop the peeks, lay the fake block over the
	 * tapped row in the row's colour, and move and enlarge a copy of the icon to the centre. When
	 * the move ends the label fades in over 300 ms, and when the fade ends the fragment opens,
	 * about 500 ms after the tap.
	 */
	private class OnMenuClickListener implements OnClickListener {

		private int index;

		public OnMenuClickListener(int index) {
			this.index = index;
		}

		@Override
		public void onClick(View v) {
			if (!uiLocked) {
				if (Utils.isOnline(MainActivity.this)) {
					if (!isTablet()) {
						uiLocked = true;
					}

					currMenuItem = index;

					if (isTablet()) {
						// SHOW GRID inflate animation
						tabletInflate(index);
					} else {
						pauseAnimations();

						// The block takes the row's height, top and background colour. The cast
						// expects the row background to be a ColorDrawable.
						fakeBlock.getLayoutParams().height = menuItems[index]
								.getHeight();

						((RelativeLayout.LayoutParams) fakeBlock
								.getLayoutParams()).topMargin = menuItems[index]
								.getTop();

						fakeBlock
								.setBackgroundColor(((ColorDrawable) menuItems[index]
										.getBackground()).getColor());
						fakeBlock.setVisibility(View.VISIBLE);

						iconFake
								.setImageResource(iconResources[index]);
						iconFake.setVisibility(View.VISIBLE);

						AnimationSet gotoCenter = new AnimationSet(false);
						gotoCenter.setFillAfter(true);

						// Offset from the centred fake icon to the row icon. The translation
						// starts at that offset and ends at 0, so the icon seems to leave the row
						// and settle in the middle of the fake shell.
						final int rowTop = menuItems[index].getTop() + menuIcons[index].getTop();
						final float centerY = ((View) menuIcons[index]
								.getParent()).getTop()
								+ rowTop
								- (shellFake.getHeight() - menuIcons[index]
										.getHeight()) / 2.0f;

						TranslateAnimation moveToCenter = new TranslateAnimation(
								TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
								TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
								TranslateAnimation.ABSOLUTE, centerY,
								TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
						moveToCenter.setDuration(ANIM_TIME_INFLATE);

						ScaleAnimation inflateToCenter = new ScaleAnimation(
								1.0f,
								2.0f,
								1.0f,
								2.0f,
								TranslateAnimation.RELATIVE_TO_SELF,
								0.5f,
								TranslateAnimation.RELATIVE_TO_SELF,
								0.5f);

						// The set and the scale fill after, so the icon stays at 2x in the centre
						// until the back path clears it.
						inflateToCenter.setFillAfter(true);
						inflateToCenter.setDuration(ANIM_TIME_INFLATE);

						gotoCenter.addAnimation(moveToCenter);
						gotoCenter.addAnimation(inflateToCenter);

						gotoCenter.setAnimationListener(new AnimationListener() {

							@Override
							public void onAnimationStart(Animation animation) {
							}

							@Override
							public void onAnimationRepeat(Animation animation) {
							}

							@Override
							public void onAnimationEnd(Animation animation) {
								AlphaAnimation flipIn = new AlphaAnimation(
										0.0f, 1.0f);
								flipIn.setDuration(ANIM_TIME_FLIP);
								flipIn.setAnimationListener(new AnimationListener() {

									@Override
									public void onAnimationStart(
											Animation animation) {
									}

									@Override
									public void onAnimationRepeat(
											Animation animation) {
									}

									@Override
									public void onAnimationEnd(
											Animation animation) {
										gotoMenuItem(currMenuItem);
									}
								});

								// The label copies the text and colour of child 1 of the icon's
								// parent, which is taken to be the row's text view.
								fakeLabel.setText(((TextView) ((ViewGroup) menuIcons[index]
										.getParent()).getChildAt(1)).getText()
										.toString());
								fakeLabel
										.setTextColor(((TextView) ((ViewGroup) menuIcons[index]
												.getParent()).getChildAt(1))
												.getCurrentTextColor());
								fakeLabel.startAnimation(flipIn);
							}
						});

						// The block inflate and the icon move start together and both last 200 ms.
						inflateAndCenter.start();
						iconFake.startAnimation(gotoCenter);
					}
				} else {
					Toast.makeText(MainActivity.this, R.string.common_noconn,
							Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Tablet version of the row tap. The block grows from a pivot inside its row, the icon moves
	 * to the centre while scaling from half size to full, and the label moves to the centre while
	 * doubling. The pivot is a quarter of realWidth times menuPivots: for 1600 px that is 0, 100,
	 * 300 and 400 px for indices 0 to 3. tabletInflate's end callback opens the fragment.
	 */
	private void tabletInflate(int index) {
		fakeBlock.setPivotX((realWidth / 4.0f) * menuPivots[index]);

		AnimationSet gotoIconCenter = new AnimationSet(false);
		gotoIconCenter.setFillAfter(true);

		// Offset from the centred fake icon to the row icon on both axes, used as the start of a
		// translation ending at 0.
		final float iconX = ((View) menuIcons[index].getParent()).getLeft()
				+ menuIcons[index].getLeft()
				- (shellFake.getWidth() - menuIcons[index].getWidth()) / 2.0f;

		final float iconY = ((View) menuIcons[index].getParent()).getTop()
				+ menuIcons[index].getTop()
				- (shellFake.getHeight() - menuIcons[index].getHeight()) / 2.0f;

		TranslateAnimation moveIconToCenter = new TranslateAnimation(
				TranslateAnimation.ABSOLUTE, iconX,
				TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
				TranslateAnimation.ABSOLUTE, iconY,
				TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
		moveIconToCenter.setDuration(ANIM_TIME_INFLATE);

		ScaleAnimation inflateIconToCenter = new ScaleAnimation(0.5f, 1.0f,
				0.5f, 1.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.5f,
				TranslateAnimation.RELATIVE_TO_SELF, 0.5f);
		inflateIconToCenter.setDuration(ANIM_TIME_INFLATE);
		inflateIconToCenter.setFillAfter(true);

		gotoIconCenter.addAnimation(inflateIconToCenter);
		gotoIconCenter.addAnimation(moveIconToCenter);

		final float labelX = ((View) menuLabels[index].getParent()).getLeft()
				+ menuLabels[index].getLeft()
				- (shellFake.getWidth() - menuLabels[index].getWidth()) / 2.0f;

		final float labelY = ((View) menuLabels[index].getParent()).getTop()
				+ menuLabels[index].getTop()
				- (shellFake.getHeight() - menuLabels[index].getHeight()) / 2.0f;

		TranslateAnimation moveLabelToCenter = new TranslateAnimation(
				TranslateAnimation.ABSOLUTE, labelX,
				TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
				TranslateAnimation.ABSOLUTE, labelY,
				TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
		moveLabelToCenter.setDuration(ANIM_TIME_INFLATE);

		ScaleAnimation inflateLabelToCenter = new ScaleAnimation(1.0f, 2.0f,
				1.0f, 2.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.5f,
				TranslateAnimation.RELATIVE_TO_SELF, 0.5f);
		inflateLabelToCenter.setDuration(ANIM_TIME_INFLATE);
		inflateLabelToCenter.setFillAfter(true);

		AnimationSet gotoLabelCenter = new AnimationSet(false);
		gotoLabelCenter.setFillAfter(true);
		gotoLabelCenter.addAnimation(inflateLabelToCenter);
		gotoLabelCenter.addAnimation(moveLabelToCenter);

		/* Setting Fake Block dimension and background */
		fakeBlock.getLayoutParams().height = menuItems[index].getHeight();
		fakeBlock.getLayoutParams().width = menuItems[index].getWidth();

		fakeBlock.setBackgroundColor(((ColorDrawable) menuItems[index]
				.getBackground()).getColor());
		((RelativeLayout.LayoutParams) fakeBlock.getLayoutParams()).leftMargin = menuItems[index]
				.getLeft();

		fakeLabel.setText(((TextView) menuLabels[index]).getText());
		fakeLabel
				.setTextColor(((TextView) menuLabels[index])
						.getCurrentTextColor());

		iconFake.setImageResource(iconResources[index]);

		/* Controlling visibility */
		iconFake.setVisibility(View.VISIBLE);
		fakeLabel.setVisibility(View.VISIBLE);
		fakeBlock.setVisibility(View.VISIBLE);
		shellFake.setVisibility(View.VISIBLE);

		tabletInflate.start();
		iconFake.startAnimation(gotoIconCenter);
		fakeLabel.startAnimation(gotoLabelCenter);
	}

	/**
	 * Reverse of tabletInflate for currMenuItem. The label is cleared at once, the icon travels
	 * from the centre back to its row offsets while shrinking to half size, and the block shrinks
	 * to 1x. The UI is locked until the icon arrives.
	 */
	private void tabletCollapse() {
		uiLocked = true;

		fakeLabel.setText("");
		fakeLabel.setVisibility(View.INVISIBLE);
		fakeLabel.clearAnimation();

		AnimationSet goBack = new AnimationSet(true);
		goBack.setInterpolator(new LinearInterpolator());
		goBack.setFillAfter(true);

		final float iconX = ((View) menuIcons[currMenuItem].getParent())
				.getLeft()
				+ menuIcons[currMenuItem].getLeft()
				- (shellFake.getWidth() - menuIcons[currMenuItem].getWidth())
				/ 2.0f;

		final float iconY = ((View) menuIcons[currMenuItem].getParent())
				.getTop()
				+ menuIcons[currMenuItem].getTop()
				- (shellFake.getHeight() - menuIcons[currMenuItem].getHeight())
				/ 2.0f;

		TranslateAnimation moveBack = new TranslateAnimation(
				TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
				TranslateAnimation.ABSOLUTE, iconX,
				TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
				TranslateAnimation.ABSOLUTE, iconY);

		moveBack.setDuration(ANIM_TIME_INFLATE);

		ScaleAnimation deflate = new ScaleAnimation(1.0f, 0.5f, 1.0f, 0.5f,
				TranslateAnimation.RELATIVE_TO_SELF, 0.5f,
				TranslateAnimation.RELATIVE_TO_SELF, 0.5f);

		deflate.setDuration(ANIM_TIME_INFLATE);

		goBack.addAnimation(deflate);
		goBack.addAnimation(moveBack);

		goBack.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				uiLocked = false;

				// HIDE AND CLEAR ANIMATION
				iconFake.setVisibility(View.INVISIBLE);
				iconFake.clearAnimation();
				fakeBlock.setVisibility(View.INVISIBLE);
				fakeBlock.clearAnimation();
			}
		});

		iconFake.startAnimation(goBack);
		tabletShrink.start();
	}

	/**
	 * Drops the fake tile without animation and resets the block's scale to 1, so a later inflate
	 * starts from normal size.
	 */
	public void cancelFakeAnimation() {
		iconFake.clearAnimation();
		iconFake.setVisibility(View.INVISIBLE);
		fakeLabel.clearAnimation();
		fakeLabel.setVisibility(View.INVISIBLE);
		fakeBlock.setScaleX(1.0f);
		fakeBlock.setScaleY(1.0f);
		fakeBlock.setVisibility(View.INVISIBLE);
	}

	/**
	 * Switches the selection between the live and guide buttons only; currSidebarIndex is left as
	 * it was.
	 */
	public void sidebarToLive() {
		buttonSideGuide.setSelected(false);
		buttonSideLive.setSelected(true);
	}

	public void sidebarToGuide() {
		buttonSideGuide.setSelected(true);
		buttonSideLive.setSelected(false);
	}

	public void collapseFrag(boolean toTop) {
		collapseFrag(toTop, null);
	}

	/**
	 * Goes back in the main shell. toTop pops every back-stack entry and then removes the base
	 * fragment; otherwise one entry is popped. When args are given, a one-shot listener hands them
	 * to the main shell's fragment at the next back-stack change and then removes itself. If no
	 * pop happens, it waits for a later change.
	 */
	public void collapseFrag(boolean toTop, final Bundle args) {
		final FragmentManager fm = getFragmentManager();

		if (args != null) {
			fm.addOnBackStackChangedListener(new OnBackStackChangedListener() {

				@Override
				public void onBackStackChanged() {
					((KronosFragment) getFragmentManager().findFragmentById(
							R.id.main_shell_frag)).receiveArguments(args);

					fm.removeOnBackStackChangedListener(this);
				}
			});
		}

		if (toTop && fm.getBackStackEntryCount() > 0) {
			fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		} else if (!toTop && fm.getBackStackEntryCount() > 0) {
			getFragmentManager()
					.popBackStackImmediate();
		}

		if (toTop && fm.getBackStackEntryCount() == 0
				&& fm.findFragmentById(R.id.main_shell_frag) != null) {
			FragmentTransaction ft = getFragmentManager().beginTransaction();
			ft.remove(getFragmentManager().findFragmentById(
					R.id.main_shell_frag));
			ft.commit();
		}
	}

	private void handleDeepLink(String uri) {
		Debug.i("Called with URI: " + uri);

		if (getFragmentManager().findFragmentById(R.id.main_shell_pop) != null) {
			closePop();
		}

		Fragment fragment = null;
		int tabIndex = 0;

		if (uri.equals("torritro://live")) {
			if (currFrag() != null && !(currFrag() instanceof LiveFragment)) {
				loadFrag(null, false);
			}

			fragment = new LiveFragment();
			tabIndex = 1;
		} else if (uri.equals("torritro://connect")) {
			if (currFrag() != null) {
				loadFrag(null, false);
			}

			fragment = new ConnectFragment();
			tabIndex = 0;
		} else if (uri.startsWith("torritro://guida")) {
			if (currFrag() != null) {
				loadFrag(null, false);
			}

			fragment = new GuideFragment();
			tabIndex = 2;

			if (uri.length() > "torritro://guida".length()) {
				Bundle args = new Bundle();
				args.putString("gotoDate",
						uri.substring("torritro://guida".length() + 1));
				fragment.setArguments(args);
			}
		} else if (uri.startsWith("torritro://video")) {
			if (currFrag() != null) {
				loadFrag(null, false);
				cancelFakeAnimation();
			}

			fragment = new VideoDashFragment();

			if (uri.length() > "torritro://video".length()) {
				Bundle args = new Bundle();
				try {
					args.putInt("autoArea",
							Integer.valueOf(uri.substring("torritro://video".length() + 1)));
					fragment.setArguments(args);
				} catch (NumberFormatException e) {
					// A suffix that is no area id opens the dash itself.
				}
			}

			tabIndex = 3;
		}

		if (fragment != null) {
			loadFrag(fragment, true);

			if (isTablet()) {
				highlightTabSideButton(tabIndex);
			}

			// Coming from the tablet home view, the sidebar and fragment slide in as in
			// gotoMenuItem.
			if (isTablet() && shellHome.getVisibility() == View.VISIBLE) {
				containerSidebar.setVisibility(View.VISIBLE);
				findViewById(R.id.main_menu_large_sidebar).startAnimation(
						slideInLeft);
				shellFrag.startAnimation(slideInRight);
			}
		}
	}

	/**
	 * Widget entry point: it ensures a LiveFragment is in the main shell, reusing one that is
	 * already shown, and on tablets selects the live button. Unlike highlightTabSideButton, it
	 * leaves currSidebarIndex unchanged.
	 */
	private void handleWidgetGuideClick() {
		if (currFrag() != null && !(currFrag() instanceof LiveFragment)) {
			loadFrag(null, false);
		}

		if (!(currFrag() instanceof LiveFragment)) {
			loadFrag(new LiveFragment(), true);
		}

		if (isTablet()) {
			buttonSideConnect.setSelected(false);
			buttonSideLive.setSelected(true);
			buttonSideGuide.setSelected(false);
			buttonSideVideo.setSelected(false);
		}

		if (isTablet() && shellHome.getVisibility() == View.VISIBLE) {
			containerSidebar.setVisibility(View.VISIBLE);
			findViewById(R.id.main_menu_large_sidebar).startAnimation(
					slideInLeft);
			shellFrag.startAnimation(slideInRight);
		}
	}

	/**
	 * Selects the sidebar button for tabIndex 0 to 3 and records it. Any other value, such as 4,
	 * leaves all four deselected but is still stored in currSidebarIndex.
	 */
	public void highlightTabSideButton(int tabIndex) {
		buttonSideConnect.setSelected(false);
		buttonSideLive.setSelected(false);
		buttonSideGuide.setSelected(false);
		buttonSideVideo.setSelected(false);

		switch (tabIndex) {
		case 0:
			buttonSideConnect.setSelected(true);
			break;
		case 1:
			buttonSideLive.setSelected(true);
			break;
		case 2:
			buttonSideGuide.setSelected(true);
			break;
		case 3:
			buttonSideVideo.setSelected(true);
			break;
		default:
			break;
		}

		currSidebarIndex = tabIndex;
	}

	/**
	 * Makes each peek set loop forever: at its end it is started again with no delay, unless
	 * pauseAnimations has set peeksPaused.
	 */
	private class RepeatListener implements AnimatorListener {

		@Override
		public void onAnimationStart(Animator animation) {
		}

		@Override
		public void onAnimationRepeat(Animator animation) {
		}

		@Override
		public void onAnimationEnd(Animator animation) {
			// The stagger delay only applies to the first run. After that each set restarts at
			// once, so all four rows loop with no gap. restartAnimations puts the staggered delays
			// back before starting the sets again. Sets ended by pauseAnimations stay ended.
			if (peeksPaused) {
				return;
			}
			animation.setStartDelay(0);
			animation.start();
		}

		@Override
		public void onAnimationCancel(Animator animation) {
		}
	}
}
