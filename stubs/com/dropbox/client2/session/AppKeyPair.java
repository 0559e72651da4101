/*
 * Stand-in for the cloud service's SDK, which can't be had here (see README): the app's own key.
 */
package com.dropbox.client2.session;

public class AppKeyPair extends TokenPair {
	public AppKeyPair(String key, String secret) {
		super(key, secret);
	}
}
