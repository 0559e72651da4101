/*
 * Stand-in for the cloud service's SDK, which can't be had here (see README): the key of a linked
 * account.
 */
package com.dropbox.client2.session;

public class AccessTokenPair extends TokenPair {
	public AccessTokenPair(String key, String secret) {
		super(key, secret);
	}
}
