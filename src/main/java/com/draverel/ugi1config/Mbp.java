/*
 * Talks to a Bluetooth-connected device over a framed request/response protocol, and builds status
 * queries, parameter EEPROM reads and writes, and firmware upload on top of it. Encapsulate builds
 * each outgoing packet with its FCS16, and transmit byte-stuffs it and hands it to BTService in
 * pieces. RxProcess unstuffs and CRC-checks incoming bytes, and DispatchPacket decodes each
 * accepted packet into UgiStatus, dataBuffer and ack, then sets msgReceived. Each send is paired
 * with MessageWait, which polls msgReceived and lastRxMsgCode until the expected response code
 * arrives or time runs out. Multi-step operations run as TimerTasks on the single mMbpQueue timer
 * and report their outcome through MBP_STRUCTS.SendBroadcast.
 */
package com.draverel.ugi1config;

import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.os.SystemClock;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Every operation goes through one BTService for connection checks, sending and the application
 * context; fwHeader and updatingFw are static, so they are shared by all instances.
 */
final class Mbp
{
    /**
     * Device state written by DispatchPacket and ReadParamData; its paramData is also what
     * WriteParamData serializes to EEPROM.
     */
    UgiStatus mUgiStatus = new UgiStatus();
    /**
     * When set, the next reboot response shows the unpair instructions instead of queuing the
     * reboot disconnect, and the flag is cleared there.
     */
    boolean pairingCodeChanged = false;

    private static final String TAG = Mbp.class.getSimpleName();
    /**
     * Overrides the debug bit on every parameter write: paramDataToBuffer sets
     * SYSTEMFLAGS_ENABLEBLUETOOTHDEBUG when this is true and clears it when false, whatever
     * systemFlags held.
     */
    private static boolean ENABLE_BLUETOOTH_DEBUG = false;

    /**
     * Result codes for protocol operations; rawValue gives each a fixed integer, with Success as
     * 0.
     */
    enum MbpError
    {
        Success(0),
        Timeout(1),
        Disconnected(2),
        CrcError(3),
        SizeMismatch(4),
        Eeprom(5),
        ParameterVersion(6);

        public int rawValue;
        MbpError(int value) { rawValue = value; }
    }

    /**
     * Message type of the last accepted packet, written by DispatchPacket and compared by
     * MessageWait; transmit sets it to -1 so a code from an earlier exchange can't match. Volatile
     * so MessageWait's polling loop sees the write when the receive path runs on another thread.
     */
    private volatile byte lastRxMsgCode = -1;
    /**
     * First payload byte of the last accepted packet; ReadEeprom, WriteEeprom and WriteDF treat 0
     * as a refused request. ResetLastRxValid sets it back to 0 before each send.
     */
    private byte ack = 0;
    /**
     * Daemon timer whose single thread runs queued operations one after another, so a long task
     * such as a firmware write holds back later ones until it returns.
     */
    private Timer mMbpQueue = new Timer(true);
    /**
     * Packet being assembled by RxProcess from unescaped bytes; DispatchPacket reads it once the
     * closing flag has been checked.
     */
    private T_MBP_PACKET rxBuffer = new T_MBP_PACKET(MBP_STRUCTS.MBP_MAX_PACKET_SIZE);
    /**
     * Outgoing packet, rebuilt by Encapsulate for every send with its CRC bytes appended.
     */
    private T_MBP_PACKET txBuffer = new T_MBP_PACKET(4108);
    /**
     * Set by DispatchPacket only after all fields of an accepted packet are stored, so a waiter
     * that sees true can read them; cleared by ResetLastRxValid and at the start of each RxProcess
     * call.
     */
    private volatile boolean msgReceived = false;
    /**
     * Running FCS16 over the unescaped bytes of the current packet, its two CRC bytes included; an
     * intact packet leaves it at FCS16_GOOD.
     */
    private short rxBufferCrc = FCS16.FCS16_INIT;
    /**
     * Kept between RxProcess calls, so a packet split across several input streams is still put
     * back together.
     */
    private RxStates rxState = RxStates.FlagSearch;

    /**
     * dataBuffer starts at position 0, is marked there and is set little-endian.
     */
    Mbp(BTService btService)
    {
        mBTService = btService;
        dataBuffer.position(0);
        dataBuffer.mark();
        dataBuffer.order(ByteOrder.LITTLE_ENDIAN);
    }

    /**
     * Puts every action in MBP_STRUCTS.ActionStrings into one filter, so a single receiver can
     * register for them together.
     */
    static IntentFilter MakeMbpUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();

        for (String action : MBP_STRUCTS.ActionStrings) {
            intentFilter.addAction(action);
        }

        return intentFilter;
    }

    /**
     * Receive area for read responses: DispatchPacket copies each read payload, without its ack
     * byte, in from position 0, and ReadEeprom judges completeness by the resulting position.
     */
    private ByteBuffer dataBuffer = ByteBuffer.allocate(2053);
    private BTService mBTService;

    /**
     * FlagSearch drops bytes until a flag, GetData stores bytes, and GetEscData restores the byte
     * that follows an escape.
     */
    private enum RxStates {
        FlagSearch(0),
        GetData(1),
        GetEscData(2);

        public int rawValue;
        RxStates(int value) { rawValue = value; }
    }

    /**
     * Decodes the bytes from 0 up to the current position of dataBuffer into a new parameter
     * struct. It reads through a flipped duplicate, so the caller's position and limit are left as
     * they were. Field order and widths must match paramDataToBuffer exactly, or every later field
     * shifts; a buffer shorter than the layout makes a get throw BufferUnderflowException.
     */
    static MBP_STRUCTS.T_PARAM_PARAMETERS BufferToParamData(ByteBuffer dataBuffer)
    {
        MBP_STRUCTS.T_PARAM_PARAMETERS paramData = new MBP_STRUCTS.T_PARAM_PARAMETERS();

        ByteBuffer bb = dataBuffer.duplicate();
        // A duplicate starts big-endian whatever the source's order, so the order has to be set
        // again here.
        bb.order(ByteOrder.LITTLE_ENDIAN);
        bb.flip();

        paramData.paramVersion = bb.get();
        paramData.systemFlags = bb.getInt();

        // Each standard relay takes 4 bytes: a flags short, then the close and open dwell bytes.
        for (int i = 0; i < MBP_STRUCTS.PARAM_STANDARD_RELAY_COUNT; i++) {
            paramData.standardRelays[i].relayFlags = bb.getShort();
            paramData.standardRelays[i].relayCloseDwellMs = bb.get();
            paramData.standardRelays[i].relayOpenDwellMs = bb.get();
        }

        // Each schedule entry is 39 bytes: 2+1+4+4+1+2+2+1 for the timing fields, 2+1+1 for the
        // custom relay, 2+2 for the offsets, 4 for the current threshold and 10 spare.
        for (int i = 0; i < MBP_STRUCTS.PARAM_SCHEDULE_COUNT; i++) {
            MBP_STRUCTS.T_PARAM_SCHEDULER_ENTRY schedule = paramData.schedules[i];

            schedule.flags = bb.getShort();
            schedule.mode = bb.get();
            schedule.startTimeUnix = bb.getInt();
            schedule.durationSecs = bb.getInt();
            schedule.dayOfWeekEnables = bb.get();
            schedule.cycleTimeMs = bb.getShort();
            schedule.offTimeMs = bb.getShort();
            schedule.relayType = bb.get();
            schedule.relayCustom.relayFlags = bb.getShort();
            schedule.relayCustom.relayCloseDwellMs = bb.get();
            schedule.relayCustom.relayOpenDwellMs = bb.get();
            schedule.utcLocalOffsetMins = bb.getShort();
            schedule.utcOffsetMs = bb.getShort();
            schedule.smartRelayCurrentThresholdmA = bb.getInt();

            for (int j = 0; j < 10; j++) {
                schedule.spare[j] = bb.get();
            }
        }

        paramData.scheduleSelected = bb.get();
        paramData.rtcGPSUpdateIntervalSec = bb.getInt();
        paramData.powerLossDebounceSeconds = bb.getShort();
        paramData.powerRestoreDebounceSeconds = bb.getShort();
        paramData.dcCurrentSensorThreshold = bb.getShort();
        paramData.dcSwitchingLostCountThreshold = bb.getShort();
        paramData.dcCurrentLoggingIntervalSeconds = bb.getShort();
        paramData.bluetoothPairingCode = bb.getInt();

        // Decoded as UTF-8 and cut at the first NUL: bytes "ab" followed by zeros give "ab", and a
        // field with no zero byte is kept whole.
        byte notesArray[] = new byte[MBP_STRUCTS.PARAM_NOTES_SIZE];
        bb.get(notesArray, 0, notesArray.length);
        paramData.notesStr = new String(notesArray, StandardCharsets.UTF_8);
        if (!paramData.notesStr.isEmpty()) {
            int index = paramData.notesStr.indexOf(0);
            if (index > -1) {
                paramData.notesStr = paramData.notesStr.substring(0, index);
            }
        }

        // Cut at the first NUL in the same way as the notes.
        byte unitNameArray[] = new byte[MBP_STRUCTS.PARAM_UNIT_NAME_SIZE];
        bb.get(unitNameArray, 0, unitNameArray.length);
        paramData.unitNameStr = new String(unitNameArray, StandardCharsets.UTF_8);
        if (!paramData.unitNameStr.isEmpty()) {
            int indexOf = paramData.unitNameStr.indexOf(0);
            if (indexOf > -1) {
                paramData.unitNameStr = paramData.unitNameStr.substring(0, indexOf);
            }
        }

        paramData.radioMaxMessageCount = bb.getShort();
        paramData.radioMaxMessageCountWindowMins = bb.getShort();

        // 31 spare ints, 124 bytes, keep firmwareVerParamWrite and crc16 at their fixed offsets.
        for (int i = 0; i < 31; i++) {
            paramData.spare[i] = bb.getInt();
        }

        // crc16 is read last, matching the short that paramDataToBuffer appends after everything
        // else.
        paramData.firmwareVerParamWrite = bb.getShort();
        paramData.crc16 = bb.getShort();

        return paramData;
    }
    /**
     * Serializes paramData into a new little-endian buffer of T_PARAM_PARAMETERS.size bytes, in
     * the field order BufferToParamData reads. The stored crc16 field is never written; the final
     * short is always the value fcs16_Add computes over the buffer. The buffer comes back with its
     * position after the CRC, not flipped.
     */
    static ByteBuffer paramDataToBuffer(MBP_STRUCTS.T_PARAM_PARAMETERS paramData)
    {
        ByteBuffer bb = ByteBuffer.allocate(MBP_STRUCTS.T_PARAM_PARAMETERS.size);
        bb.order(ByteOrder.LITTLE_ENDIAN);

        bb.put(paramData.paramVersion);
        if (ENABLE_BLUETOOTH_DEBUG)
            bb.putInt(paramData.systemFlags | MBP_STRUCTS.SYSTEMFLAGS_ENABLEBLUETOOTHDEBUG);
        else
            bb.putInt(paramData.systemFlags & ~MBP_STRUCTS.SYSTEMFLAGS_ENABLEBLUETOOTHDEBUG);

        for (int i = 0; i < MBP_STRUCTS.PARAM_STANDARD_RELAY_COUNT; i++) {
            bb.putShort(paramData.standardRelays[i].relayFlags);
            bb.put(paramData.standardRelays[i].relayCloseDwellMs);
            bb.put(paramData.standardRelays[i].relayOpenDwellMs);
        }

        for (int i = 0; i < MBP_STRUCTS.PARAM_SCHEDULE_COUNT; i++) {
            MBP_STRUCTS.T_PARAM_SCHEDULER_ENTRY schedule = paramData.schedules[i];
            bb.putShort(schedule.flags);
            bb.put(schedule.mode);
            bb.putInt(schedule.startTimeUnix);
            bb.putInt(schedule.durationSecs);
            bb.put(schedule.dayOfWeekEnables);
            bb.putShort(schedule.cycleTimeMs);
            bb.putShort(schedule.offTimeMs);
            bb.put(schedule.relayType);
            bb.putShort(schedule.relayCustom.relayFlags);
            bb.put(schedule.relayCustom.relayCloseDwellMs);
            bb.put(schedule.relayCustom.relayOpenDwellMs);
            bb.putShort(schedule.utcLocalOffsetMins);
            bb.putShort(schedule.utcOffsetMs);
            bb.putInt(schedule.smartRelayCurrentThresholdmA);
            for (int j = 0; j < 10; j++) {
                bb.put(schedule.spare[j]);
            }
        }

        bb.put(paramData.scheduleSelected);
        bb.putInt(paramData.rtcGPSUpdateIntervalSec);
        bb.putShort(paramData.powerLossDebounceSeconds);
        bb.putShort(paramData.powerRestoreDebounceSeconds);
        bb.putShort(paramData.dcCurrentSensorThreshold);
        bb.putShort(paramData.dcSwitchingLostCountThreshold);
        bb.putShort(paramData.dcCurrentLoggingIntervalSeconds);
        bb.putInt(paramData.bluetoothPairingCode);
        // This is a fixed 256-byte field of UTF-8 bytes, as BufferToParamData decodes them:
        // longer text is cut, and shorter text is padded with zeros.
        byte[] notesBytes = paramData.notesStr.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < MBP_STRUCTS.PARAM_NOTES_SIZE; i++) {
            if (i < notesBytes.length)
                bb.put(notesBytes[i]);
            else
                bb.put((byte)0);
        }

        // Same fixed-width handling as the notes: bytes past PARAM_UNIT_NAME_SIZE are dropped and
        // shorter names are zero-filled.
        byte[] unitNameBytes = paramData.unitNameStr.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < MBP_STRUCTS.PARAM_UNIT_NAME_SIZE; i++) {
            if (i < unitNameBytes.length)
                bb.put(unitNameBytes[i]);
            else
                bb.put((byte)0);
        }

        bb.putShort(paramData.radioMaxMessageCount);
        bb.putShort(paramData.radioMaxMessageCountWindowMins);
        for (int i = 0; i < 31; i++)
            bb.putInt(paramData.spare[i]);

        bb.putShort(paramData.firmwareVerParamWrite);

        // The checksum is taken once every other field is in place, so any field added to the
        // layout must be written before this step.
        bb.putShort(FCS16.fcs16_Add(bb));

        return bb;
    }
    /**
     * Version of the bundled firmware image; fwHeader is set only by loadFwHeader, which must have
     * run before this is called.
     */
    static int UGI1_FIRMWARE_CURRENT()
    {
        return fwHeader.version;
    }
    /**
     * Feeds received bytes through a flag/escape state machine. Each complete packet that passes
     * both CRC checks is stripped of its CRC and dispatched, and every flag starts a new packet.
     * msgReceived is cleared at the start, so only packets dispatched during this call set it
     * again.
     */
    MbpError RxProcess(ByteArrayInputStream inputStream)
    {
        msgReceived = false;
        MbpError result = MbpError.Success;
        // Consumes every byte now available; a packet still open at the end stays in rxBuffer for
        // the next call.
        while (inputStream.available() > 0) {
            byte b = (byte)inputStream.read();

            // 0x7E is the packet flag
            if (b == MBP_STRUCTS.MBP_FLAG) {
                // A flag after at least 5 bytes ends a packet; shorter runs, such as the empty run
                // between back-to-back flags, are dropped without an error.
                if (rxBuffer.getRawLength() >= 5) {
                    //...end of packet reached
                    if (rxBufferCrc == FCS16.FCS16_GOOD) {
                        // Both the running CRC and a whole-buffer check must pass before the two
                        // CRC bytes are removed and the packet dispatched.
                        if (FCS16.fcs16_Verify(rxBuffer.getRawBuffer())) {
                            rxBuffer.removeCrc();
                            DispatchPacket();
                        } else {
                            Log.w(TAG, "CRC Check failed");
                            // A bad packet sets CrcError but processing goes on, so later packets
                            // in the same stream are still dispatched and the call still returns
                            // CrcError.
                            result = MbpError.CrcError;
                        }
                    } else {
                        Log.w(TAG, "CRC Check failed");
                        result = MbpError.CrcError;
                    }
                }

                // Every flag, closing or not, also opens a new packet, so CRC, state and buffer
                // are reset here.
                rxBufferCrc = FCS16.FCS16_INIT;
                //beginning of the packet
                rxState = RxStates.GetData;
                rxBuffer.resetRaw();
                continue;
            }

            switch (rxState) {
                case FlagSearch:
                    // Bytes before the first flag, or after an overflow, are discarded here.
                    Log.d(TAG, "Searching for flag...");
                    break;
                case GetData:
                    // 0x7D is the escape character
                    if (b == MBP_STRUCTS.MBP_ESCAPE) {
                        rxState = RxStates.GetEscData;
                        break;
                    }
                    rxState = RxStates.GetData;
                    // Once MBP_MAX_PACKET_SIZE is reached, the rest of the packet is dropped by
                    // falling back to FlagSearch until the next flag.
                    if (rxBuffer.getRawLength() < MBP_STRUCTS.MBP_MAX_PACKET_SIZE) {
                        rxBuffer.appendPayload(b);
                        rxBufferCrc = FCS16.fcs16_AddByte(rxBufferCrc, b);
                    } else {
                        Log.d(TAG,"MBP maximum packet size exceeded");
                        rxState = RxStates.FlagSearch;
                    }
                    break;
                case GetEscData:
                    // The byte after an escape is XORed with 0x20 to restore it: an escaped 0x5E
                    // becomes the flag value 0x7E, and 0x5D becomes the escape value 0x7D.
                    rxState = RxStates.FlagSearch;
                    if (rxBuffer.getRawLength() < MBP_STRUCTS.MBP_MAX_PACKET_SIZE) {
                        b = (byte)(b ^ 0x20);
                        rxBuffer.appendPayload(b);
                        rxBufferCrc = FCS16.fcs16_AddByte(rxBufferCrc, b);
                        rxState = RxStates.GetData;
                    } else {
                        Log.d(TAG,"MBP maximum packet size exceeded");
                        rxState = RxStates.FlagSearch;
                    }
                    break;
                default:
                    rxState = RxStates.FlagSearch;
                    Log.d(TAG,"Unknown RxState = " + rxState.rawValue);
                    break;
            }
        }

        return result;
    }
    /**
     * Sends txBuffer as one frame: a flag, the packet bytes with every flag or escape byte
     * replaced by the escape byte plus the byte XORed with 0x20, and a closing flag. The frame
     * goes to BTService.sendMessage in pieces whenever 2047 bytes have built up, and the last
     * piece carries the closing flag.
     */
    private MbpError transmit()
    {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        output.write(MBP_STRUCTS.MBP_FLAG);
        // Clearing the last received code keeps MessageWait from matching a response that came in
        // before this request.
        lastRxMsgCode = -1;

        ByteBuffer subBuffer = MBP_STRUCTS.subByteBufferOf(txBuffer.getRawBuffer(), 0, txBuffer.getRawLength());

        // A null slice is reported as Timeout, the only failure result transmit gives.
        if (subBuffer == null)
            return MbpError.Timeout;

        for (byte b : subBuffer.array()) {
            if (b == MBP_STRUCTS.MBP_FLAG || b == MBP_STRUCTS.MBP_ESCAPE) {
                //escape
                output.write(MBP_STRUCTS.MBP_ESCAPE);

                // filling up the max MTU size...
                if (output.size() >= 2047) {
                    // This flush comes between the escape byte and its data byte, so an escaped
                    // pair can be split across two sendMessage calls; RxProcess keeps GetEscData
                    // between calls, so the pair is still joined.
                    mBTService.sendMessage(ByteBuffer.wrap(output.toByteArray()));
                    output.reset();
                }

                b = (byte)(b ^ 0x20);
            }

            output.write(b);

            // filling up the max MTU size...
            if (output.size() >= 2047) {
                mBTService.sendMessage(ByteBuffer.wrap(output.toByteArray()));
                output.reset();
            }
        }

        output.write(MBP_STRUCTS.MBP_FLAG);

        mBTService.sendMessage(ByteBuffer.wrap(output.toByteArray()));
        return MbpError.Success;
    }

    /**
     * Builds the start-up sequence: up to five pings, each with a 500 ms response wait and a 500
     * ms pause, so a silent device costs about five seconds. Then it reads the parameter data and
     * the profile status. The first failure broadcasts ACTION_MBP_ERROR and stops; full success
     * broadcasts ACTION_MBP_NEW_VALUES with MBP_INITIAL_READ.
     */
    private TimerTask getInitialReadTask() {
        return new TimerTask() {
            @Override
            public void run() {
                BusyScreen.update("Contacting the " + MBP_STRUCTS.PROGRAMMERTYPE_NAMES[BTService.programmerType], 60);
                int retries = 0;
                do {
                    SendGeneric(MBP_STRUCTS.MBP_PING);
                    if (MessageWait(MBP_STRUCTS.MBP_PING_RESP, 500) == MbpError.Success) break;
                    retries++;
                    SystemClock.sleep(500);
                } while (retries < 5);
                if (retries >= 5) {
                    MBP_STRUCTS.SendBroadcast(
                            mBTService.getApplicationContext(),
                            MBP_STRUCTS.ACTION_MBP_ERROR,
                            "Unable to contact the uGI1.");
                    return;
                }

                // The ping response has just stored the running firmware version in appVersion, so
                // prevAppVersion keeps the version in use before any update; the firmware loading
                // and reboot steps compare it with 103.
                mUgiStatus.prevAppVersion = mUgiStatus.appVersion;

                BusyScreen.update("Reading Config Data", 30);
                Log.i(TAG, "Config Data");
                MbpError result = ReadParamData();
                if (result != MbpError.Success) {
                    MBP_STRUCTS.SendBroadcast(
                            mBTService.getApplicationContext(),
                            MBP_STRUCTS.ACTION_MBP_ERROR,
                            "Unable to get Config Data from the uGI1");
                    return;
                }

                // SendWaitGeneric returns true on failure, so this branch is the error path.
                if (mBTService.mMbp.SendWaitGeneric(MBP_STRUCTS.MBP_GETPROFILESTATUS)) {
                    MBP_STRUCTS.SendBroadcast(
                            mBTService.getApplicationContext(),
                            MBP_STRUCTS.ACTION_MBP_ERROR,
                            "Unable to get Profile Status from the uGI1");
                    return;
                }

                MBP_STRUCTS.SendBroadcast(
                        mBTService.getApplicationContext(),
                        MBP_STRUCTS.ACTION_MBP_NEW_VALUES,
                        MBP_STRUCTS.MBP_INITIAL_READ);
            }
        };
    }

    /**
     * Queues the start-up sequence with a 1 s delay; while a firmware update is under way nothing
     * is queued.
     */
    void InitialReadTask() {
        if (updatingFw) {
            Log.w(TAG, "Updating Firmware, skipping InitialReadTask");
            return;
        }

        Log.i(TAG, "InitialReadTask");
        mMbpQueue.schedule(getInitialReadTask(), 1000);
    }

    /**
     * A cancelled Timer takes no new tasks, so a fresh daemon Timer replaces it; queued tasks are
     * dropped, and a task already running is not interrupted.
     */
    void reset()
    {
        Log.d(TAG, "reset");
        mMbpQueue.cancel();
        mMbpQueue.purge();
        mMbpQueue = new Timer(true);
    }

    /**
     * Clears the previous response state so the next MessageWait reacts only to packets that
     * arrive afterwards; each Send helper calls it before Encapsulate.
     */
    private void ResetLastRxValid()
    {
        rxBuffer.reset();
        msgReceived = false;
        ack = 0;
    }

    /////////// UGI1 ////////////////////////////////////////////////////////////////////////////////

    private MbpError Encapsulate(byte deviceAddress, byte messageType)
    {
        return Encapsulate(deviceAddress, messageType, null);
    }
    /**
     * Fills txBuffer with protocol type, address, message type and the optional payload, appends
     * the FCS16 of those bytes and sends the result through transmit. Without a link it returns
     * Disconnected and leaves txBuffer untouched.
     */
    private MbpError Encapsulate(byte deviceAddress, byte messageType, ByteBuffer payload)
    {
        if (!mBTService.isConnected()) {
            Log.e(TAG, "Not connected, Encapsulate failed.");
            return MbpError.Disconnected;
        }

        txBuffer.reset();
        txBuffer.setProtocolType(MBP_STRUCTS.MBP_PROTOCOL);
        txBuffer.setAddress(deviceAddress);
        txBuffer.setMessageType(messageType);
        if (payload != null)
            txBuffer.setPayload(payload);

        // The CRC goes low byte first: 0x1234 is appended as 0x34 then 0x12.
        short crc = FCS16.fcs16_Add(txBuffer.getRawBuffer());
        txBuffer.appendPayload((byte)FCS16.LOWBYTE(crc));
        txBuffer.appendPayload((byte)FCS16.HIGHBYTE(crc));

        return transmit();
    }
    /**
     * Busy-polls for up to timeout ms. The first packet DispatchPacket marks as received ends the
     * wait, and the result is Success only if its code equals messageCode. A lost connection
     * returns Disconnected at once.
     */
    private MbpError MessageWait(byte messageCode, int timeout)
    {
        boolean done = false;
        Calendar endTime = Calendar.getInstance();
        endTime.add(Calendar.MILLISECOND, timeout);
        Calendar now = Calendar.getInstance();

        while (now.before(endTime)) {
            if (msgReceived) {
                // any other response than the expected one ends the wait
                if (lastRxMsgCode == messageCode)
                    done = true;
                break;
            } else {
                if (mBTService.isConnected())
                    now = Calendar.getInstance();
                else
                    return MbpError.Disconnected;
            }
        }

        if (!done)
            Log.d(TAG,"Failed to receive expected response " + Integer.toHexString(messageCode & 0xff) + " in " + timeout + " ms" );
        else
        {
            // Elapsed time is the timeout minus what was left: a 5000 ms timeout with 4700 ms
            // remaining logs 300 ms.
            Log.d(TAG,"Received expected response " + Integer.toHexString(messageCode & 0xff) + " in " + (timeout - (endTime.getTimeInMillis() - now.getTimeInMillis())) + "ms" );
        }

        return (done) ? MbpError.Success : MbpError.Timeout;
    }

    /////////// UGI1 Payloads ///////////////////////////////////////////////////////////////////////

    private MbpError SendReadEEPROM(int startAddress, int length)
    {

        //struct T_EEPROM_REQUEST
        //{
        //    unsigned int  startAddress '00000000h'
        //    unsigned int  length       '00000004h'
        //};

        ByteBuffer b = ByteBuffer.allocate(8);
        // The 8-byte request carries the start address, then the length, each as the 4 bytes
        // returned by MBP_STRUCTS.intToBytes.
        b.order(ByteOrder.LITTLE_ENDIAN);
        b.put(MBP_STRUCTS.intToBytes(startAddress));
        b.put(MBP_STRUCTS.intToBytes(length));

        ResetLastRxValid();

        // address 0x11, read EEPROM
        return Encapsulate(MBP_STRUCTS.MBP_ADDRESS, MBP_STRUCTS.MBP_READEEPROM, b);
    }
    /**
     * The payload is 8 header bytes plus all of data, whose capacity becomes the length field;
     * data is rewound so the copy starts at its first byte. A limit above 2037 is refused with
     * SizeMismatch before anything is sent.
     */
    private MbpError SendWriteEEPROM(int startAddress, ByteBuffer data)
    {
        if (data.limit() > 2037)
            return MbpError.SizeMismatch;

        //struct T_EEPROM_WRITE
        //{
        //    unsigned int  startAddress '00000000h'
        //    unsigned int  length       '00000004h'
        //    unsigned char data
        //};

        ByteBuffer b = ByteBuffer.allocate(8 + data.capacity());
        b.put(MBP_STRUCTS.intToBytes(startAddress));
        b.put(MBP_STRUCTS.intToBytes(data.capacity()));

        data.position(0);
        b.put(data);

        ResetLastRxValid();

        // address 0x11, write EEPROM
        return Encapsulate(MBP_STRUCTS.MBP_ADDRESS, MBP_STRUCTS.MBP_WRITEEEPROM, b);
    }
    /**
     * Sends a command with no payload to MBP_ADDRESS after clearing the last response.
     */
    private MbpError SendGeneric(byte messageType)
    {
        ResetLastRxValid();

        return Encapsulate(MBP_STRUCTS.MBP_ADDRESS, messageType);
    }
    /**
     * The size check reads data.position(), so callers pass a buffer just filled and not flipped;
     * SetTestMode's 8-byte buffer arrives at position 8.
     */
    private MbpError SendGenericBuffer(byte messageType, ByteBuffer data)
    {
        if (data.position() > 2048)
            return MbpError.SizeMismatch;

        ResetLastRxValid();

        return Encapsulate(MBP_STRUCTS.MBP_ADDRESS, messageType, data);
    }

    /**
     * Shows progress for an estimated install time after an upload, on its own non-daemon timer.
     * When the time is up, it either asks the user to re-pair and disconnects, or calls
     * startScanning(20), depending on prevAppVersion.
     */
    void Ugi1ShowFirmwareLoading()
    {
        final Timer rebootQueue = new Timer();
        rebootQueue.schedule(new TimerTask() {
            @Override
             public void run() {
                 int installTime;
                 // Estimated seconds from the image length: 200000 bytes give 200000/10000+5 = 25
                 // s when bootVersion is above 103, and 200000/1000+5 = 205 s otherwise.
                 if (mUgiStatus.bootVersion > 103)
                     installTime = fwHeader.length/10000 + 5;
                 else
                     installTime = fwHeader.length/1000 + 5;

                 Log.d(TAG, "installTime=" + installTime);
                 final Calendar startTime = Calendar.getInstance();
                 // Runs every 100 ms after a 500 ms delay and shows elapsed time over installTime:
                 // 10 s into 25 s shows 0.4.
                 TimerTask timerTask = new TimerTask() {
                     @Override
                     public void run() {
                         Calendar currentTime = Calendar.getInstance();
                         long elapsedMs = currentTime.getTimeInMillis() - startTime.getTimeInMillis();
                         if (elapsedMs < installTime*1000L) {
                             BusyScreen.update("uGI1 loading new Firmware...", 5, elapsedMs / (installTime * 1000.0F));
                         } else {
                             // The final step is scheduled on the same timer while the periodic
                             // task cancels itself; the final step then cancels the timer, which
                             // ends its thread.
                             rebootQueue.schedule(new TimerTask() {
                                 @Override
                                 public void run() {
                                     if (mUgiStatus.prevAppVersion < 103) { // not yet 1.03 so must re-pair
                                         BusyScreen.update("Press the SEL button the uGI1 for 5+ seconds.\n\nThe pairing code will be 123456.\n\nThen press \"Connect to uGI1\".", 8);
                                         // Keeps the re-pair instructions on screen for 7.5 s
                                         // before status 0 is set and the link is dropped.
                                         SystemClock.sleep(7500);
                                         mBTService.setStatus(0);
                                         mBTService.manualDisconnect();
                                     } else {
                                         mBTService.startScanning(20);
                                     }
                                     rebootQueue.cancel();
                                 }
                             }, 100);
                             cancel();
                         }
                     }
                 };
                 rebootQueue.scheduleAtFixedRate(timerTask, 500, 100);
            }
        }, 0);

        return;
    }

    /////////// Dispatch Packet /////////////////////////////////////////////////////////////////////

    private MbpError DispatchPacket()
    {
        // Handles one CRC-checked packet in rxBuffer. Only packets for address 0x11 or -1 with
        // protocol type 1 are used: they set lastRxMsgCode and ack, have their payload decoded by
        // message type, and finally set msgReceived. Any other packet is ignored and leaves
        // waiters waiting. Payload fields after the ack are read little-endian in the device's
        // order, so each case must consume them in exactly that order.
        Log.d(TAG, "Dispatching packet: ln=" + rxBuffer.getRawLength() + ", addr=0x" + Integer.toHexString(rxBuffer.getAddress()) + ", prt=0x" + Integer.toHexString(rxBuffer.getProtocolType()) + ", msgType=0x" + Integer.toHexString(rxBuffer.getMessageType() & 0xff));
        if ((rxBuffer.getAddress() == 0x11 || rxBuffer.getAddress() == -1) && rxBuffer.getProtocolType() == 1) {
            lastRxMsgCode = rxBuffer.getMessageType();

            ByteBuffer payload = rxBuffer.getPayload();
            // Flipped so reading starts at the first payload byte, which is the ack.
            payload.flip();
            payload.order(ByteOrder.LITTLE_ENDIAN);

            // dataBuffer is rewound for every accepted packet, so a read response overwrites the
            // previous one from index 0 instead of appending.
            dataBuffer.position(0);
            ack = payload.get();

            // responses carry the command code plus 0x80
            switch (lastRxMsgCode) {
                case MBP_STRUCTS.MBP_READEEPROM_RESP:
                case MBP_STRUCTS.MBP_READFLASH_RESP:
                case MBP_STRUCTS.MBP_READDF_RESP:
                    // Copies everything after the ack; the position of dataBuffer then equals the
                    // data length, which ReadEeprom compares with the requested size.
                    dataBuffer.put(payload);
                    break;
                // These responses carry only the ack, which the waiting loop in WriteEeprom or
                // WriteDF checks.
                case MBP_STRUCTS.MBP_WRITEEEPROM_RESP:
                case MBP_STRUCTS.MBP_ERASEFLASH_RESP:
                case MBP_STRUCTS.MBP_WRITEFLASH_RESP:
                case MBP_STRUCTS.MBP_ERASEDF_RESP:
                case MBP_STRUCTS.MBP_WRITEDF_RESP:
                case MBP_STRUCTS.MBP_CLEARFAULTHISTORY_RESP:
                    break;
                case MBP_STRUCTS.MBP_PING_RESP:
                // Ping and version responses share one layout; the Bluetooth address, AC sync flag
                // and PPS count are present only when the reported appVersion is 102 or higher,
                // and older firmware gets defaults instead.
                case MBP_STRUCTS.MBP_GETVERSION_RESP:
                    mUgiStatus.appVersion = payload.getInt();
                    mUgiStatus.bootVersion = payload.getInt();
                    mUgiStatus.serialNumber = payload.getInt();
                    mUgiStatus.paramData.paramVersion = payload.get();
                    mUgiStatus.storageUsed = payload.getInt();
                    mUgiStatus.storageTotal = payload.getInt();
                    mUgiStatus.hardwareGen = payload.get();
                    mUgiStatus.radioType = payload.get();
                    mUgiStatus.runTimeSeconds = payload.getInt();
                    if (mUgiStatus.appVersion >= 102) {
                        for (int i = 0; i < UgiStatus.BT_ADDR_SIZE; i++) {
                            mUgiStatus.bt_addr[i] = payload.get();
                        }
                        mUgiStatus.acSync = (payload.get() != 0);
                        mUgiStatus.ppsCount = payload.getShort();
                    } else {
                        mUgiStatus.bt_addr = new byte[0x8];
                        mUgiStatus.acSync = false;
                        mUgiStatus.ppsCount = 0;
                    }
                    break;
                case MBP_STRUCTS.MBP_SETRTC_RESP:
                    // The set-time result is reported only from here, because SendSetRTC does not
                    // wait for it.
                    MBP_STRUCTS.SendBroadcast(mBTService.getApplicationContext(), MBP_STRUCTS.ACTION_MBP_SET_RTC, MbpError.Success);
                    break;
                case MBP_STRUCTS.MBP_GETRTC_RESP:
                    mUgiStatus.rtcTime = payload.getInt();
                    break;
                case MBP_STRUCTS.MBP_GETGPSINFO_RESP:
                    mUgiStatus.gpsData.utcYear = payload.getShort();
                    mUgiStatus.gpsData.utcMonth = payload.get();
                    mUgiStatus.gpsData.utcDay = payload.get();
                    mUgiStatus.gpsData.utcHours = payload.get();
                    mUgiStatus.gpsData.utcMinutes = payload.get();
                    mUgiStatus.gpsData.utcSeconds = payload.get();
                    mUgiStatus.gpsData.utcMilliSeconds = payload.getShort();
                    // Calendar months start at 0, hence utcMonth - 1: month 3 from the device
                    // becomes Calendar.MARCH, which is 2.
                    mUgiStatus.utcTime = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                    mUgiStatus.utcTime.set(mUgiStatus.gpsData.utcYear, mUgiStatus.gpsData.utcMonth - 1, mUgiStatus.gpsData.utcDay,
                            mUgiStatus.gpsData.utcHours, mUgiStatus.gpsData.utcMinutes, mUgiStatus.gpsData.utcSeconds);
                    mUgiStatus.gpsData.latitude = payload.getInt();
                    mUgiStatus.gpsData.longitude = payload.getInt();
                    mUgiStatus.gpsData.altitude = payload.getInt();
                    mUgiStatus.gpsData.satsInFix = payload.get();
                    mUgiStatus.gpsData.satsTracked = payload.get();
                    mUgiStatus.gpsData.solValid = payload.getShort();
                    mUgiStatus.gpsData.hpodValid = payload.getShort();
                    mUgiStatus.gpsData.timeMarkSeconds = payload.get();
                    mUgiStatus.gpsData.timeMarkValid = payload.get();
                    mUgiStatus.gpsData.timeMarkNew = payload.get();
                    mUgiStatus.gpsData.gpsWeek = payload.getShort();
                    for (int i = 0; i < 12; i++)
                        mUgiStatus.gpsData.svid[i] = payload.get();
                    for (int i = 0; i < 12; i++) {
                        mUgiStatus.gpsData.snr[i] = payload.get();
                    }
                    // this is a "bubble sort" of the svid and snr arrays in order to have the highest snrs at top of arrays
                    for(int j = 0 ; j < 11; j++ )             //outer loop to control the number of passes
                        for(int i = 0 ; i < 11 - j; i++ )     //inner loop for comparison and swapping
                            if( mUgiStatus.gpsData.snr[11-i] > mUgiStatus.gpsData.snr[10-i] )  { //compare the adjacent elements
                                // svid is swapped together with snr so each satellite id keeps its
                                // own value: snr {20, 35} with svid {4, 9} ends as {35, 20} and
                                // {9, 4}.
                                byte temporary = mUgiStatus.gpsData.snr[11-i];       //temporary for storage during swap
                                mUgiStatus.gpsData.snr[11-i] = mUgiStatus.gpsData.snr[10-i];   //swapping of two elements
                                mUgiStatus.gpsData.snr[10-i] = temporary;
                                temporary = mUgiStatus.gpsData.svid[11-i];           //temporary for storage during swap
                                mUgiStatus.gpsData.svid[11-i] = mUgiStatus.gpsData.svid[10-i];       //swapping of two elements
                                mUgiStatus.gpsData.svid[10-i] = temporary;
                            }
                    // These fields follow the 12 snr bytes in the payload; the sort only reorders
                    // arrays already read and does not move the payload position.
                    mUgiStatus.gpsData.powerState = (payload.get() != 0);
                    mUgiStatus.gpsData.hpod = payload.getShort();
                    mUgiStatus.gpsData.ehpe = payload.getShort();
                    break;
                case MBP_STRUCTS.MBP_REBOOT_RESP:
                    // After a pairing code change, only the unpair instructions are shown and the
                    // flag is cleared. Otherwise the disconnect is queued on mMbpQueue, so it runs
                    // after the task that asked for the reboot has returned.
                    if (pairingCodeChanged) {
                        pairingCodeChanged = false;
                        MBP_STRUCTS.SendError(mBTService.getApplicationContext(),"Unpair device", "Changing the pairing code caused the uGI1 to forget all of its paired devices.\n\nPlease close this app and open Settings -> Bluetooth There, please click on the gear icon of the " + mBTService.mDeviceName + " and then \"Unpair\". \n\nOnce unpaired, return to the app and \"Connect to RMU1\" with your new pairing code.");
                    } else {
                        BusyScreen.update("Rebooting...", 60);
                        TimerTask rebootTask = new TimerTask() {
                            @Override
                            public void run() {
                                mBTService.setStatus(3);
                                mBTService.manualDisconnect();
                                if (updatingFw && mUgiStatus.prevAppVersion < 103) // firmware older than 1.03 needs a new pairing after an update
                                    mBTService.unpair();
                            }
                        };
                        mMbpQueue.schedule(rebootTask, 0);
                    }
                    break;
                case MBP_STRUCTS.MBP_GETBATTERYINFO_RESP:
                    mUgiStatus.batVolts = payload.getFloat();
                    mUgiStatus.batTemp = payload.getFloat();
                    mUgiStatus.vout = payload.getFloat();
                    break;
                case MBP_STRUCTS.MBP_GETFAULTS_RESP:
                    // Fault history is two blocks of FAULT_HISTORY_SIZE ints, all times first and
                    // then all codes, matched by index.
                    mUgiStatus.currentFaults = payload.getInt();
                    for(int i=0; i<MBP_STRUCTS.FAULT_HISTORY_SIZE; i++) {
                        mUgiStatus.faultHistory.time[i] = payload.getInt();
                    }
                    for(int i=0; i<MBP_STRUCTS.FAULT_HISTORY_SIZE; i++) {
                        mUgiStatus.faultHistory.faultCode[i] = payload.getInt();
                    }
                    break;
                case MBP_STRUCTS.MBP_GETAPPINFO_RESP:
                    mUgiStatus.appValid = payload.get();
                    mUgiStatus.appVersion = payload.getInt();
                    mUgiStatus.appChecksum = payload.getInt();
                    break;
                case MBP_STRUCTS.MBP_GETSMARTRELAYINFO_RESP:
                    mUgiStatus.smartRelayStatus.flags = payload.get();
                    mUgiStatus.smartRelayStatus.rmsOnCurrentuA = payload.getInt();
                    mUgiStatus.smartRelayStatus.dcOnCurrentuA = payload.getInt();
                    mUgiStatus.smartRelayStatus.acOnCurrentuA = payload.getInt();
                    mUgiStatus.smartRelayStatus.rmsOffCurrentuA = payload.getInt();
                    mUgiStatus.smartRelayStatus.dcOffCurrentuA = payload.getInt();
                    mUgiStatus.smartRelayStatus.acOffCurrentuA = payload.getInt();
                    mUgiStatus.smartRelayStatus.rmsInstCurrentuA = payload.getInt();
                    mUgiStatus.smartRelayStatus.dcInstCurrentuA = payload.getInt();
                    mUgiStatus.smartRelayStatus.acInstCurrentuA = payload.getInt();
                    mUgiStatus.smartRelayStatus.temperaturemC = payload.getInt();
                    mUgiStatus.smartRelayStatus.faultFlags = payload.getInt();
                    mUgiStatus.smartRelayParams.mfgBlockVersion = payload.get();
                    mUgiStatus.smartRelayParams.serialNum = payload.getInt();
                    mUgiStatus.smartRelayParams.relayType = payload.getShort();
                    mUgiStatus.smartRelayParams.flags = payload.getShort();
                    mUgiStatus.smartRelayParams.closeDwellMs = payload.get();
                    mUgiStatus.smartRelayParams.openDwellMs = payload.get();
                    mUgiStatus.smartRelayParams.minimumOnTimeMs = payload.getShort();
                    mUgiStatus.smartRelayParams.minimumOffTimeMs = payload.getShort();
                    mUgiStatus.smartRelayParams.acCapable = payload.get();
                    mUgiStatus.smartRelayParams.voltageCapability = payload.getShort();
                    mUgiStatus.smartRelayParams.currentCapability = payload.getShort();
                    mUgiStatus.smartRelayParams.currentOffset = payload.getShort();
                    mUgiStatus.smartRelayParams.currentScaleFactor = payload.getFloat();
                    mUgiStatus.smartRelayParams.overCurrentShutdownThreshold = payload.getInt();
                    mUgiStatus.smartRelayParams.overTempShutdownThreshold = payload.getShort();
                    mUgiStatus.smartRelayParams.hotTempIndicationThreshold = payload.getShort();
                    mUgiStatus.smartRelayParams.offCurrentFaultThreshold = payload.getInt();
                    mUgiStatus.smartRelayParams.currentDetectDebounceCount = payload.get();
                    mUgiStatus.smartRelayParams.currentThreshold = payload.getInt();
                    mUgiStatus.smartRelayParams.calDate = payload.getInt();
                    mUgiStatus.smartRelayParams.calTemp = payload.getShort();
                    for(int i=0; i<16; i++) {
                        mUgiStatus.smartRelayParams.spare32[i] = payload.getInt();
                    }
                    mUgiStatus.smartRelayParams.crc = payload.getShort();
                    // Suppressed while GetFaults is running, because that task broadcasts
                    // ACTION_MBP_NEW_FAULTS itself at the end.
                    if (!mGettingFaults) {
                        MBP_STRUCTS.SendBroadcast(mBTService.getApplicationContext(), MBP_STRUCTS.ACTION_MBP_NEW_SMART_RELAY_INFO, MbpError.Success);
                    }
                    break;
                case MBP_STRUCTS.MBP_GETRADIOINFO_RESP:
                    mUgiStatus.radioType = payload.get();
                    // The detailed radio block is present only for radioType 1, and its array
                    // lengths come from radioInfo, so they must match the device layout. The
                    // power-up flag byte follows in both cases.
                    if (mUgiStatus.radioType == 1) {
                        for (int i = 0; i < mUgiStatus.radioInfo.imsi.length; i++)
                            mUgiStatus.radioInfo.imsi[i] = payload.get();
                        for (int i = 0; i < mUgiStatus.radioInfo.sim.length; i++)
                            mUgiStatus.radioInfo.sim[i] = payload.get();
                        for (int i = 0; i < mUgiStatus.radioInfo.imei.length; i++)
                            mUgiStatus.radioInfo.imei[i] = payload.get();
                        for (int i = 0; i < mUgiStatus.radioInfo.revision.length; i++)
                            mUgiStatus.radioInfo.revision[i] = payload.get();
                        mUgiStatus.radioInfo.rssi = payload.get();
                        mUgiStatus.radioInfo.registration = payload.get();
                        for (int i = 0; i < mUgiStatus.radioInfo.cellinfo.length; i++)
                            mUgiStatus.radioInfo.cellinfo[i] = payload.get();
                        mUgiStatus.radioInfo.lastRSSI = payload.get();
                        mUgiStatus.radioInfo.radioPowered = payload.get();
                        mUgiStatus.radioInfo.radioInitFailureCount = payload.getInt();
                        mUgiStatus.radioInfo.txMessagesSubmitted = payload.getInt();
                        mUgiStatus.radioInfo.txMessagesFailed = payload.getInt();
                        mUgiStatus.radioInfo.txMessageTries = payload.getInt();
                        mUgiStatus.radioInfo.txExchangeFailures = payload.get();
                        mUgiStatus.radioInfo.rxMessagesReceived = payload.getInt();
                        for (int i = 0; i < mUgiStatus.radioInfo.txResultCodeCount.length; i++)
                            mUgiStatus.radioInfo.txResultCodeCount[i] = payload.get();
                        mUgiStatus.radioInfo.accumulatedOnTimeMilliseconds = payload.getInt();
                        for(int i=0; i<mUgiStatus.radioInfo.padding.length; i++)
                            mUgiStatus.radioInfo.padding[i] = payload.get();
                    }
                    byte powerUpFlags = payload.get();
                    // Bit 0 is the power-up acknowledgement and bit 1 the power-up sent flag, so
                    // 0x03 sets both.
                    mUgiStatus.powerUpAckReceived = (powerUpFlags & 1) != 0;
                    mUgiStatus.powerUpSent = (powerUpFlags & 2) != 0;
                    break;
                case MBP_STRUCTS.MBP_GETPROFILESTATUS_RESP:
                    mUgiStatus.liveScheduleSelected = payload.get();
                    mUgiStatus.liveMode = payload.get();
                    mUgiStatus.interrupterState = payload.get();
                    mUgiStatus.liveScheduleActive = payload.get() != 0;
                    mUgiStatus.liveIsAllOkay = payload.get() != 0;
                    byte b = payload.get();
                    mUgiStatus.liveUgi1Faults = (b & 0x01) != 0;
                    // Bits 0x02 and 0x04 are set when AC sync or GPS lock is missing, so both
                    // tests are inverted: b = 0x04 gives liveAcSync true and liveGpsLocked false.
                    mUgiStatus.liveAcSync = (b & 0x02) == 0;
                    mUgiStatus.liveGpsLocked = (b & 0x04) == 0;
                    mUgiStatus.liveSmartRelayFaults = (b & 0x08) != 0;
                    mUgiStatus.liveCycleTimeMs = payload.getShort();
                    // off time comes from the selected schedule of the parameter data
                    int scheduleIndex = mUgiStatus.liveScheduleSelected;
                    // The index is range-checked, so a negative or too-large selection gives 0
                    // instead of an exception; the value comes from originalParamData, the last
                    // read, not from unsaved edits.
                    if (scheduleIndex >= 0 && scheduleIndex < mUgiStatus.originalParamData.schedules.length)
                        mUgiStatus.liveOffTimeMs = mUgiStatus.originalParamData.schedules[scheduleIndex].offTimeMs;
                    else
                        mUgiStatus.liveOffTimeMs = 0;
                    mUgiStatus.liveOnFirst = payload.get() != 0;
                    mUgiStatus.liveNoGps = payload.get() != 0;

                    mUgiStatus.lcdAnnunciatorStates = payload.getInt();
                    for (int i = 0; i < 5; i++) {
                        mUgiStatus.charData[i] = payload.get();
                    }
                    byte ledFlags = payload.get();
                    // Bit 0 drives the red LED and bit 1 the green one, so 0x03 means both are on.
                    mUgiStatus.liveGreenLed = (ledFlags & 0x2) != 0;
                    mUgiStatus.liveRedLed = (ledFlags & 0x1) != 0;
                    MBP_STRUCTS.SendBroadcast(mBTService.getApplicationContext(), MBP_STRUCTS.ACTION_MBP_NEW_PROFILE_STATUS, MbpError.Success);
                    break;
                default:
                    Log.d(TAG, "No dispatch response to command " + MBP_STRUCTS.unsigned(rxBuffer.getMessageType()));
                    break;
            }

            // Set last, after every field is stored; MessageWait callers read those fields only
            // after seeing this flag.
            msgReceived = true;
        }

        return MbpError.Success;
    }

    /////////// UGI1 Commands ///////////////////////////////////////////////////////////////////////

    void SendSetRTC() {

        // Queues a request carrying the current UTC time as whole seconds since the Unix epoch in
        // a little-endian int. It does not wait; DispatchPacket turns the reply into
        // ACTION_MBP_SET_RTC.
        TimerTask setRtcTask = new TimerTask() {
            @Override
            public void run() {
                ResetLastRxValid();
                ByteBuffer setTimeBuff = ByteBuffer.allocate(0x4);
                setTimeBuff.order(ByteOrder.LITTLE_ENDIAN);
                setTimeBuff.putInt((int) (Calendar.getInstance(TimeZone.getTimeZone("UTC")).getTimeInMillis() / 1000));
                // address 0x11, set time
                Encapsulate(MBP_STRUCTS.MBP_ADDRESS, MBP_STRUCTS.MBP_SETRTC, setTimeBuff);
            }
        };
        mMbpQueue.schedule(setRtcTask, 0);
    }
    /**
     * Runs six queries in turn on the queue. Each query that still fails after SendWaitGeneric's
     * retries broadcasts Timeout, but the sequence carries on and always ends with a Success
     * broadcast, so a listener can get Timeout results followed by Success.
     */
    void GetDetailedStatus()
    {
        TimerTask detailsTask = new TimerTask() {
            @Override
            public void run() {
                if (SendWaitGeneric(MBP_STRUCTS.MBP_PING))
                    MBP_STRUCTS.SendBroadcast(mBTService.getApplicationContext(), MBP_STRUCTS.ACTION_MBP_NEW_DETAILED_STATUS, MbpError.Timeout);
                if (SendWaitGeneric(MBP_STRUCTS.MBP_GETGPSINFO))
                    MBP_STRUCTS.SendBroadcast(mBTService.getApplicationContext(), MBP_STRUCTS.ACTION_MBP_NEW_DETAILED_STATUS, MbpError.Timeout);
                if (SendWaitGeneric(MBP_STRUCTS.MBP_GETBATTERYINFO))
                    MBP_STRUCTS.SendBroadcast(mBTService.getApplicationContext(), MBP_STRUCTS.ACTION_MBP_NEW_DETAILED_STATUS, MbpError.Timeout);
                if (SendWaitGeneric(MBP_STRUCTS.MBP_GETFAULTS))
                    MBP_STRUCTS.SendBroadcast(mBTService.getApplicationContext(), MBP_STRUCTS.ACTION_MBP_NEW_DETAILED_STATUS, MbpError.Timeout);
                if (SendWaitGeneric(MBP_STRUCTS.MBP_GETRTC))
                    MBP_STRUCTS.SendBroadcast(mBTService.getApplicationContext(), MBP_STRUCTS.ACTION_MBP_NEW_DETAILED_STATUS, MbpError.Timeout);
                if (SendWaitGeneric(MBP_STRUCTS.MBP_GETRADIOINFO))
                    MBP_STRUCTS.SendBroadcast(mBTService.getApplicationContext(), MBP_STRUCTS.ACTION_MBP_NEW_DETAILED_STATUS, MbpError.Timeout);

                MBP_STRUCTS.SendBroadcast(mBTService.getApplicationContext(), MBP_STRUCTS.ACTION_MBP_NEW_DETAILED_STATUS, MbpError.Success);
            }
        };

        mMbpQueue.schedule(detailsTask, 0);
    }

    /**
     * True from GetFaults until its task ends, while DispatchPacket skips the smart relay
     * broadcast.
     */
    private boolean mGettingFaults = false;
    /**
     * Queues ping, smart relay info and fault requests; as in GetDetailedStatus, a failed step
     * broadcasts Timeout and the last broadcast is always Success. The flag is raised before
     * scheduling, so it is already set when the smart relay response arrives.
     */
    void GetFaults()
    {
        mGettingFaults = true;

        TimerTask faultTask = new TimerTask() {
            @Override
            public void run() {
                if (SendWaitGeneric(MBP_STRUCTS.MBP_PING))
                    MBP_STRUCTS.SendBroadcast(mBTService.getApplicationContext(), MBP_STRUCTS.ACTION_MBP_NEW_FAULTS, MbpError.Timeout);
                if (SendWaitGeneric(MBP_STRUCTS.MBP_GETSMARTRELAYINFO))
                    MBP_STRUCTS.SendBroadcast(mBTService.getApplicationContext(), MBP_STRUCTS.ACTION_MBP_NEW_FAULTS, MbpError.Timeout);
                if (SendWaitGeneric(MBP_STRUCTS.MBP_GETFAULTS))
                    MBP_STRUCTS.SendBroadcast(mBTService.getApplicationContext(), MBP_STRUCTS.ACTION_MBP_NEW_FAULTS, MbpError.Timeout);

                MBP_STRUCTS.SendBroadcast(mBTService.getApplicationContext(), MBP_STRUCTS.ACTION_MBP_NEW_FAULTS, MbpError.Success);
                mGettingFaults = false;
            }
        };
        mMbpQueue.schedule(faultTask, 0);
    }
    /**
     * Queues one command with SendWaitGeneric's retries; only failure is broadcast, as
     * ACTION_MBP_ERROR with Timeout.
     */
    void SendWaitGenericTask(final byte msgType)
    {
        TimerTask genericTask = new TimerTask() {
            @Override
            public void run() {
                if (SendWaitGeneric(msgType))
                    MBP_STRUCTS.SendBroadcast(mBTService.getApplicationContext(), MBP_STRUCTS.ACTION_MBP_ERROR, MbpError.Timeout);
            }
        };

        mMbpQueue.schedule(genericTask, 0);
    }
    /**
     * Sends an int 2 followed by MBP_TESTMODE_KEY, little-endian, and waits up to 10 s for the
     * response. Returns true on success; a send or wait failure broadcasts an error message and
     * returns false.
     */
    private boolean SetTestMode()
    {
        ByteBuffer b = ByteBuffer.allocate(8);
        b.order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(2);
        b.putInt(MBP_STRUCTS.MBP_TESTMODE_KEY);

        if (SendGenericBuffer(MBP_STRUCTS.MBP_SETTESTMODE, b) != MbpError.Success)
            MBP_STRUCTS.SendBroadcast(mBTService.getApplicationContext(), MBP_STRUCTS.ACTION_MBP_ERROR, "Unable to set test mode");
        else {
            if (MessageWait(MBP_STRUCTS.MBP_SETTESTMODE_RESP, 10000) != MbpError.Success)
                MBP_STRUCTS.SendBroadcast(mBTService.getApplicationContext(), MBP_STRUCTS.ACTION_MBP_ERROR, "Unable to set test mode");
            else
                return true;
        }
        return false;
    }
    /**
     * Returns true on failure and false on success. The expected response is the command plus
     * 0x80, cast to a byte, so 0x01 expects 0x81. There are at most three sends with a 5 s wait
     * each, so a silent device costs about 15 s.
     */
    private boolean SendWaitGeneric(byte msgType)
    {
        byte okMsg = (byte)(msgType + 0x80);

        Log.d(TAG, String.format("SendWaitGeneric 0x%02x", msgType));

        int retries = 0;

        do {
            SendGeneric(msgType);

            if (MessageWait(okMsg, 5000) == MbpError.Success) {
                return false;
            }

            retries++;
        } while (retries < 3);

        Log.e(TAG, "No response from SendWaitGeneric");
        return true;
    }

    /////////// UGI1 Operations /////////////////////////////////////////////////////////////////////

    private MbpError ReadEeprom(int size, int startAddress)
    {
        // Reads size bytes from startAddress in requests of at most 1024 bytes (len 1500 gives a
        // 1024-byte request). A request counts only if its response arrives within 10 s with a
        // nonzero ack. retries is shared by the outer passes and the failed requests, so five in
        // all end the read with Eeprom; otherwise the result depends on whether the position of
        // dataBuffer equals size.
        dataBuffer.clear();

        int retries = 0;
        int address = startAddress;
        while (dataBuffer.position() != size && retries < 5) {
            int len = size;
            retries++;

            dataBuffer.clear();
            while (len > 0 && retries < 5) {
                int chunkSize = (1024 > len) ? len : 1024;

                MbpError sendResult = SendReadEEPROM(address, chunkSize);
                if (sendResult != MbpError.Success) {
                    retries++;
                    dataBuffer.clear();
                } else {
                    if (MessageWait(MBP_STRUCTS.MBP_READEEPROM_RESP, 10000) == MbpError.Success && ack != 0) {
                        address += chunkSize;
                        len -= chunkSize;
                    } else {
                        retries++;
                        dataBuffer.clear();
                    }
                }
            }
        }

        if (retries >= 5) {
            Log.d(TAG, "Unable to receive EEPROM from " + MBP_STRUCTS.PROGRAMMERTYPE_NAMES[BTService.programmerType]);
            return MbpError.Eeprom;
        }

        if (dataBuffer.position() != size) {
            Log.d(TAG, "Size mismatch, " + dataBuffer.position() + " != " + size + " cannot read EEPROM");
            return MbpError.SizeMismatch;
        }

        return MbpError.Success;
    }

    /**
     * Shows the busy screen on the calling thread, then queues the write followed by a reboot
     * request. A write failure is broadcast with its MbpError and the reboot is skipped; the
     * reboot response is handled in DispatchPacket.
     */
    void StartWriteParamData()
    {
        Log.i(TAG, "StartWriteParamData started");

        BusyScreen.update("Writing Config Data",60);
        TimerTask writeParamTask = new TimerTask() {
            @Override
            public void run() {
                MbpError result;
                Log.i(TAG, "Write Config Data");
                result = WriteParamData();
                if (result != MbpError.Success) {
                    MBP_STRUCTS.SendBroadcast(mBTService.getApplicationContext(), MBP_STRUCTS.ACTION_MBP_ERROR, result);
                    return;
                }
                // reboot
                if (SendWaitGeneric(MBP_STRUCTS.MBP_REBOOT)) {
                    MBP_STRUCTS.SendBroadcast(mBTService.getApplicationContext(), MBP_STRUCTS.ACTION_MBP_ERROR, "Unable to reboot the uGI1");
                }
                Log.d(TAG, "StartWriteParamData finished");
            }
        };
        mMbpQueue.schedule(writeParamTask, 0);


    }

    /**
     * Zeroes crc16 in the live struct, refuses any parameter version other than 1, and writes the
     * serialized image, with its freshly computed CRC, to EEPROM address 0.
     */
    private MbpError WriteParamData()
    {
        mUgiStatus.paramData.crc16 = 0;

        if (mUgiStatus.paramData.paramVersion != 1) {
            Log.d(TAG, "Target param data version is not compatible with this version of " + MBP_STRUCTS.PROGRAMMERTYPE_NAMES[BTService.programmerType] + " Config");
            return MbpError.ParameterVersion;
        }

        ByteBuffer writeBuffer = paramDataToBuffer(mUgiStatus.paramData);
        return WriteEeprom(0, MBP_STRUCTS.T_PARAM_PARAMETERS.size, writeBuffer);
    }

    /**
     * Opens the write with command 0x01, which must be answered by 0x81 within 5 s. Then
     * writeBuffer goes out in chunks of at most 1024 bytes, with the connection checked before
     * each chunk.
     */
    private MbpError WriteEeprom(int startAddress, int size, ByteBuffer writeBuffer)
    {
        // init EEPROM write
        SendGeneric((byte)0x01);
        if (MessageWait((byte)(0x01 + 0x80), 5000) != MbpError.Success)
            return MbpError.Timeout;

        // Older device firmware is only logged; the write still goes ahead.
        if (mUgiStatus.appVersion < UGI1_FIRMWARE_CURRENT())
            Log.d(TAG, "Target firmware version is not current, please update it before saving parameters");

        int retries = 0;
        int offset = 0;
        while (size > 0 && retries < 5) {
            // The remaining size is rounded up to a multiple of 4 before each chunk is chosen:
            // 1027 becomes 1028, which goes out as 1024 and then 4.
            if((size & 3) > 0)
                size = (size & 0x7ffffffc) + 4;

            int chunkSize = (1024 > size) ? size : 1024;

            ByteBuffer b = MBP_STRUCTS.subByteBufferOf(writeBuffer, offset, chunkSize);
            b.order(ByteOrder.LITTLE_ENDIAN);
            //
            // Check if its still connected before each EEPROM write...
            //
            if (!mBTService.isConnected())
                return MbpError.Disconnected;

            // Address, remaining size and buffer offset advance only when the write response
            // arrives within 20 s with a nonzero ack; otherwise the same chunk is tried again, and
            // five failures over the whole write end with Timeout.
            if (SendWriteEEPROM(startAddress, b) != MbpError.Success && retries >= 4 || MessageWait(MBP_STRUCTS.MBP_WRITEEEPROM_RESP, 20000) != MbpError.Success || ack == 0) {
                retries++;
            } else {
                startAddress += chunkSize;
                size-= chunkSize;
                offset += chunkSize;
            }
        }

        if (retries >= 5)
            return MbpError.Timeout;

        return MbpError.Success;
    }

    /**
     * Queues a refresh: GETAPPINFO updates appValid, appVersion and appChecksum, then
     * ReadParamData runs. The read result, success or not, is broadcast as
     * ACTION_MBP_READ_PARAMDATA; a failed app info request is broadcast as ACTION_MBP_ERROR and
     * ends the task.
     */
    void StartReadParamData()
    {
        Log.i(TAG, "StartReadParamData started");

        TimerTask readParamTask = new TimerTask() {
            @Override
            public void run() {
                MbpError result;

                BusyScreen.update("Reading Config Data",60);
                if (SendWaitGeneric(MBP_STRUCTS.MBP_GETAPPINFO)) {
                    MBP_STRUCTS.SendBroadcast(mBTService.getApplicationContext(), MBP_STRUCTS.ACTION_MBP_ERROR, MbpError.Timeout);
                    return;
                }
                result = ReadParamData();

                MBP_STRUCTS.SendBroadcast(mBTService.getApplicationContext(), MBP_STRUCTS.ACTION_MBP_READ_PARAMDATA, result);

                Log.d(TAG, "StartReadParamData finished");
            }
        };

        mMbpQueue.schedule(readParamTask, 0);
    }
    /**
     * Reads the parameter image into dataBuffer and decodes it. The image is accepted only if its
     * version equals paramData.paramVersion, last set by a ping or version response, and its FCS16
     * verifies over dataBuffer. On success the copy constructor builds two separate objects:
     * paramData for editing and originalParamData holding the values as read.
     */
    private MbpError ReadParamData()
    {
        MbpError result = ReadEeprom(MBP_STRUCTS.T_PARAM_PARAMETERS.size, 0);
        if (result != MbpError.Success)
            return result;

        MBP_STRUCTS.T_PARAM_PARAMETERS foundParamData = BufferToParamData(dataBuffer);

        if (mUgiStatus.paramData.paramVersion != foundParamData.paramVersion) {
            Log.d(TAG, "Parameter version mismatch, " + mUgiStatus.paramData.paramVersion + " != " + foundParamData.paramVersion);
            return MbpError.ParameterVersion;
        }

        if (!FCS16.fcs16_Verify(dataBuffer)) {
            Log.d(TAG, "CRC error in parameter data");
            return MbpError.CrcError;
        }

        mUgiStatus.paramData = new MBP_STRUCTS.T_PARAM_PARAMETERS(foundParamData);
        mUgiStatus.originalParamData = new MBP_STRUCTS.T_PARAM_PARAMETERS(foundParamData);

        return MbpError.Success;
    }

    ///// Firmware Loading /////
    // firmware image is read from the app's assets
    private static MBP_STRUCTS.T_FIRMWARE_HEADER fwHeader;
    /**
     * Set once the flash erase succeeds and left set after a successful upload; while it is set,
     * InitialReadTask queues nothing, and the reboot handler uses it to decide on unpairing.
     */
    static boolean updatingFw = false;
    /**
     * The whole firmware image, header included, as loaded by loadFwHeader and sent by
     * Ugi1UpdateFirmware.
     */
    private ByteBuffer fwBuffer;

    /**
     * Reads an asset in 2048-byte reads into a list, then copies the pieces into one little-endian
     * buffer sized to their total. Read and open errors are printed and whatever was read is
     * returned, possibly an empty buffer. The returned buffer's position is at its end and its
     * limit is the length, so later code relies on limit() and absolute reads.
     */
    private ByteBuffer OpenFwFile(AssetManager assetManager, String file) {
        ArrayList<ByteBuffer> array = new ArrayList<ByteBuffer>();

        try (InputStream inputStream = assetManager.open(file)) {
            int bytesRead = 0;

            do {
                try {
                    byte[] buffer = new byte[2048];
                    bytesRead = inputStream.read(buffer);
                    if (bytesRead > 0) {
                        ByteBuffer byteBuffer = ByteBuffer.wrap(Arrays.copyOfRange(buffer, 0, bytesRead));
                        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
                        array.add(byteBuffer);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } while (bytesRead > 0);

        } catch (IOException e) {
            e.printStackTrace();
        }

        // The length is the sum of the chunks read. For example, reads of 2048, 2048 and 100 bytes
        // give 4196.
        int firmwareLength = 0;
        for (ByteBuffer b : array)
            firmwareLength += b.limit();
        Log.i(TAG, "firmwareLength = " + firmwareLength);
        ByteBuffer data = ByteBuffer.allocate(firmwareLength);
        data.order(ByteOrder.LITTLE_ENDIAN);
        data.position(0);
        data.limit(firmwareLength);

        for(ByteBuffer b : array) {
            data.put(b);
        }

        return data;
    }

    /**
     * Sends a 12-byte erase request of address, length and mode, each as intToBytes output.
     */
    private MbpError SendEraseDF(int address, int len, int mode)
    {
        /* Data =  0 - 3: Absolute Address
                   4 - 7: Length
                   8 - 11: Erase mode
        */

        ByteBuffer b = ByteBuffer.allocate(12);
        b.order(ByteOrder.LITTLE_ENDIAN);
        b.put(MBP_STRUCTS.intToBytes(address));
        b.put(MBP_STRUCTS.intToBytes(len));
        b.put(MBP_STRUCTS.intToBytes(mode));

        ResetLastRxValid();

        // address 0x11, erase dataflash
        return Encapsulate(MBP_STRUCTS.MBP_ADDRESS, MBP_STRUCTS.MBP_ERASEDF, b);
    }
    /**
     * Same layout as SendWriteEEPROM but with the dataflash write command; a limit above 2048 is
     * refused with SizeMismatch.
     */
    private MbpError SendWriteDF(int offset, ByteBuffer buffer)
    {
        if (buffer.limit() > 2048)
            return MbpError.SizeMismatch;

        //struct T_EEPROM_WRITE
        //{
        //    unsigned int  startAddress '00000000h'
        //    unsigned int  length       '00000004h'
        //    unsigned char data
        //};

        ByteBuffer b = ByteBuffer.allocate(8 + buffer.capacity());
        b.put(MBP_STRUCTS.intToBytes(offset));
        b.put(MBP_STRUCTS.intToBytes(buffer.capacity()));

        buffer.position(0);
        b.put(buffer);

        ResetLastRxValid();

        // address 0x11, write dataflash
        return Encapsulate(MBP_STRUCTS.MBP_ADDRESS, MBP_STRUCTS.MBP_WRITEDF, b);
    }

    /**
     * Sends length bytes of writeBuffer, starting at index 0, to device address offset in
     * fixed-size chunks, updating the log and the busy screen before each chunk. A lost link
     * triggers one reconnect attempt after a 10 s pause. If it succeeds, retries is cleared and
     * the same chunk is sent again; if not, connectTrials is set to -1 and Disconnected is
     * returned.
     */
    private MbpError WriteDF(int offset, int length, ByteBuffer writeBuffer) {

        Calendar startTime = Calendar.getInstance();
        // largest multiple of the MTU within 512 bytes, less 16 bytes
        int chunkSize = BTService.BT_MTU * (512 / BTService.BT_MTU) - 16;
        int totalLength = length;

        int retries = 0;
        int bufferOffset = 0;

        while (length > 0 && retries < 5) {
            if(chunkSize > length)
                chunkSize = length;

            Calendar currentTime = Calendar.getInstance();
            long elapsedTime = currentTime.getTimeInMillis() - startTime.getTimeInMillis();
            long elapsedSeconds = elapsedTime/1000;
            // Fraction done: 2500 of 10000 bytes still to send gives 0.75, which is logged as 75%
            // and passed to the busy screen as 0.75.
            float percentage = (1 - (float)length/totalLength) % 100;
            // Elapsed time is split into hours, minutes, seconds and milliseconds: 3725500 ms
            // prints 01:02:05.500.
            Log.i(TAG, String.format(Locale.ENGLISH, "\tWriting dataflash address: 0x%08X, %f%%, %02d:%02d:%02d.%03d",offset,percentage*100,(int)elapsedSeconds / 3600,((int)(elapsedSeconds / 60)) % 60,(int)elapsedSeconds % 60, elapsedTime % 1000));
            BusyScreen.update("Sending uGI1 Firmware File v"+String.format(Locale.ENGLISH,"%.02f",(double)fwHeader.version/100), 60, percentage);

            ByteBuffer chunkBuffer = MBP_STRUCTS.subByteBufferOf(writeBuffer, bufferOffset, chunkSize);
            chunkBuffer.order(ByteOrder.LITTLE_ENDIAN);

            if (!mBTService.isConnected()) {
                BusyScreen.update("uGI1 disconnected, attempting to reconnect...",12);
                SystemClock.sleep(10000);
                Log.w(TAG, "Disconnected during WriteDF, reconnecting...");
                mBTService.connect(mBTService.getAddress(), 1);
                // wait up to a minute for the connection
                short i = 0;
                while (!mBTService.isConnected() && i < 12) {
                    SystemClock.sleep(5000);
                    i++;
                }
                if (mBTService.isConnected()) {
                    Log.i(TAG, "Managed to reconnect, resuming transfer....");
                    retries=0;
                    continue;
                }
                else {
                    mBTService.connectTrials = -1;
                    Log.i(TAG, "Failed to reconnect, returning....");
                    return MbpError.Disconnected;
                }
            }

            // As in WriteEeprom, a missing 20 s response or a zero ack counts as a retry, and the
            // same chunk is sent again.
            if (SendWriteDF(offset, chunkBuffer) != MbpError.Success && retries >= 4 || MessageWait(MBP_STRUCTS.MBP_WRITEDF_RESP, 20000) != MbpError.Success || ack == 0) {
                retries++;
            }
            else
            {
                // offset is the device address and bufferOffset the index into writeBuffer. Both
                // advance only after an acknowledged chunk.
                offset += chunkSize;
                length-= chunkSize;
                bufferOffset += chunkSize;
            }
        }

        if (retries >= 5)
            return MbpError.Timeout;

        return MbpError.Success;
    }

    /**
     * Must run before UGI1_FIRMWARE_CURRENT or an upload, since fwHeader and fwBuffer are set only
     * here; fwHeader is static, so the last instance to load it sets it for all.
     */
    void loadFwHeader(AssetManager assetManager)
    {
        fwBuffer = OpenFwFile(assetManager, "ugi1.bin");
        fwHeader = new MBP_STRUCTS.T_FIRMWARE_HEADER(fwBuffer);
    }

    /**
     * Versions are in hundredths, as the upload log formats them: a bundled 105 ("1.05") against a
     * device 103 returns true. Returns false when no header has been loaded.
     */
    boolean Ugi1NeedsUpdate()
    {
        return (fwHeader != null && fwHeader.version > mUgiStatus.appVersion);
    }

    /**
     * Queues the full upload: ping, test mode, image checks, erase, write and a reboot request.
     * The ping result is ignored, but test mode must succeed. Every failed check broadcasts
     * ACTION_MBP_ERROR with its message and ends the task before anything is erased.
     */
    void Ugi1UpdateFirmware()
    {
        TimerTask updateTask = new TimerTask() {
            @Override
            public void run() {

                SendWaitGeneric(MBP_STRUCTS.MBP_PING);
                if (!SetTestMode())
                    return;
                SystemClock.sleep(500);

                int length = fwBuffer.limit();

                // The image must at least hold a full header.
                if (MBP_STRUCTS.unsigned(length) < MBP_STRUCTS.T_FIRMWARE_HEADER.size) {
                    String errortext = "Bad firmware image!";
                    Log.e(TAG, errortext);
                    MBP_STRUCTS.SendBroadcast(mBTService.getApplicationContext(), MBP_STRUCTS.ACTION_MBP_ERROR, errortext);
                    return;
                }

                if (MBP_STRUCTS.unsigned(fwHeader.signature) != MBP_STRUCTS.unsigned(MBP_STRUCTS.UGI1_FIRMWARE_SIGNATURE_KEY)) {
                    String errortext = "Bad signature in firmware image!";
                    Log.e(TAG, errortext);
                    MBP_STRUCTS.SendBroadcast(mBTService.getApplicationContext(), MBP_STRUCTS.ACTION_MBP_ERROR, errortext);
                    return;
                }

                // the header checksum covers the first 508 bytes of the 512 byte header
                fwBuffer.position(0);
                // Sums unsigned byte values, so bytes 0xFF and 0x01 add 256; the total is compared
                // unsigned with headerChecksum.
                int checksum = 0;
                for (int i = 0; i < 508; i++)
                    checksum += fwBuffer.get(i) & 0xFF;
                if (MBP_STRUCTS.unsigned(checksum) != MBP_STRUCTS.unsigned(fwHeader.headerChecksum)) {
                    String errortext = "Bad header checksum in firmware image!";
                    Log.e(TAG, errortext);
                    MBP_STRUCTS.SendBroadcast(mBTService.getApplicationContext(), MBP_STRUCTS.ACTION_MBP_ERROR, errortext);
                    return;
                }

                // The file must be exactly the header plus the length the header states: a
                // 512-byte header declaring 100000 needs a 100512-byte file.
                if (MBP_STRUCTS.unsigned(length) != MBP_STRUCTS.unsigned(fwHeader.length + MBP_STRUCTS.T_FIRMWARE_HEADER.size)) {
                    String errortext = "Incorrect firmware image size!";
                    Log.e(TAG, errortext);
                    MBP_STRUCTS.SendBroadcast(mBTService.getApplicationContext(), MBP_STRUCTS.ACTION_MBP_ERROR, errortext);
                    return;
                }

                if (MBP_STRUCTS.unsigned(fwHeader.length) > MBP_STRUCTS.unsigned(MBP_STRUCTS.UGI1_FIRMWARE_APP_MAXSIZE)) {
                    String errortext = "Firmware image too large to fit!";
                    Log.e(TAG, errortext);
                    MBP_STRUCTS.SendBroadcast(mBTService.getApplicationContext(), MBP_STRUCTS.ACTION_MBP_ERROR, errortext);
                    return;
                }

                // Sums the body as little-endian 32-bit words kept to 32 bits, so 0xFFFFFFFF plus
                // 2 gives 1; absolute reads leave the position of fwBuffer out of it.
                long checksumL = 0;
                for (int i = MBP_STRUCTS.T_FIRMWARE_HEADER.size; i < MBP_STRUCTS.T_FIRMWARE_HEADER.size + fwHeader.length; i = i + 4) {
                    checksumL += fwBuffer.getInt(i) & 0xFFFFFFFFL;
                    checksumL = checksumL&0xFFFFFFFFL;
                }
                if (MBP_STRUCTS.unsigned(fwHeader.checksum) != checksumL) {
                    String errortext = "Checksum error in firmware image!";
                    Log.e(TAG, errortext);
                    MBP_STRUCTS.SendBroadcast(mBTService.getApplicationContext(), MBP_STRUCTS.ACTION_MBP_ERROR, "Checksum error in firmware image");
                    return;
                }

            int eraseOffset;
            // With bootVersion 104 or later and storageTotal 0x200000, the erase starts at
            // 0x1A0000; older boot versions use offset 0.
            if (mUgiStatus.bootVersion < 104)
                eraseOffset = 0;
            else
                eraseOffset = mUgiStatus.storageTotal - 0x60000; // image goes into the last 0x60000 bytes of storage

            String logM = "New firmware version= %s, checksum= 0x%08X, offset = %d";
            Log.i(TAG, String.format(Locale.ENGLISH, logM, String.format(Locale.ENGLISH,"%.02f",(double)fwHeader.version/100), fwHeader.checksum, MBP_STRUCTS.unsigned(eraseOffset)));
            BusyScreen.update("Sending uGI1 Firmware File v"+String.format(Locale.ENGLISH,"%.02f",(double)fwHeader.version/100), 60, (float) 0);

            int retries = 0;
            do {
                // The erase covers the 0x8000 bytes before the image plus the whole file, header
                // included, because WriteDF later writes the file at eraseOffset + 0x8000.
                int eraseLength = (int)(MBP_STRUCTS.unsigned(0x8000) + MBP_STRUCTS.unsigned(length));
                MbpError result = SendEraseDF((int)MBP_STRUCTS.unsigned(eraseOffset), eraseLength, 2 );

                if (result != MbpError.Success) {
                    // nothing to do, failure logged...
                } else {
                    if (MessageWait(MBP_STRUCTS.MBP_ERASEDF_RESP, 20000) == MbpError.Success)
                        break;
                }

                Log.e(TAG, "Unable to erase the data flash for firmware");
                // At most five erase attempts; the fifth failure reports the error and ends the
                // task.
                if (retries == 4) {
                    Log.e(TAG, "No more retries, returning..");
                    MBP_STRUCTS.SendBroadcast(mBTService.getApplicationContext(), MBP_STRUCTS.ACTION_MBP_ERROR, "Unable to erase the flash for firmware");
                    return;
                }
                retries++;

            } while (retries < 5);

            // Set before writing; the write failure and reboot failure paths clear it again.
            updatingFw = true;
            Calendar startTime = Calendar.getInstance();
            // The whole of fwBuffer, header included, is written from eraseOffset + 0x8000.
            if (WriteDF(0x8000+eraseOffset, length, fwBuffer) != MbpError.Success) {
                Calendar currentTime = Calendar.getInstance();
                long elapsedTime = currentTime.getTimeInMillis() - startTime.getTimeInMillis();
                long elapsedSeconds = elapsedTime / 1000;
                Log.e(TAG, String.format(Locale.ENGLISH, "FW Write flash failed after %02d:%02d:%02d",elapsedSeconds / 3600,(elapsedSeconds / 60) % 60,elapsedSeconds % 60));
                MBP_STRUCTS.SendBroadcast(mBTService.getApplicationContext(), MBP_STRUCTS.ACTION_MBP_ERROR, "FW Write flash failed!");
                updatingFw = false;
                return;
            }

            // ACTION_MBP_FW_WRITE goes out before the reboot request; after a successful request
            // updatingFw stays set, so the reboot handler can apply its unpair rule.
            MBP_STRUCTS.SendBroadcast(mBTService.getApplicationContext(), MBP_STRUCTS.ACTION_MBP_FW_WRITE);
            // reboot
            if (SendWaitGeneric(MBP_STRUCTS.MBP_REBOOT)) {
                MBP_STRUCTS.SendBroadcast(mBTService.getApplicationContext(), MBP_STRUCTS.ACTION_MBP_ERROR, "Unable to reboot the uGI1");
                updatingFw = false;
            }
        }
        };

        mMbpQueue.schedule(updateTask, 0);
    }
}
