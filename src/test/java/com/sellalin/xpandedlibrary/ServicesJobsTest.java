/*
 * Exercises two app services under Robolectric. The location test grants the location permissions,
 * enables the network provider, opens the member's profile and waits for it to settle. It then
 * simulates a network fix and checks that the coordinates reach both the in-memory model and the
 * saved login model. The audio test stores a small file on the server and registers fake media
 * info so the shadow player can prepare it. It starts the service with the stream, then sends
 * pause, play/pause and stop presses through the media button receiver, checking the playing state
 * after each.
 */
package com.sellalin.xpandedlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.support.design.widget.NavigationView;
import android.view.KeyEvent;

import com.sellalin.playboytvchat.NavigationDrawerActivity;
import com.sellalin.playboytvchat.audio.utils.MusicIntentReceiver;
import com.sellalin.playboytvchat.base.BaseActivity;
import com.sellalin.playboytvchat.model.ApplicationModel;
import com.sellalin.playboytvchat.service.AudioPlayerService;
import com.sellalin.playboytvchat.user_managment.profile.FragmentUserProfile;
import com.sellalin.stubserver.PaymentArea;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The app's services: the location helper (a fix for the profile), the audio player (a stream, the media buttons). */
public class ServicesJobsTest extends AppJobs {

    /**
     * After the service releases its player, isPlaying can throw a NullPointerException, so that
     * case counts as not playing.
     */
    private static boolean playing(AudioPlayerService player) {
        try {
            return player.isPlaying();
        } catch (NullPointerException released) {
            return false;
        }
    }

    /** A media button press, as the system hands it to the receiver; the service start it asks for. */
    private void press(AudioPlayerService player, int key) {
        // Only a key-down event is sent, which is what the receiver is handed here.
        Intent button = new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, key));
        new MusicIntentReceiver().onReceive(app, button);
        // The receiver asks for a service start, which Robolectric only records, so that recorded
        // intent is fed to onStartCommand directly. The start id 2 follows the first start's 1.
        player.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
    }

    /** The member's profile asks the location helper for a fix; the network provider's next fix becomes the member's place. */
    @Test
    public void profileTakesTheNetworkFix() throws Exception {
        // Without these grants, the location helper has no permission to receive location updates.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        NavigationDrawerActivity main = mainScreen("olga");
        ((NavigationView) main.findViewById(R.id.nav_view)).getHeaderView(0).performClick();
        // the profile's config reply puts in a new user model, so the fix comes after it
        await(() -> main.getSupportFragmentManager().findFragmentById(R.id.inner_content_frame) instanceof FragmentUserProfile
                && server.idleMillis() > 500);
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(48.8566);
        fix.setLongitude(2.3522);
        fix.setTime(System.currentTimeMillis());
        // The shadow location manager passes this fix to the listeners registered for the network
        // provider.
        shadowOf(locations).simulateLocation(fix);
        await(() -> "48.8566".equals(ApplicationModel.getInstance().getLatitude()));
        // The longitude is also read from the stored login model, which shows the fix was saved as
        // well as held in memory.
        assertEquals("2.3522", BaseActivity.loadLoginModel(app).getUserModel().getLongitude());
    }

    @Test
    public void streamPlaysPausesAndStopsByMediaButtons() throws Exception {
        // Serves 4096 zero bytes as an mp3 and builds the stream URL from the returned path under
        // /media/.
        String url = "http://127.0.0.1:18080/media/" + server.area(PaymentArea.class).keep("audio", new byte[4096], "mp3");
        // The shadow player needs media info for a data source before it can prepare it: here a
        // duration of 60000 ms and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60000, 0));
        Intent stream = new Intent("com.sellalin.flirt.view.action.URL", Uri.parse(url)).setPackage(app.getPackageName());
        AudioPlayerService player = Robolectric.buildService(AudioPlayerService.class, stream).create().startCommand(0, 1).get();
        // Preparing and starting the player happens after startCommand returns, so the test waits
        // for playback instead of asserting it at once.
        await(() -> playing(player));
        press(player, KeyEvent.KEYCODE_MEDIA_PAUSE);
        assertFalse(playing(player));
        press(player, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertTrue(playing(player));
        press(player, KeyEvent.KEYCODE_MEDIA_STOP);
        assertFalse(playing(player));
        // A stop press must end the service itself, not just pause the player.
        assertTrue(shadowOf(player).isStoppedBySelf());
    }
}
