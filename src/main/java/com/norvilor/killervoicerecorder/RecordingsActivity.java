/*
 * Shows the files in the recordings folder as a list, lets the user filter them by name, open one
 * in RecordingsPlayer, or delete them all. onCreate works out the folder path in three steps: a
 * storage root from getExternal, a suffix that depends on the Android version, and then a saved
 * folder preference that may replace the result. Only after that does listRecordings fill the
 * list. Search and delete run in AsyncTasks. When they finish, back on the UI thread, they rewrite
 * the shared items list and set a new item click listener, so clicks stay matched to what the list
 * now shows.
 */
package com.norvilor.killervoicerecorder;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.AsyncTask.Status;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

public class RecordingsActivity extends ListActivity implements
		OnClickListener {
	ImageButton deleteAll;
	ListView lv;
	/**
	 * The single list behind lvAdapter. Every listing, search and delete changes it and then calls
	 * notifyDataSetChanged, and the click listeners look up items by list position.
	 */
	ArrayList<Item> items = new ArrayList<Item>();
	Resources r;
	/**
	 * Kept as a field so the back key can cancel a deletion that is still running.
	 */
	AsyncTask<String, Void, String> wipeRecsTask;
	EditText enterRec;
	ImageButton searchRecButton;
	CustomAdapter lvAdapter;
	String audioSource = "";
	/**
	 * Folder suffix added to a storage root. On KitKat and later it sits under the app's own
	 * Android/data directory.
	 */
	String localRecPath;
	private ProgressDialog deleteDialog;
	/**
	 * Set by getExternal, then possibly replaced by the saved folder preference. It must be final
	 * before listRecordings runs.
	 */
	String recordingPath = "";
	boolean backToMain = false;
	/**
	 * Defaults to true and is overwritten by readPreferences before it is read.
	 */
	private boolean enableWake = true;

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.recordings);
		r = getResources();
		// customize action bar
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			final ActionBar aB = getActionBar();
			aB.setTitle(r.getString(R.string.recordings));
			aB.setIcon(R.drawable.ic_launcher);
		}

		// set full path of recordings dir; Kit Kat users have a different one
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
			localRecPath = "/Android/data/" + getPackageName()
					+ r.getString(R.string.local_rec_path);
		else
			localRecPath = r.getString(R.string.local_rec_path);
		deleteAll = (ImageButton) findViewById(R.id.delete_all);
		lv = getListView();
		lvAdapter = new CustomAdapter(RecordingsActivity.this, items);
		lv.setAdapter(lvAdapter);

		// Has to run before the enableWake check, or the screen-on flag would always follow the
		// default.
		readPreferences();
		if (enableWake) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}

		enterRec = (EditText) findViewById(R.id.search_rec_edit);
		searchRecButton = (ImageButton) findViewById(R.id.search_rec_button);
		searchRecButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// An empty query only shows a hint and does not start a search.
				if (!enterRec.getText().toString().equals("")) {
					searchRec();
				} else {
					Toast.makeText(
							getApplicationContext(),
							r.getString(R.string.enter_something),
							Toast.LENGTH_SHORT).show();
				}

			}
		});

		enterRec.setOnKeyListener(new OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Pressing Enter in the search box runs the same check-then-search logic as the
				// search button.
				if ((keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)
						&& keyCode != KeyEvent.KEYCODE_BACK) {
					try {
						if (!enterRec.getText().toString().equals("")) {
							searchRec();
						} else {
							Toast.makeText(
									getApplicationContext(),
									r.getString(R.string.enter_something),
									Toast.LENGTH_SHORT).show();
						}
					} catch (Exception e) {

					}
				}

				// Returning false leaves the key event unconsumed, so the EditText still handles
				// it too.
				return false;
			}
		});

		deleteAll.setOnClickListener(this);

		// The order matters: getExternal computes the default path, the preference may override
		// it, and the listing uses the final value.
		getExternal();
		readChosenDirPreference();
		listRecordings();
	}

	/**
	 * Appends every mount path returned by RecordingActivity.getExternalMounts in order, with no
	 * separator. The result is used as the root only if it is non-empty, contains "/" and has no
	 * "]". For example, the single mount "/storage/sdcard1" with suffix "/Rec" gives
	 * "/storage/sdcard1/Rec". In every other case, including any exception, the primary external
	 * storage directory is used as the root.
	 */
	private void getExternal() {
		try {
			StringBuilder sB = new StringBuilder();
			for (String s : RecordingActivity.getExternalMounts()) {
				sB.append(s);

			}

			String externalHackPath = sB.toString();

			if (!externalHackPath.equals("") && externalHackPath.contains("/")
					&& !externalHackPath.contains("]")) {

				recordingPath = externalHackPath + localRecPath; // folder of the recordings

			} else {
				recordingPath = Environment.getExternalStorageDirectory()
						.getAbsolutePath() + localRecPath;

			}

		} catch (Exception e) {
			recordingPath = Environment.getExternalStorageDirectory()
					.getAbsolutePath() + localRecPath;

		}

	}

	private void readPreferences() {
		enableWake = PreferenceManager.getDefaultSharedPreferences(this)
				.getBoolean("prefKeepScreenOn", true);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back cancels a running delete task before finishing. Finishing this screen does not stop
		// that task by itself.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			overridePendingTransition(R.anim.slide_in_left,
					R.anim.slide_out_right);
			if (wipeRecsTask != null) {
				if (wipeRecsTask.getStatus() == Status.RUNNING) {
					wipeRecsTask.cancel(true);
				}
			}
			finish();
		}

		// The super call still happens after finish, so the default back handling also runs.
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.delete_all) {
			deleteAllRecs();

		}

	}

	/**
	 * Creates the folder if it is missing. mkdirs also creates missing parents, while mkdir
	 * creates only the last level. Returns bare file names, not full paths. If the folder cannot
	 * be listed, listFiles gives null and the result is an empty list.
	 */
	public ArrayList<String> getRecordings(String directoryPath) {
		ArrayList<String> myFiles = new ArrayList<String>();
		File f = new File(directoryPath);
		if (!f.exists()) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
				f.mkdirs();
			else
				f.mkdir();
		}
		File[] files = f.listFiles();
		if (files != null) {
			if (files.length != 0) {
				for (int i = 0; i < files.length; i++)
					myFiles.add(files[i].getName());
			}
		}

		return myFiles;
	}

	/**
	 * Appends to items without clearing it, so callers must clear it first. An empty folder shows
	 * a placeholder row, turns off delete and search, and sets a do-nothing click listener so the
	 * placeholder text is never opened as a file.
	 */
	private void listRecordings() {

		ArrayList<String> recordingsInFolder = getRecordings(recordingPath);
		// check if there are any recordings

		if (recordingsInFolder.size() > 0) {

			for (int i = 0; i < recordingsInFolder.size(); i++) {
				items.add(new Item(recordingsInFolder.get(i), ""));

			}

			// update adapter with all recordings
			lvAdapter.notifyDataSetChanged();

			lv.setOnItemClickListener(new OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// when we click a list item we get the file
					String filePath = recordingPath + "/"
							+ items.get(position).getItemName();
					// Sends both the full path and the bare name to the player. For example,
					// recordingPath "/x/Rec" and row "a.3gp" give "/x/Rec/a.3gp". This screen then
					// finishes instead of staying on the back stack.
					final Intent in = new Intent(RecordingsActivity.this,
							RecordingsPlayer.class);
					in.putExtra("filePath", filePath); // put the file path inside intent
					in.putExtra("file", items.get(position).getItemName());

					startActivity(in);

					overridePendingTransition(R.anim.slide_in_right,
							R.anim.slide_out_left);
					finish();
				}
			});

		}

		else {

			items.add(new Item(r.getString(R.string.no_rec), ""));

			deleteAll.setEnabled(false);
			lvAdapter.notifyDataSetChanged();

			lv.setOnItemClickListener(new OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {

				}
			});
			enterRec.setEnabled(false);
			searchRecButton.setEnabled(false);

		}

	}

	private void readChosenDirPreference() {
		SharedPreferences sharedPrefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		// Passing the current path as the default means a missing preference keeps what
		// getExternal computed.
		recordingPath = sharedPrefs.getString("prefChosenDir", recordingPath);

	}

	/**
	 * Deletion starts only from the positive button. The negative button just closes the dialog.
	 */
	private void deleteAllRecs() {
		AlertDialog.Builder d = new AlertDialog.Builder(this);
		d.setTitle(r.getString(R.string.delete_recs_title));
		d.setMessage(r.getString(R.string.delete_all_recs));
		d.setPositiveButton(r.getString(R.string.yes),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						deleteRecordings(recordingPath, getApplicationContext());

					}
				});
		d.setNegativeButton(r.getString(R.string.no),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				});
		d.show();

	}

	private void deleteRecordings(final String recPath, final Context context) {
		wipeRecsTask = new AsyncTask<String, Void, String>() {

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				// The progress dialog is indeterminate and is closed in onPostExecute whatever the
				// result.
				deleteDialog = ProgressDialog.show(RecordingsActivity.this,
						r.getString(R.string.deleting_recs),
						r.getString(R.string.please_wait), true);

			}

			@Override
			protected String doInBackground(String... params) {
				// null when the folder can't be listed or an entry stays
				String result = "";
				try {
					File f = new File(recPath);
					if (f.exists()) {
						String[] files = f.list();
						// Deletes only the entries directly inside the folder, not the folder
						// itself. A subfolder that still has contents fails to delete, and the
						// result becomes null.
						for (int i = 0; i < files.length; i++) {
							File file = new File(recPath + "/" + files[i]);
							if (!file.delete()) {
								result = null;
							}
						}
					}

				} catch (Exception e) {
					result = null;
				}

				return result;
			}

			@Override
			protected void onPostExecute(String string) {
				deleteDialog.dismiss();
				// On any failure the list is rebuilt from disk, so it shows exactly the files that
				// survived.
				if (string == null) {
					// Some entries stayed: the list shows them again, with no success message.
					items.clear();
					listRecordings();
					return;
				}
				// On success the list is simply emptied. The delete and search controls are left
				// as they were.
				items.clear(); // delete all items in the adapter;
				lvAdapter.notifyDataSetChanged(); // notify adapter
				Toast.makeText(context,
						r.getString(R.string.success_recs_deleted),
						Toast.LENGTH_SHORT).show();

			}

		};

		wipeRecsTask.execute("");

	}

	/**
	 * Filters the recordings folder by a case-insensitive substring match on file names. For
	 * example, the query "Memo" matches "voice_memo1.3gp". Results replace the current list, and
	 * the folder is created if it is missing, as in getRecordings.
	 */
	private void searchRec() {
		final ProgressDialog progDialog = ProgressDialog.show(
				RecordingsActivity.this, r.getString(R.string.searching_recs),
				r.getString(R.string.please_wait), true);
		// A cancelable dialog lets back close it, but the task keeps running and will still
		// replace the list when it finishes.
		progDialog.setCancelable(true);
		AsyncTask<String, Integer, ArrayList<String>> searchTask = new AsyncTask<String, Integer, ArrayList<String>>() {
			// The query is read once, on the UI thread, when the task object is created, so typing
			// during the search has no effect on it.
			String searchFor = enterRec.getText().toString();

			@Override
			protected ArrayList<String> doInBackground(String... params) {
				ArrayList<String> myFiles = new ArrayList<String>();
				File f = new File(recordingPath);
				if (!f.exists()) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
						f.mkdirs();
					else
						f.mkdir();
				}

				File[] files = f.listFiles();
				for (int i = 0; i < files.length; i++) {
					// Both sides are lowercased, so the match ignores case. An empty query would
					// match every file, but both callers block that case.
					if (files[i].getName().toLowerCase()
							.contains(searchFor.toLowerCase()))
						myFiles.add(files[i].getName());
				}
				return myFiles;
			}

			@Override
			protected void onPostExecute(ArrayList<String> result) {

				super.onPostExecute(result);
				// Matching names replace the whole list, and a new click listener opens the file
				// at the clicked position within the filtered list.
				if (result.size() != 0) {

					items.clear();
					for (int i = 0; i < result.size(); i++) {
						items.add(new Item(result.get(i), ""));

					}

					lvAdapter.notifyDataSetChanged();
					progDialog.dismiss();
					backToMain = true;
					lv.setOnItemClickListener(new OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> parent,
								View view, int position, long id) {
							// get the list item that's clicked
							String filePath = recordingPath + "/"
									+ items.get(position).getItemName();
							final Intent in = new Intent(RecordingsActivity.this,
									RecordingsPlayer.class);
							in.putExtra("filePath", filePath); // put the file path inside intent
							in.putExtra("file", items.get(position)
									.getItemName());

							startActivity(in);

							overridePendingTransition(R.anim.slide_in_right,
									R.anim.slide_out_left);
							finish();

						}
					});

				} else {
					// No match shows a single "no result" row with a do-nothing listener, so that
					// row cannot be opened as a file.
					items.clear();
					items.add(new Item(r.getString(R.string.no_result), ""));

					lvAdapter.notifyDataSetChanged();
					progDialog.dismiss();
					backToMain = true;
					lv.setOnItemClickListener(new OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> parent,
								View view, int position, long id) {

						}
					});
				}

			}

		};
		searchTask.execute("");

	}

}
