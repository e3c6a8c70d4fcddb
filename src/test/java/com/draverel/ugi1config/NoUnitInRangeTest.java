/*
 * Runs the connect tap against a scan that finds no unit, expecting the No devices found dialog
 * and a service status left at 0.
 */
package com.draverel.ugi1config;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NoUnitInRangeTest extends AppTestBase {

    @Override
    UgiUnit unitInRange() {
        return null;
    }

    @Test
    public void emptyScanSaysNoDevicesFound() {
        clickSettings(R.id.connectBtn);

        waitForDialog("No devices found");
        assertEquals(0, activity.mBTService.getStatus());
    }
}
