package com.dalraro.app.data.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Google+ account with only the shared fields. No token is stored.
 */
public class GooglePlusUser extends SocialAccount {

	public static final String SOCIAL_NAME = "Google+";

	@Override
	public String toJson() {
		try {
			JSONObject json = new JSONObject();
			json.put("accountName", accountName);
			json.put("displayName", displayName);
			json.put("picture", picture);
			json.put("main", main);

			return json.toString();
		} catch (JSONException e) {
			return null;
		}
	}

	@Override
	public String getSocialName() {
		return SOCIAL_NAME;
	}

	/**
	 * Returns null for null input, malformed JSON, or an absent main flag, which is read with a
	 * getter that throws. Names or picture that toJson left out (null) come back null.
	 */
	public static GooglePlusUser fromJson(String json) {
		if (json == null)
			return null;
		try {
			JSONObject o = new JSONObject(json);
			GooglePlusUser user = new GooglePlusUser();

			user.accountName = o.optString("accountName", null);
			user.displayName = o.optString("displayName", null);
			user.picture = o.optString("picture", null);
			user.main = o.getBoolean("main");

			return user;

		} catch (JSONException e) {
			return null;
		}
	}

}
