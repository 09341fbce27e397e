/*
 * Round-trips IAX frames through toBytes and Frame.parse and checks the exact wire bytes for a
 * full voice frame, a mini frame and a received ping. Parse picks the frame class from the bytes
 * alone, so each test also checks the class it gets back.
 */
package com.quatavex.android.iax.frames;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.quatavex.android.codec.MediaFormat;
import com.quatavex.android.iax.frames.control.ControlFrame;
import com.quatavex.android.iax.frames.iax.IaxFrame;
import org.junit.Test;

public class FrameTest {

	@Test
	public void voiceFullFrameRoundTrip() {
		VoiceFrame sent = new VoiceFrame((short) 5, MediaFormat.SPEEX);
		sent.setDestinationCallNumber((short) 7);
		sent.setTimestamp(100000);
		sent.setOSeqNo((short) 3);
		sent.setISeqNo((short) 4);
		sent.setPayload(new byte[] {1, 2, 3});
		// Trace of the expected bytes: 0x80, 5 is source call 5 with the top bit set for a full
		// frame; 0, 7 is the destination; 100000 = 0x000186A0 fills four timestamp bytes; 3 and 4
		// are the sequence numbers; 2 is the type; 0x80 | 9 = 0x89 is the subclass; the payload
		// follows.
		byte[] bytes = sent.toBytes();
		// SPEEX 0x200 goes as the C bit with 9 (RFC 5456 8.1.1)
		assertArrayEquals(new byte[] {(byte) 0x80, 5, 0, 7, 0, 1, (byte) 0x86, (byte) 0xA0, 3, 4, 2,
				(byte) 0x89, 1, 2, 3}, bytes);

		VoiceFrame got = (VoiceFrame) Frame.parse(bytes);
		assertEquals(5, got.getSourceCallNumber());
		assertEquals(7, got.getDestinationCallNumber());
		assertEquals(100000, got.getTimestamp());
		assertEquals(3, got.getOSeqNo());
		assertEquals(4, got.getISeqNo());
		assertEquals(MediaFormat.SPEEX, VoiceFrame.findFormat(got.getExtendedTimestamp()));
		assertArrayEquals(new byte[] {1, 2, 3}, got.getPayload());
	}

	@Test
	public void miniFrameRoundTrip() {
		MiniFrame sent = new MiniFrame((short) 300);
		sent.setTimestamp(0x1234);
		sent.setPayload(new byte[] {9, 8});
		byte[] bytes = sent.toBytes();
		// 300 = 0x012C gives 1, 44 with the top bit clear, unlike the 0x80 that starts a full
		// frame. The two-byte timestamp 0x1234 and the payload follow.
		assertArrayEquals(new byte[] {1, 44, 0x12, 0x34, 9, 8}, bytes);

		Frame got = Frame.parse(bytes);
		assertTrue(got instanceof MiniFrame);
		assertEquals(300, got.getSourceCallNumber());
		assertEquals(0x1234, got.getTimestamp());
		assertArrayEquals(new byte[] {9, 8}, got.getPayload());
	}

	@Test
	public void textAndDtmfRoundTrip() {
		TextFrame text = new TextFrame((short) 1);
		// A non-ASCII letter checks that the text survives encoding and decoding unchanged.
		text.setText("h\u00e9llo");
		assertEquals("h\u00e9llo", ((TextFrame) Frame.parse(text.toBytes())).getText());

		DtmfFrame dtmf = new DtmfFrame((short) 1);
		dtmf.setDigit('#');
		assertEquals('#', ((DtmfFrame) Frame.parse(dtmf.toBytes())).getDigit());
	}

	@Test
	public void subclass128UsesThePowerOfTwoForm() {
		ControlFrame sent = new ControlFrame();
		// 128 = 2^7 does not fit a plain 7-bit subclass, so it travels in the power-of-two form
		// and must still read back as 128.
		sent.setExtendedTimestamp(128);
		FullFrame got = (FullFrame) Frame.parse(sent.toBytes());
		assertTrue(got instanceof ControlFrame);
		assertEquals(128, got.getExtendedTimestamp());
	}

	@Test
	public void parsesIaxPingFromTheWire() {
		// Trace of the ping bytes: source 1 as a full frame, destination 2, timestamp 10, both
		// sequence numbers 0, type 6 which parses as IAX, and subclass 2, which reads back through
		// getExtendedTimestamp.
		byte[] ping = {(byte) 0x80, 1, 0, 2, 0, 0, 0, 10, 0, 0, 6, 2};
		FullFrame got = (FullFrame) Frame.parse(ping);
		assertTrue(got instanceof IaxFrame);
		assertEquals(FrameType.IAX, got.getFrameType());
		assertEquals(1, got.getSourceCallNumber());
		assertEquals(2, got.getDestinationCallNumber());
		assertEquals(10, got.getTimestamp());
		assertEquals(2, got.getExtendedTimestamp());
	}
}
