/*
 * Feeds DeviceSearcher.parseReply a hand-built search reply with different declared lengths. A
 * reply of 86 bytes yields the fields up to the port, and a longer one takes its uid from the
 * trailing field. Truncated or inconsistent lengths raise IllegalArgumentException.
 */
package alranix.ufo.sdk.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

import java.nio.ByteBuffer;

public class DeviceSearcherTest {
    /** 7E 8F 16 N 01, uid "CAM", name "Hi", user, password, ip at 16, port 8080 at 45, then uid "HBWY-2" at 47. */
    private static byte[] reply() {
        byte[] r = new byte[100];
        ByteBuffer.wrap(r).put(new byte[] { 0x7E, (byte) 0x8F, 0x16, 0, 1, 3, 'C', 'A', 'M', 2, 'H', 'i', 1, 'u', 1,
                'p', 127, 0, 0, 9 }).putShort(45, (short) 8080).put(47, (byte) 6).position(48).put("HBWY-2".getBytes());
        return r;
    }

    @Test
    public void wellFormedRepliesAreParsed() {
        DeviceSearcher.DeviceInfo info = DeviceSearcher.parseReply(reply(), 86);
        assertEquals("CAM", info.uid);
        assertEquals("Hi", info.name);
        assertEquals("127.0.0.9", info.ip);
        assertEquals(8080, info.port);
        // a reply over 86 bytes ends with the uid that counts
        assertEquals("HBWY-2", DeviceSearcher.parseReply(reply(), 87).uid);
    }

    @Test
    public void malformedRepliesAreRejected() {
        assertThrows(IllegalArgumentException.class, () -> DeviceSearcher.parseReply(reply(), 8));
        // 46 stops one byte into the two-byte port stored at 45 and 46.
        assertThrows(IllegalArgumentException.class, () -> DeviceSearcher.parseReply(reply(), 46));
        byte[] negative = reply();
        // Byte 9 is the name's length prefix; 0x80 makes it -128 as a signed byte.
        negative[9] = (byte) 0x80;
        assertThrows(IllegalArgumentException.class, () -> DeviceSearcher.parseReply(negative, 100));
        byte[] longUid = reply();
        // The trailing uid claims 60 bytes starting at 48, ending at 108, past the 100 bytes the
        // reply holds.
        longUid[47] = 60;
        assertThrows(IllegalArgumentException.class, () -> DeviceSearcher.parseReply(longUid, 100));
    }
}
