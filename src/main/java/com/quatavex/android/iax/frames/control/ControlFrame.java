package com.quatavex.android.iax.frames.control;

import com.quatavex.android.iax.frames.FrameType;
import com.quatavex.android.iax.frames.FullFrame;

/**
 * Control frames (hangup, ringing, answer, ...); the subclass travels in the extended timestamp
 * byte.
 */
public class ControlFrame extends FullFrame {
	
	public ControlFrame() {
		super((short)0);
		super.setFrameType(FrameType.CONTROL);
	}
	
}
