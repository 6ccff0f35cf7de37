/*
 * Robolectric tests of the record-audio and record-media features, each run as the only feature.
 * launch builds an AudioTestHost, hands the MediaService binder to any bind for that service,
 * builds MainActivity and returns the content fragment from PanelsHost. record simulates a clip by
 * reaching into the fragment's private recorder, and outgoing intents and returned results go
 * through ShadowActivity. tearDown destroys the activity before closing the host.
 */
package com.quavaren.wallaby;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.view.menu.ActionMenuItemView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.jacobsmedia.view.ListDialogFragment;
import com.quavaren.media.service.MediaService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

/**
 * Record audio (feature type 7) and record media (type 8), each started as the app's home screen.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordTest {
    /**
     * The record screens take these settings; the send tests check EXTRA_EMAIL against the email
     * value given here.
     */
    private static final String AUDIO = "{\"duration_audio\": 10, \"save_audio\": 3, \"email\": \"studio@example.com\"}";
    private static final String PHOTO = "{\"media_type\": 1, \"save_photos\": 3, \"email\": \"studio@example.com\"}";
    private static final String PHOTO_AND_VIDEO = "{\"media_type\": 3, \"save_photos\": 3, \"save_videos\": 3,"
            + " \"duration_video\": 30, \"email\": \"studio@example.com\"}";

    /**
     * Shared by all the tests for permissions, package manager shadows, strings and files.
     */
    private final Application _app = RuntimeEnvironment.getApplication();
    /**
     * Set by launch and still null if a test fails before it, which is why tearDown checks both
     * fields.
     */
    private AudioTestHost _host;
    private ActivityController<MainActivity> _controller;

    @After
    public void tearDown() {
        if (_controller != null) {
            _controller.pause().stop().destroy();
        }
        if (_host != null) {
            _host.close();
        }
    }

    /** Starts the app with the feature as its home screen, MediaService bound for playback. */
    private Fragment launch(int type, String settings) throws Exception {
        // Feature id 1, with the record type passed in the position where PodcastTest passes 10.
        _host = new AudioTestHost(AudioTestHost.config(AudioTestHost.feature(1, type, 0, "Record", settings)));
        // The record screens bind only MediaService.
        Intent media = new Intent(_app, MediaService.class);
        // Without this binder, the bind for the MediaService intent would not connect to a service
        // instance.
        shadowOf(_app).setComponentNameAndServiceForBindServiceForIntent(media, new ComponentName(_app, MediaService.class),
                Robolectric.buildService(MediaService.class).create().get().onBind(media));
        _controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Returns null only if the content fragment did not appear while PanelsHost.waitFor kept
        // trying.
        PanelsHost.waitFor(() -> PanelsHost.content(_controller.get()) != null);
        return PanelsHost.content(_controller.get());
    }

    /** Records one clip: the shadow recorder writes nothing, so the clip is written where it was told to. */
    private void record(Fragment fragment) throws Exception {
        // Only RecordAudioFragment has the recorder field used below, so this works only on the
        // audio screen.
        View recordButton = fragment.getView().findViewById(R.id.recordAudioRecordButton);
        recordButton.performClick();
        Field field = RecordAudioFragment.class.getDeclaredField("_mediaRecorder");
        field.setAccessible(true);
        // First click started the recorder, so the output path is the one the fragment set on it.
        String path = shadowOf((MediaRecorder) field.get(fragment)).getOutputPath();
        try (FileOutputStream out = new FileOutputStream(path)) {
            // 64 zero bytes, just so the file exists and is not empty.
            out.write(new byte[64]);
        }
        // Gives the file a 3000 ms duration, so the shadow player can prepare it for the list and
        // preview.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(_app, Uri.fromFile(new File(path))),
                new ShadowMediaPlayer.MediaInfo(3000, 0));
        recordButton.performClick();
        // For example, three clips in a row take at least 3.3 s; without the sleep, two clips in
        // the same second could get the same name and be listed as one.
        Thread.sleep(1100); // names have one-second resolution
    }

    /** The list's row count once it has become the expected one, or after 5 s. */
    private static int listCount(Fragment fragment, int listId, int expected) throws InterruptedException {
        // Returns the count even when it never reaches the expected one, so the caller's
        // assertEquals shows the actual value.
        ListView list = fragment.getView().findViewById(listId);
        PanelsHost.waitFor(() -> list.getAdapter().getCount() == expected);
        return list.getAdapter().getCount();
    }

    /** Saves the app's state, as Android does when it stops it, and builds it again from that state. */
    private MainActivity recreate() {
        Bundle state = new Bundle();
        // The old controller is replaced, so tearDown destroys the new activity and not one that
        // is already gone.
        _controller.pause().stop().saveInstanceState(state).destroy();
        _controller = Robolectric.buildActivity(MainActivity.class).setup(state);
        return _controller.get();
    }

    private Intent chosen(Intent chooser) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The inner intent of the chooser is the one whose extras the tests check.
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void recordingIsListedAndSentToTheFeatureAddress() throws Exception {
        // Granted first, so the record click starts recording instead of asking for the
        // permission.
        shadowOf(_app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Fragment fragment = launch(7, AUDIO);

        record(fragment);
        assertEquals(1, listCount(fragment, R.id.recordAudioList, 1));

        fragment.getView().findViewById(R.id.recordAudioSendButton).performClick();
        Intent send = chosen(shadowOf(fragment.getActivity()).getNextStartedActivity());
        assertArrayEquals(new String[]{"studio@example.com"}, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The clip is sent as a content URI from the app's file provider with an .m4a path, not as
        // a file path.
        assertEquals("content", stream.getScheme());
        assertEquals("com.quavaren.wallaby.fileprovider", stream.getAuthority());
        assertTrue(stream.getPath().endsWith(".m4a"));
    }

    @Test
    public void stopRightAfterStartLeavesNothingToPreviewAndTheNextRecordingWorks() throws Exception {
        shadowOf(_app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Fragment fragment = launch(7, AUDIO);
        // Stopped before any sound was captured, the recorder throws.
        ReflectionHelpers.setField(fragment, "_mediaRecorder", new MediaRecorder() {
            @Override
            public void stop() {
                throw new RuntimeException("stop failed.");
            }
        });
        View recordButton = fragment.getView().findViewById(R.id.recordAudioRecordButton);
        recordButton.performClick();
        recordButton.performClick();
        // Unselected after the failed stop, so the screen has left the recording state.
        assertFalse(recordButton.isSelected());

        View previewButton = fragment.getView().findViewById(R.id.recordAudioPreviewButton);
        previewButton.performClick();
        assertFalse(previewButton.isSelected());
        // record() reads the field again, so it uses whatever recorder the fragment now holds.
        record(fragment);
        assertEquals(1, listCount(fragment, R.id.recordAudioList, 1));
    }

    @Test
    public void busyMicrophoneShowsTheErrorAndTheNextRecordingWorks() throws Exception {
        shadowOf(_app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Fragment fragment = launch(7, AUDIO);
        // One good clip first, so the list count below must reach 2.
        record(fragment);
        // A call holds the microphone: the recorder does not start.
        ReflectionHelpers.setField(fragment, "_mediaRecorder", new MediaRecorder() {
            @Override
            public void start() {
                throw new RuntimeException("start failed.");
            }
        });
        fragment.getView().findViewById(R.id.recordAudioRecordButton).performClick();
        // Runs the main looper so the alert dialog fragment is added before it is looked up by its
        // "alert" tag.
        shadowOf(Looper.getMainLooper()).idle();

        DialogFragment alert = (DialogFragment) fragment.getChildFragmentManager().findFragmentByTag("alert");
        TextView message = alert.getDialog().findViewById(android.R.id.message);
        assertEquals(_app.getString(R.string.feature_record_audio_error), message.getText().toString());
        View previewButton = fragment.getView().findViewById(R.id.recordAudioPreviewButton);
        previewButton.performClick();
        // Unselected: preview did not start on the failed recording.
        assertFalse(previewButton.isSelected());
        record(fragment);
        assertEquals(2, listCount(fragment, R.id.recordAudioList, 2));
    }

    @Test
    public void deletingTwoRecordingsInSelectionModeRemovesThem() throws Exception {
        shadowOf(_app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Fragment fragment = launch(7, AUDIO);
        record(fragment);
        record(fragment);
        record(fragment);
        assertEquals(3, listCount(fragment, R.id.recordAudioList, 3));

        ListView list = fragment.getView().findViewById(R.id.recordAudioList);
        // The long click on row 0 enters selection mode and checks that row. The click on row 2
        // then adds a second one.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        list.performItemClick(null, 2, 2);
        assertEquals(2, list.getCheckedItemCount());
        assertEquals(View.VISIBLE, fragment.getView().findViewById(R.id.recordAudioContextOverlay).getVisibility());

        // The delete action is in the action bar, so it is searched for in the whole window rather
        // than the fragment's view.
        ActionMenuItemView delete = find(fragment.getActivity().getWindow().getDecorView(),
                R.id.action_record_audio_context_delete);
        assertNotNull(delete);
        delete.performClick();

        assertEquals(1, listCount(fragment, R.id.recordAudioList, 1));
        assertEquals(View.GONE, fragment.getView().findViewById(R.id.recordAudioContextOverlay).getVisibility());
    }

    /**
     * Depth-first search that gives the first matching item view, or null. The loop condition
     * fails at once for views that are not groups.
     */
    private static ActionMenuItemView find(View view, int itemId) {
        if (view instanceof ActionMenuItemView && ((ActionMenuItemView) view).getItemData().getItemId() == itemId) {
            return (ActionMenuItemView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ActionMenuItemView found = find(((ViewGroup) view).getChildAt(i), itemId);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void deniedMicrophoneShowsThePermissionMessage() throws Exception {
        // Registers an activity for the app-details settings action with a package data scheme, so
        // an intent to open the app's settings resolves.
        shadowOf(_app.getPackageManager()).addActivityIfNotPresent(new ComponentName("com.android.settings", "Details"));
        shadowOf(_app.getPackageManager()).addIntentFilterForActivity(new ComponentName("com.android.settings", "Details"),
                new IntentFilter(Settings.ACTION_APPLICATION_DETAILS_SETTINGS) {{
                    addCategory(Intent.CATEGORY_DEFAULT);
                    addDataScheme("package");
                }});
        Fragment fragment = launch(7, AUDIO);

        // The permission was not granted, so the click asks for it instead of recording.
        fragment.getView().findViewById(R.id.recordAudioRecordButton).performClick();
        ShadowActivity activity = shadowOf(fragment.getActivity());
        ShadowActivity.PermissionsRequest request = activity.getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO}, request.requestedPermissions);
        fragment.getActivity().onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        // Pause and resume, then idle, as when the permission dialog closes; the snackbar is
        // checked after that.
        _controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();

        TextView snackbar = fragment.getActivity().findViewById(com.google.android.material.R.id.snackbar_text);
        // Expected text is the short message formatted with the app name.
        assertEquals(_app.getString(R.string.feature_record_audio_no_permission_short, _app.getString(R.string.app_name)),
                snackbar.getText().toString());
    }

    @Test
    public void photoFromGalleryIsListedPreviewedAndSent() throws Exception {
        shadowOf(_app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        ComponentName gallery = new ComponentName("com.example.gallery", "Pick");
        shadowOf(_app.getPackageManager()).addActivityIfNotPresent(gallery);
        shadowOf(_app.getPackageManager()).addIntentFilterForActivity(gallery,
                new IntentFilter(Intent.ACTION_PICK, "image/*") {{
                    addCategory(Intent.CATEGORY_DEFAULT);
                }});
        Fragment fragment = launch(8, PHOTO);

        fragment.getView().findViewById(R.id.recordMediaRecordButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The record button first shows a source list under the tag "dialog"; item 0 picks from
        // the gallery.
        ListDialogFragment sources = (ListDialogFragment) fragment.getChildFragmentManager().findFragmentByTag("dialog");
        ((androidx.appcompat.app.AlertDialog) sources.getDialog()).getListView().performItemClick(null, 0, 0);

        ShadowActivity activity = shadowOf(fragment.getActivity());
        ShadowActivity.IntentForResult pick = activity.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // The content URI below points at record_audio_internal/photo.jpg, so the file is created
        // where the test expects the provider to look for it.
        File photo = new File(_app.getFilesDir(), "RecordAudioFilesInternal/photo.jpg");
        photo.getParentFile().mkdirs();
        photo.createNewFile();
        Uri uri = Uri.parse("content://com.quavaren.wallaby.fileprovider/record_audio_internal/photo.jpg");
        // The picked photo comes back as the data of an OK result for the same request intent.
        activity.receiveResult(pick.intent, android.app.Activity.RESULT_OK, new Intent().setData(uri));
        assertEquals(1, listCount(fragment, R.id.recordMediaList, 1));

        fragment.getView().findViewById(R.id.recordMediaPreviewButton).performClick();
        Intent preview = activity.getNextStartedActivity();
        // Robolectric does not start the preview, so the viewer is built from the captured intent
        // to see which fragment it shows.
        FullscreenFragmentContainerActivity viewer = Robolectric.buildActivity(FullscreenFragmentContainerActivity.class,
                preview).setup().get();
        Fragment shown = viewer.getSupportFragmentManager().findFragmentById(android.R.id.content);
        assertEquals(ImageViewerFragment.class, shown.getClass());

        fragment.getView().findViewById(R.id.recordMediaSendButton).performClick();
        // The photo is sent with the very URI the gallery returned.
        assertEquals(uri, chosen(activity.getNextStartedActivity()).getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void withoutGalleryAppTheUnavailableMessageShows() throws Exception {
        // No gallery is registered here and the camera feature is not set, so choosing a source
        // cannot proceed and the alert is shown.
        Fragment fragment = launch(8, PHOTO);

        fragment.getView().findViewById(R.id.recordMediaRecordButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        DialogFragment alert = (DialogFragment) fragment.getChildFragmentManager().findFragmentByTag("alert");
        TextView message = alert.getDialog().findViewById(android.R.id.message);
        assertEquals(_app.getString(R.string.feature_record_media_photo_gallery_unavailable), message.getText().toString());
    }

    @Test
    public void videoCaptureThatReturnsToARecreatedAppIsListedAsAVideo() throws Exception {
        shadowOf(_app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        ComponentName camera = new ComponentName("com.example.camera", "Capture");
        shadowOf(_app.getPackageManager()).addActivityIfNotPresent(camera);
        shadowOf(_app.getPackageManager()).addIntentFilterForActivity(camera,
                new IntentFilter(MediaStore.ACTION_VIDEO_CAPTURE) {{
                    addCategory(Intent.CATEGORY_DEFAULT);
                }});
        Fragment fragment = launch(8, PHOTO_AND_VIDEO);

        // Switches to video before recording, so the source list offers video capture as item 1.
        fragment.getView().findViewById(R.id.recordMediaToggleVideoButton).performClick();
        fragment.getView().findViewById(R.id.recordMediaRecordButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListDialogFragment sources = (ListDialogFragment) fragment.getChildFragmentManager().findFragmentByTag("dialog");
        ((androidx.appcompat.app.AlertDialog) sources.getDialog()).getListView().performItemClick(null, 1, 1);
        ShadowActivity.IntentForResult capture = shadowOf(fragment.getActivity()).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, capture.intent.getAction());

        // Android ends the app while the camera is open and restores it for the result.
        MainActivity activity = recreate();
        ContentValues clip = new ContentValues();
        clip.put(MediaStore.Video.Media.DISPLAY_NAME, "clip.mp4");
        clip.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
        // Inserts a clip into the media store and gives it a 5000 ms duration, so the returned URI
        // resolves and can be measured.
        Uri uri = _app.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, clip);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(_app, uri), new ShadowMediaPlayer.MediaInfo(5000, 0));
        shadowOf(activity).receiveResult(capture.intent, android.app.Activity.RESULT_OK, new Intent().setData(uri));

        Fragment restored = PanelsHost.content(activity);
        // The restored screen is still in video mode and lists the clip.
        assertTrue(restored.getView().findViewById(R.id.recordMediaToggleVideoButton).isSelected());
        assertEquals(1, listCount(restored, R.id.recordMediaList, 1));
    }

    @Test
    public void mediaScreenUnderAnotherScreenComesBackAfterTheAppIsRecreated() throws Exception {
        Fragment fragment = launch(8, PHOTO);
        // Puts another screen over the record screen. A null view shows the record screen's view
        // was destroyed while it stays in the back stack.
        _controller.get().showFeatureFragment(null, new Fragment());
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(fragment.getView());

        MainActivity activity = recreate();
        // After recreation, back must bring the record media screen back with a new view.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment shown = PanelsHost.content(activity);
        assertEquals(RecordMediaFragment.class, shown.getClass());
        assertNotNull(shown.getView());
    }
}
