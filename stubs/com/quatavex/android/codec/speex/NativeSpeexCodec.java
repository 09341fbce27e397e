/*
 * Stand-in for the VoIP engine's native Speex codec: it needs the native library "speex", which is
 * not in the tree, so the constructor throws UnsatisfiedLinkError and the app's CodecRegistry
 * falls back to the Java codec (codec.speex.a).
 */
package com.quatavex.android.codec.speex;

import com.quatavex.android.codec.MediaFormat;
import com.quatavex.android.codec.a_2;

public class NativeSpeexCodec implements a_2 {

    private final long state;

    public NativeSpeexCodec() {
        System.loadLibrary("speex");
        state = open();
    }

    private native long open();

    private native byte[] encode(long state, short[] pcm);

    private native short[] decode(long state, byte[] frame);

    private native void release(long state);

    @Override
    public MediaFormat getFormat() {
        return MediaFormat.SPEEX;
    }

    @Override
    public byte[] encode(short[] pcm) {
        return encode(state, pcm);
    }

    @Override
    public short[] decode(byte[] frame) {
        return decode(state, frame);
    }

    @Override
    public void close() {
        release(state);
    }
}
