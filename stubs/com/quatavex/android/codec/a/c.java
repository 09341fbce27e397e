/*
 * Stand-in for the VoIP engine's GSM codec (obfuscated name kept, as the app calls it; the engine's
 * library is not in the tree). Encoding hands on to the first commit's GSM 06.10 full-rate encoder
 * (codec.speech.SpeechEncoder: 160 samples to 33 bytes). The tree holds no GSM decoder, so coded
 * frames that come in are not played (decode gives null).
 */
package com.quatavex.android.codec.a;

import com.quatavex.android.codec.MediaFormat;
import com.quatavex.android.codec.a_2;
import com.quatavex.android.codec.speech.SpeechEncoder;

public class c implements a_2 {

    private final SpeechEncoder encoder = new SpeechEncoder();

    @Override
    public MediaFormat getFormat() {
        return MediaFormat.GSM;
    }

    @Override
    public byte[] encode(short[] pcm) {
        return encoder.encode(pcm);
    }

    @Override
    public short[] decode(byte[] frame) {
        return null;
    }

    @Override
    public void close() {
    }
}
