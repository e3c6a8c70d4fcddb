/*
 * Feeds hand-built reply frames from UgiUnit.frame through Mbp.RxProcess and reads the decoded
 * fields back from mUgiStatus. Replies may arrive in pieces, and a bad checksum must leave the
 * state untouched. Status replies from app version 101 and 102 differ in length. The fault history
 * comparison and the fault bit texts of UgiStatus are checked alongside.
 */
package com.draverel.ugi1config;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * The rules the unit's replies pass through: MBP framing, escaping and FCS16 in RxProcess, the
 * status reply's layouts, and the fault texts.
 */
@RunWith(RobolectricTestRunner.class)
public class MbpRulesTest {
    private Mbp mbp;

    @Before
    public void setUp() {
        // The firmware header from the app's assets and an empty parameter block are in place
        // before any reply is parsed.
        mbp = new Mbp(null);
        mbp.loadFwHeader(RuntimeEnvironment.getApplication().getAssets());
        mbp.mUgiStatus.paramData = new MBP_STRUCTS.T_PARAM_PARAMETERS();
    }

    private static ByteBuffer payload() {
        // A 64-byte little-endian buffer whose first byte is 1, ahead of the reply's fields.
        return ByteBuffer.allocate(64).order(ByteOrder.LITTLE_ENDIAN).put((byte) 1);
    }

    private Mbp.MbpError receive(byte[] bytes) {
        return mbp.RxProcess(new ByteArrayInputStream(bytes));
    }

    @Test
    public void framesAreUnescapedReassembledAndCrcChecked() {
        // The value's bytes include 0x7E and 0x7D, which the escaping has to carry through to the
        // decoded time.
        byte[] rtcReply = UgiUnit.frame((byte) 0x16, payload().putInt(0x7E7D1234));
        int split = rtcReply.length / 2;
        assertEquals(Mbp.MbpError.Success, receive(Arrays.copyOfRange(rtcReply, 0, split)));
        // The first half parses without error yet sets nothing, so RxProcess must keep the partial
        // frame until the second call completes it.
        assertEquals(0, mbp.mUgiStatus.rtcTime);
        assertEquals(Mbp.MbpError.Success, receive(Arrays.copyOfRange(rtcReply, split, rtcReply.length)));
        assertEquals(0x7E7D1234, mbp.mUgiStatus.rtcTime);

        byte[] damaged = UgiUnit.frame((byte) 0x16, payload().putInt(5));
        damaged[5] ^= 0x01;
        // Flipping one bit of byte 5 breaks the FCS16, and the earlier time must survive the
        // rejected frame.
        assertEquals(Mbp.MbpError.CrcError, receive(damaged));
        assertEquals(0x7E7D1234, mbp.mUgiStatus.rtcTime);
    }

    private ByteBuffer status(int appVersion) {
        return payload().putInt(appVersion).putInt(104).putInt(123456).put((byte) 1).putInt(100).putInt(0x100000)
                .put((byte) 2).put((byte) 1).putInt(3600);
    }

    @Test
    public void statusReplyCarriesTheLinkFieldsFromVersion102() {
        // Version 102 appends a six-byte address, a sync byte and a 16-bit PPS count after the run
        // time of 3600 s.
        ByteBuffer current = status(102).put(new byte[]{1, 2, 3, 4, 5, 6}).put((byte) 1).putShort((short) 42);
        receive(UgiUnit.frame((byte) 0x00, current));
        assertArrayEquals(new byte[]{1, 2, 3, 4, 5, 6}, mbp.mUgiStatus.bt_addr);
        assertEquals(42, mbp.mUgiStatus.ppsCount);
        assertEquals(3600, mbp.mUgiStatus.runTimeSeconds);

        receive(UgiUnit.frame((byte) 0x00, status(101)));
        assertEquals(101, mbp.mUgiStatus.appVersion);
        // A version 101 reply is shorter, and the link fields go back to eight zero bytes, false
        // and 0 rather than keeping the earlier values.
        assertArrayEquals(new byte[8], mbp.mUgiStatus.bt_addr);
        assertFalse(mbp.mUgiStatus.acSync);
        assertEquals(0, mbp.mUgiStatus.ppsCount);
    }

    @Test
    public void faultHistoriesCountTheirDifferences() {
        MBP_STRUCTS.T_FAULT_HISTORY read = new MBP_STRUCTS.T_FAULT_HISTORY();
        MBP_STRUCTS.T_FAULT_HISTORY same = new MBP_STRUCTS.T_FAULT_HISTORY();
        assertEquals(0, read.compareTo(same));
        same.time[3] = 1700000000;
        assertEquals(1, read.compareTo(same));
        same.faultCode[3] = 0x10;
        // Each differing field counts, even two in the same entry: time and fault code both at
        // index 3 give 2.
        assertEquals(2, read.compareTo(same));
    }

    @Test
    public void faultTextsListEachSetBit() {
        UgiStatus status = new UgiStatus();
        status.currentFaults = 0x80000401;
        // 0x80000401 sets bits 0, 10 and 31; the texts come in bit order, one per line with none
        // trailing, and a bit without a name shows as Reserved with its mask.
        assertEquals("Configuration Invalid\nMaximum corView Message Limit Reached\nReserved: 0x80000000",
                status.getUgiFaultsString());
        status.smartRelayStatus.faultFlags = 0x3F;
        assertEquals("Configuration Invalid\nOff Current\nNo Communications\nOver Current\nOver Temperature",
                status.getSrlFaultString());
        status.currentFaults = 0;
        status.smartRelayStatus.faultFlags = 0;
        // With no bits set, both strings are empty.
        assertEquals("", status.getUgiFaultsString());
        assertEquals("", status.getSrlFaultString());
    }
}
