package com.sellalin.xpandedlibrary;

import org.robolectric.annotation.Config;

/** The start on the tablet screen (app_id 3: the tablet dialect). */
@Config(qualifiers = "sw600dp")
public class StartJobsTabletTest extends StartJobsTest {
}
