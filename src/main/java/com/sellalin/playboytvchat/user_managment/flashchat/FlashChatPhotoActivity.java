/*
 * Shows one flash-chat photo only while the user holds a finger on the screen, for at most the
 * chat's time to live in seconds. onCreate reads the chat from the intent, sizes the timer bar and
 * queues the photo download through FileObjectCache, and onFileCached then decodes the file and
 * sets photoLoaded. Each touch-down starts a CountDownTimer from secondsLeft, each release cancels
 * it, and secondsLeft carries the remaining time from one hold to the next. A blackout view covers
 * the photo whenever no countdown runs, and the activity finishes once the time is used up.
 */
package com.sellalin.playboytvchat.user_managment.flashchat;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.sellalin.common.filecache.FileObjectCache;
import com.sellalin.common.filecache.FileObjectListener;
import com.sellalin.playboytvchat.base.BaseActivity;
import com.sellalin.playboytvchat.controller.FlirtController;
import com.sellalin.playboytvchat.utils.AnalyticsTracker;
import com.sellalin.playboytvchat.utils.UiUtils;
import com.sellalin.xpandedlibrary.R;

public class FlashChatPhotoActivity extends BaseActivity implements View.OnTouchListener, FileObjectListener {

    private ImageView photoView;
    private ProgressBar timerBar;
    /**
     * Seconds of viewing time still owed. It starts at the chat's TTL, drops by one on each tick
     * and seeds the next countdown after a release.
     */
    private int secondsLeft;
    private CountDownTimer countDownTimer;
    /**
     * True between startCountdown and stopCountdown; the click listener uses it to choose between
     * pausing and resuming.
     */
    private boolean timerRunning = false;
    private FlashChatModel flashChat;
    /**
     * Set only once a decoded bitmap is on screen. Until then startCountdown ignores presses, so
     * no viewing time is spent on a blank view.
     */
    private boolean photoLoaded = false;
    /**
     * Limits the 'tap_screen' read event to one report per activity, however many times the user
     * presses.
     */
    private boolean readReported = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prepareWindow();
        Log.d("FlashChatPhotoActivity", "onCreate ");
        // When relaunchIfDead returns true the rest of setup is skipped, so none of the fields
        // below are initialised in that case.
        if (relaunchIfDead()) {
            return;
        }
        // Keep screen awake
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.flashchat_photo);
        UiUtils.setTextViewFont(this, (TextView) findViewById(R.id.flashchat_photo_tap_text), 0);
        photoView = (ImageView) findViewById(R.id.flashchat_view_photo);
        timerBar = (ProgressBar) findViewById(R.id.flashchat_view_timer);
        LinearLayout touchView = (LinearLayout) findViewById(R.id.flashchat_view_tap_hold_layout);
        // The launching intent must carry the FlashChatModel under DATA, as
        // FragmentFlashChat.openChat supplies it; without it the next line throws.
        flashChat = (FlashChatModel) getIntent().getSerializableExtra("DATA");
        secondsLeft = (int) flashChat.getTimeToLive();
        touchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (timerRunning) {
                    FlashChatPhotoActivity.this.stopCountdown();
                } else {
                    startCountdown(secondsLeft);
                }
            }
        });
        touchView.setOnTouchListener(this);
        int timeLimit = (int) flashChat.getTimeToLive();
        // The bar's max and its starting value are both the full TTL, so it reads as seconds
        // remaining; for example, a TTL of 10 gives max 10 and progress 10.
        timerBar.setMax(timeLimit);
        timerBar.setProgress(timeLimit);
        showProgress((CharSequence) getString(R.string.loading), true);
        // The blackout screen starts visible, so the photo stays hidden until the first press.
        showView(R.id.flashchat_view_blackout_screen, false);
        onRegistered();
        AnalyticsTracker.getInstance(getApplication(), this).trackView("flashchat_viewer");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling here stops onFinish from firing and calling finish on an activity that is
        // already being destroyed.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }


    private void onRegistered() {
        String savedView = flashChat.getView();
        // The chat's view token selects the photo on the server. When the base URL ends in a
        // slash, the joined URL contains '//user', which the next step collapses to '/user'.
        String url = FlirtController.getInstance().getBaseUrl() + "/user/quick_chat/view?e=" + savedView;
        if (url.contains("//user")) {
            url = url.replace("//user","/user");
        }
        FileObjectCache.getInstance().enqueue(url, this, true);
    }

    private void startCountdown(final int timeLimit) {
        // A TTL of zero or less, or secondsLeft already used up, closes the viewer instead of
        // starting a timer.
        if (timeLimit <= 0) {
            finish();
            return;
        }
        if (!photoLoaded) {
            return;
        }
        // The photo is uncovered only for the duration of the hold.
        hideView(R.id.flashchat_view_blackout_screen, false);
        timerRunning = true;
        // A fresh timer for the remaining seconds, ticking once a second. Pausing cancels it, and
        // the next press builds a new one.
        countDownTimer = new CountDownTimer(timeLimit * 1000, 1000) {

            public void onTick(long millisUntilFinished) {
                // CountDownTimer's first tick arrives almost at once with about the full time
                // left. If that reading equals timeLimit it is lowered by one, so the bar moves on
                // the first tick. Example: with timeLimit 5, a first tick at 5000 ms gives 5,
                // which is lowered to 4; secondsAdvanced is then 1 and progress becomes 4. The
                // progress set below always equals nextSecond.
                long nextSecond = millisUntilFinished / 1000;
                if (nextSecond == timeLimit) {
                    nextSecond--;
                }
                Log.i("FlashChatPhotoActivity", "onTick " + nextSecond + " countdown: " + timeLimit);
                // secondsLeft falls by one per tick regardless of the rounding above, and this is
                // the value the next resume starts from.
                secondsLeft--;
                int secondsAdvanced = (int) (timeLimit - nextSecond);
                timerBar.setProgress(timeLimit - secondsAdvanced);
                if (!readReported) {
                    readReported = true;
                    AnalyticsTracker.getInstance(getApplication(),FlashChatPhotoActivity.this)
                            .trackEvent("Read Messages", "read_flashchat_message", "tap_screen", 0);
                }
            }

            public void onFinish() {
                Log.i("FlashChatPhotoActivity", "onFinish Timer");
                // The bar is emptied and the blackout restored before closing; the 'close' event
                // marks a message viewed to the end.
                timerBar.setProgress(0);
                stopCountdown();
                AnalyticsTracker.getInstance(getApplication(),FlashChatPhotoActivity.this)
                        .trackEvent("Read Messages", "read_flashchat_message", "close", 0);
                finish();
            }
        }.start();
    }


    private void stopCountdown() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        timerRunning = false;
        // Covering the photo again on every release is what keeps it visible only while it is
        // held.
        showView(R.id.flashchat_view_blackout_screen, false);
    }



    @Override
    public void onDownloadProgress(String s, int i) {

    }

    @Override
    public void onFileCached(String fileName) {
        Log.i("FlashChatPhotoActivity", "handleFileObjectCache " + fileName);
        hideProgressDialog();
        final String friendPhotoPath = fileName;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Decoding and display both happen on the UI thread. If decoding returns null,
                // photoLoaded stays false and presses never start the timer.
                Bitmap bitmap = FileObjectCache.getInstance().loadBitmap(friendPhotoPath);
                if (bitmap != null) {
                    photoView.setImageBitmap(bitmap);
                    photoLoaded = true;
                }
            }
        });
    }

    @Override
    public void onFileError(String fileName, Exception error) {
        Log.e("FlashChatPhotoActivity", "handleFileObjectCacheError " + fileName);
        hideProgressDialog();
        // On a download error the photo never loads, so the user sees a toast and the timer cannot
        // start.
        runOnUiThread(() -> showToast(getString(R.string.error_loading_image), Toast.LENGTH_SHORT));
    }



    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // A press starts or resumes the countdown; a release or a cancelled gesture pauses it.
        switch(motionEvent.getAction()){
            case MotionEvent.ACTION_DOWN:
                Log.d("FlashChatPhotoActivity", "Event: DOWN");
                startCountdown(secondsLeft);
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                Log.d("FlashChatPhotoActivity", "Event: UP");
                stopCountdown();
                break;
        }

        // Returning true claims the gesture, which Android requires after ACTION_DOWN in order to
        // deliver the matching ACTION_UP to this listener.
        return true;
    }
}
