/*
 * Runs a chain of Facebook SDK steps for one activity: open a session with email read permission,
 * request publish permissions, then fetch the user's email with a me request. getPermissions
 * records which steps are wanted and calls nextAction, which starts the first wanted step not yet
 * done; each step's callback marks its flag and calls nextAction again until all are done, and
 * then the session is closed and the flags are reset. The hosting activity must forward its
 * onActivityResult here, because the login and publish dialogs report back through it, and results
 * reach the caller through OnProcessCompleteListener.
 */
package com.torritro.torritro.social;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionLoginBehavior;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;

import java.util.ArrayList;
import java.util.List;

public class FacebookShare{
    private static final String TAG = "FacebookShare";
    private static final boolean VERBOSE = true;

    /**
     * Completion flags for each step, set by that step's callback and cleared together when the
     * chain finishes.
     */
    private boolean readSet = false;
    private boolean writeSet = false;
    private boolean dataSet = false;
    private boolean permissionsAsked = false;
    /**
     * Steps requested by the last getPermissions call; they are not cleared at the end of the
     * chain.
     */
    private boolean getRead;
    private boolean getWrite;
    private boolean getUserData;
    private OnProcessCompleteListener opcListener;

    private Activity act;

    public FacebookShare(Activity act) {
        this.act = act;
    }

    public void getPermissions(boolean read, boolean write, boolean userData) {
        Log.d(TAG, "Getting permissions");
        getRead = read;
        // Write is recorded only when read is also requested, since publish permissions need an
        // open session; with read false, getWrite keeps its earlier value (false at first).
        if (read) {
            getWrite = write;
        }
        getUserData = userData;
        nextAction();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "Activity result " + requestCode + " " + resultCode);
        // The active session must see the result first so the SDK can finish opening it or adding
        // permissions; nextAction makes a session active before any dialog starts.
        Session.getActiveSession().onActivityResult(act, requestCode, resultCode, data);
        // permissionsAsked is set once publish permissions are requested, so a RESULT_OK after
        // that counts as write permission granted.
        if (permissionsAsked) {
            // A cancelled or failed result leaves writeSet false and does not call nextAction, so
            // the chain stops here.
            if (resultCode == Activity.RESULT_OK) {
                writeSet = true;
                if (opcListener != null) {
                    opcListener.onGetWritePermissions(Session.getActiveSession().getAccessToken());
                }
                nextAction();
            }
        }
    }

    private void setSession() {
        setSession(false);
    }

    /**
     * A fresh session for this activity replaces the active one when none exists, the current one
     * is closed, or force is true; otherwise the current one is kept.
     */
    private void setSession(boolean force) {
        Session session = Session.getActiveSession();
        if (session == null || force || session.isClosed()) {
            Log.i("extra", "Setting new session");
            Session.setActiveSession(new Session.Builder(act).setApplicationId("YOUR_FACEBOOK_APP_ID").build());
        }
    }

    private void getReadPermissions() {
        Log.d(TAG, "Getting read permissions");
        final Session session = Session.getActiveSession();
        // Only a session that is not yet open is opened; if it is null or already open, nothing is
        // requested, no callback runs and the chain stops without calling nextAction.
        if (session != null && !session.isOpened()) {
            Session.OpenRequest request = new Session.OpenRequest(act);
            // SSO_WITH_FALLBACK tries the installed Facebook app first and falls back to a web
            // login dialog.
            request.setLoginBehavior(SessionLoginBehavior.SSO_WITH_FALLBACK);
            List<String> permissions = new ArrayList<String>();
            permissions.add("email");
            request.setPermissions(permissions);
            request.setCallback(new Session.StatusCallback() {
                @Override
                public void call(Session session, SessionState state, Exception e) {
                    Log.i("extra", "FB callback. State: " + state.toString());
                    if (e != null) {
                        Log.i("extra", "FB exception. " + e.getMessage());
                    }
                    // Only the OPENED state can advance the chain; other states are just logged.
                    if (state == SessionState.OPENED) {
                        if (session == null) {
                            Log.i("extra", "FB callback session is null");
                        }
                        // On an error alongside OPENED a new session is made active, but the
                        // checks below still use the callback's session argument.
                        if (e != null) {
                            Log.i("extra", "FB callback exception " + e.getMessage());
                            setSession(true);
                        }
                        if (session.isOpened()) {
                            Log.i("extra", "FB callback session is open");
                            readSet = true;
                            Log.d(TAG, "Got read permissions");
                            if (opcListener != null) {
                                opcListener.onGetReadPermissions(session.getAccessToken());
                            }
                            nextAction();
                        }
                        else{
                            Log.e(TAG, "Session still not opened");
                        }
                    }
                }
            });
            // Login runs asynchronously; the result comes back through the activity's
            // onActivityResult and then reaches the callback above.
            session.openForRead(request);
        }
        else{
            Log.d(TAG, "Session was null or already open");
        }
    }

    private void getWritePermissions() {
        Log.d(TAG, "Getting write permissions");
        Session session = Session.getActiveSession();
        // Publish permissions can only be added to an open session; otherwise listeners get
        // onError(1) and the chain stops.
        if (session != null && session.isOpened()) {
            List<String> permissions = new ArrayList<String>();
            permissions.add("publish_stream");
            permissions.add("publish_actions");
            Session.NewPermissionsRequest pRequest =
                    new Session.NewPermissionsRequest(act, permissions);
            permissionsAsked = true;
            session.requestNewPublishPermissions(pRequest);
        }
        else{
            if (opcListener != null) opcListener.onError(1);
            Log.e(TAG, "Session was null or closed");
        }
    }

    private void getUserData(){
        Log.d(TAG, "Getting user data");
        Request request = Request.newMeRequest(Session.getActiveSession(), new Request.GraphUserCallback() {
                    @Override
                    public void onCompleted(GraphUser user, Response response) {
                        // A failed request gives no user; listeners get onError(2) and the
                        // sequence stops here.
                        if (user == null) {
                            if (opcListener != null) opcListener.onError(2);
                            return;
                        }
                        dataSet = true;
                        Log.d(TAG, "Got user data");
                        if (opcListener != null) {
                            opcListener.onGetUserData(user);
                        }
                        nextAction();
                    }
                });
        // Limits the me request to the email field, matching the email permission asked for at
        // login.
        Bundle params = request.getParameters();
        params.putString("fields", "email");
        request.setParameters(params);
        // Runs the request off the calling thread; its callback then continues the chain.
        Request.executeBatchAsync(request);
    }

    /**
     * Steps run in the fixed order read, write, user data, and each call starts at most one step.
     * For example getPermissions(true, false, true) opens a session, on OPENED fetches the user
     * data, and on that callback falls to the final branch and closes.
     */
    private void nextAction() {
        Log.d(TAG, "Next action");
        if (getRead && !readSet) {
            // Forcing a new session means each chain logs in from scratch, even if a session was
            // already open.
            setSession(true);
            getReadPermissions();
        }
        else if (getWrite && !writeSet) {
            getWritePermissions();
        }
        else if (getUserData && !dataSet) {
            getUserData();
        }
        else {
            // Once every wanted step is done, the session and its stored token are cleared and all
            // flags reset so the object can run again; clearing permissionsAsked stops a later
            // login result from being taken as a publish result.
            Session.getActiveSession().closeAndClearTokenInformation();
            readSet = false;
            writeSet = false;
            dataSet = false;
            permissionsAsked = false;
        }
    }

    public void setOnProcessCompleteListener(OnProcessCompleteListener listener) {
        opcListener = listener;
    }

    /**
     * Receives each completed step; onError gets 1 when the session is not open for publish
     * permissions and 2 when the user data request returns no user.
     */
    public interface OnProcessCompleteListener {
        public void onGetReadPermissions(String accessToken);
        public void onGetWritePermissions(String accessToken);
        public void onGetUserData(GraphUser user);
        public void onError(int errorCode);
    }
}
