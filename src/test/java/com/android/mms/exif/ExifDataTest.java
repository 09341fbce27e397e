/*
 * Checks that ExifData hands back the exact tag objects it was given and that its equality follows
 * content, with strips compared byte by byte and an IFD present on one side only counting as a
 * difference.
 */
package com.android.mms.exif;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.nio.ByteOrder;

import org.junit.Test;

public class ExifDataTest {
    private static final ExifTag ORIENTATION = new ExifTag((short) 0x0112, 0, 6);

    /**
     * Builds big-endian data with a one-byte strip at index 1 and IFD 0 holding only the
     * orientation tag, so two calls with equal bytes give equal but distinct objects.
     */
    private static ExifData withIfd0(byte[] strip) {
        ExifData data = new ExifData(ByteOrder.BIG_ENDIAN);
        data.setStrip(1, strip);
        IfdData ifd = new IfdData(0);
        ifd.setTag(ORIENTATION);
        data.setIfdData(ifd);
        return data;
    }

    @Test
    public void holdsTagsAndComparesByContent() {
        ExifData data = withIfd0(new byte[]{1});
        assertSame(ORIENTATION, data.getTag((short) 0x0112, 0));
        assertNull(data.getIfdData(5));
        assertEquals(withIfd0(new byte[]{1}), data);
        assertFalse(withIfd0(new byte[]{2}).equals(data));
    }

    @Test
    public void anIfdOnOneSideOnlyIsADifference() {
        ExifData noIfd = new ExifData(ByteOrder.BIG_ENDIAN);
        noIfd.setStrip(1, new byte[]{1});
        assertFalse(withIfd0(new byte[]{1}).equals(noIfd));
    }
}
