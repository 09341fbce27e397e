/*
 * Creates the Speex, u-law and GSM codec instances and stores each with put under its MediaFormat
 * key. The Speex instance is also assigned to b.
 */
package com.sellalin.common.voip;

import com.quatavex.android.codec.MediaFormat;
import com.quatavex.android.codec.speex.NativeSpeexCodec;

public class CodecRegistry extends com.quatavex.android.a.a {
	
	@Override
	protected void a() {
		
		com.quatavex.android.codec.a_2 speex = null;
		com.quatavex.android.codec.b.a ulaw = new com.quatavex.android.codec.b.a();
		com.quatavex.android.codec.a.c gsm = new com.quatavex.android.codec.a.c();
		
		// prefer the native speex codec, fall back to the Java one
		try {
			speex = new NativeSpeexCodec();
			
			com.quatavex.android.a_2.a().e(getClass().getSimpleName() + "fillCodecMap: got native speex codec");
		}
		catch (Throwable e) {
			speex = new com.quatavex.android.codec.speex.a();
				
			com.quatavex.android.a_2.a().e(getClass().getSimpleName() + "fillCodecMap: using java speex codec");
		}
		
		a.put(MediaFormat.SPEEX, speex);
		a.put(MediaFormat.ULAW, ulaw);
		a.put(MediaFormat.GSM, gsm);
		
		b = speex;
	}
	

}
