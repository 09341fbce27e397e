package com.sellalin.playboytvchat.user_managment.hotlist;

import static org.junit.Assert.assertEquals;

import android.widget.GridView;

import com.sellalin.common.response.XmlParser;
import com.sellalin.playboytvchat.base.BaseActivity;
import com.sellalin.playboytvchat.model.ApplicationModel;
import com.sellalin.xpandedlibrary.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.StringReader;

/** The hotlist reply fills favourites and admirers apart; the admirers screen lists the admirers. */
@RunWith(RobolectricTestRunner.class)
public class AdmirersTest {

    private static void parse(String xml) throws Exception {
        XmlParser parser = new XmlParser();
        parser.setHandler(new HotlistController(false));
        parser.parse(new StringReader(xml));
    }

    @Test
    public void admirersScreenListsWhoHotlistedTheMember() throws Exception {
        parse("<data><hotlist count=\"9\"><user id=\"1\"/></hotlist></data>");
        // a new reply replaces the lists instead of adding to them
        parse("<data path_photos=\"http://p\"><hotlist count=\"1\"><user id=\"1\"/></hotlist>"
                + "<hotlisted_by count=\"2\"><user id=\"2\"/><user id=\"3\"/></hotlisted_by></data>");
        HotlistModel model = ApplicationModel.getInstance().getHotlistModel();
        assertEquals(1, model.getHotlist().size());
        assertEquals(2, model.getHotlisted().size());

        BaseActivity.appProcessAlive = true;
        UserAdmirersActivity screen = Robolectric.buildActivity(UserAdmirersActivity.class).setup().get();
        GridView grid = (GridView) screen.findViewById(R.id.gridview);
        assertEquals(2, grid.getAdapter().getCount());
    }
}
