/*
 * Shows a yes/no confirmation through a FragmentManager. start builds the dialog fragment and adds
 * it under TAG. Its buttons cast the host activity to YesNoScreenListener and pass it the choice
 * together with the title, so the host activity must implement that interface. The title is what
 * tells the host which question was answered.
 */
package com.draverel.ugi1config;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

//
// Shows a yes/no confirmation dialog.
//
class YesNoScreen {
    private static final String TAG = YesNoScreen.class.getSimpleName();

    // Access the FragmentManager.
    private final FragmentManager mFragmentManager;


    YesNoScreen(FragmentManager fm) {
        this.mFragmentManager = fm;
    }

    /**
     * Neither string may be null, because onCreateDialog calls isEmpty on both. An empty string
     * leaves that part out of the dialog.
     */
    public void start(String title, String message) {

        YesNoScreenDialogFragment yesNoScreenDialogFragment = YesNoScreenDialogFragment.newInstance(title, message);

        // Start the fragment.
        mFragmentManager.beginTransaction().add(yesNoScreenDialogFragment, TAG).show(yesNoScreenDialogFragment).commit();

        Log.i(TAG, "Start " + TAG + ", title = \"" + title + "\", message = \"" + message + "\"");
    }

    //
    // Dialog fragment used for the yes/no dialog.
    //
    public static class YesNoScreenDialogFragment extends DialogFragment {

        private String mMessage;
        private String mTitle;

        public interface YesNoScreenListener {
            void onSelected(boolean yesSelected, String title);
        }

        /**
         * The text is stored in fields rather than fragment arguments, so only onSaveInstanceState
         * keeps it across recreation.
         */
        public static YesNoScreenDialogFragment newInstance(String title, String message) {
            YesNoScreenDialogFragment yesNoScreenDialogFragment = new YesNoScreenDialogFragment();
            yesNoScreenDialogFragment.mMessage = message;
            yesNoScreenDialogFragment.mTitle = title;
            return yesNoScreenDialogFragment;
        }

        // Save the message and title to the bundle
        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            outState.putString("Message", mMessage);
            outState.putString("Title", mTitle);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            // A recreated fragment is built with the no-argument constructor, so its fields are
            // restored here. They default to empty strings so the isEmpty checks below cannot
            // fail.
            if (savedInstanceState != null) {
                mMessage = savedInstanceState.getString("Message", "");
                mTitle = savedInstanceState.getString("Title", "");
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            // Message
            if (!mMessage.isEmpty()) {
                builder.setMessage(mMessage);
            }

            // Title
            if (!mTitle.isEmpty()) {
                builder.setTitle(mTitle);
            }

            // Add the action buttons
            if (getActivity() != null) {
                builder.setPositiveButton(R.string.yes,
                        (dialog, id) -> ((YesNoScreenListener)getActivity()).onSelected(true, mTitle));
                builder.setNegativeButton(R.string.no,
                        (dialog, id) -> ((YesNoScreenListener)getActivity()).onSelected(false, mTitle));
            }

            return builder.create();
        }
    }
}
