package com.tapjoy;

/** Stand-in for Tapjoy's TJConnectListener. */
public interface TJConnectListener {
	void onConnectSuccess();

	void onConnectFailure();
}
