/*
 * Holds the fields shared by full and mini IAX frames and converts them to wire bytes and back.
 * Subclasses build bytes with writeHeader, writeTimestamp and copyPayloadTo, and read them with
 * readHeader, readTimestamp and storePayload, all counting positions in bits. toBytes caches the
 * built bytes until a setter that changes a serialized field clears the cache. parse picks the
 * subclass from the first bit of the data.
 */
package com.quatavex.android.iax.frames;

import com.quatavex.android.bits.BitUtils;

/**
 * Base class for Asterisk IAX frames.
 * 
 *
 */
public abstract class Frame {
	
	/**
	 * Every call to parse shares this instance, so a mini frame it returns is overwritten by the
	 * next mini frame parsed and must be used or copied first.
	 */
	private static MiniFrame miniFrame = new MiniFrame();
	
	private boolean fullHeader = true;
	
	// Bits 1-15: the call number on the source side.
	private short sourceCallNumber = 0;
	
	private long timestamp = 0;
	
	private byte[] payload = null;
	
	/**
	 * Retries, sent time and pending are bookkeeping only and are not written into the bytes, so
	 * their setters leave the cache alone.
	 */
	private int retries = 0;
	
	private long sentTime = 0;
	
	private boolean pending = false;
	
	private byte[] cachedBytes;

	
	public Frame(boolean fullHeader, short sourceCallNumber) {
		this.fullHeader = fullHeader;
		this.sourceCallNumber = sourceCallNumber;
	}
	
	public boolean isReliable() {
		return true;
	}

	public boolean isFullHeader() {
		return fullHeader;
	}

	public void setSourceCallNumber(short source) {
		if(source != this.sourceCallNumber) {
			invalidateCache();
		}
		this.sourceCallNumber = source;
	}

	public short getSourceCallNumber() {
		return sourceCallNumber;
	}

	public void setTimestamp(long timestamp) {
		if(timestamp != this.timestamp) {
			invalidateCache();
		}
		
		this.timestamp = timestamp;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setPayload(byte[] payload) {
		invalidateCache();
		this.payload = payload;
	}
	
	public byte[] getPayload() {
		return payload;
	}
	
	public int getRetries() {
		return retries;
	}
	
	public void incrementRetries() {
		retries++;
	}
	
	public void setSentTime(long time) {
		sentTime = time;
	}
	
	public long getSentTime() {
		return sentTime;
	}

	public void setPending(boolean pending) {
		this.pending = pending;
	}

	public boolean isPending() {
		return pending;
	}

	protected int writeHeader(byte[] frame) {
		int pos = 0;
		if(fullHeader) {
			BitUtils.setBit(frame, pos);
		}
		// The position moves past bit 0 either way; for a mini header the bit stays clear only if
		// the array was zeroed.
		pos++;

		// Write source call number
		pos = BitUtils.writeBits(sourceCallNumber, 15, frame, pos);
		return pos;
	}
	
	protected int readHeader(byte[] frame) {
		setSourceCallNumber(BitUtils.readShort(frame, 1, 15));
		// Bit 0 is not read back because parse already chose the class from it, and the header is
		// always counted as 16 bits.
		return 16;
	}
	
	protected int writeTimestamp(int size, byte[] target, int targetPos) {
		return (BitUtils.writeBits(timestamp, size, target, targetPos));
	}
	
	protected int readTimestamp(byte[] frame, int pos, int size) {
		setTimestamp(BitUtils.readLong(frame, pos, size));
		return pos + size;
	}
	
	protected void copyPayloadTo(byte[] target, int targetPos) {
		if(payload != null) {
			// targetPos is in bits and is divided down to a byte index, so the header must end on
			// a byte boundary.
			System.arraycopy(payload, 0, target, targetPos / 8, payload.length);
		}
	}
	
	protected int storePayload(byte[] frame, int pos) {
		int start = pos / 8;
		int length = frame.length - start;
		
		byte[] payload = null;
		
		// When no bytes follow the header, the payload becomes null rather than an empty array.
		if(length > 0) {
			payload = new byte[length];
			System.arraycopy(frame, start, payload, 0, length);
		}
		// Goes through setPayload so subclass overrides of it also see parsed data.
		setPayload(payload);
		
		return pos + length * 8;
	}
	
	/**
	 * Fills this frame with information read from
	 * the frame byte array.
	 * 
	 * @param frame
	 */
	public abstract void readFrom(byte[] frame);
	
	public abstract byte[] buildBytes();
	
	
	public byte[] toBytes() {
		if(cachedBytes == null) {
			cachedBytes = buildBytes();
		}
		return cachedBytes;
	}
	
	public void invalidateCache() {
		cachedBytes = null;
	}
	
	public static Frame parse(byte[] data) {
		Frame frame = null;
		if(data == null || data.length < 1) {
			return null;
		}
		long fullFrame = BitUtils.readBit(data, 0);
		if(fullFrame == 1) {
			frame = FullFrame.createFrame(data);
		} else if(data.length >= 4) {
			frame = miniFrame;
			frame.readFrom(data);
		}
		return frame;
	}
	
	public String describe() {
		return (this.getClass().getSimpleName());
	}
	
	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append(this.getClass().getSimpleName());
		buf.append("\n");
		buf.append("\t retries=");
		buf.append(retries);
		buf.append("\n");
		buf.append("\t sourceCallNumber=");
		buf.append(sourceCallNumber);
		buf.append("\n");
		buf.append("\t timestamp=");
		buf.append(timestamp);
		buf.append("\n");
		return buf.toString();
	}
}
