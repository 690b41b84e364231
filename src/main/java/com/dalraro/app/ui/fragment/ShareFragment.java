/*
 * Turns the social settings screen into a share screen: tapping a network's button shares the
 * ShareParams message and link there when that network's user is set, and otherwise leaves the
 * click to the superclass. Facebook goes through a feed dialog, Twitter through a status update on
 * a background thread, and Google+ through a plain-text share intent. setShareParams must be
 * called before a share button is tapped, as the share methods read shareParams without a null
 * check.
 */
package com.dalraro.app.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ShareCompat;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.dalraro.app.R;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

import twitter4j.TwitterException;

public class ShareFragment extends SocialSettingsFragment {

    /**
     * Supplier of the text to share; both values are read again at every share.
     */
    public static interface ShareParams {
        public String getMessage();
        public String getLink();
    }
    
    private ShareParams shareParams = null;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	// This fragment adds no options menu of its own.
    	setHasOptionsMenu(false);
    }
    
    @Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		((TextView) view.findViewById(R.id.header)).setText(R.string.socials_hint);
	}
    
    @Override
    public void onClick(View v) {
    	// facebookUser, twitterUser and googlePlusUser come from the superclass; a null user means
    	// the click falls through to its handling.
    	switch (v.getId()) {
    	case R.id.facebook:
    		if (facebookUser != null) {
    			shareFacebook();
    		} else {
    			super.onClick(v);
    		}
    		break;
    	case R.id.twitter:
    		if (twitterUser != null) {
    			shareTwitter();
    		} else {
    			super.onClick(v);
    		}
    		break;
    	case R.id.google_plus:
    		if (googlePlusUser != null) {
    			shareGooglePlus();
    		} else {
    			super.onClick(v);
    		}
    		break;
    	default:
    		super.onClick(v);
    		break;
    	}
	}
    
    /**
     * Builds the parameter Bundle for the "stream.publish" dialog: the message is trimmed, the
     * link goes as given.
     */
    private void shareFacebook() {
        Bundle params = new Bundle();
        params.putString("description", shareParams.getMessage().trim());
        params.putString("link", shareParams.getLink());
        params.putString("linkName", "Anagram");
        params.putString("actions", "[{\"name\":\"Anigram\",\"link\":\"http://app.example/\"}]");
        
        // Only errors are reported, as toasts; completion and cancel need no action here.
        fb.dialog(getActivity(), "stream.publish", params, new Facebook.DialogListener() {
            
            @Override
            public void onFacebookError(FacebookError e) {
                showMessage("FacebookError: " + e.getLocalizedMessage());
            }
            
            @Override
            public void onError(DialogError e) {
                showMessage("DialogError: " + e.getLocalizedMessage());
            }
            
            @Override
            public void onComplete(Bundle values) {
            }
            
            @Override
            public void onCancel() {
            }
        });
    }

    private void shareTwitter() {
        // Message and link are joined with a space before the 140-character check. A 130-character
        // message with a 20-character link gives 151 characters and is rejected before any network
        // call.
        final String text = (shareParams.getMessage() + " " + shareParams.getLink()).trim();
        if (text.length() > 140) {
            showMessage("Text is too long");
            return;
        }
        
        // Sets bit 8 in the superclass progress mask, then showProgress() redraws from the mask.
        showProgress |= 8;
        showProgress();
        new Thread(new Runnable() {
             
             @Override
             public void run() {
                  String message;
                  try {
                      // Blocking network call, kept off the UI thread by this worker thread.
                      tw.updateStatus(text);
                      message = "Tweet posted";
                  } catch (TwitterException e) {
                	  Log.e("Dalraro", e.getLocalizedMessage(), e);
                      message = "error: " + e.getLocalizedMessage();
                  }
                 
                 // Copied into a final local so the UI-thread runnable can read it.
                 final String resultMessage = message;
                 // The screen may have been left before the answer; then there is nothing to update.
                 final Activity activity = getActivity();
                 if (activity == null) {
                     return;
                 }
                 activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // 23 is binary 10111: this clears bit 8 and every bit from 32 up, and keeps
                        // 1, 2, 4 and 16. The mask is only changed on the UI thread, as it is set.
                        showProgress &= 23;
                        showMessage(resultMessage);
                        showProgress();
                    }
                 });
             }
        }).start();
    }
    
    private void shareGooglePlus() {
    	// Logs the current time in milliseconds at debug level.
    	Log.d("Dalraro", System.currentTimeMillis() + "ms");
        // Google+ gets the message and link on separate lines.
        String text = (shareParams.getMessage() + "\n" + shareParams.getLink()).trim();
        // ShareCompat builds a send intent with text/plain; setPackage limits it to that one app.
        Intent shareIntent = ShareCompat.IntentBuilder.from(getActivity())
                .setType("text/plain")
                .setText(text)
                .getIntent()
                .setPackage("com.google.android.apps.plus");
        startActivity(shareIntent);
    }
    
    private void showMessage(String msg) {
    	// Short toast on the fragment's current activity.
    	Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
    }

	public void setShareParams(ShareParams shareParams) {
		this.shareParams = shareParams;
	}
}
