/*
 * The full-frame type codes with display names: getValue gives the wire byte and getName the
 * label.
 */
package com.quatavex.android.iax.frames;

/**
 * Full frame types, the byte at bits 80-87 (RFC 5456, section 8.2).
 */
public enum FrameType {
	
	DTMF(0x01, "DTMF"),
	VOICE(0x02, "Voice"),
	CONTROL(0x04, "Control"),
	IAX(0x06, "IAX"),
	TEXT(0x07, "Text");
	
	private final int value;
	
	private final String name;
	
	private FrameType(int value, String name) {
		this.value = value;
		this.name = name;
	}
	
	public int getValue() {
		return value;
	}
	
	public String getName() {
		return name;
	}
}
