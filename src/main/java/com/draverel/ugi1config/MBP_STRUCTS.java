/*
 * Defines the in-memory shapes of the device's records, the protocol and storage constants, and
 * small helpers shared by the rest of the package. Each record class holds plain fields; the two
 * that are decoded here, the firmware header and (through its fixed size) the parameter block, are
 * read as little-endian bytes. The compareTo methods count how many fields differ rather than
 * ordering objects, so a result of 0 means "unchanged". Copy constructors and clone() let callers
 * edit a copy of the parameters and compare it with the original. The SendError and SendBroadcast
 * overloads turn results into Android broadcast Intents, and the byte helpers convert, slice and
 * print raw buffers.
 */
package com.draverel.ugi1config;

import android.content.Context;
import android.content.Intent;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Locale;

class MBP_STRUCTS {
    private static final String TAG = MBP_STRUCTS.class.getSimpleName();

    /**
     * Plain holder for a GPS status snapshot; nothing in this class fills or reads it. svid and
     * snr each start with twelve zeroed slots.
     */
    static final class T_GPSDATA_DEF {
        short utcYear = 0;
        byte utcMonth = 0;
        byte utcDay = 0;
        byte utcHours = 0;
        byte utcMinutes = 0;
        byte utcSeconds = 0;
        short utcMilliSeconds = 0;

        int latitude = 0;
        int longitude = 0;
        int altitude = 0;
        byte satsInFix = 0;
        byte satsTracked = 0;
        short solValid = 0;
        short hpodValid = 0;

        byte timeMarkSeconds = 0;
        byte timeMarkValid = 0;
        byte timeMarkNew = 0;

        short gpsWeek = 0;

        byte[] svid = new byte[12];
        byte[] snr = new byte[12];

        boolean powerState = false;     // true=>on, false=>off

        short hpod = 0;
        short ehpe = 0;
    }

    /**
     * Smart relay readings. flags and faultFlags hold the SMARTRELAY_STATUS_FLAG_* and
     * SMARTRELAY_FAULT_* bits defined below.
     */
    static class T_MBPLIN_SMARTRELAY_STATUS_INFO {
        byte flags = 0;
        int rmsOnCurrentuA = 0;
        int dcOnCurrentuA   = 0;
        int acOnCurrentuA = 0;
        int rmsOffCurrentuA = 0;
        int dcOffCurrentuA = 0;
        int acOffCurrentuA = 0;
        int rmsInstCurrentuA = 0;
        int dcInstCurrentuA = 0;
        int acInstCurrentuA = 0;
        int temperaturemC = 0;
        int faultFlags = 0;
    }

    /**
     * Each status flag is a single bit, so several can be set together: 0x07 is PRESENT, RMSVALID
     * and DCVALID.
     */
    static final int SMARTRELAY_STATUS_FLAG_PRESENT         = 0x01;
    static final int SMARTRELAY_STATUS_FLAG_RMSVALID        = 0x02;
    static final int SMARTRELAY_STATUS_FLAG_DCVALID         = 0x04;
    static final int SMARTRELAY_STATUS_FLAG_ACVALID         = 0x08;
    static final int SMARTRELAY_STATUS_FLAG_TEMPVALID       = 0x10;
    static final int SMARTRELAY_STATUS_FLAG_ONVALIDATIONFAIL= 0x20;


    /**
     * Fault bits for the smart relay's faultFlags word; for example 0x0A means OFFCURRENT and
     * OVERCURRENT together.
     */
    static final int SMARTRELAY_FAULT_CONFIG_INVALID = 0x00000001;
    static final int SMARTRELAY_FAULT_OFFCURRENT     = 0x00000002;
    static final int SMARTRELAY_FAULT_NOCOMMS        = 0x00000004;
    static final int SMARTRELAY_FAULT_OVERCURRENT    = 0x00000008;
    static final int SMARTRELAY_FAULT_OVERTEMP       = 0x00000010;

    /**
     * Fault history arrays. Both are sized by FAULT_HISTORY_SIZE (8); the static size value is
     * separate and is not used for them.
     */
    final static class T_FAULT_HISTORY implements Comparable<T_FAULT_HISTORY> {
        static final int size = 64;
        int[] time = new int[FAULT_HISTORY_SIZE];
        int[] faultCode = new int[FAULT_HISTORY_SIZE];

        @Override
        public int compareTo(T_FAULT_HISTORY t_fault_history) {
            // Returns the number of differing arrays (0, 1 or 2), not an ordering; a null argument
            // counts as 1.
            if (t_fault_history == null) return 1;
            int dirty = 0;
            dirty += Arrays.equals(this.time, t_fault_history.time) ? 0 : 1;
            dirty += Arrays.equals(this.faultCode, t_fault_history.faultCode) ? 0 : 1;
            return dirty;
        }
    }

    /**
     * One constant per bit of a 32-bit fault word, plus noFault for 0. Each code beyond noFault
     * has exactly one bit set, so a word can hold several faults at once.
     */
    enum Faults {
        noFault(0x00000000),
        configInvalid(0x00000001),
        gpsInit(0x00000002),
        eeprom(0x00000004),
        battery(0x00000008),
        adc(0x00000010),
        dataflash(0x00000020),
        calibration(0x00000040),
        extrtc(0x00000080),
        radioInit(0x00000100),
        noHostAck(0x00000200),
        maxSatMsgsLim(0x00000400),
        reserved12(0x00000800),
        reserved13(0x00001000),
        reserved14(0x00002000),
        reserved15(0x00004000),
        reserved16(0x00008000),
        reserved17(0x00010000),
        reserved18(0x00020000),
        reserved19(0x00040000),
        reserved20(0x00080000),
        reserved21(0x00100000),
        reserved22(0x00200000),
        reserved23(0x00400000),
        reserved24(0x00800000),
        reserved25(0x01000000),
        reserved26(0x02000000),
        reserved27(0x04000000),
        reserved28(0x08000000),
        reserved29(0x10000000),
        reserved30(0x20000000),
        reserved31(0x40000000),
        reserved32(0x80000000);

        /**
         * Holds the raw bit. reserved32 is 0x80000000, which is negative as a Java int.
         */
        final int rawValue;

        Faults(int bits) {
            rawValue = bits;
        }

        /**
         * Maps a single-bit code to its text. It switches on rawValue, so it describes one fault,
         * not a combined mask.
         */
        String getDescription() {
            String description;
            switch (rawValue) {
                case 0x0000_0000:
                    description = "No Fault";
                    break;
                case 0x0000_0001:
                    description = "Configuration Invalid";
                    break;
                case 0x0000_0002:
                    description = "GPS Initialization Failure";
                    break;
                case 0x0000_0004:
                    description = "EEPROM Failure";
                    break;
                case 0x0000_0008:
                    description = "Battery Failure";
                    break;
                case 0x0000_0010:
                    description = "ADC Failure";
                    break;
                case 0x0000_0020:
                    description = "Dataflash Failure";
                    break;
                case 0x0000_0040:
                    description = "Calibration Failure";
                    break;
                case 0x0000_0080:
                    description = "External RTC Fault";
                    break;
                case 0x0000_0100:
                    description = "Radio Init Fault";
                    break;
                case 0x0000_0200:
                    description = "Host Ack Not Received";
                    break;
                case 0x0000_0400:
                    description = "Maximum corView Message Limit Reached";
                    break;
                default:
                    // Unlisted bits are printed as eight hex digits; reserved12 gives "Reserved:
                    // 0x00000800", and the negative reserved32 still prints as 80000000 because %X
                    // formats an int by its bit pattern.
                    description = String.format(Locale.ENGLISH, "Reserved: 0x%08X", rawValue);
                    break;
            }
            return description;
        }

    }


    /**
     * Relay timing record. Its byte size is T_PARAM_RELAY_TYPE_SIZE: a short plus two bytes is 2 +
     * 1 + 1 = 4.
     */
    static class T_PARAM_RELAY_TYPE implements Comparable<T_PARAM_RELAY_TYPE>, Cloneable {
        short relayFlags;
        byte relayCloseDwellMs;
        byte relayOpenDwellMs;

        /**
         * All-zero relay: no flags and zero dwell times.
         */
        T_PARAM_RELAY_TYPE() {
            this.relayFlags = 0;
            this.relayCloseDwellMs = 0;
            this.relayOpenDwellMs = 0;
        }

        /**
         * Field-by-field copy. All three fields are primitives, so the copy shares nothing with
         * source; source must not be null.
         */
        T_PARAM_RELAY_TYPE(T_PARAM_RELAY_TYPE source) {
            this.relayFlags = source.relayFlags;
            this.relayCloseDwellMs = source.relayCloseDwellMs;
            this.relayOpenDwellMs = source.relayOpenDwellMs;
        }

        /**
         * Takes ints so callers can pass literals without casts. The narrowing casts keep only the
         * low bits: 200 for a dwell becomes (byte) -56, and 70000 for flags becomes 4464.
         */
        T_PARAM_RELAY_TYPE(int relayFlags, int relayCloseDwellMs, int relayOpenDwellMs) {
            this.relayFlags = (short) relayFlags;
            this.relayCloseDwellMs = (byte) relayCloseDwellMs;
            this.relayOpenDwellMs = (byte) relayOpenDwellMs;
        }

        /**
         * Counts differing fields (0 to 3) instead of ordering; 0 means equal, and a null argument
         * counts as 1.
         */
        @Override
        public int compareTo(T_PARAM_RELAY_TYPE relayType) {
            if (relayType == null) return 1;

            int dirty = 0;
            dirty += (relayFlags != relayType.relayFlags) ? 1 : 0;
            dirty += (relayCloseDwellMs != relayType.relayCloseDwellMs) ? 1 : 0;
            dirty += (relayOpenDwellMs != relayType.relayOpenDwellMs) ? 1 : 0;
            return dirty;
        }

        /**
         * Returns the result of Object.clone; because the class implements Cloneable that call
         * succeeds, and the copy r is returned only if it throws. The fields are primitives, so
         * either result is independent of this object.
         */
        @Override
        public T_PARAM_RELAY_TYPE clone() {
            final T_PARAM_RELAY_TYPE r = new T_PARAM_RELAY_TYPE(this);
            try {
                return (T_PARAM_RELAY_TYPE) super.clone();
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }
            return r;
        }
    }

    /**
     * Manufacturing data block. spare starts with 32 zeroed ints, and crc16 is a plain field that
     * nothing in this class computes.
     */
    final static class T_PARAM_MFGDATA {
        byte paramVersion = 0;
        int optionFlags = 0;
        int[] spare = new int[32];

        short crc16 = 0;
    }

    /**
     * One schedule. T_PARAM_SCHEDULER_ENTRY_SIZE of 39 is the byte sum of these fields:
     * 2+1+4+4+1+2+2+1+4+2+2+4 plus 10 spare bytes.
     */
    final static class T_PARAM_SCHEDULER_ENTRY implements Comparable<T_PARAM_SCHEDULER_ENTRY>, Cloneable {
        short flags = 0;
        byte mode = 0;
        int startTimeUnix = 0;
        int durationSecs = 0;
        byte dayOfWeekEnables = 0;
        short cycleTimeMs = 0;
        short offTimeMs = 0;
        byte relayType = 0;
        /**
         * Each new entry gets its own relay record, so default entries never share one.
         */
        T_PARAM_RELAY_TYPE relayCustom = new T_PARAM_RELAY_TYPE();
        short utcLocalOffsetMins = 0;
        short utcOffsetMs = 0;
        int smartRelayCurrentThresholdmA = 0;
        byte spare[] = new byte[10];

        T_PARAM_SCHEDULER_ENTRY() {
        }

        /**
         * Deep copy: relayCustom is rebuilt with the relay copy constructor and spare is cloned,
         * so editing the copy leaves source untouched.
         */
        T_PARAM_SCHEDULER_ENTRY(T_PARAM_SCHEDULER_ENTRY source) {
            this.flags = source.flags;
            this.mode = source.mode;
            this.startTimeUnix = source.startTimeUnix;
            this.durationSecs = source.durationSecs;
            this.dayOfWeekEnables = source.dayOfWeekEnables;
            this.cycleTimeMs = source.cycleTimeMs;
            this.offTimeMs = source.offTimeMs;
            this.relayType = source.relayType;
            this.relayCustom = new T_PARAM_RELAY_TYPE(source.relayCustom);
            this.utcLocalOffsetMins = source.utcLocalOffsetMins;
            this.utcOffsetMs = source.utcOffsetMs;
            this.smartRelayCurrentThresholdmA = source.smartRelayCurrentThresholdmA;
            this.spare = source.spare.clone();
        }

        /**
         * Narrows int arguments the same way as the relay constructor. relayCustom and spare are
         * stored as given, so the caller's objects become part of this entry.
         */
        T_PARAM_SCHEDULER_ENTRY(int flags, int mode, int startTimeUnix, int durationSecs, int dayOfWeekEnables, int cycleTimeMs, int offTimeMs, byte relayType, T_PARAM_RELAY_TYPE relayCustom, int utcLocalOffsetMins, int utcOffsetMs, int smartRelayCurrentThresholdmA, byte[] spare) {
            this.flags = (short) flags;
            this.mode = (byte) mode;
            this.startTimeUnix = startTimeUnix;
            this.durationSecs = durationSecs;
            this.dayOfWeekEnables = (byte) dayOfWeekEnables;
            this.cycleTimeMs = (short) cycleTimeMs;
            this.offTimeMs = (short) offTimeMs;
            this.relayType = relayType;
            this.relayCustom = relayCustom;
            this.utcLocalOffsetMins = (short) utcLocalOffsetMins;
            this.utcOffsetMs = (short) utcOffsetMs;
            this.smartRelayCurrentThresholdmA = smartRelayCurrentThresholdmA;
            this.spare = spare;
        }

        /**
         * Sums field differences, with relayCustom adding 0 to 3 of its own, giving 0 to 24 in
         * total. Only 0 has a firm meaning: nothing differs.
         */
        @Override
        public int compareTo(T_PARAM_SCHEDULER_ENTRY scheduler) {
            if (scheduler == null) return 1;
            int dirty = 0;
            dirty += (this.flags == scheduler.flags) ? 0 : 1;
            dirty += (this.mode == scheduler.mode) ? 0 : 1;
            dirty += (this.startTimeUnix == scheduler.startTimeUnix) ? 0 : 1;
            dirty += (this.durationSecs == scheduler.durationSecs) ? 0 : 1;
            dirty += (this.dayOfWeekEnables == scheduler.dayOfWeekEnables) ? 0 : 1;
            dirty += (this.cycleTimeMs == scheduler.cycleTimeMs) ? 0 : 1;
            dirty += (this.offTimeMs == scheduler.offTimeMs) ? 0 : 1;
            dirty += (this.relayType == scheduler.relayType) ? 0 : 1;
            // relayCustom must be non-null here; a null scheduler.relayCustom adds 1 through the
            // relay null check.
            dirty += this.relayCustom.compareTo(scheduler.relayCustom);
            dirty += (this.utcLocalOffsetMins == scheduler.utcLocalOffsetMins) ? 0 : 1;
            dirty += (this.utcOffsetMs == scheduler.utcOffsetMs) ? 0 : 1;
            dirty += (this.smartRelayCurrentThresholdmA == scheduler.smartRelayCurrentThresholdmA) ? 0 : 1;

            // Both spare arrays must hold at least ten bytes, the length every constructor here
            // gives when passed new byte[10].
            for (int i = 0; i < 10; i++)    //todo: don't hardcode this!
                dirty += (this.spare[i] == scheduler.spare[i]) ? 0 : 1;
            return dirty;
        }

        /**
         * Object.clone succeeds because the class is Cloneable, so the result is a field copy that
         * shares relayCustom and spare with this entry; the deep copy r is returned only if clone
         * throws. Use the copy constructor when an independent copy is needed.
         */
        @Override
        public T_PARAM_SCHEDULER_ENTRY clone() {
            final T_PARAM_SCHEDULER_ENTRY r = new T_PARAM_SCHEDULER_ENTRY(this);
            try {
                return (T_PARAM_SCHEDULER_ENTRY) super.clone();
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }
            return r;
        }
    }

    /**
     * Whole parameter block. The static size of 866 matches the byte sum of the fields: 1+4, 8
     * relays of 4 (32), 10 schedules of 39 (390), 1+4, five shorts (10), 4, 256 notes bytes, 32
     * name bytes, 2+2, 31 spare ints (124), and 2+2.
     */
    static class T_PARAM_PARAMETERS implements Comparable<T_PARAM_PARAMETERS> {
        byte paramVersion = MBP_STRUCTS.PARAM_VERSION;
        /**
         * Defaults to ENABLEBLUETOOTH | ENABLEDATALOGGER, which is 0x0001 | 0x0002 = 0x0003.
         */
        int systemFlags = (MBP_STRUCTS.SYSTEMFLAGS_ENABLEBLUETOOTH | MBP_STRUCTS.SYSTEMFLAGS_ENABLEDATALOGGER);


        /**
         * Eight entries, the count PARAM_STANDARD_RELAY_COUNT that the copy constructor loops
         * over. Flags 6 are ACSYNC|12VRELAYCOIL (0x2|0x4); the second entry's 5 is
         * RELAYNC|12VRELAYCOIL with 60 and 45 dwell values.
         */
        T_PARAM_RELAY_TYPE[] standardRelays = {
                new T_PARAM_RELAY_TYPE(6, 0, 0),
                new T_PARAM_RELAY_TYPE(5, 60, 45),
                new T_PARAM_RELAY_TYPE(6, 0, 0),
                new T_PARAM_RELAY_TYPE(6, 0, 0),
                new T_PARAM_RELAY_TYPE(6, 0, 0),
                new T_PARAM_RELAY_TYPE(6, 0, 0),
                new T_PARAM_RELAY_TYPE(6, 0, 0),
                new T_PARAM_RELAY_TYPE(6, 0, 0)
        };
        /**
         * Ten entries, the count PARAM_SCHEDULE_COUNT. Every default has durationSecs 86400 (24
         * hours), dayOfWeekEnables 127 (all seven weekday bits, 0x01 to 0x40), utcLocalOffsetMins
         * -420 (minus seven hours) and 1000 as the current threshold; only the first uses
         * RECTIFIERON and they differ mainly in cycle and off times.
         */
        T_PARAM_SCHEDULER_ENTRY[] schedules = {
                new T_PARAM_SCHEDULER_ENTRY(MBP_STRUCTS.PARAM_SCHEDULER_FLAG_ENABLE_TRANSCEIVER, MBP_STRUCTS.PARAM_SCHEDULE_MODE_RECTIFIERON,
                        1420113600, 86400, 127, 1000, 500, MBP_STRUCTS.PARAM_SCHEDULE_RELAYTYPE_SOLIDSTATE,
                        new T_PARAM_RELAY_TYPE(6, 0, 0), -420, 0, 1000, new byte[10]),   // [1000  / (1000+500)]
                new T_PARAM_SCHEDULER_ENTRY(MBP_STRUCTS.PARAM_SCHEDULER_FLAG_ENABLE_TRANSCEIVER, MBP_STRUCTS.PARAM_SCHEDULE_MODE_ALWAYSACTIVE,
                        1420113600, 86400, 127, 1000, 300, MBP_STRUCTS.PARAM_SCHEDULE_RELAYTYPE_SOLIDSTATE,
                        new T_PARAM_RELAY_TYPE(6, 0, 0), -420, 0, 1000, new byte[10]),   // [1000  / (1000+300)]
                new T_PARAM_SCHEDULER_ENTRY(MBP_STRUCTS.PARAM_SCHEDULER_FLAG_ENABLE_TRANSCEIVER, MBP_STRUCTS.PARAM_SCHEDULE_MODE_ALWAYSACTIVE,
                        1420113600, 86400, 127, 1000, 200, MBP_STRUCTS.PARAM_SCHEDULE_RELAYTYPE_SOLIDSTATE,
                        new T_PARAM_RELAY_TYPE(6, 0, 0), -420, 0, 1000, new byte[10]),   // [1000  / (1000+200)]
                new T_PARAM_SCHEDULER_ENTRY(MBP_STRUCTS.PARAM_SCHEDULER_FLAG_ENABLE_TRANSCEIVER, MBP_STRUCTS.PARAM_SCHEDULE_MODE_ALWAYSACTIVE,
                        1420113600, 86400, 127, 2000, 500, MBP_STRUCTS.PARAM_SCHEDULE_RELAYTYPE_SOLIDSTATE,
                        new T_PARAM_RELAY_TYPE(6, 0, 0), -420, 0, 1000, new byte[10]),   // [2000 / (2000+500)]
                new T_PARAM_SCHEDULER_ENTRY(MBP_STRUCTS.PARAM_SCHEDULER_FLAG_ENABLE_TRANSCEIVER, MBP_STRUCTS.PARAM_SCHEDULE_MODE_ALWAYSACTIVE,
                        1420113600, 86400, 127, 4000, 1000, MBP_STRUCTS.PARAM_SCHEDULE_RELAYTYPE_SOLIDSTATE,
                        new T_PARAM_RELAY_TYPE(6, 0, 0), -420, 0, 1000, new byte[10]),   // [4000 / (4000+1000)]
                new T_PARAM_SCHEDULER_ENTRY(MBP_STRUCTS.PARAM_SCHEDULER_FLAG_ENABLE_TRANSCEIVER, MBP_STRUCTS.PARAM_SCHEDULE_MODE_ALWAYSACTIVE,
                        1420113600, 86400, 127, 5000, 1000, MBP_STRUCTS.PARAM_SCHEDULE_RELAYTYPE_SOLIDSTATE,
                        new T_PARAM_RELAY_TYPE(6, 0, 0), -420, 0, 1000, new byte[10]),   // [5000 / (5000+1000)]
                new T_PARAM_SCHEDULER_ENTRY(MBP_STRUCTS.PARAM_SCHEDULER_FLAG_ENABLE_TRANSCEIVER, MBP_STRUCTS.PARAM_SCHEDULE_MODE_ALWAYSACTIVE,
                        1420113600, 86400, 127, 6000, 1500, MBP_STRUCTS.PARAM_SCHEDULE_RELAYTYPE_SOLIDSTATE,
                        new T_PARAM_RELAY_TYPE(6, 0, 0), -420, 0, 1000, new byte[10]),   // [6000 / (6000+1500)]
                new T_PARAM_SCHEDULER_ENTRY(MBP_STRUCTS.PARAM_SCHEDULER_FLAG_ENABLE_TRANSCEIVER, MBP_STRUCTS.PARAM_SCHEDULE_MODE_ALWAYSACTIVE,
                        1420113600, 86400, 127, 10000, 1000, MBP_STRUCTS.PARAM_SCHEDULE_RELAYTYPE_SOLIDSTATE,
                        new T_PARAM_RELAY_TYPE(6, 0, 0), -420, 0, 1000, new byte[10]),   // [10000 / (10000+1000)]
                new T_PARAM_SCHEDULER_ENTRY(MBP_STRUCTS.PARAM_SCHEDULER_FLAG_ENABLE_TRANSCEIVER, MBP_STRUCTS.PARAM_SCHEDULE_MODE_ALWAYSACTIVE,
                        1420113600, 86400, 127, 15000, 3000, MBP_STRUCTS.PARAM_SCHEDULE_RELAYTYPE_SOLIDSTATE,
                        new T_PARAM_RELAY_TYPE(6, 0, 0), -420, 0, 1000, new byte[10]),   // [15000 / (15000+3000)]
                new T_PARAM_SCHEDULER_ENTRY(MBP_STRUCTS.PARAM_SCHEDULER_FLAG_ENABLE_TRANSCEIVER, MBP_STRUCTS.PARAM_SCHEDULE_MODE_ALWAYSACTIVE,
                        1420113600, 86400, 127, 15000, 1000, MBP_STRUCTS.PARAM_SCHEDULE_RELAYTYPE_SOLIDSTATE,
                        new T_PARAM_RELAY_TYPE(6, 0, 0), -420, 0, 1000, new byte[10])    // [15000 / (15000+1000)]
        };
        byte scheduleSelected = 0;
        int rtcGPSUpdateIntervalSec = 3600;
        short powerLossDebounceSeconds = 120;
        short powerRestoreDebounceSeconds = 60;
        short dcCurrentSensorThreshold = 16380;
        short dcSwitchingLostCountThreshold = 10;
        short dcCurrentLoggingIntervalSeconds = 60;
        int bluetoothPairingCode = 123456;
        String notesStr = "";
        String unitNameStr = "Draverel UGI1";
        short radioMaxMessageCount = 20;
        short radioMaxMessageCountWindowMins = 360;
        int spare[] = new int[31];
        short firmwareVerParamWrite = (short) Mbp.UGI1_FIRMWARE_CURRENT();
        short crc16 = 0;

        /**
         * Kept equal to the serialized byte count worked out above; any field change on the device
         * side must keep this sum in step.
         */
        static int size = 866;

        //Default Factory Constructor
        T_PARAM_PARAMETERS() {
        }

        //Copy Constructor
        T_PARAM_PARAMETERS(T_PARAM_PARAMETERS source) {
            // Field initializers run first, so the default arrays already exist with 8 and 10
            // entries. The loops overwrite them and need source to have at least that many. Relays,
            // schedules (with their relayCustom and spare) and spare are copied.
            paramVersion = source.paramVersion;
            systemFlags = source.systemFlags;
            // Relay clones are independent because the relay fields are primitives.
            for (int i = 0; i < MBP_STRUCTS.PARAM_STANDARD_RELAY_COUNT; i++)
                standardRelays[i] = source.standardRelays[i].clone();
            // The copy constructor, not clone(), is used so each copied schedule gets its own
            // relayCustom and spare.
            for (int i = 0; i < MBP_STRUCTS.PARAM_SCHEDULE_COUNT; i++)
                schedules[i] = new T_PARAM_SCHEDULER_ENTRY(source.schedules[i]);
            scheduleSelected = source.scheduleSelected;
            rtcGPSUpdateIntervalSec = source.rtcGPSUpdateIntervalSec;
            powerLossDebounceSeconds = source.powerLossDebounceSeconds;
            powerRestoreDebounceSeconds = source.powerRestoreDebounceSeconds;
            dcCurrentSensorThreshold = source.dcCurrentSensorThreshold;
            dcSwitchingLostCountThreshold = source.dcSwitchingLostCountThreshold;
            dcCurrentLoggingIntervalSeconds = source.dcCurrentLoggingIntervalSeconds;
            bluetoothPairingCode = source.bluetoothPairingCode;
            // Strings are immutable in Java, so sharing the reference with source is enough.
            notesStr = source.notesStr;
            unitNameStr = source.unitNameStr;
            radioMaxMessageCount = source.radioMaxMessageCount;
            radioMaxMessageCountWindowMins = source.radioMaxMessageCountWindowMins;
            // spare is cloned so the two blocks do not share one array.
            spare = source.spare.clone();
            firmwareVerParamWrite = source.firmwareVerParamWrite;
            crc16 = source.crc16;
        }

        @Override
        public int compareTo(T_PARAM_PARAMETERS parameters) {
            // Only the ten schedules are compared; any other field may differ and still give 0. A
            // null argument counts as 1.
            if (parameters == null) return 1;
            int dirty = 0;
            for (int i = 0; i < MBP_STRUCTS.PARAM_SCHEDULE_COUNT; i++)
                dirty += schedules[i].compareTo(parameters.schedules[i]);
            return dirty;
        }
    }

    /**
     * Plain holder for a relay board's parameter block; this class neither fills nor reads it.
     */
    final static class T_MBPLIN_RLY2PARAMETERS {
        byte mfgBlockVersion = 0;
        int serialNum = 0;
        short relayType = 0;
        short flags = 0;
        byte closeDwellMs = 0;
        byte openDwellMs = 0;
        short minimumOnTimeMs = 0;
        short minimumOffTimeMs = 0;
        byte acCapable = 0;
        short voltageCapability = 0;
        short currentCapability = 0;
        short currentOffset = 0;
        float currentScaleFactor = 0;
        int overCurrentShutdownThreshold = 0;
        short overTempShutdownThreshold = 0;
        short hotTempIndicationThreshold = 0;
        int offCurrentFaultThreshold = 0;
        byte currentDetectDebounceCount = 0;
        int currentThreshold = 0;
        int calDate = 0;
        short calTemp = 0;
        int spare32[] = new int[16];
        short crc = 0;
    }

    /**
     * 302 equals the field sum of T_RADIO_INFO when each long counter takes four bytes: 4×25 + 1 +
     * 1 + 100 + 1 + 1 + 4×3 + 4 + 1 + 4 + 66 + 4 + 7.
     */
    static final int T_RADIO_INFO_SIZE = 302;

    static final int RADIO_CELLINFO_LENGTH = 100;
    static final int RADIO_ID_FIELDS_LENGTH = 25;


    /* ------------------------------------------------------ */

    static final byte RADIOTYPE_UNKNOWN = 0;
    /**
     * Radio type codes; 0 stands for unknown.
     */
    static final byte RADIOTYPE_IRIDIUM = 1;

    /* ------------------------------------------------------ */

    static final int MBP_MAX_PACKET_SIZE = 2053;
    /**
     * MBP_MAX_PACKET_SIZE of 2053 is five bytes more than this payload limit, as is
     * BIP_RX_BUFFER_SIZE.
     */
    static final int MBP_MAX_PAYLOAD = 2048;
    static final int REQUEST_LOCATION = 199;

    /**
     * MBP and BIP framing use the same flag and escape byte values.
     */
    static final byte MBP_FLAG = 0x7e;
    static final byte MBP_ESCAPE = 0x7d;

    static final byte BIP_FLAG = 0x7e;
    static final byte BIP_ESCAPE = 0x7d;

    static final byte MBP_ADDRESS = 0x11;
    static final byte MBP_PROTOCOL = 0x01;

    static final byte BIP_ADDRESS = 0x00;
    static final byte BIP_PROTOCOL = 0x01;
    static final byte BIP_MSGTYPE = 0x02;
    static final byte BIP_START_OF_PAYLOAD = 0x03;

    static final byte BIP_PCANT_ADDRESS = 0x11;
    static final byte BIP_PCANT_PROTOCOL = 0x01;

    static final int BIP_TX_BUFFER_SIZE = 4108;
    static final int BIP_RX_BUFFER_SIZE = 2053;

    static final int BIP_MAXIMUM_TX_PAYLOAD = 2048;
    static final int BIP_MAXIMUM_RX_PAYLOAD = 2048;

    static final int MBP_RX_TIMEOUT = 5000;
    static final int MBP_MAX_MSG_SIZE = 2048;
    /**
     * The EEPROM waits are derived from MBP_RX_TIMEOUT: twice it (10000) to receive and four times
     * it (20000) to transmit, in the same unit.
     */
    static final int MBP_RX_EEPROM_TIMEOUT = MBP_RX_TIMEOUT * 2;
    static final int MBP_TX_EEPROM_TIMEOUT = MBP_RX_TIMEOUT * 4;

    /* ------------------------------------------------------ */

    static final byte PARAM_VERSION = 1;
    /**
     * Offsets inside the 0x1000 (4096) byte EEPROM image. The manufacturing area starts at 0x800
     * (2048), halfway, and the serial number offset 0xFFC leaves its last four bytes, 4092 to
     * 4095.
     */
    static final int PARAM_PARAM_OFFSET = 0x000;
    static final short PARAM_SERIALNUM_OFFSET = 0xFFC;
    static final short PARAM_MFG_OFFSET = 0x800;

    static final short EEPROM_SIZE = 0x1000;
    static final short EEPROM_MFG_OFFSET = 0x800;
    static final short EEPROM_SERIAL_NUM = 0xFFC;
    /**
     * 0xFF4 (4084) and 0xFF8 (4088) equal PARAM_MFGTESTDONE_OFFSET and PARAM_MFGTESTTIME_OFFSET
     * below, which are derived from the same size.
     */
    static final short EEPROM_TEST_VERSION = 0xFF4;
    static final short EEPROM_TEST_COMP = 0xFF8;


    static final int MBP_TESTMODE_KEY = 0xAA55A55A;
    static final int MBP_SETSERIALKEY = 0xAA551234;
    static final int MBP_TESTMODE_DISABLED = 0;
    static final int MBP_TESTMODE_BOARD = 1;
    static final int MBP_TESTMODE_SYSTEM = 2;

    static final int OPTIONFLAGS_PROTOTYPE = 0x80000000;

    /**
     * Dataflash erase size selectors, 0 to 3.
     */
    static final byte DATAFLASH_SECTOR_4K = 0;
    static final byte DATAFLASH_SECTOR_32K = 1;
    static final byte DATAFLASH_SECTOR_64K = 2;
    static final byte DATAFLASH_SECTOR_ALL = 3;

    /**
     * Analog channel numbers, 0 to 8.
     */
    static final byte MBP_ANALOG_DC = 0;
    static final byte MBP_ANALOG_AC = 1;
    static final byte MBP_ANALOG_RTD = 2;
    static final byte MBP_ANALOG_REF2 = 3;
    static final byte MBP_ANALOG_EXCITATION = 4;
    static final byte MBP_ANALOG_VBATT = 5;
    static final byte MBP_ANALOG_TEMP = 6;
    static final byte MBP_ANALOG_3V3 = 7;
    static final byte MBP_ANALOG_ZERO = 8;

    /**
     * Port selectors, 0 to 9; the numbers do not follow the letters, since ADC sits at 3 and GPIOD
     * at 4.
     */
    static final byte MBP_PORT_GPIOA = 0;
    static final byte MBP_PORT_GPIOB = 1;
    static final byte MBP_PORT_GPIOC = 2;
    static final byte MBP_PORT_ADC = 3;
    static final byte MBP_PORT_GPIOD = 4;
    static final byte MBP_PORT_CALMODE = 5;
    static final byte MBP_PORT_DISCRELAY = 6;
    static final byte MBP_PORT_INPUTRELAY = 7;
    static final byte MBP_PORT_GPIOE = 8;
    static final byte MBP_PORT_GPIOH = 9;

    static final byte MBP_RANGE_EXTRALOW = 0;
    static final byte MBP_RANGE_LOW = 1;
    static final byte MBP_RANGE_MED = 2;
    static final byte MBP_RANGE_HIGH = 3;


    /* ------------------------------------------------------ */

    /* MESSAGE SEND */
    static final byte MBP_PING = 0;
    /**
     * Request codes run from 0x00 to 0x21 and their replies below use the same code with bit 0x80
     * set.
     */
    static final byte MBP_GETVERSION = 0x01;
    static final byte MBP_READEEPROM = 0x02;
    static final byte MBP_WRITEEEPROM = 0x03;

    static final byte MBP_ERASEFLASH = 0x04;
    static final byte MBP_READFLASH = 0x05;
    static final byte MBP_WRITEFLASH = 0x06;

    static final byte MBP_ERASEDF = 0x07;
    static final byte MBP_READDF = 0x08;
    static final byte MBP_WRITEDF = 0x09;

    static final byte MBP_REBOOT = 0x0A;
    static final byte MBP_LOCKINBOOT = 0x0B;
    static final byte MBP_GETAPPINFO = 0x0C;
    static final byte MBP_GETGPSINFO = 0x0D;
    static final byte MBP_GETBATTERYINFO = 0x0E;
    static final byte MBP_GETFAULTS = 0x0F;
    static final byte MBP_POWERDOWN = 0x10;
    static final byte MBP_SETTESTMODE = 0x11;
    static final byte MBP_GETALLINPUTS = 0x12;
    static final byte MBP_SETPORTOUTPUT = 0x13;
    static final byte MBP_SETGPSPWR = 0x14;
    static final byte MBP_SETRTC = 0x15;
    static final byte MBP_GETRTC = 0x16;
    static final byte MBP_CLEARSTORAGESTART = 0x17;
    static final byte MBP_CLEARSTORAGESTATUS = 0x18;
    static final byte MBP_SETSERIAL = 0x19;
    static final byte MBP_CLEARFAULTHISTORY = 0x1a;
    static final byte MBP_TESTTX = 0x1b;
    static final byte MBP_GETRADIOINFO = 0x1C;
    static final byte MBP_SETMFGLOCKS = 0x1D;
    static final byte MBP_SETRADIOTEST = 0x1E;
    static final byte MBP_SETRADIOPWR = 0x1F;
    static final byte MBP_GETSMARTRELAYINFO = 0x20;
    static final byte MBP_GETPROFILESTATUS = 0x21;

    /* MESSAGE RECEIVED */
    static final byte MBP_PING_RESP = (byte) 0x80;
    /**
     * Each reply code is its request code plus 0x80, for example GETFAULTS 0x0F answered by 0x8F.
     * The byte casts are needed because 0x80 and above do not fit a signed byte; (byte) 0x80 is
     * -128, so compare against these constants rather than int literals.
     */
    static final byte MBP_GETVERSION_RESP = (byte) 0x81;
    static final byte MBP_READEEPROM_RESP = (byte) 0x82;
    static final byte MBP_WRITEEEPROM_RESP = (byte) 0x83;

    static final byte MBP_ERASEFLASH_RESP = (byte) 0x84;
    static final byte MBP_READFLASH_RESP = (byte) 0x85;
    static final byte MBP_WRITEFLASH_RESP = (byte) 0x86;

    static final byte MBP_ERASEDF_RESP = (byte) 0x87;
    static final byte MBP_READDF_RESP = (byte) 0x88;
    static final byte MBP_WRITEDF_RESP = (byte) 0x89;

    static final byte MBP_REBOOT_RESP = (byte) 0x8A;
    static final byte MBP_LOCKINBOOT_RESP = (byte) 0x8B;
    static final byte MBP_GETAPPINFO_RESP = (byte) 0x8C;
    static final byte MBP_GETGPSINFO_RESP = (byte) 0x8D;
    static final byte MBP_GETBATTERYINFO_RESP = (byte) 0x8E;
    static final byte MBP_GETFAULTS_RESP = (byte) 0x8F;
    static final byte MBP_POWERDOWN_RESP = (byte) 0x90;
    static final byte MBP_SETTESTMODE_RESP = (byte) 0x91;
    static final byte MBP_GETALLINPUTS_RESP = (byte) 0x92;
    static final byte MBP_SETPORTOUTPUT_RESP = (byte) 0x93;
    static final byte MBP_SETGPSPWR_RESP = (byte) 0x94;
    static final byte MBP_SETRTC_RESP = (byte) 0x95;
    static final byte MBP_GETRTC_RESP = (byte) 0x96;
    static final byte MBP_CLEARSTORAGESTART_RESP = (byte) 0x97;
    static final byte MBP_CLEARSTORAGESTATUS_RESP = (byte) 0x98;
    static final byte MBP_SETSERIAL_RESP = (byte) 0x99;
    static final byte MBP_CLEARFAULTHISTORY_RESP = (byte) 0x9a;
    static final byte MBP_TESTTX_RESP = (byte) 0x9b;
    static final byte MBP_GETRADIOINFO_RESP = (byte) 0x9C;
    static final byte MBP_SETMFGLOCKS_RESP = (byte) 0x9D;
    static final byte MBP_SETRADIOTEST_RESP = (byte) 0x9E;
    static final byte MBP_SETRADIOPWR_RESP = (byte) 0x9F;

    static final byte MBP_GETSMARTRELAYINFO_RESP = (byte) 0xA0;
    static final byte MBP_GETPROFILESTATUS_RESP = (byte) 0xA1;

    /**
     * Broadcast action names. Receivers match on the string value, so for example
     * ACTION_MBP_NEW_DETAILED_STATUS must be matched by its value, which ends in
     * ACTION_MBP_DETAILED_STATUS.
     */
    static final String MBP_INITIAL_READ = "com.draverel.mbp.MBP_INITIAL_READ";
    static final String ACTION_MBP_NEW_VALUES = "com.draverel.mbp.ACTION_MBP_NEW_VALUES";
    static final String ACTION_MBP_ERROR = "com.draverel.mbp.ACTION_MBP_ERROR";
    static final String ACTION_MBP_FW_WRITE = "com.draverel.mbp.ACTION_MBP_FW_WRITE";

    static final String ACTION_MBP_READ_PARAMDATA = "com.example.bluetooth.le.ACTION_MBP_READ_PARAMDATA";
    static final String ACTION_MBP_WRITE_PARAMDATA = "com.example.bluetooth.le.ACTION_MBP_WRITE_PARAMDATA";
    static final String ACTION_MBP_NEW_UNIT_NAME = "com.example.bluetooth.le.ACTION_MBP_NEW_UNIT_NAME";
    static final String ACTION_MBP_NEW_NOTES = "com.example.bluetooth.le.ACTION_MBP_NEW_NOTES";
    static final String ACTION_MBP_NEW_FAULTS = "com.example.bluetooth.le.ACTION_MBP_NEW_FAULTS";
    static final String ACTION_MBP_NEW_SET_PAIRING_CODE = "com.example.bluetooth.le.ACTION_MBP_NEW_SET_PAIRING_CODE";
    static final String ACTION_MBP_NEW_DETAILED_STATUS = "com.example.bluetooth.le.ACTION_MBP_DETAILED_STATUS";
    static final String ACTION_MBP_SET_RTC = "com.example.bluetooth.le.ACTION_MBP_SET_RTC";
    static final String ACTION_MBP_NEW_SMART_RELAY_INFO = "com.example.bluetooth.le.ACTION_MBP_NEW_SMART_RELAY_INFO";
    static final String ACTION_MBP_NEW_PROFILE_STATUS = "com.example.bluetooth.le.ACTION_MBP_NEW_PROFILE_STATUS";

    /**
     * Thirteen of the fourteen action strings above; MBP_INITIAL_READ is not in the list.
     */
    static final String[] ActionStrings = new String[]{
            ACTION_MBP_READ_PARAMDATA,
            ACTION_MBP_WRITE_PARAMDATA,
            ACTION_MBP_NEW_UNIT_NAME,
            ACTION_MBP_NEW_NOTES,
            ACTION_MBP_NEW_FAULTS,
            ACTION_MBP_NEW_SET_PAIRING_CODE,
            ACTION_MBP_NEW_DETAILED_STATUS,
            ACTION_MBP_SET_RTC,
            ACTION_MBP_NEW_SMART_RELAY_INFO,
            ACTION_MBP_NEW_PROFILE_STATUS,
            ACTION_MBP_ERROR,
            ACTION_MBP_FW_WRITE,
            ACTION_MBP_NEW_VALUES
    };

    /**
     * Extra keys read by receivers of the broadcasts built below.
     */
    static final String EXTRA_ERROR = "com.draverel.EXTRA_ERROR";
    static final String EXTRA_MESSAGE = "com.draverel.EXTRA_MESSAGE";
    static final String EXTRA_TITLE = "com.draverel.EXTRA_TITLE";
    static final String EXTRA_DISCONNECT = "com.draverel.EXTRA_DISCONNECT";

    // -----------------------------------------------------------------------------------

    static void SendError(Context context, String err) {
        // Shortcut with no title that asks the receiver to disconnect (disconnect true).
        SendError(context, null, err, true);
    }

    static void SendError(Context context, String title, String err) {
        // Same as the four-argument form with disconnect set to true.
        SendError(context, title, err, true);
    }

    static void SendError(Context context, String title, String err, boolean disconnect) {
        // Every error goes out as ACTION_MBP_ERROR, carrying the message, title and disconnect
        // extras.
        SendBroadcast(context, ACTION_MBP_ERROR, title, err, disconnect);
    }

    /**
     * Broadcast with no extras, for actions whose meaning is the action alone.
     */
    static void SendBroadcast(Context context, String action) {
        context.sendBroadcast(new Intent(action));
    }

    /**
     * Puts value under EXTRA_MESSAGE; a null value is stored as a null extra.
     */
    static void SendBroadcast(Context context, String action, String value) {
        final Intent intent = new Intent(action);
        intent.putExtra(EXTRA_MESSAGE, value);
        context.sendBroadcast(intent);
    }

    /**
     * Sends the error's rawValue under EXTRA_ERROR; error must not be null.
     */
    static void SendBroadcast(Context context, String action, Mbp.MbpError error) {
        final Intent intent = new Intent(action);
        intent.putExtra(EXTRA_ERROR, error.rawValue);
        context.sendBroadcast(intent);
    }

    /**
     * Caller chooses the extra key, so the receiver must read the same key as an int.
     */
    static void SendBroadcast(Context context, String action, String extra, int value) {
        final Intent intent = new Intent(action);
        intent.putExtra(extra, value);
        context.sendBroadcast(intent);
    }

    /**
     * All three extras are always set, title included even when it is null.
     */
    static void SendBroadcast(Context context, String action, String title, String err, boolean disconnect) {
        final Intent intent = new Intent(action);
        intent.putExtra(EXTRA_MESSAGE, err);
        intent.putExtra(EXTRA_TITLE, title);
        intent.putExtra(EXTRA_DISCONNECT, disconnect);
        context.sendBroadcast(intent);
    }

    // ------------------------------------------------------ */

    static byte[] intToBytes(int value) {
        // Little-endian encoding, for example 0x12345678 becomes {0x78, 0x56, 0x34, 0x12}. putInt
        // with an index leaves the position alone, and array() returns the four backing bytes.
        final ByteBuffer buffer = ByteBuffer.allocate(4);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.putInt(0, value);
        return buffer.array();
    }

    /**
     * Reverses intToBytes. bytes must hold exactly four bytes: more than four overflows the put,
     * and fewer leaves the limit below four so getInt underflows.
     */
    static int bytesToInt(byte[] bytes) {
        final ByteBuffer buffer = ByteBuffer.allocate(4);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        // After the put the position is bytes.length; flip sets the limit there and returns to 0
        // so getInt reads from the start. The cast to Buffer makes the call bind to Buffer.flip.
        buffer.put(bytes, 0, bytes.length);
        ((Buffer) buffer).flip();
        return buffer.getInt();
    }

    // Copies length bytes starting at offset; positions past the end of the source read as 0
    static ByteBuffer subByteBufferOf(ByteBuffer buffer, int offset, int length) {
        // The copy is little-endian so getInt on it decodes device words directly.
        final ByteBuffer subBuffer = ByteBuffer.allocate(length);
        subBuffer.order(ByteOrder.LITTLE_ENDIAN);
        // Absolute get(index) leaves the source position unchanged. With capacity 10, offset 8 and
        // length 4, bytes 8 and 9 are copied and two zeros follow; a negative offset makes get
        // throw.
        for (int i = 0; i < length; i++) {
            int index = i + offset;
            if (index < buffer.capacity()) {
                subBuffer.put(buffer.get(index));
            } else {
                subBuffer.put((byte) 0);
            }
        }
        ((Buffer) subBuffer).position(0);
        // Position is reset to 0 so the caller reads from the start; the limit stays at length.
        return subBuffer;
    }

    /**
     * Returns null when fewer than length bytes lie between offset and the capacity: capacity 10,
     * offset 8 and length 4 leave 2 bytes, so null. Absolute gets keep the buffer position
     * unchanged.
     */
    static byte[] bytesFromBuffer(ByteBuffer buffer, int offset, int length) {
        final byte[] bytes = new byte[length];
        if (buffer.capacity() - offset < length)
            return null;
        for (int i = 0; i < length; i++)
            bytes[i] = buffer.get(i + offset);
        return bytes;
    }

    static String toHexString(ByteBuffer buffer) {
        // duplicate shares the bytes but has its own position, so rewinding it does not move the
        // caller's buffer. It keeps the source limit, so the loop to capacity needs limit equal to
        // capacity, or get throws once it reaches the limit.
        final ByteBuffer copy = buffer.duplicate();
        ((Buffer) copy).position(0);
        final StringBuilder builder = new StringBuilder();
        builder.append("[");
        while (copy.position() < copy.capacity())
            builder.append(String.format(" %02X ", copy.get()));
        return builder.append("]").toString();
    }

    /**
     * Same layout as the buffer version, over the whole array.
     */
    static String toHexString(byte[] bytes) {
        final StringBuilder builder = new StringBuilder();
        builder.append("[");
        for (byte b : bytes)
            builder.append(String.format(" %02X ", b));
        return builder.append("]").toString();
    }

    /**
     * Prints each byte as unsigned decimal, at least two digits: 5 shows as 05 and -1 as 255.
     */
    static String toDecString(byte[] bytes) {
        final StringBuilder builder = new StringBuilder();
        builder.append("[");
        for (byte b : bytes)
            builder.append(String.format(Locale.ENGLISH, " %02d ", unsigned(b)));
        return builder.append("]").toString();
    }

    // Decodes up to the first null byte
    static String toString(byte[] bytes) {
        // Decodes UTF-8 up to the first zero byte, or the whole array if there is none; {0x41,
        // 0x42, 0, 0x43} stops at index 2 and decodes two bytes.
        return new String(bytes, 0, findNull(bytes), StandardCharsets.UTF_8);
    }

    static String toString(long value) {
        return Long.toString(value);
    }

    static String toString(int value) {
        return Integer.toString(value);
    }

    /**
     * Signed value, so (byte) 0xFF gives "-1"; use unsigned for 255.
     */
    static String toString(byte value) {
        return Integer.toString(value);
    }

    static String string(float value) {
        return Float.toString(value);
    }

    /**
     * Returns the index of the first zero byte, or bytes.length if there is none, so the result is
     * always a valid end index.
     */
    static int findNull(byte[] bytes) {
        for (int i = 0; i < bytes.length; i++) {
            if (bytes[i] == 0)
                return i;
        }
        return bytes.length;
    }

    /**
     * Fahrenheit is celsius × 1.8 + 32, so 25 gives "25.0°C  77.0°F".
     */
    static String getTemperatureString(float celsius) {
        return String.format(Locale.ENGLISH, "%3.1f\u00b0C  %3.1f\u00b0F", celsius, celsius * 1.8F + 32.0F);
    }

    static float abs(float value) {
        return value < 0.0F ? -value : value;
    }

    /**
     * Widens to int before negating, so -32768 gives 32768 instead of wrapping.
     */
    static int abs(short value) {
        int v = value;
        return v < 0 ? -v : v;
    }

    static long abs(int value) {
        return value < 0 ? -value : value;
    }

    /**
     * Widens before negating, so -128 gives 128, which a short can hold.
     */
    static short abs(byte value) {
        int v = value;
        return (short) (v < 0 ? -v : v);
    }

    /**
     * Masking keeps the low 16 bits as a positive int: (short) -1 gives 65535.
     */
    static int unsigned(short value) {
        return value & 0xffff;
    }

    /**
     * The long mask keeps all 32 bits positive: -1 gives 4294967295.
     */
    static long unsigned(int value) {
        return value & 0xffffffffL;
    }

    /**
     * (byte) 0xF0, which is -16, gives 240.
     */
    static short unsigned(byte value) {
        return (short) (value & 0xff);
    }

    // ------------------------------------------------------ */

// Relay types
    static final byte PARAM_SCHEDULE_RELAYTYPE_SOLIDSTATE = 0;
    /**
     * Relay type codes 0 to 7; RELAYTYPE_LAST names the highest, TBD7.
     */
    static final byte PARAM_SCHEDULE_RELAYTYPE_MERCURY = 1;
    static final byte PARAM_SCHEDULE_RELAYTYPE_TBD2 = 2;
    static final byte PARAM_SCHEDULE_RELAYTYPE_TBD3 = 3;
    static final byte PARAM_SCHEDULE_RELAYTYPE_TBD4 = 4;
    static final byte PARAM_SCHEDULE_RELAYTYPE_TBD5 = 5;
    static final byte PARAM_SCHEDULE_RELAYTYPE_TBD6 = 6;
    static final byte PARAM_SCHEDULE_RELAYTYPE_TBD7 = 7;
    static final byte PARAM_SCHEDULE_RELAYTYPE_LAST = PARAM_SCHEDULE_RELAYTYPE_TBD7;
    /**
     * 0xFF cast to a byte is -1, so a relayType byte equals this constant only when compared as
     * bytes, not against the int 255.
     */
    static final byte PARAM_SCHEDULE_RELAYTYPE_CUSTOM = (byte) (0xFF);


//MFG locks Flags
    static final byte MBP_MFGLOCKS_FUNC_UPDATEBYTE = 0;
    /**
     * Values for the manufacturing lock function and operation selectors.
     */
    static final byte MBP_MFGLOCKS_FUNC_UPDATEWORD = 1;
    static final byte MBP_MFGLOCKS_FUNC_UPDATEDWORD = 2;
    static final byte MBP_MFGLOCKS_FUNC_SETOVERRIDES = 3;
    static final byte MBP_MFGLOCKS_FUNC_SETREPORTINDEX = 4;


    static final byte MBP_MFGLOCKS_OP_SET = 0;
    static final byte MBP_MFGLOCKS_OP_CLR = 1;
    static final byte MBP_MFGLOCKS_OP_WRITE = 2;

//MFG Relay Flags
    static final int RLY2PARAMETERS_MFG_BLOCK_VERSION = 0;
    /**
     * Bit flags; the relay-board and parameter relay flags below use the same three bit values.
     */
    static final short RLY2PARAMETERS_FLAG_RELAYNC = 0x0001;
    static final short RLY2PARAMETERS_FLAG_ACSYNC = 0x0002;
    static final short RLY2PARAMETERS_FLAG_12VRELAYCOIL = 0x0004;

    static final short PARAM_RELAY_FLAG_RELAYNC = 0x0001;
    static final short PARAM_RELAY_FLAG_ACSYNC = 0x0002;
    static final short PARAM_RELAY_FLAG_12VRELAYCOIL = 0x0004;

    /**
     * Loop bounds for the T_PARAM_PARAMETERS copy constructor and compareTo; the default arrays
     * have exactly these lengths, 8 and 10.
     */
    static final int PARAM_STANDARD_RELAY_COUNT = 8;
    static final int PARAM_SCHEDULE_COUNT = 10;

    /**
     * Serialized byte sizes, worked out field by field at the relay and schedule classes above.
     */
    static final int T_PARAM_RELAY_TYPE_SIZE = 4;
    static final int T_PARAM_SCHEDULER_ENTRY_SIZE = 39;

	static final int MY_PERMISSIONS_REQUEST_FINE_LOCATION = 1;

    static final int MY_PERMISSIONS_REQUEST_BLUETOOTH = 2;
    /**
     * Scan duration value; its unit is not set here.
     */
    static final long SCAN_PERIOD = 8000;


    static final String MANUAL_NAME = "manual_103.pdf";

    static final String FOLDER_NAME = "/Draverel Data/";

    static final String UGI1_FW_NAME = "ugi1.bin";


    static final int PROGRAMMERTYPE_UGI1 = 0;
    /**
     * Display names indexed by PROGRAMMERTYPE_* values; index 0 is PROGRAMMERTYPE_UGI1.
     */
    static final String[] PROGRAMMERTYPE_NAMES = new String[]{
            "uGI1",
    };

    /**
     * 0x08000000 to 0x0805FFFF spans 0x60000 bytes, and 0x8000 + 0x200 (T_FIRMWARE_HEADER.size) +
     * 0x57E00 also adds up to 0x60000.
     */
    static final int UGI1_FIRMWARE_FLASH_BASE = 0x08000000;
    static final int UGI1_FIRMWARE_APPUPDHEADER_BASE = 0x00008000;
    static final int UGI1_FIRMWARE_APP_MAXSIZE = 0x00057e00;

    static final int UGI1_FIRMWARE_FLASH_END = 0x0805FFFF;
    static final int UGI1_FIRMWARE_SIGNATURE_KEY = 0xF0615D86;

    /**
     * Two block size values, 348 and 768.
     */
    static final int FIRMWARE_APP_BLOCKSIZE_SMALL = 348;
    static final int FIRMWARE_APP_BLOCKSIZE_LARGE = 768;


    static final SimpleDateFormat dateFormat = new SimpleDateFormat("EEE MMM d, yyyy", Locale.US);
    static final SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm:ss a", Locale.US);
    static final SimpleDateFormat timeZoneFormat = new SimpleDateFormat("Z", Locale.US);
    /**
     * Index i holds bit 1 << i, Sunday first, so ORing all seven gives 0x7F (127), the value in
     * the default schedules. Referring to constants declared further down is allowed because they
     * are compile-time constants.
     */
    static final byte[] SCHEDULER_WEEKDAY_FLAGS = {
            MBP_STRUCTS.SCHEDULER_WEEKDAY_FLAG_SUNDAY,
            MBP_STRUCTS.SCHEDULER_WEEKDAY_FLAG_MONDAY,
            MBP_STRUCTS.SCHEDULER_WEEKDAY_FLAG_TUESDAY,
            MBP_STRUCTS.SCHEDULER_WEEKDAY_FLAG_WEDNESDAY,
            MBP_STRUCTS.SCHEDULER_WEEKDAY_FLAG_THURSDAY,
            MBP_STRUCTS.SCHEDULER_WEEKDAY_FLAG_FRIDAY,
            MBP_STRUCTS.SCHEDULER_WEEKDAY_FLAG_SATURDAY
    };

    /**
     * Thirty-two entries, without noFault, in bit order, so index i has rawValue 1 << i; index 3
     * is battery (0x8). Loop over it to split a fault word into single-bit faults for
     * getDescription.
     */
    static final Faults[] allFaults = new Faults[]{
            Faults.configInvalid,
            Faults.gpsInit,
            Faults.eeprom,
            Faults.battery,
            Faults.adc,
            Faults.dataflash,
            Faults.calibration,
            Faults.extrtc,
            Faults.radioInit,
            Faults.noHostAck,
            Faults.maxSatMsgsLim,
            Faults.reserved12,
            Faults.reserved13,
            Faults.reserved14,
            Faults.reserved15,
            Faults.reserved16,
            Faults.reserved17,
            Faults.reserved18,
            Faults.reserved19,
            Faults.reserved20,
            Faults.reserved21,
            Faults.reserved22,
            Faults.reserved23,
            Faults.reserved24,
            Faults.reserved25,
            Faults.reserved26,
            Faults.reserved27,
            Faults.reserved28,
            Faults.reserved29,
            Faults.reserved30,
            Faults.reserved31,
            Faults.reserved32,
    };

    /***** Relay Enables ************/
    static final byte SCHEDULER_WEEKDAY_FLAG_SUNDAY = 0x01; 		/***** Weekdays to enable the relay ************/
    /**
     * Weekday bits for dayOfWeekEnables, Sunday 0x01 through Saturday 0x40.
     */
    static final byte SCHEDULER_WEEKDAY_FLAG_MONDAY = 0x02; 		/***** Weekdays to enable the relay ************/
    static final byte SCHEDULER_WEEKDAY_FLAG_TUESDAY = 0x04;		/***** Weekdays enable the relay ************/
    static final byte SCHEDULER_WEEKDAY_FLAG_WEDNESDAY = 0x08;	/***** Weekdays enable the relay ************/
    static final byte SCHEDULER_WEEKDAY_FLAG_THURSDAY = 0x10;		/***** Weekdays enable the relay ************/
    static final byte SCHEDULER_WEEKDAY_FLAG_FRIDAY = 0x20;		/***** Weekdays enable the relay ************/
    static final byte SCHEDULER_WEEKDAY_FLAG_SATURDAY = 0x40;	/***** Weekdays enable the relay ************/

    /**
     * Schedule flag bits; the default schedules set only ENABLE_TRANSCEIVER (0x04).
     */
    static final short PARAM_SCHEDULER_FLAG_ONFIRST = 0x01;
    static final short PARAM_SCHEDULER_FLAG_NOGPS = 0x02;
    static final short PARAM_SCHEDULER_FLAG_ENABLE_TRANSCEIVER = 0x04;

    /**
     * Schedule modes 0 to 5; MODE_LAST equals MODE_NORMAL, the highest.
     */
    static final byte PARAM_SCHEDULE_MODE_DISABLED = 0;
    static final byte PARAM_SCHEDULE_MODE_RECTIFIERON = 1;
    static final byte PARAM_SCHEDULE_MODE_RECTIFIEROFF = 2;
    static final byte PARAM_SCHEDULE_MODE_ALWAYSACTIVE = 3;
    static final byte PARAM_SCHEDULE_MODE_DAILYREPEAT = 4;
    static final byte PARAM_SCHEDULE_MODE_NORMAL = 5;
    static final byte PARAM_SCHEDULE_MODE_LAST = 5;

    /**
     * Length of both T_FAULT_HISTORY arrays.
     */
    static final int FAULT_HISTORY_SIZE = 8;
    static final short PARAM_EEPROM_SIZE = EEPROM_SIZE;
    static final short PARAM_MFGTESTTIME_OFFSET = (short) (PARAM_EEPROM_SIZE - 8); // 4096 - 8 = 4088
    static final short PARAM_MFGTESTDONE_OFFSET = (short) (PARAM_EEPROM_SIZE - 12);// 4096 - 12 = 4084
    static final short PARAM_CAPDETECTPARAM_OFFSET = (short) (PARAM_EEPROM_SIZE - 32);// 4096 - 32 = 4064
    static final int PARAM_NOTES_SIZE = 256;
    static final int PARAM_UNIT_NAME_SIZE = 32;
    static final int PARAM_MFG_VERSION = 0;
    static final int SYSTEMFLAGS_ENABLEBLUETOOTH = 0x0001;
    static final int SYSTEMFLAGS_ENABLEDATALOGGER = 0x0002;
    static final int SYSTEMFLAGS_ENABLEBLUETOOTHDEBUG = 0x0004;

    /**
     * Firmware image header. size 512 is the field sum: four ints (16) + 128 notes bytes + 89 fill
     * ints (356) + three ints (12).
     */
    final static class T_FIRMWARE_HEADER implements Comparable<T_FIRMWARE_HEADER> {
        static final int size = 512;

        int signature = 0;
        int version = 0;
        int length = 0;
        int checksum = 0;

        byte notes[] = new byte[128];
        int fill[] = new int[89];

        int forceUpdate = 0;
        int enabled = 0;
        int headerChecksum = 0;

        /**
         * Decodes the first 512 bytes in field order, little-endian, without moving the caller's
         * buffer position.
         */
        T_FIRMWARE_HEADER(ByteBuffer buffer) {
            // A buffer whose limit is below 512 leaves every field at its zero default, so a
            // header with signature 0 can mean the input was too short.
            if (buffer.limit() < size)
                return;
            // The sub-buffer has exactly 512 bytes, so the reads below end at its limit.
            final ByteBuffer subBuffer = subByteBufferOf(buffer, 0, size);

            // Extract block from buffer
            signature = subBuffer.getInt();
            version = subBuffer.getInt();
            length = subBuffer.getInt();
            checksum = subBuffer.getInt();

            // get(array, 0, 128) copies the next 128 bytes and advances the position past them.
            subBuffer.get(notes, 0, 128);
            for (int i = 0; i < 89; i++) fill[i] = subBuffer.getInt();

            forceUpdate = subBuffer.getInt();
            enabled = subBuffer.getInt();
            headerChecksum = subBuffer.getInt();
        }

        @Override
        public int compareTo(T_FIRMWARE_HEADER header) {
            // Counts differing parts from 0 to 9, with notes and fill each counted once as a
            // whole; 0 means the headers match, and null counts as 1.
            if (header == null) return 1;
            int dirty = 0;
            dirty += (this.signature == header.signature) ? 0 : 1;
            dirty += (this.version == header.version) ? 0 : 1;
            dirty += (this.length == header.length) ? 0 : 1;
            dirty += (this.checksum == header.checksum) ? 0 : 1;

            dirty += (Arrays.equals(notes, header.notes)) ? 0 : 1;
            dirty += (Arrays.equals(fill, header.fill)) ? 0 : 1;

            dirty += (forceUpdate == header.forceUpdate) ? 0 : 1;
            dirty += (enabled == header.enabled) ? 0 : 1;
            dirty += (headerChecksum == header.headerChecksum) ? 0 : 1;
            return dirty;
        }


    }

    /**
     * Radio status holder; T_RADIO_INFO_SIZE above gives its byte count.
     */
    static final class T_RADIO_INFO {
        byte imsi[] = new byte[RADIO_ID_FIELDS_LENGTH];
        byte sim[] = new byte[RADIO_ID_FIELDS_LENGTH];
        byte imei[] = new byte[RADIO_ID_FIELDS_LENGTH];
        byte revision[] = new byte[RADIO_ID_FIELDS_LENGTH];

        byte rssi = 0;
        byte registration = 0;

        byte[] cellinfo = new byte[RADIO_CELLINFO_LENGTH];

        byte lastRSSI = 0;
        byte radioPowered = 0;

        long radioInitFailureCount = 0;
        long txMessagesSubmitted = 0;
        long txMessagesFailed = 0;

        long txMessageTries = 0;
        byte txExchangeFailures = 0;
        long rxMessagesReceived = 0;
        byte txResultCodeCount[] = new byte[6 * 11];

        long accumulatedOnTimeMilliseconds = 0;
        byte padding[] = new byte[7];
    }

    /**
     * Second radio's status. T_STX_RADIOINFO_SIZE of 20 is 1 + 9 (T_STX2_CONFIG_SIZE) + 2 + 1 + 1
     * + 2 + 2 + 2.
     */
    static final class T_STX_RADIOINFO {
        byte radioPowered = 0;
        T_STX2_CONFIG configInfo = new T_STX2_CONFIG();
        short firmwareVer = 0;

        byte burstsRemaining = 0;
        byte initFailures = 0;

        short transmissionAttempts = 0;
        short transmissionFailures = 0;
        short commsFailures = 0;
    }

    static final int T_STX_RADIOINFO_SIZE = 20;
    static final int T_STX2_CONFIG_SIZE = 9;

    /**
     * Configuration holder for that radio. T_STX2_CONFIG_SIZE of 9 equals these fields when unitID
     * takes four bytes and each of the rest takes one.
     */
    private static final class T_STX2_CONFIG {
        long unitID = 0;
        byte rfChannel = 0;

        byte tries = 0;
        byte minInterval = 0;
        byte maxInterval = 0;
        byte txPower = 0;
    }

}
