/*
 * Carries one DTMF digit in a full frame by storing it in the extended timestamp byte. setDigit
 * encodes the char there, and parsing decodes it back through the setExtendedTimestamp override.
 */
package com.quatavex.android.iax.frames;

import com.quatavex.android.bits.BitUtils;

public class DtmfFrame extends FullFrame {
	
	private char digit;
	
	protected DtmfFrame() {
		this((short)0);
	}
	
	public DtmfFrame(short sourceCallNumber) {
		super(sourceCallNumber);
		super.setFrameType(FrameType.DTMF);
	}
	
	
	public void setDigit(char digit) {
		this.digit = digit;
		super.setExtendedTimestamp((long) BitUtils.charToByte(digit));
	}
	
	/**
	 * A parsed frame sets its digit through here.
	 */
	@Override
	public void setExtendedTimestamp(long extendedTimestamp) {
		super.setExtendedTimestamp(extendedTimestamp);
		// Only the low byte of the value becomes the digit.
		this.digit = BitUtils.byteToChar((byte) extendedTimestamp);
	}
	
	public char getDigit() {
		return digit;
	}
	
}
