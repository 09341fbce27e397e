package com.sellalin.xpandedlibrary;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;

import com.sellalin.playboytvchat.audio.utils.MusicIntentReceiver;
import com.sellalin.playboytvchat.service.AudioPlayerService;
import com.sellalin.stubserver.PaymentArea;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The app's services: the audio player (a stream, the media buttons). */
public class ServicesJobsTest extends AppJobs {

    private static boolean playing(AudioPlayerService player) {
        try {
            return player.isPlaying();
        } catch (NullPointerException released) {
            return false;
        }
    }

    /** A media button press, as the system hands it to the receiver; the service start it asks for. */
    private void press(AudioPlayerService player, int key) {
        Intent button = new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, key));
        new MusicIntentReceiver().onReceive(app, button);
        player.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
    }

    @Test
    public void streamPlaysPausesAndStopsByMediaButtons() throws Exception {
        String url = "http://127.0.0.1:18080/media/" + PaymentArea.of(server).keep("audio", new byte[4096], "mp3");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60000, 0));
        Intent stream = new Intent("com.sellalin.flirt.view.action.URL", Uri.parse(url)).setPackage(app.getPackageName());
        AudioPlayerService player = Robolectric.buildService(AudioPlayerService.class, stream).create().startCommand(0, 1).get();
        await(() -> playing(player));
        press(player, KeyEvent.KEYCODE_MEDIA_PAUSE);
        assertFalse(playing(player));
        press(player, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertTrue(playing(player));
        press(player, KeyEvent.KEYCODE_MEDIA_STOP);
        assertFalse(playing(player));
        assertTrue(shadowOf(player).isStoppedBySelf());
    }
}
