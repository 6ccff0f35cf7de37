/*
 * Lets the user collect photos or videos for a configurable feature, picked from a gallery app or
 * captured with a camera app, keeps a capped history of them in a local SQLite table, and lists
 * that history with multi-select deletion. The RecordMedia object passed in the arguments supplies
 * colors, texts, caps and which media kinds are allowed. The photo/video mode decides which
 * gallery type, capture intent, list query and example are used. Results from other apps arrive in
 * onActivityResult and become RecordMediaItem objects. AddItemTask writes each one on a background
 * thread, and each write restarts loader 0, which re-queries the table for the current mode and
 * refills the adapter. View fields are bound by inject after inflation and cleared by reset when
 * the view is destroyed, so the media scan callback checks _listView for null before touching the
 * UI.
 */
package com.quavaren.wallaby;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.provider.Settings;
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

import androidx.annotation.ArrayRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;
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
import com.quavaren.wallaby.feature.RecordMedia;
import com.jacobsmedia.activity.VideoPlayerActivity;
import com.jacobsmedia.view.AlertDialogFragment;
import com.jacobsmedia.view.ListDialogFragment;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Hosts the whole flow and is its own loader, multi-select and list-dialog callback. One mode
 * flag, _isPhotoMode, is shared by the loader, the pick and capture paths and the preview and send
 * buttons.
 */
@SuppressWarnings({"ConstantConditions", "WeakerAccess"})
public class RecordMediaFragment extends Fragment implements LoaderManager.LoaderCallbacks<List<RecordMediaFragment.RecordMediaItem>>,
        MultiSelectionUtil.MultiChoiceModeListener,
        ListDialogFragment.ListDialogFragmentListener {

    // Applied to _buttons, whose order is record, preview, send. Only index 0, the record button,
    // starts enabled; toggleMode enables preview and send once a last item exists for the mode.
    static final ButterKnife.Setter<Button, RecordMedia> BUTTON_SETTER = new ButterKnife.Setter<Button, RecordMedia>() {
        @Override
        public void set(@NonNull Button button, RecordMedia value, int index) {
            button.setTextColor(value.getButtonTextColor());
            setBackground(button, value.getButtonBackgroundDrawable());

            button.setEnabled(index == 0);
        }
    };
    private static final String TAG = RecordMediaFragment.class.getSimpleName();
    // Request codes that route results in onActivityResult and onRequestPermissionsResult. The
    // pick code is used for both image and video picks.
    private static final int RESULT_PICK_IMAGE = 1943;
    private static final int RESULT_CAPTURE_MEDIA = 1984;
    private static final int PERMISSION_CAPTURE_MEDIA = 246;
    // Bundle keys for the mode and the pending camera file. The file must survive recreation
    // because the capture result refers to it only through this field.
    private static final String STATE_PHOTO_MODE = "com.quavaren.wallaby.PhotoMode";
    private static final String STATE_CAMERA_FILE = "com.quavaren.wallaby.CameraFile";
    // Used as the temp-file prefix, so a captured photo's name starts with its capture timestamp,
    // and createTempFile adds a generated suffix before ".jpg".
    private static final SimpleDateFormat FILE_DATE_FORMAT =
            new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);
    // Directory for camera output. Its location is handed to the camera app through a FileProvider
    // URI, so it must lie within a path the provider is configured to share.
    private static final File FILE_PATH =
            new File(Environment.getExternalStorageDirectory(), "Pictures");

    ListView _listView;
    Button _togglePhotoButton;
    TextView _playExample;
    TextView _directions;
    View _toggleContainer;
    View _contextOverlay;
    TextView _disclaimer;
    View _divider;
    Button _toggleVideoButton;
    TextView _title;
    // Filled by inject in the fixed order record, preview, send; code elsewhere indexes it as 0, 1
    // and 2.
    List<Button> _buttons;

    private RecordMediaSqlHelper _sqlHelper;
    private RecordMedia _feature;
    private RecordMediaItemAdapter _listAdapter;
    private boolean _isPhotoMode;
    // Built in onAttach as the package name plus ".fileprovider". It must equal the authority of a
    // FileProvider declared for the app, or getUriForFile throws IllegalArgumentException.
    private String _contentAuthority;
    private File _cameraFile;
    // Set when a permission request is refused and consumed in onResume, so the settings hint
    // shows once per refusal.
    private boolean _wasPermissionDenied = false;
    // Most recent photo and video added in this instance. Only the pick and capture handlers set
    // them and they are not saved in instance state, so after recreation both are null and preview
    // and send stay disabled until a new item arrives.
    private RecordMediaItem _lastPhoto;
    private RecordMediaItem _lastVideo;

    // Running count of checked rows for the action-mode title. For example, checking two rows and
    // unchecking one leaves it at 1. It resets to 0 when a new action mode is created.
    private int _checkedCount = 0;
    private MultiSelectionUtil.Controller _multiSelectionController;

    // The feature travels as a parcelable argument so it survives fragment recreation;
    // onCreateView throws if it is absent.
    public static RecordMediaFragment newInstance(RecordMedia feature) {
        RecordMediaFragment fragment = new RecordMediaFragment();
        Bundle arguments = new Bundle(1);
        arguments.putParcelable("com.quavaren.wallaby.feature", feature);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The context is available here, before any view code runs, so the authority is ready for
        // startCapture and the scan callback.
        _contentAuthority = context.getPackageName() + ".fileprovider";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_record_media, container, false);

        // Returning true consumes every touch on the root view, so touches do not reach views
        // beneath this fragment. performClick keeps accessibility click handling working.
        view.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                v.performClick();
                return true;
            }
        });
        // Must run before any field use below, since all the underscore view fields are null until
        // bound here.
        inject(this, view);
        // While visible during action mode, the overlay swallows touches so the controls under it
        // cannot be used mid-selection.
        _contextOverlay.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                v.performClick();
                return true;
            }
        });

        _feature = getArguments().getParcelable("com.quavaren.wallaby.feature");

        if (_feature == null) {
            throw new RuntimeException("Missing data");
        }

        // A recreated fragment keeps the mode and the camera file that a pending capture result
        // needs.
        _isPhotoMode = savedInstanceState == null
                ? _feature.savePhotos() : savedInstanceState.getBoolean(STATE_PHOTO_MODE);
        if (savedInstanceState != null) {
            _cameraFile = (File) savedInstanceState.getSerializable(STATE_CAMERA_FILE);
        }

        int foregroundColor = _feature.getForegroundColor();
        view.setBackgroundColor(_feature.getBackgroundColor());
        _divider.setBackgroundColor(_feature.getHeaderColor());

        _title.setText(_feature.getName());
        _title.setTextColor(foregroundColor);
        if (!TextUtils.isEmpty(_feature.getDirections())) {
            _directions.setText(_feature.getDirections());
            _directions.setTextColor(foregroundColor);
        }
        if (!TextUtils.isEmpty(_feature.getDisclaimer())) {
            _disclaimer.setText(_feature.getDisclaimer());
            _disclaimer.setTextColor(foregroundColor);
        }
        _playExample.setTextColor(foregroundColor);
        // Styles the record, preview and send buttons from the feature and leaves only the record
        // button enabled.
        ButterKnife.apply(_buttons, BUTTON_SETTER, _feature);

        // The mode toggle is offered only when both photos and videos are allowed; otherwise the
        // container is hidden and the mode stays at its initial value unless a pick of the other
        // type switches it.
        if (_feature.savePhotos() && _feature.saveVideos()) {
            _togglePhotoButton.setTextColor(_feature.getInverseColorStateList());
            _togglePhotoButton.getBackground().setColorFilter(foregroundColor, PorterDuff.Mode.MULTIPLY);
            _toggleVideoButton.setTextColor(_feature.getInverseColorStateList());
            _toggleVideoButton.getBackground().setColorFilter(foregroundColor, PorterDuff.Mode.MULTIPLY);
        } else {
            _toggleContainer.setVisibility(View.GONE);
        }

        // _isPhotoMode already equals the argument here, so reload is false and no loader restart
        // happens before onActivityCreated creates the SQL helper and adapter. The call only sets
        // button labels, selection and enabled states.
        toggleMode(_isPhotoMode);

        // Multiple Choice!
        _multiSelectionController =
                MultiSelectionUtil.attachMultiSelectionController(_listView, (AppCompatActivity) getActivity(), this);

        // Restores checked rows and action mode after recreation; savedInstanceState may be null
        // on a first creation.
        _multiSelectionController.tryRestoreInstanceState(savedInstanceState);

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The feature's photo and video counts become the caps that addItem enforces by trimming
        // the oldest rows.
        _sqlHelper =
                new RecordMediaSqlHelper(getContext(), _feature.getPhotoCount(), _feature.getVideoCount());

        _listAdapter = new RecordMediaItemAdapter();
        _listView.setAdapter(_listAdapter);
        // Loader 0 is the only loader. Every later refresh calls restartLoader with the same id,
        // so onCreateLoader builds a new loader bound to the current mode.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The flag is cleared before showing, so returning to the screen again does not repeat the
        // hint.
        if (_wasPermissionDenied) {
            _wasPermissionDenied = false;
            showPermissionInfo();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(STATE_PHOTO_MODE, _isPhotoMode);
        outState.putSerializable(STATE_CAMERA_FILE, _cameraFile);
        // The controller is gone while the view is destroyed, as on the back stack.
        if (_multiSelectionController != null) {
            _multiSelectionController.saveInstanceState(outState);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The helper is created in onActivityCreated, so it can still be null if the fragment is
        // destroyed before that ran.
        if (_sqlHelper != null) {
            _sqlHelper.close();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Ends any open action mode before the views it refers to are released, then reset nulls
        // every bound view.
        if (_multiSelectionController != null) {
            _multiSelectionController.finish();
            _multiSelectionController = null;
        }
        reset(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A pick can return the other media type. For example, in photo mode a "video/mp4" result
        // switches to video mode when videos are allowed and is then handled as a video pick. A
        // null or unmatched type shows an alert and stops. When data is null the type checks are
        // skipped and the handler deals with the result code alone.
        if (requestCode == RESULT_PICK_IMAGE) {
            String mimeType = null;
            if (data != null) {
                // The content resolver can return null for an unknown type, which the checks below
                // treat as a mismatch.
                mimeType = getContext().getContentResolver().getType(data.getData());

                if (_isPhotoMode && (mimeType == null || !mimeType.startsWith("image/"))) {
                    if (mimeType != null && mimeType.startsWith("video/") && _feature.saveVideos()) {
                        toggleMode(false);
                    } else {
                        AlertDialogFragment.newInstance(R.string.feature_record_media_photo_not_chosen, false)
                                .show(getChildFragmentManager(), "alert");
                        return;
                    }
                } else if (!_isPhotoMode && (mimeType == null || !mimeType.startsWith("video/"))) {
                    if (mimeType != null && mimeType.startsWith("image/") && _feature.savePhotos()) {
                        toggleMode(true);
                    } else {
                        AlertDialogFragment.newInstance(R.string.feature_record_media_video_not_chosen, false)
                                .show(getChildFragmentManager(), "alert");
                        return;
                    }
                }
            }
            if (_isPhotoMode) {
                handleImagePick(resultCode, data, mimeType);
            } else {
                handleVideoPick(resultCode, data, mimeType);
            }
        } else if (requestCode == RESULT_CAPTURE_MEDIA) {
            if (_isPhotoMode) {
                handleImageCapture(resultCode);
            } else {
                handleVideoCapture(resultCode, data);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == PERMISSION_CAPTURE_MEDIA) {
            // An empty grantResults array means the request was interrupted, and that counts as a
            // refusal. On a grant, startCapture runs again and now passes its permission check.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startCapture();
            } else {
                _wasPermissionDenied = true;
            }
        }
    }

    @Override
    public Loader<List<RecordMediaItem>> onCreateLoader(int id, Bundle args) {
        // The loader copies the mode at construction, so a mode change needs restartLoader for the
        // list to switch media kinds.
        return new RecordMediaItemLoader(getContext(), _sqlHelper, _isPhotoMode);
    }

    @Override
    public void onLoadFinished(Loader<List<RecordMediaItem>> loader, List<RecordMediaItem> items) {
        _listAdapter.setData(items);
    }

    @Override
    public void onLoaderReset(Loader<List<RecordMediaItem>> loader) {
        // Empties the list when the loader is reset so no rows point at stale data.
        _listAdapter.clear();
    }

    // Multi-select callbacks
    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        // Each new action mode starts counting from zero; onItemCheckedStateChanged then adds or
        // subtracts one per change.
        _checkedCount = 0;
        _contextOverlay.setVisibility(View.VISIBLE);
        mode.getMenuInflater().inflate(R.menu.record_audio_context, menu);
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        return true;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        if (item.getItemId() == R.id.action_record_audio_context_delete) {
            // The checked rows are read on the UI thread and passed to the task, which deletes
            // them by row id in the background, then restarts the loader so the list reloads from
            // the table.
            List<RecordMediaItem> items = getCheckedFiles();

            new DeleteItemTask(_sqlHelper, items, new TaskCompleteListener() {
                @Override
                public void onTaskComplete(boolean success) {
                    getLoaderManager().restartLoader(0, null, RecordMediaFragment.this);
                }
            }).execute();

            mode.finish();
            return true;
        }
        return false;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        _contextOverlay.setVisibility(View.GONE);
    }

    @Override
    public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
        // Keeps the count in step with each check change and shows it through the format string in
        // the title.
        _checkedCount += checked ? 1 : -1;
        mode.setTitle(getString(R.string.feature_record_audio_selected_count_format, _checkedCount));
    }

    @Override
    public void onListItemSelected(ListDialogFragment fragment, int index) {
        fragment.dismiss();
        // Relies on the sources array resources listing the gallery entry first; any other index
        // starts a camera capture.
        if (index == 0) {
            startGalleryPick();
        } else {
            startCapture();
        }
    }

    public void toggleMode(Button button) {
        // The photo button selects photo mode and any other button selects video mode.
        toggleMode(button == _togglePhotoButton);
    }

    public void playExample() {
        // Opens the feature's example for the current mode. The play-example view is invisible
        // when that example string is empty.
        if (_isPhotoMode) {
            startActivity(ImageViewerFragment.createFullscreenIntent(getContext(), Uri.parse(_feature.getPhotoExample())));
        } else {
            Intent intent = new Intent(getContext(), VideoPlayerActivity.class);
            intent.setData(Uri.parse(_feature.getVideoExample()));
            startActivity(intent);
        }
    }

    public void onItemClick(int position) {
        // Each row carries its own isPhoto flag, so the viewer is chosen per item rather than by
        // the current mode.
        RecordMediaItem item = _listAdapter.getItem(position);
        if (item.isPhoto) {
            startActivity(ImageViewerFragment.createFullscreenIntent(getContext(), item.uri));
        } else {
            Intent intent = new Intent(getContext(), VideoPlayerActivity.class);
            intent.setData(item.uri);
            startActivity(intent);
        }
    }

    public void chooseItem() {
        // Without any camera the source dialog is skipped and the gallery opens directly;
        // otherwise the dialog's choice arrives in onListItemSelected.
        if (getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
            @ArrayRes
            int arrayRes = _isPhotoMode ? R.array.feature_record_media_photo_sources : R.array.feature_record_media_video_sources;
            ListDialogFragment fragment = ListDialogFragment.newInstance(0, getResources().getStringArray(arrayRes), true);
            fragment.setListDialogFragmentListener(this);
            fragment.show(getChildFragmentManager(), "dialog");
        } else {
            startGalleryPick();
        }
    }

    public void previewItem() {
        // Does nothing when the current mode has no last item; toggleMode keeps this button
        // disabled in that case.
        if (_isPhotoMode && _lastPhoto != null) {
            startActivity(ImageViewerFragment.createFullscreenIntent(getContext(), _lastPhoto.uri));
        } else if (!_isPhotoMode && _lastVideo != null) {
            Intent intent = new Intent(getContext(), VideoPlayerActivity.class);
            intent.setData(_lastVideo.uri);
            startActivity(intent);
        }
    }

    public void sendItem() {
        // Shares the last item of the current mode with its stored MIME type. Address text is
        // split on commas, so "one,two" becomes a two-entry array; spaces next to commas are kept.
        RecordMediaItem item = _isPhotoMode ? _lastPhoto : _lastVideo;
        if (item != null) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType(item.type);
            if (!TextUtils.isEmpty(_feature.getEmailMessage())) {
                intent.putExtra(Intent.EXTRA_TEXT, _feature.getEmailMessage());
            }
            if (!TextUtils.isEmpty(_feature.getEmailSubject())) {
                intent.putExtra(Intent.EXTRA_SUBJECT, _feature.getEmailSubject());
            }
            if (!TextUtils.isEmpty(_feature.getEmailAddress())) {
                intent.putExtra(Intent.EXTRA_EMAIL, _feature.getEmailAddress().split(","));
            }
            intent.putExtra(Intent.EXTRA_STREAM, item.uri);
            startActivity(Intent.createChooser(intent, getString(R.string.feature_send_email_choose)));
        }
    }

    private void toggleMode(boolean toPhotoMode) {
        // reload is computed before _isPhotoMode is overwritten; a call that does not change the
        // mode only refreshes button state and leaves the loader alone.
        boolean reload = _isPhotoMode != toPhotoMode;
        if (toPhotoMode) {
            _togglePhotoButton.setSelected(true);
            _toggleVideoButton.setSelected(false);

            _buttons.get(0).setText(R.string.feature_record_media_record_photo);
            _playExample.setVisibility(TextUtils.isEmpty(_feature.getPhotoExample()) ? View.INVISIBLE : View.VISIBLE);

            // Preview and send need a last item for this mode, so they are enabled exactly when
            // one exists.
            if (_lastPhoto == null) {
                _buttons.get(1).setEnabled(false);
                _buttons.get(2).setEnabled(false);
            } else {
                _buttons.get(1).setEnabled(true);
                _buttons.get(2).setEnabled(true);
            }
        } else {
            _togglePhotoButton.setSelected(false);
            _toggleVideoButton.setSelected(true);

            _buttons.get(0).setText(R.string.feature_record_media_record_video);
            _playExample.setVisibility(TextUtils.isEmpty(_feature.getVideoExample()) ? View.INVISIBLE : View.VISIBLE);

            if (_lastVideo == null) {
                _buttons.get(1).setEnabled(false);
                _buttons.get(2).setEnabled(false);
            } else {
                _buttons.get(1).setEnabled(true);
                _buttons.get(2).setEnabled(true);
            }
        }

        _isPhotoMode = toPhotoMode;

        if (reload) {
            getLoaderManager().restartLoader(0, null, this);
        }
    }

    private void startGalleryPick() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType(_isPhotoMode ? "image/*" : "video/*");

        // resolveActivity avoids launching an intent no app can handle; in that case an alert
        // replaces the pick.
        if (intent.resolveActivity(getContext().getPackageManager()) != null) {
            startActivityForResult(intent, RESULT_PICK_IMAGE);
        } else {
            AlertDialogFragment.newInstance(
                    _isPhotoMode ? R.string.feature_record_media_photo_gallery_unavailable :
                            R.string.feature_record_media_video_gallery_unavailable, false)
                    .show(getChildFragmentManager(), "alert");
        }
    }

    private void startCapture() {
        Intent intent;
        if (_isPhotoMode) {
            // Only photo capture writes into FILE_PATH, so only that path asks for storage
            // permission. When permission is missing the method returns, and capture resumes from
            // onRequestPermissionsResult after a grant.
            if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {

                // Rationale
                if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    AlertDialogFragment fragment = AlertDialogFragment.newInstance(
                            getString(R.string.feature_record_media_no_permission, getString(R.string.app_name)), true);
                    fragment.setAlertDialogFragmentListener(new AlertDialogFragment.AlertDialogFragmentListener() {
                        @Override
                        public void onAlertDialogPositiveButton(AlertDialogFragment fragment) {
                            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    PERMISSION_CAPTURE_MEDIA);
                        }

                        @Override
                        public void onAlertDialogNegativeButton(AlertDialogFragment fragment) {
                        }
                    });
                    fragment.show(getChildFragmentManager(), "rationale dialog");
                } else { // No rationale
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_CAPTURE_MEDIA);
                }
                return;
            }
            intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // The mkdirs result is ignored; if the directory still does not exist, createTempFile
            // throws IOException and the catch below shows the error alert.
            FILE_PATH.mkdirs();
            try {
                // The file is created before launch so its provider URI can be passed as
                // EXTRA_OUTPUT. The camera app writes the full image into it, and
                // handleImageCapture reads it back through _cameraFile.
                _cameraFile = File.createTempFile(FILE_DATE_FORMAT.format(new Date()), ".jpg", FILE_PATH);
                Uri cameraFileUri = FileProvider.getUriForFile(getContext(), _contentAuthority, _cameraFile);
                Log.d(TAG, "cameraFileUri = " + cameraFileUri.toString());
                intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraFileUri);
            } catch (IOException | IllegalArgumentException e) {
                Log.e(TAG, "Error creating temp file for camera photo: " + e.getMessage(), e);
                if (_cameraFile != null) {
                    _cameraFile.delete();
                    _cameraFile = null;
                }

                AlertDialogFragment.newInstance(R.string.feature_record_media_photo_file_error, false)
                        .show(getChildFragmentManager(), "alert");
                return;
            }
        } else {
            intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
            // EXTRA_DURATION_LIMIT is read in seconds by the capture app, so the feature's
            // duration value is used as seconds.
            intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, _feature.getDuration());
        }

        if (intent.resolveActivity(getContext().getPackageManager()) != null) {
            startActivityForResult(intent, RESULT_CAPTURE_MEDIA);
        } else {
            // When no camera app can take the intent, the temp file created for the photo is
            // removed before the alert.
            if (_cameraFile != null) {
                _cameraFile.delete();
                _cameraFile = null;
            }
            AlertDialogFragment.newInstance(R.string.feature_record_media_camera_unavailable, false)
                    .show(getChildFragmentManager(), "alert");
        }
    }

    private void handleImagePick(int resultCode, Intent data, String mimeType) {
        // A canceled pick is silent; any other non-OK code shows an error. The item gets id 0
        // until AddItemTask stores the inserted row id on it.
        if (resultCode == Activity.RESULT_OK && data != null) {
            _lastPhoto = new RecordMediaItem(data.getData(), mimeType, new Date());
            // Called after _lastPhoto is set so that preview and send become enabled; it also
            // switches mode and restarts the loader when needed.
            toggleMode(true);

            new AddItemTask(_sqlHelper, new TaskCompleteListener() {
                @Override
                public void onTaskComplete(boolean success) {
                    getLoaderManager().restartLoader(0, null, RecordMediaFragment.this);
                }
            }).execute(_lastPhoto);
        } else if (resultCode != Activity.RESULT_CANCELED){
            AlertDialogFragment.newInstance(R.string.feature_record_media_photo_pick_error, false)
                    .show(getChildFragmentManager(), "alert");
        }
    }

    private void handleVideoPick(int resultCode, Intent data, String mimeType) {
        if (resultCode == Activity.RESULT_OK && data != null) {
            // Reads the duration by opening the video with MediaPlayer on the UI thread before the
            // item is stored.
            _lastVideo = RecordMediaItem.newVideoInstance(getContext(), data.getData(), mimeType, new Date());
            toggleMode(false);

            new AddItemTask(_sqlHelper, new TaskCompleteListener() {
                @Override
                public void onTaskComplete(boolean success) {
                    getLoaderManager().restartLoader(0, null, RecordMediaFragment.this);
                }
            }).execute(_lastVideo);
        } else if (resultCode != Activity.RESULT_CANCELED){
            AlertDialogFragment.newInstance(R.string.feature_record_media_video_pick_error, false)
                    .show(getChildFragmentManager(), "alert");
        }
    }

    private void handleImageCapture(int resultCode) {
        // The photo was written to _cameraFile, which may have been restored from instance state
        // after recreation.
        if (resultCode == Activity.RESULT_OK) {
            // Scan file after taking picture. The URI of the scanned file (which will be in the media
            // store) will be reported to the completion listener.
            MediaScannerConnection.scanFile(
                    getContext(), new String[]{ _cameraFile.toString() }, null,
                    new MediaScannerConnection.OnScanCompletedListener() {
                        @Override
                        public void onScanCompleted(String path, Uri uri) {
                            Log.d(TAG, "scanFile: " + path + " = " + (uri == null ? "null" : uri.toString()));
                            String type;
                            // When the scanner gives no media-store URI, the file's provider URI
                            // is used and the type is set to "image/jpeg". If that also fails, the
                            // file is deleted and an error is shown.
                            if (uri == null) {
                                try {
                                    uri = FileProvider.getUriForFile(getContext(), _contentAuthority, _cameraFile);
                                    type = "image/jpeg";
                                } catch (IllegalArgumentException iae) {
                                    Log.w(TAG, "Unable to get camera file URI: " + iae.getMessage(), iae);
                                    if (_cameraFile != null) {
                                        _cameraFile.delete();
                                        _cameraFile = null;
                                    }
                                    // UI work from the scan callback is posted to the list view so
                                    // it runs on the main thread, and it is skipped when the view
                                    // has already been destroyed.
                                    if (_listView != null) {
                                        _listView.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                AlertDialogFragment.newInstance(
                                                        R.string.feature_record_media_photo_capture_error, false)
                                                        .show(getChildFragmentManager(), "alert");
                                            }
                                        });
                                    }
                                    return;
                                }
                            } else {
                                ContentResolver cr = getContext().getContentResolver();
                                type = cr.getType(uri);
                            }

                            // Stored with the resolver's type when the scan produced a media-store
                            // URI, or with "image/jpeg" for the provider fallback.
                            _lastPhoto = new RecordMediaItem(uri, type, new Date());

                            new AddItemTask(_sqlHelper, new TaskCompleteListener() {
                                @Override
                                public void onTaskComplete(boolean success) {
                                    getLoaderManager().restartLoader(0, null, RecordMediaFragment.this);
                                }
                            }).execute(_lastPhoto);

                            if (_listView != null) {
                                _listView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Run after _lastPhoto is set, so preview and send are
                                        // enabled when the mode buttons refresh.
                                        toggleMode(true);
                                    }
                                });
                            }
                        }
                    });
        } else {
            // On cancel or failure the pre-created temp file is deleted, since the camera app may
            // have left it empty; only non-cancel codes show an alert.
            if (_cameraFile != null) {
                _cameraFile.delete();
                _cameraFile = null;
            }
            if (resultCode != Activity.RESULT_CANCELED) {
                AlertDialogFragment.newInstance(R.string.feature_record_media_photo_capture_error, false)
                        .show(getChildFragmentManager(), "alert");
            }
        }
    }

    private void handleVideoCapture(int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK && data != null) {
            ContentResolver cr = getContext().getContentResolver();
            // The capture app returns the video's URI in the result data; its type comes from the
            // content resolver and its duration from newVideoInstance.
            _lastVideo = RecordMediaItem.newVideoInstance(getContext(), data.getData(), cr.getType(data.getData()), new Date());
            toggleMode(false);

            new AddItemTask(_sqlHelper, new TaskCompleteListener() {
                @Override
                public void onTaskComplete(boolean success) {
                    getLoaderManager().restartLoader(0, null, RecordMediaFragment.this);
                }
            }).execute(_lastVideo);
        } else if (resultCode != Activity.RESULT_CANCELED){
            AlertDialogFragment.newInstance(R.string.feature_record_media_video_capture_error, false)
                    .show(getChildFragmentManager(), "alert");
        }
    }

    private void showPermissionInfo() {
        // Intent to this app's system settings page, where a refused permission can be granted
        // again.
        final Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getContext().getPackageName()))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_NO_HISTORY)
                .addCategory(Intent.CATEGORY_DEFAULT);

        // The Snackbar with a settings action is offered only when some activity can open that
        // page.
        if (intent.resolveActivity(getContext().getPackageManager()) != null) {
            Snackbar snackbar = Snackbar.make(_buttons.get(0),
                    getString(R.string.feature_record_media_no_permission, getString(R.string.app_name)), Snackbar.LENGTH_LONG);

            snackbar.setAction(R.string.feature_record_audio_permission_settings, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(intent);
                }
            });
            snackbar.show();
        }
    }

    // The array holds an entry for every position whose state changed, including unchecked ones
    // set to false, so only true values are collected.
    private List<RecordMediaItem> getCheckedFiles() {
        List<RecordMediaItem> items = new ArrayList<>(_listAdapter.getCount());
        SparseBooleanArray checked = _listView.getCheckedItemPositions();

        for (int i = 0; i < checked.size(); i++) {
            if (checked.valueAt(i)) {
                items.add(_listAdapter.getItem(checked.keyAt(i)));
            }
        }

        return items;
    }

    private ColorStateList generateListTextColor() {
        // ColorStateList uses the first state set that matches. The empty set matches every state,
        // so it must stay last or the selected color would never apply.
        int[][] states = new int[][]{
                // Selected
                new int[]{android.R.attr.state_selected},
                // Default
                new int[]{}
        };

        int[] colors = new int[]{
                // Selected
                _feature.getButtonTextColor().getDefaultColor(),
                // Normal
                _feature.getForegroundColor(),
        };

        return new ColorStateList(states, colors);
    }

    // Index 0 is the dark row and index 1 the light row; getView picks between them by position.
    // New drawables are built on each call, so no two rows share a drawable object.
    private StateListDrawable[] generateListBackgroundColors() {
        StateListDrawable[] colors = new StateListDrawable[2];

        StateListDrawable dark = new StateListDrawable();
        Context context = getContext();
        // Selected
        dark.addState(new int[]{android.R.attr.state_selected},
                new ColorDrawable(_feature.getDefaultButtonBackgroundColor()));
        // Normal
        dark.addState(StateSet.WILD_CARD, new ColorDrawable(ContextCompat.getColor(context, R.color.list_background_dark)));

        colors[0] = dark;

        StateListDrawable light = new StateListDrawable();

        // Selected
        light.addState(new int[]{android.R.attr.state_selected},
                new ColorDrawable(_feature.getDefaultButtonBackgroundColor()));
        // Normal
        light.addState(StateSet.WILD_CARD, new ColorDrawable(ContextCompat.getColor(context, R.color.list_background_light)));

        colors[1] = light;

        return colors;
    }

    private static void setBackground(View v, Drawable drawable) {
        v.setBackground(drawable);
    }

    // Binds each view by id and wires its click to the matching fragment method. findRequiredView
    // fails when the layout lacks an id, and the quoted names appear in that failure message.
    public static void inject(final RecordMediaFragment target, Object source) {
        ButterKnife.Finder finder = ButterKnife.Finder.VIEW;
        View view;
        view = finder.findRequiredView(source, R.id.recordMediaList, "field '_listView' and method 'onItemClick'");
        target._listView = (ListView) view;
        ((AdapterView<?>) view).setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                target.onItemClick(position);
            }
        });
        view = finder.findRequiredView(source, R.id.recordMediaTogglePhotoButton,
                "field '_togglePhotoButton' and method 'toggleMode'");
        target._togglePhotoButton = (Button) view;
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                target.toggleMode((Button) v);
            }
        });
        view = finder.findRequiredView(source, R.id.recordMediaPlayExampleButton,
                "field '_playExample' and method 'playExample'");
        target._playExample = (TextView) view;
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                target.playExample();
            }
        });
        target._directions = (TextView) finder.findRequiredView(source, R.id.recordMediaDirections, "field '_directions'");
        target._toggleContainer = finder.findRequiredView(source, R.id.recordMediaToggleContainer, "field '_toggleContainer'");
        target._contextOverlay = finder.findRequiredView(source, R.id.recordMediaContextOverlay, "field '_contextOverlay'");
        target._disclaimer = (TextView) finder.findRequiredView(source, R.id.recordMediaDisclaimer, "field '_disclaimer'");
        target._divider = finder.findRequiredView(source, R.id.recordMediaDivider, "field '_divider'");
        view = finder.findRequiredView(source, R.id.recordMediaToggleVideoButton,
                "field '_toggleVideoButton' and method 'toggleMode'");
        target._toggleVideoButton = (Button) view;
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                target.toggleMode((Button) v);
            }
        });
        target._title = (TextView) finder.findRequiredView(source, R.id.recordMediaTitle, "field '_title'");
        finder.findRequiredView(source, R.id.recordMediaSendButton, "method 'sendItem'")
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        target.sendItem();
                    }
                });
        finder.findRequiredView(source, R.id.recordMediaPreviewButton, "method 'previewItem'")
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        target.previewItem();
                    }
                });
        finder.findRequiredView(source, R.id.recordMediaRecordButton, "method 'chooseItem'")
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        target.chooseItem();
                    }
                });
        // This order fixes the indices used elsewhere: 0 record, 1 preview, 2 send.
        target._buttons = ButterKnife.Finder.listOf(
                (Button) finder.findRequiredView(source, R.id.recordMediaRecordButton, "_buttons"),
                (Button) finder.findRequiredView(source, R.id.recordMediaPreviewButton, "_buttons"),
                (Button) finder.findRequiredView(source, R.id.recordMediaSendButton, "_buttons"));
    }

    // Called from onDestroyView so the fragment does not hold views of a destroyed hierarchy; code
    // that may run later must check these fields for null.
    public static void reset(RecordMediaFragment target) {
        target._listView = null;
        target._togglePhotoButton = null;
        target._playExample = null;
        target._directions = null;
        target._toggleContainer = null;
        target._contextOverlay = null;
        target._disclaimer = null;
        target._divider = null;
        target._toggleVideoButton = null;
        target._title = null;
        target._buttons = null;
    }

    // Caches a row's text views in the row's tag so recycled rows skip the lookups.
    static class SimpleHolder {

        public TextView name;
        public TextView date;
        public TextView duration;

        /**
         * A recycled row returns its cached holder. The colors are applied only when a holder is
         * first created, so later calls ignore the colors argument.
         */
        public static SimpleHolder get(View v, ColorStateList colors) {
            if (v.getTag() instanceof SimpleHolder) {
                return (SimpleHolder) v.getTag();
            } else {
                return new SimpleHolder(v, colors);
            }
        }

        private SimpleHolder(View v, ColorStateList colors) {
            SimpleHolder.inject(this, v);
            name.setTextColor(colors);
            duration.setTextColor(colors);
            date.setTextColor(colors);
            v.setTag(this);
        }

        public static void inject(final SimpleHolder target, Object source) {
            ButterKnife.Finder finder = ButterKnife.Finder.VIEW;
            target.name = (TextView) finder.findRequiredView(source, R.id.recordAudioItemName, "field 'name'");
            target.date = (TextView) finder.findRequiredView(source, R.id.recordAudioItemDate, "field 'date'");
            target.duration = (TextView) finder.findRequiredView(source, R.id.recordAudioItemDuration, "field 'duration'");
        }
    }

    // Fills rows from the loaded items. Formats and colors are computed once in the constructor,
    // while backgrounds are rebuilt for each row.
    private class RecordMediaItemAdapter extends ArrayAdapter<RecordMediaItem> {
        private final LayoutInflater _layoutInflater;
        private final ColorStateList _textColor;
        private final SimpleDateFormat _dateFormat;
        private final String _photoNameFormat;
        private final String _videoNameFormat;
        private final String _durationFormat;

        public RecordMediaItemAdapter() {
            super(RecordMediaFragment.this.getContext(), 0);

            _layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            _textColor = generateListTextColor();

            // Builds a numeric pattern from the locale's field order. For example, an order of
            // day, month, year gives the pattern "d-M-y".
            char[] order = DateFormat.getDateFormatOrder(getContext());
            _dateFormat = new SimpleDateFormat(order[0] + "-" + order[1] + "-" + order[2], Locale.getDefault());

            _photoNameFormat = getString(R.string.feature_record_media_photo_name_format);
            _videoNameFormat = getString(R.string.feature_record_media_video_name_format);
            _durationFormat = getString(R.string.feature_record_audio_item_duration_format);
        }

        @UiThread
        public void setData(List<RecordMediaItem> items) {
            // Replaces the whole contents; a null list leaves the adapter empty.
            clear();
            if (items != null) {
                addAll(items);
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = _layoutInflater.inflate(R.layout.record_audio_list_item, parent, false);
            }

            StateListDrawable[] colors = generateListBackgroundColors();
            // Alternates backgrounds by position: 0 dark, 1 light, 2 dark, and so on.
            setBackground(convertView, colors[position % colors.length]);

            SimpleHolder holder = SimpleHolder.get(convertView, _textColor);

            RecordMediaItem item = getItem(position);

            // Rows are numbered from 1 via position + 1. Photo rows put the date into the duration
            // view and blank the date view, while video rows show seconds in the duration view and
            // the date in the date view.
            if (item.isPhoto) {
                holder.name.setText(String.format(Locale.getDefault(), _photoNameFormat, position + 1));
                holder.duration.setText(_dateFormat.format(item.date));
                holder.date.setText("");
            } else {
                holder.name.setText(String.format(Locale.getDefault(), _videoNameFormat, position + 1));
                holder.duration.setText(String.format(Locale.getDefault(), _durationFormat, item.duration));
                holder.date.setText(_dateFormat.format(item.date));
            }

            return convertView;
        }
    }

    private interface TaskCompleteListener {
        void onTaskComplete(boolean success);
    }

    // Inserts one item on a background thread and reports on the main thread; only items[0] is
    // used, so each execute adds one item.
    private static class AddItemTask extends AsyncTask<RecordMediaItem, Void, Boolean> {
        private final RecordMediaSqlHelper _sqlHelper;
        private final TaskCompleteListener _listener;

        public AddItemTask(RecordMediaSqlHelper sqlHelper, TaskCompleteListener listener) {
            _sqlHelper = sqlHelper;
            _listener = listener;
        }

        @Override
        protected Boolean doInBackground(RecordMediaItem... items) {
            return _sqlHelper.addItem(items[0]);
        }

        @Override
        protected void onPostExecute(Boolean success) {
            if (_listener != null) {
                _listener.onTaskComplete(success);
            }
        }
    }

    // Deletes the given items one by one in the background and reports an overall result to the
    // listener.
    private static class DeleteItemTask extends AsyncTask<Void, Void, Boolean> {
        private final RecordMediaSqlHelper _sqlHelper;
        private final TaskCompleteListener _listener;
        private final List<RecordMediaItem> _items;

        public DeleteItemTask(RecordMediaSqlHelper sqlHelper, List<RecordMediaItem> items, TaskCompleteListener listener) {
            _sqlHelper = sqlHelper;
            _listener = listener;
            _items = items;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            boolean success = true;
            for (RecordMediaItem item : _items) {
                success = success && _sqlHelper.deleteItem(item);
            }

            return success;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            if (_listener != null) {
                _listener.onTaskComplete(success);
            }
        }
    }

    // Fetches rows for one mode, fixed at construction, newest first.
    private static class RecordMediaItemLoader extends CompleteAsyncTaskLoader<List<RecordMediaItem>> {
        private final RecordMediaSqlHelper _sqlHelper;
        private final boolean _isPhotoMode;

        public RecordMediaItemLoader(Context context, RecordMediaSqlHelper sqlHelper, boolean isPhotoMode) {
            super(context);
            _sqlHelper = sqlHelper;
            _isPhotoMode = isPhotoMode;
        }

        @Override
        public List<RecordMediaItem> loadInBackground() {
            return _isPhotoMode ? _sqlHelper.getPhotos() : _sqlHelper.getVideos();
        }
    }

    // Owns the single items table for both kinds, told apart by the photo column. Its public
    // operations are synchronized on the helper so the add, delete and load tasks do not
    // interleave.
    private static class RecordMediaSqlHelper extends SQLiteOpenHelper implements BaseColumns {
        private static final String TAG = RecordMediaSqlHelper.class.getName();

        private static final String TABLE_ITEMS = "items";
        private static final String COLUMN_URI = "uri";
        private static final String COLUMN_TYPE = "type";
        private static final String COLUMN_DATE = "date";
        private static final String COLUMN_DURATION = "duration";
        private static final String COLUMN_IS_PHOTO = "photo";
        /**
         * Raising the version runs onUpgrade, which drops and recreates the table and so loses
         * every stored row.
         */
        private static final int DATABASE_VERSION = 2;
        private static final String DATABASE_NAME = "RecordMediaDatabase";
        private final int _maxPhotos;
        private final int _maxVideos;

        public RecordMediaSqlHelper(Context context, int maxPhotos, int maxVideos) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
            _maxPhotos = maxPhotos;
            _maxVideos = maxVideos;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // getItems reads columns by index, so this order must stay: id, uri, type, duration,
            // date, photo.
            String query = "CREATE TABLE " + TABLE_ITEMS + "(" +
                    _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    COLUMN_URI + " TEXT," +
                    COLUMN_TYPE + " TEXT," +
                    COLUMN_DURATION + " INTEGER," +
                    COLUMN_DATE + " INTEGER," +
                    COLUMN_IS_PHOTO + " INTEGER" +
                    ")";
            db.execSQL(query);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_ITEMS);
            onCreate(db);
        }

        public synchronized boolean addItem(RecordMediaItem item) {
            try {
                SQLiteDatabase db = getWritableDatabase();
                ContentValues values = new ContentValues(5);
                values.put(COLUMN_URI, item.uri.toString());
                values.put(COLUMN_TYPE, item.type);
                values.put(COLUMN_DURATION, item.duration);
                values.put(COLUMN_DATE, item.date.getTime());
                values.put(COLUMN_IS_PHOTO, item.isPhoto ? 1 : 0);

                // The row id is written back to the item so a later deleteItem can target that
                // row.
                item.id = db.insert(TABLE_ITEMS, null, values);
                db.close();
            } catch (SQLiteException e) {
                Log.e(TAG, "SQLite Exception adding item: " + e.getMessage(), e);
                return false;
            }

            // Runs after the insert while this thread already holds the helper's lock. Java
            // monitors are reentrant, so the nested synchronized getItems and deleteItem calls do
            // not block.
            trimItems(item.isPhoto, item.isPhoto ? _maxPhotos : _maxVideos);

            return true;

        }

        public synchronized boolean deleteItem(RecordMediaItem item) {
            try {
                SQLiteDatabase db = getWritableDatabase();
                // Matches on the id stored on the item, which comes from the insert or from a
                // loaded row.
                db.delete(TABLE_ITEMS, _ID + " = " + item.id, null);
                db.close();
            } catch (SQLiteException e) {
                Log.e(TAG, "SQLite Exception deleting item: " + e.getMessage(), e);
                return false;
            }

            return true;
        }

        public List<RecordMediaItem> getPhotos() {
            return getItems(true);
        }

        public List<RecordMediaItem> getVideos() {
            return getItems(false);
        }

        private synchronized List<RecordMediaItem> getItems(boolean isPhotos) {
            List<RecordMediaItem> results = new ArrayList<>();
            try {
                // Query
                String query = "SELECT * FROM " + TABLE_ITEMS + " WHERE " +
                        COLUMN_IS_PHOTO + " = " + (isPhotos ? "1" : "0") +
                        " ORDER BY " + COLUMN_DATE + " DESC";
                SQLiteDatabase sqLiteDatabase = getReadableDatabase();
                Cursor cursor = sqLiteDatabase.rawQuery(query, null);

                // Results
                if (cursor.moveToFirst()) {
                    do {
                        results.add(new RecordMediaItem(
                                cursor.getLong(0),
                                Uri.parse(cursor.getString(1)),
                                cursor.getString(2),
                                cursor.getInt(3),
                                new Date(cursor.getLong(4)),
                                cursor.getInt(5) == 1));
                    } while (cursor.moveToNext());
                }

                cursor.close();
                sqLiteDatabase.close();

            } catch (SQLiteException e) {
                // On a database error the rows read so far are returned, possibly none, rather
                // than an exception.
                Log.e(TAG, "SQLite Exception getting items: " + e.getMessage(), e);
            }

            return results;
        }

        /**
         * Deletes every row past the first maxItems, which are the oldest. For example, with
         * maxItems 3 and five rows, indices 3 and 4 go. A cap of 0 deletes every row of that kind,
         * including the one just added.
         */
        private void trimItems(boolean isPhoto, int maxItems) {
            List<RecordMediaItem> allItems = getItems(isPhoto);
            if (allItems.size() > maxItems) {
                for (int i = maxItems; i < allItems.size(); i++) {
                    deleteItem(allItems.get(i));
                }
            }
        }
    }

    public static class RecordMediaItem implements Comparable<RecordMediaItem> {
        /**
         * Not final because addItem writes the inserted row id after construction; it is 0 until
         * then.
         */
        public long id;
        public final Uri uri;
        public final String type;
        public final int duration; // In seconds
        public final Date date;
        public final boolean isPhoto;

        /**
         * Used when reading rows back from the table, where the id and photo flag are stored.
         */
        public RecordMediaItem(long id, Uri uri, String type, int duration, Date date, boolean isPhoto) {
            this.id = id;
            this.uri = uri;
            this.type = type;
            this.duration = duration;
            this.date = date;
            this.isPhoto = isPhoto;
        }

        /**
         * Builds a video item with id 0 and the given duration in seconds.
         */
        public RecordMediaItem(Uri uri, String type, int duration, Date date) {
            this.id = 0;
            this.uri = uri;
            this.type = type;
            this.duration = duration;
            this.date = date;
            this.isPhoto = false;
        }

        /**
         * Builds a photo item with id 0 and duration 0.
         */
        public RecordMediaItem(Uri uri, String type, Date date) {
            this.id = 0;
            this.uri = uri;
            this.type = type;
            this.duration = 0;
            this.date = date;
            this.isPhoto = true;
        }

        @Override
        public int compareTo(@NonNull RecordMediaItem another) {
            // Negated so newer dates sort first, matching the table's date-descending order.
            return -date.compareTo(another.date);
        }

        public static RecordMediaItem newVideoInstance(Context context, @NonNull Uri uri, String type, Date date) {
            // MediaPlayer.create returns null when the URI cannot be opened, which leaves the
            // duration at 0. Milliseconds are truncated to whole seconds, so 65400 ms becomes 65,
            // and the player is released straight away.
            MediaPlayer player = MediaPlayer.create(context, uri);
            int duration = 0;
            if (player != null) {
                duration = player.getDuration() / 1000;
                player.release();
            }
            return new RecordMediaItem(uri, type, duration, date);
        }
    }
}
