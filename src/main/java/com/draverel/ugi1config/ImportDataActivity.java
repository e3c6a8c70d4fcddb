package com.draverel.ugi1config;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * Opened for files coming from outside the app. It reads their bytes, offers to save them as a
 * configuration, and then returns to TabView with a message.
 */
public class ImportDataActivity extends FragmentActivity implements ConfigurationCallbackInterface {
    private static final String TAG = ImportDataActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();

        /*
         * The text to be displayed at the end of the intent. This is set depending on the success
         * of the intent's data parsing. Default message is "File already imported".
         */
        String finalMessage = "File already imported";
        boolean failed = false;

        // If this activity has been started by an intent (when importing data), then process it.
        Uri intentUri = intent.getData();
        if (intentUri != null) {
            // Check whether the file already lies in the config folder.
            String rootPath = Environment.getExternalStorageDirectory().toString();
            File configDirPath = new File(rootPath, Configurations.CONFIG_FOLDER_NAME);
            List<String> pathSegments = intentUri.getPathSegments();
            // The check below compares the two folders above the file with
            // CONFIG_FOLDER_NAME.substring(1, 26), which is "Draverel Data/uGI1 Config" with both
            // slashes dropped. These indexes must follow any change to that constant.
            String configFolderPath = configDirPath.getPath();
            // If the uri already contains the config folder path, nothing needs importing
            if (pathSegments.size() > 3 && intentUri.getPath().startsWith(configFolderPath) &&
                    (pathSegments.get(pathSegments.size() - 3) + "/" + pathSegments.get(pathSegments.size() - 2)).
                            equalsIgnoreCase(Configurations.CONFIG_FOLDER_NAME.substring(1, 26))) {
                Log.i(TAG, "File already imported");
            }
            // Otherwise, import the file.
            else {
                try {
                    Log.i(TAG, "IMPORT DATA");
                    // false means the save dialog is now showing, and onFileSaved will post the
                    // final message. true means failure.
                    failed = importData(intentUri);
                    if (!failed) {
                        return;
                    }
                } catch (Exception e) {
                    Log.e(TAG, e.getLocalizedMessage());
                }
                // Reached only after a failure or an exception.
                finalMessage = "Unable to import configuration";
            }
        } else {
            finalMessage = "Unable to import configuration";
        }
        startMainActivity(finalMessage);
    }

    /**
     * Returns false once the save dialog is shown and true on every failure; callers rely on this
     * inverted sense.
     */
    private boolean importData(Uri uri) {
        // obtain the filename
        String fileName = "";
        String scheme = uri.getScheme();
        if (scheme.equals("file")) {
            fileName = uri.getLastPathSegment();
            Log.i(TAG, "File Display Name: " + fileName);
        } else if (scheme.equals("content")) {
            Cursor cursor = this.getContentResolver().query(uri, null, null, null, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        fileName = cursor.getString(cursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME));
                        Log.i(TAG, "Content Display Name: " + fileName);
                    }
                } catch (IllegalArgumentException e) {
                    // the display name column is missing
                    Log.w(TAG, "File name not found");
                }
            }
            if (cursor != null) {
                cursor.close();
            }
        }

        if (fileName.isEmpty()) {
            // When no name was found, this falls back to "ugi1_000000".
            fileName = Configurations.PREFIX.toLowerCase() + "_" + "000000";
        }

        try {
            // For content and file schemes, read the data through a ContentResolver
            // and offer to save it as a configuration.
            if ("content".equals(scheme) || "file".equals(scheme)) {
                InputStream is = null;
                try {
                    is = getContentResolver().openInputStream(uri);
                } catch (IOException e) {
                    e.printStackTrace();
                    return true;
                }
                if (is == null) {
                    Log.e(TAG, "input stream is null");
                    return true;
                }

                BufferedInputStream bis = new BufferedInputStream(is);
                // Reads to the end of the stream, since available() may report less than the
                // whole file.
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int length;
                while ((length = bis.read(buffer)) > 0) {
                    bos.write(buffer, 0, length);
                }
                byte[] data = bos.toByteArray();
                Log.d(TAG, "Read " + data.length + " bytes");

                is.close();
                // Set before showing the dialog so that its result comes back to onFileSaved here.
                Configurations.delegate = this;
                Configurations.showSaveConfigDialog(this, fileName, data);
            } else {
                Log.e(TAG, "Unrecognized scheme " + scheme);
                return true;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return true;
        }

        return false;
    }

    /**
     * CLEAR_TOP returns to an existing TabView and drops the activities above it. This activity
     * finishes only after "Okay".
     */
    void startMainActivity(String message) {
        final Intent intent = new Intent (this, TabView.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        new AlertDialog.Builder(this)
                .setTitle(message)
                .setPositiveButton("Okay", (dialog, which) -> {
                    startActivity(intent);
                    finish();
                }).setCancelable(false)
                .create()
                .show();
    }

    @Override
    public void onFileLoaded(ConfigurationCallbackErrors error, String name, byte[] data) {}

    @Override
    public void onSendEmail(ConfigurationCallbackErrors error, String name, Uri uri) {}

    /**
     * Every save outcome ends here and is turned into the closing message.
     */
    @Override
    public void onFileSaved(ConfigurationCallbackErrors error, String fileName) {
        String message;
        switch(error) {
            case Success:
                message = "File import success!";
                break;
            case Cancelled:
                message = "File import cancelled";
                break;
            default:
                message = "Unable to import configuration, try saving the file to your device " +
                        "first and opening it from there.";
        }
        startMainActivity(message);
    }
}
