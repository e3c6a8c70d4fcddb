/*
 * Stores configuration byte arrays as ".cfg" files in the app's external files folder and drives
 * the dialogs for saving, overwriting and loading them. Every outcome goes to the static delegate,
 * so a caller must set delegate before opening a dialog whose buttons report back. Saving goes
 * from showSaveConfigDialog, which strips ".cfg" from the typed name and checks it against
 * configNames, through an optional overwrite confirmation, to saveConfig, which writes the file
 * and calls onFileSaved. Loading goes from showLoadConfigDialog, which lists configNames, to
 * loadFile for the chosen name, then to onFileLoaded with the bytes or null.
 */
package com.draverel.ugi1config;

import android.Manifest;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.LinkedList;

public class Configurations {

    /**
     * Leading and trailing slashes are part of the value; ImportDataActivity cuts the folder names
     * out of it with fixed indexes.
     */
    static final String CONFIG_FOLDER_NAME = "/Draverel Data/uGI1 Config/";

    private static final String TAG = Configurations.class.getSimpleName();
    /**
     * One static receiver shared by every caller, so only the last object assigned here gets
     * callbacks; it must be non-null before any dialog button or save result fires.
     */
    static ConfigurationCallbackInterface delegate;
    static final String PREFIX = "uGI1";
    static final int MAGIC_KEY_FOR_FILES = 843859061;
    static final int VERSION_KEY_FOR_FILES = 0;

    /**
     * Several of these keys hold equal values, so a key alone cannot tell those file kinds apart.
     */
    static private final int MAGIC_KEY_FOR_FILES_UGI1 = 843859061;
    static private final int MAGIC_KEY_FOR_FILES_RMU3 = 861228370;
    static private final int MAGIC_KEY_FOR_FILES_RMU2 = 1431130701;
    static private final int MAGIC_KEY_FOR_FILES_RMU1 = 843859061;
    static private final int MAGIC_KEY_FOR_FILES_RMU1ER = 843859061;
    static private final int MAGIC_KEY_FOR_FILES_UDL1 = 861228370;
    static private final int MAGIC_KEY_FOR_FILES_UDL2 = 843859061;

    /**
     * Shows a name prompt prefilled from originalName, then saves data under the chosen name,
     * asking first if that name already exists; Cancel reports Cancelled with originalName.
     */
    static void showSaveConfigDialog(final FragmentActivity activity, final String originalName, final byte[] data) {
        View linearLayout = LayoutInflater.from(activity).inflate(R.layout.text_input_dialog,null);
        final EditText input = linearLayout.findViewById(R.id.editText);
        // Shows the bare name, so "pump.cfg" appears as "pump"; saveConfig adds the extension
        // back.
        if(originalName.endsWith(".cfg"))
            input.setText(originalName.substring(0, originalName.length() - 4));
        else
            input.setText(originalName);
        input.setSelection(input.getText().length());
        ((TextView)linearLayout.findViewById(R.id.textView)).setText(R.string.configuration_name);
        // The positive button gets no listener here, because a listener set through the builder
        // would always close the dialog; the real handler is attached once the dialog is shown.
        final AlertDialog dialog = new AlertDialog.Builder(activity)
                .setView(linearLayout)
                .setCancelable(false)
                .setTitle("Save configuration")
                .setPositiveButton("Okay", null)
                .setNegativeButton("Cancel", (di, i) -> {
                    delegate.onFileSaved(ConfigurationCallbackErrors.Cancelled, originalName);
                    di.cancel();
                }).create();

        dialog.setOnShowListener(dialogInterface -> {
            final AlertDialog ad = (AlertDialog) dialogInterface;
            Button positive = ad.getButton(AlertDialog.BUTTON_POSITIVE);
            // Replacing the button's click listener keeps the dialog open unless ad.dismiss() is
            // called, so it stays up while the overwrite question is open.
            positive.setOnClickListener(view -> {
                String in = input.getText().toString();
                String fileName = in;
                // Strips the extension so the name matches the bare names from configNames; the
                // match uses equals, so "Pump" and "pump" count as different names.
                if(in.endsWith(".cfg"))
                    fileName = in.substring(0, in.length() - 4);
                if (Arrays.asList(configNames(activity)).contains(fileName)) {
                    String finalFileName = fileName;
                    new AlertDialog.Builder(activity)
                            .setTitle("Overwrite configuration?")
                            .setMessage("Configuration " + in + " is already saved to this device. Would you like to overwrite it?")
                            .setCancelable(false)
                            .setPositiveButton("Okay", (di2, i2) -> {
                                // Passes overwrite true and closes the name dialog only after
                                // confirmation; Cancel on the question leaves the name dialog open
                                // for another name.
                                saveConfig(activity, finalFileName, data, true);
                                ad.dismiss();
                            })
                            .setNegativeButton("Cancel", null)
                            .create()
                            .show();
                    // Without this return, the save below would run with overwrite false, find the
                    // file present and return without any callback.
                    return;
                }
                saveConfig(activity, fileName, data, false);
                ad.dismiss();
            });
        });

        dialog.show();
    }

    static void showNoConfigFound(final FragmentActivity activity) {
        new AlertDialog.Builder(activity)
                .setCancelable(false)
                .setTitle("No configuration files found")
                .setPositiveButton("Okay", null)
                .create()
                .show();
    }

    static void showLoadConfigDialog(final FragmentActivity activity) {
        // Denied permission starts a rationale screen or a system request, but the method does not
        // wait for the answer and goes straight on to list the files.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_DENIED) {
            // Check Permissions Now
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The cast assumes the activity is a TabView; any other activity would throw
                // ClassCastException here.
                Log.e(TAG, "Need read storage permission");
                ((TabView) activity).okayScreen.start("Need STORAGE permission", "To read any config files, please allow the app STORAGE permissions to your device.");
            } else {
                //request permissions
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
            }
        }
        String[] names = configNames(activity);
        // An empty list shows a message only; the delegate receives no callback in this case.
        if(names.length == 0) {
            showNoConfigFound(activity);
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle("Load configuration")
                .setCancelable(false)
                .setItems(names, (dialogInterface, i) -> {
                    Log.d(TAG, "Selected " + names[i]);
                    // loadFile returns null when the file is unreadable or a read fails, which
                    // becomes ReadFailure with null bytes.
                    byte[] bytes = loadFile(activity, names[i]);
                    delegate.onFileLoaded(bytes != null ? ConfigurationCallbackErrors.Success :
                                                          ConfigurationCallbackErrors.ReadFailure, names[i], bytes);
                })
                .setNegativeButton("Cancel", (di, i) -> {
                    // Unlike the save dialog, cancelling a load sends nothing to the delegate.
                    di.cancel();
                });

        builder.create().show();

    }

    @SuppressWarnings({"unused"})
    private static void saveConfig(final FragmentActivity activity, final String name, final byte[] data, final boolean overwrite) {
        ByteBuffer buffer = ByteBuffer.wrap(data);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        File configFolder = activity.getExternalFilesDir(null);
        String fileName = name;
        if (!name.endsWith(".cfg")) {
            fileName += ".cfg";
        }
        File file = new File(configFolder, fileName);

        // An existing file with overwrite false logs and returns without calling onFileSaved.
        if (file.exists() && !overwrite) {
            Log.e(TAG, "File already exists, and not overwriting!");

            return;
        } else if (!file.exists()) {

            try {
                // createNewFile returns false if a file with this name appeared after the exists
                // check.
                boolean createSuccess = file.createNewFile();
                if (!createSuccess) {
                    Log.e(TAG, "Unable to create the file");
                    delegate.onFileSaved(ConfigurationCallbackErrors.WriteFailure, fileName);
                    return;
                }
                Log.i(TAG, "Created new file " + fileName);
            } catch (IOException e) {
                e.printStackTrace();
                delegate.onFileSaved(ConfigurationCallbackErrors.WriteFailure, fileName);
                return;
            }
        }

        // Opening with append false truncates the file, so a shorter new configuration leaves no
        // tail of the old one.
        try (OutputStream os = new FileOutputStream(file, false)) {
            os.write(buffer.array());
            os.flush();
            Log.i(TAG, "Configuration write success");
        } catch (IOException e) {
            e.printStackTrace();
            delegate.onFileSaved(ConfigurationCallbackErrors.WriteFailure, fileName);
            return;
        }
        // Success and write failures report the name with ".cfg", whereas a cancel reports the
        // name passed to the dialog.
        delegate.onFileSaved(ConfigurationCallbackErrors.Success, fileName);
    }

    /**
     * Returns the readable ".cfg" files as names without the last four characters, sorted
     * case-insensitively; for "b.cfg" and "A.cfg" the result is ["A", "b"].
     */
    static String[] configNames(final FragmentActivity activity) {
        FileFilter fileFilter = file -> file.canRead() && file.getName().endsWith(".cfg");

        File[] fileList = activity.getExternalFilesDir(null).listFiles(fileFilter);
        LinkedList<String> nameList = new LinkedList<>();
        // listFiles gives null when the folder cannot be listed, which yields an empty array.
        if (fileList != null) {
            for (File file : fileList) {
                String fname = file.getName();
                nameList.add(fname.substring(0, fname.length() - 4));
            }
        }

        String[] names = nameList.toArray(new String[0]);
        // Arrays.sort on objects is stable, so names differing only in case keep their listing
        // order.
        Arrays.sort(names, (a, b) -> a.toLowerCase().compareTo(b.toLowerCase()));
        return names;
    }

    /**
     * Reads the named file, adding ".cfg" if absent, and returns its bytes, or null when it cannot
     * be read.
     */
    private static  byte[] loadFile(final FragmentActivity activity, final String selectedName) {
        File configFolder = activity.getExternalFilesDir(null);

        String fileName = selectedName;
        if (!selectedName.endsWith(".cfg")) {
            fileName += ".cfg";
        }
        File file = new File(configFolder, fileName);
        // Holds at most 102400 bytes; a larger file makes put throw BufferOverflowException, which
        // the IOException handler does not catch.
        ByteBuffer bb = ByteBuffer.allocate(100 * 1024);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        try {
            if (!file.canRead()) {
                Log.e(TAG, "Unable to read file");
                return null;
            }
            try (FileInputStream is = new FileInputStream(file)) {
                while (is.available() > 0) {
                    byte[] buf = new byte[128];
                    int n = is.read(buf);

                    // copyOf trims each chunk to the n bytes read, so a 300-byte file adds 128,
                    // 128 and then 44.
                    bb.put(Arrays.copyOf(buf, n));
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            Log.e(TAG, "File not found");
            return null;
        }
        // position equals the total number of bytes read and is passed as the end bound.
        return MBP_STRUCTS.subByteBufferOf(bb, 0, bb.position()).array();
    }
}
