package com.draverel.ugi1config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest extends AppTestBase {

    @Test
    public void connectShowsTheUnitConnected() {
        connect();
        TextView connectText = settings().getView().findViewById(R.id.connectText);
        assertEquals("Connected to uGI1 123456", connectText.getText().toString());
        assertTrue(settings().getView().findViewById(R.id.readFaultsBtn).isEnabled());
    }
}
