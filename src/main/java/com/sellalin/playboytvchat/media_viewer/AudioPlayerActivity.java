/*
 * Plays one audio clip for a profile screen, taken either from a path passed in the launching
 * intent or from a stream address built from the user's audio entry, and shows the user's name and
 * small photo. onCreate builds a single MediaPlayer and its controller through onRegistered, then
 * hands each source to FileObjectCache. onFileCached receives each cached file and either loads
 * the photo or gives the file to the player, which prepares asynchronously and starts in
 * onPrepared. The activity acts as the controller's MediaPlayerControl, forwarding each call to
 * the same player. The playRequested flag is shared by the toggle, the listeners and the touch
 * handler, and it decides whether a prepared player starts.
 */
package com.sellalin.playboytvchat.media_viewer;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.Toast;

import com.sellalin.common.filecache.FileObjectCache;
import com.sellalin.common.filecache.FileObjectListener;
import com.sellalin.playboytvchat.base.BaseActivity;
import com.sellalin.playboytvchat.model.AudioVideoModel;
import com.sellalin.playboytvchat.model.DataModel;
import com.sellalin.playboytvchat.model.UserModel;
import com.sellalin.playboytvchat.model.SettingsHolder;
import com.sellalin.playboytvchat.ui.CustomMediaController;
import com.sellalin.xpandedlibrary.R;

import java.io.File;
import java.io.IOException;

@SuppressWarnings("deprecation")
@SuppressLint("NewApi")
public class AudioPlayerActivity extends BaseActivity implements MediaController.MediaPlayerControl, FileObjectListener
{
    private ImageView profilePic = null;
    private UserModel user;
    private DataModel data;
    private MediaPlayer mediaPlayer = null;
    private CustomMediaController mediaController = null;
    /**
     * Last percentage reported by the buffering listener, handed back to the controller through
     * getBufferPercentage.
     */
    private int bufferPercentage = 0;
    /**
     * Full photo address, compared against each onFileCached path to tell the photo apart from
     * audio; it stays null in the PATH branch and when the user has no small photo.
     */
    private String photoPath = null;
    private TextView bufferingText;
    /**
     * True from the moment a file is enqueued until stop, completion or error; onPrepared and the
     * touch handler both check it.
     */
    private boolean playRequested = false;
    /**
     * Held so onDestroy can recycle the decoded photo.
     */
    private Bitmap dlgBitmap;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // When relaunchIfDead reports true, onCreate returns before any view or player exists, so
        // onDestroy must tolerate a null mediaPlayer.
        if (relaunchIfDead()) {
            return;
        } else {
            prepareWindow();
        }
        
        Log.d("AudioPlayerActivity", "onCreate ");
        setContentView(R.layout.audio_player);

        user = (UserModel) getIntent().getSerializableExtra("USER");
        data = (DataModel) getIntent().getSerializableExtra("DATA");
        profilePic = (ImageView) findViewById(R.id.profile_pic);
        bufferingText = (TextView) findViewById(R.id.buffering);

        TextView profileNameView = (TextView) findViewById(R.id.profilename);

        // The player, its listeners and the controller must exist before playAudio or the
        // FILENAME branch runs, because both use mediaPlayer and mediaController directly.
        onRegistered();

        String path = getIntent().getStringExtra("PATH");
        // The PATH branch hides the avatar and never enqueues a photo, so photoPath stays null.
        if (path != null && path.length() > 0)
        {
            String username = getIntent().getStringExtra("USERNAME");
            if (username != null)
                profileNameView.setText(username);
            playAudio(path);
            profilePic.setVisibility(View.GONE);
        }
        else
        {
            // This branch dereferences user, and the stream case also reads data, so the intent
            // must carry USER, and DATA where needed, whenever PATH is missing or empty.
            if (user.isGenderFemale())
                profilePic.setImageResource(R.drawable.avatar_female_thumbnail);
            else profilePic.setImageResource(R.drawable.avatar_male_thumbnail);
    
            profileNameView.setText(user.getProfileName());
    
            String filename = getIntent().getStringExtra("FILENAME");
            Log.i("AudioPlayerActivity", "Filename: "+filename);
            if (filename != null)
            {
                try
                {
                    // This plays synchronously without playAudio, so playRequested stays false
                    // and the touch handler never shows the controller for this file.
                    mediaPlayer.setDataSource(filename);
                    mediaPlayer.prepare();
                    mediaPlayer.start();
                }
                catch (IOException e)
                {
                    runOnUiThread(new Runnable() {
                        
                        @Override
                        public void run()
                        {
                            Toast.makeText(AudioPlayerActivity.this, getResources().getString(R.string.error_playing_audio), Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
            else
            {
                // The photo is only requested when a non-empty small name exists; the result
                // arrives later through onFileCached.
                if (user.getPhotos().getSmall() != null && user.getPhotos().getSmall().length() > 0)
                {
                    photoPath = data.getPhotosPath() + "/" + user.getPhotos().getSmall();
                    FileObjectCache.getInstance().enqueue(photoPath, this, true);
                }
    
                AudioVideoModel audio = user.getAudio();
                if (audio != null && audio.getPath() != null && audio.getPath().length() > 0)
                {
                    // Operators use a separate stream base.
                    String audioStreamUrl = (user.isOperator() ? data.getAudioStreamOperators() : data.getAudioStream());
                    Log.e("AudioPlayerActivity", "pre-audio path: " + audioStreamUrl);
                    // The separator is added only when settings are enabled: a base "stream" with
                    // path "a.mp3" becomes "stream/a.mp3". With settings disabled the base is used
                    // as is, so it must already end with a slash.
                    if (SettingsHolder.getInstance(AudioPlayerActivity.this).isEnabled() && audioStreamUrl.length() > 0 && !audioStreamUrl.endsWith("/"))
                        audioStreamUrl += "/";
                    playAudio(audioStreamUrl + audio.getPath());
                }
            }
        }
    }
    
    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // The bitmap is recycled before the reference is dropped, freeing its pixels without
        // waiting for garbage collection.
        if (dlgBitmap != null)
            dlgBitmap.recycle();
        dlgBitmap = null;
        
        if (mediaPlayer != null)
        {
            // Pause and reset run only while playing; release runs in every case, so the native
            // player is freed once.
            if (mediaPlayer.isPlaying())
            {
                pause();
                mediaPlayer.reset();
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }
    
    @Override
    public void onBackPressed()
    {
        finish();
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Platforms before API level 5 have no onBackPressed dispatch, so the first back key press
        // is routed there by hand.
        if (Build.VERSION.SDK_INT < 5 && keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
        {
            onBackPressed();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    // Toggles playback: stops when already requested, otherwise requests the file from the cache
    private void playAudio(String path)
    {
        if (playRequested)
        {
            Log.d("AudioPlayerActivity", "playAudio() stop pressed");
            // Stop followed by reset returns the player to its idle state, which a later
            // setDataSource in onFileCached requires.
            mediaPlayer.stop();
            mediaPlayer.reset();
            mediaController.hide();
            playRequested = false;
        }
        else
        {
            Log.d("AudioPlayerActivity", "playAudio() play pressed");
            // Playback does not start here; it begins only after the cache calls onFileCached and
            // preparation completes.
            FileObjectCache.getInstance().enqueue(path, this, true);
            playRequested = true;
        }
    }

    private void loadProfileBitmap(String filepath)
    {
        // Called with photoPath; if decoding fails, the cached entry is removed and the avatar
        // resource stays in place.
        dlgBitmap = FileObjectCache.getInstance().loadBitmap(filepath);
        if (dlgBitmap == null)
            FileObjectCache.getInstance().removeCached(photoPath);
        else profilePic.setImageBitmap(dlgBitmap);
    }

    private void onRegistered()
    {
        mediaPlayer = new MediaPlayer();
        
        // Every buffering update refreshes both the on-screen percentage and the value that the
        // controller reads.
        mediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener()
        {
            @Override
            public void onBufferingUpdate(MediaPlayer mp, int percent)
            {
                bufferPercentage = percent;
                bufferingText.setText(getString(R.string.buffering) + " " + percent+"%");
            }
        });
        
        // Completion hides the controller, resets the player and closes the activity, so a clip
        // plays at most once per launch.
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
        {
            @Override
            public void onCompletion(MediaPlayer mp)
            {
                Log.d("AudioPlayerActivity", "onCompletion()");
                mediaController.hide();
                playRequested = false;
                mp.reset();
                finish();
            }
        });

        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
        {
            @Override
            public void onPrepared(MediaPlayer mp)
            {
                Log.d("AudioPlayerActivity", "onPrepared()");
                // If the toggle cleared playRequested before preparation finished, the prepared
                // player is left unstarted; show(0) keeps the controller visible until it is
                // hidden explicitly.
                if (playRequested)
                {
                    mp.setLooping(false);
                    mp.start();
                    mediaController.show(0);
                    bufferingText.setText(getString(R.string.playing));
                }
            }
        });
        
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener()
        {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra)
            {
                Log.d("AudioPlayerActivity", "onError()");
                mediaController.hide();
                playRequested = false;
                mp.reset();
                Toast.makeText(AudioPlayerActivity.this, "Failed to play", Toast.LENGTH_LONG).show();
                bufferingText.setText(getString(R.string.try_again));
                return true;
            }
        });
        
        mediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp,
               int what,
               int extra)
            {
                // Returning false leaves every info event unhandled.
                return false;
            }
         });

        View mediaHolder = (View) findViewById(R.id.audio_player_holder);
        // The controller is anchored to the player holder and driven by this activity's
        // MediaPlayerControl methods.
        mediaController = new CustomMediaController(this);
        mediaController.setAnchorView(mediaHolder);
        mediaController.setMediaPlayer(this);
        mediaController.setEnabled(true);
        mediaController.bringToFront();

        // Kept hidden until onPrepared shows it.
        mediaController.hide();
        
        mediaHolder.setOnTouchListener(new android.view.View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                // A touch only toggles the controller while a requested clip is actually playing;
                // the down event is consumed only in that case, and every other touch passes
                // through.
                if (event.getAction() == MotionEvent.ACTION_DOWN && playRequested && mediaController != null && mediaPlayer != null && mediaPlayer.isPlaying())
                {
                    if (mediaController.isShowing())
                        mediaController.hide();
                    else mediaController.show(0);
                    return true;
                }
                return false;
            }
        });
    }
    
    @Override
    public boolean canPause()
    {
        return true;
    }

    @Override
    public boolean canSeekBackward()
    {
        return true;
    }

    @Override
    public boolean canSeekForward()
    {
        return true;
    }

    @Override
    public int getBufferPercentage()
    {
        return bufferPercentage;
    }

    @Override
    public int getCurrentPosition()
    {
        // The player can throw when it is in the wrong state, for example after reset; the three
        // getters catch that and return fallbacks of 0, -1 and false.
        try
        {
            return mediaPlayer.getCurrentPosition();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return 0;
    }

    @Override
    public int getDuration()
    {
        try
        {
            return mediaPlayer.getDuration();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return -1;
    }

    @Override
    public boolean isPlaying()
    {
        try
        {
            return mediaPlayer.isPlaying();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public void pause()
    {
        // Unlike the getters, pause, seekTo and start forward straight to the player without
        // catching anything.
        mediaPlayer.pause();
    }

    @Override
    public void seekTo(int arg0)
    {
        mediaPlayer.seekTo(arg0);
    }

    @Override
    public void start()
    {
        mediaPlayer.start();
    }

    @Override
    public int getAudioSessionId()
    {
        // No real audio session is reported to the controller.
        return 0;
    }

    @Override
    public void onFileCached(final String filepath)
    {
        Log.d("AudioPlayerActivity", "handleFileObjectCached() "+filepath);
        // Photo loading is posted to the UI thread because it sets the ImageView.
        if (filepath.equals(photoPath))
        {
            runOnUiThread(new Runnable() {
                
                @Override
                public void run()
                {
                    loadProfileBitmap(photoPath);
                }
            });
        }
        else if (mediaPlayer != null)
        {
            try
            {
                // The cache entry's string form names a file inside the app's files directory, and
                // that absolute path is what the player opens.
                String filename = new File(getFilesDir(), FileObjectCache.getInstance().getEntry(filepath).toString()).getAbsolutePath();
                mediaPlayer.setDataSource(filename);
                mediaPlayer.setLooping(false);
                // Asynchronous preparation leads to onPrepared, which starts playback only if it
                // is still requested.
                mediaPlayer.prepareAsync();
            }
            catch (IOException e)
            {
                runOnUiThread(new Runnable() {
                    
                    @Override
                    public void run()
                    {
                        Toast.makeText(AudioPlayerActivity.this, getResources().getString(R.string.error_playing_audio), Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }
    }

    /**
     * Download progress is ignored; the on-screen percentage comes only from the player's
     * buffering updates.
     */
    @Override
    public void onDownloadProgress(String url, int progress)
    {
        
    }

    /**
     * Cache download errors are ignored, so a failed fetch leaves the buffering text unchanged.
     */
    @Override
    public void onFileError(String url, Exception ex)
    {
        
    }
}
