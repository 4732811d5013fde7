/*
 * Decodes a whole chunk in one pass: every nibble adds a step-scaled difference to the running
 * predictor and moves the step index, so each sample depends on all earlier samples in the chunk.
 */
package alranix.ufo.sdk.codec;

/**
 * IMA ADPCM to 16-bit little-endian PCM. Each chunk starts from a zero predictor and step index,
 * and each input byte holds two samples, low nibble first, so the output is four times the input.
 */
public final class AdpcmCodec {
	private static final int[] INDEX_TABLE = { -1, -1, -1, -1, 2, 4, 6, 8, -1, -1, -1, -1, 2, 4, 6, 8 };

	private static final int[] STEP_TABLE = { 7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 19, 21, 23, 25, 28, 31, 34, 37,
			41, 45, 50, 55, 60, 66, 73, 80, 88, 97, 107, 118, 130, 143, 157, 173, 190, 209, 230, 253, 279, 307, 337,
			371, 408, 449, 494, 544, 598, 658, 724, 796, 876, 963, 1060, 1166, 1282, 1411, 1552, 1707, 1878, 2066,
			2272, 2499, 2749, 3024, 3327, 3660, 4026, 4428, 4871, 5358, 5894, 6484, 7132, 7845, 8630, 9493, 10442,
			11487, 12635, 13899, 15289, 16818, 18500, 20350, 22385, 24623, 27086, 29794, 32767 };

	private AdpcmCodec() {
	}

	/**
	 * output must hold at least 4 * length bytes; length counts input bytes, not samples.
	 */
	public static void decode(byte[] input, int length, byte[] output) {
		int predictor = 0;
		int index = 0;
		int out = 0;
		for (int i = 0; i < length * 2; i++) {
			int nibble = (i & 1) == 0 ? input[i >> 1] & 0x0F : (input[i >> 1] >> 4) & 0x0F;
			int step = STEP_TABLE[index];
			// diff is step/8, plus step, step/2 and step/4 for bits 4, 2 and 1; e.g. step 16 and
			// nibble 5 give 2 + 16 + 4 = 22.
			int diff = step >> 3;
			if ((nibble & 4) != 0) {
				diff += step;
			}
			if ((nibble & 2) != 0) {
				diff += step >> 1;
			}
			if ((nibble & 1) != 0) {
				diff += step >> 2;
			}
			predictor += (nibble & 8) != 0 ? -diff : diff;
			predictor = Math.max(-32768, Math.min(32767, predictor));
			index = Math.max(0, Math.min(88, index + INDEX_TABLE[nibble]));
			output[out++] = (byte) predictor;
			output[out++] = (byte) (predictor >> 8);
		}
	}
}
