package com.sellalin.common.locale;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** One id per install, the same under both names and on every call. */
@RunWith(RobolectricTestRunner.class)
public class DeviceIdentifierTest {

    @Test
    public void oneStableId() {
        Context context = RuntimeEnvironment.getApplication();
        String id = new DeviceIdentifier(context).getDeviceId().toString();
        assertEquals(id, new DeviceIdentifier(context).getDeviceId().toString());
        assertEquals(id, new DeviceIdProvider(context).getUdid().toString());
    }
}
