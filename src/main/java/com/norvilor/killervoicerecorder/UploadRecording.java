/*
 * Uploads one file as an AsyncTask. onPreExecute may open a spinner dialog, doInBackground streams
 * the file to the API, and onPostExecute closes the dialog and reports the outcome. The dialog
 * field is set only when showProgress is true, and both UI steps test that same flag before they
 * touch it.
 */
package com.norvilor.killervoicerecorder;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.dropbox.client2.DropboxAPI;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Puts one recording into a cloud folder in the background. With showProgress the user sees a
 * progress dialog and the result; the services upload silently.
 */
public class UploadRecording extends AsyncTask<Void, Void, Boolean> {
	private final Context context;
	private final DropboxAPI<?> api;
	private final String folder;
	private final File file;
	private final boolean showProgress;
	private ProgressDialog dialog;

	public UploadRecording(Context context, DropboxAPI<?> api, String folder, File file,
			boolean showProgress) {
		this.context = context;
		this.api = api;
		this.folder = folder;
		this.file = file;
		this.showProgress = showProgress;
	}

	@Override
	protected void onPreExecute() {
		if (showProgress) {
			dialog = ProgressDialog.show(context, file.getName(),
					context.getResources().getString(R.string.please_wait), true);
		}
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		try {
			FileInputStream in = new FileInputStream(file);
			try {
				// The remote path is plain concatenation, so folder needs its trailing separator:
				// "/recs/" and "a.3gp" give "/recs/a.3gp".
				api.putFile(folder + file.getName(), in);
			} finally {
				in.close();
			}
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	@Override
	protected void onPostExecute(Boolean uploaded) {
		if (showProgress) {
			dialog.dismiss();
			Toast.makeText(context, context.getResources().getString(
					uploaded ? R.string.recording_saved : R.string.connect_internet),
					Toast.LENGTH_SHORT).show();
		}
	}
}
