/*
 * Robolectric tests of how the settings activity gates Bluetooth work on runtime permissions when
 * none start granted. They check that the bundled manual is still copied and that start-up asks
 * for fine location. A connect with location switched off raises a request to turn it on instead
 * of scanning. The scan and connect rights are asked for before the service leaves status 0.
 */
package com.draverel.ugi1config;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.LocationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class BluetoothPermissionsTest extends AppTestBase {

    // Nothing is granted before it is asked for; Android 13 on never grants storage.
    @Override
    String[] permissionsGranted() {
        return new String[0];
    }

    @Test
    public void manualIsCopiedWithoutTheStoragePermission() {
        // The copy goes to the app's own external files directory, which needs no storage
        // permission.
        assertTrue(new File(activity.getExternalFilesDir(null), "manual_103.pdf").exists());
    }

    @Test
    public void startAsksForTheLocationPermission() {
        pump(0);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, request.requestedPermissions);
        assertEquals(1, request.requestCode);
    }

    @Test
    public void connectWithLocationOffAndDeniedAsksToSwitchLocationOn() {
        LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setLocationEnabled(false);
        clickSettings(R.id.connectBtn);
        // Request code 199 is the intent-sender request for switching location on; the service
        // status stays 0 because no scan starts.
        assertEquals(199, shadowOf(activity).getLastIntentSenderRequest().requestCode);
        assertEquals(0, activity.mBTService.getStatus());
    }

    @Test
    public void connectAsksForTheBluetoothPermissionsBeforeItScans() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        clickSettings(R.id.connectBtn);
        assertArrayEquals(new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // Without both Bluetooth rights the tap only asks; status stays 0 until the same tap is
        // repeated with them granted, when it becomes 1.
        assertEquals(0, activity.mBTService.getStatus());

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        clickSettings(R.id.connectBtn);
        assertEquals(1, activity.mBTService.getStatus());
    }
}
