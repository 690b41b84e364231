package com.dalraro.app;

import android.os.Environment;

import com.dalraro.stubs.AnagramServerStandIn;
import com.dalraro.stubs.TwitterApiStandIn;

import java.io.IOException;
import java.util.Map;

import org.robolectric.shadows.ShadowEnvironment;

/**
 * Starts the stand-ins of stubs/servers on 127.0.0.1 and points the app at them through settings:
 * twitter4j's system properties (once, before twitter4j reads them) and the HTTP proxy. The
 * external storage is mounted, so that the app's cache stays in Robolectric's own folders.
 */
public class StandIns {

	public static TwitterApiStandIn twitter;

	public static synchronized AnagramServerStandIn start() throws IOException {
		if (twitter == null) {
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
