/*
 * Loads the comments plugin page for the URL passed in the page_url extra into a
 * JavaScript-enabled WebView that fills the activity; up in the action bar finishes it.
 */
package com.dalraro.app.ui;

import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;

/**
 * Facebook's comments for the "page_url" extra, in a WebView.
 */
public class CommentsActivity extends SherlockFragmentActivity {

	public static final String PAGE_URL_EXTRA = "page_url";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		WebView webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		setContentView(webView);
		// Uri.encode percent-escapes the page URL so that its own ? and = stay inside the href
		// parameter; for example, a?b=1 is sent as a%3Fb%3D1.
		webView.loadUrl("https://www.facebook.com/plugins/comments.php?href="
				+ Uri.encode(getIntent().getStringExtra(PAGE_URL_EXTRA)));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

}
