package com.sellalin.xpandedlibrary;

import org.robolectric.annotation.Config;

/** The buzz jobs on the tablet screen (utilities/landing, edit_profile/shout). */
@Config(qualifiers = "sw600dp")
public class BuzzJobsTabletTest extends BuzzJobsTest {
}
