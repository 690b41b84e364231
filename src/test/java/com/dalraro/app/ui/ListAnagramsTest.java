/*
 * Robolectric tests of the launcher's three tabs and of HttpHelper, run against the server from
 * StandIns.start. share posts a form to share.php through HttpHelper, always with the same
 * animation fields, so only the two phrases vary. rows turns a list's adapter into one string so
 * its order and content can be checked in a single assertion. answering replaces the server with a
 * local HttpServer by pointing http.proxyPort at it, for replies the normal server would not give.
 */
package com.dalraro.app.ui;

import android.app.Activity;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.dalraro.app.R;
import com.dalraro.app.Screens;
import com.dalraro.app.StandIns;
import com.dalraro.app.data.data.Anagram;
import com.dalraro.app.util.HttpHelper;
import com.dalraro.stubs.AnagramServerStandIn;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.apache.http.client.HttpResponseException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class ListAnagramsTest {

	private AnagramServerStandIn server;

	@Before
	public void setUp() throws Exception {
		server = StandIns.start();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Every shared anagram gets animation type 1, ice tiles, the sea background and the mono font.
	 * This is why every row string ends in "(ice)".
	 */
	private void share(String string1, String string2) throws Exception {
		Map<String, String> form = new HashMap<String, String>();
		form.put("string1", string1);
		form.put("string2", string2);
		form.put("animation_type", "1");
		form.put("tile_name", "ice");
		form.put("image_bg", "sea");
		form.put("font_name", "mono");
		HttpHelper.getInstance().httpPost("http://anagrams.example/share.php", form, null);
	}

	/**
	 * Each row becomes "string1>string2(tileType);". For example, the anagram listen/silent with
	 * ice tiles gives "listen>silent(ice);", and an empty adapter gives "".
	 */
	private String rows(ListView list) {
		String rows = "";
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			Anagram anagram = (Anagram) adapter.getItem(i);
			rows += anagram.string1 + ">" + anagram.string2 + "(" + anagram.animationConfig.tileType + ");";
		}
		return rows;
	}

	/**
	 * A server in the anagram server's place that answers every request with the given page and
	 * keeps the last request's body.
	 */
	private static HttpServer answering(final String page, final String[] body) throws Exception {
		// Port 0 lets the system choose a free port on the loopback address.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				// The request body is read fully before replying, and each request overwrites
				// body[0], so only the last body is kept.
				body[0] = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
				byte[] data = page.getBytes("UTF-8");
				// The length is given up front because the whole reply is already in memory.
				exchange.sendResponseHeaders(200, data.length);
				exchange.getResponseBody().write(data);
				exchange.close();
			}
		});
		server.start();
		// From here on, the app's HTTP calls reach this server, since they go through the proxy
		// port.
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		return server;
	}

	@Test
	public void launcherShowsThreeTabsWithPopularSelectedAndKeepsThemWhenRecreated() throws Exception {
		ActivityController<Activity> controller = Screens.launch();
		SherlockFragmentActivity activity = (SherlockFragmentActivity) controller.get();
		assertTrue(activity instanceof ListAnagramsActivity);
		assertEquals(3, activity.getSupportActionBar().getTabCount());
		// The launcher opens on tab 1, and that tab has no rows while nothing is shared.
		assertEquals(1, activity.getSupportActionBar().getSelectedNavigationIndex());
		ListView list = Screens.loadedList(activity);
		assertEquals(0, list.getAdapter().getCount());
		assertEquals("No Anagrams found", ((TextView) list.getEmptyView()).getText().toString());

		// Recreated, as on a rotation: the tabs are back with the one picked last.
		activity.getSupportActionBar().selectTab(activity.getSupportActionBar().getTabAt(0));
		// recreate() returns a new activity, so it is read back from the controller. The
		// assertions check that tab 0, picked before recreating, is still selected.
		activity = (SherlockFragmentActivity) controller.recreate().get();
		assertEquals(3, activity.getSupportActionBar().getTabCount());
		assertEquals(0, activity.getSupportActionBar().getSelectedNavigationIndex());
	}

	@Test
	public void popularAndMostCommentedListSharedAnagramsNewestFirstAndRefresh() throws Exception {
		// Two anagrams are shared in this order, and the list shows the newest first.
		share("dormitory", "dirty room");
		share("listen", "silent");
		SherlockFragmentActivity activity = (SherlockFragmentActivity) Screens.launch().get();
		ListView list = Screens.loadedList(activity);
		assertEquals("listen>silent(ice);dormitory>dirty room(ice);", rows(list));

		share("the eyes", "they see");
		// The refresh runs in the background, so the wait lasts until the list holds the third
		// anagram shared after launch.
		Screens.pickMenuItem(activity, R.id.refresh);
		final ListView refreshed = list;
		Screens.waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return refreshed.getAdapter().getCount() == 3;
			}
		});
		assertEquals("the eyes>they see(ice);listen>silent(ice);dormitory>dirty room(ice);", rows(list));

		// Tab 2 shows the same three anagrams in the same order.
		activity.getSupportActionBar().selectTab(activity.getSupportActionBar().getTabAt(2));
		assertEquals("the eyes>they see(ice);listen>silent(ice);dormitory>dirty room(ice);", rows(Screens.loadedList(activity)));
	}

	@Test
	public void failedFetchOrAPageThatIsNoListShowsItsMessageAsEmptyText() throws Exception {
		// The same closed-port setup as in the detail tests: the fetch is refused, and the error
		// text becomes the list's empty text.
		ServerSocket closed = new ServerSocket(0);
		System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
		closed.close();
		ListView list = Screens.loadedList(Screens.launch().get());
		assertEquals(0, list.getAdapter().getCount());
		assertTrue(((TextView) list.getEmptyView()).getText().toString().contains("refused"));

		// An HTML reply cannot be read as a JSON array, so the JSON parser's "Expected
		// BEGIN_ARRAY" message is shown instead of rows.
		HttpServer page = answering("<html>Server error</html>", new String[1]);
		list = Screens.loadedList(Screens.launch().get());
		assertEquals(0, list.getAdapter().getCount());
		assertTrue(((TextView) list.getEmptyView()).getText().toString().contains("Expected BEGIN_ARRAY"));
		page.stop(0);
	}

	@Test
	public void httpHelperReportsBadCodesEncodesFieldsAndPostsJsonAsItIs() throws Exception {
		// A 404 surfaces as HttpResponseException carrying the status code, with a message that
		// starts with the code.
		try {
			HttpHelper.getInstance().httpGet("http://anagrams.example/missing.php");
			fail();
		} catch (HttpResponseException e) {
			assertEquals(404, e.getStatusCode());
			assertTrue(e.getMessage().startsWith("Bad response code 404"));
		}
		share("a & b = c?", "c ? b & a =");
		assertTrue(HttpHelper.getInstance().httpGet("http://anagrams.example/most_popular.php?type=0")
				.contains("\"string1\":\"a \\u0026 b \\u003d c?\""));

		String[] body = new String[1];
		HttpServer page = answering("ok", body);
		// httpPostJson must send the JSON text byte for byte as the body and return the reply
		// text.
		assertEquals("ok", HttpHelper.getInstance().httpPostJson("http://anagrams.example/share.php", "{\"a\":\"b c\"}"));
		assertEquals("{\"a\":\"b c\"}", body[0]);
		page.stop(0);
	}
}
