/*
 * Lays out the 12-byte header of a reliable IAX frame and dispatches incoming bytes to the
 * subclass for their frame type. The layout is: bit 0 full flag, 1-15 source call, 16 retransmit
 * flag, 17-31 destination call, 32-63 timestamp, 64-71 outbound and 72-79 inbound sequence, 80-87
 * frame type, 88 exponent flag and 89-95 value. createFrame reads the type byte, constructs the
 * matching subclass and then has readFrom fill the fields. Subclass constructors therefore set the
 * frame type, and subclass setters can reinterpret the extended timestamp byte. Each setter clears
 * the cached bytes only when the value actually changes.
 */
package com.quatavex.android.iax.frames;

import com.quatavex.android.bits.BitUtils;
import com.quatavex.android.bits.Logger;
import com.quatavex.android.iax.frames.control.ControlFrame;
import com.quatavex.android.iax.frames.iax.IaxFrame;

public class FullFrame extends Frame {
	
	private boolean retransmitted = false;
	// Bits 17-31: the call number on the destination side.
	private short destinationCallNumber = 0;
	
	// Bits 64-71: outbound sequence number.
	private short oSeqNo = 0;
	// Bits 72-79: inbound sequence number.
	private short iSeqNo = 0;
	// Bits 80-87: frame type.
	private FrameType frameType = null;
	
	// Bits 88-95: exponent flag and 7 value bits.
	private long extendedTimestamp = 0;
	
	
	protected FullFrame(short sourceCallNumber) {
		super(true, sourceCallNumber);
	}

	public void setRetransmitted(boolean retransmitted) {
		if(retransmitted != this.retransmitted) {
			invalidateCache();
		}
		this.retransmitted = retransmitted;
	}
	
	/**
	 * Any retry marks the frame retransmitted, so the next toBytes rebuilds with bit 16 set.
	 */
	public void incrementRetries() {
		super.incrementRetries();
		if(getRetries() > 0) {
			setRetransmitted(true);
		}
	}

	public short getDestinationCallNumber() {
		return destinationCallNumber;
	}

	public void setDestinationCallNumber(short destinationCallNumber) {
		if(destinationCallNumber != this.destinationCallNumber) {
			invalidateCache();
		}
		this.destinationCallNumber = destinationCallNumber;
	}
	
	public short getOSeqNo() {
		return oSeqNo;
	}

	public void setOSeqNo(short oSeqNo) {
		if(oSeqNo != this.oSeqNo) {
			invalidateCache();
		}
		this.oSeqNo = oSeqNo;
	}
	
	public short getISeqNo() {
		return iSeqNo;
	}

	public void setISeqNo(short iSeqNo) {
		if(iSeqNo != this.iSeqNo) {
			invalidateCache();
		}
		this.iSeqNo = iSeqNo;
	}

	public FrameType getFrameType() {
		return frameType;
	}

	public void setFrameType(FrameType frameType) {
		if(frameType != this.frameType) {
			invalidateCache();
		}
		this.frameType = frameType;
	}

	public long getExtendedTimestamp() {
		return extendedTimestamp;
	}

	public void setExtendedTimestamp(long extendedTimestamp) {
		if(extendedTimestamp != this.extendedTimestamp) {
			invalidateCache();
		}
		this.extendedTimestamp = extendedTimestamp;
	}

	public boolean isFullFrame() {
		return true;
	}

	@Override
	public byte[] buildBytes() {
		// Twelve header bytes plus the payload; for example, a 20-byte payload gives 32 bytes.
		int length = 12;
		if(getPayload() != null) {
			length += getPayload().length;
		}
		
		byte[] frame = new byte[length];
		
		int pos = 0;
		
		pos = writeHeader(frame);
		
		if(retransmitted) {
			BitUtils.setBit(frame, pos);
		}
		pos++;

		// Destination call number
		pos = BitUtils.writeBits(destinationCallNumber, 15, frame, pos);

		pos = writeTimestamp(32, frame, pos);

		pos = BitUtils.writeBits(oSeqNo, 8, frame, pos);
		pos = BitUtils.writeBits(iSeqNo, 8, frame, pos);
		// frameType must be set before building; the subclasses here set it in their constructors.
		pos = BitUtils.writeBits(frameType.getValue(), 8, frame, pos);
		
		byte extendedTs = 0;
		boolean tsFlag = false;
		// Values of 128 and above are sent as BitUtils.floorLog2 of the value with the flag bit set, and
		// toTimestamp reads flagged n back as 1 << n. The round trip is lossy: 300 is written as
		// flag plus 8 and read as 256.
		if(extendedTimestamp >= 128) {
			extendedTs = (byte)BitUtils.floorLog2(extendedTimestamp);
			tsFlag = true;
		} else {
			extendedTs = (byte)extendedTimestamp;
		}
		
		if(tsFlag) {
			BitUtils.setBit(frame, pos);
		}
		pos++;
		
		pos = BitUtils.writeBits(extendedTs, 7, frame, pos);
		
		// A mismatch is only logged; building continues and the payload is placed at whatever
		// position was reached.
		if(pos != 96) {
			Logger.getInstance().log(getClass().getSimpleName() + ".writeFrame(): "
					+ "pos=" + pos + ", header=" + 96);
		}
		copyPayloadTo(frame, pos);

		return frame;
	}
	
	@Override
	public void readFrom(byte[] frame) {
		int pos = readHeader(frame);
		
		setRetransmitted(BitUtils.readBit(frame, pos) == 1);
		pos++;
		
		setDestinationCallNumber(BitUtils.readShort(frame, pos, 15));
		pos += 15;

		pos = readTimestamp(frame, pos, 32);
		
		setOSeqNo(BitUtils.readShort(frame, pos, 8));
		pos += 8;
		setISeqNo(BitUtils.readShort(frame, pos, 8));
		pos += 8;
		
		// Decoded from bits 88-95 by absolute position and passed through setExtendedTimestamp,
		// which DtmfFrame and VoiceFrame override to turn the byte into a digit or a media format.
		setExtendedTimestamp(readTimestamp(frame));
		// Together with the next step this moves pos from 80 to 96; the frame type byte is never
		// read here, so frameType keeps the value the constructor set.
		pos += 8;
		
		// Skip the frame type and extended timestamp bytes.
		pos += 8;
		
		if(pos != 96) {
			Logger.getInstance().log(getClass().getSimpleName() + ".writeFrame(): "
					+ "pos=" + pos + ", header=" + 96);
		}

		storePayload(frame, pos);
	}
	
	public static long readTimestamp(byte[] frame) {
		// Static and reads only the raw bytes: the flag at bit 88 and the 7-bit value from bit 89.
		return toTimestamp(BitUtils.readBit(frame, 88) == 1, (byte)BitUtils.readShort(frame, 89, 7));
	}
	
	public static FullFrame createFrame(byte[] frame) {
		FullFrame newFrame = null;
		
		// Shorter input cannot hold the header, so it yields null without reading the type.
		if(frame == null || frame.length < 12) {
			Logger.getInstance().log(FullFrame.class.getSimpleName() + ".createFrame(): "
					+ "frame is shorter than the full frame header");
			return null;
		}
		
		short type = BitUtils.readShort(frame, 80, 8);
		FrameType frameType = findFrameType(type);
		
		if(frameType != null) {
			
			switch(frameType) {
				case VOICE:
					newFrame = new VoiceFrame();
					break;
				case CONTROL:
					newFrame = new ControlFrame();
					break;
				case IAX:
					// IAX frames pick their own subclass from the raw bytes; if the result is not
					// null, readFrom below still fills it.
					newFrame = IaxFrame.createIaxFrame(frame);
					break;
				case TEXT:
					newFrame = new TextFrame();
					break;
				case DTMF:
					newFrame = new DtmfFrame();
					break;
				// FrameType values not listed here leave newFrame null and are logged as
				// unsupported.
				default:
					
			}
			
			if(newFrame == null) {
				Logger.getInstance().log(FullFrame.class.getSimpleName() + ".createFrame(): "
							+ "frameType " + frameType.getName() + " is not supported.");
			} else {
				newFrame.readFrom(frame);
			}
		} else {
			Logger.getInstance().log(FullFrame.class.getSimpleName() + ".createFrame(): "
					+ "cannot find frametype with value " + type);
		}
		
		return newFrame;
	}
	
	
	/**
	 * Linear search over all FrameType constants that returns null when no value matches.
	 */
	private static FrameType findFrameType(int frameType) {
		
		FrameType[] types = FrameType.values();
		
		for(FrameType type : types) {
			if(frameType == type.getValue()) {
				return type;
			}
		}
		return null;
	}
	
	public String describe() {
		StringBuffer buf = new StringBuffer();
		buf.append(super.describe());
		buf.append(", ");
		if(frameType != null) {
			buf.append(frameType.getName());
		}
		if(getRetries() > 0) {
			buf.append(" (retries=");
			buf.append(getRetries());
			buf.append(")");
		}
		return buf.toString();
	}
	
	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append(super.toString());
		buf.append("\t isRetransmitted=");
		buf.append(retransmitted);
		buf.append("\n");
		buf.append("\t destinationCallNumber=");
		buf.append(destinationCallNumber);
		buf.append("\n");
		buf.append("\t oSeqNo=");
		buf.append(oSeqNo);
		buf.append("\n");
		buf.append("\t iSeqNo=");
		buf.append(iSeqNo);
		buf.append("\n");
		buf.append("\t ");
		if(frameType != null) {
			buf.append(frameType.toString());
		} else {
			buf.append("frametype=null");
		}
		buf.append("\n");
		return buf.toString();
	}

	protected static long toTimestamp(boolean isExponentiated, byte ets) {
		long timestamp = 0;
		if(isExponentiated) {
			// The all-ones flagged value is special-cased to 0xFF (255) rather than decoded as a
			// power of two.
			if(ets == (byte)0x7F) {
				timestamp = 0xFF;
			} else {
				// Flagged values are powers of two; for example, flagged 8 gives 1 << 8 = 256.
				timestamp = 1L << ets;
			}
		} else {
			// Unflagged values are the 7-bit number itself, 0 to 127.
			timestamp = ets;
		}
		return timestamp;
	}
}
