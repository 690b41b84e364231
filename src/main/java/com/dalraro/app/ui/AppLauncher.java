/*
 * Activity whose creation only calls the superclass; it sets no layout and adds no fragments.
 */
package com.dalraro.app.ui;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;

public class AppLauncher extends SherlockFragmentActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

}
