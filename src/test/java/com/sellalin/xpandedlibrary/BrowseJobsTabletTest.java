package com.sellalin.xpandedlibrary;

import org.robolectric.annotation.Config;

/** The main screen and browse jobs on the tablet screen (the tablet dialect: users/<page>, hotlist/add/<id>, users/search). */
@Config(qualifiers = "sw600dp")
public class BrowseJobsTabletTest extends BrowseJobsTest {
}
