/*
 * Drives the app through its live profile, firmware update prompts and manual copy the way a user
 * would, starting from AppTestBase's launch with a unit in range. Screens are read through
 * liveText and dialog texts, and the tests wait with pumpUntil, since replies arrive from Mbp's
 * timer threads. The firmware tests answer the outdated prompt that follows picking a unit, and
 * one of them changes Mbp's image through reflection to reach the checksum error.
 */
package com.draverel.ugi1config;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.file.Files;

/**
 * The live profile, the firmware update and the manual copy, from the start.
 */
@RunWith(RobolectricTestRunner.class)
public class AppJobsTest extends AppTestBase {

    private String liveText(int id) {
        // Reads from the page at index 2 of mFragmentList; a hidden view gives null, which lets
        // assertNull check that a row is not shown.
        View view = activity.mFragmentList[2].getView().findViewById(id);
        return view.isShown() ? ((TextView) view).getText().toString() : null;
    }

    private void selectTab(String title) {
        tap(activity.findViewById(R.id.tabs), title);
    }

    void tap(View root, String text) {
        View view = find(root, text);
        ((View) view.getParent()).performClick();
        pump(0);
    }

    @Test
    public void liveProfileShowsTheUnitsLiveValuesWhileConnected() {
        selectTab("Live Profile");
        // Before connecting, only the not-connected label shows and the value rows are hidden.
        assertEquals("Not connected: connect to a uGI1 in Settings", liveText(R.id.notConnectedLabel));
        assertNull(liveText(R.id.modeValue));
        selectTab("Settings");
        connect();

        // Set before switching back so the next live read reports it; the test expects 0x08 to
        // read as Battery Failure.
        unit.currentFaults = 0x08;
        selectTab("Live Profile");
        // The live values arrive asynchronously, so the test waits for the fault text before
        // checking the rest.
        pumpUntil(() -> "Battery Failure".equals(liveText(R.id.uGI1FaultValue)));
        assertNull(liveText(R.id.notConnectedLabel));
        assertEquals("Live Profile 2", liveText(R.id.liveProfileTitle));
        assertEquals("Always Active", liveText(R.id.modeValue));
        assertEquals("Interrupting", liveText(R.id.interruptionStatusValue));
        assertEquals("YES", liveText(R.id.profileActiveValue));
        assertEquals("FALSE", liveText(R.id.allOkayValue));
        assertEquals("TRUE", liveText(R.id.acSyncValue));
        assertEquals("2000 ms", liveText(R.id.onTimeValue));
        assertEquals("500 ms", liveText(R.id.offTimeValue));
        assertEquals("OFF", liveText(R.id.onFirstValue));
        assertEquals("ON", liveText(R.id.redLedValue));
        assertNull(liveText(R.id.smartRelayFaultValue));
    }

    @Test
    public void firmwareUpdateSendsTheImageAndReconnects() {
        // pickUnit without waitUntilConnected, so the outdated prompt is still open to answer Yes.
        pickUnit();
        answer("update it from v1.03 to v1.04?", "Yes");

        waitForDialog("uGI1 loading new Firmware...");
        // Passes only after the unit has rebooted, the link is back and the new version has been
        // read.
        pumpUntil(() -> activity.mBTService.isConnected() && activity.ugiStatus.appVersion == 104);
        // Gives a second outdated prompt time to appear, so assertNull below can catch it.
        pump(1000);
        assertEquals(104, unit.appVersion);
        assertNull(dialogShowing("outdated"));
    }

    @Test
    public void firmwareUpdateOfAUnitBelow103AsksToPairAgain() {
        // Below 103 the prompt warns about pairing again, and the update ends in a disconnect with
        // status 0.
        unit.appVersion = 102;
        pickUnit();
        answer("After updating, all paired Bluetooth devices will need to be paired again.", "Yes");

        waitForDialog("uGI1 Disconnected");
        assertEquals(0, activity.mBTService.getStatus());
        assertEquals(104, unit.appVersion);
        // Shown for 7.5 s on a phone; here the sleep before the disconnect takes no time.
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(
                dialog -> texts(dialog.getWindow().getDecorView()).contains("Press the SEL button the uGI1 for 5+ seconds.")));
    }

    @Test
    public void damagedFirmwareImageShowsItsError() throws Exception {
        pickUnit();
        Dialog prompt = waitForDialog("outdated");
        // Reaches Mbp's private image buffer.
        Field image = Mbp.class.getDeclaredField("fwBuffer");
        image.setAccessible(true);
        ByteBuffer fwBuffer = (ByteBuffer) image.get(activity.mBTService.mMbp);
        // Adds one to a single byte before Yes is tapped, so the update starts from a changed
        // image; the unit must keep version 103.
        fwBuffer.put(600, (byte) (fwBuffer.get(600) + 1));
        tap(prompt, "Yes");

        waitForDialog("Checksum error in firmware image");
        assertEquals(103, unit.appVersion);
    }

    @Test
    public void manualIsCopiedOnceIntoTheAppsFiles() throws Exception {
        File manual = new File(activity.getExternalFilesDir(null), "manual_103.pdf");
        byte[] asset;
        try (InputStream in = activity.getAssets().open("manual_103.pdf")) {
            asset = in.readAllBytes();
        }
        assertArrayEquals(asset, Files.readAllBytes(manual.toPath()));

        // Different contents show whether a later start copies the manual again.
        Files.write(manual.toPath(), new byte[]{1, 2, 3});
        controller.pause().resume();
        controller.pause().stop().destroy();
        // Replacing controller lets stopApp destroy the new activity.
        controller = org.robolectric.Robolectric.buildActivity(TabView.class).setup();
        activity = controller.get();
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(manual.toPath()));
        // Deleting the file keeps it from affecting other tests.
        assertTrue(manual.delete());
    }
}
