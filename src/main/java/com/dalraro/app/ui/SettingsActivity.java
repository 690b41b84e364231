/*
 * Hosts two settings fragments, post and social, each set as the other's socials listener so that
 * they can notify each other. Activity results are passed on to the social fragment.
 */
package com.dalraro.app.ui;

import android.content.Intent;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.dalraro.app.R;
import com.dalraro.app.ui.fragment.PostSettingsFragment;
import com.dalraro.app.ui.fragment.SocialSettingsFragment;

public class SettingsActivity extends SherlockFragmentActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_activity);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// The fragments are built and linked to each other only on first creation; after
		// recreation, restored fragments are not linked again here.
		if (savedInstanceState == null) {
			PostSettingsFragment postFragment = new PostSettingsFragment();
			postFragment.setArguments(getIntent().getExtras());
			getSupportFragmentManager().beginTransaction().add(R.id.post_container, postFragment, "post").commit();

			SocialSettingsFragment socialFragment = new SocialSettingsFragment();
			socialFragment.setSocialsListener(postFragment);
			socialFragment.setArguments(getIntent().getExtras());
			getSupportFragmentManager().beginTransaction().add(R.id.socials_container, socialFragment, "socials").commit();

			postFragment.setSocialsListener(socialFragment);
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

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The fragment is looked up by its "socials" tag, so that the instance the manager
		// currently holds gets the result, including after recreation.
		getSupportFragmentManager().findFragmentByTag("socials")
				.onActivityResult(requestCode, resultCode, data);
	}

}
