// Stands in for AOSP's com.android.mms.exif.IfdData (not in the tree, not served by any registry):
// the tags of one IFD, keyed by tag id.
package com.android.mms.exif;

import java.util.HashMap;
import java.util.Map;

class IfdData {
    private final int id;
    private final Map<Short, ExifTag> tags = new HashMap<Short, ExifTag>();

    IfdData(int id) {
        this.id = id;
    }

    int getId() {
        return id;
    }

    ExifTag getTag(short tagId) {
        return tags.get(tagId);
    }

    /** Replaces any tag with the same id. */
    void setTag(ExifTag tag) {
        tags.put(tag.getTagId(), tag);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof IfdData && ((IfdData) obj).id == id && ((IfdData) obj).tags.equals(tags);
    }

    @Override
    public int hashCode() {
        return id;
    }
}
