/*
 * Shows anagram lists in three action bar tabs, each holding a ListAnagramsFragment whose
 * arguments name its source. Each TabListener places its fragment in the shared container when its
 * tab is selected and removes it when another tab is chosen. onSaveInstanceState saves the
 * selected tab index, which onCreate reads back. The HTML cache is cleared whenever the activity
 * is destroyed.
 */
package com.dalraro.app.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.dalraro.app.R;
import com.dalraro.app.data.DalraroDataManager;
import com.dalraro.app.ui.fragment.ListAnagramsFragment;

public class ListAnagramsActivity extends SherlockFragmentActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Gets the shared data manager with the application context before any tab is built; the
		// returned instance is not kept.
		DalraroDataManager.getInstance(getApplicationContext());
		setContentView(R.layout.list_anigrams);

		// Tabs are built on every creation, as a new action bar has none. Sources 0, 1 and 2 back the
		// yours, popular and most-commented tabs.
		final ActionBar actionBar = getSupportActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		ActionBar.Tab tabYours = actionBar.newTab().setIcon(R.drawable.tab_yours);
		ActionBar.Tab tabPopular = actionBar.newTab().setIcon(R.drawable.tab_popular);
		ActionBar.Tab tabMostComments = actionBar.newTab().setIcon(R.drawable.tab_most_comments);
		
		Fragment frag1 = new ListAnagramsFragment();
		Bundle b1 = new Bundle();
		b1.putInt(ListAnagramsFragment.SOURCE_KEY, ListAnagramsFragment.SOURCE_DEVICE);
		frag1.setArguments(b1);
		Fragment frag2 = new ListAnagramsFragment();
		Bundle b2 = new Bundle();
		b2.putInt(ListAnagramsFragment.SOURCE_KEY, ListAnagramsFragment.SOURCE_POPULAR);
		frag2.setArguments(b2);
		Fragment frag3 = new ListAnagramsFragment();
		Bundle b3 = new Bundle();
		b3.putInt(ListAnagramsFragment.SOURCE_KEY, ListAnagramsFragment.SOURCE_MOST_COMMENT);
		frag3.setArguments(b3);

		tabYours.setTabListener(new TabListener(frag1));
		tabPopular.setTabListener(new TabListener(frag2));
		tabMostComments.setTabListener(new TabListener(frag3));
		
		actionBar.addTab(tabYours);
		actionBar.addTab(tabPopular);
		actionBar.addTab(tabMostComments);
		// The popular tab is selected at start, not the first tab added; after recreation the one
		// selected before.
		actionBar.selectTab(savedInstanceState == null ? tabPopular : actionBar.getTabAt(savedInstanceState.getInt("tab")));

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The saved index follows the order in which the tabs were added: 0 for yours, 1 for
		// popular, 2 for most comments.
		outState.putInt("tab", getSupportActionBar().getSelectedNavigationIndex());
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// This also runs when the activity is recreated after a configuration change, so the HTML
		// cache is cleared then as well.
		DalraroDataManager.getInstance(this).clearHtmlCache();
	}
	
	/**
	 * Holds one fragment for the life of the listener, so selecting a tab again puts that same
	 * instance back into the container.
	 */
	public static class TabListener implements com.actionbarsherlock.app.ActionBar.TabListener {

		public Fragment fragment;
		
		public TabListener(Fragment fragment) {
			this.fragment = fragment;
		}
		
		@Override
		public void onTabReselected(com.actionbarsherlock.app.ActionBar.Tab tab, FragmentTransaction ft) {
		}

		@Override
		public void onTabSelected(com.actionbarsherlock.app.ActionBar.Tab tab, FragmentTransaction ft) {
			ft.replace(R.id.fragment_container, fragment);
		}

		@Override
		public void onTabUnselected(com.actionbarsherlock.app.ActionBar.Tab tab, FragmentTransaction ft) {
			// Removing the fragment here leaves the container empty for the next tab's replace.
			ft.remove(fragment);
		}

	}

}
