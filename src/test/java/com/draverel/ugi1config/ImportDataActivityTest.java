/*
 * Robolectric test of importing a configuration file handed over by a VIEW intent. Each import
 * shows a save dialog with a name offered from the source and writes the bytes unchanged as that
 * name plus .cfg in the app's external files directory. It then reports success, starts TabView
 * with CLEAR_TOP and finishes. A plain file URI, a FileProvider content URI and a nameless content
 * stream are each imported; a URI to a file that does not exist ends in the failure dialog
 * instead.
 */
package com.draverel.ugi1config;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;

import androidx.core.content.FileProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ImportDataActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void cfgFileOpenedFromAnotherAppIsSavedThenTabViewOpens() throws IOException {
        AppTestBase.forgetFileProviderRoots();
        File inbox = new File(app.getExternalFilesDir(null), "inbox");
        File north = new File(inbox, "north.cfg");
        File south = new File(inbox, "south.cfg");
        inbox.mkdirs();
        Files.write(north.toPath(), new byte[]{1, 2, 3});
        Files.write(south.toPath(), new byte[]{4, 5});

        importFile(Uri.fromFile(north), "north");
        // The offered name is the file name without .cfg, whether the URI is a file path or a
        // provider path.
        importFile(FileProvider.getUriForFile(app, "com.draverel.ugi1config.provider", south), "south");
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(new File(app.getExternalFilesDir(null), "north.cfg").toPath()));
        assertArrayEquals(new byte[]{4, 5}, Files.readAllBytes(new File(app.getExternalFilesDir(null), "south.cfg").toPath()));

        // A shared stream, as from a pipe, that tells nothing of what it holds.
        Uri shared = Uri.parse("content://com.example.mail/attachment/7");
        // With available() at 0 the import has to read to the end of the stream, yet the three
        // bytes still arrive.
        shadowOf(app.getContentResolver()).registerInputStream(shared, new ByteArrayInputStream(new byte[]{6, 7, 8}) {
            @Override public synchronized int available() { return 0; }
        });
        // A source that supplies no file name gets ugi1_000000 offered instead.
        importFile(shared, "ugi1_000000");
        assertArrayEquals(new byte[]{6, 7, 8}, Files.readAllBytes(new File(app.getExternalFilesDir(null), "ugi1_000000.cfg").toPath()));

        // gone.cfg is never written, so opening it fails and only the error dialog appears.
        Robolectric.buildActivity(ImportDataActivity.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(inbox, "gone.cfg")))).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Unable to import configuration", shadowOf(ShadowDialog.getLatestDialog()).getTitle());
    }

    // Opens the file as a VIEW intent would, saves it under the offered name and returns to TabView.
    private void importFile(Uri uri, String offeredName) {
        ImportDataActivity activity = Robolectric.buildActivity(ImportDataActivity.class, new Intent(Intent.ACTION_VIEW, uri)).setup().get();
        // Idling the main looper runs the posted work that shows the dialog.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog save = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(offeredName, ((EditText) save.findViewById(R.id.editText)).getText().toString());
        save.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog done = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("File import success!", shadowOf(done).getTitle());
        done.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(TabView.class.getName(), next.getComponent().getClassName());
        // CLEAR_TOP returns to an existing TabView rather than stacking a new one, and the
        // importer finishes itself.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(activity.isFinishing());
    }
}
