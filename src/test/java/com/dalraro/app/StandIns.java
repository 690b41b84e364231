package com.dalraro.app;

import android.os.Environment;

import com.dalraro.stubs.AnagramServerStandIn;
import com.dalraro.stubs.GoogleFacebookStandIn;
import com.dalraro.stubs.TwitterApiStandIn;

import java.io.File;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.robolectric.shadows.ShadowEnvironment;

/**
 * Starts the stand-ins of stubs/servers on 127.0.0.1 and points the app at them through settings:
 * twitter4j's system properties (once, before twitter4j reads them), the HTTP proxy and the HTTPS
 * proxy, whose certificate HttpsURLConnection is made to trust. The external storage is mounted,
 * so that the app's cache stays in Robolectric's own folders.
 */
public class StandIns {

	public static TwitterApiStandIn twitter;
	public static GoogleFacebookStandIn googleFacebook;

	public static synchronized AnagramServerStandIn start() throws Exception {
		if (twitter == null) {
			googleFacebook = new GoogleFacebookStandIn(new File("target"));
			googleFacebook.start();
			System.setProperty("https.proxyHost", "127.0.0.1");
			System.setProperty("https.proxyPort", String.valueOf(googleFacebook.getPort()));
			HttpsURLConnection.setDefaultSSLSocketFactory(googleFacebook.getSocketFactory());
			twitter = new TwitterApiStandIn();
			twitter.start();
			for (Map.Entry<String, String> url : twitter.urls().entrySet()) {
				System.setProperty(url.getKey(), url.getValue());
			}
		}
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		AnagramServerStandIn anagrams = new AnagramServerStandIn();
		anagrams.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(anagrams.getPort()));
		return anagrams;
	}
}
