package com.selvirex.RayControl.wifi;

/**
 * The binary protocol messages for slew operation.
 */
public final class PacketBuilder {
    /**
     * The message header.
     */
    private static final byte[] MAGIC = "PT00".getBytes();

    /**
     * Writes the common message header fields.
     * 
     * @param message	The array of bytes to write to.
     */
    private static void writeHeader(byte[] message) {
    	// writes magic
    	for (int i = 0; i < 4; ++i) {
    		// Bytes 0-3 hold the magic, 4-5 the version (1, 0), byte 6 the command: 1 angles, 2
    		// ping, 3 status.
    		message[i] = MAGIC[i];
    	}
    	// writes version
    	message[4] = 0x01;
    	message[5] = 0x00;
    }

    /**
     * Performs integer type conversion from int to bytes.
     *
     * @param message Buffer to store value.
     * @param offset Where the value should go.
     * @param value Value to be stored.
     */
    private static void writeInt(byte[] message, int offset, int value) {
        // Big-endian: 0x12345678 is written as 12 34 56 78.
        message[offset + 0] = (byte) (value >> 24 & 0xff);
        message[offset + 1] = (byte) (value >> 16 & 0xff);
        message[offset + 2] = (byte) (value >> 8 & 0xff);
        message[offset + 3] = (byte) (value & 0xff);
    }
    
    /**
     * Creates an array containing a ping message.
     * 
     * @return A protocol message, wrapped in a byte array.
     */
    public static byte[] createPingMessage() {
        // Byte 7 matches the count of bytes after the 8-byte header: 0 here, 8 for angles, 1 for
        // the status request.
        byte[] message = new byte[]{0, 0, 0, 0, 0, 0, 2, 0};
        writeHeader(message);
        
        return message;
    }
    
    /**
     * Creates a new slew angle message.
     * 
     * @param	pan	Pan angle (heading), in [0, 2π].
     * @param	tilt	Tilt angle, in [0, 2π].
     * @return	An array of bytes representing the message, or
     * <code>null</code> if either {@code pan} or {@code tilt} are not in [0, 2π].    
     */
    public static byte[] createAngleMessage(float pan, float tilt) {
        if (pan < 0 || pan > 2 * (float) Math.PI || tilt < 0 || tilt > 2 * (float) Math.PI) {
        	return null;
        }
        
        byte[] message = new byte[]{0, 0, 0, 0, 0, 0, 1, 8, 0, 0, 0, 0, 0, 0, 0, 0};
        writeHeader(message);
        // Radians scaled by 1e8 and truncated: 2π gives about 628,318,530, below Integer.MAX_VALUE
        // (2,147,483,647). The product is a float, so the low digits are rounded.
        writeInt(message, 8, (int) (pan * 100000000.0F));
        writeInt(message, 12, (int) (tilt * 100000000.0F));
        
        return message;
    }
    
    /**
     * Creates a new camera status request message.
     * 
     * @return	A protocol message, wrapped in a byte array.
     */
    public static byte[] createStatusRequest() {
        // Nine bytes; MulticastReceiver also uses this array as its receive buffer, which caps
        // received data at 9 bytes.
        byte[] bufferedMessage = new byte[9];
        writeHeader(bufferedMessage);
        bufferedMessage[6] = 3;
        bufferedMessage[7] = 1;
        return bufferedMessage;
    }
}
