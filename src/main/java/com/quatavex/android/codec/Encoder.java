package com.quatavex.android.codec;

/**
 * Turns one frame of 16-bit PCM samples into the bytes of a coded frame.
 */
public interface Encoder
{
    byte[] encode(short[] pcm);
}
