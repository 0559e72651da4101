/*
 * Stand-in for the cloud service's SDK, which can't be had here (see README). The "cloud" is a
 * local folder: the system property cloud.folder, by default "cloud" in the temp directory.
 */
package com.dropbox.client2;

import com.dropbox.client2.session.Session;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class DropboxAPI<SESS_T extends Session> {
	private final SESS_T session;

	public DropboxAPI(SESS_T session) {
		this.session = session;
	}

	public SESS_T getSession() {
		return session;
	}

	/** Stores the stream's bytes at the given path in the linked account's folder. */
	public void putFile(String path, InputStream in) throws IOException {
		if (!session.authenticationSuccessful()) {
			throw new IOException("No account is linked");
		}
		File target = new File(System.getProperty("cloud.folder",
				new File(System.getProperty("java.io.tmpdir"), "cloud").getPath()), path);
		target.getParentFile().mkdirs();
		Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}
}
