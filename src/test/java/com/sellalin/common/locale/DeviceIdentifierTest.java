package com.sellalin.common.locale;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** One id per install, the same on every call (registration and uploads send it). */
@RunWith(RobolectricTestRunner.class)
public class DeviceIdentifierTest {

    @Test
    public void oneStableId() {
        Context context = RuntimeEnvironment.getApplication();
        String id = new DeviceIdentifier(context).getDeviceId().toString();
        assertEquals(id, new DeviceIdentifier(context).getDeviceId().toString());
    }
}
