package com.sellalin.xpandedlibrary;

import org.robolectric.annotation.Config;

/** The flash chat jobs on the tablet screen. */
@Config(qualifiers = "sw600dp")
public class FlashChatJobsTabletTest extends FlashChatJobsTest {
}
