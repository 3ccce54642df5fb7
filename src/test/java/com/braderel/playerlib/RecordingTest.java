/*
 * Drives the record button of an opened player under Robolectric and checks the results through
 * the shadows: the core player's recording flag, the drawable resource the button shows, the
 * MediaStore inserts logged by the shadow content resolver, and either the toast or the started
 * chooser activity. Each record() call is one tap, so two taps make one start-and-stop cycle. On
 * stop, the engine shadow writes a short clip file to the name it is given and reports it. One
 * gallery insert is expected for each cycle.
 */
package com.braderel.playerlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.ImageButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

/** Job 9: the record button records a clip that goes to the gallery, then a toast or the share sheet. */
@RunWith(RobolectricTestRunner.class)
public class RecordingTest extends PlayerTestKit {
    private MainPlayer player;

    private void record() {
        player.findViewById(R.id.record_button).performClick();
        idle(100);
    }

    private boolean recording() {
        return corePlayer().isRecording();
    }

    private int icon() {
        // getCreatedFromResId gives the resource id the button's drawable was built from, so the
        // icon can be compared with R.drawable ids rather than with drawable objects.
        return shadowOf(((ImageButton) player.findViewById(R.id.record_button)).getDrawable()).getCreatedFromResId();
    }

    private List<ShadowContentResolver.InsertStatement> gallery() {
        // The shadow resolver logs every insert in order, including one whose later write fails,
        // so the list size counts insert attempts.
        return shadowOf(player.getContentResolver()).getInsertStatements();
    }

    @Test
    public void recordButtonRecordsAClipIntoTheGalleryAfterTheStoragePermission() throws Exception {
        player = openPlayer("{\"Channels\":[{\"id\":1,\"Title\":\"Main\"}]}");
        // Without WRITE_EXTERNAL_STORAGE granted, a tap is expected not to start recording.
        record();
        assertFalse(recording());

        shadowOf(player.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        record();
        assertTrue(recording());
        assertEquals(R.drawable.ic_record_stop, icon());
        record();
        assertFalse(recording());
        assertEquals(R.drawable.ic_record, icon());

        // One start-and-stop cycle must yield exactly one gallery row.
        assertEquals(1, gallery().size());
        ContentValues clip = gallery().get(0).getContentValues();
        assertTrue(clip.getAsString(MediaStore.MediaColumns.DISPLAY_NAME).endsWith(".mp4"));
        assertEquals("video/mp4", clip.getAsString(MediaStore.MediaColumns.MIME_TYPE));
        assertEquals(player.getString(R.string.clip_saved), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aClipTheGalleryCannotTakeIsKept() throws Exception {
        player = openPlayer("{\"Channels\":[{\"id\":1,\"Title\":\"Main\"}]}");
        shadowOf(player.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Writing into the gallery's first entry fails.
        shadowOf(player.getContentResolver()).registerOutputStream(ContentUris.withAppendedId(
                MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), 1), new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                throw new IOException("gallery full");
            }
        });
        // The insert itself still succeeds, and the failed copy must leave the recorded file in
        // the app's own Movies folder rather than removing it.
        record();
        record();
        assertEquals(1, gallery().size());
        assertEquals(1, player.getExternalFilesDir(Environment.DIRECTORY_MOVIES).listFiles().length);
    }

    @Test
    public void withSharingTheClipGoesToTheShareSheetWithTheHashtag() throws Exception {
        player = openPlayer("{\"CanShare\":true,\"ShareHashtag\":\"#goal\",\"Channels\":[{\"id\":1,\"Title\":\"Main\"}]}");
        shadowOf(player.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        record();
        record();

        // With CanShare true, the player starts a chooser instead of showing the saved toast, and
        // the share intent travels inside it as EXTRA_INTENT.
        Intent chooser = shadowOf(player).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("video/*", share.getType());
        assertEquals("#goal", share.getStringExtra(Intent.EXTRA_TEXT));
        Uri clip = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The insert is logged with the collection URI, while the shared URI is the row's URI,
        // which is the collection URI with the id appended (.../1 for the first insert), hence
        // startsWith rather than equals.
        assertTrue(clip.toString().startsWith(gallery().get(0).getUri().toString()));
        assertNull(ShadowToast.getLatestToast());
    }
}
