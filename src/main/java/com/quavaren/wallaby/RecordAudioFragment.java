/*
 * Records timed microphone clips into an app folder, lists the saved clips, plays them or an
 * example URL, and hands the latest clip to a send chooser through a FileProvider URI. A
 * RecordAudio feature read from the arguments styles the screen and sets the countdown length, how
 * many clips are kept and the email extras. The record, preview and send buttons drive
 * startRecording, startPlaying and doSendRecording, and the flags _isRecording, _isPlaying and
 * _hasRecorded keep these in order, so preview and send act only on a recording that was stopped.
 * Each stopped recording and each delete restarts a background loader that scans the folder, drops
 * unplayable files, sorts newest first and trims to the saved count.
 */
package com.quavaren.wallaby;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.util.StateSet;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import butterknife.ButterKnife;

import com.google.android.apps.iosched.ui.MultiSelectionUtil;
import com.google.android.material.snackbar.Snackbar;
import com.quavaren.loader.CompleteAsyncTaskLoader;
import com.quavaren.wallaby.feature.RecordAudio;
import com.quavaren.wallaby.util.AudioManager;
import com.jacobsmedia.view.AlertDialogFragment;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Serves as the loader callback for the clip list and as the listener for the list's multi-select
 * action mode, whose menu offers delete.
 */
public class RecordAudioFragment extends Fragment implements LoaderManager.LoaderCallbacks<List<RecordAudioFragment.RecordAudioFile>>,
		MultiSelectionUtil.MultiChoiceModeListener {

	private static final String TAG = RecordAudioFragment.class.getSimpleName();
	/**
	 * Shared static SimpleDateFormat is used both on the UI thread (generateFilePath) and from the
	 * loader's background thread, so each use holds its lock. Names have one-second resolution, so
	 * two recordings started within the same second get the same path.
	 */
	private static final SimpleDateFormat FILE_DATE_FORMAT = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);
	/**
	 * Request code matched in onRequestPermissionsResult so that recording resumes after the user
	 * grants the microphone.
	 */
	private static final int MY_PERMISSIONS_RECORD_AUDIO = 245;

	/**
	 * The view fields below are set by inject in onCreateView and nulled by reset in
	 * onDestroyView, so they are only usable between those calls.
	 */
	ListView _listView;
	TextView _status;
	View _divider;
	TextView _directions;
	TextView _playExample;
	TextView _disclaimer;
	View _contextOverlay;
	TextView _title;
	/**
	 * Holds record, preview and send in that order; the rest of the class addresses them as
	 * indices 0, 1 and 2.
	 */
	List<Button> _buttons;

	/**
	 * Styles each button from the feature and enables only index 0, record; startRecording enables
	 * preview and send once a recording is running.
	 */
	static final ButterKnife.Setter<Button, RecordAudio> BUTTON_SETTER = (button, feature, index) -> {
		button.setTextColor(feature.getButtonTextColor());
		button.setBackground(feature.getButtonBackgroundDrawable());

		button.setEnabled(index == 0);
	};

	private RecordAudio _feature;
	private String _contentAuthority;
	private MediaRecorder _mediaRecorder;
	private RecordAudioFileAdapter _listAdapter;

	private AudioManager audioManager;
	private MultiSelectionUtil.Controller _multiSelectionController;

	/**
	 * Set before the recorder is prepared, so it can name a partial or failed file; _hasRecorded
	 * says whether it holds a finished clip.
	 */
	private String _lastRecordingPath;
	/**
	 * Chosen in onActivityCreated by the same storage rule the loader uses, so new files land in
	 * the folder the list scans.
	 */
	private String _filePath;
	private boolean _isRecording = false;
	private boolean _isPlaying = false;
	/**
	 * True only after a stop that succeeded on the latest recording; it gates preview and send.
	 */
	private boolean _hasRecorded = false;
	/**
	 * Set on a denied permission result and consumed in onResume, which shows the settings
	 * snackbar once.
	 */
	private boolean _wasPermissionDenied = false;
	/**
	 * Seconds left; the countdown runnable shows the value and then decrements it.
	 */
	private int _countdownTime = 0;
	/**
	 * Counted by hand from check-change callbacks and reset to 0 whenever an action mode starts.
	 */
	private int _checkedCount = 0;

	/**
	 * The no-argument Handler binds to the Looper of the thread that constructs the fragment, so
	 * the countdown runs there.
	 */
	private Handler _handler = new Handler();
	private Runnable _countdownUpdate = new Runnable() {

		@Override
		public void run() {
			// Removing first drops any queued copy, so at most one tick is pending even if the
			// runnable was posted twice.
			_handler.removeCallbacks(this);

			_status.setText(String.valueOf(_countdownTime));

			_countdownTime -= 1;

			// With a duration of 3, ticks at 0, 1, 2 and 3 seconds show 3, 2, 1 and 0, and the
			// tick that shows 0 drops the count to -1 and stops recording about 3 seconds in.
			if (_countdownTime < 0) {
				stopRecording();
			} else {
				_handler.postDelayed(this, 1000L);
			}
		}
	};

	/**
	 * Stores the feature under the key onCreateView reads back; without it onCreateView throws.
	 */
	public static RecordAudioFragment newInstance(RecordAudio feature) {
		RecordAudioFragment fragment = new RecordAudioFragment();

		Bundle args = new Bundle(1);
		args.putParcelable("com.quavaren.wallaby.feature", feature);
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);

		// Authority passed to FileProvider.getUriForFile in doSendRecording; it has to match the
		// provider declared for this package.
		_contentAuthority = context.getPackageName() + ".fileprovider";
		// The subclass hears AudioManager's playback state, so _isPlaying and the preview button
		// reset when the player reports stopped or paused, not only when stopPlaying runs.
		audioManager = new AudioManager(context, this) {
			@Override
			protected void onPlaybackStateChanged(int state) {
				// Stopped and paused are treated as playback ended, clearing the playing flag and the
				// preview button's selection; the size check guards against the buttons being
				// unset after the view is destroyed.
				if (state == PlaybackStateCompat.STATE_STOPPED || state == PlaybackStateCompat.STATE_PAUSED) {
					_isPlaying = false;
					if (_buttons != null && _buttons.size() > 1) {
						_buttons.get(1).setSelected(false);
					}
				}
			}
		};
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_record_audio, container, false);
		// Consumes every touch on the root so none passes to views underneath; performClick on
		// ACTION_UP still reports a click for the consumed gesture.
		view.setOnTouchListener((v, event) -> {
			if (event.getActionMasked() == MotionEvent.ACTION_UP) {
				v.performClick();
			}
			return true;
		});

		// Views must be bound before the styling steps below touch them.
		inject(this, view);

		// Consume touches so they don't reach the views behind the overlay
		_contextOverlay.setOnTouchListener((v, event) -> {
			if (event.getActionMasked() == MotionEvent.ACTION_UP) {
				v.performClick();
			}
			return true;
		});

		RecordAudio feature = null;
		if (getArguments() != null) {
			feature = getArguments().getParcelable("com.quavaren.wallaby.feature");
		}
		_feature = feature;
		// A missing feature is fatal because every later step, including the loader, reads it.
		if (_feature == null) {
			throw new RuntimeException("Missing data");
		}

		int foregroundColor = _feature.getForegroundColor();

		view.setBackgroundColor(_feature.getBackgroundColor());
		_divider.setBackgroundColor(_feature.getHeaderColor());

		_title.setText(_feature.getName());
		_title.setTextColor(foregroundColor);

		// Directions and disclaimer keep their layout text when the feature gives none, while the
		// example link is hidden instead.
		if (!TextUtils.isEmpty(_feature.getDirections())) {
			_directions.setText(_feature.getDirections());
			_directions.setTextColor(foregroundColor);
		}

		_status.setTextColor(foregroundColor);

		if (!TextUtils.isEmpty(_feature.getDisclaimer())) {
			_disclaimer.setText(_feature.getDisclaimer());
			_disclaimer.setTextColor(foregroundColor);
		}

		if (TextUtils.isEmpty(_feature.getExampleUrl())) {
			_playExample.setVisibility(View.GONE);
		} else {
			_playExample.setTextColor(foregroundColor);
		}

		ButterKnife.apply(_buttons, BUTTON_SETTER, _feature);

		// Selection saved by onSaveInstanceState is restored if present, so a multi-select in
		// progress survives recreation.
		_multiSelectionController = MultiSelectionUtil.attachMultiSelectionController(_listView,
				(AppCompatActivity) getActivity(), this);
		_multiSelectionController.tryRestoreInstanceState(savedInstanceState);

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// External app files when storage is mounted, else internal files; this must agree with
		// RecordAudioFileLoader.loadInBackground or new recordings won't appear in the list.
		if (getContext() != null) {
			File filePath;
			if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
				filePath = new File(getContext().getExternalFilesDir(null), "RecordAudioFilesExternal");
			} else {
				filePath = new File(getContext().getFilesDir(), "RecordAudioFilesInternal");
			}
			_filePath = filePath.getPath();
		}

		_listAdapter = new RecordAudioFileAdapter();
		_listView.setAdapter(_listAdapter);

		// Id 0 is the only loader; stopRecording and delete restart it under the same id.
		getLoaderManager().initLoader(0, null, this);
	}

	@Override
	public void onResume() {
		super.onResume();

		if (_wasPermissionDenied) {
			_wasPermissionDenied = false;
			showPermissionInfo();
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		// The countdown is cancelled before stopRecording, and the recorder is then released so
		// the microphone isn't held while paused; startRecording builds a new one on demand.
		_handler.removeCallbacks(_countdownUpdate);

		stopPlaying();

		stopRecording();
		if (_mediaRecorder != null) {
			_mediaRecorder.release();
			_mediaRecorder = null;
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (_multiSelectionController != null) {
			_multiSelectionController.saveInstanceState(outState);
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		if (_multiSelectionController != null) {
			_multiSelectionController.finish();
			_multiSelectionController = null;
		}

		reset(this);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		if (requestCode == MY_PERMISSIONS_RECORD_AUDIO) {
			// An empty grantResults means the request was cancelled, which is treated as a denial
			// here.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				startRecording();
			} else {
				// The snackbar is deferred to onResume, which runs once the permission dialog has
				// closed.
				_wasPermissionDenied = true;
			}
		}
	}

	@Override
	public Loader<List<RecordAudioFile>> onCreateLoader(int id, Bundle args) {
		// The feature's save count caps how many clips the loader keeps; older files beyond it are
		// deleted from disk.
		return new RecordAudioFileLoader(getActivity(), _feature.getSaveCount());
	}

	@Override
	public void onLoadFinished(Loader<List<RecordAudioFile>> loader, List<RecordAudioFile> data) {
		_listAdapter.setData(data);
	}

	@Override
	public void onLoaderReset(Loader<List<RecordAudioFile>> loader) {
		_listAdapter.clear();
	}

	@Override
	public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
		_checkedCount = 0;
		_contextOverlay.setVisibility(View.VISIBLE);
		actionMode.getMenuInflater().inflate(R.menu.record_audio_context, menu);
		return true;
	}

	@Override
	public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
		return true;
	}

	@Override
	public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
		if (menuItem.getItemId() == R.id.action_record_audio_context_delete) {
			// Read before finish, while the checked positions still map onto the current adapter
			// rows.
			List<RecordAudioFile> checkedFiles = getCheckedFiles();
			for (RecordAudioFile file : checkedFiles) {
				//noinspection ResultOfMethodCallIgnored
				file.filePath.delete();
			}
			actionMode.finish();
			// Files are deleted straight from disk, so the list changes only when this reload
			// finishes.
			getLoaderManager().restartLoader(0, null, this);
			return true;
		}
		return false;
	}

	@Override
	public void onDestroyActionMode(ActionMode actionMode) {
		_contextOverlay.setVisibility(View.GONE);
	}

	@Override
	public void onItemCheckedStateChanged(ActionMode actionMode, int position, long id, boolean checked) {
		// Checking two rows and then unchecking one gives 1 + 1 - 1 = 1.
		_checkedCount += checked ? 1 : -1;
		actionMode.setTitle(getString(R.string.feature_record_audio_selected_count_format, _checkedCount));
	}

	public void playExample() {
		startPlaying(_feature.getExampleUrl());
	}

	/**
	 * Called by the list's item click listener set in inject; position indexes the adapter's
	 * newest-first list.
	 */
	public void onRecordingClick(int position) {
		RecordAudioFile file = _listAdapter.getItem(position);
		if (file != null) {
			startPlaying(file.filePath.getPath());
		}
	}

	public void doToggleRecording() {
		if (_isRecording) {
			stopRecording();
		} else {
			startRecording();
		}
	}

	public void doTogglePreview() {
		if (_isPlaying) {
			stopPlaying();
		} else {
			startPlaying();
		}
	}

	public void doSendRecording() {
		// Stopping first finishes an in-progress recording, so a send during recording sends what
		// was captured so far.
		stopRecording();
		stopPlaying();

		// Nothing to send until the latest recording has been stopped in this fragment.
		if (!_hasRecorded) {
			return;
		}

		if (getContext() == null) {
			Log.w(TAG, "Unable to get attachment URI: context is null");
			return;
		}

		Uri attachmentUri;
		try {
			// getUriForFile throws IllegalArgumentException when the file lies outside the
			// provider's configured paths.
			attachmentUri = FileProvider.getUriForFile(getContext(), _contentAuthority, new File(_lastRecordingPath));
		} catch (IllegalArgumentException e) {
			Log.w(TAG, "Unable to get attachment URI: " + e.getMessage(), e);
			return;
		}

		Log.d(TAG, "attachmentUri = " + attachmentUri.toString());

		Intent send = new Intent(Intent.ACTION_SEND);
		send.setType("audio/mp4");

		if (!TextUtils.isEmpty(_feature.getEmailMessage())) {
			send.putExtra(Intent.EXTRA_TEXT, _feature.getEmailMessage());
		}
		if (!TextUtils.isEmpty(_feature.getEmailSubject())) {
			send.putExtra(Intent.EXTRA_SUBJECT, _feature.getEmailSubject());
		}
		if (!TextUtils.isEmpty(_feature.getEmailAddress())) {
			// A comma-separated string becomes the String array EXTRA_EMAIL expects; spaces after
			// commas stay part of each entry.
			send.putExtra(Intent.EXTRA_EMAIL, _feature.getEmailAddress().split(","));
		}
		send.putExtra(Intent.EXTRA_STREAM, attachmentUri);

		startActivity(Intent.createChooser(send, getString(R.string.feature_send_email_choose)));
	}

	@SuppressLint("InlinedApi")
	private void showPermissionInfo() {
		if (getContext() == null) {
			return;
		}

		// Targets this app's system settings page; NEW_TASK, NO_HISTORY and EXCLUDE_FROM_RECENTS
		// open it as a separate screen that isn't kept once left.
		Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
				Uri.parse("package:" + getContext().getPackageName()))
				.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
				.addCategory(Intent.CATEGORY_DEFAULT);

		// The snackbar appears only when some activity resolves the settings intent, so its action
		// always has a target.
		if (intent.resolveActivity(getContext().getPackageManager()) != null) {
			Snackbar snackbar = Snackbar.make(_buttons.get(0),
					getString(R.string.feature_record_audio_no_permission_short, getString(R.string.app_name)),
					Snackbar.LENGTH_LONG);
			snackbar.setAction(R.string.feature_record_audio_permission_settings, view -> startActivity(intent));
			snackbar.show();
		}
	}

	private void startRecording() {
		if (getContext() == null || getActivity() == null) {
			return;
		}

		// Without permission the method returns after asking; a grant later restarts it from
		// onRequestPermissionsResult.
		if (ContextCompat.checkSelfPermission(getContext(),
				Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.RECORD_AUDIO)) {
				// If this is a subsequent request, explain how to grant permission
				AlertDialogFragment fragment = AlertDialogFragment
						.newInstance(getString(R.string.feature_record_audio_no_permission, getString(R.string.app_name)), true);
				fragment.setAlertDialogFragmentListener(new AlertDialogFragment.AlertDialogFragmentListener() {
					@Override
					public void onAlertDialogPositiveButton(AlertDialogFragment fragment) {
						requestPermissions(new String[]{ Manifest.permission.RECORD_AUDIO }, MY_PERMISSIONS_RECORD_AUDIO);
					}

					@Override
					public void onAlertDialogNegativeButton(AlertDialogFragment fragment) {
						// Do nothing.
					}
				});
				fragment.show(getChildFragmentManager(), "permission rationale");
			} else {
				// Otherwise, request permission
				requestPermissions(new String[]{ Manifest.permission.RECORD_AUDIO }, MY_PERMISSIONS_RECORD_AUDIO);
			}
			return;
		}

		// Playback is stopped through audioManager whatever _isPlaying says, before the microphone
		// is opened.
		audioManager.stop();
		_isPlaying = false;

		_lastRecordingPath = generateFilePath(_filePath);

		// A recorder kept from a successful stop is reused; stop returns it to its initial state,
		// so every setter below runs again each time.
		if (_mediaRecorder == null) {
			_mediaRecorder = new MediaRecorder();
		}

		_mediaRecorder.setAudioEncodingBitRate(64000);
		_mediaRecorder.setAudioSamplingRate(44100);
		// MediaRecorder needs the source before the output format, and the output file and encoder
		// after it, all before prepare.
		_mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		_mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
		_mediaRecorder.setOutputFile(_lastRecordingPath);
		_mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);

		try {
			_mediaRecorder.prepare();
			// Throws when the microphone is held by another app or a call.
			_mediaRecorder.start();
		} catch (Exception e) {
			// Could be IllegalStateException, IOException, RuntimeException, etc.
			Log.d(TAG, "Exception while preparing or starting MediaRecorder: " + e.getMessage(), e);
			// A failed prepare or start leaves the recorder unusable; releasing and clearing it
			// makes the next attempt build a fresh one.
			_mediaRecorder.release();
			_mediaRecorder = null;
			// The latest path now names no recording, so preview and send have nothing to use.
			_hasRecorded = false;
			AlertDialogFragment fragment = AlertDialogFragment.newInstance(R.string.feature_record_audio_error, false);
			fragment.show(getChildFragmentManager(), "alert");
			return;
		}

		// These flags and buttons change only after start succeeds, so a failed prepare or start
		// leaves the UI as it was.
		_isRecording = true;
		_buttons.get(0).setSelected(true);
		_buttons.get(1).setEnabled(true);
		_buttons.get(2).setEnabled(true);

		// The feature's duration in seconds; posting at once shows the first value right away.
		_countdownTime = _feature.getDuration();
		_handler.post(_countdownUpdate);
	}

	private void stopRecording() {
		if (!_isRecording) {
			return;
		}

		// Clearing the flag first lets the countdown, onPause and the toggles all call this
		// without stopping twice.
		_isRecording = false;
		_handler.removeCallbacks(_countdownUpdate);

		// _isRecording guarantees a started recorder here, so stop is valid; it still throws when
		// nothing was captured.
		try {
			_mediaRecorder.stop();
			_hasRecorded = true;
		} catch (RuntimeException e) {
			// Thrown when no data was captured, as on a stop right after start: the file holds no
			// recording, and the recorder has to be built again.
			Log.d(TAG, "Exception while stopping MediaRecorder: " + e.getMessage(), e);
			_mediaRecorder.release();
			_mediaRecorder = null;
			_hasRecorded = false;
		}
		_status.setText("");
		_buttons.get(0).setSelected(false);

		// The reload lists the new clip; a file the loader can't play for at least one whole
		// second is deleted there.
		getLoaderManager().restartLoader(0, null, this);
	}

	private void startPlaying() {
		startPlaying(_lastRecordingPath);
	}

	private void startPlaying(String filePathOrUrl) {
		// For the latest clip, this stop is what sets _hasRecorded, so the check below then
		// passes.
		stopRecording();

		// Until the latest recording is stopped, its path may be null or a partial file, so
		// preview does nothing. A null path throws here.
		if (filePathOrUrl.equals(_lastRecordingPath) && !_hasRecorded) {
			return;
		}

		Uri uri;
		// Strings starting with http, which covers https, are parsed as URIs; anything else is
		// treated as a local path.
		if (filePathOrUrl.startsWith("http")) {
			uri = Uri.parse(filePathOrUrl);
		} else {
			uri = Uri.fromFile(new File(filePathOrUrl));
		}

		audioManager.playFile(uri, "Recorded Audio", null);

		_isPlaying = true;
		// Only a preview of the latest recording selects the preview button; list items and the
		// example leave it unselected, yet _isPlaying is still set so stopPlaying can stop them.
		_buttons.get(1).setSelected(filePathOrUrl.equals(_lastRecordingPath));
	}

	private void stopPlaying() {
		if (!_isPlaying) {
			return;
		}
		audioManager.stop();

		_isPlaying = false;
		_buttons.get(1).setSelected(false);
	}

	private List<RecordAudioFile> getCheckedFiles() {
		List<RecordAudioFile> checkedFiles = new ArrayList<>();
		// The array can keep false entries for rows checked and then unchecked, so each value is
		// tested, not just its key.
		SparseBooleanArray positions = _listView.getCheckedItemPositions();
		for (int i = 0; i < positions.size(); ++i) {
			if (positions.valueAt(i)) {
				checkedFiles.add(_listAdapter.getItem(positions.keyAt(i)));
			}
		}
		return checkedFiles;
	}

	private ColorStateList generateListTextColor() {
		// Selected rows take the default of the button text color, and the empty state set matches
		// everything else; order matters because ColorStateList uses the first matching set.
		int[][] states = new int[][] {
				new int[] { android.R.attr.state_selected},
				new int[] { }
		};
		int[] colors = new int[] {
				_feature.getButtonTextColor().getDefaultColor(),
				_feature.getForegroundColor()
		};
		return new ColorStateList(states, colors);
	}

	private StateListDrawable[] generateListBackgroundColors() {
		// Dark at index 0 and light at 1 alternate by row in getView; each shows the feature's
		// button color when selected and a fixed list color otherwise, and both stay empty when
		// there is no context.
		StateListDrawable[] colors = new StateListDrawable[2];

		StateListDrawable dark = new StateListDrawable();
		Context context = getContext();
		if (context != null) {
			dark.addState(new int[]{ android.R.attr.state_selected },
					new ColorDrawable(_feature.getDefaultButtonBackgroundColor()));
			dark.addState(StateSet.WILD_CARD,
					new ColorDrawable(ContextCompat.getColor(context, R.color.list_background_dark)));
		}
		colors[0] = dark;

		StateListDrawable light = new StateListDrawable();
		if (context != null) {
			light.addState(new int[]{ android.R.attr.state_selected },
					new ColorDrawable(_feature.getDefaultButtonBackgroundColor()));
			light.addState(StateSet.WILD_CARD,
					new ColorDrawable(ContextCompat.getColor(context, R.color.list_background_light)));
		}
		colors[1] = light;

		return colors;
	}

	private static String generateFilePath(String filePath) {
		// mkdirs creates the folder on first use; its result is ignored because it returns false
		// when the folder already exists.
		new File(filePath).mkdirs();

		Date now = new Date();
		synchronized (FILE_DATE_FORMAT) {
			return filePath + File.separator + FILE_DATE_FORMAT.format(now) + ".m4a";
		}
	}

	/**
	 * Binds each view by id through lookups that fail on a missing view, then wires the item click
	 * and the three buttons to the fragment's handlers.
	 */
	public static void inject(RecordAudioFragment fragment, Object source) {
		ButterKnife.Finder finder = ButterKnife.Finder.VIEW;

		View listView = finder.findRequiredView(source, R.id.recordAudioList,
				"field '_listView' and method 'onRecordingClick'");
		fragment._listView = (ListView) listView;
		((AdapterView<?>) listView).setOnItemClickListener(
				(parent, itemView, position, id) -> fragment.onRecordingClick(position));

		fragment._status = (TextView) finder.findRequiredView(source, R.id.recordAudioStatus, "field '_status'");
		fragment._divider = finder.findRequiredView(source, R.id.recordAudioDivider, "field '_divider'");
		fragment._directions = (TextView) finder.findRequiredView(source, R.id.recordAudioDirections, "field '_directions'");

		View playExample = finder.findRequiredView(source, R.id.recordAudioPlayExampleButton,
				"field '_playExample' and method 'playExample'");
		fragment._playExample = (TextView) playExample;
		playExample.setOnClickListener(v -> fragment.playExample());

		fragment._disclaimer = (TextView) finder.findRequiredView(source, R.id.recordAudioDisclaimer, "field '_disclaimer'");
		fragment._contextOverlay = finder.findRequiredView(source, R.id.recordAudioContextOverlay, "field '_contextOverlay'");
		fragment._title = (TextView) finder.findRequiredView(source, R.id.recordAudioTitle, "field '_title'");

		finder.findRequiredView(source, R.id.recordAudioSendButton, "method 'doSendRecording'")
				.setOnClickListener(v -> fragment.doSendRecording());
		finder.findRequiredView(source, R.id.recordAudioRecordButton, "method 'doToggleRecording'")
				.setOnClickListener(v -> fragment.doToggleRecording());
		finder.findRequiredView(source, R.id.recordAudioPreviewButton, "method 'doTogglePreview'")
				.setOnClickListener(v -> fragment.doTogglePreview());

		fragment._buttons = ButterKnife.Finder.listOf(
				(Button) finder.findRequiredView(source, R.id.recordAudioRecordButton, "_buttons"),
				(Button) finder.findRequiredView(source, R.id.recordAudioPreviewButton, "_buttons"),
				(Button) finder.findRequiredView(source, R.id.recordAudioSendButton, "_buttons")
		);
	}

	/**
	 * Drops every view reference so the fragment keeps none of the destroyed hierarchy.
	 */
	public static void reset(RecordAudioFragment fragment) {
		fragment._listView = null;
		fragment._status = null;
		fragment._divider = null;
		fragment._directions = null;
		fragment._playExample = null;
		fragment._disclaimer = null;
		fragment._contextOverlay = null;
		fragment._title = null;
		fragment._buttons = null;
	}

	/**
	 * Static, so it keeps no reference to the fragment and depends only on the context and file
	 * limit it is given.
	 */
	@SuppressWarnings("unused")
	private static class RecordAudioFileLoader extends CompleteAsyncTaskLoader<List<RecordAudioFile>> {

		private static final String TAG = RecordAudioFileLoader.class.getSimpleName();

		private final Context _context;
		private final int _fileLimit;

		RecordAudioFileLoader(Context context, int fileLimit) {
			super(context);

			_context = context;
			_fileLimit = fileLimit;
		}

		@Override
		public List<RecordAudioFile> loadInBackground() {
			File filePath;
			if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
				filePath = new File(_context.getExternalFilesDir(null), "RecordAudioFilesExternal");
			} else {
				filePath = new File(_context.getFilesDir(), "RecordAudioFilesInternal");
			}

			// listFiles returns null when the folder doesn't exist yet, as before the first
			// recording, and that becomes an empty list.
			File[] filesArray = filePath.listFiles();
			if (filesArray == null) {
				filesArray = new File[0];
			}

			List<RecordAudioFile> files = new ArrayList<>(filesArray.length);

			for (File file : filesArray) {
				String name = file.getName();
				// Only the text before the first dot is parsed, which for generated names is the
				// timestamp.
				int extIndex = name.indexOf(".");
				if (extIndex >= 0) {
					name = name.substring(0, extIndex);
				}

				// The modification time is the fallback when the name doesn't parse; a name that
				// parses replaces it.
				Date date = new Date(file.lastModified());
				try {
					synchronized (FILE_DATE_FORMAT) {
						date = FILE_DATE_FORMAT.parse(name);
					}
				} catch (ParseException e) {
					Log.w(TAG, "ParseException getting date from file name: " + name, e);
				}

				// Duration is in whole seconds, so a clip shorter than one second counts as 0 and
				// is deleted along with files MediaPlayer can't open.
				int duration = getAudioFileDuration(file);
				// Delete files that can't be played
				if (duration > 0) {
					files.add(new RecordAudioFile(file, duration, date));
				} else {
					//noinspection ResultOfMethodCallIgnored
					file.delete();
				}
			}

			// Newest first by RecordAudioFile.compareTo, so positions from _fileLimit onward hold
			// the oldest clips.
			Collections.sort(files);

			// Keep only the newest files up to the limit
			while (files.size() > _fileLimit) {
				// With a limit of 5 and 7 files, index 5 is removed and deleted twice; a limit of
				// 0 deletes every file.
				files.remove(_fileLimit).filePath.delete();
			}

			return files;
		}

		private int getAudioFileDuration(File file) {
			// MediaPlayer.create returns null when the file can't be opened or prepared; otherwise
			// the player is released right after its length is read.
			MediaPlayer player = MediaPlayer.create(_context, Uri.fromFile(file));
			if (player == null) {
				return 0;
			}
			int duration = player.getDuration();
			player.release();
			// Milliseconds to whole seconds by truncation: 2999 ms gives 2, and 999 ms gives 0.
			return duration / 1000;
		}
	}

	/**
	 * Inner class so it can use the fragment's getString, getActivity and color helpers; it must
	 * be built once the fragment has a context.
	 */
	private class RecordAudioFileAdapter extends ArrayAdapter<RecordAudioFile> {

		private final LayoutInflater _layoutInflater;
		private final SimpleDateFormat _dateFormat;
		private final String _nameFormat;
		private final String _durationFormat;
		private final ColorStateList _textColor;

		RecordAudioFileAdapter() {
			super(RecordAudioFragment.this.getContext(), 0);

			_layoutInflater = LayoutInflater.from(getContext());
			_textColor = generateListTextColor();

			char[] order = DateFormat.getDateFormatOrder(getActivity());
			// The pattern follows the device's day, month and year order, so an order of d, M, y
			// gives d-M-y.
			_dateFormat = new SimpleDateFormat(order[0] + "-" + order[1] + "-" + order[2], Locale.getDefault());

			_nameFormat = getString(R.string.feature_record_audio_item_name_format);
			_durationFormat = getString(R.string.feature_record_audio_item_duration_format);
		}

		/**
		 * Replaces the whole contents; a null list leaves the adapter empty.
		 */
		@TargetApi(Build.VERSION_CODES.HONEYCOMB)
		public void setData(List<RecordAudioFile> data) {
			clear();
			if (data != null) {
				addAll(data);
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = _layoutInflater.inflate(R.layout.record_audio_list_item, parent, false);
			}

			// Even positions take the dark drawable and odd ones the light.
			StateListDrawable[] drawables = generateListBackgroundColors();
			convertView.setBackground(drawables[position % drawables.length]);

			// The holder is cached in the row's tag, so recycled rows skip the view lookups.
			SimpleHolder holder = SimpleHolder.get(convertView, _textColor);
			RecordAudioFile item = getItem(position);
			if (item != null) {
				// Rows are numbered position + 1, so the newest clip is 1 and numbers shift as
				// clips are added or deleted.
				holder.name.setText(String.format(Locale.getDefault(), _nameFormat, position + 1));
				holder.duration.setText(String.format(Locale.getDefault(), _durationFormat, item.duration));
				holder.date.setText(_dateFormat.format(item.date));
			}

			return convertView;
		}
	}

	/**
	 * Caches a row's three text views in the row's tag; their text color is set only when the
	 * holder is first created.
	 */
	static class SimpleHolder {
		public TextView name;
		public TextView duration;
		public TextView date;

		public static SimpleHolder get(View convertView, ColorStateList textColor) {
			if (convertView.getTag() instanceof SimpleHolder) {
				return (SimpleHolder) convertView.getTag();
			}
			return new SimpleHolder(convertView, textColor);
		}

		private SimpleHolder(View view, ColorStateList textColor) {
			inject(this, view);

			name.setTextColor(textColor);
			duration.setTextColor(textColor);
			date.setTextColor(textColor);

			view.setTag(this);
		}

		public static void inject(SimpleHolder holder, Object source) {
			ButterKnife.Finder finder = ButterKnife.Finder.VIEW;
			holder.date = (TextView) finder.findRequiredView(source, R.id.recordAudioItemDate, "field 'date'");
			holder.duration = (TextView) finder.findRequiredView(source, R.id.recordAudioItemDuration, "field 'duration'");
			holder.name = (TextView) finder.findRequiredView(source, R.id.recordAudioItemName, "field 'name'");
		}
	}

	/**
	 * One listed clip: its file, its length in whole seconds and a date taken from its name or
	 * modification time.
	 */
	static class RecordAudioFile implements Comparable<RecordAudioFile> {
		public final File filePath;
		public final int duration;
		public final Date date;

		public RecordAudioFile(File _filePath, int _duration, Date _date) {
			filePath = _filePath;
			duration = _duration;
			date = _date;
		}

		@Override
		public int compareTo(RecordAudioFile another) {
			// Negated so later dates sort first, which the loader's trim of the oldest clips
			// depends on.
			return -date.compareTo(another.date);
		}
	}
}
