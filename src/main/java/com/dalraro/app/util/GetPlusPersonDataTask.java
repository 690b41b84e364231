package com.dalraro.app.util;

import android.app.Activity;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.dalraro.app.ui.fragment.SocialSettingsFragment;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the signed-in person's Google+ profile (displayName and id) with a token for the
 * account. A failure gives null; an auth failure the user can recover from goes to
 * onUserRecoverAuthException first.
 */
public class GetPlusPersonDataTask extends AsyncTask<Void, Void, JSONObject> {

	private static final String PEOPLE_ME_URL = "https://www.googleapis.com/plus/v1/people/me";

	private Activity activity;
	private String accountName;

	public GetPlusPersonDataTask(Activity activity, String accountName) {
		this.activity = activity;
		this.accountName = accountName;
	}

	@Override
	protected JSONObject doInBackground(Void... params) {
		try {
			String token = GoogleAuthUtil.getToken(activity, accountName, SocialSettingsFragment.SCOPE_STRING);
			return new JSONObject(HttpHelper.getInstance().httpGet(PEOPLE_ME_URL + "?access_token=" + Uri.encode(token)));
		} catch (UserRecoverableAuthException e) {
			onUserRecoverAuthException(e);
		} catch (IOException e) {
			Log.e("Dalraro", e.getLocalizedMessage(), e);
		} catch (JSONException e) {
			Log.e("Dalraro", e.getLocalizedMessage(), e);
		}
		return null;
	}

	protected void onUserRecoverAuthException(UserRecoverableAuthException userRecoverableException) {
	}
}
