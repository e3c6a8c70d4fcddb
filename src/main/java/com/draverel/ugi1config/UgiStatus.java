package com.draverel.ugi1config;

import android.util.Log;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Calendar;

/**
 * Status and configuration of the connected unit, reset by clearData(). prevAppVersion, appValid,
 * acSync, promptUgi1FwUpdates, powerUpSent and powerUpAckReceived are not reset there.
 */
class UgiStatus {
	private static final String TAG = UgiStatus.class.getSimpleName();

	static final int BT_ADDR_SIZE = 6;

	enum LoadConfigDataErrors
	{
		Success,
		ParsingError,
		NoParamXlData,
	}

	// Static info.
	int appVersion = 0;
	int prevAppVersion = 0;
	int appChecksum = 0;
	int bootVersion = 0;
	int serialNumber = 0;
	int storageUsed = 0;
	int storageTotal = 0;
	int hardwareGen = 0;
	byte radioType = 0;
	byte appValid;
	int runTimeSeconds = 0;
	boolean acSync = false;

	// Checkbox for enabling/disabling automatic UGI1 firmware update prompting.
	boolean promptUgi1FwUpdates = true;

	boolean powerUpSent = false;
	boolean powerUpAckReceived = false;

	/**
	 * Both stay null until clearData() or loadConfigData() assigns them. composeConfigData() reads
	 * paramData.
	 */
	MBP_STRUCTS.T_PARAM_PARAMETERS paramData, originalParamData;

	MBP_STRUCTS.T_RADIO_INFO radioInfo = new MBP_STRUCTS.T_RADIO_INFO();
	MBP_STRUCTS.T_GPSDATA_DEF gpsData = new MBP_STRUCTS.T_GPSDATA_DEF();

	// Battery info
	float batVolts = 0;
	float batTemp = 0;
	float vout = 0;

	// Fault history
	MBP_STRUCTS.T_FAULT_HISTORY faultHistory = new MBP_STRUCTS.T_FAULT_HISTORY();

	// Current faults
	int currentFaults = 0;

	// Clock information
	int rtcTime = 0;
	short ppsCount = 0;
	Calendar utcTime = Calendar.getInstance();

	// Last known bluetooth address
	byte bt_addr[] = new byte[BT_ADDR_SIZE];

	//
	// Live values
	//
	boolean liveGpsLocked = false; // GPS status
	boolean liveAcSync = false; // AC sync status
	boolean liveUgi1Faults = false; // UGI1 fault status
	boolean liveSmartRelayFaults = false; // SmartRelay fault status
	int interrupterState = 1; // Interrupter state.
	boolean liveScheduleActive = false; // Schedule active flag
	boolean liveIsAllOkay = false; // "All OK" green status flag
	long lcdAnnunciatorStates = 0; // LCD annunciator states
	byte charData[] = new byte[5]; // Character Map data

	//
	// Live values
	//
	// These don't really have to be kept track of, they are received and put to
	// the green screen when they come in, but they would aide schedule tolerance
	// calculations
	//
	boolean liveOnFirst = false; // Live On-First flag
	boolean liveNoGps = false; // Live No-GPS status flag
	short liveCycleTimeMs = 0; // Ms duration of on cycle
	short liveOffTimeMs = 0; // Ms duration of off cycle
	short liveScheduleSelected = 0; // Currently selected schedule
	short liveMode = 0;
	boolean liveGreenLed = false; // Green LED state
	boolean liveRedLed = false; // Red LED state

	// SmartRelay-II data
	MBP_STRUCTS.T_MBPLIN_SMARTRELAY_STATUS_INFO smartRelayStatus = new MBP_STRUCTS.T_MBPLIN_SMARTRELAY_STATUS_INFO();
	MBP_STRUCTS.T_MBPLIN_RLY2PARAMETERS smartRelayParams = new MBP_STRUCTS.T_MBPLIN_RLY2PARAMETERS();


	/**
	 * Layout is a 12-byte header (magic, version 0, serial) followed by the parameter block. This
	 * is the same layout loadConfigData() expects, so the total length is 12 +
	 * T_PARAM_PARAMETERS.size. If the parameter buffer is longer than that size, put() throws
	 * BufferOverflowException.
	 */
	byte[] composeConfigData() {
		// Header (magic, version, serial) plus parameter data, little endian
		ByteBuffer byteBuffer = ByteBuffer.allocate(3*4 + MBP_STRUCTS.T_PARAM_PARAMETERS.size);
		byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
		byteBuffer.putInt(Configurations.MAGIC_KEY_FOR_FILES);		// Magic Number
		byteBuffer.putInt(Configurations.VERSION_KEY_FOR_FILES);		// Version
		byteBuffer.putInt(serialNumber);

		byteBuffer.put(Mbp.paramDataToBuffer(paramData).array());

		return byteBuffer.array();
	}


	/**
	 * Returns Success only when the magic matches, the version is not above 0, exactly one
	 * parameter block follows the header, and its CRC verifies. On a magic or version mismatch
	 * paramData is left unchanged; every other failure replaces it with a default instance. A null
	 * or short array throws a RuntimeException, which is caught below.
	 */
	LoadConfigDataErrors loadConfigData(byte[] data) {
			try {
			final ByteBuffer byteBuffer = ByteBuffer.wrap(data);
			byteBuffer.order(ByteOrder.LITTLE_ENDIAN);

			// Parse the data
			int magicKey = byteBuffer.asIntBuffer().get();
			((Buffer) byteBuffer).position(byteBuffer.position() + 4);

			// asIntBuffer() is a view starting at the current position and does not advance
			// byteBuffer, so each read is followed by a manual 4-byte skip.
			int version = byteBuffer.asIntBuffer().get();
			((Buffer) byteBuffer).position(byteBuffer.position() + 4);

			int serial = byteBuffer.asIntBuffer().get();
			((Buffer) byteBuffer).position(byteBuffer.position() + 4);
			Log.d(TAG, "Serial of config data = " + serial);

			// Check magic key, version, and size
			if (magicKey != Configurations.MAGIC_KEY_FOR_FILES) {
				Log.i(TAG, "Magic key mismatch! " + magicKey + " != expected " + Configurations.MAGIC_KEY_FOR_FILES);
				return LoadConfigDataErrors.ParsingError;
			}
			// Negative versions are accepted; only values above 0 are rejected.
			if (version > Configurations.VERSION_KEY_FOR_FILES) {
				Log.i(TAG, "Version mismatch! " + version + " > expected " + Configurations.VERSION_KEY_FOR_FILES);
				return LoadConfigDataErrors.ParsingError;
			}
			// Trailing or missing bytes both fail here, because the remaining length must equal
			// the block size exactly.
			if (byteBuffer.capacity() - byteBuffer.position() != MBP_STRUCTS.T_PARAM_PARAMETERS.size) {
				paramData = new MBP_STRUCTS.T_PARAM_PARAMETERS();
				return LoadConfigDataErrors.ParsingError;
			}

			// Load parameter data
			ByteBuffer paramBuffer = MBP_STRUCTS.subByteBufferOf(byteBuffer, byteBuffer.position(), MBP_STRUCTS.T_PARAM_PARAMETERS.size);
			((Buffer) byteBuffer).position(byteBuffer.position() + MBP_STRUCTS.T_PARAM_PARAMETERS.size);
			// Check CRC
			((Buffer) paramBuffer).position(paramBuffer.capacity());
			// The slice is positioned at its end before verification.
			if (!FCS16.fcs16_Verify(paramBuffer)) {
				Log.d(TAG, "CRC error in parameter data");
				paramData = new MBP_STRUCTS.T_PARAM_PARAMETERS();
				return LoadConfigDataErrors.ParsingError;
			}

			paramData = Mbp.BufferToParamData(paramBuffer);
			// Every schedule except modes 4 and 5 is restarted from now, with the zone's offset now,
			// daylight time included only while it is in effect. For example, -18000 s in standard
			// time is stored as -300 minutes, and -14400 s in daylight time as -240.
			final int startTime = (int)(Calendar.getInstance().getTimeInMillis()/1000);
			final int utcOffset = Calendar.getInstance().getTimeZone().getOffset(startTime * 1000L) / 1000;
			// Assumes paramData.schedules holds at least 10 entries.
			for (int x = 0; x < MBP_STRUCTS.PARAM_SCHEDULE_COUNT; ++x) {
				if (paramData.schedules[x].mode == MBP_STRUCTS.PARAM_SCHEDULE_MODE_DAILYREPEAT || paramData.schedules[x].mode == MBP_STRUCTS.PARAM_SCHEDULE_MODE_NORMAL) { continue; }
				paramData.schedules[x].startTimeUnix = startTime;
				paramData.schedules[x].utcLocalOffsetMins = (short) (utcOffset/60);
			}

			} catch (RuntimeException e) {
				e.printStackTrace();
				paramData = new MBP_STRUCTS.T_PARAM_PARAMETERS();
				return LoadConfigDataErrors.ParsingError;
			}

			return LoadConfigDataErrors.Success;
		}

	/**
	 * Slots whose time is zero or negative count as empty; only the first 64 are checked.
	 */
	int getFaultCount() {
		int faultCount = 0;
		for (int x = 0; x < 64; ++x) {
			if (faultHistory.time[x] > 0) {
				++faultCount;
			}
		}
		return faultCount;
	}

	/**
	 * Each of bits 0x01 to 0x10 adds one newline-separated line, with no trailing newline. Other
	 * bits are ignored. Returns an empty string when none of these bits are set.
	 */
	String getSrlFaultString() {
		StringBuilder sb = new StringBuilder();

		if ((smartRelayStatus.faultFlags & MBP_STRUCTS.SMARTRELAY_FAULT_CONFIG_INVALID) != 0) {
			sb.append("Configuration Invalid");
		}
		if ((smartRelayStatus.faultFlags & MBP_STRUCTS.SMARTRELAY_FAULT_OFFCURRENT) != 0) {
			if (sb.length() > 0) {
				sb.append("\n");
			}
			sb.append("Off Current");
		}
		if ((smartRelayStatus.faultFlags & MBP_STRUCTS.SMARTRELAY_FAULT_NOCOMMS) != 0) {
			if (sb.length() > 0) {
				sb.append("\n");
			}
			sb.append("No Communications");
		}
		if ((smartRelayStatus.faultFlags & MBP_STRUCTS.SMARTRELAY_FAULT_OVERCURRENT) != 0) {
			if (sb.length() > 0) {
				sb.append("\n");
			}
			sb.append("Over Current");
		}
		if ((smartRelayStatus.faultFlags & MBP_STRUCTS.SMARTRELAY_FAULT_OVERTEMP) != 0) {
			if (sb.length() > 0) {
				sb.append("\n");
			}
			sb.append("Over Temperature");
		}

		return sb.toString();
	}

	/**
	 * Lines follow the order of MBP_STRUCTS.allFaults. A fault matches if any of its bits overlap
	 * currentFaults.
	 */
	String getUgiFaultsString() {
		StringBuilder sb = new StringBuilder();
		if (currentFaults != 0) {
			for (MBP_STRUCTS.Faults faultType : MBP_STRUCTS.allFaults) {
				if ((faultType.rawValue & currentFaults) != 0) {
					if (sb.length() > 0) {
						sb.append("\n");
					}
					sb.append(faultType.getDescription());
				}
			}
		}

		return sb.toString();
	}

	/**
	 * Structures are replaced with new instances, so code holding the old references keeps the old
	 * data.
	 */
	void clearData() {
		// Static info.
		appVersion = 0;
		appChecksum = 0;
		bootVersion = 0;
		serialNumber = 0;
		storageUsed = 0;
		storageTotal = 0;
		hardwareGen = 0;
		radioType = 0;
		runTimeSeconds = 0;

		paramData = new MBP_STRUCTS.T_PARAM_PARAMETERS();
		originalParamData = new MBP_STRUCTS.T_PARAM_PARAMETERS();
		radioInfo = new MBP_STRUCTS.T_RADIO_INFO();
		gpsData = new MBP_STRUCTS.T_GPSDATA_DEF();

		// Battery info
		batVolts = 0;
		batTemp = 0;
		vout = 0;

		// Fault history
		faultHistory = new MBP_STRUCTS.T_FAULT_HISTORY();

		// Current faults
		currentFaults = 0;

		// Clock information
		rtcTime = 0;
		ppsCount = 0;
		utcTime = Calendar.getInstance();

		// Last known bluetooth address
		bt_addr = new byte[BT_ADDR_SIZE];

		//
		// Live values
		//
		liveGpsLocked = false; // GPS status
		liveAcSync = false; // AC sync status
		liveUgi1Faults = false; // UGI1 fault status
		liveSmartRelayFaults = false; // SmartRelay fault status
		interrupterState = 1; // Interrupter state.
		liveScheduleActive = false; // Schedule active flag
		liveIsAllOkay = false; // "All OK" green status flag
		lcdAnnunciatorStates = 0; // LCD annunciator states
		charData = new byte[5]; // No character map

		//
		// Live values
		//
		// These don't really have to be kept track of, they are received and put to
		// the green screen when they come in, but they would aide schedule tolerance
		// calculations
		//
		liveOnFirst = false; // Live On-First flag
		liveNoGps = false; // Live No-GPS status flag
		liveCycleTimeMs = 0; // Ms duration of on cycle
		liveOffTimeMs = 0; // Ms duration of off cycle
		liveScheduleSelected = 0; // Currently selected schedule
		liveMode = 0;
		liveGreenLed = false; // Green LED state
		liveRedLed = false; // Red LED state

		// SmartRelay-II data
		smartRelayStatus = new MBP_STRUCTS.T_MBPLIN_SMARTRELAY_STATUS_INFO();
		smartRelayParams = new MBP_STRUCTS.T_MBPLIN_RLY2PARAMETERS();

	}
}
