package com.dalraro.app.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.util.Log;

import com.dalraro.app.R;
import com.dalraro.app.data.cache.DalraroCache;
import com.dalraro.app.data.data.Anagram;
import com.dalraro.app.data.data.FacebookUser;
import com.dalraro.app.data.data.GooglePlusUser;
import com.dalraro.app.data.data.SocialAccount;
import com.dalraro.app.data.data.TwitterUser;
import com.dalraro.app.util.Utils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The app's data: anagrams and social accounts kept in SharedPreferences as JSON, the style assets
 * named by the animation arrays, the word list and the generated animation pages.
 */
public class DalraroDataManager {

	private static final String PREFERENCES = "dalraro";
	private static final String ANAGRAMS = "anagrams";
	private static final String HTML_FOLDER = "html";

	private static DalraroDataManager instance;

	private Context context;
	private SharedPreferences preferences;
	private DalraroCache cache;
	private List<Anagram> anagrams;

	private DalraroDataManager(Context context) {
		this.context = context;
		preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		cache = new DalraroCache(context);
		anagrams = new Gson().fromJson(preferences.getString(ANAGRAMS, "[]"), new TypeToken<List<Anagram>>() {}.getType());
	}

	/**
	 * One instance for the application context, made anew only when that context is another one.
	 */
	public static synchronized DalraroDataManager getInstance(Context context) {
		if (instance == null || instance.context != context.getApplicationContext()) {
			instance = new DalraroDataManager(context.getApplicationContext());
		}
		return instance;
	}

	//region Anagrams
	/**
	 * The live list: changes made through this manager show in it.
	 */
	public List<Anagram> getAllAnagrams() {
		return anagrams;
	}

	public synchronized int addAnagram(Anagram anagram) {
		anagrams.add(anagram);
		saveAnagrams();
		return anagrams.size() - 1;
	}

	/**
	 * Position -1 stands for an anagram that is not stored here, and changes nothing.
	 */
	public synchronized void updateAnagram(int position, Anagram anagram) {
		if (position != -1) {
			anagrams.set(position, anagram);
			saveAnagrams();
		}
	}

	public synchronized void removeAnagram(int position) {
		anagrams.remove(position);
		saveAnagrams();
	}

	private void saveAnagrams() {
		preferences.edit().putString(ANAGRAMS, new Gson().toJson(anagrams)).commit();
	}
	//endregion

	//region Social accounts
	public FacebookUser getFacebookUser() {
		return FacebookUser.fromJson(preferences.getString(FacebookUser.SOCIAL_NAME, null));
	}

	public void saveFacebookUser(FacebookUser user) {
		saveSocialAccount(user);
	}

	public void removeFacebookUser() {
		preferences.edit().remove(FacebookUser.SOCIAL_NAME).commit();
	}

	public TwitterUser getTwitterUser() {
		return TwitterUser.fromJson(preferences.getString(TwitterUser.SOCIAL_NAME, null));
	}

	public void saveTwitterUser(TwitterUser user) {
		saveSocialAccount(user);
	}

	public void removeTwitterUser() {
		preferences.edit().remove(TwitterUser.SOCIAL_NAME).commit();
	}

	public GooglePlusUser getGooglePlusUser() {
		return GooglePlusUser.fromJson(preferences.getString(GooglePlusUser.SOCIAL_NAME, null));
	}

	public void saveGooglePlusUser(GooglePlusUser user) {
		saveSocialAccount(user);
	}

	public void removeGooglePlusUser() {
		preferences.edit().remove(GooglePlusUser.SOCIAL_NAME).commit();
	}

	/**
	 * The linked accounts, always in the order Facebook, Twitter, Google+.
	 */
	public List<SocialAccount> getAllSocialsAccounts() {
		List<SocialAccount> ret = new ArrayList<SocialAccount>();
		for (SocialAccount account : Arrays.asList(getFacebookUser(), getTwitterUser(), getGooglePlusUser())) {
			if (account != null) {
				ret.add(account);
			}
		}
		return ret;
	}

	/**
	 * Each account is stored under its social name.
	 */
	public void saveSocialAccount(SocialAccount account) {
		preferences.edit().putString(account.getSocialName(), account.toJson()).commit();
	}

	public void deleteSocialAccount(SocialAccount account) {
		preferences.edit().remove(account.getSocialName()).commit();
	}

	public SocialAccount getMainSocialAccount() {
		for (SocialAccount account : getAllSocialsAccounts()) {
			if (account.main) {
				return account;
			}
		}
		return null;
	}
	//endregion

	//region Style assets
	public Bitmap getAnagramTiles(String name) {
		return readBitmap("tiles/" + name + ".png");
	}

	public Bitmap getAnagramBackground(String name) {
		return readBitmap("backgrounds/" + name + ".png");
	}

	public Bitmap getAnagramTilesIcon(String name) {
		return getAnagramTiles(name);
	}

	public Bitmap getAnagramBackgroundIcon(String name) {
		return getAnagramBackground(name);
	}

	public Uri getAnagramTilesUri(String name) {
		return Uri.parse("file:///android_asset/tiles/" + name + ".png");
	}

	public Uri getAnagramBackgroundUri(String name) {
		return Uri.parse("file:///android_asset/backgrounds/" + name + ".png");
	}

	public Typeface getAnagramTypeface(String name) {
		return Typeface.createFromAsset(context.getAssets(), "font/" + name + ".ttf");
	}

	/**
	 * The colour that animation_text_colors gives at the tile's place in animation_tiles; black for
	 * a name that is not there.
	 */
	public int getAnagramTextColor(String tileName) {
		int index = Arrays.asList(context.getResources().getStringArray(R.array.animation_tiles)).indexOf(tileName);
		if (index == -1) {
			return Color.BLACK;
		}
		TypedArray colors = context.getResources().obtainTypedArray(R.array.animation_text_colors);
		int color = colors.getColor(index, Color.BLACK);
		colors.recycle();
		return color;
	}

	private Bitmap readBitmap(String path) {
		byte[] data = Utils.readAsset(context, path);
		return data != null ? BitmapFactory.decodeByteArray(data, 0, data.length) : null;
	}
	//endregion

	//region Animation pages
	/**
	 * One file for each anagram, as its style stands, and size.
	 */
	public Uri saveAnimationHtml(Anagram anagram, String html, int width, int height) {
		String key = String.format("%08x_%dx%d.html", new Gson().toJson(anagram).hashCode(), width, height);
		try {
			return cache.updateData(HTML_FOLDER, key, html.getBytes("UTF-8"));
		} catch (IOException e) {
			Log.e("Dalraro", e.getLocalizedMessage(), e);
			return null;
		}
	}

	public void clearHtmlCache() {
		cache.clearFolder(HTML_FOLDER);
	}
	//endregion

	/**
	 * The words of assets/words.txt that the given letters can spell, each letter used at most as
	 * often as it occurs, case ignored.
	 */
	public List<String> getAvailableWords(String letters) {
		List<String> ret = new ArrayList<String>();
		int[] available = countLetters(letters);
		byte[] data = Utils.readAsset(context, "words.txt");
		if (data == null) {
			return ret;
		}
		for (String word : new String(data).split("\n")) {
			int[] needed = countLetters(word);
			boolean spellable = word.length() > 0;
			for (int i = 0; i < needed.length && spellable; i++) {
				spellable = needed[i] <= available[i];
			}
			if (spellable) {
				ret.add(word);
			}
		}
		return ret;
	}

	private int[] countLetters(String s) {
		int[] counts = new int[128];
		for (char c : s.toLowerCase().toCharArray()) {
			if (c < counts.length) {
				counts[c]++;
			}
		}
		return counts;
	}
}
