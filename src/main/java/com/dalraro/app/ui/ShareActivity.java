/*
 * Hosts a PostDetailsFragment, which gets the intent's extras, and a ShareFragment that gets no
 * arguments. The ShareFragment takes the details fragment as its share parameters.
 */
package com.dalraro.app.ui;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.dalraro.app.R;
import com.dalraro.app.ui.fragment.PostDetailsFragment;
import com.dalraro.app.ui.fragment.ShareFragment;

public class ShareActivity extends SherlockFragmentActivity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.share_anagram_activity);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		// On first creation only; after recreation, fragments come back from the manager and
		// setShareParams is not called again here.
		if (savedInstanceState == null) {
			PostDetailsFragment detailsFragment = new PostDetailsFragment();
			detailsFragment.setArguments(getIntent().getExtras());
			getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, detailsFragment, "share").commit();
			ShareFragment shareFragment = new ShareFragment();
			shareFragment.setShareParams(detailsFragment);
			getSupportFragmentManager().beginTransaction().add(R.id.fragment_socials, shareFragment, "socials").commit();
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
