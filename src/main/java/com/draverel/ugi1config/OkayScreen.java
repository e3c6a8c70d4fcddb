/*
 * Shows an alert dialog with an optional title, an optional message and an OK button. Only one is
 * shown at a time for each fragment manager. start checks for a fragment under a fixed tag and
 * returns early if one is found; otherwise it creates the nested dialog fragment and adds it under
 * that tag. The fragment stores the title and message in fields, saves them to its state bundle,
 * and reads them back in onCreateDialog, so the text survives recreation.
 */
package com.draverel.ugi1config;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

/**
 * Shows a dialog with a title, a message and an OK button
 */
class OkayScreen {
    private static final String TAG = OkayScreen.class.getSimpleName();

    @NonNull
    private final FragmentManager mFragmentManager;
    /**
     * The same fixed tag is used for every dialog on the manager, so it is the key for the
     * duplicate check in start.
     */
    private static final String OKAYSCREEN_TAG = "kOkayScreenTag";

    OkayScreen(@NonNull FragmentManager fragmentManager) {
        mFragmentManager = fragmentManager;
    }

    synchronized void start(String title, String message) {

        // Don't create a new screen if one already exists
        if (mFragmentManager.findFragmentByTag(OKAYSCREEN_TAG) != null) {
            Log.w(TAG, "Busy screen already exists, returning");
            return;
        }

        OkayScreenDialogFragment okayScreenDialogFragment = OkayScreenDialogFragment.newInstance(title, message);
        mFragmentManager.beginTransaction().add(okayScreenDialogFragment, OKAYSCREEN_TAG)
                .show(okayScreenDialogFragment).commit();

        Log.i(TAG, "Start OkayScreen, title = \"" + title + "\", message = \"" + message + "\"");
        if(message == null)
            Log.d(TAG, "ERROR!");
    }

    /**
     * The class is public and static so the framework can rebuild it with the no-argument
     * constructor.
     */
    public static class OkayScreenDialogFragment extends DialogFragment {

        private String mMessage;
        private String mTitle;

        @NonNull
        public static OkayScreenDialogFragment newInstance(String title, String message) {
            OkayScreenDialogFragment okayScreenDialogFragment = new OkayScreenDialogFragment();
            // The title and message are set directly on fields, so only onSaveInstanceState
            // carries them through recreation.
            okayScreenDialogFragment.mMessage = message;
            okayScreenDialogFragment.mTitle = title;
            return okayScreenDialogFragment;
        }

        @Override
        public void onSaveInstanceState(@NonNull Bundle outState) {
            super.onSaveInstanceState(outState);

            outState.putString("Message", mMessage);
            outState.putString("Title", mTitle);
        }

        @SuppressWarnings("ConstantConditions")
        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            // A missing key defaults to "", which the checks below treat like null.
            if(savedInstanceState != null) {
                mMessage = savedInstanceState.getString("Message", "");
                mTitle = savedInstanceState.getString("Title", "");
            }

            // Build the dialog
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            // A null or empty part is left out, so start("Saved", null) gives a dialog with a
            // title and no body text.
            if (mMessage != null && !mMessage.isEmpty())
                builder.setMessage(mMessage);

            if(mTitle != null && !mTitle.isEmpty())
                builder.setTitle(mTitle);

            // With a null listener, OK only dismisses the dialog.
            builder.setPositiveButton(R.string.ok, null);

            // Create the AlertDialog object and return it
            return builder.create();
        }
    }
}
