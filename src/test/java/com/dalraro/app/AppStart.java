/*
 * Prints the first screen after a real launch and asserts nothing, so the output is its only
 * result. It expects the launcher to be a SherlockFragmentActivity with action bar tabs and a list
 * with the id android.R.id.list.
 */
package com.dalraro.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.dalraro.stubs.AnagramServerStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The README's start: the stand-ins up, the manifest's MAIN/LAUNCHER activity launched as Android
 * does, and what its screen shows printed.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	@SuppressWarnings("unchecked")
	public void start() throws Exception {
		AnagramServerStandIn server = StandIns.start();
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
		SherlockFragmentActivity activity = (SherlockFragmentActivity) Robolectric.buildActivity(launcher, launch).setup().get();
		// The half-second sleep gives background work started during setup time to finish; idling
		// the main looper then runs whatever was posted back to it.
		Thread.sleep(500);
		ShadowLooper.idleMainLooper();

		System.out.println("== " + activity.getTitle() + " (" + launcher.getSimpleName() + ") ==");
		// The labels are fixed here rather than read from the tabs, so the launcher is expected to
		// have at most three tabs.
		String[] names = { "Yours", "Popular", "Most commented" };
		int selected = activity.getSupportActionBar().getSelectedNavigationIndex();
		for (int i = 0; i < activity.getSupportActionBar().getTabCount(); i++) {
			System.out.println((i == selected ? "[*] " : "[ ] ") + "tab " + names[i]);
		}
		ListView list = (ListView) activity.findViewById(android.R.id.list);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			System.out.println("row: " + list.getAdapter().getItem(i));
		}
		if (list.getAdapter().getCount() == 0) {
			System.out.println("empty text: " + ((TextView) list.getEmptyView()).getText());
		}
		// Each StandIns.start call starts a new anagram server, so that one is stopped here; the
		// other servers stay up for later tests.
		server.stop();
	}
}
