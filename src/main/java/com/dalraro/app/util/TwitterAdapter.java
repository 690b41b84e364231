/*
 * Runs an OAuth 1.0a sign-in against Twitter through twitter4j and hands the resulting access
 * token back to the calling activity. GetAccess first fetches a request token off the UI thread
 * and loads its authorization page into the WebView. MyWebViewClient watches for the callback URL
 * and passes it to parseAuthUrl, which starts a second background task that trades the verifier
 * for an access token. The fields auth and requestToken are written by the first task and read by
 * the later steps, so these steps must run in that order. Success returns RESULT_OK with "token"
 * and "tokenSecret" extras, and every failure path returns RESULT_CANCELED.
 */
package com.dalraro.app.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dalraro.app.R;

import twitter4j.TwitterException;
import twitter4j.auth.AccessToken;
import twitter4j.auth.OAuthAuthorization;
import twitter4j.auth.RequestToken;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;

public class TwitterAdapter extends Activity {

	private static final String CONSUMER_KEY = "YOUR_CONSUMER_KEY";
	private static final String CONSUMER_SECRET = "YOUR_CONSUMER_SECRET";
	/**
	 * Sent as the callback when the request token is fetched, and matched as a URL prefix in both
	 * WebViewClient hooks to spot the redirect that carries the verifier.
	 */
	private static final String CALLBACK_URL = "twitter://callback";
	private WebView webView;
	private View progress;
	/**
	 * Created in GetAccess and reused by startAccessTask. The verifier-only exchange depends on
	 * the request token that this same instance obtained.
	 */
	private OAuthAuthorization auth;
	private RequestToken requestToken;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.twitter_accsess);

		webView = (WebView) findViewById(R.id.web_view);
		webView.clearCache(true);
		webView.setWebViewClient(new MyWebViewClient());

		progress = findViewById(R.id.progress);

		new GetAccess().execute();
	}

	private void parseAuthUrl(String url) {
		String oauthToken = url.substring(url.indexOf("?oauth_token=")
				+ "?oauth_token=".length(), url.indexOf("&oauth_verifier="));
		final String oauthVerifier = url.substring(url
				.indexOf("&oauth_verifier=") + "&oauth_verifier=".length());

		startAccessTask(oauthToken, oauthVerifier);
	}

	/**
	 * The exchange runs on a background thread; onPostExecute then runs on the UI thread, where it
	 * sets the activity result and closes the activity.
	 */
	private void startAccessTask(String oauthToken, final String oauthVerifier) {
		new AsyncTask<Void, Void, Void>() {

			private String token;
			private String tokenSecret;
			public boolean error = false;

			@Override
			protected Void doInBackground(Void... params) {
				try {
					final AccessToken oauthAccessToken = auth
							.getOAuthAccessToken(oauthVerifier);

					token = oauthAccessToken.getToken();
					tokenSecret = oauthAccessToken.getTokenSecret();
				} catch (TwitterException e) {
					// A failed exchange only sets the flag, and onPostExecute turns it into
					// RESULT_CANCELED.
					error = true;
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				if (error) {
					setResult(RESULT_CANCELED);
					finish();
				} else {
					Bundle extras = new Bundle();
					extras.putString("token", token);
					extras.putString("tokenSecret", tokenSecret);
					setResult(RESULT_OK, new Intent().putExtras(extras));
					finish();
				}
			}
		}.execute();
	}

	private class GetAccess extends AsyncTask<Void, Void, Void> {

		private TwitterException error = null;
		private ProgressDialog mDialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mDialog = new ProgressDialog(TwitterAdapter.this);
			// Not cancelable, so the user cannot dismiss the dialog before the authorization page
			// is ready.
			mDialog.setCancelable(false);
			mDialog.setMessage("loading...");
			mDialog.show();
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				Configuration conf = new ConfigurationBuilder()
						.setOAuthConsumerKey(CONSUMER_KEY)
						.setOAuthConsumerSecret(CONSUMER_SECRET).build();
				auth = new OAuthAuthorization(conf);
				// If either call throws, requestToken stays null, and onPostExecute reads that as
				// failure.
				requestToken = auth.getOAuthRequestToken(CALLBACK_URL);
			} catch (TwitterException e) {
				error = e;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			if (requestToken != null) {
				webView.loadUrl(requestToken.getAuthorizationURL());
			} else {
				setResult(RESULT_CANCELED);
				finish();
			}

			mDialog.dismiss();
			mDialog.cancel();
			mDialog = null;
		}
	}

	private class MyWebViewClient extends WebViewClient {

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);

			// The callback scheme is not a web page, so loading stops and the WebView is hidden
			// before the URL is parsed.
			if (url.startsWith(CALLBACK_URL)) {

				webView.stopLoading();
				webView.setVisibility(View.GONE);

				// Any callback without both parameters ends the flow as cancelled.
				if (url.contains("?oauth_token=")
						&& url.contains("&oauth_verifier=")) {
					parseAuthUrl(url);
				} else {
					setResult(RESULT_CANCELED);
					finish();
				}

			} else {
				// Shown for each ordinary page load; onPageFinished hides it again.
				progress.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			progress.setVisibility(View.GONE);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning false keeps Twitter's OAuth pages and the callback inside the WebView. Any
			// other link is sent to an outside viewer through ACTION_VIEW, and returning true
			// stops the WebView from loading it.
			if (url.startsWith("https://twitter.com/oauth")
					|| url.startsWith("https://api.twitter.com/oauth")
					|| url.startsWith(CALLBACK_URL)) {
				return false;
			} else {
				Intent intent = new Intent("android.intent.action.VIEW");
				intent.setData(Uri.parse(url));
				startActivity(intent);
				return true;
			}
		}
	}
}
