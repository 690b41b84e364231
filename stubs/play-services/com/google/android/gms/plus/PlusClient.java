package com.google.android.gms.plus;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;

/**
 * Stand-in for Google Play services' PlusClient (a sign-in service that is not served here). It
 * connects once an account has been chosen in AccountPickerActivity and fails with that picker as
 * the resolution until then.
 */
public class PlusClient {

	static final String PREFERENCES = "plus_client_stand_in";
	static final String ACCOUNT = "account";

	private Context context;
	private GooglePlayServicesClient.ConnectionCallbacks callbacks;
	private GooglePlayServicesClient.OnConnectionFailedListener listener;
	private boolean connected = false;

	private PlusClient(Context context, GooglePlayServicesClient.ConnectionCallbacks callbacks,
			GooglePlayServicesClient.OnConnectionFailedListener listener) {
		this.context = context.getApplicationContext();
		this.callbacks = callbacks;
		this.listener = listener;
	}

	/**
	 * Callbacks run synchronously inside connect() in this stub, whereas Play services' PlusClient
	 * connects asynchronously and calls back later.
	 */
	public void connect() {
		if (getAccountName() != null) {
			connected = true;
			callbacks.onConnected();
		} else {
			connected = false;
			listener.onConnectionFailed(new ConnectionResult(new Intent(context, AccountPickerActivity.class)));
		}
	}

	public void disconnect() {
		if (connected) {
			connected = false;
			callbacks.onDisconnected();
		}
	}

	public boolean isConnected() {
		return connected;
	}

	public String getAccountName() {
		return preferences(context).getString(ACCOUNT, null);
	}

	public void clearDefaultAccount() {
		preferences(context).edit().remove(ACCOUNT).commit();
	}

	static SharedPreferences preferences(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}

	public static class Builder {

		private Context context;
		private GooglePlayServicesClient.ConnectionCallbacks callbacks;
		private GooglePlayServicesClient.OnConnectionFailedListener listener;

		public Builder(Context context, GooglePlayServicesClient.ConnectionCallbacks callbacks,
				GooglePlayServicesClient.OnConnectionFailedListener listener) {
			this.context = context;
			this.callbacks = callbacks;
			this.listener = listener;
		}

		/**
		 * The scopes are ignored in this stub, unlike Play services' PlusClient, which asks for
		 * them at sign-in.
		 */
		public Builder setScopes(String... scopes) {
			return this;
		}

		/**
		 * The activities are ignored here too.
		 */
		public Builder setVisibleActivities(String... activities) {
			return this;
		}

		public PlusClient build() {
			return new PlusClient(context, callbacks, listener);
		}
	}
}
