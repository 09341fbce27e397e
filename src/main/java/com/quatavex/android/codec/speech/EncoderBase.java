package com.quatavex.android.codec.speech;

import com.quatavex.android.bits.BitUtils;

/**
 * State, tables and shared steps of the GSM 06.10 full-rate encoder. The tables are the constants
 * of the standard; the LAR tables are indexed 1..8 (entry 0 unused).
 */
public abstract class EncoderBase
{
    // A, B, MAC and MIC of the log-area-ratio quantizer
    protected static final short[] LPC_WEIGHTS_Q13 =
            {0, 20480, 20480, 20480, 20480, 13964, 15360, 8534, 9036};
    protected static final short[] LPC_BIAS_Q13 =
            {0, 0, 0, 2048, -2560, 94, -1792, -341, -1144};
    protected static final short[] LPC_BOUND_MAX_Q8 =
            {0, 31, 31, 15, 15, 7, 7, 3, 3};
    protected static final short[] LPC_BOUND_MIN_Q8 =
            {0, -32, -32, -16, -16, -8, -8, -4, -4};
    // DLB: decision levels of the long-term gain
    protected static final short[] GAIN_THRESHOLDS_Q15 = {6554, 16384, 26214, 32767};
    // QLB: long-term gain values
    protected static final short[] GAIN_VALUES_Q14 = {3277, 11469, 21299, 32767};
    // H: impulse response of the weighting filter
    protected static final short[] PITCH_WINDOW_VALUES =
            {-134, -374, 0, 2054, 5741, 8192, 5741, 2054, 0, -374, -134};
    // NRFAC: normalized inverse mantissas
    protected static final short[] PULSE_SCALE_VALUES =
            {29128, 26215, 23832, 21846, 20165, 18725, 17476, 16384};
    // INVA: inverse of A, to decode the coded log-area ratios
    private static final short[] LPC_INVERSE_WEIGHTS =
            {0, 13107, 13107, 13107, 13107, 19223, 17476, 31454, 29708};
    // FAC: normalized direct mantissas
    private static final short[] PULSE_MANTISSAS =
            {18431, 20479, 22527, 24575, 26623, 28671, 30719, 32767};

    // decoded log-area ratios of the previous frame, and the coded ones of the current frame
    protected short[] prevLpc;
    protected short[] lsp;
    protected SubframeParams[] subframes;

    /**
     * Decodes the coded log-area ratios into out and returns it.
     */
    protected short[] interpolateLsp(short[] coded, short[] out)
    {
        for (int i = 1; i < 9; i++)
        {
            short temp = FixedMath.saturate(
                    FixedMath.add(coded[i], LPC_BOUND_MIN_Q8[i]) << 10);
            temp = FixedMath.sub(temp, FixedMath.saturate(LPC_BIAS_Q13[i] << 1));
            temp = FixedMath.mulQ15(LPC_INVERSE_WEIGHTS[i], temp);
            out[i] = FixedMath.add(temp, temp);
        }
        return out;
    }

    /** Coefficients for samples 0..12: 3/4 previous + 1/4 current. */
    protected short[] mixLsp(short[] prev, short[] cur, short[] out)
    {
        for (int i = 1; i < 9; i++)
        {
            out[i] = FixedMath.add(FixedMath.saturate(prev[i] >> 2),
                                   FixedMath.saturate(cur[i] >> 2));
            out[i] = FixedMath.add(out[i], FixedMath.saturate(prev[i] >> 1));
        }
        return out;
    }

    /** Coefficients for samples 13..26: 1/2 previous + 1/2 current. */
    protected short[] foldLsp(short[] prev, short[] cur, short[] out)
    {
        for (int i = 1; i < 9; i++)
        {
            out[i] = FixedMath.add(FixedMath.saturate(prev[i] >> 1),
                                   FixedMath.saturate(cur[i] >> 1));
        }
        return out;
    }

    /** Coefficients for samples 27..39: 1/4 previous + 3/4 current. */
    protected short[] shiftLsp(short[] prev, short[] cur, short[] out)
    {
        for (int i = 1; i < 9; i++)
        {
            out[i] = FixedMath.add(FixedMath.saturate(prev[i] >> 2),
                                   FixedMath.saturate(cur[i] >> 2));
            out[i] = FixedMath.add(out[i], FixedMath.saturate(cur[i] >> 1));
        }
        return out;
    }

    /** Coefficients for samples 40..159: the current frame's. */
    protected short[] blendLsp(short[] prev, short[] cur, short[] out)
    {
        System.arraycopy(cur, 1, out, 1, 8);
        return out;
    }

    /**
     * Turns log-area ratios into reflection coefficients, written to out.
     */
    protected short[] trimLsp(short[] lar, short[] out)
    {
        for (int i = 1; i < 9; i++)
        {
            short temp = FixedMath.abs(lar[i]);
            if (temp < 11059)
            {
                temp = (short) (temp << 1);
            }
            else if (temp < 20070)
            {
                temp = (short) (temp + 11059);
            }
            else
            {
                temp = FixedMath.add(FixedMath.saturate(temp >> 2), (short) 26112);
            }
            out[i] = lar[i] < 0 ? (short) -temp : temp;
        }
        return out;
    }

    /**
     * Splits the coded block maximum (gain) into its exponent (shift) and mantissa (pulseIndex).
     */
    protected void quantizeScale(SubframeParams params)
    {
        short exp = 0;
        if (params.gain > 15)
        {
            exp = (short) ((params.gain >> 3) - 1);
        }
        short mant = (short) (params.gain - (exp << 3));
        if (mant == 0)
        {
            exp = -4;
            mant = 7;
        }
        else
        {
            while (mant <= 7)
            {
                mant = (short) (mant << 1 | 1);
                exp--;
            }
            mant -= 8;
        }
        params.shift = exp;
        params.pulseIndex = mant;
    }

    /**
     * Inverse APCM quantization: the 13 decoded pulse amplitudes.
     */
    protected short[] buildPulseTrain(SubframeParams params)
    {
        short[] decoded = new short[13];
        short mantissa = PULSE_MANTISSAS[params.pulseIndex];
        short shift = FixedMath.sub((short) 6, params.shift);
        short rounding = shift > 0 ? (short) (1 << (shift - 1)) : 0;
        for (int i = 0; i < 13; i++)
        {
            short temp = (short) (((params.pulses[i] << 1) - 7) << 12);
            temp = FixedMath.mulQ15(mantissa, temp);
            temp = FixedMath.add(temp, rounding);
            decoded[i] = (short) (temp >> shift);
        }
        return decoded;
    }

    /**
     * Places the decoded pulses on their grid (every third sample from gridIndex) of a 40-sample
     * subframe.
     */
    protected short[] reconstructPulses(short[] pulseTrain, SubframeParams params)
    {
        short[] excitation = new short[40];
        for (int i = 0; i < 13; i++)
        {
            excitation[params.gridIndex + 3 * i] = pulseTrain[i];
        }
        return excitation;
    }

    /**
     * Writes the low bits of value, most significant first, and returns the next bit position.
     */
    protected int packBits(int value, int bits, byte[] out, int pos)
    {
        return BitUtils.writeBits(value, bits, out, pos);
    }
}
