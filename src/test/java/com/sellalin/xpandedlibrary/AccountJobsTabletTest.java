package com.sellalin.xpandedlibrary;

import org.robolectric.annotation.Config;

/** The account jobs on the tablet screen (app_id 3: the tablet dialect). */
@Config(qualifiers = "sw600dp")
public class AccountJobsTabletTest extends AccountJobsTest {
}
