/*
 * Holds constant tables only. SIZES[p - 1] is the width and height for profile p, so valid
 * profiles run from 1 to 4, the range SocketClient checks before flushing the decoder.
 */
package alranix.ufo.sdk.util;

/**
 * Frame sizes by the stream's 1-based profile number, and the H.264 parameter sets (with start
 * codes) given to the decoder before the stream: Baseline, 1280x720 at level 3.1 and 640x480 at
 * level 3.0.
 */
public final class ResolutionTable {
	public static final int[][] SIZES = { { 1920, 1080 }, { 1280, 720 }, { 640, 480 }, { 320, 240 } };

	public static final byte[] SPS_720 = { 0x00, 0x00, 0x00, 0x01, 0x67, 0x42, (byte) 0xC0, 0x1F, (byte) 0xDA, 0x01,
			0x40, 0x16, (byte) 0xE4 };
	public static final byte[] PPS_720 = { 0x00, 0x00, 0x00, 0x01, 0x68, (byte) 0xCE, 0x3C, (byte) 0x80 };

	public static final byte[] SPS_DEFAULT = { 0x00, 0x00, 0x00, 0x01, 0x67, 0x42, (byte) 0xC0, 0x1E, (byte) 0xDA,
			0x02, (byte) 0x80, (byte) 0xF6, 0x40 };
	/**
	 * Both sizes share one picture parameter set.
	 */
	public static final byte[] PPS_DEFAULT = PPS_720;

	private ResolutionTable() {
	}
}
