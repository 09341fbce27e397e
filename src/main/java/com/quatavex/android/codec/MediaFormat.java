package com.quatavex.android.codec;

/**
 * Audio formats as IAX2 numbers them (RFC 5456, media format subclass bits).
 */
public enum MediaFormat
{
    GSM(0x2),
    ULAW(0x4),
    SPEEX(0x200);

    private final int value;

    MediaFormat(int value)
    {
        this.value = value;
    }

    public int getValue()
    {
        return value;
    }
}
