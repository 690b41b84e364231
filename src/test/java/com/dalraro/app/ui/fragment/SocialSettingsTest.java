/*
 * Robolectric tests of linking Twitter, Facebook and Google+ accounts on the settings screen,
 * sharing from ShareActivity, and the About screen. ChangeOnlySpinnerShadow is installed for the
 * spinner that chooses the main account. linkTwitter and linkFacebook each drive a sign-in through
 * its WebView and end once the settings screen shows the linked name. The sharing and spinner
 * tests then rely on that stored user. Pages are fetched with Screens.load, and redirects are
 * handed to the WebViewClients as a WebView would.
 */
package com.dalraro.app.ui.fragment;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.dalraro.app.ChangeOnlySpinnerShadow;
import com.dalraro.app.R;
import com.dalraro.app.Screens;
import com.dalraro.app.StandIns;
import com.dalraro.app.data.DalraroDataManager;
import com.dalraro.app.data.data.FacebookUser;
import com.dalraro.app.data.data.GooglePlusUser;
import com.dalraro.app.data.data.SocialAccount;
import com.dalraro.app.ui.AboutActivity;
import com.dalraro.app.ui.SettingsActivity;
import com.dalraro.app.ui.ShareActivity;
import com.dalraro.app.util.TwitterAdapter;
import com.dalraro.stubs.AnagramServerStandIn;
import com.google.android.gms.plus.AccountPickerActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ChangeOnlySpinnerShadow.class)
public class SocialSettingsTest {

	private AnagramServerStandIn server;
	private Activity list;

	@Before
	public void setUp() throws Exception {
		server = StandIns.start();
		list = Screens.launch().get();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private SettingsActivity openSettings() throws Exception {
		// The settings screen is reached through the list's menu, then followed.
		Screens.pickMenuItem(list, R.id.settings);
		return Screens.follow(list);
	}

	private SocialSettingsFragment socials(SettingsActivity settings) {
		// The fragment is found by its tag "socials" so the test can read its fields directly.
		return (SocialSettingsFragment) settings.getSupportFragmentManager().findFragmentByTag("socials");
	}

	/**
	 * A tap on the Twitter box, the sign-in page answered as the user "alice", and the result handed
	 * back to the settings screen.
	 */
	private SettingsActivity linkTwitter() throws Exception {
		SettingsActivity settings = openSettings();
		settings.findViewById(R.id.twitter).performClick();
		// The Twitter box starts TwitterAdapter for a result. The same intent is used later to
		// deliver that result.
		Intent intent = shadowOf(settings).getNextStartedActivityForResult().intent;
		final TwitterAdapter adapter = Robolectric.buildActivity(TwitterAdapter.class, intent).setup().get();
		final WebView web = (WebView) adapter.findViewById(R.id.web_view);
		// The sign-in page loads asynchronously.
		Screens.waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return shadowOf(web).getLastLoadedUrl() != null;
			}
		});
		// Loading the sign-in URL with a screen name returns the callback URL that the sign-in
		// would redirect to.
		String callback = Screens.load(shadowOf(web).getLastLoadedUrl() + "&screen_name=alice");
		assertTrue(callback.startsWith("twitter://callback?oauth_token="));
		// The callback is handed to the WebViewClient's onPageStarted, as a redirect in a real
		// WebView would. This finishes the adapter.
		shadowOf(web).getWebViewClient().onPageStarted(web, callback, null);
		Screens.waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return adapter.isFinishing();
			}
		});
		assertEquals(Activity.RESULT_OK, shadowOf(adapter).getResultCode());
		// Robolectric does not return results between activities, so the adapter's result is
		// passed to settings here.
		shadowOf(settings).receiveResult(intent, Activity.RESULT_OK, shadowOf(adapter).getResultIntent());
		Screens.waitForText(settings, R.id.twitter_name, "alice");
		return settings;
	}

	@Test
	public void twitterSignInLinksTheAccount() throws Exception {
		SettingsActivity settings = linkTwitter();
		assertEquals("alice", DalraroDataManager.getInstance(settings).getTwitterUser().accountName);
		assertTrue(settings.findViewById(R.id.twitter_name).isSelected());
		// The spinner holds one entry per linked account plus a blank first entry, so one Twitter
		// link gives 2.
		assertEquals(2, ((Spinner) settings.findViewById(R.id.spinner)).getAdapter().getCount());
	}

	@Test
	public void shareScreenTweetsMessageAndLinkUpTo140Characters() throws Exception {
		linkTwitter();
		ActivityController<ShareActivity> screen = Robolectric.buildActivity(ShareActivity.class, new Intent(list, ShareActivity.class)
				.putExtra(PostDetailsFragment.ANAGRAM_URL, "http://share-site.example/7")).setup();
		Activity share = screen.get();
		EditText message = (EditText) share.findViewById(R.id.text);
		message.setText("Look at this");
		share.findViewById(R.id.twitter).performClick();
		Screens.waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return "Tweet posted".equals(ShadowToast.getTextOfLatestToast());
			}
		});
		// The tweet is the message, a space and the link.
		assertEquals("Look at this http://share-site.example/7", StandIns.twitter.getLastStatus());

		// 120 characters, plus the space and the 27-character link, make 148, which is over the
		// 140 limit. The tweet is refused with a toast, and the last status is unchanged.
		message.setText(new String(new char[120]).replace('\0', 'x'));
		share.findViewById(R.id.twitter).performClick();
		assertEquals("Text is too long", ShadowToast.getTextOfLatestToast());
		// Idling the looper shows that nothing is posted later either.
		ShadowLooper.idleMainLooper();
		assertEquals("Look at this http://share-site.example/7", StandIns.twitter.getLastStatus());

		// The screen is left while the tweet is on its way (the stand-in holds it): the tweet still
		// goes out and its worker ends without an error.
		message.setText("Bye");
		final Throwable[] uncaught = new Throwable[1];
		final Thread[] worker = new Thread[1];
		// This thread holds the lock on StandIns.twitter while the tweet is sent and while the
		// screen is torn down. The tweet's worker thread ends only after the lock is released.
		synchronized (StandIns.twitter) {
			share.findViewById(R.id.twitter).performClick();
			Screens.waitUntil(new Callable<Boolean>() {
				@Override
				public Boolean call() {
					// The worker is found as the thread whose stack shows ShareFragment code.
					for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
						if (Arrays.toString(thread.getValue()).contains(ShareFragment.class.getName())) {
							worker[0] = thread.getKey();
						}
					}
					return worker[0] != null;
				}
			});
			// Any exception the worker throws after the screen is destroyed is recorded here
			// instead of being lost.
			worker[0].setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
				@Override
				public void uncaughtException(Thread thread, Throwable e) {
					uncaught[0] = e;
				}
			});
			screen.pause().stop().destroy();
		}
		// The lock is released by now. Waiting for the worker, up to 5 seconds, lets the tweet
		// finish before its status is checked.
		worker[0].join(5000);
		assertEquals("Bye http://share-site.example/7", StandIns.twitter.getLastStatus());
		assertNull(uncaught[0]);
	}

	@Test
	public void shareScreenCopiesTheLinkAndSharesToGooglePlus() throws Exception {
		GooglePlusUser plus = new GooglePlusUser();
		plus.accountName = plus.displayName = plus.picture = "carol";
		// A Google+ user is saved before the share screen opens.
		DalraroDataManager.getInstance(list).saveGooglePlusUser(plus);
		Activity share = Robolectric.buildActivity(ShareActivity.class, new Intent(list, ShareActivity.class)
				.putExtra(PostDetailsFragment.ANAGRAM_URL, "http://share-site.example/7")).setup().get();
		// A long press on the link opens a dialog, and its second item copies the link to the
		// clipboard.
		share.findViewById(R.id.link).performLongClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals("http://share-site.example/7", ((ClipboardManager) share.getSystemService(Context.CLIPBOARD_SERVICE))
				.getPrimaryClip().getItemAt(0).getText().toString());

		((EditText) share.findViewById(R.id.text)).setText("Look");
		share.findViewById(R.id.google_plus).performClick();
		Intent sent = shadowOf(share).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("com.google.android.apps.plus", sent.getPackage());
		// Google+ sharing starts an ACTION_SEND intent for the Google+ package, with the message
		// and link on separate lines.
		assertEquals("Look\nhttp://share-site.example/7", sent.getStringExtra(Intent.EXTRA_TEXT));
	}

	/**
	 * The Facebook SDK's dialog on the page it loaded last, once the activity's looper has shown it.
	 */
	private WebView facebookDialog() {
		// The SDK shows its dialog through the main looper, so the looper is idled first.
		ShadowLooper.idleMainLooper();
		// The dialog's WebView is reached by calling getWebView reflectively on the latest dialog.
		return ReflectionHelpers.callInstanceMethod(ShadowDialog.getLatestDialog(), "getWebView");
	}

	/**
	 * A tap on the Facebook box, the login page answered as "dave" and its redirect handed to the
	 * SDK's dialog, until the "me" request has named the box. Android grants the manifest's
	 * INTERNET permission at install; Robolectric grants none.
	 */
	private SettingsActivity linkFacebook() throws Exception {
		shadowOf(list.getApplication()).grantPermissions(android.Manifest.permission.INTERNET);
		SettingsActivity settings = openSettings();
		settings.findViewById(R.id.facebook).performClick();
		WebView web = facebookDialog();
		String login = shadowOf(web).getLastLoadedUrl();
		// The login page must offer a name field.
		assertTrue(Screens.load(login).contains("<input name=\"name\">"));
		// Submitting "dave" returns the redirect URL, which is passed to shouldOverrideUrlLoading
		// as the dialog's WebView would.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, Screens.load(login + "&name=dave"));
		Screens.waitForText(settings, R.id.facebook_name, "dave");
		return settings;
	}

	@Test
	public void facebookLoginThroughTheSdkDialogStoresTheToken() throws Exception {
		SettingsActivity settings = linkFacebook();
		assertTrue(settings.findViewById(R.id.facebook_name).isSelected());
		FacebookUser stored = DalraroDataManager.getInstance(settings).getFacebookUser();
		assertEquals("dave", stored.displayName);
		// The stored expiry must fall above 5183990 and no higher than 5184000.
		assertTrue(stored.accessExpiresIn > 5183990 && stored.accessExpiresIn <= 5184000);
		Spinner spinner = (Spinner) settings.findViewById(R.id.spinner);
		// Item 0 is the blank entry, so the linked Facebook account is item 1.
		assertEquals("Facebook", ((SocialAccount) spinner.getAdapter().getItem(1)).getSocialName());
	}

	@Test
	public void shareScreenPublishesMessageAndLinkThroughTheFacebookDialog() throws Exception {
		linkFacebook();
		Activity share = Robolectric.buildActivity(ShareActivity.class, new Intent(list, ShareActivity.class)
				.putExtra(PostDetailsFragment.ANAGRAM_URL, "http://share-site.example/7")).setup().get();
		((EditText) share.findViewById(R.id.text)).setText("Look at this");
		share.findViewById(R.id.facebook).performClick();
		WebView web = facebookDialog();
		String publish = shadowOf(web).getLastLoadedUrl();
		// The publish page shows the message and the link as separate paragraphs.
		assertTrue(Screens.load(publish).contains("<p>Look at this</p><p>http://share-site.example/7</p>"));
		String posted = Screens.load(publish + "&share=Share");
		// Submitting returns an fbconnect success URL with a post id. Handing that URL to the
		// client closes the dialog.
		assertTrue(posted.startsWith("fbconnect://success?post_id="));
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, posted);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// The post recorded by StandIns.googleFacebook carries the account name, the message as
		// description, and the link.
		assertEquals("dave", StandIns.googleFacebook.getLastPost().get("name"));
		assertEquals("Look at this", StandIns.googleFacebook.getLastPost().get("description"));
		assertEquals("http://share-site.example/7", StandIns.googleFacebook.getLastPost().get("link"));
	}

	@Test
	public void googlePlusLinksThroughTheAccountPicker() throws Exception {
		// A Google account is registered with AccountManager so the picker has one to offer.
		shadowOf(AccountManager.get(list)).addAccount(new Account("carol@example.com", "com.google"));
		SettingsActivity settings = openSettings();
		settings.findViewById(R.id.google_plus).performClick();
		Intent picker = shadowOf(settings).getNextStartedActivityForResult().intent;
		assertEquals(AccountPickerActivity.class.getName(), picker.getComponent().getClassName());
		Activity pick = Robolectric.buildActivity(AccountPickerActivity.class, picker).setup().get();
		// Picking item 0 chooses that account and sets RESULT_OK.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals(Activity.RESULT_OK, shadowOf(pick).getResultCode());

		// The result is passed back with no data.
		shadowOf(settings).receiveResult(picker, Activity.RESULT_OK, null);
		final SocialSettingsFragment socials = socials(settings);
		// The user object is set as soon as the result arrives. Its profile then loads in the
		// background, and showProgress reaching 0 means that load has finished.
		assertTrue(socials.googlePlusUser != null);
		Screens.waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return socials.showProgress == 0;
			}
		});
		// The box shows the account's email, while the stored display name is "carol".
		assertEquals("carol@example.com", ((TextView) settings.findViewById(R.id.google_plus_name)).getText().toString());
		assertTrue(settings.findViewById(R.id.google_plus_name).isSelected());
		assertEquals("carol", DalraroDataManager.getInstance(settings).getGooglePlusUser().displayName);
		Spinner spinner = (Spinner) settings.findViewById(R.id.spinner);
		assertEquals("Google+", ((SocialAccount) spinner.getAdapter().getItem(1)).getSocialName());
	}

	@Test
	public void mainAccountFromTheSpinnerIsMarkedAndALongPressRemovesItAndTheMark() throws Exception {
		DalraroDataManager data = DalraroDataManager.getInstance(list);
		FacebookUser facebook = new FacebookUser("token", 100);
		facebook.accountName = facebook.displayName = facebook.picture = "bob";
		data.saveFacebookUser(facebook);
		GooglePlusUser plus = new GooglePlusUser();
		plus.accountName = plus.displayName = plus.picture = "carol";
		data.saveGooglePlusUser(plus);
		SettingsActivity settings = openSettings();
		Spinner spinner = (Spinner) settings.findViewById(R.id.spinner);
		// Two linked accounts plus the blank entry give 3.
		assertEquals(3, spinner.getAdapter().getCount());
		assertNull(spinner.getAdapter().getItem(0));

		// Facebook is at position 1 and Google+ at 2. The looper is idled so the selection's
		// handling runs before the stored main account is checked.
		spinner.setSelection(2);
		ShadowLooper.idleMainLooper();
		assertEquals("Google+", data.getMainSocialAccount().getSocialName());
		assertTrue(settings.findViewById(R.id.google_plus).isActivated());
		spinner.setSelection(1);
		ShadowLooper.idleMainLooper();
		assertEquals("Facebook", data.getMainSocialAccount().getSocialName());
		assertTrue(settings.findViewById(R.id.facebook).isActivated());
		// Choosing a new main account clears the mark from the old one.
		assertFalse(settings.findViewById(R.id.google_plus).isActivated());

		settings.findViewById(R.id.facebook).performLongClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// A long press on a linked box opens a dialog, and its first item removes the account.
		shadowOf(dialog).clickOnItem(0);
		assertNull(data.getFacebookUser());
		assertEquals("Tap to link", ((TextView) settings.findViewById(R.id.facebook_name)).getText().toString());
		// Removing Facebook, the main account, also removes its spinner entry and leaves no box
		// marked.
		assertEquals(2, spinner.getAdapter().getCount());
		assertFalse(settings.findViewById(R.id.facebook).isActivated());
		assertFalse(settings.findViewById(R.id.google_plus).isActivated());
	}

	@Test
	public void aboutShowsNameAndVersion() throws Exception {
		SettingsActivity settings = openSettings();
		Screens.pickMenuItem(settings, R.id.about);
		Activity about = Screens.follow(settings);
		assertTrue(about instanceof AboutActivity);
		// The About screen's first content child is a TextView with the app's name and version.
		assertEquals("Dalraro 1.0", ((TextView) ((android.view.ViewGroup) about.findViewById(android.R.id.content)).getChildAt(0)).getText().toString());
		assertEquals(View.VISIBLE, about.findViewById(android.R.id.content).getVisibility());
	}
}
