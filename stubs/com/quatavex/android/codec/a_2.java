/*
 * Stand-in for the VoIP engine's codec interface (obfuscated name kept, as the app calls it; the
 * engine's library is not in the tree). One codec turns 160 samples (20 ms at 8 kHz) into one coded
 * frame and back.
 */
package com.quatavex.android.codec;

import com.quatavex.softphone.AudioException;

public interface a_2 {

    MediaFormat getFormat();

    /** One coded frame of 160 samples, or null when this build has no coder for the format. */
    byte[] encode(short[] pcm);

    /** The samples of one coded frame, or null when this build has no decoder for the format. */
    short[] decode(byte[] frame);

    void close() throws AudioException;
}
