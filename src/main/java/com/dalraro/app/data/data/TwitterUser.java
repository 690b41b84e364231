package com.dalraro.app.data.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Twitter account with an access token and a secret token. toJson writes the same keys that
 * fromJson reads.
 */
public class TwitterUser extends SocialAccount {

	public final static String SOCIAL_NAME = "Twitter";

	public String secretToken;
	public String accessToken;

	/**
	 * The access token comes first and the secret second; fromJson passes them in that order.
	 */
	public TwitterUser(String accessToken, String secretToken) {
		this.secretToken = secretToken;
		this.accessToken = accessToken;
	}

	@Override
	public String toJson() {
		try {
			JSONObject json = new JSONObject();
			json.put("accessToken", accessToken);
			json.put("secretToken", secretToken);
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
	 * Returns null for null input, malformed JSON, or an absent token or main flag, which are read
	 * with getters that throw. Names or picture that toJson left out (null) come back null.
	 */
	public static TwitterUser fromJson(String json) {
		if (json == null)
			return null;
		try {
			JSONObject o = new JSONObject(json);

			TwitterUser user = new TwitterUser(o.getString("accessToken"),
					o.getString("secretToken"));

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
