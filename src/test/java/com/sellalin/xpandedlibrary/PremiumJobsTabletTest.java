package com.sellalin.xpandedlibrary;

import org.robolectric.annotation.Config;

/** The premium jobs on the tablet screen (the tablet dialect). */
@Config(qualifiers = "sw600dp")
public class PremiumJobsTabletTest extends PremiumJobsTest {
}
