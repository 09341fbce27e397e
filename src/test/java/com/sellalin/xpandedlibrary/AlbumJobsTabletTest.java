/*
 * Tests the tablet's private-album screens against the replacement server. Each test puts members
 * and album shares on the server, logs one member in, opens a screen from the drawer or Settings,
 * and compares what its list or grid shows. The saved-photos test uses files in the app's external
 * archive folder instead, and watches MediaCache to see which bitmaps were decoded.
 */
package com.sellalin.xpandedlibrary;

import static org.junit.Assert.assertEquals;

import android.Manifest;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.preference.Preference;
import android.view.View;
import android.support.v4.view.ViewPager;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.sellalin.playboytvchat.NavigationDrawerActivity;
import com.sellalin.playboytvchat.SettingsActivity;
import com.sellalin.playboytvchat.browse.MemberProfileActivity;
import com.sellalin.playboytvchat.media_viewer.PhotosLocalViewerActivity;
import com.sellalin.playboytvchat.media_viewer.VideoBrowsingActivity;
import com.sellalin.playboytvchat.model.MediaCache;
import com.sellalin.playboytvchat.model.UserModel;
import com.sellalin.playboytvchat.user_managment.albums.AlbumManageAccessActivity;
import com.sellalin.playboytvchat.utils.ExternalStorageUtils;
import com.sellalin.stubserver.BrowseArea;
import com.sellalin.stubserver.ServerState;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;

import java.io.File;
import java.nio.file.Files;

import static org.robolectric.Shadows.shadowOf;

/**
 * Private albums, a tablet form only: the albums shared with the member (My albums), one opened,
 * and who the member shares with, revoking one (Settings, Private album access). The grants come from the
 * conversation menu (a messages screen): they are put on the server here.
 */
@Config(qualifiers = "sw600dp")
public class AlbumJobsTabletTest extends AppJobs {

    /** The names the rows or cells show, in order. */
    private String names(AdapterView<?> list, int id) {
        // Each row is built anew from the adapter, not taken from the screen, so rows out of view
        // count too. Rows for bob and dora give "bob dora".
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            names.append(((TextView) row.findViewById(id)).getText()).append(' ');
        }
        return names.toString().trim();
    }

    @Test
    public void myAlbumsListsTheMembersWhoShareWithMe() throws Exception {
        member("anna");
        for (String name : new String[] { "bob", "carl", "dora" }) member(name);
        // Only bob and dora share with anna. carl shares with bob, so carl must not appear in
        // anna's grid.
        ServerState.share(server, "bob", "anna");
        ServerState.share(server, "dora", "anna");
        ServerState.share(server, "carl", "bob");
        byte[] clip = { 0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2' };
        // bob gets two uploads, the picture and the clip, which his profile must show as one photo
        // and one private video.
        server.area(BrowseArea.class).upload("bob", false, BrowseJobsTest.picture(), false);
        server.area(BrowseArea.class).upload("bob", true, clip, true);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        NavigationDrawerActivity main = mainScreen("anna");
        drawer(main, R.id.drawer_menu_my_albums);
        // The grid is missing until My albums is built, and may have no adapter or no cells at
        // first, so await retries until a cell is there.
        AdapterView<?> grid = await(() -> {
            AdapterView<?> albums = main.findViewById(R.id.album_gridview);
            return albums != null && albums.getAdapter() != null && albums.getAdapter().getCount() > 0 ? albums : null;
        });
        assertEquals("bob dora", names(grid, R.id.album_grid_profilename));

        // bob's album: his profile, fetched (user/<id>), let in; his photo and his private video
        grid.performItemClick(null, 0, 0);
        // Cell 0 is bob, so the profile must carry bob's user, with his single picture in the
        // photo pager.
        MemberProfileActivity profile = next(MemberProfileActivity.class);
        assertEquals("bob", ((UserModel) profile.getIntent().getSerializableExtra("USER")).getProfileName());
        assertEquals(1, ((ViewPager) profile.findViewById(R.id.member_profile_photos)).getAdapter().getCount());
        click(profile, R.id.member_profile_btn_private_videos);
        Gallery videos = next(VideoBrowsingActivity.class).findViewById(R.id.video_browsing_gallery);
        await(() -> videos.getAdapter() != null && videos.getAdapter().getCount() == 1);
    }

    /** Saved photos: one that cannot be decoded comes first; the grid and the viewer still load the next. */
    @Test
    public void savedPhotosLoadPastAnUndecodableOne() throws Exception {
        // Makes the shadow decoder fail on bytes that are not an image, so the junk file really
        // can't be decoded.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File dir = ExternalStorageUtils.getOrCreateExternalDir(app.getString(R.string.sdcard_directory_path) + "/archive/photos");
        // Both files are made empty first so that dir.list() names them. Their content is then set
        // by list position, whichever name comes first.
        new File(dir, "anna_photo1.jpg").createNewFile();
        new File(dir, "anna_photo2.jpg").createNewFile();
        String[] listed = dir.list();
        // the folder's own order decides which loads first: the undecodable file is made the first
        Files.write(new File(dir, listed[0]).toPath(), "not a picture".getBytes());
        File photo = new File(dir, listed[1]);
        Files.write(photo.toPath(), BrowseJobsTest.picture());
        NavigationDrawerActivity main = mainScreen("anna");
        drawer(main, R.id.drawer_menu_my_albums);
        // The saved photos tab is missing until the album screen is built, so the lookup is
        // retried while it returns null.
        await(() -> main.<View>findViewById(R.id.album_tab_saved_photos)).performClick();
        // A cached thumbnail for the second file shows that the grid got past the failing first
        // one.
        Bitmap thumbnail = await(() -> MediaCache.getInstance().getBitmaps().get(photo.getPath()));

        // the viewer decodes the photos itself, the second after the first fails
        GridView grid = main.findViewById(R.id.archive_pics_gridview);
        // Cell 1 is the decodable photo. The viewer must replace its cache entry, so the wait ends
        // when the entry is no longer the thumbnail object.
        grid.performItemClick(null, 1, 1);
        next(PhotosLocalViewerActivity.class);
        await(() -> MediaCache.getInstance().getBitmaps().get(photo.getPath()) != thumbnail);
    }

    @Test
    public void accessListThenRevokeOne() throws Exception {
        member("anna");
        for (String name : new String[] { "bob", "carl" }) {
            member(name);
            ServerState.share(server, "anna", name);
        }
        NavigationDrawerActivity main = mainScreen("anna");
        drawer(main, R.id.drawer_menu_settings);
        SettingsActivity settings = next(SettingsActivity.class);
        // The list counts as ready once Settings has set its item click listener. The loop then
        // taps the Private album access entry, passing the position as the id.
        ListView entries = await(() -> settings.getListView().getOnItemClickListener() != null ? settings.getListView() : null);
        for (int i = 0; i < entries.getAdapter().getCount(); i++) {
            Object item = entries.getAdapter().getItem(i);
            if (item instanceof Preference && app.getString(R.string.private_album_access).equals(String.valueOf(((Preference) item).getTitle()))) {
                entries.performItemClick(entries.getAdapter().getView(i, null, entries), i, i);
            }
        }
        AlbumManageAccessActivity access = next(AlbumManageAccessActivity.class);
        ListView list = access.findViewById(R.id.album_listview);
        // anna shares with bob and carl, so the access list must reach exactly two rows.
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        assertEquals("bob carl", names(list, R.id.profile_name));

        // Row 0 is bob's. Its access button asks for confirmation, naming him before the revoke
        // text.
        list.getAdapter().getView(0, null, list).findViewById(R.id.album_access_btn).performClick();
        AlertDialog revoke = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("bob " + app.getString(R.string.album_access_revoke_body), shadowOf(revoke).getMessage().toString());
        // Confirming removes bob, so the list must shrink to carl alone.
        revoke.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> list.getAdapter().getCount() == 1);
        assertEquals("carl", names(list, R.id.profile_name));
    }
}
