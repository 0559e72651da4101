/*
 * Stand-in for the cloud service's SDK and its sign-in, which can't be had here (see README). A
 * session built from stored keys is authenticated; startAuthentication links at once and hands
 * out a new key pair in place of the sign-in screen.
 */
package com.dropbox.client2.android;

import android.content.Context;

import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;

import java.util.UUID;

public class AndroidAuthSession implements Session {
	private AccessTokenPair accessTokenPair;

	public AndroidAuthSession(AppKeyPair appKeyPair, AccessType type) {
	}

	public AndroidAuthSession(AppKeyPair appKeyPair, AccessType type,
			AccessTokenPair accessTokenPair) {
		this.accessTokenPair = accessTokenPair;
	}

	public void startAuthentication(Context context) {
		accessTokenPair = new AccessTokenPair(UUID.randomUUID().toString(),
				UUID.randomUUID().toString());
	}

	@Override
	public boolean authenticationSuccessful() {
		return accessTokenPair != null;
	}

	public void finishAuthentication() {
		if (accessTokenPair == null) {
			throw new IllegalStateException("Not linked");
		}
	}

	public AccessTokenPair getAccessTokenPair() {
		return accessTokenPair;
	}
}
