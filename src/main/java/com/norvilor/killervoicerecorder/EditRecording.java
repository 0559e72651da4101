/*
 * Renames one recording in two steps. onCreate splits the file extra at its last dot, keeps the
 * extension in a field and shows the rest for editing. onClick joins the typed name to that
 * extension, moves the file at filePath into the recordingPath folder under that name, and reopens
 * RecordingsPlayer on the new file before finishing.
 */
package com.norvilor.killervoicerecorder;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.Toast;

import java.io.File;

/**
 * Renames the recording that RecordingsPlayer hands over (extras filePath, recordingPath and
 * file) to the typed name, keeping its extension, then plays it under its new name.
 */
public class EditRecording extends Activity implements OnClickListener {
	EditText renameEdit;
	String extension = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_recording);
		String file = getIntent().getStringExtra("file");
		int dot = file.lastIndexOf('.');
		// A dot at index 0 does not count as an extension. For "a.3gp" the dot is at 1, so the
		// field holds ".3gp" and the box shows "a".
		if (dot > 0) {
			extension = file.substring(dot);
			file = file.substring(0, dot);
		}
		renameEdit = (EditText) findViewById(R.id.rename_edit);
		renameEdit.setText(file);
		findViewById(R.id.ok).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		String name = renameEdit.getText().toString().trim();
		// The name is trimmed first, so a name of only spaces also stops here with the hint and
		// leaves the file where it was.
		if (name.equals("")) {
			Toast.makeText(getApplicationContext(),
					getResources().getString(R.string.enter_something),
					Toast.LENGTH_SHORT).show();
			return;
		}
		File to = new File(getIntent().getStringExtra("recordingPath"), name + extension);
		new File(getIntent().getStringExtra("filePath")).renameTo(to);
		Toast.makeText(getApplicationContext(),
				getResources().getString(R.string.success_recs_renamed),
				Toast.LENGTH_SHORT).show();
		Intent in = new Intent(this, RecordingsPlayer.class);
		in.putExtra("filePath", to.getAbsolutePath());
		in.putExtra("file", to.getName());
		startActivity(in);
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
		finish();
	}
}
