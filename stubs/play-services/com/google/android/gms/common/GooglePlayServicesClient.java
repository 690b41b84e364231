package com.google.android.gms.common;

/**
 * Stand-in for Google Play services' client callbacks (a sign-in service that is not served here):
 * only the members the app calls.
 */
public interface GooglePlayServicesClient {

	public interface ConnectionCallbacks {
		void onConnected();

		void onDisconnected();
	}

	public interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}
}
