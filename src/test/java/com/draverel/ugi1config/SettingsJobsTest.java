/*
 * Drives each job on the Settings tab through the real screens against a simulated uGI1 unit:
 * scanning and picking a unit, disconnecting, reading faults, status and smart relay info, writing
 * the name, notes, pairing code and clock, rebooting, sending a test transmission, opening the
 * manual and toggling the version label. Each test starts from the shared state that AppTestBase
 * sets up, with `unit` as the default unit in range. Most tests call connect() first, act through
 * clickSettings and dialog taps, and then check three things: the Settings labels, the service
 * status and the values the simulated unit stored.
 */
package com.draverel.ugi1config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.github.barteksc.pdfviewer.PDFView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * The Settings tab's jobs, from the start, against the uGI1 stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest extends AppTestBase {

    /**
     * Reads a label on the Settings fragment's current view, so calls made after a reconnect or
     * reboot see the rebuilt text rather than a stale copy.
     */
    private String settingsText(int id) {
        return ((TextView) settings().getView().findViewById(id)).getText().toString();
    }

    @Test
    public void connectListsTheUnitsByNameAndConnectsToThePickedOne() {
        // A second unit, serial 7, is put in range next to the default one so the picker has two
        // entries to order and name.
        new UgiUnit("C0:FF:EE:00:00:02", 7).putInRange();
        clickSettings(R.id.connectBtn);
        assertEquals("Scanning for uGI1 units…", settingsText(R.id.connectText));

        Dialog list = waitForDialog("uGI1 123456");
        // Serial 7 is expected as "uGI1 000007", zero-padded to six digits, and listed before
        // serial 123456.
        assertTrue(texts(list.getWindow().getDecorView()).contains("uGI1 000007\nuGI1 123456\n"));
        tap(list, "uGI1 123456");
        waitUntilConnected();

        assertEquals("Connected to uGI1 123456", settingsText(R.id.connectText));
        assertEquals("Disconnect", settingsText(R.id.connectBtn));
        assertTrue(settings().getView().findViewById(R.id.readFaultsBtn).isEnabled());
        // After the link comes up, the test also expects the Profiles tab to have been switched to
        // profile 2.
        assertEquals(2, profiles().shownProfile);
        assertEquals("Profile 2", ((TextView) profiles().getView().findViewById(R.id.profileTitle)).getText().toString());
    }

    @Test
    public void unitListComesBackFromItsParcelledState() {
        clickSettings(R.id.connectBtn);
        waitForDialog(unit.name);
        SettingsView.ShowDevicesFragmentDialog list = (SettingsView.ShowDevicesFragmentDialog)
                activity.getSupportFragmentManager().findFragmentByTag("ShowDevices");
        // The state goes through a real Parcel, not just a Bundle in memory, so the device array
        // must survive real parcelling. Rewinding with setDataPosition(0) lets createFromParcel
        // read from the start.
        Bundle state = new Bundle();
        list.onSaveInstanceState(state);
        Parcel parcel = Parcel.obtain();
        state.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        list.onCreateDialog(Bundle.CREATOR.createFromParcel(parcel));
        assertEquals(unit.address, list.devices[0].getAddress());
    }

    @Test
    public void beforeTheServiceIsBoundItsMessagesAndConnectAreLeftAlone() {
        // Binding BTService is made to fail, so the second TabView never gets a service. Its
        // broadcast receiver and its Connect button must then do nothing, and the first activity's
        // service is checked to still read status 0.
        shadowOf(activity.getApplication()).declareComponentUnbindable(new ComponentName(activity, BTService.class));
        TabView second = Robolectric.buildActivity(TabView.class).setup().get();
        pump(100);
        MBP_STRUCTS.SendBroadcast(activity, "com.draverel.mbp.ACTION_MBP_ERROR", "Lost");
        pump(0);
        click(second.mFragmentList[0].getView(), R.id.connectBtn);
        assertNull(second.mBTService);
        assertEquals(0, activity.mBTService.getStatus());
    }

    @Test
    public void cancelInTheListLeavesTheAppDisconnected() {
        clickSettings(R.id.connectBtn);
        tap(waitForDialog("uGI1 123456"), "Cancel");

        assertEquals(0, activity.mBTService.getStatus());
        assertEquals("Disconnected", settingsText(R.id.connectText));
        assertEquals("Connect to uGI1", settingsText(R.id.connectBtn));
    }

    @Test
    public void unitOutOfPairingModeRefusesTheLink() {
        unit.pairingMode = false;
        pickUnit();

        waitForDialog("The uGI1 did not accept the connection.");
        assertEquals(0, activity.mBTService.getStatus());
    }

    @Test
    public void bluetoothOffAsksToSwitchItOn() {
        // Bluetooth is switched off first, so Connect must start the system enable request instead
        // of scanning.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        clickSettings(R.id.connectBtn);

        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
        assertEquals(0, activity.mBTService.getStatus());
    }

    @Test
    public void connectButtonDisconnects() {
        connect();
        clickSettings(R.id.connectBtn);
        pump(500);

        assertEquals(0, activity.mBTService.getStatus());
        assertEquals("Disconnected", settingsText(R.id.connectText));
        assertNull(dialogShowing("Disconnecting"));
    }

    @Test
    public void lostLinkShowsDisconnected() {
        connect();
        unit.link.dropLink();

        waitForDialog("uGI1 Disconnected");
        assertEquals(0, activity.mBTService.getStatus());
        assertEquals("Connect to uGI1", settingsText(R.id.connectBtn));
    }

    @Test
    public void readFaultsShowsTheUnitsAndTheSmartRelaysFaults() {
        connect();
        // 0x05 has two bits set and the first field is expected to list two faults; 0x02 has one
        // bit set and the second field lists one.
        unit.currentFaults = 0x05;
        unit.smartRelayFaults = 0x02;
        settings().getView().findViewById(R.id.readFaultsBtn).performClick();
        // Only one main-looper task is run, so the progress dialog can be seen before the unit's
        // reply arrives and closes it.
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertNotNull(dialogShowing("Getting unit faults..."));

        Dialog faults = waitForDialog("uGI1 Faults");
        assertEquals("Configuration Invalid\nEEPROM Failure", ((EditText) faults.findViewById(R.id.editText)).getText().toString());
        assertEquals("Off Current", ((EditText) faults.findViewById(R.id.editText2)).getText().toString());
        assertNull(dialogShowing("Getting unit faults..."));
        tap(faults, "Close");

        // Both fault words are zero on the second read, so each field must fall back to "No faults
        // found".
        unit.currentFaults = 0;
        unit.smartRelayFaults = 0;
        clickSettings(R.id.readFaultsBtn);
        faults = waitForDialog("uGI1 Faults");
        assertEquals("No faults found", ((EditText) faults.findViewById(R.id.editText)).getText().toString());
        assertEquals("No faults found", ((EditText) faults.findViewById(R.id.editText2)).getText().toString());
    }

    @Test
    public void detailedStatusShowsTheUnit() {
        connect();
        clickSettings(R.id.statusBtn);
        // The dialog is found by the "Run time" label, and every value below is read from it by
        // view id.
        Dialog status = waitForDialog("Run time");

        assertEquals("123456", text(status, R.id.serialValue));
        assertEquals("APP: 1.03, BOOT: 1.04, G2", text(status, R.id.firmwareValue));
        assertEquals(View.VISIBLE, status.findViewById(R.id.comms).getVisibility());
        assertEquals("Iridium Satellite", text(status, R.id.radioTypeValue));
        assertEquals("300234010753370", text(status, R.id.imeiValue));
        assertEquals("45.51234 ", text(status, R.id.latitudeValue));
        assertEquals("12.6 V", text(status, R.id.inputPotentialValue));
        assertEquals("No faults", text(status, R.id.faultsValue));
        // The unit's clock runs from 2026-01-01 00:00 UTC; its GPS time follows it.
        assertTrue(text(status, R.id.utcValue), text(status, R.id.utcValue).startsWith("Thu Jan 1, 2026 12:00:"));
        assertTrue(text(status, R.id.utcTimeValue), text(status, R.id.utcTimeValue).startsWith("Thu Jan 1, 2026 12:00:"));
    }

    /**
     * Reads a view by id inside a dialog. A missing id would throw from the cast chain rather than
     * fail an assertion.
     */
    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void smartRelayInfoOrTheMissingMessage() {
        connect();
        clickSettings(R.id.smartRelayBtn);
        Dialog relay = waitForDialog("Relay type");
        assertEquals("1123456", text(relay, R.id.profileNumberValue));
        assertEquals("SRL2", text(relay, R.id.relayTypeValue));
        assertEquals("1.250 A", text(relay, R.id.rmsOnCurrentValue));
        tap(relay, "Close");

        // With no relay reported, the same button must give a message instead of the info dialog.
        unit.smartRelayPresent = false;
        clickSettings(R.id.smartRelayBtn);
        waitForDialog("No smart relay is connected to this uGI1.");
    }

    @Test
    public void unitNameIsWrittenAndReadBackAfterTheReboot() {
        connect();
        clickSettings(R.id.unitNameBtn);
        Dialog name = waitForDialog("Unit Name");
        assertEquals("Test Station 4", ((EditText) name.findViewById(R.id.editText)).getText().toString());
        ((EditText) name.findViewById(R.id.editText)).setText("North Yard");
        tap(name, "Save");
        answer("Are you sure you want to save this unit name? This will reboot the uGI1.", "Yes");

        // The name is saved on the unit before the reboot, so the stored 32-byte name field can be
        // checked while the app is still in status 3. The app's own copy in ugiStatus is only
        // checked once the link is back up.
        pumpUntil(() -> activity.mBTService.getStatus() == 3);
        assertEquals("uGI1 rebooted, reconnecting…", settingsText(R.id.connectText));
        assertEquals("North Yard", unit.parameterText(UgiUnit.UNIT_NAME_OFFSET, 32));
        waitUntilConnected();
        assertEquals("North Yard", activity.ugiStatus.paramData.unitNameStr);
        assertEquals("Connected to uGI1 123456", settingsText(R.id.connectText));
    }

    @Test
    public void notesAreWrittenToTheUnit() {
        connect();
        clickSettings(R.id.notesBtn);
        Dialog notes = waitForDialog("Notes");
        ((EditText) notes.findViewById(R.id.editText)).setText("Rectifier 12, north fence");
        tap(notes, "Save");
        answer("Are you sure you want to save this note? This will reboot the uGI1.", "Yes");

        // The notes field is read back as 256 bytes from NOTES_OFFSET, and the test waits until
        // the unit holds the new text.
        pumpUntil(() -> unit.parameterText(UgiUnit.NOTES_OFFSET, 256).equals("Rectifier 12, north fence"));
    }

    @Test
    public void pairingCodeIsSanitisedWrittenAndAsksToUnpair() {
        connect();
        // Each row pairs typed input with the code the confirmation must offer. "abc" keeps the
        // current 123456, "-5" becomes 000000, and "1234567" keeps its last six digits, 234567.
        String[][] entries = {{"abc", "123456"}, {"-5", "000000"}, {"1234567", "234567"}};
        for (String[] entry : entries) {
            clickSettings(R.id.setPairingCodeBtn);
            Dialog code = waitForDialog("Please enter a new uGI1 Pairing code.");
            EditText field = code.findViewById(0);
            // The earlier rows are answered No, so the field must still show the old code each
            // time the dialog reopens.
            assertEquals("123456", field.getText().toString());
            field.setText(entry[0]);
            tap(code, "Save");
            String question = "Are you sure you want to set the uGI1 Pairing code to " + entry[1] + "?";
            // Only the 234567 row is confirmed, so that is the single code the unit should end up
            // storing.
            answer(question, entry[1].equals("234567") ? "Yes" : "No");
        }

        waitForDialog("Changing the pairing code caused the uGI1 to forget all of its paired devices.");
        assertEquals(234567, unit.parameters().getInt(UgiUnit.PAIRING_CODE_OFFSET));
        // After the change the unit forgets its pairings, and the app is expected back at status
        // 0.
        assertEquals(0, activity.mBTService.getStatus());
    }

    @Test
    public void rebootReconnects() {
        connect();
        clickSettings(R.id.rebootBtn);
        answer("Are you sure you want to reboot the uGI1?", "Yes");

        pumpUntil(() -> activity.mBTService.getStatus() == 3);
        assertEquals("uGI1 rebooted, reconnecting…", settingsText(R.id.connectText));
        waitUntilConnected();
        assertEquals("Connected to uGI1 123456", settingsText(R.id.connectText));
    }

    @Test
    public void setClockSetsTheUnitsClockToNow() {
        connect();
        clickSettings(R.id.setClockBtn);
        answer("Are you sure you want to set the Real Time Clock of the uGI1?", "Yes");

        // `now` is taken after the confirmation. The unit's clock may then differ from it by less
        // than 5 seconds, which allows for the write's delay.
        long now = Calendar.getInstance(TimeZone.getTimeZone("UTC")).getTimeInMillis() / 1000;
        pumpUntil(() -> Math.abs(unit.rtcNow() - now) < 5);
    }

    @Test
    public void testTransmissionIsOfferedWithARadioAndSent() {
        View button = settings().getView().findViewById(R.id.testTransmissionBtn);
        // The same view reference is checked before and after connect(): it is hidden with no unit
        // and shown once the connected unit reports a radio.
        assertEquals(View.GONE, button.getVisibility());
        connect();
        assertEquals(View.VISIBLE, button.getVisibility());

        clickSettings(R.id.testTransmissionBtn);
        answer("Are you sure you want to send a test transmission?", "Yes");
        // The wait ends only when exactly one message has been submitted, so a doubled send would
        // leave it waiting.
        pumpUntil(() -> unit.txMessagesSubmitted == 1);
    }

    @Test
    public void manualOpensInThePdfView() {
        clickSettings(R.id.manualBtn);
        // Opening the manual goes through a fragment transaction, which needs time on the looper
        // before the "manual" tag can be found.
        pump(200);

        ManualViewer viewer = (ManualViewer) activity.getSupportFragmentManager().findFragmentByTag("manual");
        assertTrue(viewer.getView().findViewById(R.id.pdfView) instanceof PDFView);
    }

    @Test
    public void versionLabelTogglesWithTheBuild() {
        // Each click swaps the label between the version name and the build number, so two clicks
        // bring it back.
        assertEquals("v1.1.4", settingsText(R.id.versionTitle));
        clickSettings(R.id.versionTitle);
        assertEquals("Build 1010417", settingsText(R.id.versionTitle));
        clickSettings(R.id.versionTitle);
        assertEquals("v1.1.4", settingsText(R.id.versionTitle));
    }

    @Test
    public void unitThatStopsAnsweringShowsAnErrorAndDropsTheLink() {
        // The unit stops answering before the pick, so the link may open but no reply comes back.
        // The app must show an error, drop to status 0 and keep the fault button disabled.
        unit.answering = false;
        pickUnit();

        waitForDialog("Unable to contact the uGI1.");
        assertNotNull(dialogShowing("ERROR"));
        assertEquals(0, activity.mBTService.getStatus());
        assertFalse(settings().getView().findViewById(R.id.readFaultsBtn).isEnabled());
    }
}
