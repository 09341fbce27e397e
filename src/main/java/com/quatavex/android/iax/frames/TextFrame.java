package com.quatavex.android.iax.frames;

import java.io.UnsupportedEncodingException;

public class TextFrame extends FullFrame {

	private String text;
	
	protected TextFrame() {
		this((short)0);
	}
	
	public TextFrame(short sourceCallNumber) {
		super(sourceCallNumber);
		super.setFrameType(FrameType.TEXT);
		super.setExtendedTimestamp(0);
	}
	
	public String getText() {
		return text;
	}
	
	/**
	 * Text is encoded as UTF-8, falling back to the platform charset, and must be non-null.
	 */
	public void setText(String text) {
		this.text = text;
		byte[] payload = null;
		try {
			payload = text.getBytes("UTF-8");
		} catch (UnsupportedEncodingException ex) {
			payload = text.getBytes();
		}
		super.setPayload(payload);
	}
	
	/**
	 * Incoming bytes are decoded and then re-encoded through setText, so the stored payload is a
	 * new encoding and not the given array. A frame without payload has no text.
	 */
	public void setPayload(byte[] payload) {
		if(payload == null) {
			this.text = null;
			super.setPayload(null);
			return;
		}
		String text = null;
		try {
			text = new String(payload, "UTF-8");
		} catch (UnsupportedEncodingException ex) {
			text = new String(payload);
		}
		setText(text);
	}
	
}
