/*
 * Checks DalraroDataManager against Robolectric's application. Anagrams and social accounts
 * survive a simulated restart, looked-up words are spellable from the letters given, and a
 * generated animation page names real assets and can be cached and cleared.
 */
package com.dalraro.app.data;

import android.app.Application;
import android.net.Uri;
import android.os.Environment;

import com.dalraro.app.data.animation.AnimationFactory;
import com.dalraro.app.data.data.Anagram;
import com.dalraro.app.data.data.AnimationConfig;
import com.dalraro.app.data.data.FacebookUser;
import com.dalraro.app.data.data.GooglePlusUser;
import com.dalraro.app.data.data.TwitterUser;
import com.dalraro.app.util.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DalraroDataManagerTest {

	private Application context = RuntimeEnvironment.getApplication();

	/**
	 * A new manager, as after a restart of the app, reads what the last one stored.
	 */
	private DalraroDataManager restart() throws Exception {
		Field instance = DalraroDataManager.class.getDeclaredField("instance");
		instance.setAccessible(true);
		// Clearing the static field by reflection makes getInstance build a new manager that
		// rereads SharedPreferences; otherwise, with the same application context, getInstance
		// would hand back the old object and its in-memory list.
		instance.set(null, null);
		return DalraroDataManager.getInstance(context);
	}

	@Test
	public void anagramsAreKeptAcrossARestart() throws Exception {
		DalraroDataManager dm = DalraroDataManager.getInstance(context);
		List<Anagram> live = dm.getAllAnagrams();
		assertEquals(0, dm.addAnagram(new Anagram("listen", "silent", new AnimationConfig(0, "sea", "mono", "ice"))));
		assertEquals(1, dm.addAnagram(new Anagram("evil", "vile", new AnimationConfig(1, "sand", "sans", "wood"))));
		dm.updateAnagram(0, new Anagram("listen", "enlist", new AnimationConfig(2, "sea", "mono", "ice")));
		// Position -1 is ignored, so once index 1 is removed only the updated enlist anagram is
		// left.
		dm.updateAnagram(-1, new Anagram("not", "kept", null));
		dm.removeAnagram(1);
		// The list fetched before the changes already shows them, which proves that getAllAnagrams
		// hands out the live list.
		assertEquals(1, live.size());

		List<Anagram> read = restart().getAllAnagrams();
		assertEquals(1, read.size());
		assertEquals("enlist", read.get(0).string2);
		assertEquals(2, read.get(0).animationConfig.animationType);
	}

	@Test
	public void socialAccountsAreSavedMadeMainAndRemoved() throws Exception {
		DalraroDataManager dm = DalraroDataManager.getInstance(context);
		TwitterUser twitter = new TwitterUser("1-token", "secret");
		twitter.accountName = twitter.displayName = twitter.picture = "alice";
		dm.saveTwitterUser(twitter);
		// Facebook and Google+ as a new link stores them, before their profiles arrive: no names yet.
		FacebookUser facebook = new FacebookUser("fb", 100);
		dm.saveSocialAccount(facebook);
		dm.saveGooglePlusUser(new GooglePlusUser());
		assertNull(dm.getMainSocialAccount());

		twitter.main = true;
		dm.saveSocialAccount(twitter);
		dm = restart();
		// The order is Facebook, Twitter, Google+ whatever order the accounts were saved in; here
		// Twitter was saved first.
		assertEquals(Arrays.asList("Facebook", "Twitter", "Google+"), Arrays.asList(dm.getAllSocialsAccounts().get(0).getSocialName(),
				dm.getAllSocialsAccounts().get(1).getSocialName(), dm.getAllSocialsAccounts().get(2).getSocialName()));
		assertEquals("alice", dm.getMainSocialAccount().accountName);
		assertEquals("fb", dm.getFacebookUser().accessToken);
		assertNull(dm.getFacebookUser().accountName);
		assertNull(dm.getGooglePlusUser().displayName);

		// Both removal routes clear the stored key, after which every getter returns null and the
		// account list is empty.
		dm.deleteSocialAccount(twitter);
		dm.removeFacebookUser();
		dm.removeGooglePlusUser();
		assertNull(dm.getTwitterUser());
		assertTrue(dm.getAllSocialsAccounts().isEmpty());
	}

	@Test
	public void availableWordsAreSpellableFromThePhrase() {
		List<String> words = DalraroDataManager.getInstance(context).getAvailableWords("Listen");
		assertTrue(words.containsAll(Arrays.asList("silent", "tin", "lens")));
		// tilt needs two t's but Listen has only one, so the count check rejects it.
		assertFalse(words.contains("tilt"));
		// Every returned word is checked by striking its letters one by one from listen; a letter
		// used twice finds none left and fails.
		for (String word : words) {
			StringBuilder letters = new StringBuilder("listen");
			for (char c : word.toCharArray()) {
				int i = letters.indexOf(String.valueOf(c));
				assertTrue(word, i != -1);
				letters.deleteCharAt(i);
			}
		}
	}

	@Test
	public void animationPageIsFilledWithExistingAssets() throws Exception {
		DalraroDataManager dm = DalraroDataManager.getInstance(context);
		Anagram anagram = new Anagram("Dormitory!", "Dirty room", new AnimationConfig(0, "night", "serif", "stone"));
		String html = AnimationFactory.getInstance().getAnimation(anagram).generateHtml(context, 320, 240);
		assertFalse(html.contains("{$"));
		for (String asset : new String[] { "tiles/stone.png", "backgrounds/night.png", "font/serif.ttf" }) {
			assertTrue(asset, html.contains("file:///android_asset/" + asset));
			assertNotNull(asset, Utils.readAsset(context, asset));
		}
		assertTrue(html.contains("@-webkit-keyframes fe0"));
		assertTrue(html.contains("color: #000000;"));
		// The share data's font_color and the page's text colour agree on black for this style.
		assertEquals("000000", Utils.generateShareData(context, anagram).get("font_color"));

		// Storage is mounted before saving, as StandIns does, so the cache file lands in
		// Robolectric's own folders.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Uri uri = dm.saveAnimationHtml(anagram, html, 320, 240);
		assertTrue(new File(uri.getPath()).exists());
		dm.clearHtmlCache();
		// clearHtmlCache empties the whole html folder, so the file saved for 320x240 is gone.
		assertFalse(new File(uri.getPath()).exists());
	}
}
