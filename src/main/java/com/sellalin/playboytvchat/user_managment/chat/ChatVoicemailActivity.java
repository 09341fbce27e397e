/*
 * Lists the user's voicemails and plays a chosen clip in place. onCreate builds the list and a
 * MediaPlayer whose MediaController is driven through this activity, then requests the voicemail
 * document, and onDocumentReady swaps the parsed list into the adapter. Tapping a row's play icon
 * marks that icon as playing and queues the clip in the file cache; onFileCached hands the cached
 * file to the player, which starts once prepared. When playback completes, a dialog offers to
 * delete or save the message, and the chosen update is posted before the list reloads. The fields
 * playingButton and pendingMessage carry the playback state between these callbacks.
 */
package com.sellalin.playboytvchat.user_managment.chat;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.Toast;

import com.sellalin.common.filecache.FileObjectCache;
import com.sellalin.common.filecache.FileObjectListener;
import com.sellalin.playboytvchat.base.BaseActivity;
import com.sellalin.playboytvchat.controller.FlirtController;
import com.sellalin.playboytvchat.controller.VoiceMessagesParser;
import com.sellalin.playboytvchat.error.ErrorDialog;
import com.sellalin.playboytvchat.livechat.LivePhoneChatActivity;
import com.sellalin.playboytvchat.model.ApplicationModel;
import com.sellalin.playboytvchat.model.UserModel;
import com.sellalin.playboytvchat.model.VoiceMessageModel;
import com.sellalin.playboytvchat.model.VoiceMessagesModel;
import com.sellalin.playboytvchat.network.XmlHttpTransaction;
import com.sellalin.playboytvchat.utils.AnalyticsTracker;
import com.sellalin.playboytvchat.utils.DateUtils;
import com.sellalin.playboytvchat.utils.UiUtils;
import com.sellalin.playboytvchat.video_chat.BaseVideoCall;
import com.sellalin.xpandedlibrary.R;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class ChatVoicemailActivity extends BaseVideoCall implements MediaController.MediaPlayerControl, FileObjectListener {

    private VoicemailAdapter voicemailAdapter;
    private ListView listView;
    private VoiceMessagesModel voiceMessagesModel = null;
    /**
     * Null until the first document arrives. The adapter reads this field rather than its own
     * backing list, so assigning it and calling notifyDataSetChanged is how the rows refresh.
     */
    private List<VoiceMessageModel> voiceMessages = null;
    private MediaPlayer mediaPlayer = null;
    private MediaController mediaController = null;
    /**
     * Icon of the clip being fetched or played. It is set as soon as play is tapped, before the
     * download finishes, and null means nothing is in progress.
     */
    private ImageView playingButton = null;
    /**
     * Last buffering percentage reported by the player, handed back to the MediaController through
     * getBufferPercentage.
     */
    private int bufferPercent = 0;
    /**
     * Message whose playback completion raises the delete or save dialog. It is cleared by either
     * dialog action.
     */
    private VoiceMessageModel pendingMessage = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("ChatVoiceMailActivity", "onCreate");
        // All setup runs only when relaunchIfDead() returns false.
        if (!relaunchIfDead()) {
            voiceMessagesModel = ApplicationModel.getInstance().getVoiceMessagesModel();
            prepareWindow();
            setContentView(R.layout.voicemail);
            UiUtils.setTextViewFont(this, ((TextView) findViewById(R.id.header_title)), 1);
            listView = ((ListView) findViewById(R.id.listview));
            voicemailAdapter = new VoicemailAdapter();
            getListView().setAdapter(voicemailAdapter);
            // The empty view stays hidden during the first download and is attached only in
            // onDocumentReady, so the no-messages text does not show while the list is still
            // loading.
            findViewById(android.R.id.empty).setVisibility(View.GONE);
            buildSubnavTabs(this, messageTabs, 14);
            setActionButtons(-1, -1, -1);
            setHeaderTitle(getString(R.string.messages));
            // Must follow setContentView and the listView lookup, because initMediaPlayer finds
            // R.id.main and puts touch listeners on the list.
            initMediaPlayer();

            loadVoicemails();

            getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

                public void onItemClick(AdapterView<?> arg0, View arg1, int position, long id) {
                    // Rows with no user, such as guest callers, and positions past the current
                    // list show a toast instead of a profile.
                    if (voiceMessages.size() > position && voiceMessages.get(position).getUser() != null) {
                        openMemberProfile(voiceMessages.get(position).getUser(), voiceMessagesModel);
                    } else {
                        Toast.makeText(ChatVoicemailActivity.this, R.string.guest_users_msg, Toast.LENGTH_LONG).show();
                    }
                }
            });
            /**
             * añadir un boton que lleve a livechat
             *
             */
            BaseActivity.isLiveChatEnabled();
            ((Button) findViewById(R.id.btn_go_to_live_chat)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Live chat replaces this screen, so the activity finishes after starting it.
                    openActivity(LivePhoneChatActivity.class, null);
                    finish();
                }
            });

            AnalyticsTracker.getInstance(getApplication(), this).trackView( "voicemail_messages");

        }
    }

    private ListView getListView() {
        return listView;
    }

    /**
     * Also called after a successful delete or save. The result comes back through onDocumentReady
     * or onDocumentError on this activity.
     */
    private void loadVoicemails() {

        showProgress(getString(R.string.downloading), false);
        FlirtController.getInstance().loadDocument(this, this, "mypage/voicemail",
                new VoiceMessagesParser());
    }


    @Override
    public void onDocumentReady(String message) {
        Log.d("ChatVoiceMailActivity", "handleDocumentParsed()");
        hideProgressDialog();
        runOnUiThread(new Runnable() {
            public void run() {
                Log.d("ChatVoiceMailActivity", "dataset changed");
                voiceMessages = voiceMessagesModel.getVoiceMails();
                voicemailAdapter.notifyDataSetChanged();
                getListView().setEmptyView(findViewById(android.R.id.empty));
            }
        });
    }


    @Override
    public void onDocumentError(String arg0, Exception e) {
        hideProgressDialog();
        if (!isFinishing()) {
            reportError(this, e);
        }
    }

    /**
     * Binds each VoiceMessageModel to a recycled voicemail_row. Every icon and text is set on each
     * bind, so a reused row never keeps another message's state.
     */
    class VoicemailAdapter extends ArrayAdapter<VoiceMessageModel> {

        VoicemailAdapter() {
            super(ChatVoicemailActivity.this, R.layout.voicemail_row, voiceMessages);
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;

            if (row == null) {
                LayoutInflater inflater = getLayoutInflater();
                row = inflater.inflate(R.layout.voicemail_row, parent, false);
            }

            // The play listener is rebuilt on each bind because rows are recycled. The clip URL is
            // the model's voicemail path followed by the id, so id 42 produces a URL ending in 42.
            final VoiceMessageModel voiceMessage = voiceMessages.get(position);
            final long id = voiceMessage.getId();
            row.findViewById(R.id.play_icon).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    final String url = voiceMessagesModel.getVoicemailPath() + id;
                    Log.d("ChatVoiceMailActivity", "Playing voicemail: " + url);
                    playVoicemail(url, (ImageView) v, voiceMessage);
                }
            });
            final UserModel user = voiceMessage.getUser();
            ImageView onlineImageView = (ImageView) row.findViewById(R.id.online);
            ImageView takingCallsImageView = (ImageView) row.findViewById(R.id.taking_calls_icon);
            TextView profileNameTextView = ((TextView) row.findViewById(R.id.profile_name));
            TextView dateTextView = ((TextView) row.findViewById(R.id.date));
            ImageView unreadMessageImageView = (ImageView) row.findViewById(R.id.message_icon);
            // set online status
            if (user != null && user.getOnline() != null && user.getOnline() > 0) {
                onlineImageView.setImageResource(R.drawable.status_icon_online);
            } else {
                onlineImageView.setImageResource(R.drawable.offline_icon);
            }

            //set taking calls status
            if (user != null && user.getDcStatus() != null && user.getDcStatus() == 3) {
                takingCallsImageView.setImageResource(R.drawable.taking_calls_icon);
            } else if (user != null && user.getDcStatus() != null && user.getDcStatus() == 2) {
                takingCallsImageView.setImageResource(R.drawable.voicemail_icon);
            } else {
                takingCallsImageView.setImageBitmap(null);
            }

            ImageView premiumImageView = (ImageView) row.findViewById(R.id.premium);
            if (user != null && user.isPremium()) {
                premiumImageView.setImageResource(R.drawable.status_icon_premium);
            } else {
                premiumImageView.setImageBitmap(null);
            }

            // The name falls back in order: the user's profile name, then Guest when a caller
            // number is present and non-empty, then Unknown.
            if (user != null) {
                profileNameTextView.setText(user.getProfileName());
            } else if (voiceMessage.getNumber() != null && voiceMessage.getNumber().length() != 0) {
                profileNameTextView.setText(getResources().getText(R.string.guest));
            } else {
                profileNameTextView.setText(getResources().getText(R.string.unknown));
            }

            if (voiceMessage.getDate() != null) {
                dateTextView.setText(DateUtils.instance.formatDate(ChatVoicemailActivity.this, voiceMessage.getDate(), 4));
            } else {
                dateTextView.setText("");
            }

            // Read messages show the row arrow, and unread ones show the unread icon.
            if (voiceMessage.isMessageRead()) {
                unreadMessageImageView.setImageResource(R.drawable.row_arrow);
            } else {
                unreadMessageImageView.setImageResource(R.drawable.unreadmessage_icon);
            }

            return row;
        }

        @Override
        public int getCount() {
            if (voiceMessages != null) {
                return voiceMessages.size();
            }
            return 0;
        }
    }

    public void onPause() {
        super.onPause();
        // Stop audio if playing. A player already reset to idle is not stopped again, which
        // would report an error while the screen is left.
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
        }
        // Reset returns the player to idle, so the next clip can set a new data source. Clearing
        // playingButton lets the next tap start playback fresh.
        mediaPlayer.reset();
        if (playingButton != null) {
            playingButton.setImageResource(R.drawable.audio_btn);
        }
        playingButton = null;
    }

    /**
     * Registers the player callbacks and creates a controller anchored to R.id.main that drives
     * playback through this activity's MediaPlayerControl methods.
     */
    private void initMediaPlayer() {
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
            public void onBufferingUpdate(MediaPlayer mp, int percent) {
                bufferPercent = percent;
            }
        });
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            // Reset is needed before onFileCached can set another data source. The dialog appears
            // only when a message is pending: an unread message offers Save, and a read one offers
            // Keep.
            public void onCompletion(MediaPlayer mp) {
                Log.d("ChatVoiceMailActivity", "onCompletion()");
                if (playingButton != null) {
                    playingButton.setImageResource(R.drawable.audio_btn);
                    playingButton = null;
                }
                mediaController.hide();
                mp.reset();
                if (pendingMessage != null) {
                    int message = 0;
                    String positiveButton = null;
                    if (!pendingMessage.isMessageRead()) {
                        positiveButton = getString(R.string.save);
                        message = R.string.voicemail_message_action_options;
                    } else {
                        positiveButton = getString(R.string.keep);
                        message = R.string.voicemail_message_action_options_keep;
                    }
                    showDialog(11,
                            getString(R.string.app_name),
                            getString(message),
                            getString(R.string.delete),
                            positiveButton);
                }
            }
        });
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

            public void onPrepared(MediaPlayer mp) {
                Log.d("ChatVoiceMailActivity", "onPrepared()");
                mp.setLooping(false);
                mp.start();
                // A timeout of 0 keeps the controller visible until hide() is called.
                mediaController.show(0);
            }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {

            // Returning true marks the error as handled, so the player does not also call
            // onCompletion and the delete or save dialog is not raised.
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Log.d("ChatVoiceMailActivity", "onError()");
                if (playingButton != null) {
                    playingButton.setImageResource(R.drawable.audio_btn);
                    playingButton = null;
                }
                mediaController.hide();
                mp.reset();
                ErrorDialog.showError(ChatVoicemailActivity.this, R.string.unable_to_play_audio, R.string.error_playing_audio);
                return true;
            }
        });
        mediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {

            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                // Returning false leaves info events unhandled.
                return false;
            }
        });

        View refView = findViewById(R.id.main);
        mediaController = new MediaController(this);
        mediaController.setAnchorView(refView);
        mediaController.setMediaPlayer(this);
        mediaController.setEnabled(true);
        mediaController.bringToFront();
        mediaController.hide();
        // Touches on the main view or the list toggle the controller while a clip plays.
        refView.setOnTouchListener(touchListener);
        getListView().setOnTouchListener(touchListener);
    }

    @Override
    protected void onPositiveAction(int actionId) {
        switch (actionId) {
            case 11:
                if (pendingMessage != null) {
                    updateVoicemail("mypage/voicemail/delete/?message_id=", pendingMessage.getId());
                    pendingMessage = null;
                }
                break;
        }
    }

    @Override
    protected void onNegativeAction(int actionId) {
        switch (actionId) {
            case 11:
                if (pendingMessage != null) {
                    if (!pendingMessage.isMessageRead()) {
                        updateVoicemail("mypage/voicemail/save/?message_id=", pendingMessage.getId());
                    }
                    pendingMessage = null;
                }
                break;
        }
    }

    /**
     * Builds the URL from the prefix and id, so the delete prefix with id 42 ends in
     * message_id=42. It posts the request with a progress message, and a nonzero response code
     * reloads the list on the UI thread.
     */
    private void updateVoicemail(String urlPrefix, long id) {
        String url = urlPrefix + id;
        XmlHttpTransaction transaction = new XmlHttpTransaction(this) {
            @Override
            protected void notifySuccess(int responseCode) {
                if (responseCode != 0) {
                    ChatVoicemailActivity.this.runOnUiThread(new Runnable() {
                        public void run() {
                            loadVoicemails();
                        }
                    });
                }
            }
        };
        transaction.performPostTransaction();
        transaction.withPrefixedUrl(url).setProgressMessage(R.string.updating).start();
    }

    /**
     * Handles three cases for a tapped icon: another clip is busy, the playing icon is tapped
     * again to stop, or a new clip starts.
     */
    private void playVoicemail(String url, ImageView v, VoiceMessageModel voiceMessage) {

        AnalyticsTracker.getInstance(getApplication(), this).trackEvent("Read Messages", "play_voicemail", "", 0);
        Log.d("ChatVoiceMailActivity", url);
        if ((playingButton != null) && (playingButton != v)) {
            // Already playing different clip
            Log.d("ChatVoiceMailActivity", "playAudio() play while in playback");
            Toast.makeText(this, R.string.audio_already_playing, Toast.LENGTH_SHORT).show();
        } else if (playingButton == v) {
            // Stop button pressed. A clip still downloading is cancelled with its progress, so it
            // does not play later, and a player that is not playing yet is only reset.
            Log.d("ChatVoiceMailActivity", "playAudio() stop pressed");
            FileObjectCache.getInstance().cancel(url, this);
            setHeaderProgressVisible(false);
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.reset();
            playingButton.setImageResource(R.drawable.audio_btn);
            playingButton = null;
            mediaController.hide();
        } else {
            try {
                // Play button was pressed
                Log.d("ChatVoiceMailActivity", "playAudio() play pressed");
                // Set only for the clip that plays, so a tap refused because another clip is
                // playing leaves the completion dialog on the playing clip's message.
                pendingMessage = voiceMessage;
                playingButton = v;
                v.setImageResource(R.drawable.audio_stop_btn);
                setHeaderProgressVisible(true);
                // The fetch is asynchronous. onFileCached or onFileError follows.
                FileObjectCache.getInstance().enqueue(url, this, true);
            } catch (Exception e) {
                ErrorDialog.showError(this, R.string.unable_to_play_audio, R.string.error_playing_audio);
            }
        }
    }

    /**
     * The methods from here to start() delegate the MediaController's queries and commands
     * straight to the player.
     */
    public int getBufferPercentage() {
        return bufferPercent;
    }

    public int getCurrentPosition() {
        return mediaPlayer.getCurrentPosition();
    }

    public int getDuration() {
        return mediaPlayer.getDuration();
    }

    public boolean isPlaying() {
        return mediaPlayer.isPlaying();
    }

    public void pause() {
        mediaPlayer.pause();
    }

    public void seekTo(int delta) {
        mediaPlayer.seekTo(delta);
    }

    public void start() {
        mediaPlayer.start();
    }

    /**
     * Failures arrive through runOnUiThread, so the header indicator and icon are updated on the
     * UI thread.
     */
    public void onFileError(String uri, Exception e) {
        Log.e("ChatVoiceMailActivity", "handleFileObjectCacheError() " + uri, e);
        runOnUiThread(new Runnable() {
            public void run() {
                setHeaderProgressVisible(false);
                // The clip never plays, so its icon and the playing state are cleared.
                if (playingButton != null) {
                    playingButton.setImageResource(R.drawable.audio_btn);
                    playingButton = null;
                }
            }
        });
    }

    /**
     * UI changes are posted to the UI thread, while the player is prepared directly in this
     * callback.
     */
    public void onFileCached(String url) {
        Log.d("ChatVoiceMailActivity", "handleFileObjectCached()");
        runOnUiThread(new Runnable() {
            public void run() {
                setHeaderProgressVisible(false);
            }
        });
        try {
            // The cache entry is a name under the app's files directory, resolved here to an
            // absolute path.
            String filePath = new File(this.getFilesDir(), FileObjectCache.getInstance().getEntry(url).toString()).getAbsolutePath();
            mediaPlayer.setDataSource(filePath);
            mediaPlayer.setLooping(false);
            // prepareAsync returns at once, and onPrepared starts playback and shows the
            // controller.
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(ChatVoicemailActivity.this, getString(R.string.unable_to_play_audio), Toast.LENGTH_SHORT).show();
                }
            });
        }
    }
    
    
    /**
     * Acts only on ACTION_DOWN while a clip is playing. Returning true consumes the touch, so
     * toggling the controller does not also click a row.
     */
    private final View.OnTouchListener touchListener = new View.OnTouchListener() {
        public boolean onTouch(View v, MotionEvent event) {
            if ((event.getAction() == MotionEvent.ACTION_DOWN)
                    && (playingButton != null) && (mediaController != null) && (mediaPlayer != null) && mediaPlayer.isPlaying()) {
                if (mediaController.isShowing()) {
                    mediaController.hide();
                } else {
                    mediaController.show(0);
                }
                return true;
            }
            return false;
        }
    };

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
    public int getAudioSessionId() {

        // Returns 0 as the audio session id for the controller.
        return 0;
    }

    @Override
    public void onDownloadProgress(String arg0, int arg1) {
    }
}
