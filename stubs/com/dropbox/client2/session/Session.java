/*
 * Stand-in for the cloud service's SDK, which can't be had here (see README): a session that
 * knows whether it holds an authenticated account.
 */
package com.dropbox.client2.session;

public interface Session {
	enum AccessType {
		APP_FOLDER
	}

	boolean authenticationSuccessful();
}
