/*
 * Shows one anagram: an animation fragment, plus either a parameters fragment or a popularity
 * fragment. The anagram comes from the JSON extra, or from the data manager's list when a position
 * extra is given. An anagram without an id gets the parameters fragment, whose callback sends
 * edits to updateAnagram. That method redraws the animation and stores the anagram back at its
 * position. Each onResume reloads the kept anagram, and once it has an id, swaps the parameters
 * fragment for the popularity fragment.
 */
package com.dalraro.app.ui;

import android.os.Bundle;
import android.view.View;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.dalraro.app.R;
import com.dalraro.app.data.DalraroDataManager;
import com.dalraro.app.data.data.Anagram;
import com.dalraro.app.ui.fragment.DetailAnagramFragment;
import com.dalraro.app.ui.fragment.ParametersAnagramFragment;
import com.dalraro.app.ui.fragment.PopularityAnagramFragment;
import com.google.gson.Gson;

public class DetailAnagramActivity extends SherlockFragmentActivity implements ParametersAnagramFragment.AnagramPreferencesCallback {
	
	public static final String ANAGRAM_DATA_EXTRA = "anagram";
	public static final String ANAGRAM_POSITION_EXTRA = "position";
	
	private ParametersAnagramFragment prefFragment;
	private DetailAnagramFragment animationFragment;
	private PopularityAnagramFragment popFragment;
	
	private Anagram anagram;
	/**
	 * It is -1 when the intent has no position; the anagram is then taken from the JSON alone, and
	 * onResume never reloads it.
	 */
	private int anagramPosition;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.details_anagram_activity);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		anagramPosition = getIntent().getIntExtra(ANAGRAM_POSITION_EXTRA, -1);
		Gson gson = new Gson();
		anagram = gson.fromJson(getIntent().getStringExtra(ANAGRAM_DATA_EXTRA), Anagram.class);
		// A kept anagram is read back as in onResume, and handed on: an id it got after the intent
		// was made must lead to the popularity branch, where a restored popularity fragment is reused.
		if (anagramPosition != -1) {
			anagram = DalraroDataManager.getInstance(this).getAllAnagrams().get(anagramPosition);
			getIntent().putExtra(ANAGRAM_DATA_EXTRA, gson.toJson(anagram));
		}
		
		//First the anagram
		animationFragment = (DetailAnagramFragment) getSupportFragmentManager().findFragmentByTag("anagram");
		// After recreation the fragment manager restores fragments, so the tag lookup keeps a
		// second copy from being added.
		if (animationFragment == null) {
			animationFragment = new DetailAnagramFragment();
			animationFragment.setArguments(getIntent().getExtras());
			getSupportFragmentManager().beginTransaction().add(R.id.animation_container, animationFragment, "anagram").commit();
		}
		
		if (anagram.id == null) {
			findViewById(R.id.popularity_container).setVisibility(View.GONE);
			// Then the preferences for anagram refinement
			View scroll = findViewById(R.id.scroll);
			if (scroll != null) scroll.setVisibility(View.VISIBLE);
			prefFragment = (ParametersAnagramFragment) getSupportFragmentManager().findFragmentByTag("params");
			if (prefFragment == null) {
				prefFragment = new ParametersAnagramFragment();
				prefFragment.setArguments(getIntent().getExtras());
				getSupportFragmentManager().beginTransaction().add(R.id.params_container, prefFragment, "params").commit();
			}
			// The callback is set whether the fragment was just made or found by tag, so that
			// parameter edits reach updateAnagram.
			prefFragment.setCallback(this);
		} else {
			findViewById(R.id.params_container).setVisibility(View.GONE);
			// Then the anagram popularity
			popFragment = (PopularityAnagramFragment) getSupportFragmentManager().findFragmentByTag("popularity");
			if (popFragment == null) {
				popFragment = new PopularityAnagramFragment();
				popFragment.setArguments(getIntent().getExtras());
				getSupportFragmentManager().beginTransaction().add(R.id.popularity_container, popFragment, "popularity").commit();
			}
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		
		if (anagramPosition != -1) {
			anagram = DalraroDataManager.getInstance(this).getAllAnagrams().get(anagramPosition);
		}
		
		// A null prefFragment means either that the parameters were never shown or that this swap
		// has already run. The popFragment check keeps a second popularity fragment from being
		// added on later resumes.
		if (anagram.id != null) {
			if (prefFragment != null) {
				getSupportFragmentManager().beginTransaction().remove(prefFragment).commit();
				prefFragment = null;
				findViewById(R.id.params_container).setVisibility(View.GONE);
				View scroll = findViewById(R.id.scroll);
				if (scroll != null) scroll.setVisibility(View.GONE);
			}
			
			if (popFragment == null) {
				popFragment = new PopularityAnagramFragment();
				// The intent's JSON was made before the id existed, so the reloaded anagram is handed on.
				getIntent().putExtra(ANAGRAM_DATA_EXTRA, new Gson().toJson(anagram));
				popFragment.setArguments(getIntent().getExtras());
				getSupportFragmentManager().beginTransaction().add(R.id.popularity_container, popFragment, "popularity").commit();
				findViewById(R.id.popularity_container).setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public void updateAnagram(Anagram anagram) {
		animationFragment.updateAnimation(anagram);
		this.anagram = anagram;
		// The anagram is stored under the same position that onResume reads from, so the next
		// reload returns this edited copy.
		DalraroDataManager.getInstance(this).updateAnagram(anagramPosition, this.anagram);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	        // The up button only finishes the activity; it does not start a parent activity.
	        case android.R.id.home:
	        	finish();
	            return true;
	        default:
	        	return super.onOptionsItemSelected(item);
	    }
	}

}
