package com.sellalin.xpandedlibrary;

import org.robolectric.annotation.Config;

/** The messages jobs on the tablet screen (the tablet dialect). */
@Config(qualifiers = "sw600dp")
public class MessagesJobsTabletTest extends MessagesJobsTest {
}
