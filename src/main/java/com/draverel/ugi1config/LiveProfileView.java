/*
 * A tab fragment that shows the device's live status and polls the device for it on a timer.
 * onCreateView creates a Timer that every 500 ms asks mBTService.mMbp for profile status, plus
 * faults and smart relay info when earlier replies set the matching flags. Polling only happens
 * while the service reports status 2 and the tab at index 2 is selected. updateUI redraws every
 * label from ugiStatus, first switching label visibility by connection state and then filling the
 * values. The timer belongs to the view and is cancelled in onDestroyView.
 */
package com.draverel.ugi1config;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;

import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class LiveProfileView extends TabContainer {
    /**
     * Logs from this class appear under TabView's tag.
     */
    private static final String TAG = TabView.class.getSimpleName();

    /**
     * A cancelled Timer cannot be reused, so onCreateView makes a new one for each view and
     * onDestroyView cancels it.
     */
    private Timer updateTimer;

    public LiveProfileView() {
        Log.d(TAG, "New Live Profile View");
    }

    public static LiveProfileView newInstance() {
        return new LiveProfileView();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.live_profile_view, container, false);
        addClickListeners(root, R.id.live_profile_view);

        // The TimerTask runs on the Timer's own thread, not on the main thread.
        updateTimer = new Timer("updateTimer");
        // Poll live data every 500 ms while connected and this tab is selected
        TimerTask liveStatusPollTask = new TimerTask() {
            @Override
            public void run() {
                // Status 2 is the value updateUI treats as connected; a detached fragment has no
                // activity and skips the run.
                if(mBTService == null || getActivity() == null || mBTService.getStatus() != 2)
                    return;
                TabLayout tl = getActivity().findViewById(R.id.tabs);
                // Polling stops whenever the tab at index 2 is not the selected one.
                if(tl.getSelectedTabPosition() != 2)
                    return;
                // Profile status is always asked for. Faults and smart relay info are asked for only
                // while the matching fault flags from earlier replies are set.
                mBTService.mMbp.SendWaitGenericTask(MBP_STRUCTS.MBP_GETPROFILESTATUS);
                if(ugiStatus.liveUgi1Faults)
                    mBTService.mMbp.SendWaitGenericTask(MBP_STRUCTS.MBP_GETFAULTS);
                if(ugiStatus.liveSmartRelayFaults)
                    mBTService.mMbp.SendWaitGenericTask(MBP_STRUCTS.MBP_GETSMARTRELAYINFO);
            }
        };
        // Runs the first poll at once; at a fixed rate, runs that fall behind because of slow
        // SendWaitGenericTask calls are run in quick succession to catch up.
        updateTimer.scheduleAtFixedRate(liveStatusPollTask, new Date(), 500);

        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        updateTimer.cancel();
        // purge removes the cancelled task from the timer's queue.
        updateTimer.purge();
    }

    /**
     * Walks the layout recursively: the title always keeps its state, notConnectedLabel shows only
     * while disconnected, and every other TextView shows only while connected.
     */
    private void setLabelVisibility(View v, int layoutId) {
        ViewGroup vg = v.findViewById(layoutId);
        if(vg == null)
            return;
        for(int i = 0; i < vg.getChildCount(); i++) {
            View child = vg.getChildAt(i);
            if(child instanceof ViewGroup)
                setLabelVisibility(v, child.getId());
            if(child instanceof TextView) {
                boolean connected = mBTService.getStatus() == 2;
                if(child.getId() == R.id.liveProfileTitle)
                    continue;
                if(child.getId() == R.id.notConnectedLabel)
                    child.setVisibility(connected ? View.GONE : View.VISIBLE);
                else
                    child.setVisibility(connected ? View.VISIBLE : View.GONE);
            }
        }
    }

    @Override
    public void updateUI() {
        if(mBTService == null)
            return;
        final View view = getView();
        if(view == null)
            return;
        // Must run before the fault sections below, because it makes the fault labels visible
        // whenever connected, and those sections hide them again when there is no fault.
        setLabelVisibility(view, R.id.live_profile_view);
        if(mBTService.getStatus() != 2)
            return;

        final int profileNumber = ugiStatus.liveScheduleSelected;
        ((TextView) view.findViewById(R.id.liveProfileTitle)).setText(
                String.format(Locale.ENGLISH, "Live Profile %d", profileNumber));

        ((TextView) view.findViewById(R.id.profileNumberValue)).setText(
                String.format(Locale.ENGLISH, "%d", profileNumber));

        // liveMode and interrupterState index the string arrays directly; a value outside an array
        // throws ArrayIndexOutOfBoundsException.
        String[] modes = getResources().getStringArray(R.array.mode_array);
        ((TextView) view.findViewById(R.id.modeValue)).setText(modes[ugiStatus.liveMode]);
        String[] interruptions = getResources().getStringArray(R.array.interruption_array);
        ((TextView) view.findViewById(R.id.interruptionStatusValue)).setText(interruptions[ugiStatus.interrupterState]);
        ((TextView) view.findViewById(R.id.profileActiveValue)).setText(ugiStatus.liveScheduleActive || ugiStatus.liveMode < 3
                ? "YES" : "NO");

        ((TextView) view.findViewById(R.id.allOkayValue)).setText(ugiStatus.liveIsAllOkay ? "TRUE" : "FALSE");
        ((TextView) view.findViewById(R.id.acSyncValue)).setText(ugiStatus.liveAcSync ? "TRUE" : "FALSE");
        ((TextView) view.findViewById(R.id.gpsTimeLockValue)).setText(ugiStatus.liveGpsLocked ? "TRUE" : "FALSE");

        // Shows the smart relay fault label and value only while the flag is set, overriding the
        // visibility set by setLabelVisibility.
        if(ugiStatus.liveSmartRelayFaults) {
            ((TextView) view.findViewById(R.id.smartRelayFaultValue)).setText(ugiStatus.getSrlFaultString());
            view.findViewById(R.id.smartRelayFaultValue).setVisibility(View.VISIBLE);
            view.findViewById(R.id.smartRelayFaultLabel).setVisibility(View.VISIBLE);
        } else {
            view.findViewById(R.id.smartRelayFaultValue).setVisibility(View.GONE);
            view.findViewById(R.id.smartRelayFaultLabel).setVisibility(View.GONE);
        }

        if(ugiStatus.liveUgi1Faults) {
            ((TextView)view.findViewById(R.id.uGI1FaultValue)).setText(ugiStatus.getUgiFaultsString());
            view.findViewById(R.id.uGI1FaultValue).setVisibility(View.VISIBLE);
            view.findViewById(R.id.uGI1FaultLabel).setVisibility(View.VISIBLE);
        } else {
            view.findViewById(R.id.uGI1FaultValue).setVisibility(View.GONE);
            view.findViewById(R.id.uGI1FaultLabel).setVisibility(View.GONE);
        }

        // Mode 2 shows on 0 and off ∞, and mode 1 the reverse; any other mode shows on-time as
        // cycle time minus off-time, so converted values 1000 and 400 show "600 ms" and "400 ms".
        switch (ugiStatus.liveMode) {
            case 2:
                ((TextView) view.findViewById(R.id.onTimeValue)).setText("0");
                ((TextView) view.findViewById(R.id.offTimeValue)).setText("\u221E");
                break;
            case 1:
                ((TextView) view.findViewById(R.id.onTimeValue)).setText("\u221E");
                ((TextView) view.findViewById(R.id.offTimeValue)).setText("0");
                break;
            default:
                ((TextView) view.findViewById(R.id.onTimeValue)).setText(String.format(Locale.ENGLISH, "%d ms", MBP_STRUCTS.unsigned(ugiStatus.liveCycleTimeMs) - MBP_STRUCTS.unsigned(ugiStatus.liveOffTimeMs)));
                ((TextView) view.findViewById(R.id.offTimeValue)).setText(String.format(Locale.ENGLISH, "%d ms", MBP_STRUCTS.unsigned(ugiStatus.liveOffTimeMs)));
        }

        ((TextView) view.findViewById(R.id.onFirstValue)).setText(ugiStatus.liveOnFirst ? "ON" : "OFF");
        ((TextView) view.findViewById(R.id.noGpsValue)).setText(ugiStatus.liveNoGps ? "TRUE" : "FALSE");
        ((TextView) view.findViewById(R.id.greenLedValue)).setText(ugiStatus.liveGreenLed ? "ON" : "OFF");
        ((TextView) view.findViewById(R.id.redLedValue)).setText(ugiStatus.liveRedLed ? "ON" : "OFF");
    }
}
