package com.draverel.ugi1config;

import android.content.Context;
import android.content.Intent;

/**
 * What TabView calls on each of its pages: the service once it is bound, the BLE and MBP
 * broadcasts, and a refresh of the controls.
 */
interface BluetoothFragmentInterface {
    void onBtServiceConnected(BTService service);

    void onGattUpdate(Context context, Intent intent);

    void onMbpUpdate(Context context, Intent intent);

    void updateUI();

    String getTAG();
}
