package com.sellalin.common.voip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.quatavex.android.codec.MediaFormat;

import org.junit.Test;

public class CodecRegistryTest {

    @Test
    public void speexIsPreferredAndFallsBackToJavaWithoutTheNativeLibrary() {
        CodecRegistry registry = new CodecRegistry();
        assertTrue(registry.getPreferred() instanceof com.quatavex.android.codec.speex.a);
        assertSame(registry.getPreferred(), registry.getCodec(MediaFormat.SPEEX));
        assertEquals(MediaFormat.GSM, registry.getCodec(MediaFormat.GSM).getFormat());
        assertEquals(MediaFormat.ULAW, registry.getCodec(MediaFormat.ULAW).getFormat());
        assertEquals(0x2 | 0x4 | 0x200, registry.getCapability());
    }
}
