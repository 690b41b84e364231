package com.dalraro.app.data.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Facebook account with a token and expiry. toJson writes the same keys that fromJson reads.
 */
public class FacebookUser extends SocialAccount {

	public static final String SOCIAL_NAME = "Facebook";

	public String accessToken;
	public long accessExpiresIn;

	public FacebookUser(String accessToken, long accessExpiresIn) {

		this.accessToken = accessToken;
		this.accessExpiresIn = accessExpiresIn;
	}

	@Override
	public String toJson() {
		try {
			JSONObject json = new JSONObject();
			json.put("accessToken", accessToken);
			json.put("accessExpiresIn", accessExpiresIn);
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
	 * Returns null for null input, malformed JSON, or an absent expiry or main flag, which are read
	 * with getters that throw. A token, names or picture that toJson left out (null) come back null.
	 */
	public static FacebookUser fromJson(String json) {
		if (json == null)
			return null;
		try {
			JSONObject o = new JSONObject(json);

			FacebookUser user = new FacebookUser(o.optString("accessToken", null),
					o.getLong("accessExpiresIn"));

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
