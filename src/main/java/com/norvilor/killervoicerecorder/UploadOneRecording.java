/*
 * Uploads a single recording on request. onCreate takes the session from
 * BackgroundRecordingService.buildSession, or builds an unlinked one from the service's app keys,
 * and wraps it in one API object that both buttons share. The sign-in button starts linking and,
 * once the session reports success, saves its token pair through storeKeys. The upload button
 * first checks for a connected network, then runs UploadRecording with its progress dialog on the
 * filePath extra, into the service's REC_DIR folder.
 */
package com.norvilor.killervoicerecorder;

import android.app.Activity;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Toast;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.TokenPair;

import java.io.File;

/**
 * Uploads the recording that RecordingsPlayer hands over (extras filePath and file). Its sign-in
 * button links the cloud account and stores the keys where the services read them.
 */
public class UploadOneRecording extends Activity implements OnClickListener {
	DropboxAPI<AndroidAuthSession> mApi;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.single_rec_to_dropbox);
		AndroidAuthSession session = BackgroundRecordingService.buildSession(this);
		// When buildSession yields null, a session is built from the app key pair alone, so
		// sign-in can still start from this screen.
		if (session == null) {
			session = new AndroidAuthSession(new AppKeyPair(BackgroundRecordingService.APP_KEY,
					BackgroundRecordingService.APP_SECRET), BackgroundRecordingService.ACCESS_TYPE);
		}
		mApi = new DropboxAPI<AndroidAuthSession>(session);
		findViewById(R.id.auth_button).setOnClickListener(this);
		findViewById(R.id.upload).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		AndroidAuthSession session = mApi.getSession();
		if (v.getId() == R.id.auth_button) {
			session.startAuthentication(this);
			if (session.authenticationSuccessful()) {
				session.finishAuthentication();
				TokenPair tokens = session.getAccessTokenPair();
				BackgroundRecordingService.storeKeys(tokens.key, tokens.secret, this);
			}
			// The sign-in tap returns here and never reaches the upload below.
			return;
		}
		NetworkInfo activeNetwork = ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE))
				.getActiveNetworkInfo();
		// With no active network, or with one that is not connected, the tap only shows the
		// connect-internet toast and starts no upload.
		if (activeNetwork != null && activeNetwork.isConnected()) {
			new UploadRecording(this, mApi, BackgroundRecordingService.REC_DIR,
					new File(getIntent().getStringExtra("filePath")), true).execute();
		} else {
			Toast.makeText(getApplicationContext(),
					getResources().getString(R.string.connect_internet),
					Toast.LENGTH_SHORT).show();
		}
	}
}
