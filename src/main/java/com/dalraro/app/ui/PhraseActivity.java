/*
 * Hosts a single PhraseFragment that gets the intent's extras unchanged; the up button finishes
 * the activity.
 */
package com.dalraro.app.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.dalraro.app.R;
import com.dalraro.app.ui.fragment.PhraseFragment;

public class PhraseActivity extends SherlockFragmentActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.phrase_activity);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// Only on first creation: after recreation, the fragment manager restores the fragment
		// tagged "phrase", and adding it here would make a duplicate.
		if (savedInstanceState == null) {
			Fragment fragment = new PhraseFragment();
			fragment.setArguments(getIntent().getExtras());
			getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragment, "phrase").commit();
		}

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
