package com.sellalin.xpandedlibrary;

import org.robolectric.annotation.Config;

/** The hotlist jobs on the tablet screen. */
@Config(qualifiers = "sw600dp")
public class HotlistJobsTabletTest extends HotlistJobsTest {
}
