package com.draverel.ugi1config;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * One MBP frame, unescaped: protocol type, address, message type, payload, then the two CRC bytes
 * (low byte first). The raw buffer's position is the raw length, since FCS16 covers index 0 up to
 * the position.
 */
final class T_MBP_PACKET {
    private static final int HEADER_SIZE = 3;

    private final ByteBuffer raw;

    T_MBP_PACKET(int size) {
        raw = ByteBuffer.allocate(size);
        raw.order(ByteOrder.LITTLE_ENDIAN);
    }

    // Empties the frame, keeping the three header places for the setters below.
    void reset() {
        resetRaw();
        raw.put(new byte[HEADER_SIZE]);
    }

    // Empties the frame for raw bytes, as they come off the link.
    void resetRaw() {
        raw.clear();
    }

    int getRawLength() {
        return raw.position();
    }

    ByteBuffer getRawBuffer() {
        return raw;
    }

    byte getProtocolType() {
        return raw.get(0);
    }

    byte getAddress() {
        return raw.get(1);
    }

    byte getMessageType() {
        return raw.get(2);
    }

    void setProtocolType(byte protocolType) {
        raw.put(0, protocolType);
    }

    void setAddress(byte address) {
        raw.put(1, address);
    }

    void setMessageType(byte messageType) {
        raw.put(2, messageType);
    }

    // The payload is what was put into it: its bytes from 0 up to its position.
    void setPayload(ByteBuffer payload) {
        raw.put(payload.array(), 0, payload.position());
    }

    void appendPayload(byte b) {
        raw.put(b);
    }

    void removeCrc() {
        raw.position(raw.position() - 2);
    }

    // A copy of the bytes after the header, positioned at its end; the caller flips it.
    ByteBuffer getPayload() {
        ByteBuffer payload = ByteBuffer.allocate(raw.position() - HEADER_SIZE);
        payload.put(raw.array(), HEADER_SIZE, raw.position() - HEADER_SIZE);
        return payload;
    }
}
