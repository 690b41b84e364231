package com.dalraro.app.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.dalraro.app.R;
import com.dalraro.app.data.DalraroDataManager;
import com.dalraro.app.data.data.Anagram;
import com.dalraro.app.ui.ShareActivity;
import com.dalraro.app.util.HttpHelper;
import com.dalraro.app.util.Utils;
import com.google.gson.Gson;

import java.io.IOException;

/**
 * Shows the anagram animated in a WebView, made again at each change of size or of the anagram.
 * Share sends an anagram without an id to the server first, then opens the share screen.
 */
public class DetailAnagramFragment extends SherlockFragment {

	private FrameLayout frame;
	private WebView webView;
	private Anagram anagram;
	private int position;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		anagram = new Gson().fromJson(getArguments().getString("anagram"), Anagram.class);
		position = getArguments().getInt("position", -1);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		frame = new FrameLayout(getActivity());
		webView = new WebView(getActivity());
		webView.getSettings().setJavaScriptEnabled(true);
		frame.addView(webView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// The page is made for the size the WebView is given, so it is made again when that changes.
		frame.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom,
					int oldLeft, int oldTop, int oldRight, int oldBottom) {
				if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) {
					updateAnimation(anagram);
				}
			}
		});
		return frame;
	}

	public void updateAnimation(Anagram anagram) {
		this.anagram = anagram;
		final Activity activity = getActivity();
		if (activity == null || frame.getWidth() == 0 || frame.getHeight() == 0) {
			return;
		}
		// The callback comes on a worker thread; the page is loaded on the UI thread.
		Utils.generateAnimationHtml(activity, anagram, frame.getWidth(), frame.getHeight(), new Utils.AnimationHtmlCallback() {
			@Override
			public void htmlGenerated(final Uri htmlUri) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (htmlUri != null) {
							webView.loadUrl(htmlUri.toString());
						}
					}
				});
			}
		});
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.detail_menu, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.share) {
			share();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * An anagram without an id is sent to the server first; the id it answers is stored with the
	 * anagram at its position. A failed upload shows its message and leaves the anagram unshared.
	 */
	private void share() {
		if (anagram.id != null) {
			openShare();
			return;
		}
		final Activity activity = getActivity();
		new Thread() {
			public void run() {
				try {
					final String id = HttpHelper.getInstance().httpPost("http://anagrams.example/share.php",
							Utils.generateShareData(activity, anagram), "application/x-www-form-urlencoded").trim();
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							anagram.id = id;
							DalraroDataManager.getInstance(activity).updateAnagram(position, anagram);
							openShare();
						}
					});
				} catch (final IOException e) {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(activity, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
						}
					});
				}
			}
		}.start();
	}

	private void openShare() {
		if (getActivity() != null) {
			startActivity(new Intent(getActivity(), ShareActivity.class)
					.putExtra(PostDetailsFragment.ANAGRAM_URL, "http://share-site.example/" + anagram.id));
		}
	}
}
