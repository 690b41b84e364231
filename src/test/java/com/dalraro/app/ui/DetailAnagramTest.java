/*
 * Robolectric tests of the anagram detail screen reached from the list's first tab, plus deleting
 * a row from that list. setUp starts the server from StandIns.start, launches the list, stores two
 * anagrams through DalraroDataManager and selects tab 0 so the list shows them. openDetail taps a
 * row, builds DetailAnagramActivity from the intent the list started and waits for its WebView to
 * load a page. waitForPage is called again after each change, with the last URL, to detect the
 * next reload. read opens that page file from disk so its HTML can be checked.
 */
package com.dalraro.app.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.dalraro.app.R;
import com.dalraro.app.Screens;
import com.dalraro.app.StandIns;
import com.dalraro.app.data.DalraroDataManager;
import com.dalraro.app.data.data.Anagram;
import com.dalraro.app.data.data.AnimationConfig;
import com.dalraro.app.ui.fragment.PostDetailsFragment;
import com.dalraro.stubs.AnagramServerStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DetailAnagramTest {

	/**
	 * Started before each test and stopped after it, so every test gets a fresh server.
	 */
	private AnagramServerStandIn server;
	/**
	 * Kept so the first test can destroy the list screen and check what that cleans up.
	 */
	private ActivityController<Activity> listController;
	private SherlockFragmentActivity list;
	private DalraroDataManager data;

	@Before
	public void setUp() throws Exception {
		server = StandIns.start();
		listController = Screens.launch();
		list = (SherlockFragmentActivity) listController.get();
		// The tests read stored anagrams back through this manager to see what the screens saved.
		data = DalraroDataManager.getInstance(list);
		// Insertion order matters: "evil" sits at position 0 and "listen" at position 1, and the
		// tests address rows by these positions. The AnimationConfig arguments are animationType,
		// backgroundType, fontName and tileType, as the stored JSON in the delete test shows.
		data.addAnagram(new Anagram("evil", "vile", new AnimationConfig(0, "sea", "mono", "ice")));
		data.addAnagram(new Anagram("listen", "silent", new AnimationConfig(1, "sand", "sans", "wood")));
		// The launcher starts on tab 1, so tab 0 is picked to show the kept anagrams. Idling the
		// main looper then runs the work that selection posted before any test reads the list.
		list.getSupportActionBar().selectTab(list.getSupportActionBar().getTabAt(0));
		ShadowLooper.idleMainLooper();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * A tap on the row opens the detail screen; the page made for the anagram is waited for.
	 */
	private ActivityController<DetailAnagramActivity> openDetail(int position) throws Exception {
		// Both the position and the id are set to the row index, and no row view is passed.
		Screens.loadedList(list).performItemClick(null, position, position);
		// getNextStartedActivity removes the intent from the queue, so each tap yields exactly one
		// detail screen here.
		Intent intent = shadowOf(list).getNextStartedActivity();
		// setup() drives the activity through creation to resumed, so its fragment and WebView
		// exist before waitForPage looks for them.
		ActivityController<DetailAnagramActivity> detail = org.robolectric.Robolectric.buildActivity(DetailAnagramActivity.class, intent).setup();
		// With no previous URL, any loaded page ends the wait.
		waitForPage(detail.get(), null);
		return detail;
	}

	private String waitForPage(Activity detail, final String previous) throws Exception {
		// The WebView is found by position: the first child of animation_container is the
		// fragment's root, and the WebView is the first child of that root's first child. A change
		// to that layout breaks this lookup.
		ViewGroup fragment = (ViewGroup) ((ViewGroup) detail.findViewById(R.id.animation_container)).getChildAt(0);
		final WebView web = (WebView) ((ViewGroup) fragment.getChildAt(0)).getChildAt(0);
		Screens.waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				String url = shadowOf(web).getLastLoadedUrl();
				// The wait ends only on a URL that differs from previous, so reloading the same
				// URL would not be seen and the wait would run out.
				return url != null && !url.equals(previous);
			}
		});
		// Each page, including every reload, must come with JavaScript turned on.
		assertTrue(web.getSettings().getJavaScriptEnabled());
		return shadowOf(web).getLastLoadedUrl();
	}

	private static String read(String url) throws Exception {
		// The URL must be a file URL: only its path is kept, and the bytes are read as UTF-8.
		return new String(Files.readAllBytes(new File(android.net.Uri.parse(url).getPath()).toPath()), "UTF-8");
	}

	@Test
	public void yoursTabListsKeptAnagramsAndATapShowsTheAnimation() throws Exception {
		ListView rows = Screens.loadedList(list);
		// Both anagrams stored in setUp are listed.
		assertEquals(2, rows.getAdapter().getCount());
		View row = rows.getAdapter().getView(1, null, rows);
		assertEquals("listen", ((TextView) row.findViewById(R.id.text)).getText().toString());
		assertEquals("silent", ((TextView) row.findViewById(R.id.text2)).getText().toString());
		assertNotNull(((ImageView) row.findViewById(R.id.thumb)).getDrawable());

		// openDetail has already waited for the page, so this second wait with null returns the
		// current URL at once.
		String url = waitForPage(openDetail(1).get(), null);
		String page = read(url);
		// Row 1's config is wood tiles and the sans font, so the page must name both files and
		// contain a tile div holding the letter S.
		assertTrue(page.contains(">S</div>") && page.contains("tiles/wood.png") && page.contains("font/sans.ttf"));
		// Destroying the list screen must delete the page file that the detail screen generated.
		listController.destroy();
		assertFalse(new File(android.net.Uri.parse(url).getPath()).exists());
	}

	@Test
	public void changingTheAnimationOrATileLoadsANewPageAndStoresIt() throws Exception {
		DetailAnagramActivity detail = openDetail(0).get();
		String first = waitForPage(detail, null);
		// The second animation button changes the animation type, which triggers a reload and is
		// stored on anagram 0.
		detail.findViewById(R.id.animation_button2).performClick();
		// Passing the first URL makes the wait hold out for the new page.
		String second = waitForPage(detail, first);
		assertEquals(2, data.getAllAnagrams().get(0).animationConfig.animationType);

		LinearLayout tiles = (LinearLayout) detail.findViewById(R.id.tile_list);
		// Tile views are tagged with their tile names, so "stone" finds the stone tile.
		tiles.findViewWithTag("stone").performClick();
		assertTrue(read(waitForPage(detail, second)).contains("tiles/stone.png"));
		assertEquals("stone", data.getAllAnagrams().get(0).animationConfig.tileType);
		// The chosen tile is disabled, and the tile chosen before it ("ice", from setUp) is
		// enabled again.
		assertTrue(!tiles.findViewWithTag("stone").isEnabled() && tiles.findViewWithTag("ice").isEnabled());
	}

	@Test
	public void shareUploadsOpensTheShareScreenAndThenShowsPopularity() throws Exception {
		final ActivityController<DetailAnagramActivity> controller = openDetail(1);
		final DetailAnagramActivity detail = controller.get();
		// A copy of the launching intent is kept so the screen can be rebuilt from it at the end,
		// as Android would after the process ends.
		Intent launched = new Intent(detail.getIntent());
		Screens.pickMenuItem(detail, R.id.share);
		// Sharing runs off the main thread, so the wait lasts until a start is queued. peek leaves
		// the intent in the queue for Screens.follow.
		Screens.waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return shadowOf(detail).peekNextStartedActivity() != null;
			}
		});
		// The upload gives anagram 1 the server id "1", and the share link is built from it.
		assertEquals("1", data.getAllAnagrams().get(1).id);
		Activity share = Screens.follow(detail);
		assertTrue(share instanceof ShareActivity);
		assertEquals("http://share-site.example/1", share.getIntent().getStringExtra(PostDetailsFragment.ANAGRAM_URL));
		assertEquals("http://share-site.example/1", ((TextView) share.findViewById(R.id.link)).getText().toString());

		// Back on the detail screen after sharing, the parameter panel is hidden and the
		// popularity panel is shown.
		controller.pause().resume();
		assertEquals(View.GONE, detail.findViewById(R.id.params_container).getVisibility());
		assertEquals(View.VISIBLE, detail.findViewById(R.id.popularity_container).getVisibility());
		// Pending fragment transactions are run so the popularity fragment's views exist before
		// its text is awaited.
		detail.getSupportFragmentManager().executePendingTransactions();
		Screens.waitForText(detail, R.id.comments, "Comments: 0");
		// Tapping the comments box must pass the share link as "page_url" to the next screen.
		detail.findViewById(R.id.box).performClick();
		assertEquals("http://share-site.example/1", shadowOf(detail).peekNextStartedActivity().getStringExtra("page_url"));
		Activity comments = Screens.follow(detail);
		assertTrue(comments instanceof CommentsActivity);
		// The comments screen's only content is a WebView, taken as the first child of the content
		// view.
		String page = shadowOf((WebView) ((ViewGroup) comments.findViewById(android.R.id.content)).getChildAt(0)).getLastLoadedUrl();
		assertTrue(Screens.load(page).contains("<input name=\"comment\">"));
		// Loading the page with name and comment parameters posts a comment. The second post's
		// reply lists both comments, oldest first.
		Screens.load(page + "&name=ann&comment=Nice");
		assertTrue(Screens.load(page + "&name=bo&comment=Clever").contains("<p><b>ann</b> Nice</p><p><b>bo</b> Clever</p>"));

		// Resuming again refetches the popularity, and the count now shows the two posted
		// comments.
		controller.pause().resume();
		Screens.waitForText(detail, R.id.comments, "Comments: 2");
		assertEquals("0 Likes", ((TextView) detail.findViewById(R.id.likes)).getText().toString());

		// Android starts the screen again from its first intent and the saved state, as after the
		// app's process was ended in the background: one popularity box, shown.
		Bundle saved = new Bundle();
		// State is saved before teardown, as Android does, and the bundle is then passed to
		// setup(saved).
		controller.saveInstanceState(saved).pause().stop().destroy();
		DetailAnagramActivity again = org.robolectric.Robolectric.buildActivity(DetailAnagramActivity.class, launched).setup(saved).get();
		again.getSupportFragmentManager().executePendingTransactions();
		// After the restore there must be exactly one popularity child, so the restored fragment
		// is not added a second time.
		assertEquals(1, ((ViewGroup) again.findViewById(R.id.popularity_container)).getChildCount());
		assertEquals(View.VISIBLE, again.findViewById(R.id.popularity_container).getVisibility());
	}

	@Test
	public void failedUploadLeavesTheAnagramUnshared() throws Exception {
		DetailAnagramActivity detail = openDetail(0).get();
		// Binding port 0 reserves a free port, then closing it leaves that port with no listener.
		// With http.proxyPort pointing there, the upload's connection is refused.
		ServerSocket closed = new ServerSocket(0);
		System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
		closed.close();
		Screens.pickMenuItem(detail, R.id.share);
		Screens.waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return ShadowToast.getTextOfLatestToast() != null;
			}
		});
		assertTrue(ShadowToast.getTextOfLatestToast().contains("refused"));
		// A failed upload leaves the id null and starts no share screen.
		assertNull(data.getAllAnagrams().get(0).id);
		assertNull(shadowOf(detail).getNextStartedActivity());
	}

	@Test
	public void deleteFromTheRowsMenuRemovesTheAnagram() throws Exception {
		ListView rows = Screens.loadedList(list);
		// The delete item reports position 0 in its menu info, as a long press on the first row
		// would. The view and id are null and 0.
		RoboMenuItem delete = new RoboMenuItem(R.id.menu_delete) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(null, 0, 0);
			}
		};
		// Passing FEATURE_CONTEXT_MENU sends the item down the context-menu path rather than the
		// options-menu path.
		list.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, delete);
		assertEquals(1, rows.getAdapter().getCount());
		assertEquals("listen", ((Anagram) rows.getAdapter().getItem(0)).string1);
		// The "anagrams" preference in the "dalraro" file must now hold a JSON array with only the
		// remaining anagram and its four config fields.
		assertEquals("[{\"string1\":\"listen\",\"string2\":\"silent\",\"animationConfig\":{\"animationType\":1,"
				+ "\"backgroundType\":\"sand\",\"fontName\":\"sans\",\"tileType\":\"wood\"}}]",
				list.getSharedPreferences("dalraro", 0).getString("anagrams", null));
	}
}
