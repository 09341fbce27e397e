/*
 * Checks the speech encoder byte for byte against fixed reference frames. The input is three
 * frames of a 440 Hz tone and one frame of silence, each 160 samples in and 33 bytes out.
 */
package com.quatavex.android.codec.speech;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SpeechEncoderTest
{
    // Frames the reference GSM 06.10 encoder (libgsm's toast) gives for the same input.
    private static final String TONE =
            "d236ec2da250547c809b449d500c78e58d3923aa25380dfd92edf04583bf64bb62"
            + "d236ec6da2f00118c9bb3067dca0b25ed007bb90c0933e60cf996f40b9692ed893"
            + "d236ec2da29340db1277449ddb40e8939aa2edb740c465ad296cb540a2ed88cb63";
    private static final String SILENCE =
            "d820a2e15a50004924924924500049249249245000492492492450004924924924";

    @Test
    public void encodesToneLikeTheReferenceEncoder()
    {
        SpeechEncoder encoder = new SpeechEncoder();
        StringBuilder out = new StringBuilder();
        // One encoder codes all three frames in order. The sample index f * 160 + i keeps the
        // sine's phase running across frame borders, and StrictMath gives the same samples on
        // every JVM.
        for (int f = 0; f < 3; f++)
        {
            short[] pcm = new short[160];
            for (int i = 0; i < 160; i++)
            {
                pcm[i] = (short) Math.round(10000 * StrictMath.sin(
                        (f * 160 + i) * 2 * StrictMath.PI * 440 / 8000));
            }
            out.append(hex(encoder.encode(pcm)));
        }
        assertEquals(TONE, out.toString());
    }

    @Test
    public void encodesSilenceLikeTheReferenceEncoder()
    {
        assertEquals(SILENCE, hex(new SpeechEncoder().encode(new short[160])));
    }

    private static String hex(byte[] frame)
    {
        assertEquals(33, frame.length);
        StringBuilder s = new StringBuilder();
        for (byte b : frame)
        {
            // Masking with 0xFF stops negative bytes from printing as a long run of f digits, and
            // %02x keeps two digits per byte.
            s.append(String.format("%02x", b & 0xFF));
        }
        return s.toString();
    }
}
