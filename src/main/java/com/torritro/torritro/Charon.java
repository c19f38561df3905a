/*
 * Singleton client for a mobile web API that runs every request in a background AsyncTask and
 * keeps the parsed results in its own fields. A public launcher method stores its arguments in
 * fields grouped by process number, then starts an AsyncRun with a mode code. doInBackground
 * dispatches that code to a private method, which posts a form, parses the JSON reply and fills
 * public fields or the DbHelper guide cache. onPostExecute then reports the mode and result code
 * to the volatile listener if one is set, otherwise to the regular listener, and shows toasts for
 * some errors. setContext must run before any task, because prefs, the editor, dbh and the online
 * check all depend on it. Authenticated requests carry a signature header built from the device id
 * and hash, which boot obtains by signing in or registering.
 */
package com.torritro.torritro;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;
import android.util.SparseIntArray;
import android.widget.Toast;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.torritro.torritro.objects.CommentObject;
import com.torritro.torritro.objects.MultiObject;
import com.torritro.torritro.objects.VideoAreaObject;
import com.torritro.torritro.objects.VideoObject;
import com.torritro.torritro.objects.VideoSpotlightObject;
import com.torritro.torritro.objects.VideoTileObject;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Process result codes used throughout: 0 success, 20 generic API failure, 30 empty or failed
 * stream fetch, 100 GCM failure, 2000/2001 guide or parse failure, 3000 offline, 5000 device
 * registration failure.
 */
public class Charon
{
	/*
	 * CONSTANTS
	 */	
	private final static String TAG = "Charon";				//Logcat tag for the class
	private final static boolean VERBOSE = false;			//Master switch of verbose flags
	private final static boolean WIPE_DB = false;
	
	/**
	 * Main static reference to Charon
	 */
	private static Charon charon = null;
	
	/*
	 * ERROR HANDLING
	 */
	private String errorMessage = "";
	/**
	 * Only the defaults are set here; none of the methods below reads or writes these two fields.
	 */
	private int errorCode = 0;
	
	/*
	 * CONTROL VARS
	 * booting:
	 * 		true while the week guide prefetch is running
	 * booted:
	 * 		true once boot or the week guide prefetch has completed
	 * twitterConnected:
	 * 		true if Twitter credentials where used with the API
	 * faceConnected:
	 * 		true if Facebook credentials where used with the API
	 * logged:
	 * 		cleared on destroy and disconnect.
	 * gcm_checked:
	 * 		gcm check flag
	 * prefs:
	 * 		reference to the app's shared preferences
	 * p100_gcm:
	 * 		allows the functions to communicate the gcm id to other functions.
	 * p100_userId:
	 * 		userId if the user is logged in
	 * p100_email:
	 * 		email of the logged in user
	 * p100_avatar:
	 * 		avatar of the logged in user
	 * p100_name:
	 * 		complete name of the user
	 * p100_prelaunch:
	 * 		prelaunch value sent by the server, empty if none.
	 * pc_listener:
	 * 		holder for the listener that takes care of the regular onProcessComplete triggered functions.
	 * context:
	 * 		context for this class.
	 */
	private boolean booting = false;
	/**
	 * Set by aBoot after signing in and by aGetGuideForWeek after a full seven-day pass; cleared
	 * only by onDestroy.
	 */
	private boolean booted = false;
	/**
	 * Set from the signin or connect replies and cleared by aDisconnectTwitter or aDisconnect;
	 * isConnected combines this flag with faceConnected.
	 */
	private boolean twitterConnected = false;
	private boolean faceConnected = false;
	/**
	 * isLogged does not read this flag; it checks the three user strings instead.
	 */
	private boolean logged = false;
	public boolean gcm_checked = false;
	/**
	 * Loaded once by setContext from the preferences file named after the package; it holds
	 * API_deviceId and API_deviceHash, which buildAuthHeader reads.
	 */
	private SharedPreferences prefs = null;
	/**
	 * Kept open for the object's lifetime; only aRegister commits through it.
	 */
	private SharedPreferences.Editor editor = null;	
	/**
	 * Stays empty unless aGetToken got a non-empty GCM id; signin and register then send a fixed
	 * placeholder token in its place.
	 */
	private String p100_gcm = "";
	public String p100_userId = "";
	public String p100_email = "";
	public String p100_avatar = "";
	public String p100_name = "";
	/**
	 * Unlike the other user fields this one has no initializer and is not cleared by reset, so it
	 * can still hold the last user's value after a disconnect.
	 */
	public String p100_screenName;
	public String p100_prelaunch = "";
	/**
	 * Receives every result unless a volatile listener is pending; it stays set until replaced.
	 */
	private onProcessCompleteListener pc_listener;
	/**
	 * One-shot listener: shoutProcessComplete notifies it for the next finished task, whichever
	 * task that is, and then clears it.
	 */
	private onProcessCompleteListener volatile_listener;
	private Context context;
	
	/*
	 * DEFINITIONS OF CONTENT CLASSES
	 * Any class used either for storing/handling Charon saved content or to
	 * pass parameters from Charon to each task.
	 * 
	 * DbHelper dbh:
	 * 		reference to the open SQL connection.
	 */
	private DbHelper dbh;
	
	/*
	 * PROCESS VARS
	 * Setters and handlers for each background task
	 * 
	 * p0:
	 * 		getCommentsForLive()
	 */
	//p0
	private int p0_startId = 0;
	/**
	 * A start id and size of zero ask for the first page; aGetComments then replaces p0_comments
	 * instead of appending.
	 */
	private int p0_size = 0;
	public boolean p0_more = false;
	/**
	 * Id of the last comment in the most recent non-empty page, taken from the raw JSON rather
	 * than from the parsed list.
	 */
	public int p0_lastId = 0;
	
	//p1
	private int p1_day;
	/**
	 * Shared input of aGetGuideForDay: set by the two day launchers and rewritten for each missing
	 * day by aGetGuideForWeek.
	 */
	private int p1_month;
	private int p1_year;
	
	//p3 (live info)
	public String 	p3_title,
					p3_subtitle,
					p3_image,
					p3_invite,
					p3_nextTime,
					p3_nextTitle,
					p3_desc,
					p3_hash,
					p3_time,
					p3_image_super;
	/**
	 * Filled by aGetCurrentLiveInfo; p3_image and p3_image_super are reset to empty on each
	 * success, but the proportions and width keep their old values when the reply has no image.
	 */
	public boolean p3_liked = false;
	/**
	 * Width divided by height of the live image, e.g. 640 by 360 gives about 1.78.
	 */
	public float p3_prop = 0;
	public float p3_prop_super = 0;
	/**
	 * Ids from the live reply; p3_id and p3_eid are the same kinds of values that setReminder and
	 * setLike take.
	 */
	public int p3_objectId;
	public int p3_id;
	public int p3_eid;
	public int p3_width_super;
	/**
	 * Start time converted by Utils.localDateToGMTTimestamp from the reply's start string.
	 */
	public long p3_start;
	
	//p4 (remind)
	public int p4_pid;
	/**
	 * Read when an AsyncRun is constructed into its own snapshot fields, so reminder tasks use the
	 * values in place at launch.
	 */
	public int p4_eid;
	
	/**
	 * Public so the listener can read the programme of a finished like; onPostExecute restores it
	 * from the task's snapshot for modes 4 to 7.
	 */
	public int p6_programId = 0;
	
	//p9 (connectTwitter)
	private String p9_token;
	/**
	 * Sent as is to the Twitter connect endpoint; the server receives the token secret under the
	 * key "sense".
	 */
	private String p9_sense;
	private long p9_twid;
	private String p9_email;
	
	//p10 (facebook)
	private String p10_token;
	private String p10_fbid;
	private String p10_email;
	
	/**
	 * Counts from the profile endpoint: likes, checkins, reminders ("alarms") and badges in that
	 * order.
	 */
	public int p11_like;
	public int p11_checkin;
	public int p11_remind;
	public int p11_fav;

	/**
	 * Top-level comments with replies nested in each CommentObject; replaced on a first page and
	 * appended to on later pages.
	 */
	public ArrayList<CommentObject> p0_comments = new ArrayList<CommentObject>();
	/**
	 * Rebuilt as a new list on each successful list fetch, so a reference held from an earlier
	 * fetch keeps the old rows.
	 */
	public ArrayList<MultiObject> p15_objects = new ArrayList<MultiObject>();
	/**
	 * Chooses the list endpoint in aGetList: 0 likes, 1 checkins, 2 reminders, 3 badges.
	 */
	private int p15_index;
	
	/**
	 * Shared by addComment and commentReply; a parent id of 0 marks a top-level comment.
	 */
	private String p16_comment = "";
	private int p16_pid = 0;
	private int p16_parentId = 0;
	
	/**
	 * Shared by retweet and favourite, so launching both at once can send the later id to both.
	 */
	public int p18_parentId;
	
	private boolean p20_tablet = false;
	/**
	 * Filled by aStreams from stream/load; p20_type is 1 when the content has no title and 0
	 * otherwise.
	 */
	public String p20_claim = "";
	public String p20_title = "";
	public String p20_url = "";
	public String p20_image = "";
	public int p20_type = 0;
	
	private int p21_pid = 0;
	/**
	 * Suggestion for a programme; the image holds the reply's "cover" value.
	 */
	public String p21_title = "";
	public String p21_authors = "";
	public String p21_image = "";
	
	private String p22_comment = "";
	private int p22_pid;
	private int p22_eid;
	private int p22_socialState;
	/**
	 * Cleared at the start of each check-in and set only when the reply carries a badge.
	 */
	public String p22_badgetitle = "";
	public String p22_badgeimage = "";
	
	/*
	 * VIDEOS AND STREAMS
	 */
	public ArrayList<VideoObject> p23_vidObjects = new ArrayList<VideoObject>();
	/**
	 * Largest source index among the videos kept by aGetVideos; it is never reset, so it can only
	 * grow across calls.
	 */
	public int p23_max = 0;
	
	/**
	 * Stream URLs from the plain GET in aGetStupidStreamFile, cleared before each refill.
	 */
	public ArrayList<String> p24_streams = new ArrayList<String>();
	
	/*
	 * BANNERS
	 * 
	 */
	//p25
	public String 	p25_pre_image = "", p25_pre_url = "", p25_pre_title = "", p25_pre_authors = "", p25_pre_cover = "", p25_pre_promo = "", p25_pre_promoimage = "",
					p25_post_image = "", p25_post_url = "", p25_post_title = "", p25_post_authors = "", p25_post_cover = "", p25_post_promo = "", p25_post_promoimage = "";
	/**
	 * Check-in state from aPrepareCheckin; aClaimPromo sets p25_promoUsed and aCheckIn may replace
	 * p25_checkinId.
	 */
	public boolean 	p25_isCheckedIn = false;
	public boolean 	p25_promoUsed = false;
	/**
	 * Banner kinds set by aPrepareCheckin: -1 no banner, 0 title/authors/cover, 1 promo, 2 image
	 * with link, 3 image only.
	 */
	public int 		p25_preType = -1,
					p25_postType = -1,
					p25_checkinId = -1,
					p25_preId = -1,
					p25_postId = -1;
	/**
	 * Inputs of prepareCheckin; they are kept apart from p22_pid and p22_eid, which checkIn uses.
	 */
	private int 	p25_programId,
					p25_eventId;
	
	//p26
	private String 	p26_mail = "", p26_promo = "";
	private int		p26_checkinId,
					p26_bannerId;
	
	/*
	 * VIDEO AREAS
	 */
	public ArrayList<VideoSpotlightObject> p27_objects_spot= new ArrayList<VideoSpotlightObject>();
	/**
	 * Collection tiles in reply order; p27_areaIndex maps each collection id to its position in
	 * this list.
	 */
	public ArrayList<VideoTileObject> p27_objects_areas = new ArrayList<VideoTileObject>();
	public SparseIntArray p27_areaIndex = new SparseIntArray();
	
	/**
	 * Collection currently loaded; aGetVideoArea either appends a page to it or replaces it.
	 */
	public VideoAreaObject p28_area;
	private int p28_areaId;
	private int p28_firstRow;
	/**
	 * True after a page was appended to the same p28_area, false after the area was rebuilt from
	 * scratch.
	 */
	public boolean p28_refresh = false;
	
	private int p29_areaId;
	
	/**
	 * One shared client whose thread-safe connection manager lets several AsyncRun tasks run
	 * requests at the same time; it stays null if creation failed in the constructor.
	 */
	private DefaultHttpClient mainClient;
	
	/**
	 * Returns the unique instance of Charon, creating it if none is alive.
	 * @return
	 */
	public synchronized static Charon getInstance()
	{
		// Same as getInstance(false): the existing instance is returned when there is one.
		return getInstance(false);
	}
		
	/**
	 * Returns the unique instance of Charon, creating a new one if none is alive or force=true.
	 * @param force
	 * @return
	 */
	public synchronized static Charon getInstance(boolean force)
	{
		// Forcing replaces the instance and drops its user state and listeners; tasks already
		// running stay bound to the old instance and write their results there.
		if(charon == null || force)
		{
			charon = new Charon();
			Debug.d(TAG, "We have a new ferryman");
		}
		return charon;
	}
	
	/**
	 * Private constructor to limit the number of instances of Charon
	 */
	private Charon()
	{			
		try 
		{
			// A failure is only logged, which leaves mainClient null for every later request.
			mainClient = createHttpClient();
		} 
		catch (Exception e) 
		{
			Log.d(TAG, e.getClass() + ": " + e.getMessage());
		}
	}
	
	/**
	 * Sets the context for this class.
	 * @param context
	 */
	public void setContext(Context context)
	{
		// Stored for toasts, the online check and GCM; each new context replaces the previous one.
		this.context = context;
		// Preferences are bound only on the first call, so later contexts reuse the same prefs and
		// editor.
		if(prefs == null)
		{
			prefs = context.getSharedPreferences(context.getPackageName(), 0);
			editor = prefs.edit();
		}
		// Refetched on every call so dbh is set before any guide or like task uses it.
		dbh = DbHelper.getInstance(context);
	}
	
	/**
	 * Clears user data and the boot and login state.
	 * An easy way to reset the class.
	 */
	public void onDestroy()
	{	
		// Clears user strings and banners but not the connection flags or the stored device
		// credentials.
		reset();
		booted = false;
		booting = false;
		logged = false;
	}
	
	/**
	 * Returns true if the currently running booting tasks is still running. This is needed to prevent collision
	 * between the various kinds of boot methods.
	 * @return
	 */
	public boolean isBooting()
	{
		// True from the moment getGuideForWeek is called until aGetGuideForWeek finishes or fails.
		return booting;
	}	
	
	/**
	 * Clears every global reference to user data. Does not modify local history.
	 */
	private void reset()
	{
		p100_userId = "";
		p100_email = "";
		p100_avatar = "";
		p100_name = "";
		resetBanners();
	}
	
	/**
	 * Clears banner texts and ids but leaves p25_preType, p25_postType and the check-in fields
	 * unchanged.
	 */
	private void resetBanners()
	{
		p25_pre_authors = "";
		p25_pre_cover = "";
		p25_pre_image = "";
		p25_pre_promo = "";
		p25_pre_promoimage = "";
		p25_pre_title = "";
		p25_pre_url = "";
		p25_preId = -1;
		p25_post_authors = "";
		p25_post_cover = "";
		p25_post_image = "";
		p25_post_promo = "";
		p25_post_promoimage = "";
		p25_post_title = "";
		p25_post_url = "";
		p25_postId = -1;
	}
	
	/**
	 * Returns true if the API has been initialized, false if it has never been initialized
	 * or has been reset.
	 * @return
	 */
	public boolean hasBooted()
	{
		return booted;
	}
	
	/**
	 * Returns true if the user has logged in, that is userId, name and email are all non-empty strings.
	 * @return
	 */
	public boolean isLogged()
	{
		// Reads only the user strings, which signin or a connect call fill and reset or
		// aDisconnect clears.
		return !p100_userId.equals("") && !p100_name.equals("") && !p100_email.equals("");
	}
	
	/**
	 * Returns 1 if connected to Twitter, 2 if connected to Facebook and 3 if connected to both.
	 * In any other case returns 0.
	 * @return
	 */
	public int isConnected()
	{
		// Example: Twitter only gives 1, Facebook only 2, both 3 and neither 0.
		return (twitterConnected && !faceConnected) ? 1 : ((!twitterConnected && faceConnected) ? 2 : (twitterConnected && faceConnected ? 3 : 0));
	}
	
	/**
	 * Mode 100 signs in or registers the device, then prefetches the week guide; the listener gets
	 * processId 100.
	 */
	public void boot()
	{
		new AsyncRun().execute(100);
	}
	
	/**
	 * Starts a background task that downloads comments for live,
	 * starting from startId and fetching size rows.
	 * @param startId
	 * @param size
	 */
	public void getCommentsForLive(int startId, int size)
	{
		p0_startId = startId;
		p0_size = size;
		// Mode 0; the result lands in p0_comments, p0_more and p0_lastId.
		new AsyncRun().execute(0);
    }
	
	/**
	 * Downloads the guide for 7 days in a row, storing the days missing from the local cache.
	 */
	public void getGuideForWeek()
	{
		// Set on the calling thread before the task starts, so isBooting is true as soon as this
		// returns.
		booting = true;
		new AsyncRun().execute(2);
	}
	
    /**
     * Downloads current program info for the live page.
     */
	public void getCurrentLiveInfo()
	{
		new AsyncRun().execute(3);
	}
	
	/**
	 * Sets reminder for the user on the given program ID and event ID.
	 * @param pid
	 * @param eid
	 */
	public void setReminder(int pid, int eid)
	{
		p4_pid = pid;
		p4_eid = eid;
		// Mode 4; the task copies p4_pid and p4_eid when it is constructed here.
		new AsyncRun().execute(4);
	}
		
	/**
	 * Unsets reminder for the user.
	 * @param eid
	 */
	public void unsetReminder(int eid)
	{
		p4_eid = eid;
		// Mode 5 sends only the event id; the programme id in p4_pid is left as it was.
		new AsyncRun().execute(5);
	}
	
	/**
	 * Likes a program.
	 * @param pid
	 */
	public void setLike(int pid)
	{
		p6_programId = pid;
		// Mode 6 likes and mode 7 unlikes; both post the programme id the task copied when it was
		// constructed.
		new AsyncRun().execute(6);
	}
	
	public void unsetLike(int pid)
	{
		p6_programId = pid;
		new AsyncRun().execute(7);
	}
	
	/**
	 * Downloads guide info for the requested day.
	 * @param day
	 * @param month
	 * @param year
	 */
	public void getGuideForDay(int day, int month, int year)
	{
		p1_day = day;
		p1_month = month;
		p1_year = year;
		// Mode 8 adds the day to the cache through DbHelper.addDayToGuide.
		new AsyncRun().execute(8);
    }
	
	/**
	 * Same request as getGuideForDay, but mode 14 makes aGetGuideForDay call
	 * DbHelper.fillDayInGuide instead.
	 */
	public void getAuthGuideForDay(int day, int month, int year)
	{
		p1_day = day;
		p1_month = month;
		p1_year = year;
		new AsyncRun().execute(14);
    }
	
	/**
	 * Replies to a comment.
	 * @param comment
	 * @param parentId
	 */
	public void commentReply(String comment, int parentId)
	{
		p16_comment = comment;
		p16_parentId = parentId;
		// Mode 17 runs the same aComment as mode 16; only the non-zero parent id makes it a reply.
		new AsyncRun().execute(17);
	}
	
	public void commentRetweet(int parentId)
	{
		p18_parentId = parentId;
		// Modes 18 and 19 post the shared p18_parentId to the retweet and favourite endpoints.
		new AsyncRun().execute(18);
	}
	
	public void commentFavourite(int parentId)
	{
		p18_parentId = parentId;
		new AsyncRun().execute(19);
	}
	
	/**
	 * Adds a new comment from the user.
	 * The social state sent along is derived from the current Twitter/Facebook connections.
	 * @param comment
	 */
	public void addComment(String comment)
	{
		p16_comment = comment;
		p16_parentId = 0;
		// Resets the parent id so that a later reply id is not sent with a new top-level comment.
		new AsyncRun().execute(16);
	}
	
	/**
	 * Downloads the user's likes, checkins, reminders and badges counts.
	 * Requires user is logged.
	 */
	public void getUserInfo()
	{
		// Mode 11; the four counts land in the p11_ fields.
		new AsyncRun().execute(11);
	}
	
	/**
	 * Sends token obtained from Twitter to the server.
	 * 
	 * @param token
	 * 		token obtained from Twitter
	 * @param sense
	 * 		token_secret obtained from Twitter
	 * @param twid
	 * 		Twitter user id
	 * @param email
	 * 		email of the Twitter user.
	 */
	public void connectTwitter(String token, String sense, long twid, String email)
	{
		p9_token = token;
		p9_sense = sense;
		p9_twid = twid;
		p9_email = email;
		// Mode 9; on success the reply fills the user fields and connection flags, and a failure
		// shows a login toast.
		new AsyncRun().execute(9);
    }
	
	/**
	 * Sends token obtained from the Facebook SDK to the server.
	 * @param token: Token generated by the FB SDK.
	 * @param fbid: UserID of the FB user.
	 * @param email: email of the user that logged in FB.
	 */
	public void connectFacebook(String token, String fbid, String email)
	{
		p10_token = token;
		p10_fbid = fbid;
		p10_email = email;
		// Mode 10; on success the reply fills the same user fields as Twitter apart from the
		// screen name.
		new AsyncRun().execute(10);
    }
	
	/**
	 * Disconnects the logged user from his Twitter account.
	 */
	public void disconnectTwitter()
	{
		// Mode 12 clears only twitterConnected on success; user data stays.
		new AsyncRun().execute(12);
    }
	
	/**
	 * Disconnects the logged user from his Facebook account.
	 */
	public void disconnectFacebook()
	{
		// Mode 13 clears only faceConnected on success.
		new AsyncRun().execute(13);
    }
	
	public void disconnect()
	{
		// Mode 200 signs the user out on the server and, on success, clears the authenticated
		// guide, both flags and user data.
		new AsyncRun().execute(200);
	}
	
	public void getList(int index)
	{
		p15_index = index;
		// Mode 15; index values outside 0 to 3 leave the endpoint path empty.
		new AsyncRun().execute(15);
	}
	
	public void getStreams(boolean tablet)
	{
		p20_tablet = tablet;
		// Mode 20 picks the tablet or phone variant of the stream content.
		new AsyncRun().execute(20);
	}
	
	public void getSuggestion(int programId)
	{
		p21_pid = programId;
		new AsyncRun().execute(21);
	}
	
	public void prepareCheckin(int programId, int eventId)
	{
		p25_programId = programId;
		p25_eventId = eventId;
		// Mode 25 loads check-in state and the pre and post banners before a check-in.
		new AsyncRun().execute(25);
	}
	
	public void checkIn(int programId, int eventId, String comment, int socialState)
	{
		p22_pid = programId;
		p22_eid = eventId;
		p22_comment = comment;
		p22_socialState = socialState;
		// Mode 22; the social state is sent as given, and the overload below sends 0.
		new AsyncRun().execute(22);
	}
	
	public void checkIn(int programId, int eventId, String comment)
	{
		p22_pid = programId;
		p22_eid = eventId;
		p22_comment = comment;
		p22_socialState = 0;
		new AsyncRun().execute(22);
	}
	
	public void getVideos()
	{
		// Mode 23 fills p23_vidObjects.
		new AsyncRun().execute(23);
	}
	
	public void getStupidStream()
	{
		// Mode 24 fetches stream URLs with a plain GET, without the signed POST path.
		new AsyncRun().execute(24);
	}
	
	public void claimPromo(int checkinId, int 	bannerId, String promo, String mail)
	{
		p26_checkinId = checkinId;
		p26_bannerId = bannerId;
		p26_promo = promo;
		p26_mail = mail;
		// Mode 26; success only sets p25_promoUsed.
		new AsyncRun().execute(26);
	}
	
	public void getVideoAreas()
	{
		// Mode 27 fills the spotlight list, the tile list and the id-to-position index.
		new AsyncRun().execute(27);
	}
	
	public void getVideoArea(int areaId, int firstRow)
	{
		p28_areaId = areaId;
		p28_firstRow = firstRow;
		// Mode 28 loads 30 videos from firstRow; see aGetVideoArea for when they are appended.
		new AsyncRun().execute(28);
	}
	
	public void likeVideoArea(int collectionId)
	{
		p29_areaId = collectionId;
		// Modes 29 and 30 share aLikeVideoArea, which picks add or delete from the mode.
		new AsyncRun().execute(29);
	}
	
	public void unlikeVideoArea(int collectionId)
	{
		p29_areaId = collectionId;
		new AsyncRun().execute(30);
	}
	
	public void newLogin()
	{
		// Mode 31 signs in again with the stored credentials; a prelaunch value in the reply is
		// ignored in this mode.
		new AsyncRun().execute(31);
	}
	
	/**
	 * Executes an asynchronous procedure in background accordingly to flags set by setters and returns the result of the operation.
	 * The code 100 is used to connect to the server and get credentials for the app
	 * (a device ID and a device Hash).
	 * 
	 * The result is 0 on success, an error code otherwise.
	 * 
	 * @param integer
	 * @return integer, as error code.
	 */
	private class AsyncRun extends AsyncTask<Integer, Integer, Integer>
	{
		/**
		 * Mode code of this task, read by the private methods and by onPostExecute to tell apart
		 * modes that share a method.
		 */
		private int runnerMode;
		// Taken when the task is made, so a later like or reminder call can't change this one's.
		private final int likeProgramId = p6_programId, remindProgramId = p4_pid, remindEventId = p4_eid;
		
		@Override
		protected Integer doInBackground(Integer... params)
		{
			Integer result;
			// Checked before dispatch, so an offline device gets result 3000 without any request.
			if(!Utils.isOnline(context))	//Offline
				result = 3000;
			else
			{		
				runnerMode = params[0];
				
				switch(runnerMode)
				{
					// Modes 1, 8 and 14 share aGetGuideForDay, which tells them apart by
					// runnerMode.
					case 14:
						result = aGetGuideForDay();
						break;
					case 200:
						result = aDisconnect();
						break;
					case 100:
						result = aBoot();
						break;
					case 2:
						result = aGetGuideForWeek();
						break;
					case 0:
						result = aGetComments();
						break;
					case 3:
						result = aGetCurrentLiveInfo();
						break;
					case 1:
						result = aGetGuideForDay();
						break;
					case 8:		
						result = aGetGuideForDay();
						break;
					case 4:
						result = aRemind();
						break;
					case 5:
						result = aUnremind();
						break;
					case 6:
						result = aLike();
						break;
					case 7:
						result = aUnlike();
						break;
					case 9:
						result = aConnectTwitter();
						break;
					case 10:
						result = aConnectFacebook();
						break;
					case 11:
						result = aGetUserInfo();
						break;
					case 12:
						result = aDisconnectTwitter();
						break;
					case 13:
						result = aDisconnectFacebook();
						break;
					case 15:
						result = aGetList();
						break;
					case 16:
						result = aComment();
						break;
					case 17:
						result = aComment();
						break;
					case 18:
						result = aRetweet();
						break;
					case 19:
						result = aFavourite();
						break;
					case 20:
						result = aStreams();
						break;
					case 21:
						result = aGetSuggestion();
						break;
					case 22:
						result = aCheckIn();
						break;
					case 23:
						result = aGetVideos();
						break;
					case 24:
						result = aGetStupidStreamFile();
						break;
					case 25:
						result = aPrepareCheckin();
						break;
					case 26:
						result = aClaimPromo();
						break;
					case 27:
						result = aGetVideoAreas();
						break;
					case 28:
						result = aGetVideoArea();
						break;
					case 29:
						result = aLikeVideoArea();
						break;
					case 30:
						result = aLikeVideoArea();
						break;
					case 31:
						result = aSignin();
						break;
					default:
						// Unknown mode codes report 2000 and make no request.
						result = 2000;
						break;
				}
			}
			return result;
        }
		
		@Override
		protected void onPostExecute(Integer result)
		{
			super.onPostExecute(result);
			// Runs on the UI thread, so the toasts and listener callbacks below are safe to touch
			// the UI.
			if(!isCancelled())
			{
				
				Debug.d(TAG, "Process completed. Result: " + result);
				// A like or reminder result reports the programme and event of its own call.
				if(runnerMode >= 4 && runnerMode <= 7)
				{
					p6_programId = likeProgramId;
					p4_pid = remindProgramId;
					p4_eid = remindEventId;
				}
				// Registration failure from aBoot gets a toast here, as handleError does not
				// handle 5000.
				if(result == 5000)
					Toast.makeText(context, R.string.common_error_register, Toast.LENGTH_SHORT).show();
				
				// Listeners are notified before the error toasts, and for every result, zero or
				// not.
				shoutProcessComplete(runnerMode, result);
				
				if(result != 0)
					handleError(runnerMode, result);
			}
        }	
		
		//Api modes
		private int aBoot()
		{
			// Starts as success; only a failed signin/register changes it, while token and guide
			// failures are not reported.
			int result = 0;
			
			// The GCM id is fetched only when the preference allows it; its return code is
			// ignored, so a failure just leaves the placeholder token.
			if(prefs.getBoolean("gcm_enabled", false))
				aGetToken();
			
			//Sends registration details to the server
			if(aSendToken() != 0)
				result = 5000;
			else
			{
				// The guide prefetch result is ignored; booted is set even if some days failed to
				// download.
				aGetGuideForWeek();
				booted = true;
			}
			
			return result;
		}
		
		/**
		 * Signs in with the stored device credentials, registering the device if there are none
		 * or the signin fails.
		 * @return
		 */
		private int aSendToken()
		{
			int result;
			// Signin needs both stored credentials because buildAuthHeader signs with the id and
			// the hash.
			if(prefs.contains("API_deviceId") && prefs.contains("API_deviceHash"))
			{
				Debug.i("Attempting signin");
				if(aSignin() != 0)
				{
					// A failed signin falls back to a fresh register, which replaces the stored
					// credentials on success.
					result = aRegister();					
				}
				else
					result = 0;	
			}
			else
			{
				Debug.i("Attempting register");
				result = aRegister();				
			}
			
			return result;
		}
		
		private int aSignin()
		{
			// 20 unless the reply has status 0 and "auth" true; parse errors keep 20.
			int result = 20;
			JSONObject jResponse = null;
			try
			{
				// Signed with the stored device credentials, so the server can find the device and
				// its user.
				jResponse = postRequest("signin",
						Arrays.asList(new BasicNameValuePair("token", p100_gcm.equals("") ? "!GCM-DISABLED!" : p100_gcm)),
											true);
				
				if(checkStatus(jResponse) == 0 && jResponse.has("auth") && jResponse.getBoolean("auth"))
				{
					// A reply carrying only the auth flag signs in the device without a user; the
					// user fields are then left as they were.
					if(jResponse.length() > 1 && jResponse.has("userId"))
					{
						Debug.i("Response: " + jResponse);
						// Flags are only set to true here; a reply with false leaves an earlier
						// true in place.
						if(jResponse.optBoolean("facebook", false))
							faceConnected = true;
						if(jResponse.optBoolean("twitter", false))
							twitterConnected = true;
						p100_userId = jResponse.getString("userId");
						p100_email = jResponse.getString("email");
						p100_avatar = jResponse.getString("avatar");
						p100_name = jResponse.getString("name");
						p100_screenName = jResponse.optString("screen_name", "");
					}	
					
					// In mode 31 (newLogin) the prelaunch value is not taken, so the current
					// p100_prelaunch stays.
					if(jResponse.has("prelaunch") && runnerMode != 31)
					{
						p100_prelaunch = jResponse.getString("prelaunch");
						Debug.i("Got prelaunch! " + jResponse.getString("prelaunch"));
					}
					
					result = 0;
				}
					
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
			
			return result;
		}
		
		/**
		 * Sends the registration token which the app got from Google's API server
		 * @return
		 */
		private int aRegister()
		{
			// 5000 so that a failed register maps to the registration error toast in aBoot.
			int result = 5000;
			
			JSONObject jResponse = null;
			try
			{
				// Unsigned because the device has no credentials yet; the server answers with new
				// ones.
				jResponse = postRequest("register",
									Arrays.asList(
										new BasicNameValuePair("token", p100_gcm.equals("") ? "!GCM-DISABLED!" : p100_gcm),
										new BasicNameValuePair("type", "android")
									),
									false);
				
				if(checkStatus(jResponse) == 0)
				{
					//Stores the device credentials sent by the server
					editor.putString("API_deviceId", jResponse.getString("did"));
					editor.putString("API_deviceHash", jResponse.getString("hid"));
					
					if(jResponse.has("prelaunch"))
					{
						p100_prelaunch = jResponse.getString("prelaunch");
						Debug.i("Got prelaunch! " + jResponse.getString("prelaunch"));
					}
					
					// commit writes synchronously, which is acceptable here because the task
					// already runs off the UI thread.
					editor.commit();
					result = 0;
				}
					
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
			
			return result;
		}
		
		/**
		 * Gets registration token from Google's API server
		 * @return
		 */
		private int aGetToken()
		{
			int result = 0;
			try
			{
				// The register call blocks on the network, which is why it only runs inside the
				// background task.
				GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
				String regId = gcm.register("YOUR_GCM_SENDER_ID");
				
	            Debug.d(TAG, "GCM regId: " + regId);
	            
	            // An empty id leaves any earlier p100_gcm in place.
	            if(!regId.equals(""))
	            	p100_gcm = regId;      
			}
			catch(Exception ex)
			{
				Debug.e("GCM exception: " + ex.getMessage());
				// Only logged and returned; aBoot does not look at it.
				result = 100;
			}
			
			return result;
		}
		
		/**
		 * Downloads comments for live
		 * @return
		 */
		private int aGetComments()
		{
			try 
			{
				JSONObject jResponse;
				
				// The request sends the given start id and row count; 0 and 0 ask for the first
				// page.
				if(p0_startId != 0 && p0_size != 0)
					jResponse = postRequest("comments/get/live",
										Arrays.asList(new BasicNameValuePair("firstCommentId", String.valueOf(p0_startId)),
													new BasicNameValuePair("rows", String.valueOf(p0_size))),
										false);
				else
					jResponse = postRequest("comments/get/live",
										Arrays.asList(new BasicNameValuePair("firstCommentId", String.valueOf(p0_startId)),
													new BasicNameValuePair("rows", String.valueOf(p0_size))),
										false);
				
				int result = checkStatus(jResponse);
				if(result == 0)
				{						
					// A start id of zero means a fresh first page, so the old list is dropped
					// instead of appended to.
					if(p0_startId == 0)
						p0_comments = new ArrayList<CommentObject>();
					// Replies nest inside their parent comment objects through
					// getCommentsFromArray.
					p0_comments.addAll(getCommentsFromArray(jResponse.getJSONArray("comments")));
					// The server's flag for whether another page exists.
					p0_more = jResponse.getBoolean("more");
					// An empty page leaves the last id as it was.
					if(jResponse.getJSONArray("comments").length() > 0)
						p0_lastId = jResponse.getJSONArray("comments").getJSONObject(jResponse.getJSONArray("comments").length() - 1).optInt("id");
					result = 0;
				}	
				return result;
			}
			catch (Exception e) 
			{
				e.printStackTrace();
				// Any parse or network failure maps to 2001, the same code as the guide methods.
				return 2001;
			}
		}
		
		private int aGetGuideForDay()
		{						
				try 
				{
					// The request date is not zero-padded (day 5 of month 3 goes out as year-3-5),
					// while the cache key below is padded to year-03-05.
					JSONArray jResponse = postArrayRequest("tvguide/get",
															Arrays.asList(new BasicNameValuePair("date", p1_year + "-" + p1_month + "-" + p1_day)),
															isLogged());
					
					int result = checkArrayStatus(jResponse);
					if(result == 0)
					{					
						// Opened only if needed; aGetGuideForWeek opens the database itself and
						// closes it once the loop ends.
						if(!dbh.isOpen())
							dbh.openWrite();
						// Mode 14 goes through fillDayInGuide and the other modes through
						// addDayToGuide, both with the same padded key.
						if(runnerMode == 14)
							dbh.fillDayInGuide(jResponse, 
												new StringBuilder().append(String.format("%04d", p1_year)).append("-").append(String.format("%02d", p1_month)).append("-").append(String.format("%02d", p1_day)).toString());
						else
							dbh.addDayToGuide(jResponse, 
												new StringBuilder().append(String.format("%04d", p1_year)).append("-").append(String.format("%02d", p1_month)).append("-").append(String.format("%02d", p1_day)).toString());
						result = 0;
					}	
					return result;
				}
				catch (Exception e) 
				{
					e.printStackTrace();
					return 2001;
				}			
		}
		
		private int aGetGuideForWeek()
		{
			int result;
			try 
			{			
				Calendar c = Calendar.getInstance();
				// Moving six hours back makes the first guide day change at 06:00 rather than
				// midnight; at 03:00 the week starts with the previous day.
				c.add(Calendar.HOUR, -6);
				
				dbh.openWrite();
				// Checks that data is in the local cache, if not it fetches it.
				ArrayList<String> keep = new ArrayList<String>();
				for(int i = 0; i < 7; i++)
				{					
					// Only days missing from the cache are downloaded; cached days are just
					// recorded in keep.
					if(dbh.hasGuideForDay(c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.MONTH) + 1, c.get(Calendar.YEAR)) == 0)
					{
						// The day travels to aGetGuideForDay through the shared p1_ fields, so
						// these must be set right before the call.
						p1_day = c.get(Calendar.DAY_OF_MONTH);
						p1_month = c.get(Calendar.MONTH) + 1;
						p1_year = c.get(Calendar.YEAR);
						// One failed day aborts the whole week with 2001, leaving the days already
						// stored and skipping the cleanup below.
						if(aGetGuideForDay() != 0)
						{
							booting = false;
							dbh.close();
							return 2001;
						}
					}
					
					// Same padded form as the cache key in aGetGuideForDay for four-digit years,
					// so the cached days and the keep list match.
					keep.add(new StringBuilder().append(c.get(Calendar.YEAR)).append("-").append(String.format("%02d", (c.get(Calendar.MONTH) + 1))).append("-").append(String.format("%02d", c.get(Calendar.DAY_OF_MONTH))).toString());
					
					// Advancing by day of year rolls the month and year over, e.g. the last day of
					// a month is followed by the first of the next.
					c.add(Calendar.DAY_OF_YEAR, 1);
				}
				
				// Runs after the loop so that DbHelper receives all seven kept days in a single
				// call.
				dbh.removeDaysFromGuide(keep);
				
				result = 0;
				dbh.close();
				// booted and booting are updated only on this success path; the early return and
				// the catch clear booting alone.
				booted = true;
				booting = false;
			}
			catch(Exception ex) 
			{
				booting = false;
				if(dbh != null)
					dbh.close();
				ex.printStackTrace();
				// 2000 marks an exception inside the week loop, unlike the 2001 of a failed day.
				result = 2000;
			}
			
			return result;
		}
		
		private int aGetCurrentLiveInfo()
		{
				
			int result;
			try 
			{					
				// No form body is sent; the request is signed only when a user is logged in.
				JSONObject jCurrent = postRequest("live", null, isLogged());
				
				result = checkStatus(jCurrent);
				if(result == 0)
				{						
					p3_title = jCurrent.getString("title");
					p3_subtitle = jCurrent.optString("subtitle", "");
					p3_image = "";
					
					if(jCurrent.has("image"))
					{
						p3_image = jCurrent.getJSONObject("image").getString("src");
						// Cast to float before dividing so the proportion keeps its fraction, e.g.
						// 640 by 360 gives 1.78 instead of 1.
						p3_prop = (float)jCurrent.getJSONObject("image").getInt("width")/(float)jCurrent.getJSONObject("image").getInt("height");
					}
					
					p3_image_super = "";
					
					if(jCurrent.has("image_super"))
					{
						p3_image_super = jCurrent.getJSONObject("image_super").getString("src");
						p3_prop_super = (float)jCurrent.getJSONObject("image_super").getInt("width")/(float)jCurrent.getJSONObject("image_super").getInt("height");
						// The pixel width is kept along with the proportion for the super image
						// only.
						p3_width_super = jCurrent.getJSONObject("image_super").getInt("width");
					}
					// ob_id, id, eid and start are required; if any is missing the whole call
					// fails with 2001 after the earlier fields were already overwritten.
					p3_objectId = jCurrent.getInt("ob_id");
					
					p3_id = jCurrent.getInt("id");
					p3_eid = jCurrent.getInt("eid");
					// The reply's local start string is converted by Utils.localDateToGMTTimestamp
					// before it is stored.
					p3_start = Utils.localDateToGMTTimestamp(jCurrent.getString("start"));
					p3_invite = jCurrent.optString("infolink");
					p3_liked = jCurrent.optBoolean("liked", false);
					
					p3_time = jCurrent.optString("time", "");
					p3_nextTime = jCurrent.optString("next_times", "");
					p3_nextTitle = jCurrent.optString("next_title", "");
					p3_desc = jCurrent.optString("short_description", "");
					p3_hash = jCurrent.optString("hashtag", "");
					result = 0;
				}
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
				result = 2001;
			}
			
			return result;
		}
				
		private int aConnectTwitter()
		{
			int result;
			try 
			{
				JSONObject jResponse = postRequest("connect/twitter",
						Arrays.asList(new BasicNameValuePair("token", p9_token),
									new BasicNameValuePair("sense", p9_sense),
									new BasicNameValuePair("twid", String.valueOf(p9_twid)),
									new BasicNameValuePair("email", p9_email)),
						true);
					
						if(checkStatus(jResponse) == 0)
						{
							// getBoolean requires both keys; a reply without them throws and the
							// call returns 20.
							if(jResponse.getBoolean("facebook"))
								faceConnected = true;
							if(jResponse.getBoolean("twitter"))
								twitterConnected = true;
							p100_userId = jResponse.getString("userId");
							p100_email = jResponse.getString("email");
							p100_avatar = jResponse.getString("avatar");
							p100_name = jResponse.getString("name");
							// Only the Twitter connect reads the screen name, and a missing one
							// throws here.
							p100_screenName = jResponse.getString("screen_name");
							result = 0;
						}
						else
							result = 20;
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
				result = 20;
			}
			
			return result;
		}
		
		private int aConnectFacebook()
		{
			int result;
			try 
			{			
				JSONObject jResponse = postRequest("connect/facebook",
						Arrays.asList(new BasicNameValuePair("token", p10_token),
									new BasicNameValuePair("fbid", p10_fbid),
									new BasicNameValuePair("email", p10_email)),
						true);
					
						if(checkStatus(jResponse) == 0)
						{
							if(jResponse.getBoolean("facebook"))
								faceConnected = true;
							if(jResponse.getBoolean("twitter"))
								twitterConnected = true;
							p100_userId = jResponse.getString("userId");
							p100_email = jResponse.getString("email");
							p100_avatar = jResponse.getString("avatar");
							p100_name = jResponse.getString("name");
							result = 0;
						}
						else
							result = 20;	
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
				result = 20;
			}
			
			return result;
		}
		
		private int aGetUserInfo()
		{
			int result = 20;
			
			try
			{
				// Signed with no body; the server works out the user from the device signature.
				JSONObject jResponse = postRequest("profile", null, true);
					
				if(checkStatus(jResponse) == 0)
				{
					p11_like = jResponse.getInt("likes");
					p11_checkin = jResponse.getInt("checkins");
					p11_remind = jResponse.getInt("alarms");
					p11_fav = jResponse.getInt("badges");
					result = 0;
				}
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
			
			return result;
		}
		
		private int aDisconnectTwitter()
		{
			int result = 20;				
			
			try 
			{
				// On success only the local Twitter flag is cleared; the user fields stay filled.
				JSONObject jResponse = postRequest("disconnect/twitter",
													null,
													true);
				
				if(checkStatus(jResponse) == 0)
				{
					twitterConnected = false;
					result = 0;
				}
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
			
			return result;
		}
		
		private int aDisconnectFacebook()
		{
			int result = 20;
			
			try
			{
				JSONObject jResponse = postRequest("disconnect/facebook",
													null,
													true);
				
				if(checkStatus(jResponse) == 0)
				{
					faceConnected = false;
					result = 0;
				}
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
				
			return result;
		}
		
		private int aDisconnect()
		{
			int result = 20;
			
			try
			{
				JSONObject jResponse = postRequest("disconnect",
													null,
													true);
				
				if(checkStatus(jResponse) == 0)
				{
					// The authenticated guide rows are cleared locally only after the server
					// confirmed the disconnect.
					dbh.openWrite();
					dbh.clearAuthGuide();
					dbh.close();
					faceConnected = false;
					twitterConnected = false;
					logged = false;
					// Device credentials in prefs survive, so the next boot still signs in as this
					// device.
					reset();
					result = 0;
				}
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
				
			return result;
		}
		
		private int aLike()
		{
			int result = 20;			
			
			try 
			{
				// Uses the snapshot from construction, not the live p6_programId, so overlapping
				// likes each send their own id.
				JSONObject jResponse = postRequest("like/program/add",
													Arrays.asList(new BasicNameValuePair("programId", String.valueOf(likeProgramId))),
													true);
				
				if(checkStatus(jResponse) == 0)
				{
					// The cache is updated only after the server confirms, so a failed like leaves
					// it unchanged.
					dbh.setLiked(likeProgramId);
					result = 0;
				}
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
			
			return result;
		}
		
		private int aUnlike()
		{
			int result = 20;
			
			try 
			{
				JSONObject jResponse = postRequest("like/program/delete",
													Arrays.asList(new BasicNameValuePair("programId", String.valueOf(likeProgramId))),
													true);
						
				if(checkStatus(jResponse) == 0)
				{
					dbh.setUnliked(likeProgramId);
					result = 0;
				}
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
			
			return result;
		}
		
		private int aRemind()
		{
			int result = 20;
			
			try
			{
				JSONObject jResponse = postRequest("reminder/new",
													Arrays.asList(new BasicNameValuePair("programId", String.valueOf(remindProgramId)),
																new BasicNameValuePair("eventId", String.valueOf(remindEventId))),
													true);
						
				if(checkStatus(jResponse) == 0)
				{
					// Both ids come from the snapshot taken when this task was constructed.
					dbh.setRemind(remindProgramId, remindEventId);
					result = 0;
				}
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
			
			return result;
		}
		
		private int aUnremind()
		{
			int result = 20;
			
			try
			{
				JSONObject jResponse = postRequest("reminder/delete",
													Arrays.asList(new BasicNameValuePair("eventId", String.valueOf(remindEventId))),
													true);
						
				if(checkStatus(jResponse) == 0)
				{
					// Reminders are removed by event id alone.
					dbh.setUnremind(remindEventId);
					result = 0;
				}
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
			
			return result;
		}
		
		private int aGetList()
		{
			try 
			{
				String target = "";
				switch(p15_index)
				{
					case 0:
						target = "like/get";
						break;
					case 1:
						target = "checkin/get";
						break;
					case 2:
						target = "reminder/get";
						break;
					case 3:
						target = "badges/get";
						break;
				}
				
				// Always asks for the first 100 rows; there is no paging.
				JSONObject jResponse = postRequest(target,
						Arrays.asList(new BasicNameValuePair("firstRow", "0"), new BasicNameValuePair("rows", "100")),
						true);
					
					if(checkStatus(jResponse) == 0)
					{					
						// A new list replaces the old one instead of clearing it, so a caller
						// holding the old list keeps its rows.
						p15_objects = new ArrayList<MultiObject>();
						JSONArray result = jResponse.getJSONArray("results");
						for(int i = 0; i < result.length(); i++)
						{
							// Missing fields default to empty strings and zero ids instead of
							// failing the row.
							p15_objects.add(new MultiObject(  result.getJSONObject(i).optString("title", ""),
																result.getJSONObject(i).optString("picture", ""),
																result.getJSONObject(i).optInt("ob_id",0),
																result.getJSONObject(i).optInt("eid", 0),
																result.getJSONObject(i).optInt("id", 0)));
						}					 
						return 0;
					}	
					else
						return 20;
			}
			catch (Exception e) 
			{
				e.printStackTrace();
				return 20;
			}			
		}
		
		private int aComment()
		{
			int result = 20;
			
			try
			{
				// Remaps isConnected for the server: Twitter-only 1 becomes 2 and Facebook-only 2
				// becomes 1, while both (3) and none (0) are sent unchanged.
				int state = isConnected();
				if(state == 1)
					state = 2;
				else if(state == 2)
					state = 1;
				
				JSONObject jResponse = postRequest("comments/add/live",
						Arrays.asList(new BasicNameValuePair("parentCommentId", p16_parentId == 0 ? "null" : String.valueOf(p16_parentId)),
									new BasicNameValuePair("comment", p16_comment),
									new BasicNameValuePair("socialState", String.valueOf(state))),
						true);
					
				if(checkStatus(jResponse) == 0)
				{
					result = 0;
				}
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
			
			
			return result;
		}
		
		private int aRetweet()
		{
			int result = 20;
			
			try 
			{
				JSONObject jResponse = postRequest("comments/retweet",
						Arrays.asList(new BasicNameValuePair("parentCommentId", String.valueOf(p18_parentId))),
						true);
					
				if(checkStatus(jResponse) == 0)
				{
					result = 0;
				}
			} 
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
			
			return result;
		}
		
		private int aFavourite()
		{
			int result = 20;
			
			try
			{
				JSONObject jResponse = postRequest("comments/favourite",
						Arrays.asList(new BasicNameValuePair("parentCommentId", String.valueOf(p18_parentId))),
						true);
					
				if(checkStatus(jResponse) == 0)
				{
					result = 0;
				}
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
			
			return result;
		}
		
		private int aStreams()
		{
			int result = 20;
			
			try
			{
				JSONObject jResponse = postRequest("stream/sync",
													Arrays.asList(new BasicNameValuePair("deviceType",
															p20_tablet ? "tablet" : "phone")),
																	true);
				
				if(checkStatus(jResponse) == 0)
				{
					// An empty content id list returns 30, with no second request.
					if(jResponse.getJSONArray("cids").length() == 0)
						result = 30;
					else
					{						
						// Only the last id in the list is loaded, e.g. ids 4, 9, 12 load 12.
						int id = jResponse.getJSONArray("cids").getInt(jResponse.getJSONArray("cids").length() - 1);						
						jResponse = postRequest("stream/load",
								Arrays.asList(new BasicNameValuePair("deviceType",
										p20_tablet ? "tablet" : "phone"),
										new BasicNameValuePair("contentId", String.valueOf(id))),
														true);
						
						if(checkStatus(jResponse) == 0)
						{
							// A reply with no title gets type 1; otherwise type 0 and title,
							// claim, image and url are taken.
							p20_type = !jResponse.has("title") ? 1 : 0;
							p20_title = jResponse.optString("title", "");
							p20_claim = jResponse.optString("claim", "");
							p20_image = jResponse.optString("image", "");
							p20_url = jResponse.optString("url", "");
							
							result = 0;
						}	
					}
				}
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
			
			return result;
		}
		
		private int aGetSuggestion()
		{
			int result = 20;
			
			try 
			{
				JSONObject jResponse = postRequest("suggestions",
						Arrays.asList(new BasicNameValuePair("programId", String.valueOf(p21_pid))),
						true);
					
				if(checkStatus(jResponse) == 0)
				{
					// title, authors and cover are required; if one is missing the call returns 20
					// and may leave earlier fields already replaced.
					p21_title = jResponse.getString("title");
					p21_authors = jResponse.getString("authors");
					p21_image = jResponse.getString("cover");
					result = 0;
				}
			} 
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
			
			return result;
		}
	
		private int aPrepareCheckin()
		{
			int result = 20;
						
			// State is cleared before the request, so a failed prepare leaves no stale check-in
			// flags or banner texts; the banner types keep their old values.
			p25_isCheckedIn = false;
			p25_promoUsed = false;
			
			resetBanners();
			
			try 
			{
				JSONObject jResponse = postRequest("checkin/prepare",
												Arrays.asList(	new BasicNameValuePair("programId", String.valueOf(p25_programId)),
																new BasicNameValuePair("eventId", String.valueOf(p25_eventId))),
																true);
				
				if(checkStatus(jResponse) == 0)
				{	
					if(jResponse.has("checkedIn"))
						p25_isCheckedIn = jResponse.getBoolean("checkedIn");
					
					// -1 means the reply had no check-in id.
					if(jResponse.has("checkinId"))
						p25_checkinId = jResponse.getInt("checkinId");
					else
						p25_checkinId = -1;
					
					if(jResponse.has("promoUsed"))
						p25_promoUsed = jResponse.getBoolean("promoUsed");
					
					if(jResponse.has("bannerPre"))
					{
						p25_preId = jResponse.getJSONObject("bannerPre").getInt("id");
						
						// Classified in this order: link and media without promo is 2; any promo
						// is 1 (media, promo and promo_media required); media alone is 3;
						// otherwise 0, which needs title, authors and cover.
						if(jResponse.getJSONObject("bannerPre").has("link") && jResponse.getJSONObject("bannerPre").has("media")
								&& !jResponse.getJSONObject("bannerPre").has("promo"))
						{
							p25_preType = 2;
							p25_pre_image = jResponse.getJSONObject("bannerPre").getString("media");
							p25_pre_url = jResponse.getJSONObject("bannerPre").getString("link");
						}
						else if(jResponse.getJSONObject("bannerPre").has("promo"))
						{
							p25_preType = 1;
							p25_pre_image = jResponse.getJSONObject("bannerPre").getString("media");
							p25_pre_promo = jResponse.getJSONObject("bannerPre").getString("promo");
							p25_pre_promoimage = jResponse.getJSONObject("bannerPre").getString("promo_media");
						}
						else if(jResponse.getJSONObject("bannerPre").has("media"))
						{
							p25_preType = 3;
							p25_pre_image = jResponse.getJSONObject("bannerPre").getString("media");
						}
						else
						{
							p25_preType = 0;
							p25_pre_title = jResponse.getJSONObject("bannerPre").getString("title");
							p25_pre_authors = jResponse.getJSONObject("bannerPre").getString("authors");
							p25_pre_cover = jResponse.getJSONObject("bannerPre").getString("cover");
						}
						// The link is read again for every kind, so a banner without a link ends
						// with an empty URL, even a type 2 banner that had one.
						p25_pre_url = jResponse.getJSONObject("bannerPre").optString("link", "");
					}
					else
						p25_preType = -1;
					
					if(jResponse.has("bannerPost"))
					{
						// The post banner follows the same rules as the pre banner above, but
						// fills the post fields.
						p25_postId = jResponse.getJSONObject("bannerPost").getInt("id");
						
						if(jResponse.getJSONObject("bannerPost").has("link") && jResponse.getJSONObject("bannerPost").has("media")
								&& !jResponse.getJSONObject("bannerPost").has("promo"))
						{
							p25_postType = 2;
							p25_post_image = jResponse.getJSONObject("bannerPost").getString("media");
							p25_post_url = jResponse.getJSONObject("bannerPost").getString("link");
						}
						else if(jResponse.getJSONObject("bannerPost").has("promo"))
						{
							p25_postType = 1;
							p25_post_image = jResponse.getJSONObject("bannerPost").getString("media");
							p25_post_promo = jResponse.getJSONObject("bannerPost").getString("promo");
							p25_post_promoimage = jResponse.getJSONObject("bannerPost").getString("promo_media");
						}
						else if(jResponse.getJSONObject("bannerPost").has("media"))
						{
							p25_postType = 3;
							p25_post_image = jResponse.getJSONObject("bannerPost").getString("media");
						}
						else
						{
							p25_postType = 0;
							p25_post_title = jResponse.getJSONObject("bannerPost").getString("title");
							p25_post_authors = jResponse.getJSONObject("bannerPost").getString("authors");
							p25_post_cover = jResponse.getJSONObject("bannerPost").getString("cover");
						}
						p25_post_url = jResponse.getJSONObject("bannerPost").optString("link", "");
					}
					else
						p25_postType = -1;
					
					result = 0;
				}
			} 
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
			
			return result;
		}
		
		private int aCheckIn()
		{
			int result = 20;
			
			try
			{
				// Cleared before the request so an earlier badge is not reported for this
				// check-in.
				p22_badgeimage = "";
				p22_badgetitle = "";
				
				JSONObject jResponse = postRequest("checkin/do",
								Arrays.asList(new BasicNameValuePair("programId", String.valueOf(p22_pid)),
											new BasicNameValuePair("eventId", String.valueOf(p22_eid)),
											new BasicNameValuePair("comment", p22_comment),
											new BasicNameValuePair("socialState", String.valueOf(p22_socialState))),
						true);
						
				if(checkStatus(jResponse) == 0)
				{	
					if(jResponse.has("checkinId"))
						p25_checkinId = jResponse.getInt("checkinId");
						
					if(jResponse.has("badge"))
					{
						p22_badgetitle = jResponse.getJSONObject("badge").getString("title");
						p22_badgeimage = jResponse.getJSONObject("badge").getString("image");
					}
					result = 0;
				}
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
			
			return result;
		}
		
		private int aGetVideos()
		{		
			try 
			{
				JSONArray jResponse = postArrayRequest("videos",
														null,
														true);
				
				 int result = checkArrayStatus(jResponse);
				if(result == 0)
				{
					p23_vidObjects.clear();
					// Each top-level entry becomes one VideoObject titled by its "title" and
					// holding its videos.
					for(int i = 0; i < jResponse.length(); i++)
					{
						VideoObject vo = new VideoObject(jResponse.getJSONObject(i).getString("title"));
						
						for(int j = 0; j < jResponse.getJSONObject(i).getJSONArray("videos").length(); j ++)
						{							
							JSONObject vData = jResponse.getJSONObject(i).getJSONArray("videos").getJSONObject(j);							
							
							// Videos whose image width is null are skipped, so a group can end up
							// with fewer items than the reply listed.
							if(!vData.getJSONObject("image").isNull("width"))
							{
								vo.videos.add(vo.new VideoItem(vData.getString("id"),
																vData.getString("title"),
																vData.getString("content"),
																vData.getString("href"),
																vData.getJSONObject("image").getString("src"),
																vData.getString("duration"),
																(float)vData.getJSONObject("image").getInt("width")/(float)vData.getJSONObject("image").getInt("height")));
								
								// j is the position in the source array, counting skipped videos;
								// e.g. videos at positions 0 and 3 kept leave p23_max at least 3.
								if (j > p23_max)
									p23_max = j;
							}
						}
						
						p23_vidObjects.add(vo);
					}
					
					return 0;
				}
				else
					return 20;
			}
			catch (Exception e) 
			{
				e.printStackTrace();
				return 20;
			}			
		}
				
		public int aGetStupidStreamFile()
			{
				try
				{	
					// A plain GET with no signature and no status check; the body must be a JSON
					// array of objects with "url".
					HttpGet httpget = new HttpGet("https://www.tvchannel.example/mobile/live/streams");
					
					HttpResponse response = mainClient.execute(httpget);
					JSONArray streams = new JSONArray(EntityUtils.toString(response.getEntity()));
					
					// Cleared only after the body parsed, so a failed download keeps the old list;
					// a failure partway through the loop leaves a partial list.
					p24_streams.clear();
					
					for (int i = 0; i < streams.length(); i++){
						p24_streams.add(((JSONObject)streams.get(i)).getString("url"));
					}
					
					return 0;
				}					
					 catch (Exception e){
						e.printStackTrace();
						// Any failure, network or parse, reports 30.
						return 30;
					}
			}
		
		private int aClaimPromo()
		{
			int result = 20;
			
			try
			{
				JSONObject jResponse = postRequest("checkin/do/claimpromo",
													Arrays.asList(new BasicNameValuePair("checkinId", String.valueOf(p26_checkinId)),
															new BasicNameValuePair("bannerId", String.valueOf(p26_bannerId)),
															new BasicNameValuePair("promo", p26_promo),
															new BasicNameValuePair("email", p26_mail)),
														true);
						
				if(checkStatus(jResponse) == 0)
				{
					// Only the local flag changes; p25_isCheckedIn and the banners are left as
					// they are.
					p25_promoUsed = true;
					result = 0;
				}
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
			
			return result;
		}
		
		private int aGetVideoAreas()
		{			
			try 
			{
				// Unsigned request, so the index is the same for every user.
				JSONObject jResponse = postRequest("videos/index", null, false);
				
				int result = checkStatus(jResponse);
				if(result == 0)
				{
					JSONArray spotlight = jResponse.getJSONArray("top");
					JSONArray collections = jResponse.getJSONArray("collections");
					
					// Cleared only after both arrays were read, but a bad spotlight entry later
					// leaves the list partly rebuilt.
					p27_objects_spot.clear();
					
					for(int i = 0; i < spotlight.length(); i++)
					{
						VideoSpotlightObject vs = new VideoSpotlightObject(spotlight.getJSONObject(i).getString("title"),
																		spotlight.getJSONObject(i).getString("call"),
																		spotlight.getJSONObject(i).getString("videoId"),
																		spotlight.getJSONObject(i).getString("cover"),
																		spotlight.getJSONObject(i).getJSONObject("chromo").getJSONObject("title").getString("fg"),
																		spotlight.getJSONObject(i).getJSONObject("chromo").getJSONObject("title").getString("bg"),
																		spotlight.getJSONObject(i).getJSONObject("chromo").getJSONObject("subtitle").getString("fg"),
																		spotlight.getJSONObject(i).getJSONObject("chromo").getJSONObject("subtitle").getString("bg"),
																		spotlight.getJSONObject(i).getInt("duration"),
																		spotlight.getJSONObject(i).getString("description"));
						JSONObject intra = spotlight.getJSONObject(i).optJSONObject("intrastate");
						// The optional intrastate block needs link, title, cover and coverTab once
						// present.
						if(intra != null)
							vs.setIntrastate(intra.getString("link"), intra.getString("title"), intra.getString("cover"), intra.getString("coverTab"));
						
						p27_objects_spot.add(vs);
					}
					
					p27_objects_areas.clear();
					p27_areaIndex .clear();
					
					for(int i = 0; i < collections.length(); i++)
					{
						p27_objects_areas.add(new VideoTileObject(collections.getJSONObject(i).getString("title"),
																collections.getJSONObject(i).getString("subtitle"),
																collections.getJSONObject(i).getString("tile"),
																collections.getJSONObject(i).getInt("id"),
																collections.getJSONObject(i).getBoolean("showtitle"),
																collections.getJSONObject(i).optInt("unseen")));
						// Maps collection id to list position, e.g. ids 42 then 7 give 42 to 0 and
						// 7 to 1.
						p27_areaIndex.put(collections.getJSONObject(i).getInt("id"), i);
					}
					
					return 0;
				}
				else
					return 20;
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
				return 20;
			}
		}
		
		private int aGetVideoArea()
		{						
			try 
			{
				JSONObject jResponse = postRequest("videos/collection",
													Arrays.asList(new BasicNameValuePair("collectionId", String.valueOf(p28_areaId)),
															new BasicNameValuePair("firstRow", String.valueOf(p28_firstRow)),
															new BasicNameValuePair("rows", "30")),
													isLogged());
				
				int result = checkStatus(jResponse);
				if(result == 0)
				{
					// Appends only when it is the same area, the request starts right after the
					// loaded videos and the server's total is unchanged; e.g. area 5 with 30
					// videos loaded, firstRow 30 and length still 75.
					if(p28_area != null && p28_area.id == p28_areaId && (p28_firstRow == p28_area.videos.size()) && p28_area.totalVids == jResponse.getInt("length"))
					{
						for(int i = 0; i < jResponse.getJSONArray("videos").length(); i++)
							p28_area.videos.add(p28_area.new VideoObject(jResponse.getJSONArray("videos").getJSONObject(i).getInt("duration"),
																			jResponse.getJSONArray("videos").getJSONObject(i).getString("title"),
																			jResponse.getJSONArray("videos").getJSONObject(i).getString("subtitle"),
																			jResponse.getJSONArray("videos").getJSONObject(i).getJSONObject("image").getString("src"),
																			jResponse.getJSONArray("videos").getJSONObject(i).getString("id"),
																			jResponse.getJSONArray("videos").getJSONObject(i).getString("url")));
						
						// Tells the caller that only new rows were added to the existing p28_area.
						p28_refresh = true;
					}
					else
					{					
						// Any other case builds a fresh area from the reply's header fields and
						// its first videos.
						p28_area = new VideoAreaObject(jResponse.getString("cover"),
							jResponse.getString("title"),
							jResponse.getString("headertitle"),
							jResponse.getString("headersubtitle"),
							jResponse.getString("description"),
							jResponse.getJSONObject("chromo").getJSONObject("title").getString("fg"),
							jResponse.getJSONObject("chromo").getJSONObject("title").getString("bg"),
							jResponse.getJSONObject("chromo").getJSONObject("subtitle").getString("fg"),
							jResponse.getJSONObject("chromo").getJSONObject("subtitle").getString("bg"),
							jResponse.getString("url"),
							3,
							jResponse.getBoolean("liked"),
							jResponse.getInt("length"),
							p28_areaId);
						JSONObject intra = jResponse.optJSONObject("intrastate");
						if(intra != null)
							p28_area.setIntrastate(intra.getString("link"), intra.getString("title"), intra.getString("cover"), intra.getString("coverTab"));
						
						for(int i = 0; i < jResponse.getJSONArray("videos").length(); i++)
							p28_area.videos.add(p28_area.new VideoObject(jResponse.getJSONArray("videos").getJSONObject(i).getInt("duration"),
																			jResponse.getJSONArray("videos").getJSONObject(i).getString("title"),
																			jResponse.getJSONArray("videos").getJSONObject(i).getString("subtitle"),
																			jResponse.getJSONArray("videos").getJSONObject(i).getJSONObject("image").getString("src"),
																			jResponse.getJSONArray("videos").getJSONObject(i).getString("id"),
																			jResponse.getJSONArray("videos").getJSONObject(i).getString("url")));
						// False tells the caller that p28_area is a new object and must be shown
						// from the start.
						p28_refresh = false;
					}					
					return 0;
				}
				else
					return 20;
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
				return 20;
			}
		}
		
		private int aLikeVideoArea()
		{
			int result = 20;
			
			try
			{
				// Mode 29 adds the like and mode 30 deletes it; no local state is updated either
				// way.
				JSONObject jResponse = postRequest(runnerMode == 29 ? "like/video/add" : "like/video/delete",
													Arrays.asList(new BasicNameValuePair("collectionId", String.valueOf(p29_areaId))),
													true);
						
				if(checkStatus(jResponse) == 0)
				{
					result = 0;
				}
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
			
			return result;
		}
	}
	
	/**
	 * Error feedback for the UI thread: code 20 toasts only for reminder (4) and Twitter connect
	 * (9), 3000 always toasts the offline message, and other codes are silent here.
	 */
	private void handleError(int realProcessId, int errorCode)
	{
		if(errorCode != 0)
		{
			switch(errorCode)
			{
			case 20:
				switch(realProcessId)
				{
					case 4:
						Toast.makeText(context, R.string.common_error, Toast.LENGTH_LONG).show();
						break;
					case 9:
						Toast.makeText(context, R.string.login_error_api, Toast.LENGTH_LONG).show();
						break;
				}
				break;
			case 3000:
				Toast.makeText(context, R.string.common_noconn, Toast.LENGTH_LONG).show();
				break;
			}
		}
	}
	
	private String getStringResponse(String target, List<BasicNameValuePair> postData, boolean auth) throws Exception
	{
		Debug.d(TAG, "Target: " + "https://www.tvchannel.example/mobile/" + target);
		HttpPost httppost = new HttpPost("https://www.tvchannel.example/mobile/" + target);
		
		// The signature is built from the same postData that becomes the body, so both must match
		// what is sent.
		if(auth)
			httppost.setHeader("X-Torritro-device-signature", buildAuthHeader(target, postData));
		
		// A null postData sends a POST with no body.
		if(postData != null)
			httppost.setEntity(new UrlEncodedFormEntity(postData));
		
		// Runs synchronously on the calling thread; each caller here is inside doInBackground.
		HttpResponse response = mainClient.execute(httppost);
		
		String sResponse;
		// The body is read as text whatever the HTTP status; status handling is left to the JSON
		// "status" field.
		sResponse = EntityUtils.toString(response.getEntity());
		Debug.d(TAG, "Response: " + sResponse);
		return sResponse;
	}
	
	/**
	 * Builds the signature header: the device ID as 8 hex digits followed by the MD5 of the
	 * device hash, the target path and the POST values.
	 */
	public String buildAuthHeader(String target, List<BasicNameValuePair> postData)
	{
		String result = "";		
		// Without a stored device id the header value is empty.
		if(!prefs.contains("API_deviceId"))
			return "";
		else
		{
			StringBuilder pool = new StringBuilder();
			
			// Signed text is the hash, a newline and "/mobile/" plus the target, then, if there is
			// form data, "\nPOST\n" and one "name=value\n" per pair in list order, then a newline
			// and the hash again.
			pool.append(prefs.getString("API_deviceHash", ""));
			pool.append("\n");
			pool.append("/mobile/");
			pool.append(target);
			
			if(postData != null && postData.size() > 0)
			{				
				pool.append("\n");
				pool.append("POST");
				pool.append("\n");
				for(int i = 0; i < postData.size(); i++)
				{
					try
					{
						pool.append(postData.get(i).getName());
						pool.append("=");
						pool.append(postData.get(i).getValue());
						pool.append("\n");
					}
					catch(Exception ex)
					{
						ex.printStackTrace();
					}
				}
			}
			
			pool.append("\n");
			pool.append(prefs.getString("API_deviceHash", ""));
			
			try
			{
				// The decimal device id becomes 8 uppercase hex digits before the 32-digit MD5,
				// e.g. id 255 gives 000000FF followed by the digest; a non-numeric id throws and
				// the header stays empty.
				result = new StringBuilder().append(String.format("%08X", Integer.valueOf(prefs.getString("API_deviceId", "")))).append(makeMD5(pool.toString())).toString();
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
		}
		
		return result;
	}
	
	private JSONObject postRequest(String target, List<BasicNameValuePair> postData, boolean auth) throws Exception
	{
		// A body that is not a JSON object throws, which each caller turns into its failure code.
		return new JSONObject(getStringResponse(target, postData, auth));
	}
	
	private JSONArray postArrayRequest(String target, List<BasicNameValuePair> postData, boolean auth) throws Exception
	{
		return new JSONArray(getStringResponse(target, postData, auth));
	}
	
	private int checkStatus(JSONObject jResponse) throws Exception
	{
		// A missing "status" counts as success (0); any other value is returned as the result
		// code.
		return jResponse.has("status") ? jResponse.getInt("status") : 0;
	}
	
	private int checkArrayStatus(JSONArray data)
	{
		return 0;
	}
	
	private ArrayList<CommentObject> getCommentsFromArray(JSONArray comments)
	{
		ArrayList<CommentObject> objs = new ArrayList<CommentObject>();
		
		try 
		{
			for(int i = 0; i < comments.length(); i++)
			{
				// Date is built as day/month/year without padding, e.g. 5/3 and then the year.
				String date =  new StringBuilder().append(comments.getJSONObject(i).getJSONObject("date").getInt("day")).append("/").append(comments.getJSONObject(i).getJSONObject("date").getInt("month")).append("/").append(comments.getJSONObject(i).getJSONObject("date").getInt("year")).toString();
				
				CommentObject obj = new CommentObject(comments.getJSONObject(i).getString("name"), 
														comments.getJSONObject(i).optString("image", ""),
														comments.getJSONObject(i).optString("screen_name", "").equals("false") ? "" : comments.getJSONObject(i).optString("screen_name", ""),
														comments.getJSONObject(i).optString("twitter_profile", ""),
														comments.getJSONObject(i).getString("comment"),
														date,													
														comments.getJSONObject(i).getInt("id"),
														comments.getJSONObject(i).optInt("parentId", 0),
														comments.getJSONObject(i).optInt("datedifference", 0),
														comments.getJSONObject(i).optString("tid", "").equals("false") ? -1 : comments.getJSONObject(i).optInt("tid", -1));
				
				if(comments.getJSONObject(i).has("replies") && comments.getJSONObject(i).getJSONArray("replies").length() > 0)
				{
					// Replies are parsed recursively with the same rules, so replies can nest to
					// any depth.
					obj.replies = getCommentsFromArray(comments.getJSONObject(i).getJSONArray("replies"));
				}
				objs.add(obj);
			}
		}
		catch(Exception ex)
		{
			// A bad entry stops the loop, so the list returned holds only the comments parsed
			// before it.
			ex.printStackTrace();
		}
		
		return objs;
	}
	
	/**
	 * Shouts that a process has completed.
	 * The volatile listener, if set, is notified once and then cleared; otherwise the
	 * regular listener is notified.
	 * @param processId
	 * @param processResult
	 */
	private void shoutProcessComplete(int processId, int processResult)
	{
		if(volatile_listener != null)
		{ 
			volatile_listener.processCompleted(processId, processResult);
			volatile_listener = null;
		}
		else if (pc_listener != null)
		{
			Debug.d(TAG, "Shouting to a listener! With processId: " + processId + " processResult: " + processResult);
			pc_listener.processCompleted(processId, processResult);
		}
		else
			Debug.d(TAG, "Shouting, but no-one's listening!");
	}

	/**
	 * Callback interface that allows to notify when a process has completed.
	 */
	public interface onProcessCompleteListener
	{
		/**
		 * Called when a process has completed, giving the processId and processResult
		 * @param processId
		 * @param processResult
		 */
		public void processCompleted(int processId, int processResult);
	}
	
	/**
	 * Sets the onProcessComplete listener to the handler. This should usually be the calling activity.
	 * @param listener
	 */
	public void setOnProcessCompleteListener(onProcessCompleteListener listener)
	{
		pc_listener = listener;
	}
	
	/**
	 * The next finished task of any mode goes to this listener once, instead of the regular one.
	 */
	public void setVolatileListener(onProcessCompleteListener listener)
	{
		volatile_listener = listener;
	}
	
	/*
	 * UTIL METHODS
	 */
	private DefaultHttpClient createHttpClient() throws Exception 
	{
		
        HttpParams params = new BasicHttpParams();
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        // Form bodies are encoded with the ISO-8859-1 charset set here.
        HttpProtocolParams.setContentCharset(params, "ISO-8859-1");
        HttpProtocolParams.setUseExpectContinue(params, true);
        
        // 30 seconds each for connecting and for waiting on data.
        HttpConnectionParams.setConnectionTimeout(params, 30000);
        HttpConnectionParams.setSoTimeout(params, 30000);

        SchemeRegistry schReg = new SchemeRegistry();
        schReg.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        
        // The platform's default SSL socket factory serves the https scheme on port 443.
        SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();
        
        schReg.register(new Scheme("https", sf, 443));
        
        // The thread-safe manager lets parallel AsyncRun tasks share this single client.
        ClientConnectionManager conMgr = new ThreadSafeClientConnManager(params, schReg);
        return new DefaultHttpClient(conMgr, params);
    }
	
	public static String makeMD5(String input) throws Exception
	{ 
		String result = "";
	    MessageDigest md;
	    md = MessageDigest.getInstance("MD5");
	    // getBytes uses the platform default charset, and the digest is taken over those bytes.
	    byte[] messageDigest = md.digest(input.getBytes());
	    // Sign 1 makes the digest a positive number, so no minus sign appears in the hex text.
	    BigInteger number = new BigInteger(1,messageDigest);
	    result = number.toString(16);
	    // toString drops leading zeros, so they are added back to keep 32 digits; a digest
	    // starting with byte 0x0a gives 31 digits and one "0" in front.
	    while(result.length() < 32)
	    	result = "0" + result;
	    return result;
	}
}
