package com.android.mms.exif;

import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Parsed EXIF contents: byte order, optional thumbnail, image strips and up to five IFDs indexed
 * by id.
 */
class ExifData {

    // Character code prefix for ASCII text.
    private static final byte[] ASCII_IDENTIFIER
            = new byte[]{0x41, 0x53, 0x43, 0x49, 0x49, 0x00, 0x00, 0x00};
    // Character code prefix for JIS text.
    private static final byte[] JIS_IDENTIFIER
            = new byte[]{0x4A, 0x49, 0x53, 0x00, 0x00, 0x00, 0x00, 0x00};
    // Character code prefix for Unicode text.
    private static final byte[] UNICODE_IDENTIFIER
            = new byte[]{0x55, 0x4E, 0x49, 0x43, 0x4F, 0x44, 0x45, 0x00};
    // The byte array used as the internal thumbnail of EXIF, if any.
    private byte[] thumbnail;
    // The array list of all strips that this ExifData has, if any.
    private final ArrayList<byte[]> strips = new ArrayList<byte[]>();
    // The IFDs that this ExifData has, indexed by IFD id.
    private final IfdData[] ifdData = new IfdData[5];
    // Byte order of the EXIF data.
    private final ByteOrder byteOrder;

    ExifData(ByteOrder byteOrder) {
        this.byteOrder = byteOrder;
    }


    protected void setThumbnail(byte[] thumbnail) {
        this.thumbnail = thumbnail;
    }

    /**
     * Pads with null up to index. For example, with one strip, setStrip(3, s) adds nulls at 1 and
     * 2, then s at 3.
     */
    protected void setStrip(int index, byte[] strip) {
        if (index < strips.size()) {
            strips.set(index, strip);
        } else {
            for (int i = strips.size(); i < index; i++) {
                strips.add(null);
            }
            strips.add(strip);
        }
    }

    /**
     * Invalid ids return null instead of throwing.
     */
    protected IfdData getIfdData(int ifdType) {
        if (ExifTag.isValidIfd(ifdType)) {
            return ifdData[ifdType];
        } else {
            return null;
        }
    }

    /**
     * data.getId() must be 0 to 4, or the array store throws.
     */
    protected void setIfdData(IfdData data) {
        ifdData[data.getId()] = data;
    }


    /**
     * Unlike getIfdData, ifdId is not checked here, and an out-of-range id throws.
     */
    protected ExifTag getTag(short tag, int ifdId) {
        IfdData ifd = ifdData[ifdId];
        return (ifd == null) ? null : ifd.getTag(tag);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if (obj instanceof ExifData) {
            ExifData data = (ExifData) obj;
            if (data.byteOrder != byteOrder || data.strips.size() != strips.size()
                    || !Arrays.equals(data.thumbnail, thumbnail)) {
                return false;
            }
            // Strips compare by content, and a null entry matches only null.
            for (int i = 0; i < strips.size(); i++) {
                if (!Arrays.equals(data.strips.get(i), strips.get(i))) {
                    return false;
                }
            }
            for (int i = 0; i < 5; i++) {
                IfdData otherIfd = data.getIfdData(i);
                IfdData thisIfd = getIfdData(i);
                // The same reference, including both null, counts as equal. An IFD on one side
                // only is a difference.
                if (otherIfd == thisIfd) {
                    continue;
                }
                if (otherIfd == null || !otherIfd.equals(thisIfd)) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }
}
