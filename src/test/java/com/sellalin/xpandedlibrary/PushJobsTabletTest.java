package com.sellalin.xpandedlibrary;

import org.robolectric.annotation.Config;

/** The push jobs on the tablet screen (the token goes in the tablet dialect). */
@Config(qualifiers = "sw600dp")
public class PushJobsTabletTest extends PushJobsTest {
}
