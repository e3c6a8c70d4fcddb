package com.draverel.ugi1config;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the radio link (test host, not app code): a Robolectric BluetoothGatt shadow that
 * puts a UgiUnit at the far end of a GATT connection to its address. The unit's service is
 * discovered, its replies come back as notifications, BT_MTU bytes at a time, as on a phone.
 * Registered in robolectric.properties.
 */
@Implements(BluetoothGatt.class)
public class UgiGattShadow extends ShadowBluetoothGatt {
    // The units in range, by address; cleared after each test, since the sandbox is reused.
    static final Map<String, UgiUnit> UNITS = new ConcurrentHashMap<>();

    @RealObject
    private BluetoothGatt gatt;
    private UgiUnit unit;
    private BluetoothGattCharacteristic notifyCharacteristic;

    @Override
    public void setGattCallback(BluetoothGattCallback callback) {
        super.setGattCallback(callback);
        String address = gatt.getDevice().getAddress();
        unit = UNITS.get(address);
        if (unit == null) {
            return;
        }
        BluetoothGattService service = new BluetoothGattService(BTService.UGI1_SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(BTService.UGI1_WRITE_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        notifyCharacteristic = new BluetoothGattCharacteristic(BTService.UGI1_NOTIFY_UUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notifyCharacteristic.addDescriptor(new BluetoothGattDescriptor(BTService.CCC_DESCRIPTOR_UUID,
                BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notifyCharacteristic);
        addDiscoverableService(service);
        allowCharacteristicNotification(notifyCharacteristic);
        unit.link = this;
        // connectGatt has not returned yet: the link comes up a moment later, on the main thread.
        new Handler(Looper.getMainLooper()).post(() -> notifyConnection(address));
    }

    // Enabling the notifications pairs the phone with the unit, which it refuses out of pairing mode.
    @Implementation
    @Override
    protected boolean writeDescriptor(BluetoothGattDescriptor descriptor) {
        if (unit != null && !unit.pairingMode) {
            getGattCallback().onDescriptorWrite(gatt, descriptor, BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION);
            return true;
        }
        return super.writeDescriptor(descriptor);
    }

    @Override
    public boolean writeIncomingCharacteristic(BluetoothGattCharacteristic characteristic) {
        byte[] written = characteristic.getValue().clone();
        boolean result = super.writeIncomingCharacteristic(characteristic);
        if (unit != null && result) {
            byte[] reply = unit.receive(written);
            for (int i = 0; i < reply.length; i += BTService.BT_MTU) {
                byte[] piece = Arrays.copyOfRange(reply, i, Math.min(reply.length, i + BTService.BT_MTU));
                notifyCharacteristic.setValue(piece);
                getGattCallback().onCharacteristicChanged(gatt, notifyCharacteristic, piece);
            }
        }
        return result;
    }

    // The unit goes out of range.
    void dropLink() {
        notifyDisconnection(gatt.getDevice().getAddress());
    }
}
