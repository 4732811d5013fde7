/*
 * Pins the camera's byte layout in plain JUnit. PacketCodec's builders must emit exact control
 * packets and its readers must decode big-endian fields. SocketClient must cut a byte stream into
 * control packets and length-prefixed stream frames, reporting each through its Listener however
 * the bytes are chunked.
 */
package alranix.ufo.sdk.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The packets as the camera reads and writes them (plain JUnit: no Android in these classes). */
public class WireFormatTest {
    private static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            b[i] = (byte) values[i];
        }
        return b;
    }

    @Test
    public void packetCodecEncodesAndReadsTheWireLayout() {
        // Expected layout: 0x7E, the command as a big-endian short (3856 = 0x0F10), then a count
        // of the bytes that follow (7 = the 0 argument plus the six credential bytes), then each
        // credential as a length byte and its characters.
        assertArrayEquals(bytes(0x7E, 0x0F, 0x10, 7, 0, 2, 'u', 's', 2, 'p', 'w'),
                PacketCodec.encodePacket((short) 3856, (byte) 0, PacketCodec.packCredentials("us", "pw")));
        assertArrayEquals(bytes(0x7E, 0x0F, 0x12, 1, 1), PacketCodec.encodeCommand((short) 3858, 1));
        assertArrayEquals(bytes(0x7E, 0x0F, 0x11, 2, 0, 1), PacketCodec.encodeCommandWithArg((short) 3857, 0, 1));

        byte[] reply = bytes(0x7E, 0x8F, 0x11, 6, 0, 2, 0xC0, 0xA8, 0x01, 0xFE);
        // Bytes 1 and 2 are 8F 11; read signed, that is 0x8F11 - 65536 = 36625 - 65536 = -28911.
        assertEquals(-28911, PacketCodec.readShort(reply, 1));
        assertEquals(0x8F11, PacketCodec.readUnsignedShort(reply, 1));
        assertEquals(0x8F110600, PacketCodec.readInt(reply, 1));
        assertEquals("192.168.1.254", PacketCodec.bytesToIp(reply, 6));
        for (int length : new int[] { 0, 255, 256, 8192, 0xFFFF }) {
            byte[] frame = new byte[3];
            // The two length bytes go in at offset 1 so decodeLength is tested away from the array
            // start, up to the 16-bit maximum.
            System.arraycopy(PacketCodec.encodeLength(length), 0, frame, 1, 2);
            assertEquals(length, PacketCodec.decodeLength(frame, 1));
        }
    }

    @Test
    public void socketClientSplitsPacketsAndFramesWhateverTheChunks() {
        final List<String> events = new ArrayList<>();
        SocketClient client = new SocketClient(new SocketClient.Listener() {
            public void onStreamData(int streamId, byte[] data, int length) {
                events.add(streamId + Arrays.toString(Arrays.copyOf(data, length)));
            }

            public void onStreamInfo(int codec, int profile) {
                events.add("info " + codec + " " + profile);
            }

            public void flushDecoder() {
                events.add("flush");
            }
        });
        byte[] control = bytes(0x7E, 0x8F, 0x12, 6, 0, 2, 0, 0, 0, 0);
        // Frame header: 0x24, stream id, codec, profile, then a big-endian length of 5 ahead of
        // the payload (0x65 prints as 101).
        byte[] video = bytes(0x24, 101, 1, 2, 0, 5, 0, 0, 0, 1, 0x65);
        byte[] audio = new byte[6 + 300];
        audio[0] = 0x24;
        audio[4] = 1;
        audio[5] = 44; // 300 data bytes: the length is 16 bits
        // Two leading bytes precede the control packet; the 0x55 and the zero after it must both
        // be passed over.
        byte[] stream = new byte[2 + control.length + video.length + audio.length];
        stream[0] = 0x55; // garbage, skipped
        System.arraycopy(control, 0, stream, 2, control.length);
        System.arraycopy(video, 0, stream, 2 + control.length, video.length);
        System.arraycopy(audio, 0, stream, 2 + control.length + video.length, audio.length);
        List<String> expected = Arrays.asList("100" + Arrays.toString(control), "info 1 2", "flush",
                "101[0, 0, 0, 1, 101]", "0" + Arrays.toString(new byte[300]));

        // One byte per call, so the client must keep partial headers and payloads across appends.
        for (byte b : stream) {
            client.append(new byte[] { b }, 1);
        }
        assertEquals(expected, events);
        events.clear();
        client.append(stream, stream.length); // same stream info: not reported again
        assertEquals(Arrays.asList(expected.get(0), expected.get(3), expected.get(4)), events);
        events.clear();
        client.clear();
        client.append(stream, stream.length);
        assertEquals(expected, events);

        events.clear();
        video[3] = 9; // no such profile: no decoder to flush
        client.append(video, video.length);
        assertEquals(Arrays.asList("info 1 9", expected.get(3)), events);
    }
}
