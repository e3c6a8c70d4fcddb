/*
 * Shows, updates and closes one progress dialog shared by the whole app. configure must supply a
 * FragmentManager and Context before any static call, or send drops the request with a warning.
 * pause makes show and close do nothing until configure runs again. A timeout is a single runnable
 * on the main handler that each show or close cancels first, so only the latest timeout counts.
 */
package com.draverel.ugi1config;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

/**
 * One busy dialog for the whole app. The static calls may come from any thread, so they only send
 * a broadcast; UpdateReceiver, registered by TabView, shows, updates or closes the dialog on the
 * main thread. Timeouts are in seconds: the dialog closes by itself unless updated again first.
 */
class BusyScreen {
    private static final String TAG = BusyScreen.class.getSimpleName();
    /**
     * Tag under which the dialog fragment is added.
     */
    private static final String BUSYSCREEN_TAG = "kBusyScreenTag";

    private static final String ACTION_BUSY_SCREEN_SHOW = "com.draverel.busyscreen.ACTION_BUSY_SCREEN_SHOW";
    private static final String ACTION_BUSY_SCREEN_STOP = "com.draverel.busyscreen.ACTION_BUSY_SCREEN_STOP";
    private static final String EXTRA_MESSAGE = "com.draverel.busyscreen.EXTRA_MESSAGE";
    private static final String EXTRA_TIMEOUT = "com.draverel.busyscreen.EXTRA_TIMEOUT";
    private static final String EXTRA_PROGRESS = "com.draverel.busyscreen.EXTRA_PROGRESS";
    private static final String EXTRA_CANCELABLE = "com.draverel.busyscreen.EXTRA_CANCELABLE";

    /**
     * Created lazily by getInstance.
     */
    private static BusyScreen instance;

    private FragmentManager mFragmentManager;
    /**
     * Used only to send the broadcasts.
     */
    private Context mContext;
    private boolean mPaused;
    /**
     * The dialog now shown, or null after close.
     */
    private BusyScreenDialogFragment mDialog;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * One runnable object, so removeCallbacks can cancel the pending timeout.
     */
    private final Runnable mTimeout = this::close;

    /**
     * Synchronized so callers on several threads get the same instance.
     */
    static synchronized BusyScreen getInstance() {
        if (instance == null) {
            instance = new BusyScreen();
        }
        return instance;
    }

    void configure(FragmentManager fragmentManager, Context context) {
        mFragmentManager = fragmentManager;
        mContext = context;
        mPaused = false;
    }

    // While the activity is paused no fragment change is committed.
    void pause() {
        mPaused = true;
    }

    static IntentFilter makeBusyScreenUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_BUSY_SCREEN_SHOW);
        intentFilter.addAction(ACTION_BUSY_SCREEN_STOP);
        return intentFilter;
    }

    static void start(String message) {
        // Timeout 0 means the dialog stays until stop, since show posts a timeout only when it is
        // above 0.
        start(message, 0);
    }

    static void start(String message, int timeout) {
        start(message, timeout, true);
    }

    // cancelable false keeps the user from closing the dialog, as during a firmware update.
    static void start(String message, int timeout, boolean cancelable) {
        Intent intent = new Intent(ACTION_BUSY_SCREEN_SHOW);
        intent.putExtra(EXTRA_CANCELABLE, cancelable);
        // Progress -1 hides the progress bar.
        send(intent, message, timeout, -1);
    }

    static void update(String message, int timeout) {
        update(message, timeout, -1);
    }

    // progress runs from 0 to 1; a negative one shows no progress bar.
    static void update(String message, int timeout, float progress) {
        // No cancelable extra, so an update keeps whatever start set.
        send(new Intent(ACTION_BUSY_SCREEN_SHOW), message, timeout, progress);
    }

    static void stop() {
        send(new Intent(ACTION_BUSY_SCREEN_STOP), null, 0, -1);
    }

    private static void send(Intent intent, String message, int timeout, float progress) {
        // getInstance, not the field, so a call before any configure still finds an object and
        // reaches the null check.
        Context context = getInstance().mContext;
        if (context == null) {
            Log.w(TAG, "Not configured, dropping \"" + message + "\"");
            return;
        }
        intent.putExtra(EXTRA_MESSAGE, message);
        intent.putExtra(EXTRA_TIMEOUT, timeout);
        intent.putExtra(EXTRA_PROGRESS, progress);
        context.sendBroadcast(intent);
    }

    final BroadcastReceiver UpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ACTION_BUSY_SCREEN_STOP.equals(intent.getAction())) {
                close();
            } else if (ACTION_BUSY_SCREEN_SHOW.equals(intent.getAction())) {
                show(intent);
            }
        }
    };

    private void show(Intent intent) {
        // Requests while paused are dropped, not queued; the next one after configure shows the
        // dialog again.
        if (mPaused || mFragmentManager == null) {
            return;
        }
        // Cancels the previous timeout so it cannot close the dialog with its new content.
        mHandler.removeCallbacks(mTimeout);
        // A dialog the user cancelled is no longer added.
        if (mDialog == null || !mDialog.isAdded()) {
            mDialog = new BusyScreenDialogFragment();
            // showNow commits at once, so onCreateDialog has built the views before setMessage
            // below uses them.
            mDialog.showNow(mFragmentManager, BUSYSCREEN_TAG);
        }
        // Only start carries this extra.
        if (intent.hasExtra(EXTRA_CANCELABLE)) {
            mDialog.setCancelable(intent.getBooleanExtra(EXTRA_CANCELABLE, true));
        }
        mDialog.setMessage(intent.getStringExtra(EXTRA_MESSAGE), intent.getFloatExtra(EXTRA_PROGRESS, -1));

        // A timeout of 5 closes the dialog after 5000 ms unless another show or stop comes first.
        int timeout = intent.getIntExtra(EXTRA_TIMEOUT, 0);
        if (timeout > 0) {
            mHandler.postDelayed(mTimeout, timeout * 1000L);
        }
    }

    private void close() {
        // While paused the dialog is left open, but its timeout is already cancelled here.
        mHandler.removeCallbacks(mTimeout);
        if (mPaused || mDialog == null) {
            return;
        }
        // The user may already have cancelled the dialog.
        if (mDialog.isAdded()) {
            mDialog.dismiss();
        }
        mDialog = null;
    }

    /**
     * A spinner, a progress bar shown only with a progress, and the message.
     */
    public static class BusyScreenDialogFragment extends DialogFragment {
        private TextView mMessageView;
        private ProgressBar mProgressBar;

        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            LinearLayout layout = new LinearLayout(getActivity());
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setPadding(48, 48, 48, 48);
            layout.addView(new ProgressBar(getActivity()));
            // A horizontal bar for progress, hidden until a progress of 0 or more arrives.
            mProgressBar = new ProgressBar(getActivity(), null, android.R.attr.progressBarStyleHorizontal);
            // Scale of 1000, so a progress of 0.375 shows as 375.
            mProgressBar.setMax(1000);
            mProgressBar.setVisibility(View.GONE);
            layout.addView(mProgressBar);
            mMessageView = new TextView(getActivity());
            layout.addView(mMessageView);

            return new AlertDialog.Builder(getActivity()).setView(layout).create();
        }

        /**
         * Must run after onCreateDialog, which creates both views.
         */
        void setMessage(String message, float progress) {
            mMessageView.setText(message);
            mProgressBar.setVisibility(progress < 0 ? View.GONE : View.VISIBLE);
            // A progress of 0.5 becomes 500; a negative value is set too, but the bar is hidden.
            mProgressBar.setProgress((int) (progress * 1000));
        }
    }
}
