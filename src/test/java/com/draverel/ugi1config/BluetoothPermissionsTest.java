package com.draverel.ugi1config;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BluetoothPermissionsTest extends AppTestBase {

    @Override
    String[] permissionsGranted() {
        return new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    }

    @Test
    public void connectAsksForTheBluetoothPermissionsBeforeItScans() {
        clickSettings(R.id.connectBtn);
        assertArrayEquals(new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertEquals(0, activity.mBTService.getStatus());

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        clickSettings(R.id.connectBtn);
        assertEquals(1, activity.mBTService.getStatus());
    }
}
