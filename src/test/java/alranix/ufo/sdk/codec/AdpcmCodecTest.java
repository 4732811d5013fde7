/*
 * Checks that AdpcmCodec.decode turns each input byte into two 16-bit little-endian samples, low
 * nibble first, with every call starting from a zero predictor and step index.
 */
package alranix.ufo.sdk.codec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Arrays;

public class AdpcmCodecTest {
    @Test
    public void decodesImaNibblesLowFirstToLittleEndianPcm() {
        byte[] out = new byte[8];
        AdpcmCodec.decode(new byte[] { 0x07, 0x0F }, 2, out);
        // step 7: 7 -> 0+7+3+1 = 11, index 8 (step 16); 0 -> +2 = 13, index 7 (step 14);
        // F -> -(1+14+7+3) = -12, index 15 (step 31); 0 -> +3 = -9
        assertArrayEquals(new byte[] { 11, 0, 13, 0, -12, -1, -9, -1 }, out);

        // each chunk starts afresh: 0 -> 0 (index stays 0), then 7 -> 11
        AdpcmCodec.decode(new byte[] { 0x70 }, 1, out);
        assertArrayEquals(new byte[] { 0, 0, 11, 0 }, Arrays.copyOf(out, 4));

        byte[] rising = new byte[40];
        Arrays.fill(rising, (byte) 0x77);
        byte[] pcm = new byte[160];
        // 40 bytes give 80 samples, filling all 160 output bytes; repeated 7 nibbles keep raising
        // the sample until it clamps at 32767.
        AdpcmCodec.decode(rising, 40, pcm);
        assertEquals(32767, (pcm[158] & 0xFF) | (pcm[159] << 8)); // held at the top
    }
}
