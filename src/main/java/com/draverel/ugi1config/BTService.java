/*
 * Finds uGI1 units over Bluetooth LE, keeps one GATT link to one of them and carries Mbp's bytes
 * both ways: sendMessage cuts outgoing bytes into acknowledged writes, and each notification goes
 * to Mbp.RxProcess. Callers bind, call startScanning, pick an address from foundDevices and call
 * connect. The GATT callbacks then discover the service and enable notifications, and only then
 * does the status become 2 and ACTION_GATT_CONNECTED go out. Failed attempts are retried while
 * connectTrials lasts, and outcomes reach the UI as broadcasts matched by
 * makeGattUpdateIntentFilter. mBluetoothGatt is the one live link, and callbacks from any other
 * link are ignored.
 */
package com.draverel.ugi1config;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ParcelUuid;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * The Bluetooth LE link to the uGI1: scanning, the GATT connection, and the byte stream that Mbp
 * frames its messages on. Status: 0 disconnected, 1 scanning, 2 connected, 3 rebooted (set by Mbp
 * before its manual disconnect; a scan then reconnects to the last unit by itself).
 */
public class BTService extends Service {
    private static final String TAG = BTService.class.getSimpleName();

    // The unit's serial service: the app writes requests to one characteristic and the unit
    // notifies its replies on the other.
    static final UUID UGI1_SERVICE_UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    static final UUID UGI1_WRITE_UUID = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    static final UUID UGI1_NOTIFY_UUID = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
    static final UUID CCC_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Broadcast actions; makeGattUpdateIntentFilter registers all six for the UI's receiver.
     */
    static final String ACTION_GATT_CONNECTED = "com.draverel.btservice.ACTION_GATT_CONNECTED";
    static final String ACTION_GATT_DISCONNECTED = "com.draverel.btservice.ACTION_GATT_DISCONNECTED";
    static final String ACTION_GATT_REBOOTING = "com.draverel.btservice.ACTION_GATT_REBOOTING";
    static final String ACTION_GATT_DEVICE_NOT_IN_PAIR_MODE = "com.draverel.btservice.ACTION_GATT_DEVICE_NOT_IN_PAIR_MODE";
    static final String ACTION_GATT_DEVICE_UNABLE_TO_CONNECT = "com.draverel.btservice.ACTION_GATT_DEVICE_UNABLE_TO_CONNECT";
    static final String ACTION_SCAN_COMPLETE = "com.draverel.btservice.ACTION_SCAN_COMPLETE";

    static int programmerType = MBP_STRUCTS.PROGRAMMERTYPE_UGI1;
    // Bytes per BLE write: the ATT payload of the default 23-byte MTU.
    static int BT_MTU = 20;

    /**
     * Built with this service; it is reset whenever the link closes, fed by every notification,
     * and started with InitialReadTask once notifications are on.
     */
    final Mbp mMbp = new Mbp(this);
    BluetoothAdapter mBluetoothAdapter;
    String mDeviceName;
    /**
     * Keyed by address, so repeated advertisements of one unit replace its entry instead of adding
     * one; emptied at the start of each scan.
     */
    final Map<String, BluetoothDevice> foundDevices = new ConcurrentHashMap<>();
    // Connection attempts left; -1 stops any further attempt.
    int connectTrials = 0;

    private final IBinder mBinder = new LocalBinder();
    /**
     * Runs the scan timeout on the main thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Starts with no permits; onCharacteristicWrite releases one per acknowledged write and
     * sendMessage takes it, so only one piece is in flight at a time.
     */
    private final Semaphore mWriteDone = new Semaphore(0);
    /**
     * Volatile because GATT callbacks write it while UI code reads it.
     */
    private volatile int mStatus = 0;
    private volatile boolean mScanning = false;
    private volatile boolean mConnecting = false;
    private volatile boolean mManualDisconnect = false;
    private String mAddress;
    /**
     * The current link, or null; the GATT callbacks compare their gatt against it to ignore links
     * already closed.
     */
    private BluetoothGatt mBluetoothGatt;
    /**
     * Set only once the service is discovered and cleared by closeGatt, so sendMessage drops
     * messages before that point.
     */
    private BluetoothGattCharacteristic mWriteCharacteristic;

    /**
     * Hands in-process clients the service object itself.
     */
    class LocalBinder extends Binder {
        BTService getService() {
            return BTService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // If the system gives no BluetoothManager, mBluetoothAdapter stays null.
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        if (bluetoothManager != null) {
            mBluetoothAdapter = bluetoothManager.getAdapter();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        // Stopping the scan first sets mScanning false, so a late scan result cannot open a new
        // link after the GATT is closed.
        stopScanning();
        closeGatt();
        super.onDestroy();
    }

    static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_GATT_CONNECTED);
        intentFilter.addAction(ACTION_GATT_DISCONNECTED);
        intentFilter.addAction(ACTION_GATT_REBOOTING);
        intentFilter.addAction(ACTION_GATT_DEVICE_NOT_IN_PAIR_MODE);
        intentFilter.addAction(ACTION_GATT_DEVICE_UNABLE_TO_CONNECT);
        intentFilter.addAction(ACTION_SCAN_COMPLETE);
        return intentFilter;
    }

    int getStatus() {
        return mStatus;
    }

    void setStatus(int status) {
        mStatus = status;
    }

    boolean isConnected() {
        // Status 3 (rebooted) counts as not connected.
        return mStatus == 2;
    }

    boolean isConnecting() {
        return mConnecting;
    }

    boolean isScanning() {
        return mScanning;
    }

    boolean isManualDisconnect() {
        return mManualDisconnect;
    }

    String getAddress() {
        return mAddress;
    }

    /**
     * Scans for uGI1 units; ACTION_SCAN_COMPLETE follows after the given seconds. After a reboot
     * (status 3) the status is kept, and finding the last unit connects to it at once.
     */
    void startScanning(int seconds) {
        // The scanner is null while Bluetooth is off.
        BluetoothLeScanner scanner = mBluetoothAdapter.getBluetoothLeScanner();
        if (scanner == null) {
            Log.e(TAG, "Bluetooth is off, unable to scan");
            return;
        }
        // Keeping 3 tells onScanResult to reconnect to the last unit as soon as it is seen.
        if (mStatus != 3) {
            mStatus = 1;
        }
        foundDevices.clear();
        mScanning = true;
        // For 10 seconds the delay is 10000 ms; multiplying by a long keeps large values from
        // overflowing int.
        mHandler.postDelayed(mScanTimeout, seconds * 1000L);

        // Only advertisements carrying the uGI1 service UUID are reported.
        ScanFilter filter = new ScanFilter.Builder().setServiceUuid(new ParcelUuid(UGI1_SERVICE_UUID)).build();
        ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
        scanner.startScan(Collections.singletonList(filter), settings, mScanCallback);
    }

    /**
     * Broadcasts ACTION_SCAN_COMPLETE only if the scan ran its full time, since stopScanning
     * removes this runnable, so the reboot reconnect path sends no completion.
     */
    private final Runnable mScanTimeout = () -> {
        stopScanning();
        sendBroadcast(new Intent(ACTION_SCAN_COMPLETE));
    };

    void stopScanning() {
        // Removed before the guard, so a pending timeout is cancelled even when no scan is
        // running.
        mHandler.removeCallbacks(mScanTimeout);
        // Returning here makes repeated calls harmless; onDestroy, the timeout and the reconnect
        // path all call it.
        if (!mScanning) {
            return;
        }
        mScanning = false;
        BluetoothLeScanner scanner = mBluetoothAdapter.getBluetoothLeScanner();
        if (scanner != null) {
            scanner.stopScan(mScanCallback);
        }
    }

    private final ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BluetoothDevice device = result.getDevice();
            // The device list shows and sorts units by name.
            if (!mScanning || device.getName() == null) {
                return;
            }
            foundDevices.put(device.getAddress(), device);

            // Reconnects only after a reboot, only to the last address, and not while connect
            // already runs, so repeated results for the same unit start one connect, not several.
            if (mStatus == 3 && device.getAddress().equals(mAddress) && !mConnecting) {
                Log.i(TAG, "Rebooted unit found, reconnecting");
                stopScanning();
                connect(mAddress);
            }
        }
    };

    void connect(String address) {
        // Three attempts in all, counted down in connectionFailed.
        connect(address, 3);
    }

    void connect(String address, int trials) {
        // getRemoteDevice throws IllegalArgumentException for a malformed address.
        BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        // Closing first releases the previous link and makes its late callbacks fail the identity
        // check in mGattCallback.
        closeGatt();
        mAddress = address;
        mDeviceName = device.getName();
        connectTrials = trials;
        mManualDisconnect = false;
        mConnecting = true;
        // A direct attempt over LE; the outcome arrives in onConnectionStateChange.
        mBluetoothGatt = device.connectGatt(this, false, mGattCallback, BluetoothDevice.TRANSPORT_LE);
    }

    /**
     * Writes the bytes to the unit in pieces of at most BT_MTU bytes, each after the last was
     * acknowledged.
     */
    void sendMessage(ByteBuffer message) {
        // Locals keep the loop on the link it started with even if closeGatt clears the fields
        // meanwhile.
        BluetoothGatt gatt = mBluetoothGatt;
        BluetoothGattCharacteristic characteristic = mWriteCharacteristic;
        if (gatt == null || characteristic == null) {
            Log.e(TAG, "Not connected, message dropped");
            return;
        }

        while (message.hasRemaining()) {
            // A 45-byte message goes out as pieces of 20, 20 and 5 bytes.
            byte[] piece = new byte[Math.min(BT_MTU, message.remaining())];
            message.get(piece);
            // Removes any late acknowledgement of an earlier piece, for example one that came
            // after its one-second wait gave up, so the wait below belongs to this write.
            mWriteDone.drainPermits();
            characteristic.setValue(piece);
            // A refused write drops the rest of the message.
            if (!gatt.writeCharacteristic(characteristic)) {
                Log.e(TAG, "Write failed");
                return;
            }
            try {
                // After one second without acknowledgement the loop logs and sends the next piece
                // anyway.
                if (!mWriteDone.tryAcquire(1, TimeUnit.SECONDS)) {
                    Log.w(TAG, "Write not acknowledged");
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag for the caller and abandons the rest of the message.
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    void manualDisconnect() {
        manualDisconnect(false);
    }

    /**
     * Closes the link on purpose. Status 3 (rebooted) broadcasts ACTION_GATT_REBOOTING; anything
     * else becomes disconnected, and suppressBroadcast keeps the "uGI1 Disconnected" message away.
     */
    void manualDisconnect(boolean suppressBroadcast) {
        // The flag goes up first; closeGatt clears mBluetoothGatt before disconnecting, so no
        // disconnect callback follows and this method broadcasts the result itself.
        mManualDisconnect = true;
        mConnecting = false;
        mMbp.reset();
        closeGatt();

        // Status 3 is kept so the next scan reconnects to the same address.
        if (mStatus == 3) {
            sendBroadcast(new Intent(ACTION_GATT_REBOOTING));
        } else {
            mStatus = 0;
            Intent intent = new Intent(ACTION_GATT_DISCONNECTED);
            // Sent as the int 1 or 0, not as a boolean.
            intent.putExtra("suppressBroadcast", suppressBroadcast ? 1 : 0);
            sendBroadcast(intent);
        }
    }

    // Removes the bond with the last unit (BluetoothDevice.removeBond is not public API).
    void unpair() {
        // No unit has been connected yet.
        if (mAddress == null) {
            return;
        }
        BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(mAddress);
        try {
            // Reflection failures are only logged; the bond may stay.
            device.getClass().getMethod("removeBond").invoke(device);
        } catch (ReflectiveOperationException e) {
            Log.e(TAG, "Unable to unpair " + mAddress, e);
        }
    }

    private void closeGatt() {
        // Fields are cleared before disconnect and close, so callbacks from this link are ignored
        // and sendMessage sees no link.
        BluetoothGatt gatt = mBluetoothGatt;
        mBluetoothGatt = null;
        mWriteCharacteristic = null;
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
        }
    }

    // A failed attempt is tried again while trials are left; then the action is broadcast.
    private void connectionFailed(String action) {
        closeGatt();
        // Pre-decrement: connect(address) starts with 3, so failures leave 2 and 1 and retry, and
        // the third failure reaches 0 and broadcasts; three attempts in all.
        if (--connectTrials > 0 && mAddress != null) {
            Log.w(TAG, "Connection failed, " + connectTrials + " trials left");
            // connect stores the decremented count as the new connectTrials.
            connect(mAddress, connectTrials);
            return;
        }
        mConnecting = false;
        mStatus = 0;
        sendBroadcast(new Intent(action));
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Callbacks of a link that was already closed are of no interest.
            if (gatt != mBluetoothGatt) {
                return;
            }
            // Status stays unchanged here; it becomes 2 only after notifications are enabled in
            // onDescriptorWrite.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                Log.i(TAG, "Connected to " + mDeviceName + ", discovering services");
                if (!gatt.discoverServices()) {
                    connectionFailed(ACTION_GATT_DEVICE_UNABLE_TO_CONNECT);
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // A drop during setup counts as a failed attempt; a drop after setup is a lost
                // link.
                if (mConnecting) {
                    connectionFailed(ACTION_GATT_DEVICE_UNABLE_TO_CONNECT);
                } else {
                    Log.w(TAG, "Link to " + mDeviceName + " lost");
                    closeGatt();
                    mMbp.reset();
                    mStatus = 0;
                    // Carries no suppressBroadcast extra, unlike the broadcast from
                    // manualDisconnect.
                    sendBroadcast(new Intent(ACTION_GATT_DISCONNECTED));
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            BluetoothGattService service = gatt.getService(UGI1_SERVICE_UUID);
            if (status != BluetoothGatt.GATT_SUCCESS || service == null) {
                Log.e(TAG, "No uGI1 service on " + mDeviceName);
                connectionFailed(ACTION_GATT_DEVICE_UNABLE_TO_CONNECT);
                return;
            }
            mWriteCharacteristic = service.getCharacteristic(UGI1_WRITE_UUID);
            BluetoothGattCharacteristic notify = service.getCharacteristic(UGI1_NOTIFY_UUID);
            BluetoothGattDescriptor descriptor = notify.getDescriptor(CCC_DESCRIPTOR_UUID);
            // This only enables delivery on the phone; the unit starts notifying after the
            // client-configuration descriptor write below, which is answered in onDescriptorWrite.
            gatt.setCharacteristicNotification(notify, true);
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            gatt.writeDescriptor(descriptor);
        }

        // Enabling the notifications needs the pairing: a unit that is not in pairing mode
        // refuses it.
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                Log.e(TAG, "Notifications refused, status " + status);
                // With 0, the pre-decrement in connectionFailed gives -1, so there is no retry and
                // the pairing-mode broadcast goes out at once.
                connectTrials = 0;
                connectionFailed(ACTION_GATT_DEVICE_NOT_IN_PAIR_MODE);
                return;
            }
            // Connected state and its broadcast come before InitialReadTask, so the UI knows of
            // the link before Mbp's first messages go out.
            mConnecting = false;
            mStatus = 2;
            sendBroadcast(new Intent(ACTION_GATT_CONNECTED));
            mMbp.InitialReadTask();
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Releases on any status, so sendMessage moves on to the next piece even after a
            // failed write.
            mWriteDone.release();
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Hands each notification's bytes to Mbp as a stream.
            mMbp.RxProcess(new ByteArrayInputStream(characteristic.getValue()));
        }
    };
}
