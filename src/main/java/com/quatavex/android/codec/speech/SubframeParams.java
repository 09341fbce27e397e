package com.quatavex.android.codec.speech;

/**
 * Coded parameters of one 40-sample subframe (GSM 06.10 names in brackets).
 */
public class SubframeParams
{
    // long-term predictor lag [Nc] and gain index [bc]
    public short lag;
    public short gainIndex;
    // RPE grid position [Mc]
    public short gridIndex;
    // coded block maximum [xmaxc], with its exponent [exp] and mantissa [mant]
    public short gain;
    public short shift;
    public short pulseIndex;
    // 13 coded RPE pulses [xMc], each 0..7
    public short[] pulses;
}
