package com.selvirex.RayControl;

/**
 * Utility class to format a message to be send to the MFD via TCP socket
 */
public final class MessageBuilder {
	/**
	 * Sent last byte first, so every message starts with 'E', 'C', 'R', 'R'.
	 */
	private static final byte[] magic = "RRCE".getBytes();
	private static byte sessionId = (byte) 0;

	public static void setSessionId(int id) {
		// Only the low 8 bits are kept, e.g. 0x1A3 becomes 0xA3; every later message carries this
		// value.
		sessionId = (byte)(id&(0xff));
	}

	/**
	 * Constructs a remote key command message to send to the MFD.
	 *
	 * @param command the key code
	 * @param value the key state
	 * @return the built message
	 */
	public static byte[] buildCommandMessage(byte command, byte value) {
		
		// 11 bytes: a 9-byte header followed by command and value.
		return new byte[] {
		// MAGIC
		//NOTE: DO NOT CHANGE THIS ORDER
		magic[3],
		magic[2],																	
		magic[1],																	
		magic[0],
		// PROTOCOL VERSION
		(byte)0x01,

		// SESSION ID
		sessionId,

		// COMMAND FAMILY- DESTINATION ID (COMMAND SET)
		(byte)0x01,
		(byte)0x02,
		// UNUSED
		(byte)0x00,
		// COMMAND ID
		command,
		// VALUE
		value };

	}














				
	
	/**
	 * Constructs a position message to send to the MFD.
	 *
	 *
	 * @param cmd byte command.
	 * @param qual byte
	 * @param param1 first value, sent low byte first
	 * @param param2 second value, sent low byte first
	 * @return the built message
	 */
	public static byte[] buildPositionMessage(byte cmd, byte qual, Short param1, Short param2) {
		
		// Parameters must not be null, since unboxing throws NullPointerException. Result is 15
		// bytes, each value low byte first, e.g. 0x0102 as 0x02, 0x01.
		return new byte[] {
		// MAGIC
		magic[3],
		magic[2],
		magic[1],
		magic[0],
		// PROTOCOL VERSION
		(byte) 0x01,
		// SESSION ID
		sessionId,
		// MESSAGE DESTINATION
		(byte) 0x03,
		(byte) 0x06,
		// RESERVED
		(byte) 0x00,
		// MESSAGE PAYLOAD
		cmd,
		qual,
		param1.byteValue(),
		(byte) (param1 >> 8),
		param2.byteValue(),
		(byte) (param2 >> 8)
	};		
		 
		
	}
	
	/**
	 * Constructs a relative offset message to send to the MFD
	 * 
	 * @param param1 first value, sent low byte first
	 * @param param2 second value, sent low byte first
	 * @return the built message
	 */
	public static byte[] buildOffsetMessage(Short param1, Short param2) {
		
		// 13 bytes; negative values go out in two's complement, e.g. -24 as 0xE8, 0xFF.
		return new byte[] { 
		// MAGIC
		magic[3],
		magic[2],
		magic[1],
		magic[0],
		// PROTOCOL VERSION
		(byte) 0x01,
		// SESSION ID
		sessionId,
		// MESSAGE DESTINATION
		(byte) 0x02,
		(byte) 0x04,
		// RESERVED
		(byte) 0x00,
		// MESSAGE PAYLOAD
		param1.byteValue(),
		(byte) (param1 >> 8),
		param2.byteValue(),
		(byte) (param2 >> 8)
	};	
	
	}
	
}
