package com.quatavex.android.iax.frames.iax;

import com.quatavex.android.iax.frames.FrameType;
import com.quatavex.android.iax.frames.FullFrame;

/**
 * IAX protocol frames (NEW, ACK, PING, ...); the subclass travels in the extended timestamp byte
 * and the information elements in the payload.
 */
public class IaxFrame extends FullFrame {
	
	protected IaxFrame() {
		super((short)0);
		super.setFrameType(FrameType.IAX);
	}
	
	/**
	 * Makes the frame for an incoming IAX frame; FullFrame.createFrame fills it with readFrom.
	 */
	public static FullFrame createIaxFrame(byte[] frame) {
		return new IaxFrame();
	}
	
}
