/*
 * Shows a list of anagrams taken from one of three sources: local storage on the device, or one of
 * two remote rankings fetched over HTTP as JSON. The source is read from the fragment arguments on
 * first creation and from saved state afterwards. It decides whether the delete context menu, the
 * position extra and the refresh menu are present. Loading runs on a background thread and hands
 * its result back to the UI thread, which sets the adapter and clears the loading flag. On resume
 * the fragment also asks the Facebook SDK to extend a stored access token and saves the renewed
 * values.
 */
package com.dalraro.app.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.dalraro.app.R;
import com.dalraro.app.data.DalraroDataManager;
import com.dalraro.app.data.data.Anagram;
import com.dalraro.app.data.data.FacebookUser;
import com.dalraro.app.ui.DetailAnagramActivity;
import com.dalraro.app.ui.PhraseActivity;
import com.dalraro.app.ui.SettingsActivity;
import com.dalraro.app.ui.adapter.AnagramsAdapter;
import com.dalraro.app.util.HttpHelper;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ListAnagramsFragment extends SherlockListFragment {

	public static final String SOURCE_KEY = "source";
	public static final int SOURCE_DEVICE = 0;
	public static final int SOURCE_POPULAR = 1;
	public static final int SOURCE_MOST_COMMENT = 2;
	/**
	 * Request code for PhraseActivity, matched in onActivityResult; it equals SOURCE_MOST_COMMENT
	 * in value, but the two are compared in unrelated places.
	 */
	private static final int NEW_ANAGRAM = 2;
	private Activity activity;
	/**
	 * -1 only until onCreate runs, which always replaces it and falls back to SOURCE_DEVICE when
	 * the key is absent.
	 */
	private int source = -1;
	/**
	 * True from the start of loadAnagrams until the UI-thread callback ends, so a refresh or a
	 * recreated view cannot start a second load meanwhile.
	 */
	private boolean loading = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// we get the source of the fragment content
		if (savedInstanceState != null && savedInstanceState.containsKey(SOURCE_KEY))
			source = savedInstanceState.getInt(SOURCE_KEY, SOURCE_DEVICE);
		else
			source = getArguments().getInt(SOURCE_KEY, SOURCE_DEVICE);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(SOURCE_KEY, source);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// anagrams are only registered when it is local
		if (source == SOURCE_DEVICE)
			registerForContextMenu(getListView());
		
		setEmptyText("No Anagrams found");

		// load the anagrams if they are not loaded yet and no load is running
		if (getListAdapter() == null && activity != null && !loading)
			loadAnagrams(activity);

	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Kept so a load can be started and posted back; onDetach clears it, and every load start
		// checks it for null.
		this.activity = activity;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		this.activity = null;
	}

	/**
	 * Must be called on the UI thread; setListShown(false) shows the progress indicator until the
	 * callback sets an adapter.
	 */
	private void loadAnagrams(final Activity activity) {
		loading = true;
		setListShown(false);

		new Thread() {
			public void run() {
				List<Anagram> anagrams = null;
				Exception e = null;

				// we use the source to fill the anagrams
				switch (source) {
				// The device source reads synchronously from the data manager, but on this worker
				// thread.
				case SOURCE_DEVICE:
					anagrams = DalraroDataManager.getInstance(activity).getAllAnagrams();
					break;
				case SOURCE_POPULAR:
					try {
						String content = HttpHelper.getInstance().httpGet("http://anagrams.example/most_popular.php?type=0");
						// Gson returns null for an empty body, which the null check skips;
						// otherwise the server order is reversed, so [a, b, c] is shown as c, b,
						// a.
						anagrams = new Gson().fromJson(content, new TypeToken<List<Anagram>>() {}.getType());
						if (anagrams != null)
							Collections.reverse(anagrams);
					} catch (IOException | JsonParseException ex) {
						// A failed fetch or a body that is no list: its message becomes the empty-list text.
						e = ex;
					}
					break;
				case SOURCE_MOST_COMMENT:
					try {
						String content = HttpHelper.getInstance().httpGet("http://anagrams.example/most_popular.php?type=1");
						anagrams = new Gson().fromJson(content, new TypeToken<List<Anagram>>() {}.getType());
						if (anagrams != null)
							Collections.reverse(anagrams);
					} catch (IOException | JsonParseException ex) {
						e = ex;
					}
					break;
				// Any other source value gives an empty list and no error.
				default:
					anagrams = new ArrayList<Anagram>();
				}

				// Copied into final locals so the anonymous Runnable can capture them.
				final List<Anagram> res = anagrams;
				final Exception ex = e;

				// Uses the activity passed in rather than the field, which onDetach may have
				// cleared by the time the thread finishes.
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (getListAdapter() != null)
							setListShown(true);
						
						// A null result comes from a failed fetch or a null parse; an empty
						// adapter is still set, so onViewCreated will not start a reload, and any
						// exception message replaces the empty text.
						if (res != null)
							setListAdapter(new AnagramsAdapter(activity, res));
						else {
							setListAdapter(new AnagramsAdapter(activity, new ArrayList<Anagram>()));
							if (ex != null)
								setEmptyText(ex.getLocalizedMessage());
						}

						loading = false;
					}
				});
			}
		}.start();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.list_anagrams_menu, menu);
		// refresh is only available for internet sources
		if (source != SOURCE_DEVICE)
			inflater.inflate(R.menu.refresh_menu, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.settings:
			startActivity(new Intent(getActivity(), SettingsActivity.class));
			break;
		case R.id.create:
			startActivityForResult(new Intent(getActivity(), PhraseActivity.class), NEW_ANAGRAM);
			break;
		case R.id.refresh:
			// The empty text is reset first because a previous failed load may have replaced it
			// with an error message.
			if (activity != null && !loading) {
				setEmptyText("No Anagrams found");
				loadAnagrams(activity);
			}
			break;
		}

		// The superclass result is returned even for the items handled above.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		
		// we launch detail activity of the selected anagram
		Intent intent = new Intent(getActivity(), DetailAnagramActivity.class);
		// The item travels as JSON; for the device source the adapter item id, cast to int, is
		// added as well, the same id the delete action passes to removeAnagram.
		intent.putExtra("anagram", new Gson().toJson(getListAdapter().getItem(position)));
		// we put the position when the source is internal storage to edit and delete
		if (source == SOURCE_DEVICE)
			intent.putExtra("position", (int)getListAdapter().getItemId(position));
		startActivity(intent);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		getActivity().getMenuInflater().inflate(R.menu.anagram_menu, menu);
	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean ret = true;

		switch (item.getItemId()) {
		case R.id.menu_delete:
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
			// Deletes by adapter item id rather than list position, then notifies the adapter so
			// the list redraws.
			DalraroDataManager.getInstance(getActivity()).removeAnagram((int) getListAdapter().getItemId(info.position));
			((AnagramsAdapter)getListAdapter()).notifyDataSetChanged();
			break;
		default:
			ret = super.onContextItemSelected(item);
		}

		return ret;
	}

	@Override
	public void onResume() {
		super.onResume();

		// The adapter is null until the first load completes; otherwise the list is redrawn on
		// each resume.
		AnagramsAdapter adapter = ((AnagramsAdapter)getListAdapter());
		if (adapter != null)
			adapter.notifyDataSetChanged();

		// extend facebook
		final FacebookUser facebookUser = DalraroDataManager.getInstance(getActivity()).getFacebookUser();
		if (facebookUser != null) {
			Facebook facebook = new Facebook("YOUR_FACEBOOK_APP_ID");
			// The stored expiry is passed as a string, the form setAccessExpiresIn takes.
			facebook.setAccessExpiresIn(String.valueOf(facebookUser.accessExpiresIn));
			facebook.setAccessToken(facebookUser.accessToken);
			facebook.extendAccessTokenIfNeeded(getActivity(), new Facebook.ServiceListener() {
				@Override
				public void onError(Error e) {} // nothing to do

				@Override
				public void onFacebookError(FacebookError e) {} // nothing to do

				@Override
				public void onComplete(Bundle values) {
					// The renewed token and expiry from the result bundle overwrite the stored
					// user, which is saved back; both error callbacks leave the stored values
					// unchanged.
					facebookUser.accessToken = values.getString("access_token");
					facebookUser.accessExpiresIn = values.getLong("expires_in");
					DalraroDataManager.getInstance(getActivity()).saveFacebookUser(facebookUser);
				}
			});
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// show the newly created anagram
		if (requestCode == NEW_ANAGRAM && resultCode == Activity.RESULT_OK) {
			// The extras returned by PhraseActivity are forwarded unchanged to
			// DetailAnagramActivity.
			startActivity(new Intent(getActivity(), DetailAnagramActivity.class).putExtras(data.getExtras()));
		}

		super.onActivityResult(requestCode, resultCode, data);
	}
}
