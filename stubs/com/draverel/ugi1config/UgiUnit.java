package com.draverel.ugi1config;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Stand-in for the uGI1 unit (a device, not here): found by the scan, reached through
 * UgiGattShadow, it answers each MBP request from its own state (EEPROM, RTC, faults, GPS, battery,
 * radio, smart relay, dataflash), with its own framing and FCS16. What is written is read back.
 */
class UgiUnit {
    // The parameter block at EEPROM address 0 (866 bytes, little-endian).
    static final int PARAM_SIZE = 866;
    static final int SCHEDULE_OFFSET = 37;
    static final int SCHEDULE_SIZE = 39;
    static final int SELECTED_OFFSET = 427;
    static final int PAIRING_CODE_OFFSET = 442;
    static final int NOTES_OFFSET = 446;
    static final int UNIT_NAME_OFFSET = 702;

    final String address;
    final String name;
    final int serial;
    int appVersion = 103;
    int bootVersion = 104;
    int storageTotal = 0x100000;
    byte radioType = 1;
    boolean answering = true;
    boolean pairingMode = true;
    boolean acSync = true;
    boolean smartRelayPresent = true;
    int currentFaults = 0;
    final int[] faultTimes = new int[8];
    final int[] faultCodes = new int[8];
    int smartRelayFaults = 0;
    int txMessagesSubmitted = 0;
    boolean testMode = false;
    final byte[] eeprom = new byte[4096];
    final byte[] dataflash = new byte[storageTotal];
    UgiGattShadow link;

    private long rtcSeconds;
    private long rtcSetAt;
    private long bootedAt = System.currentTimeMillis();
    private final ByteArrayOutputStream frame = new ByteArrayOutputStream();
    private boolean inFrame = false;
    private boolean escaped = false;

    UgiUnit(String address, int serial) {
        this.address = address;
        this.serial = serial;
        this.name = String.format("uGI1 %06d", serial);
        setRtc(1767225600L); // 2026-01-01 00:00:00 UTC
        writeFactoryParameters();
    }

    /**
     * Puts the unit on air: its advertisement (name and service) is what the phone's scan finds.
     */
    void putInRange() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_LE);
        ByteBuffer adv = ByteBuffer.allocate(62).order(ByteOrder.LITTLE_ENDIAN);
        adv.put(new byte[]{2, 0x01, 0x06, 17, 0x07});
        UUID uuid = BTService.UGI1_SERVICE_UUID;
        adv.putLong(uuid.getLeastSignificantBits()).putLong(uuid.getMostSignificantBits());
        byte[] nameBytes = name.getBytes(StandardCharsets.US_ASCII);
        adv.put((byte) (nameBytes.length + 1)).put((byte) 0x09).put(nameBytes);
        ScanRecord record = ScanRecord.parseFromBytes(Arrays.copyOf(adv.array(), adv.position()));
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(
                new ScanResult(device, record, -60, SystemClock.elapsedRealtimeNanos()));
        UgiGattShadow.UNITS.put(address, this);
    }

    long rtcNow() {
        return rtcSeconds + (System.currentTimeMillis() - rtcSetAt) / 1000;
    }

    private void setRtc(long seconds) {
        rtcSeconds = seconds;
        rtcSetAt = System.currentTimeMillis();
    }

    ByteBuffer parameters() {
        return ByteBuffer.wrap(eeprom, 0, PARAM_SIZE).order(ByteOrder.LITTLE_ENDIAN);
    }

    String parameterText(int offset, int size) {
        String text = new String(eeprom, offset, size, StandardCharsets.UTF_8);
        return text.indexOf(0) < 0 ? text : text.substring(0, text.indexOf(0));
    }

    // A valid block as the factory writes it: ten profiles, profile 2 selected.
    private void writeFactoryParameters() {
        ByteBuffer p = parameters();
        p.put(0, (byte) 1);                                   // parameter layout version
        p.putInt(1, 0x03);                                    // Bluetooth and data logger on
        for (int i = 0; i < 8; i++) {
            p.putShort(5 + 4 * i, (short) 0x06);              // standard relays: AC sync, 12 V coil
        }
        for (int i = 0; i < 10; i++) {
            int s = SCHEDULE_OFFSET + SCHEDULE_SIZE * i;
            p.putShort(s, (short) 0x04);                      // transceiver on
            p.put(s + 2, (byte) (i == 0 ? 1 : 3));            // rectifier on, then always active
            p.putInt(s + 3, 1735689600);                      // 2025-01-01
            p.putInt(s + 7, 86400);
            p.put(s + 11, (byte) 0x7F);
            p.putShort(s + 12, (short) (1500 + 500 * i));    // cycle
            p.putShort(s + 14, (short) 500);                  // off
            p.putShort(s + 21, (short) -300);                 // UTC-5 h
            p.putInt(s + 25, 2000);                           // smart relay threshold, mA
        }
        p.put(SELECTED_OFFSET, (byte) 2);
        p.putInt(SELECTED_OFFSET + 1, 3600);
        p.putInt(PAIRING_CODE_OFFSET, 123456);
        byte[] unitName = "Test Station 4".getBytes(StandardCharsets.UTF_8);
        System.arraycopy(unitName, 0, eeprom, UNIT_NAME_OFFSET, unitName.length);
        p.putShort(734, (short) 20);
        p.putShort(736, (short) 360);
        p.putShort(862, (short) appVersion);
        int fcs = fcs16(eeprom, 0, PARAM_SIZE - 2) ^ 0xFFFF;
        p.putShort(PARAM_SIZE - 2, (short) fcs);
    }

    // PPP frame check sequence, bit by bit (reflected polynomial 0x8408).
    static int fcs16(byte[] data, int from, int to) {
        int fcs = 0xFFFF;
        for (int i = from; i < to; i++) {
            fcs ^= data[i] & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                fcs = (fcs & 1) != 0 ? (fcs >>> 1) ^ 0x8408 : fcs >>> 1;
            }
        }
        return fcs;
    }

    /**
     * Bytes from the phone; returns the reply frames for every request they complete.
     */
    synchronized byte[] receive(byte[] bytes) {
        ByteArrayOutputStream replies = new ByteArrayOutputStream();
        for (byte b : bytes) {
            if (b == 0x7E) {
                byte[] request = frame.toByteArray();
                frame.reset();
                escaped = false;
                inFrame = true;
                if (request.length >= 5 && fcs16(request, 0, request.length) == 0xF0B8 && answering) {
                    byte[] reply = handle(request[2], ByteBuffer.wrap(request, 3, request.length - 5).slice().order(ByteOrder.LITTLE_ENDIAN));
                    if (reply != null) {
                        replies.writeBytes(reply);
                    }
                }
            } else if (!inFrame) {
                continue;
            } else if (b == 0x7D) {
                escaped = true;
            } else {
                frame.write(escaped ? b ^ 0x20 : b);
                escaped = false;
            }
        }
        return replies.toByteArray();
    }

    private byte[] handle(byte type, ByteBuffer request) {
        ByteBuffer r = ByteBuffer.allocate(1100).order(ByteOrder.LITTLE_ENDIAN);
        r.put((byte) 1); // ack
        switch (type) {
            case 0x00:
            case 0x01:
                r.putInt(appVersion).putInt(bootVersion).putInt(serial).put(eeprom[0]);
                r.putInt(0x2000).putInt(storageTotal).put((byte) 2).put(radioType);
                r.putInt((int) ((System.currentTimeMillis() - bootedAt) / 1000));
                if (appVersion >= 102) {
                    for (String part : address.split(":")) {
                        r.put((byte) Integer.parseInt(part, 16));
                    }
                    r.put((byte) (acSync ? 1 : 0)).putShort((short) 42);
                }
                break;
            case 0x02: {
                int start = request.getInt();
                int length = request.getInt();
                if (start < 0 || length > 1024 || start + length > eeprom.length) {
                    r.put(0, (byte) 0);
                } else {
                    r.put(eeprom, start, length);
                }
                break;
            }
            case 0x03:
                r.put(0, (byte) (copyIn(request, eeprom) ? 1 : 0));
                break;
            case 0x07: {
                int start = request.getInt();
                int length = request.getInt();
                boolean ok = testMode && start >= 0 && start + length <= dataflash.length;
                if (ok) {
                    Arrays.fill(dataflash, start, start + length, (byte) 0xFF);
                }
                r.put(0, (byte) (ok ? 1 : 0));
                break;
            }
            case 0x09:
                r.put(0, (byte) (testMode && copyIn(request, dataflash) ? 1 : 0));
                break;
            case 0x0A:
                reboot();
                break;
            case 0x0C:
                r.put((byte) 1).putInt(appVersion).putInt(fcs16(dataflash, 0, 64));
                break;
            case 0x0D:
                putGps(r);
                break;
            case 0x0E:
                r.putFloat(12.6f).putFloat(21.5f).putFloat(0.8f);
                break;
            case 0x0F:
                r.putInt(currentFaults);
                for (int time : faultTimes) {
                    r.putInt(time);
                }
                for (int code : faultCodes) {
                    r.putInt(code);
                }
                break;
            case 0x11:
                request.getInt();
                testMode = request.getInt() == 0xAA55A55A;
                r.put(0, (byte) (testMode ? 1 : 0));
                break;
            case 0x15:
                setRtc(request.getInt() & 0xFFFFFFFFL);
                break;
            case 0x16:
                r.putInt((int) rtcNow());
                break;
            case 0x1B:
                if (radioType == 1) {
                    txMessagesSubmitted++;
                } else {
                    r.put(0, (byte) 0);
                }
                break;
            case 0x1C:
                putRadio(r);
                break;
            case 0x20:
                putSmartRelay(r);
                break;
            case 0x21:
                putProfileStatus(r);
                break;
            default:
                return null;
        }
        return frame(type, r);
    }

    // Address and length, then the bytes, as both the EEPROM and dataflash writes carry them.
    private static boolean copyIn(ByteBuffer request, byte[] memory) {
        int start = request.getInt();
        int length = request.getInt();
        if (start < 0 || length != request.remaining() || start + length > memory.length) {
            return false;
        }
        request.get(memory, start, length);
        return true;
    }

    // Comes back up: an image left in the dataflash with a good header and checksum is taken.
    private void reboot() {
        int image = (bootVersion < 104 ? 0 : storageTotal - 0x60000) + 0x8000;
        ByteBuffer header = ByteBuffer.wrap(dataflash, image, 512).slice().order(ByteOrder.LITTLE_ENDIAN);
        int headerSum = 0;
        for (int i = 0; i < 508; i++) {
            headerSum += dataflash[image + i] & 0xFF;
        }
        int length = header.getInt(8);
        if (header.getInt(0) == 0xF0615D86 && header.getInt(508) == headerSum && length > 0 && length <= 0x57E00) {
            ByteBuffer body = ByteBuffer.wrap(dataflash, image + 512, length).slice().order(ByteOrder.LITTLE_ENDIAN);
            int sum = 0;
            while (body.remaining() >= 4) {
                sum += body.getInt();
            }
            if (sum == header.getInt(12)) {
                appVersion = header.getInt(4);
            }
        }
        testMode = false;
        bootedAt = System.currentTimeMillis();
    }

    private void putGps(ByteBuffer r) {
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        utc.setTimeInMillis(rtcNow() * 1000);
        r.putShort((short) utc.get(Calendar.YEAR)).put((byte) (utc.get(Calendar.MONTH) + 1));
        r.put((byte) utc.get(Calendar.DAY_OF_MONTH)).put((byte) utc.get(Calendar.HOUR_OF_DAY));
        r.put((byte) utc.get(Calendar.MINUTE)).put((byte) utc.get(Calendar.SECOND)).putShort((short) 0);
        r.putInt(455123400).putInt(-1226789000).putInt(12345);       // 45.51234, -122.67890, 123.45 m
        r.put((byte) 7).put((byte) 9).putShort((short) 1).putShort((short) 1);
        r.put((byte) 0).put((byte) 1).put((byte) 0).putShort((short) 2400);
        for (int i = 0; i < 12; i++) {
            r.put((byte) (i + 1));
        }
        for (int i = 0; i < 12; i++) {
            r.put((byte) (20 + 2 * i));
        }
        r.put((byte) 1).putShort((short) 12).putShort((short) 250);
    }

    private void putRadio(ByteBuffer r) {
        r.put(radioType);
        if (radioType == 1) {
            putText(r, "310170123456789", 25);
            putText(r, "8988169312002345678", 25);
            putText(r, "300234010753370", 25);
            putText(r, "TA21004", 25);
            r.put((byte) 4).put((byte) 1);
            r.put(new byte[100]);
            r.put((byte) 3).put((byte) 0);
            r.putInt(0).putInt(txMessagesSubmitted).putInt(0).putInt(txMessagesSubmitted).put((byte) 0).putInt(0);
            r.put(new byte[66]);
            r.putInt(1500).put(new byte[7]);
        }
        r.put((byte) 0x03);
    }

    private static void putText(ByteBuffer r, String text, int size) {
        r.put(Arrays.copyOf(text.getBytes(StandardCharsets.US_ASCII), size));
    }

    private void putSmartRelay(ByteBuffer r) {
        r.put((byte) (smartRelayPresent ? 0x1F : 0));
        r.putInt(1250000).putInt(1250000).putInt(0).putInt(20000).putInt(20000).putInt(0);
        r.putInt(1250000).putInt(1250000).putInt(0).putInt(31000).putInt(smartRelayFaults);
        r.put((byte) 0).putInt(serial + 1000000).putShort((short) 1).putShort((short) 0x06);
        r.put((byte) 60).put((byte) 45).putShort((short) 100).putShort((short) 100);
        r.put((byte) 1).putShort((short) 600).putShort((short) 30).putShort((short) 0).putFloat(1.0f);
        r.putInt(40000000).putShort((short) 85).putShort((short) 70).putInt(50000).put((byte) 3);
        r.putInt(250000).putInt(1735689600).putShort((short) 25);
        r.put(new byte[64]).putShort((short) 0);
    }

    // The live state follows the selected profile of the parameter block.
    private void putProfileStatus(ByteBuffer r) {
        ByteBuffer p = parameters();
        int selected = p.get(SELECTED_OFFSET);
        int s = SCHEDULE_OFFSET + SCHEDULE_SIZE * selected;
        int flags = p.getShort(s);
        int mode = p.get(s + 2);
        boolean relayFaults = smartRelayFaults != 0;
        r.put((byte) selected).put((byte) mode);
        r.put((byte) (mode == 2 ? 0 : mode <= 1 ? 1 : 2));
        r.put((byte) (mode != 0 ? 1 : 0));
        r.put((byte) (currentFaults == 0 && !relayFaults ? 1 : 0));
        r.put((byte) ((currentFaults != 0 ? 0x01 : 0) | (acSync ? 0 : 0x02) | (relayFaults ? 0x08 : 0)));
        r.putShort(p.getShort(s + 12));
        r.put((byte) (flags & 0x01)).put((byte) ((flags & 0x02) >> 1));
        r.putInt(0).put(String.format("P%d   ", selected).getBytes(StandardCharsets.US_ASCII), 0, 5);
        r.put((byte) (currentFaults == 0 && !relayFaults ? 0x02 : 0x01));
    }

    // Header, payload and FCS, escaped between two flags.
    static byte[] frame(byte type, ByteBuffer payload) {
        byte[] body = new byte[payload.position() + 5];
        body[0] = 1;
        body[1] = 0x11;
        body[2] = (byte) (type | 0x80);
        System.arraycopy(payload.array(), 0, body, 3, payload.position());
        int fcs = fcs16(body, 0, body.length - 2) ^ 0xFFFF;
        body[body.length - 2] = (byte) fcs;
        body[body.length - 1] = (byte) (fcs >> 8);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x7E);
        for (byte b : body) {
            if (b == 0x7E || b == 0x7D) {
                out.write(0x7D);
                out.write(b ^ 0x20);
            } else {
                out.write(b);
            }
        }
        out.write(0x7E);
        return out.toByteArray();
    }
}
