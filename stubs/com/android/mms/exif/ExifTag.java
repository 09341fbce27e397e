// Stands in for AOSP's com.android.mms.exif.ExifTag (not in the tree, not served by any registry):
// a tag id, the IFD it belongs to and its value.
package com.android.mms.exif;

import java.util.Objects;

class ExifTag {
    // IFD ids 0 to 4: IFD0, IFD1, EXIF, GPS and interoperability.
    private static final int IFD_COUNT = 5;

    private final short tagId;
    private final int ifd;
    private final Object value;

    ExifTag(short tagId, int ifd, Object value) {
        this.tagId = tagId;
        this.ifd = ifd;
        this.value = value;
    }

    static boolean isValidIfd(int ifdId) {
        return ifdId >= 0 && ifdId < IFD_COUNT;
    }

    short getTagId() {
        return tagId;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ExifTag)) return false;
        ExifTag tag = (ExifTag) obj;
        return tag.tagId == tagId && tag.ifd == ifd && Objects.deepEquals(tag.value, value);
    }

    @Override
    public int hashCode() {
        return tagId * 31 + ifd;
    }
}
