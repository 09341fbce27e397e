package com.sellalin.playboytvchat.ui;

import android.app.Activity;
import android.view.KeyEvent;
import android.widget.MediaController;

/**
 * Playback controls for the audio player. A plain MediaController takes Back only to hide
 * itself; here Back while the controls show also closes the player's screen.
 */
public class CustomMediaController extends MediaController {

    private final Activity activity;

    public CustomMediaController(Activity activity) {
        super(activity);
        this.activity = activity;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            hide();
            activity.finish();
            return true;
        }
        return super.dispatchKeyEvent(event);
    }
}
