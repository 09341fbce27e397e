/*
 * Stand-in for the VoIP engine's u-law codec (obfuscated name kept, as the app calls it; the
 * engine's library is not in the tree): G.711 u-law, one byte per sample.
 */
package com.quatavex.android.codec.b;

import com.quatavex.android.codec.MediaFormat;
import com.quatavex.android.codec.a_2;

public class a implements a_2 {

    private static final int BIAS = 0x84;
    private static final int CLIP = 32635;

    @Override
    public MediaFormat getFormat() {
        return MediaFormat.ULAW;
    }

    @Override
    public byte[] encode(short[] pcm) {
        byte[] out = new byte[pcm.length];
        for (int i = 0; i < pcm.length; i++) {
            out[i] = linearToUlaw(pcm[i]);
        }
        return out;
    }

    @Override
    public short[] decode(byte[] frame) {
        short[] out = new short[frame.length];
        for (int i = 0; i < frame.length; i++) {
            out[i] = ulawToLinear(frame[i]);
        }
        return out;
    }

    @Override
    public void close() {
    }

    static byte linearToUlaw(int sample) {
        int sign = (sample >> 8) & 0x80;
        if (sign != 0) {
            sample = -sample;
        }
        if (sample > CLIP) {
            sample = CLIP;
        }
        sample += BIAS;
        int exponent = 7;
        for (int mask = 0x4000; (sample & mask) == 0 && exponent > 0; mask >>= 1) {
            exponent--;
        }
        int mantissa = (sample >> (exponent + 3)) & 0x0F;
        return (byte) ~(sign | (exponent << 4) | mantissa);
    }

    static short ulawToLinear(byte code) {
        int u = ~code & 0xFF;
        int exponent = (u >> 4) & 0x07;
        int mantissa = u & 0x0F;
        int sample = (((mantissa << 3) + BIAS) << exponent) - BIAS;
        return (short) ((u & 0x80) != 0 ? -sample : sample);
    }
}
