/*
 * Shows a login popup with Facebook and Twitter buttons, behind a terms and privacy panel whose
 * two switches must both be on before a login starts from it. onCreate wires the social helpers'
 * callbacks, which pass the tokens, user id and email they gather to the shared Charon instance.
 * onCreateView binds the views, dims the button of any network Charon already reports as
 * connected, and reopens the panel if it was open. The popReady flag is cleared when a login
 * starts and set again by the callbacks, and the main buttons ignore taps while it is false.
 * Facebook activity results must come in through marshalledActivityResult for the Facebook flow to
 * go on.
 */
package com.torritro.torritro.fragments;

import android.app.Dialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.model.GraphUser;
import com.torritro.torritro.Charon;
import com.torritro.torritro.R;
import com.torritro.torritro.activities.MainActivity;
import com.torritro.torritro.social.FacebookShare;
import com.torritro.torritro.social.TwitterShare;

public class LoginFragment extends KronosFragment {

	private TwitterShare twitter;
	private FacebookShare face;

	private Button buttonFace;
	private Button buttonTwitter;

	private View shellPrivacy;
	private TextView privacyTextTitle,privacyTextTos,privacyTextPrivacy;
	private Button privacyReadTos,privacyReadPrivacy,privacyAccept,privacyReject;
	private Switch switchTos,switchPrivacy;

	/**
	 * Holds the latest token from either the read or the write permission callback; onGetUserData
	 * sends it, so a permission callback must have run first.
	 */
	private String fb_token = "";

	/**
	 * -1 means the panel is hidden; otherwise it holds the openPrivacyScreen argument (0 Twitter,
	 * 1 Facebook), so onCreateView can reopen the same panel when the view is rebuilt.
	 */
	private int privacyVisible = -1;
	private boolean popReady = true;

	/**
	 * While false, each login button opens the terms panel instead of starting a login.
	 */
	private boolean termsAccepted = false;

	private Charon charon;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The context is set here so that the connect calls made later from the callbacks below
		// have an activity to work with.
		charon = Charon.getInstance();
		charon.setContext(getActivity());



		face = new FacebookShare(getActivity());
		face.setOnProcessCompleteListener(new FacebookShare.OnProcessCompleteListener() {
			@Override
			public void onGetReadPermissions(String token) {
				fb_token = token;
			}
			@Override
			public void onGetUserData(GraphUser user) {
				showProgress();
				// Shows progress before the network call, and sends the token stored by the
				// earlier permission callback with the user's id and email.
				charon.connectFacebook(fb_token, user.getId(), user.getProperty("email").toString());
				popReady = true;
			}
			@Override
			public void onGetWritePermissions(String token) {
				fb_token = token;
			}

			@Override
			public void onError(int step) {

			}
		});
		twitter = new TwitterShare(getActivity());
		twitter.setDialogListener(new TwitterShare.dialogListener() {
			@Override
			public void onError(String e) {
                popReady = true;
				Toast.makeText(getActivity(), R.string.twitter_LoginFail, Toast.LENGTH_SHORT).show();
			}
			@Override
			public void onComplete(String value) {
				// If Charon holds no email yet, a dialog asks for one before connecting; otherwise
				// the stored email is sent at once.
				if(charon.p100_email.equals("")) {
					//if no email was acquired ask for it
					final Dialog dialog = new Dialog(getActivity());
					dialog.setTitle(R.string.login_access_email);
					dialog.setContentView(R.layout.dialog_enter_mail);
					dialog.findViewById(R.id.dialog_pos).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if(Patterns.EMAIL_ADDRESS.matcher(((EditText)dialog.findViewById(R.id.dialog_edit)).getText()).matches()){
								popReady = true;
								showProgress();
								charon.connectTwitter(twitter.token.getToken(), twitter.token.getTokenSecret(), twitter.token.getUserId(),
										((EditText)dialog.findViewById(R.id.dialog_edit)).getText().toString());
								dialog.dismiss();
							}else {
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
					// Also covers a back press or an outside tap, which close the dialog without
					// either button, so taps on the login buttons are accepted again.
					dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
                            popReady = true;
						}
					});
					dialog.setCancelable(true);
					dialog.setCanceledOnTouchOutside(true);
					dialog.show();
				}else{
					popReady = true;
					showProgress();
					charon.connectTwitter(twitter.token.getToken(), twitter.token.getTokenSecret(), twitter.token.getUserId(),
							charon.p100_email);
				}
			}
		});
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View v = inflater.inflate(R.layout.fragment_login, container, false);

		buttonFace = (Button)v.findViewById(R.id.login_face);
		buttonTwitter = (Button)v.findViewById(R.id.login_twitter);

		shellPrivacy = v.findViewById(R.id.login_container_privacy);
		privacyTextTitle = (TextView)v.findViewById(R.id.login_privacy_title);
		privacyTextTos = (TextView)v.findViewById(R.id.login_privacy_text_tos);
		privacyTextPrivacy = (TextView)v.findViewById(R.id.login_privacy_text_privacy);
		privacyReadTos = (Button)v.findViewById(R.id.login_privacy_tos_link);
		privacyReadPrivacy = (Button)v.findViewById(R.id.login_privacy_tos_privacy);
		privacyAccept = (Button)v.findViewById(R.id.login_privacy_accept);
		privacyReject = (Button)v.findViewById(R.id.login_privacy_reject);
		switchTos = (Switch)v.findViewById(R.id.login_privacy_tos);
		switchPrivacy = (Switch)v.findViewById(R.id.login_privacy_privacy);

		buttonFace.setTypeface(tGothic);
		buttonTwitter.setTypeface(tGothic);
		((TextView)v.findViewById(R.id.login_title)).setTypeface(tGothic);
		((TextView)v.findViewById(R.id.login_blurb)).setTypeface(tGothic);

		privacyTextTitle.setTypeface(tGothic);
		privacyReadTos.setTypeface(tGothic);
		privacyReadPrivacy.setTypeface(tGothic);
		privacyAccept.setTypeface(tGothic);
		privacyReject.setTypeface(tGothic);
		privacyTextTos.setTypeface(tUtopia);
		privacyTextPrivacy.setTypeface(tUtopia);

		privacyReject.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closePrivacyScreen();
			}
		});
		privacyReadTos.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Fragment f = new WebFragment();
				Bundle args = new Bundle();
				args.putString("webTarget", "http://www.fashionchannel.example/mobile/legal/tos.html");
				f.setArguments(args);
				loadPop(f);
			}
		});
		privacyReadPrivacy.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Fragment f = new WebFragment();
				Bundle args = new Bundle();
				args.putString("webTarget", "http://www.fashionchannel.example/mobile/legal/privacy.html");
				f.setArguments(args);
				loadPop(f);
			}
		});

		Spannable title = new SpannableString(getResources().getString(R.string.login_title));
		// Colours the title's characters from index 9 up to but not including 23; setSpan throws
		// if the string is shorter than 23 characters.
		title.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.effe_red)), 9, 23, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		((TextView)v.findViewById(R.id.login_title)).setText(title);

		v.findViewById(R.id.login_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((MainActivity)getActivity()).closePop();
			}
		});

		// connection state: 1 = Twitter, 2 = Facebook, 3 = both
		if(charon.isConnected()!= 2 && charon.isConnected()!= 3) {
			// The button gets a listener only when Facebook is not connected (state neither 2 nor
			// 3); otherwise it is dimmed and taps do nothing.
			buttonFace.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(popReady) {
						if(!termsAccepted){
							openPrivacyScreen(1);
						}else {
							popReady = false;
							face.getPermissions(true, true, true);
						}
					}
				}
			});
		}else{
			buttonFace.setAlpha(0.6f);
		}
		// Same rule for Twitter: a listener is set only when the state is neither 1 nor 3.
		if(charon.isConnected()!= 1 && charon.isConnected()!= 3) {
			buttonTwitter.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(popReady) {
						if(!termsAccepted){
							openPrivacyScreen(0);
						}else {
							popReady = false;
							twitter.login();
						}
					}
				}
			});
		}else{
			buttonTwitter.setAlpha(0.6f);
		}

		// Reopens the panel for the same network if it was open when the previous view was torn
		// down.
		if(privacyVisible != -1){
			openPrivacyScreen(privacyVisible);
		}




		return v;
	}

	@Override
	public void marshalledActivityResult(int requestCode, int resultCode, Intent data) {
		super.marshalledActivityResult(requestCode,resultCode,data);

		// Passes every result on to the Facebook helper, which needs it to finish the login that
		// started another activity.
		face.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean isPopup() {
		return true;
	}

	/**
	 * social 0 sets the Accept button to start Twitter; any other value sets it to start Facebook.
	 * Both switches are reset on each opening, so the user must turn them on again each time, and
	 * the earlier Accept listener is replaced.
	 */
	private void openPrivacyScreen(final int social){

		shellPrivacy.setVisibility(View.VISIBLE);
		switchTos.setChecked(false);
		switchPrivacy.setChecked(false);

		if(social == 0){
			privacyAccept.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The Twitter path also needs popReady, so a second tap while the login is
					// running does nothing.
					if(privacyCheck()&&popReady) {
						popReady = false;
						twitter.login();
					}
				}
			});
		}else{
			privacyAccept.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(privacyCheck()) {
						popReady = false;
						face.getPermissions(true, true, true);
					}
				}
			});
		}

		privacyVisible = social;
	}
	/**
	 * Returns true only when both switches are on; otherwise it shows a toast and returns false.
	 */
	private boolean privacyCheck(){
		boolean accepted;
		if(!switchTos.isChecked()||!switchPrivacy.isChecked()){
			accepted = false;
			Toast.makeText(getActivity(),R.string.login_error_checked,Toast.LENGTH_SHORT).show();
		}else{
			accepted = true;
		}
		return accepted;
	}
	private void closePrivacyScreen(){
		// INVISIBLE hides the panel but keeps its space in the layout.
		shellPrivacy.setVisibility(View.INVISIBLE);
		privacyVisible = -1;
	}
	@Override
	public boolean onBackPressed(){
		if(shellPrivacy.getVisibility() == View.VISIBLE){
			closePrivacyScreen();
			return true;
		}else {
			return super.onBackPressed();
		}
	}


}
