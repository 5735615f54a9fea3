/*
 * Wraps a fixed byte array in a little-endian ByteBuffer. Each read or write advances one shared
 * position, getLength reports that position, and reset returns it to the start so the buffer can
 * be reused.
 */
package telvezo.usb;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * A cursor over a buffer that the native library fills with descriptors (or that is filled here
 * and handed to it). Values are little-endian; bytes, shorts and markers are read unsigned.
 */
final class DescriptorReader {
	private final ByteBuffer buffer;

	DescriptorReader(int capacity) {
		// Little-endian, matching the byte order of USB descriptors.
		buffer = ByteBuffer.wrap(new byte[capacity]).order(ByteOrder.LITTLE_ENDIAN);
	}

	byte[] getBuffer() {
		return buffer.array();
	}

	int getLength() {
		// Returns the position, meaning the bytes read or written since the last reset, not the
		// capacity.
		return buffer.position();
	}

	void reset() {
		buffer.clear();
	}

	boolean readBoolean() {
		return buffer.get() != 0;
	}

	int readByte() {
		// Masks to 0..255; readShort likewise gives 0..65535, and readUnsignedInt gives
		// 0..4294967295.
		return buffer.get() & 0xFF;
	}

	int readShort() {
		return buffer.getShort() & 0xFFFF;
	}

	int readInt() {
		return buffer.getInt();
	}

	long readUnsignedInt() {
		return buffer.getInt() & 0xFFFFFFFFL;
	}

	long readLong() {
		return buffer.getLong();
	}

	int readMarker() {
		return readByte();
	}

	void readBytes(byte[] dst) {
		// Fills dst completely, or throws BufferUnderflowException and leaves the position
		// unchanged.
		buffer.get(dst);
	}

	void read(byte[] dst) {
		readBytes(dst);
	}

	void writeBoolean(boolean value) {
		buffer.put((byte) (value ? 1 : 0));
	}

	void writeInt(int value) {
		buffer.putInt(value);
	}
}
