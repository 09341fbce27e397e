/*
 * Turns system audio broadcasts into playback commands for a service. The audio-becoming-noisy
 * broadcast, for example when headphones are unplugged, sends a pause, and media button key events
 * are mapped to play, pause, toggle, stop, skip, previous and rewind actions. Each command is an
 * action Intent limited to this app's package and passed to startService.
 */
package com.sellalin.playboytvchat.audio.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.KeyEvent;

public class MusicIntentReceiver extends BroadcastReceiver {@Override
	public void onReceive(Context ctx, Intent intent) {
		if (intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
			// signal the service to pause playback via an Intent; the package makes the service
			// intents explicit, as Android requires
			ctx.startService(new Intent("com.sellalin.flirt.view.action.PAUSE").setPackage(ctx.getPackageName()));
		}else 	if (intent.getAction().equals(Intent.ACTION_MEDIA_BUTTON)) {
	        // The key event arrives as an extra; only the down half of each press is handled, so
	        // one press sends one command rather than two.
	        KeyEvent event = (KeyEvent)intent.getExtras().get(Intent.EXTRA_KEY_EVENT);
	        if (event.getAction() != KeyEvent.ACTION_DOWN)
	            return;

	        switch (event.getKeyCode()) {
	            // Headset hook and play/pause share the toggle action; keys not listed here, such
	            // as fast-forward, are ignored.
	            case KeyEvent.KEYCODE_HEADSETHOOK:
	            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
	            	ctx.startService(new Intent("com.sellalin.ucom.view.action.TOGGLE_PLAYBACK").setPackage(ctx.getPackageName()));
	                break;
	            case KeyEvent.KEYCODE_MEDIA_PLAY:
	            	ctx.startService(new Intent("com.sellalin.flirt.view.action.PLAY").setPackage(ctx.getPackageName()));
	                break;
	            case KeyEvent.KEYCODE_MEDIA_PAUSE:
	            	ctx.startService(new Intent("com.sellalin.flirt.view.action.PAUSE").setPackage(ctx.getPackageName()));
	                break;
	            case KeyEvent.KEYCODE_MEDIA_STOP:
	            	ctx.startService(new Intent("com.sellalin.flirt.view.action.STOP").setPackage(ctx.getPackageName()));
	                break;
	            case KeyEvent.KEYCODE_MEDIA_NEXT:
	            	ctx.startService(new Intent("com.sellalin.flirt.view.action.SKIP").setPackage(ctx.getPackageName()));
	                break;
	            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
	            	ctx.startService(new Intent("com.sellalin.flirt.view.action.PREVIOUS").setPackage(ctx.getPackageName()));
	                break;
	            case KeyEvent.KEYCODE_MEDIA_REWIND:
	            	ctx.startService(new Intent("com.sellalin.flirt.view.action.REWIND").setPackage(ctx.getPackageName()));
	                break;
	        }
		}
	}
}
