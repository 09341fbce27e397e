/*
 * Uses BrowseTabsTest's Host to attach the map fragment, and the PlainMapSurface the fragment
 * returns from getMap, so that marker taps can be driven directly.
 */
package com.sellalin.playboytvchat.maps;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.google.android.gms.maps.model.LatLng;
import com.sellalin.maleforce.model.MapGalleryData;
import com.sellalin.playboytvchat.browse.BrowseTabsTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The map's reach per zoom, the camera kept in MapSettings, and a bubble opening its gallery. */
@RunWith(RobolectricTestRunner.class)
public class MapBrowseTest {

    @Test
    public void visibleRadiusHalvesPerZoomStepAndWithLatitude() {
        // At zoom 0 on the equator with a 256-pixel view, the expected reach is 20037.5 km, half
        // the equator's length of about 40075 km.
        assertEquals(20037.5, FragmentUserBrowseMaps.visibleRadiusKm(0, 0, 256), 0.1);
        // Zoom 1 halves that to 10018.75, and cos 60° = 0.5 halves it again to about 5009.4.
        assertEquals(20037.5 / 4, FragmentUserBrowseMaps.visibleRadiusKm(60, 1, 256), 0.1);
    }

    @Test
    public void bubbleTapZoomsInKeepsTheCameraAndOpensThatPointsGallery() {
        MapSettings settings = MapSettings.getInstance();
        settings.setLatitude(51.5);
        settings.setLongitude(-0.12);
        // The stored camera starts away from the bubble, so the tap's effect on it can be seen.
        settings.setZoom(14f);
        FragmentUserBrowseMaps map = new FragmentUserBrowseMaps();
        BrowseTabsTest.Host host = BrowseTabsTest.Host.with(map);

        map.addBubbleMarker(new LatLng(51.6, -0.1), 7);
        PlainMapSurface plain = (PlainMapSurface) map.getMap();
        plain.tapMarker(plain.getMarkers().get(0));

        // The zoom rises from 14 to 16, two steps, and the stored latitude becomes the bubble's
        // 51.6.
        assertEquals(16f, settings.getZoom(), 0);
        assertEquals(51.6, settings.getLatitude(), 1e-9);
        Intent gallery = shadowOf(host).getNextStartedActivity();
        assertEquals(MapListGridActivity.class.getName(), gallery.getComponent().getClassName());
        // The gallery request carries the tapped point in the DATA extra as a float latitude,
        // hence the comparison with 51.6f.
        assertEquals(51.6f, ((MapGalleryData) gallery.getSerializableExtra("DATA")).getLatitude(), 0);
    }
}
