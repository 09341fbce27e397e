package com.sellalin.xpandedlibrary;

import org.robolectric.annotation.Config;

/** The own profile jobs on the tablet screen (the tablet dialect). */
@Config(qualifiers = "sw600dp")
public class ProfileJobsTabletTest extends ProfileJobsTest {
}
