package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.plus.AccountPickerActivity;

import java.util.UUID;

/**
 * Stand-in for Google Play services' GoogleAuthUtil (a sign-in service that is not served here):
 * an account of the device's Google accounts gets a new token, a random UUID, a dot and the
 * account name, so that the people API's stand-in can tell the account; any other name must be
 * picked again.
 */
public class GoogleAuthUtil {

	public static String getToken(Context context, String accountName, String scope) throws UserRecoverableAuthException {
		for (Account account : AccountManager.get(context).getAccountsByType("com.google")) {
			if (account.name.equals(accountName)) {
				return UUID.randomUUID() + "." + accountName;
			}
		}
		throw new UserRecoverableAuthException("Unknown account " + accountName,
				new Intent(context, AccountPickerActivity.class));
	}
}
