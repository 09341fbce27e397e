/*
 * Stand-in for the VoIP engine's Java Speex codec (obfuscated name kept, as the app calls it; the
 * engine's library is not in the tree and no registry serves a Speex coder). It names the format
 * so the registry can offer it, but this build has no Speex coder: encode and decode give null and
 * the engine sends and plays nothing in this format.
 */
package com.quatavex.android.codec.speex;

import com.quatavex.android.codec.MediaFormat;
import com.quatavex.android.codec.a_2;

public class a implements a_2 {

    @Override
    public MediaFormat getFormat() {
        return MediaFormat.SPEEX;
    }

    @Override
    public byte[] encode(short[] pcm) {
        return null;
    }

    @Override
    public short[] decode(byte[] frame) {
        return null;
    }

    @Override
    public void close() {
    }
}
