/*
 * Encodes and decodes the 4-byte mini header of an unreliable frame: a clear full bit, the 15-bit
 * source call number and a 16-bit timestamp, followed by the payload.
 */
package com.quatavex.android.iax.frames;

import com.quatavex.android.bits.Logger;

public class MiniFrame extends Frame {
	

	private byte[] headerBytes;

	protected MiniFrame() {
		this((short)0);
	}
	
	public MiniFrame(short sourceCallNumber) {
		super(false, sourceCallNumber);
	}
	
	@Override
	public void setTimestamp(long timestamp) {
		super.setTimestamp(timestamp);
	}

	@Override
	public byte[] buildBytes() {
		int length = 4; // 2 bytes header, 2 bytes timestamp
		
		// add payload length
		if(getPayload() != null) {
			length += getPayload().length;
		}
		
		// The output buffer is reused when its length matches, so each build returns the same
		// array and overwrites bytes a caller got from an earlier build.
		if(headerBytes == null || headerBytes.length != length) {
			headerBytes = new byte[length];
		} else {
			// need to clear the previous stuff.
			for(int i = 0; i < headerBytes.length; i++) {
				headerBytes[i] = 0;
			}
		}
		
		int pos = 0;
		
		pos = writeHeader(headerBytes);
		pos = writeTimestamp(16, headerBytes, pos);

		if(pos != 32) {
			Logger.getInstance().log(getClass().getSimpleName() + ".writeFrame(): "
					+ "pos=" + pos + ", header=" + 32);
		}

		copyPayloadTo(headerBytes, pos);
		
		return headerBytes;
	}
	
	@Override
	protected int storePayload(byte[] frame, int pos) {
		int start = pos / 8;
		int length = frame.length - start;
		
		byte[] payload = getPayload();
		
		// Unlike the base version, this reuses the current payload array when the length matches,
		// and an empty remainder gives an empty array instead of null.
		if(payload == null || payload.length != length) {
			payload = new byte[length];
		}
		
		if(length > 0) {
			System.arraycopy(frame, start, payload, 0, length);
		}
		setPayload(payload);
		
		return pos + length * 8;
	}
	
	@Override
	public void readFrom(byte[] frame) {
		int pos = readHeader(frame);
		
		pos = readTimestamp(frame, pos, 16);
		if(pos != 32) {
			Logger.getInstance().log(getClass().getSimpleName() + ".writeFrame(): "
					+ "pos=" + pos + ", header=" + 32);
		}
		
		pos = storePayload(frame, pos);
	}
	
	@Override
	public boolean isReliable() {
		return false;
	}
	
}
