/*
 * Stand-in for the VoIP engine's codec registry base (obfuscated name kept, as the app's
 * CodecRegistry extends it; the engine's library is not in the tree). The subclass fills the map
 * a (format to codec) and the preferred codec b in a(), which runs once, on construction; the IAX
 * client reads them through getCodec, getPreferred and getCapability. j() releases the codecs.
 */
package com.quatavex.android.a;

import com.quatavex.android.codec.MediaFormat;
import com.quatavex.android.codec.a_2;
import com.quatavex.softphone.AudioException;

import java.util.EnumMap;
import java.util.Map;

public abstract class a {

    protected Map<MediaFormat, a_2> a = new EnumMap<MediaFormat, a_2>(MediaFormat.class);

    protected a_2 b;

    protected a() {
        a();
    }

    protected abstract void a();

    public a_2 getCodec(MediaFormat format) {
        return a.get(format);
    }

    public a_2 getPreferred() {
        return b;
    }

    /** The IAX2 capability bits: every format in the map. */
    public int getCapability() {
        int capability = 0;
        for (MediaFormat format : a.keySet()) {
            capability |= format.getValue();
        }
        return capability;
    }

    /** Closes every codec; the first failure is thrown after all were tried. */
    public void j() throws AudioException {
        AudioException failure = null;
        for (a_2 codec : a.values()) {
            try {
                codec.close();
            } catch (AudioException e) {
                if (failure == null) {
                    failure = e;
                }
            }
        }
        a.clear();
        b = null;
        if (failure != null) {
            throw failure;
        }
    }
}
