/*
 * Plain JUnit checks of the byte layouts that MessageBuilder and PacketBuilder produce, with no
 * activity or display process. Display messages start with the ECRR header, then the session id
 * and a byte that differs per builder. Camera messages start with PT00. The angle builder's
 * refusal of out-of-range values is checked as a null result.
 */
package com.selvirex.RayControl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.selvirex.RayControl.wifi.PacketBuilder;

import org.junit.After;
import org.junit.Test;

/** The byte rules that the display's and the camera's messages rest on. */
public class MessageRulesTest {

    /**
     * Lets the expected arrays be written with ints and chars; values above 127 wrap to negative
     * bytes.
     */
    private static byte[] bytes(int... values) {
        byte[] out = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            out[i] = (byte) values[i];
        }
        return out;
    }

    @After
    public void resetSession() {
        // The session id is static in MessageBuilder, so it is set back to 0 to keep 0x1A3 from
        // reaching other tests.
        MessageBuilder.setSessionId(0);
    }

    @Test
    public void displayMessagesCarryHeaderSessionAndPayloadSize() {
        MessageBuilder.setSessionId(0x1A3);
        // Session 0x1A3 appears high byte first, as 1 then 0xA3; byte 7 is 2 for the two payload
        // bytes, and the length is 11 = 1 + 8 + 2.
        assertArrayEquals(bytes('E', 'C', 'R', 'R', 1, 0xA3, 1, 2, 0, 0x78, 1),
                MessageBuilder.buildCommandMessage((byte) 0x78, (byte) 1));
        // Values go low byte first; -1 is 0xFFFF, the far edge.
        assertArrayEquals(bytes('E', 'C', 'R', 'R', 1, 0xA3, 3, 6, 0, 2, 1, 0x02, 0x01, 0xFF, 0xFF),
                MessageBuilder.buildPositionMessage((byte) 2, (byte) 1, (short) 0x0102, (short) -1));
        // -24 is 0xFFE8, hence 0xE8 then 0xFF, and 48 becomes 48 then 0; the payload size is 4.
        assertArrayEquals(bytes('E', 'C', 'R', 'R', 1, 0xA3, 2, 4, 0, 0xE8, 0xFF, 48, 0),
                MessageBuilder.buildOffsetMessage((short) -24, (short) 48));
        // Byte 7 is the payload size that TcpMessageSender uses to send the whole message.
        for (byte[] message : new byte[][] {MessageBuilder.buildCommandMessage((byte) 1, (byte) 2),
                MessageBuilder.buildPositionMessage((byte) 1, (byte) 1, (short) 0, (short) 0),
                MessageBuilder.buildOffsetMessage((short) 0, (short) 0)}) {
            assertEquals(message.length, 1 + 8 + message[7]);
        }
    }

    @Test
    public void cameraMessagesAndTheAngleRange() {
        assertArrayEquals(bytes('P', 'T', '0', '0', 1, 0, 2, 0), PacketBuilder.createPingMessage());
        assertArrayEquals(bytes('P', 'T', '0', '0', 1, 0, 3, 1, 0), PacketBuilder.createStatusRequest());
        // Radians times 1e8, big-endian: 1.5 is 150,000,000 = 0x08F0D180.
        assertArrayEquals(bytes('P', 'T', '0', '0', 1, 0, 1, 8, 0x08, 0xF0, 0xD1, 0x80, 0, 0, 0, 0),
                PacketBuilder.createAngleMessage(1.5f, 0f));
        assertNull(PacketBuilder.createAngleMessage(-0.01f, 1f));
        assertNull(PacketBuilder.createAngleMessage(1f, 6.3f));
    }
}
