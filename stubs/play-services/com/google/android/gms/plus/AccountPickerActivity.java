package com.google.android.gms.plus;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Stand-in for Google Play services' sign-in resolution: lists the device's Google accounts and
 * keeps the one picked as the PlusClient account, then finishes with RESULT_OK (RESULT_CANCELED
 * when none is picked).
 */
public class AccountPickerActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Account[] accounts = AccountManager.get(this).getAccountsByType("com.google");
		String[] names = new String[accounts.length];
		for (int i = 0; i < accounts.length; i++) {
			names[i] = accounts[i].name;
		}
		setResult(RESULT_CANCELED);
		new AlertDialog.Builder(this)
				.setTitle("Choose an account")
				.setItems(names, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						PlusClient.preferences(AccountPickerActivity.this).edit()
								.putString(PlusClient.ACCOUNT, accounts[which].name).commit();
						setResult(RESULT_OK);
						finish();
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						finish();
					}
				})
				.show();
	}
}
