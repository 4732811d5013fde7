/*
 * append is the single entry point. It adds a received chunk to a growing buffer, parses as many
 * complete packets as the buffer holds, and keeps the unparsed tail for the next call. Each packet
 * reaches the Listener synchronously, on the caller's thread. Video frames also trigger
 * onStreamInfo and flushDecoder when their codec or profile changes.
 */
package alranix.ufo.sdk.util;

/**
 * Splits the bytes a connection receives into packets, whatever the chunk boundaries. A control
 * packet (0x7E, command, length, payload) goes on whole as stream 100. A media frame is 0x24, the
 * stream id, codec, profile and a 16-bit length, then the data, which goes on alone.
 */
public final class SocketClient {
	public static interface Listener {
		void onStreamData(int streamId, byte[] bytes, int length);

		void onStreamInfo(int codec, int profile);

		void flushDecoder();
	}

	private final Listener listener;
	/**
	 * Grows to fit any packet and never shrinks; size counts the valid bytes at its start.
	 */
	private byte[] buffer = new byte[16 * 1024];
	private int size;
	private int codec = -1;
	private int profile = -1;

	public SocketClient(Listener listener) {
		this.listener = listener;
	}

	/** Drops buffered bytes and the stream info, for a new connection */
	public void reset() {
		size = 0;
		clear();
	}

	/** Forgets the stream info, so the next video frame reports it again */
	public void clear() {
		codec = -1;
		profile = -1;
	}

	public void append(byte[] bytes, int length) {
		if (size + length > buffer.length) {
			// Doubling keeps the copies rare, and size + length covers a chunk larger than twice
			// the buffer.
			byte[] grown = new byte[Math.max(buffer.length * 2, size + length)];
			System.arraycopy(buffer, 0, grown, 0, size);
			buffer = grown;
		}
		System.arraycopy(bytes, 0, buffer, size, length);
		size += length;

		int offset = 0;
		while (offset < size) {
			int used = parse(offset);
			if (used == 0) {
				break;
			}
			offset += used;
		}
		// Moves the incomplete tail to the front; e.g. 10 bytes parsed out of 14 leaves the last 4
		// at index 0.
		System.arraycopy(buffer, offset, buffer, 0, size - offset);
		size -= offset;
	}

	/** Returns the bytes taken from offset, or 0 while the packet there is incomplete */
	private int parse(int offset) {
		int available = size - offset;
		if (buffer[offset] == 0x7E) {
			if (available < 4) {
				return 0;
			}
			// The length byte counts the payload only, so the 4 header bytes are added; length 5
			// takes 9 bytes.
			int total = 4 + (buffer[offset + 3] & 0xFF);
			if (available < total) {
				return 0;
			}
			byte[] packet = new byte[total];
			System.arraycopy(buffer, offset, packet, 0, total);
			listener.onStreamData(100, packet, total);
			return total;
		}
		if (buffer[offset] == 0x24) {
			if (available < 6) {
				return 0;
			}
			int length = PacketCodec.readUnsignedShort(buffer, offset + 4);
			if (available < 6 + length) {
				return 0;
			}
			int streamId = buffer[offset + 1] & 0xFF;
			if (streamId == 96 || streamId == 101) {
				// The listener hears of a codec or profile change before it gets the frame that
				// carries it.
				updateStreamInfo(buffer[offset + 2], buffer[offset + 3]);
			}
			byte[] data = new byte[length];
			System.arraycopy(buffer, offset + 6, data, 0, length);
			listener.onStreamData(streamId, data, length);
			return 6 + length;
		}
		// not the start of a packet: skip the byte
		return 1;
	}

	private void updateStreamInfo(int newCodec, int newProfile) {
		if (newCodec != codec || newProfile != profile) {
			codec = newCodec;
			profile = newProfile;
			listener.onStreamInfo(codec, profile);
			// a valid profile has just started a decoder, which takes the stream from here
			if (profile >= 1 && profile <= ResolutionTable.SIZES.length) {
				listener.flushDecoder();
			}
		}
	}
}
