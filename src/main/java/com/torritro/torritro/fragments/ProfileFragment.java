/*
 * Shows the signed-in user's profile from the shared Charon singleton: avatar, name, e-mail, four
 * activity counters and Twitter/Facebook link toggles. Requests go out through Charon calls (user
 * info, connect, disconnect, logout) and their outcomes come back later through marshalledResult,
 * which hides the progress spinner and updates the views for the ids it handles. The Facebook and
 * Twitter helpers and their callbacks are built in onCreate, which runs before onCreateView wires
 * the buttons that use them. The popReady flag lets only one social login flow be open at a time.
 * Counter sections open a ListFragment, as a popup on tablets or as a full fragment otherwise.
 */
package com.torritro.torritro.fragments;

import android.app.Dialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.model.GraphUser;
import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;
import com.torritro.torritro.Charon;
import com.torritro.torritro.ImageFetcher;
import com.torritro.torritro.R;
import com.torritro.torritro.activities.MainActivity;
import com.torritro.torritro.social.FacebookShare;
import com.torritro.torritro.social.TwitterShare;
import com.torritro.torritro.views.FetcherImageView;

public class ProfileFragment extends KronosFragment {

    /**
     * Shared singleton that both sends the requests and holds the profile fields (p100_*) and
     * counters (p11_*) read by this fragment.
     */
    private Charon charon;
    private ImageFetcher fetcher;
    /**
     * Makes only the first onStart show the spinner, so later returns to this screen refresh
     * without it.
     */
    private boolean firstLoad = true;

    private View buttonFace, buttonTwitter, buttonClose, buttonLike, buttonCheckin, buttonRemind, buttonFav;
    private TextView userName, userMail, labelLike, labelCheckin, labelRemind, labelFav;

    /**
     * True while no Twitter or Facebook login flow is pending; each button clears it before
     * starting a flow, and every callback or dialog outcome sets it back, so a second tap during a
     * flow does nothing.
     */
    private boolean popReady = true;

    // social
    private String fb_token = "";
    private FacebookShare face;
    private TwitterShare twitter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        charon = Charon.getInstance();
        // The singleton gets this activity as its context before any request is made from here.
        charon.setContext(getActivity());
        fetcher = ImageFetcher.getInstance(getActivity());
        face = new FacebookShare(getActivity());
        face.setOnProcessCompleteListener(new FacebookShare.OnProcessCompleteListener() {

            @Override
            public void onGetWritePermissions(String token) {
                // Stored so onGetUserData can pass the token obtained during the permission step
                // to connectFacebook.
                fb_token = token;
            }

            @Override
            public void onGetUserData(GraphUser user) {
                showProgress();
                // The token used here is whichever permission callback ran last, read or write.
                charon.connectFacebook(fb_token, user.getId(), user.getProperty("email").toString());
                popReady = true;
            }

            @Override
            public void onGetReadPermissions(String token) {
                fb_token = token;
            }

            @Override
            public void onError(int id) {
                // Only re-enables the button; no message is shown for Facebook errors.
                popReady = true;
            }

        });

        twitter = new TwitterShare(getActivity());
        twitter.setDialogListener(new TwitterShare.dialogListener() {

            @Override
            public void onError(String value) {
                popReady = true;
                Toast.makeText(getActivity(), R.string.twitter_LoginFail, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onComplete(String value) {

                // ask the user for an e-mail address before connecting
                final Dialog dialog = new Dialog(getActivity());
                dialog.setTitle(R.string.login_access_email);
                dialog.setContentView(R.layout.dialog_enter_mail);

                dialog.findViewById(R.id.dialog_pos).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // An address that fails the platform e-mail pattern keeps the dialog open
                        // with a toast, so the user can correct it.
                        if (Patterns.EMAIL_ADDRESS.matcher(((EditText) dialog.findViewById(R.id.dialog_edit)).getText()).matches()) {
                            popReady = true;
                            showProgress();
                            // Sends the token, secret and user id held by the TwitterShare helper
                            // together with the typed address.
                            charon.connectTwitter(twitter.token.getToken(), twitter.token.getTokenSecret(), twitter.token.getUserId(), ((EditText) dialog.findViewById(R.id.dialog_edit)).getText().toString());
                            dialog.dismiss();
                        } else {
                            popReady = true;
                            Toast.makeText(getActivity(), R.string.login_error_mail, Toast.LENGTH_LONG).show();
                        }
                    }
                });
                dialog.findViewById(R.id.dialog_neg).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        popReady = true;
                        dialog.dismiss();
                    }
                });
                // Back or a touch outside closes the dialog without either button.
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Also runs after the buttons' own dismiss calls, so popReady is reset on
                        // every way out of the dialog.
                        popReady = true;
                    }
                });
                dialog.setCancelable(true);
                dialog.setCanceledOnTouchOutside(true);
                dialog.show();
            }
        });
    }

    @Override
    public void marshalledResult(int id, int code) {
        super.marshalledResult(id, code);

        // The spinner is hidden for any of these ids whatever the result code; the views below
        // change only when the code is 0, so a failure just leaves the previous state shown.
        if (id == 11 || id == 12 || id == 9 || id == 13 || id == 10 || id == 200) {
            hideProgress();
            if (id == 11 && code == 0) {

                // if our session is not logged, we cannot have this data
                if (!charon.isLogged()) {
                    Toast.makeText(getActivity(), R.string.profile_error_load, Toast.LENGTH_LONG).show();
                } else {
                    // Counters come from the singleton's fields, so they must already be updated
                    // when this callback arrives.
                    labelLike.setText(String.valueOf(charon.p11_like));
                    labelCheckin.setText(String.valueOf(charon.p11_checkin));
                    labelRemind.setText(String.valueOf(charon.p11_remind));
                    labelFav.setText(String.valueOf(charon.p11_fav));
                }

            } else if (id == 12 && code == 0) {

                // disconnect twitter
                buttonTwitter.setSelected(false);

            } else if (id == 9 && code == 0) {

                // connect twitter
                buttonTwitter.setSelected(true);

            } else if (id == 10 && code == 0) {

                // connect face
                buttonFace.setSelected(true);

            } else if (id == 13 && code == 0) {

                // disconnect face
                buttonFace.setSelected(false);

            } else if (id == 200 && code == 0) {
                // Closes the screen the same way the close button does: the activity's popup on
                // tablets, otherwise this fragment finishes.
                if (isTablet()) {
                    ((MainActivity) getActivity()).closePop();
                } else {
                    finish();
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_profile, container, false);

        labelLike = (TextView) v.findViewById(R.id.profile_label_like);
        labelCheckin = (TextView) v.findViewById(R.id.profile_label_checkin);
        labelRemind = (TextView) v.findViewById(R.id.profile_label_remind);
        labelFav = (TextView) v.findViewById(R.id.profile_label_fav);
        userName = (TextView) v.findViewById(R.id.profile_name);
        userMail = (TextView) v.findViewById(R.id.profile_mail);
        buttonLike = v.findViewById(R.id.profile_section_like);
        buttonCheckin = v.findViewById(R.id.profile_section_checkin);
        buttonRemind = v.findViewById(R.id.profile_section_remind);
        buttonFav = v.findViewById(R.id.profile_section_fav);
        buttonFace = v.findViewById(R.id.profile_social_face);
        buttonTwitter = v.findViewById(R.id.profile_social_twitter);
        buttonClose = v.findViewById(R.id.profile_close);

        ((TextView) v.findViewById(R.id.profile_title)).setTypeface(tGothic);
        labelLike.setTypeface(tGothic);
        labelCheckin.setTypeface(tGothic);
        labelRemind.setTypeface(tGothic);
        labelFav.setTypeface(tGothic);
        userName.setTypeface(tGothic);
        userMail.setTypeface(tGothic);

        // The avatar is fetched only when a URL is set; otherwise the layout's default image
        // stays.
        if (!charon.p100_avatar.equals("")) {
            fetcher.getImage(fetcher.new RemoteImage(charon.p100_avatar), (FetcherImageView) v.findViewById(R.id.profile_avatar));
        }
        userName.setText(charon.p100_name);
        userMail.setText(charon.p100_email);

        // The index ties each section to a counter: 0 like, 1 check-in, 2 remind, 3 favourite.
        buttonLike.setOnClickListener(new SectionClickListener(0));
        buttonCheckin.setOnClickListener(new SectionClickListener(1));
        buttonRemind.setOnClickListener(new SectionClickListener(2));
        buttonFav.setOnClickListener(new SectionClickListener(3));

        // Connection state 1 means Twitter, 2 Facebook and 3 both, so 3 selects both buttons.
        if (charon.isConnected() == 1 || charon.isConnected() == 3) {
            buttonTwitter.setSelected(true);
            Log.i("extra", "Setting twitter as selected");
        }
        if (charon.isConnected() == 2 || charon.isConnected() == 3) {
            buttonFace.setSelected(true);
            Log.i("extra", "Setting face as selected");
        }

        buttonTwitter.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A linked account is unlinked at once with the spinner shown; an unlinked one
                // starts the login flow only when no other flow is pending.
                if (charon.isConnected() == 1 || charon.isConnected() == 3) {
                    showProgress();
                    charon.disconnectTwitter();
                } else {
                    if (popReady) {
                        popReady = false;
                        twitter.login();
                    }
                }
            }
        });

        buttonFace.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (charon.isConnected() == 2 || charon.isConnected() == 3) {
                    showProgress();
                    charon.disconnectFacebook();
                } else {
                    if (popReady) {
                        popReady = false;
                        // The result of the Facebook login activity reaches the helper through
                        // marshalledActivityResult.
                        face.getPermissions(true, true, true);
                    }
                }
            }
        });

        v.findViewById(R.id.profile_logout).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showProgress();
                // The spinner stays until marshalledResult sees one of its handled ids.
                charon.disconnect();
            }
        });

        buttonClose.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (isTablet()) {
                    ((MainActivity) getActivity()).closePop();
                } else {
                    finish();
                }
            }
        });

        return v;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Reports a screen view to analytics on every start, not just the first.
        getTracker().set(Fields.SCREEN_NAME, "Profile");
        getTracker().send(MapBuilder.createAppView().build());

        if (firstLoad) {
            firstLoad = false;
            showProgress();
        }
        // User info is requested again on every start so the counters stay current.
        charon.getUserInfo();
    }

    @Override
    public void marshalledActivityResult(int requestCode, int resultCode, Intent data) {
        super.marshalledActivityResult(requestCode, resultCode, data);
        // Forwards activity results to the Facebook helper, which needs them to finish its login
        // flow.
        face.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean isPopup() {
        // Marks this fragment as shown in a popup.
        return true;
    }

    private class SectionClickListener implements View.OnClickListener {

        private int index;

        public SectionClickListener(int index) {
            this.index = index;
        }

        @Override
        public void onClick(View v) {
            // A section opens only when its counter is above zero, e.g. with 3 favourites and 0
            // likes, tapping index 3 opens the list and index 0 does nothing; any index outside 0
            // to 3 also does nothing.
            boolean go = false;
            switch (index) {
                case 0:
                    if (charon.p11_like > 0) {
                        go = true;
                    }
                    break;
                case 1:
                    if (charon.p11_checkin > 0) {
                        go = true;
                    }
                    break;
                case 2:
                    if (charon.p11_remind > 0) {
                        go = true;
                    }
                    break;
                case 3:
                    if (charon.p11_fav > 0) {
                        go = true;
                    }
                    break;
            }
            if (go) {
                Fragment f = new ListFragment();

                Bundle args = new Bundle();
                // The list screen reads this index to know which kind of entries to show.
                args.putInt("index", index);
                f.setArguments(args);

                if (isTablet()) {
                    loadPop(f);
                } else {
                    loadFrag(f, false);
                }
            }
        }

    }

}
