/*
 * Turns commands into byte arrays for sending and reads big-endian fields back out of received
 * ones. encodePacket is the general builder that encodeCommand and encodeCommandWithArg fill in.
 * buildCommand makes the same header with a zero length and no argument byte. The read methods all
 * take an offset into a whole packet.
 */
package alranix.ufo.sdk.util;

import java.nio.charset.Charset;

/**
 * Builds and reads the camera's packets. A control packet is 0x7E, a 16-bit command, a length
 * byte and that many payload bytes; in a request the first payload byte is the argument. Numbers
 * are big-endian.
 */
public final class PacketCodec {
	private static final Charset UTF8 = Charset.forName("UTF-8");

	private PacketCodec() {
	}

	/** 0x7E, command, length, then arg and data as the payload */
	public static byte[] encodePacket(short command, byte arg, byte[] data) {
		// A null data array is treated as an empty payload.
		int dataLen = data != null ? data.length : 0;
		byte[] packet = new byte[5 + dataLen];
		packet[0] = 0x7E;
		packet[1] = (byte) (command >> 8);
		packet[2] = (byte) command;
		// The length counts the argument byte too, so data must be at most 254 bytes to fit; e.g.
		// 3 data bytes give length 4 and an 8-byte packet.
		packet[3] = (byte) (1 + dataLen);
		packet[4] = arg;
		if (dataLen > 0) {
			System.arraycopy(data, 0, packet, 5, dataLen);
		}
		return packet;
	}

	public static byte[] encodeCommand(short command, int arg) {
		return encodePacket(command, (byte) arg, null);
	}

	public static byte[] encodeCommandWithArg(short command, int arg, int value) {
		return encodePacket(command, (byte) arg, new byte[] { (byte) value });
	}

	/** A packet with no payload, such as the LAN search query */
	public static byte[] buildCommand(short command) {
		return new byte[] { 0x7E, (byte) (command >> 8), (byte) command, 0 };
	}

	/** Two length-prefixed strings: user and password, or SSID and password */
	public static byte[] packCredentials(String first, String second) {
		// Each length is one byte, so each string must encode to at most 255 UTF-8 bytes; e.g.
		// "ab" and "xyz" pack to 2,a,b,3,x,y,z.
		byte[] a = first.getBytes(UTF8);
		byte[] b = second.getBytes(UTF8);
		byte[] out = new byte[2 + a.length + b.length];
		out[0] = (byte) a.length;
		System.arraycopy(a, 0, out, 1, a.length);
		out[1 + a.length] = (byte) b.length;
		System.arraycopy(b, 0, out, 2 + a.length, b.length);
		return out;
	}

	public static byte[] encodeLogin(String username, String password) {
		return packCredentials(username, password);
	}

	public static byte[] encodeHeartbeat() {
		return new byte[0];
	}

	public static byte[] encodeLength(int length) {
		return new byte[] { (byte) (length >> 8), (byte) length };
	}

	public static int decodeLength(byte[] data, int offset) {
		return readUnsignedShort(data, offset);
	}

	/** Signed 16-bit value, so commands with the high bit set come out negative */
	public static int readShort(byte[] data, int offset) {
		return (short) readUnsignedShort(data, offset);
	}

	public static int readUnsignedShort(byte[] data, int offset) {
		// Masking with 0xFF stops sign extension, so bytes 0x80 0x01 read as 32769 here and as
		// -32767 through readShort.
		return ((data[offset] & 0xFF) << 8) | (data[offset + 1] & 0xFF);
	}

	public static int readInt(byte[] data, int offset) {
		return (readUnsignedShort(data, offset) << 16) | readUnsignedShort(data, offset + 2);
	}

	public static String bytesToIp(byte[] data, int offset) {
		return (data[offset] & 0xFF) + "." + (data[offset + 1] & 0xFF) + "." + (data[offset + 2] & 0xFF) + "."
				+ (data[offset + 3] & 0xFF);
	}
}
