package com.sellalin.playboytvchat.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.RemoteControlClient;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;
import android.widget.MediaController;
import android.widget.Toast;

import com.sellalin.common.filecache.FileObjectCache;
import com.sellalin.common.filecache.FileObjectListener;
import com.sellalin.playboytvchat.audio.utils.AudioFocusHelper;
import com.sellalin.playboytvchat.audio.utils.AudioFocusListener;
import com.sellalin.playboytvchat.audio.utils.MediaButtonHelper;
import com.sellalin.playboytvchat.audio.utils.MediaSessionWrapper;
import com.sellalin.playboytvchat.audio.utils.MusicIntentReceiver;
import com.sellalin.playboytvchat.audio.utils.MusicRetriever;
import com.sellalin.playboytvchat.audio.utils.PrepareTask;
import com.sellalin.playboytvchat.audio.utils.RemoteControlHelper;
import com.sellalin.xpandedlibrary.R;

import java.io.File;
import java.io.IOException;

/**
 * AudioPlayerService
 */
	public class AudioPlayerService extends Service implements 
	MediaPlayer.OnCompletionListener,
	MediaPlayer.OnErrorListener,
	MediaPlayer.OnPreparedListener, MediaController.MediaPlayerControl, FileObjectListener,
	AudioFocusListener, PrepareTask.PrepareListener {

	NotificationManager notificationManager;
    AudioManager audioManager;
	WifiManager.WifiLock wifiLock;
	
    private MediaPlayer mediaPlayer = null;
    private AudioFocusHelper audioFocusHelper = null;
    
 // indicates the state our service:
    enum State {
        Retrieving, // the MediaRetriever is retrieving music
        Stopped,    // media player is stopped and not prepared to play
        Preparing,  // media player is preparing...
        Playing,    // playback active (media player ready!). (but the media player may actually be
                    // paused in this state if we don't have audio focus. But we stay in this state
                    // so that we know we have to resume playback once we get focus back)
        Paused      // playback paused (media player ready!)

    }
    /**
     * The service stays in Retrieving until PrepareTask calls onPrepared2. Until
     * then play and URL requests are only recorded in playOnRetrieve and pendingUri.
     */
    State state = State.Retrieving;
    

    // if in Retrieving mode, this flag indicates whether we should start playing immediately
    // when we are ready or not.
    boolean playOnRetrieve = false;

    // if playOnRetrieve is true, this variable indicates the URL that we should
    // start playing when we are ready. If null, we play a track from the playlist
    Uri pendingUri = null;
    
    
    // reason for pausing:
    enum PauseReason {
        UserRequest,  // paused by user request
        FocusLoss,    // paused because of audio focus loss
    };
    PauseReason pauseReason = PauseReason.UserRequest;
    
    
    // do we have audio focus?
    enum AudioFocus {
        NoFocusNoDuck,    // we don't have audio focus, and can't duck
        NoFocusCanDuck,   // we don't have focus, but can play at a low volume
                          // ("ducking")
        Focused           // we have full audio focus
    }
    AudioFocus audioFocus = AudioFocus.NoFocusNoDuck;
    

    // this is how we get the music albumn art for the notification or remote control
    MusicRetriever playlist;
    Bitmap albumArt;
    ComponentName mediaButtonReceiver;
    MediaSessionWrapper mediaSession;
    /**
     * This decides in playSource whether the Wifi lock is acquired or released.
     */
    boolean isStreaming = false;
    
	
	final int notificationId = 1;
	Notification notification = null;
	String trackTitle = "UEFA";

   
	private static final String STREAM_URL = "http://www.uefa.com/MultimediaFiles/Podcast/Podcast/Podcast/02/01/48/13/2014813_MP3.mp3";
	private boolean wasStopRequested = false;		
    private boolean wasSeeking = false;	
    private int bufferPercent = 0;
    private String streamUrl = STREAM_URL;
	
	public AudioPlayerService() {
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	/**
	 * The player is created once, with its listeners. Later calls reset() it back to idle so
	 * setDataSource can be called again, and the listeners survive the reset.
	 */
	private void prepareMediaPlayer() {
        // make sure there's a MediaPlayer instance
        if (this.mediaPlayer == null) {
            this.mediaPlayer = new MediaPlayer();

            // make sure the CPU won't go to sleep while media is playing, and that
            // the media player plays at the same volume, not matter what happens
            // to other media sources (like the Music Player app playing).
            this.mediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);

            // we want the media player to notify us when it's ready preparing, 
            // and when it's done playing:
            this.mediaPlayer.setOnPreparedListener(this);
            this.mediaPlayer.setOnCompletionListener(this);
            this.mediaPlayer.setOnErrorListener(this);

        } else {
            this.mediaPlayer.reset();
        }
    }
	
    @Override
    public void onCreate() {
        super.onCreate();
        Log.i("AudioPlayerService", "onCreate");
        
        // The lock is only acquired in playSource while streaming. releaseResources drops it.
        this.wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE))
        		.createWifiLock(WifiManager.WIFI_MODE_FULL, "mylock");
        this.notificationManager = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);
        this.audioManager = (AudioManager)this.getSystemService(Context.AUDIO_SERVICE);
        
        playlist = new MusicRetriever(getContentResolver());
        (new PrepareTask(playlist, this)).execute();
        
        // create the Audio Focus Helper, if the Audio Focus feature is available (SDK 8 or above)
        if (android.os.Build.VERSION.SDK_INT >= 8) {
            this.audioFocusHelper = new AudioFocusHelper(getApplicationContext(), this);
        } else {
            this.audioFocus = AudioFocus.Focused; // no focus feature, so we always "have" audio focus
        }

        // Placeholder artwork sent with the remote control metadata for every track.
        this.albumArt = BitmapFactory.decodeResource(getResources(), R.drawable.empty);
        this.mediaButtonReceiver = new ComponentName(this, MusicIntentReceiver.class);
    }

	/* (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        // Unknown actions are ignored. The toggle action uses a different prefix from the others,
        // and each string must match exactly what senders use.
        String action = intent.getAction();
        if (action.equals("com.sellalin.ucom.view.action.TOGGLE_PLAYBACK")) this.togglePlayback();
        else if (action.equals("com.sellalin.flirt.view.action.PLAY")) this.play();
        else if (action.equals("com.sellalin.flirt.view.action.PAUSE")) this.pause2();
        else if (action.equals("com.sellalin.flirt.view.action.SKIP")) this.skipNext();
        else if (action.equals("com.sellalin.flirt.view.action.PREVIOUS")) this.skipPrevious();
        else if (action.equals("com.sellalin.flirt.view.action.STOP")) this.processStopRequest();
        else if (action.equals("com.sellalin.flirt.view.action.REWIND")) this.rewind();
        else if (action.equals("com.sellalin.flirt.view.action.FAST_FORWARD")) this.fastForward();
        else if (action.equals("com.sellalin.flirt.view.action.URL")) this.playFromIntent(intent);
        return START_NOT_STICKY; // Means we started the service, but don't want it to
                                 // restart in case it's killed.
    }
	
    private void togglePlayback() {
        // Retrieving, Preparing and Playing all go to pause2. In Retrieving that only clears
        // playOnRetrieve.
        if (this.state == State.Paused || this.state == State.Stopped) {
            this.play();
        }
        else {
            this.pause2();
        }
    }
    
    
    
    private void play() {
    	  // If we are Retrieving, just set the flag to start playing when we're ready
        if (this.state == State.Retrieving) {
            // Clearing pendingUri makes a pending start use the playlist rather than an earlier
            // URL.
            this.pendingUri = null;
            this.playOnRetrieve = true;
            return;
        }

        // If we're stopped, just go ahead to the next song and start playing
        this.requestAudioFocus();
        if (this.state == State.Stopped) {
            this.playSource(null);
        }
        // If we're paused, just continue playback and restore the 'foreground service' state.
        else if (this.state == State.Paused) {
            // Paused keeps a prepared player, so no new source is set here.
            this.state = State.Playing;
            this.mediaPlayer.start();
            if (this.isStreaming && !this.wifiLock.isHeld()) this.wifiLock.acquire();
            this.updateNotification(this.trackTitle);
            this.updateVolume();
        }
        
        if (this.mediaSession != null) {
            this.mediaSession.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
        }
    }
    
	private void onTrackStarted(String track) {
    }
	
	private void updateNotification(String track) {
    }
	
    private void pause2() {
        if (this.state == State.Retrieving) {
            // If we are still retrieving media, just clear the flag to start playing when we're ready
            this.playOnRetrieve = false;
            return;
        }

        if (this.state == State.Playing) {
            // Pause media player and cancel the 'foreground service' state.
            this.state = State.Paused;
            this.mediaPlayer.pause();
            // Paused keeps the MediaPlayer so its position survives. Foreground state and the Wifi
            // lock are dropped.
            this.releaseResources(false);  // while paused, we always retain the MediaPlayer
        }
        
        if (this.mediaSession != null) {
            this.mediaSession.setPlaybackState(RemoteControlClient.PLAYSTATE_PAUSED);
        }
    }
    
    private void rewind() {
        if (this.state == State.Playing || this.state == State.Paused) {
            // Seeking needs a prepared player, so it is only done in Playing or Paused.
            this.mediaPlayer.seekTo(0);
        }
    }
    
    private void fastForward() {
    }
    
    private void skipNext() {
        if (this.state == State.Playing || this.state == State.Paused) {
        }
    }
    
    private void skipPrevious() {
    	if (this.state == State.Playing || this.state == State.Paused) {
            this.playPreviousTrack();
        }
    }
    
    private void processStopRequest() {
    	Log.e("AudioPlayerService", "ProcessStopRequest");
        // A non-forced stop acts only from Playing or Paused. In Retrieving, Preparing or Stopped
        // it does nothing.
        this.stopPlayer(false);
    }

    private void playPreviousTrack() {
    }
    
    /**
     * @param force stop even if the player is neither playing nor paused
     */
    private void stopPlayer(boolean force) {
    	// force is used when the playlist has no track, where the state is already Stopped.
    	if (this.state == State.Playing || this.state == State.Paused || force) {
            this.state = State.Stopped;
            
            // let go of all resources...
            this.releaseResources(true);
            this.giveUpAudioFocus();
            if (this.mediaSession != null) this.mediaSession.setPlaybackState(RemoteControlClient.PLAYSTATE_STOPPED);
            // service is no longer necessary. Will be started again if needed.
            this.stopSelf();
        }
    }
    
    
    private void releaseResources(boolean releasePlayer) {
    	//stop being a foreground service
        stopForeground(true);

        // stop and release the Media Player, if it's available
        if (releasePlayer && this.mediaPlayer != null) {
            this.mediaPlayer.reset();
            this.mediaPlayer.release();
            this.mediaPlayer = null;
        }

        // we can also release the Wifi lock, if we're holding it
        if (this.wifiLock.isHeld()) this.wifiLock.release();
    }
    
    void giveUpAudioFocus() {
        // Focus is marked lost only when the helper reports a successful abandon. Without a helper
        // (SDK below 8) it stays Focused.
        if (this.audioFocus == AudioFocus.Focused && this.audioFocusHelper != null && this.audioFocusHelper.abandonFocus()) {
            this.audioFocus = AudioFocus.NoFocusNoDuck;
        }
    }

    void updateVolume() {
        if (this.audioFocus == AudioFocus.NoFocusNoDuck) {
            // no audio focus and can't duck: pause, staying in Playing so focus gain resumes
            this.mediaPlayer.pause();
        } 
        else if (this.audioFocus == AudioFocus.NoFocusCanDuck) {
            // 0.1f is 10% of full volume on both channels while ducking.
            this.mediaPlayer.setVolume(0.1f, 0.1f);  // we'll be relatively quiet
        } 
        else {
            this.mediaPlayer.setVolume(1.0f, 1.0f); // we can be loud again
        }
    }
	
    private void playFromIntent(Intent intent) {
    	if (this.state == State.Retrieving) {
            // we'll play the media as soon as we're done retrieving
            this.pendingUri = intent.getData();
            this.playOnRetrieve = true;
        } 
        else if (this.state == State.Playing || this.state == State.Paused|| this.state == State.Stopped) {
            // play the URL/path given by the intent
            Log.i("AudioPlayerService", "Playing from URL/path: " + intent.getData().toString());
            
            streamUrl = intent.getData().toString();
            this.requestAudioFocus();
            this.playSource(intent.getData().toString());
        }
    }
    
    private void requestAudioFocus() {
        if (this.audioFocus != AudioFocus.Focused && this.audioFocusHelper != null && this.audioFocusHelper.requestFocus()) {
            this.audioFocus = AudioFocus.Focused;
        }
    }

    /**
     * @param itemUrl URL to play, or null to play a track from the playlist
     */
    private void playSource(String itemUrl) {
        // Setting Stopped first means an IOException below leaves the service Stopped, not
        // Preparing.
        this.state = State.Stopped;
        // This also releases the Wifi lock. It is acquired again below only when streaming.
        this.releaseResources(false); // release everything except MediaPlayer

        try {
            MusicRetriever.MusicTrack track;
            
            if (itemUrl != null) {
            	// set the source of the media player to a stream URL.
				prepareMediaPlayer();
				this.mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				this.mediaPlayer.setDataSource(itemUrl);

            	// If the URL we're playing is a streaming URL, we set "isStreaming" to true.
                // This will affect the wifi lock.
                this.isStreaming = itemUrl.startsWith("http:") || itemUrl.startsWith("https:");
                // URL sources get fixed placeholder metadata rather than values read from the
                // stream.
                track = new MusicRetriever.MusicTrack(0L, "FLX", "title", null, 200L);
            }
            
            else {
            	this.isStreaming = false; // playing a locally available song

            	// set the source of the media player a a content URI
                track = this.playlist.getRandomTrack();
                if (track == null) {
                	// no songs available:
                	this.stopPlayer(true);
                    return;
				}

				prepareMediaPlayer();
				this.mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				this.mediaPlayer.setDataSource(getApplicationContext(), track.getUri());
            }
            
            this.trackTitle = track.getTitle();
            
            // starts preparing the media player in the background. When it's done, it will call
            // our OnPreparedListener (that is, the onPrepared() method on this class, since we set
            // the listener to 'this').
            //
            // Until the media player is prepared, we *cannot* call start() on it!
            this.state = State.Preparing;
            this.updateNotification(this.trackTitle);
            MediaButtonHelper.registerMediaButtonReceiver(this.audioManager, this.mediaButtonReceiver);

            // The remote control client is created once and reused for every later track.
            if (this.mediaSession == null) {
            	Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
            	intent.setComponent(this.mediaButtonReceiver);
            	
            	this.mediaSession = new MediaSessionWrapper(PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_IMMUTABLE));
                RemoteControlHelper.registerClient(this.audioManager, this.mediaSession);
            }

            this.mediaSession.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
            this.mediaSession.setTransportControlFlags(RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS
                    | RemoteControlClient.FLAG_KEY_MEDIA_REWIND
                    | RemoteControlClient.FLAG_KEY_MEDIA_PLAY
                    | RemoteControlClient.FLAG_KEY_MEDIA_PAUSE
                    | RemoteControlClient.FLAG_KEY_MEDIA_STOP
                    | RemoteControlClient.FLAG_KEY_MEDIA_NEXT);
            // editMetadata(true) clears the previous track's metadata before these values are
            // applied.
            this.mediaSession.editMetadata(true)
                                     .putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, track.getArtist())
                                     .putString(MediaMetadataRetriever.METADATA_KEY_ALBUM, track.getAlbum())
                                     .putString(MediaMetadataRetriever.METADATA_KEY_TITLE, track.getTitle())
                                     .putLong(MediaMetadataRetriever.METADATA_KEY_DURATION, track.getDuration())
                                     .putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK, albumArt)
                                     .apply();
            
            // This returns immediately and onPrepared or onError follows. The player cannot be
            // started before that.
            this.mediaPlayer.prepareAsync();

            // If we are streaming from the internet, we want to hold a Wifi lock, which prevents
            // the Wifi radio from going to sleep while the song is playing. If, on the other hand,
            // we are *not* streaming, we want to release the lock if we were holding it before.
            if (this.isStreaming) this.wifiLock.acquire();
            else if (this.wifiLock.isHeld()) this.wifiLock.release();
        } 
        catch (IOException ex) {
            // The error is logged and shown, and the player is stopped.
            Log.e("AudioPlayerService", "IOException playing next song: " + ex.getMessage());
            ex.printStackTrace();
            Toast.makeText(this, getString(R.string.error_playing_audio), Toast.LENGTH_SHORT).show();
            this.stopPlayer(true);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // The media player finished playing the current song, so we stop.
    	this.processStopRequest();
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        // The media player is done preparing. That means we can start playing!
        this.state = State.Playing;
        player.start();
        this.onTrackStarted(this.trackTitle);
        // The volume is matched to the current focus state (full, ducked or unchanged).
        this.updateVolume();
    }

    @Override
    public boolean onError(MediaPlayer player, int what, int extra) {
        Toast.makeText(this, getString(R.string.error_playing_audio), Toast.LENGTH_SHORT).show();
        Log.e("AudioPlayerService", "Error: what=" + String.valueOf(what) + ", extra=" + String.valueOf(extra));

        // Unlike stopPlayer, this path does not call stopSelf, so the service keeps running.
        this.state = State.Stopped;
        this.releaseResources(true);
        this.giveUpAudioFocus();
        // Returning true stops MediaPlayer from also calling onCompletion for this error.
        return true; // true indicates we handled the error
    }

    @Override
    public void onFocusGained() {
        this.audioFocus = AudioFocus.Focused;
        // The volume is touched only in Playing, because in other states the player may be null.
        if (this.state == State.Playing) {
            if (!this.mediaPlayer.isPlaying()) this.mediaPlayer.start();
            this.updateVolume();
        }
    }

    @Override
    public void onFocusLost(boolean canDuck) {
    	this.audioFocus = canDuck ? AudioFocus.NoFocusCanDuck : AudioFocus.NoFocusNoDuck;
        // isPlaying() throws IllegalStateException in some player states. It is caught so a focus
        // change cannot crash the service.
        try {
        	if (this.mediaPlayer != null && this.mediaPlayer.isPlaying()) this.updateVolume();
        }
        catch(Exception ex) {
        	ex.printStackTrace();
        }
    }
	
	@Override
	public void onDestroy() {
	    super.onDestroy();
		Log.i("AudioPlayerService", "onDestroy");
		
		this.state = State.Stopped;
        this.releaseResources(true);
        this.giveUpAudioFocus();
	}

	@Override
	public void onPrepared2() {
		// Retrieval is finished. Leaving Retrieving lets play and URL requests act directly from
		// now on.
		this.state = State.Stopped;
        
		// If we should play immediately after prepared, start playback
        if (this.playOnRetrieve) {
        	// play a specific URL, if we have it
            this.requestAudioFocus();
        	// A null pendingUri plays a track from the playlist instead.
        	this.playSource(this.pendingUri == null ? null : this.pendingUri.toString() );
        }
	}
	
	@Override
	public void pause() {
		// These MediaPlayerControl calls use the player directly and need it to be non-null.
		this.mediaPlayer.pause();
	}
	
	@Override
	public int getDuration() {
		return this.mediaPlayer.getDuration();
	}
	
	@Override
	public int getCurrentPosition() {
		try {
			// Any failure, including a null player, reports position 0.
			return this.mediaPlayer.getCurrentPosition();
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
		return 0;
	}
	
	@Override
	public void seekTo(int pos) {
		this.mediaPlayer.seekTo(pos);
	}

	
	@Override
	public void start() {
		this.mediaPlayer.start();
	}

	
	@Override
	public boolean isPlaying() {
		return this.mediaPlayer.isPlaying();
	}

	
	@Override
	public void onFileError(String url, Exception ex) {
	}

	@Override
	public boolean canPause() {
		return true;
	}

	@Override
	public boolean canSeekBackward() {
		return true;
	}

	@Override
	public boolean canSeekForward() {
		return true;
	}

	@Override
	public int getBufferPercentage() {
		return this.bufferPercent;
	}

	@Override
	public int getAudioSessionId() {
		return 0;
	}

	@Override
	public void onDownloadProgress(String url, int percent) {
	}

	@Override
	public void onFileCached(String url) {
		Log.d("AudioPlayerService", "handleFileObjectCached() " + url);
		try {
			// The cache entry is resolved relative to getFilesDir(). The player must be non-null
			// and idle for setDataSource.
			String languageFile = new File(getFilesDir(), FileObjectCache.getInstance().getEntry(url).toString()).getAbsolutePath();
			this.mediaPlayer.setDataSource(languageFile);
			this.mediaPlayer.setLooping(false);
			this.mediaPlayer.prepareAsync();
		}
		catch(IOException ex) {
			Log.e("AudioPlayerService", "handleFileObjectCached() IO Exception\n" + url);
			ex.printStackTrace();
		}
	}
}
