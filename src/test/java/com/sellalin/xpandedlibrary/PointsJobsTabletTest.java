package com.sellalin.xpandedlibrary;

import org.robolectric.annotation.Config;

/** The points jobs on the tablet screen (the tablet dialect). */
@Config(qualifiers = "sw600dp")
public class PointsJobsTabletTest extends PointsJobsTest {
}
