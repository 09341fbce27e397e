/*
 * Carries audio in a full frame whose extended timestamp byte holds the media format value.
 * setFormat and the setExtendedTimestamp override keep that byte in step with the format field.
 */
package com.quatavex.android.iax.frames;

import com.quatavex.android.codec.MediaFormat;

public class VoiceFrame extends FullFrame {
	
	private MediaFormat format = null;
	
	public VoiceFrame(short sourceCallNumber, MediaFormat format) {
		super(sourceCallNumber);
		super.setFrameType(FrameType.VOICE);
		setFormat(format);
	}
	
	protected VoiceFrame() {
		this((short)0, null);
	}

	@Override
	public void setExtendedTimestamp(long extendedTimestamp) {
		// A value with no matching format sets format to null and leaves the stored byte
		// unchanged.
		setFormat(findFormat(extendedTimestamp));
	}
	
	public void setFormat(MediaFormat format) {
		this.format = format;
		if(format != null) {
			super.setExtendedTimestamp(this.format.getValue());
		}
	}
	
	public static MediaFormat findFormat(long format) {
		
		MediaFormat[] types = MediaFormat.values();
		
		for(MediaFormat type : types) {
			if(format == type.getValue()) {
				return type;
			}
		}
		return null;
	}
}
