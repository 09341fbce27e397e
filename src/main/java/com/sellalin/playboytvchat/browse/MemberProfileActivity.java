/*
 * Builds the profile once in onCreate and then reacts to taps; the message, hotlist and vote
 * actions first send guests to LoginActivity with request code 4. Photo taps come back through
 * onItemAction, and the page last shown is kept in selectedPhoto, so the report dialog knows which
 * photo to report when onPositiveAction handles it alongside the two other dialog ids. Hotlist and
 * vote replies arrive in transaction callbacks, update the shared ApplicationModel where needed,
 * and post their view changes with runOnUiThread. Other screens receive the member either as
 * Serializable extras or as DocumentObject bytes, depending on the target.
 */
package com.sellalin.playboytvchat.browse;

import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.sellalin.common.dom.DocumentObject;
import com.sellalin.common.filecache.FileObjectCache;
import com.sellalin.common.filecache.FileObjectListener;
import com.sellalin.playboytvchat.base.BaseActivity;
import com.sellalin.playboytvchat.controller.VoteResponseParser;
import com.sellalin.playboytvchat.login.LoginActivity;
import com.sellalin.playboytvchat.media_viewer.AudioPlayerActivity;
import com.sellalin.playboytvchat.media_viewer.PhotosFullScreenView;
import com.sellalin.playboytvchat.media_viewer.VideoBrowsingActivity;
import com.sellalin.playboytvchat.model.ApplicationModel;
import com.sellalin.playboytvchat.model.DataModel;
import com.sellalin.playboytvchat.model.ThreadModel;
import com.sellalin.playboytvchat.model.UserModel;
import com.sellalin.playboytvchat.model.VoteValueModel;
import com.sellalin.playboytvchat.model.VotesValueModel;
import com.sellalin.playboytvchat.network.ResponseTransaction;
import com.sellalin.playboytvchat.network.XmlHttpTransaction;
import com.sellalin.playboytvchat.points.BuyPointsActivity;
import com.sellalin.playboytvchat.ui.MemberPhotosAdapter;
import com.sellalin.playboytvchat.ui.OnPositionActionListener;
import com.sellalin.playboytvchat.user_managment.chat.MessageActivity;
import com.sellalin.playboytvchat.user_managment.chat.MessagesModel;
import com.sellalin.playboytvchat.user_managment.premium.PremiumUpgradeActivity;
import com.sellalin.playboytvchat.utils.AnalyticsTracker;
import com.sellalin.playboytvchat.opentok.VideoCallActivity;
import com.sellalin.playboytvchat.utils.ExternalStorageUtils;
import com.sellalin.xpandedlibrary.R;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The profile of one member, opened from every member list with request code 11. Extras: "USER"
 * (UserModel), "DATA" (a copy of the list's DataModel), "BOOLEAN" (the vote button was tapped:
 * the vote choices show) and "BAD_VOD_FEED". Shows the member's photos (MemberPhotosAdapter: a
 * tap opens them full screen, save for VIP members, report), the shout, and buttons to message,
 * hotlist, play the video or audio and browse the private videos. After a hotlist change or a
 * vote the result is 500, which asks the list to reload.
 */
public class MemberProfileActivity extends BaseActivity implements OnPositionActionListener {

    private static final String TAG = "MemberProfileActivity";

    /**
     * Nothing in this class ever resets the result, so once a hotlist change or a vote has
     * succeeded the list is asked to reload even if later actions fail.
     */
    public static final int RESULT_RELOAD = 500;

    /**
     * These ids are passed to showDialog and matched again in onPositiveAction, so each must
     * differ from the others or a positive tap would run the wrong action.
     */
    private static final int DIALOG_UPGRADE = 27;
    private static final int DIALOG_REPORT = 28;
    private static final int DIALOG_BUY_POINTS = 29;

    private UserModel user = null;
    private DataModel data = null;
    private boolean voteClicked = false;
    /** "BAD_VOD_FEED": sent by the browse tabs only; nothing on this screen depends on it. */
    private boolean vodFeed = false;
    /**
     * Stays null when the member has no photo URLs, which is why onDestroy checks it before
     * cleaning up.
     */
    private MemberPhotosAdapter photosAdapter;
    private ViewPager photosPager;
    /**
     * This is the page last swiped to or tapped; the report dialog carries no position, so its
     * positive action reads this field to know which photo to report.
     */
    private int selectedPhoto = 0;
    private Button hotlistButton;
    /** Status of the vote reply's &lt;response&gt;, read by the vote parser. */
    private Integer voteStatus = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When relaunchIfDead reports true, onCreate returns before reading any extra or setting
        // the layout.
        if (relaunchIfDead()) {
            return;
        }
        prepareWindow();

        Intent intent = getIntent();
        user = (UserModel) intent.getSerializableExtra("USER");
        data = (DataModel) intent.getSerializableExtra("DATA");
        voteClicked = intent.getBooleanExtra("BOOLEAN", false);
        vodFeed = intent.getBooleanExtra("BAD_VOD_FEED", false);
        // Opened without a member (ActivityResolver code 11 passes no extras): nothing to show.
        if (user == null) {
            finish();
            return;
        }
        // A missing DATA extra falls back to the app-wide data model, so the URL building and
        // bundles below never receive a null data.
        if (data == null) {
            data = ApplicationModel.getInstance().getDataModel();
        }
        // The layout must be set before showInfo, setupPhotos and setupButtons, because each of
        // them looks up its views by id.
        setContentView(R.layout.member_profile);
        setHeaderTitle(user.getProfileName());
        showInfo();
        setupPhotos();
        setupButtons();
        // The vote buttons are built only when the list's vote button opened this screen;
        // otherwise the vote layout keeps the visibility the layout gives it.
        if (voteClicked) {
            showVoteChoices();
        }
        AnalyticsTracker.getInstance(getApplication(), this).trackView("member_profile");
    }

    /**
     * Joins the name and the age with a comma and puts the location on a second line; for example,
     * name X, age 25 and location Y give "X, 25" followed by a line "Y". A null or zero age and a
     * null or empty location are left out.
     */
    private void showInfo() {
        StringBuilder info = new StringBuilder(user.getProfileName() != null ? user.getProfileName() : "");
        if (user.getAge() != null && user.getAge() > 0) {
            info.append(", ").append(user.getAge());
        }
        // The current location takes precedence over the profile location, which is used only when
        // the current one is null.
        String location = user.getCurrentLocation() != null ? user.getCurrentLocation() : user.getLocation();
        if (location != null && location.length() > 0) {
            info.append("\n").append(location);
        }
        ((TextView) findViewById(R.id.member_profile_info)).setText(info.toString());
        // The shout view is made visible only when the member has a shout.
        if (user.hasShout()) {
            TextView shout = (TextView) findViewById(R.id.member_profile_shout);
            shout.setText(user.getShout().getText());
            shout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The gallery photos in their largest size, or the main photo when there is no gallery.
     */
    List<String> getPhotoUrls() {
        // The gallery URLs come first. When there are none, a single main large photo is appended,
        // joined to the photos path with a slash: path P and file a.jpg give P/a.jpg. Appending
        // requires the list returned here to be modifiable.
        List<String> urls = getGalleryPhotoUrls(user, data, true);
        if (urls.isEmpty() && user.getPhotos() != null && user.getPhotos().hasLargePhoto()) {
            urls.add(data.getPhotosPath() + "/" + user.getPhotos().getLarge());
        }
        return urls;
    }

    private void setupPhotos() {
        photosPager = (ViewPager) findViewById(R.id.member_profile_photos);
        List<String> urls = getPhotoUrls();
        // With no URLs the pager is hidden and no adapter is created, so onItemAction can never be
        // reached from a photo tap.
        if (urls.isEmpty()) {
            photosPager.setVisibility(View.GONE);
            return;
        }
        // The adapter reports its taps back to this activity through onItemAction.
        photosAdapter = new MemberPhotosAdapter(this, Glide.with(this), urls, this);
        // Save and report are for members only.
        photosAdapter.setShowActions(BaseActivity.isLoggedIn());
        photosPager.setAdapter(photosAdapter);
        // On each page change, selectedPhoto and the adapter's selection are kept on the same page
        // before the adapter cleans up after the swipe.
        photosPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                selectedPhoto = position;
                photosAdapter.setSelectedPosition(position);
                photosAdapter.onSwipeCleanup();
            }
        });
    }

    private void setupButtons() {
        findViewById(R.id.member_profile_btn_message).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                composeMessage();
            }
        });
        // The label is set from the shared hotlist model before any tap, so it reflects the
        // member's current hotlist state.
        hotlistButton = (Button) findViewById(R.id.member_profile_btn_hotlist);
        updateHotlistButton();
        hotlistButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!BaseActivity.isLoggedIn()) {
                    openActivityForResult(LoginActivity.class, 4, null);
                    return;
                }
                // Toggles the state: the member is added when not yet hotlisted and removed
                // otherwise.
                updateHotlist(!isHotlisted());
            }
        });
        // A member who has a video gets the play button even when online now; the call button
        // appears only for members without a video.
        if (user.hasVideo()) {
            View video = findViewById(R.id.member_profile_btn_video);
            video.setVisibility(View.VISIBLE);
            video.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The URL is chosen from the data model, the member's operator flag and the
                    // video path, then played in place.
                    String url = BaseActivity.getBestVideoUrl(MemberProfileActivity.this, data, user.isOperator(),
                            user.getVideo().getPath());
                    BaseActivity.playVideo(MemberProfileActivity.this, url, "VIDEO_URL");
                }
            });
        } else if (user.isOnlineNow()) {
            // Online in the video chat now (tablet): the video button calls the member, with the
            // caller's extras VideoCallActivity reads (USER, DATA, BOOLEAN true)
            View call = findViewById(R.id.member_profile_btn_video);
            call.setVisibility(View.VISIBLE);
            call.setOnClickListener(v -> {
                Bundle bundle = userBundle();
                bundle.putBoolean("BOOLEAN", true);
                openActivity(VideoCallActivity.class, bundle);
            });
        }
        // The audio and private-video screens receive the same Serializable USER and DATA extras
        // as the call screen.
        if (user.hasAudio()) {
            View audio = findViewById(R.id.member_profile_btn_audio);
            audio.setVisibility(View.VISIBLE);
            audio.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openActivity(AudioPlayerActivity.class, userBundle());
                }
            });
        }
        // Private videos are offered only when the count is above zero.
        if (user.getPrivateVideosCount() > 0) {
            View videos = findViewById(R.id.member_profile_btn_private_videos);
            videos.setVisibility(View.VISIBLE);
            videos.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openActivity(VideoBrowsingActivity.class, userBundle());
                }
            });
        }
    }

    /**
     * This builds the Serializable form of the extras. openFullScreen and composeMessage instead
     * pass the models as DocumentObject bytes, because their target screens read byte arrays.
     */
    private Bundle userBundle() {
        Bundle bundle = new Bundle();
        bundle.putSerializable("USER", user);
        bundle.putSerializable("DATA", data);
        return bundle;
    }

    // -------------------------------------------------------------------------
    // Photos
    // -------------------------------------------------------------------------

    /**
     * The adapter reports the tapped view's id and the page.
     */
    @Override
    public void onItemAction(int viewId, int position) {
        // The page is recorded before any branch, so a report dialog opened from this tap reports
        // the tapped photo.
        selectedPhoto = position;
        if (viewId == R.id.member_photo_item_img) {
            openFullScreen(position);
        } else if (viewId == R.id.photo_btn_save) {
            if (BaseActivity.isPremiumUser()) {
                // The URL is taken from the adapter's own list at the tapped position, which is
                // the same list getPhotoUrls built.
                savePhoto(photosAdapter.getPhotoUrls().get(position));
            } else {
                showDialog(DIALOG_UPGRADE, getString(R.string.vip_members_only), getString(R.string.save_upgrade_photos),
                        getString(R.string.upgrade), getString(R.string.no_thanks));
            }
        } else if (viewId == R.id.photo_btn_report) {
            // Only the confirmation dialog opens here; the report itself is sent from
            // onPositiveAction using selectedPhoto.
            showDialog(DIALOG_REPORT, getString(R.string.report), getString(R.string.report_photo_title),
                    getString(R.string.report), getString(R.string.cancel));
        }
    }

    /**
     * PhotosFullScreenView reads the member and the data as DocumentObject bytes.
     */
    private void openFullScreen(int position) {
        // If writing either model to bytes throws, the error is logged and the full-screen view is
        // not opened.
        try {
            ByteArrayOutputStream userBytes = new ByteArrayOutputStream();
            user.write(userBytes);
            ByteArrayOutputStream dataBytes = new ByteArrayOutputStream();
            data.write(dataBytes);
            Bundle bundle = new Bundle();
            bundle.putByteArray("USER", userBytes.toByteArray());
            bundle.putByteArray("DATA", dataBytes.toByteArray());
            bundle.putInt("POS", position);
            openActivity(PhotosFullScreenView.class, bundle);
        } catch (Exception e) {
            Log.e(TAG, "openFullScreen", e);
        }
    }

    /**
     * Saves the photo into the archive folder, fetching it first when the file cache lacks it.
     */
    private void savePhoto(final String url) {
        // When the cache already holds the file, the photo is written at once on the calling
        // thread. Otherwise it is enqueued, and both callbacks move their work onto the UI thread
        // before writing the file or showing a toast.
        if (FileObjectCache.getInstance().isCached(url)) {
            writeToArchive(url);
            return;
        }
        FileObjectCache.getInstance().enqueue(url, new FileObjectListener() {
            @Override
            public void onFileCached(String cachedUrl) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Writes using the requested URL captured above, not the cachedUrl
                        // argument.
                        writeToArchive(url);
                    }
                });
            }

            // Download progress is ignored; the user sees only the saved or error toast.
            @Override
            public void onDownloadProgress(String cachedUrl, int progress) {
            }

            @Override
            public void onFileError(String cachedUrl, Exception e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showToast(getString(R.string.error_loading_image), Toast.LENGTH_SHORT);
                    }
                });
            }
        }, true);
    }

    private void writeToArchive(String url) {
        String folder = getString(R.string.sdcard_directory_path) + "/archive/photos";
        // The name is the profile name, "_photo_", the uptime in milliseconds and ".jpg"; for
        // example, name X at uptime 123456 gives X_photo_123456.jpg inside the archive/photos
        // folder.
        String name = user.getProfileName() + "_photo_" + SystemClock.uptimeMillis() + ".jpg";
        android.graphics.Bitmap bitmap = FileObjectCache.getInstance().loadBitmap(url);
        // Both a bitmap the cache cannot load and a failed write to the card end in the same SD
        // card error toast.
        if (bitmap != null && ExternalStorageUtils.saveBitmapToSdcard(bitmap, folder, name)) {
            showToast(getString(R.string.saved_to) + " " + folder, Toast.LENGTH_LONG);
        } else {
            showToast(getString(R.string.sd_card_error), Toast.LENGTH_LONG);
        }
    }

    /**
     * Reports the member for the shown photo (a form POST to utilities/report/user).
     */
    private void reportPhoto(int position) {
        // The template's --username-- placeholder becomes the profile name, followed by a space
        // and the 1-based photo number, so page 0 is reported as photo 1.
        String body = getString(R.string.report_photo_body).replace("--username--", user.getProfileName())
                + " " + (position + 1);
        List<String[]> form = new ArrayList<String[]>();
        form.add(new String[] { "mem_id", "" + user.getId() });
        form.add(new String[] { "message", body });
        ResponseTransaction request = new ResponseTransaction(this) {
            @Override
            protected void notifySuccess(int result) {
                // Only a result of 1 shows the reported toast; any other result shows nothing from
                // this callback.
                if (result == 1) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showToast(getString(R.string.user_reported), Toast.LENGTH_SHORT);
                        }
                    });
                }
            }
        };
        // The URL, progress text, error dialog, form and POST method must all be set before start
        // sends the request.
        request.setBaseUrl("utilities/report/user");
        request.setProgressMessage(R.string.reporting_user);
        request.setErrorDialog(R.string.error_reporting);
        request.setFormParams(form);
        request.setUsePost(true);
        request.start();
    }

    // -------------------------------------------------------------------------
    // Message and hotlist
    // -------------------------------------------------------------------------

    /**
     * Members write from MessageActivity (request 12), guests log in first (request 4).
     */
    private void composeMessage() {
        // Guests go to LoginActivity with request code 4 instead of composing.
        if (!BaseActivity.isLoggedIn()) {
            openActivityForResult(LoginActivity.class, 4, null);
            return;
        }
        try {
            // The new thread targets this member, and the messages model carries the current data.
            // Both are written as bytes, and COMPOSE tells MessageActivity to open in compose
            // mode; it is started with request code 12.
            ThreadModel thread = new ThreadModel();
            thread.setTarget(user);
            ByteArrayOutputStream threadBytes = new ByteArrayOutputStream();
            thread.write(threadBytes);
            MessagesModel messages = new MessagesModel();
            messages.setData(data);
            ByteArrayOutputStream messagesBytes = new ByteArrayOutputStream();
            messages.write(messagesBytes);
            Bundle bundle = new Bundle();
            bundle.putBoolean("COMPOSE", true);
            bundle.putByteArray("MESSAGETHREAD", threadBytes.toByteArray());
            bundle.putByteArray("DATA", messagesBytes.toByteArray());
            openActivityForResult(MessageActivity.class, 12, bundle);
        } catch (Exception e) {
            Log.e(TAG, "composeMessage", e);
        }
    }

    /**
     * Membership is read from the shared hotlist model on every call, so the label and the toggle
     * always follow the latest local state.
     */
    private boolean isHotlisted() {
        return ApplicationModel.getInstance().getHotlistModel().isUserHotlisted(user.getId());
    }

    private void updateHotlistButton() {
        hotlistButton.setText(isHotlisted() ? R.string.member_profile_remove_hotlist : R.string.member_profile_add_hotlist);
    }

    /**
     * The hotlist request of the build's dialect; status 1 changes the local hotlist and asks the
     * list to reload.
     */
    private void updateHotlist(final boolean add) {
        // Large screens send hotlist/add/ID or hotlist/remove/ID through ResponseTransaction,
        // which also shows a success toast. Other screens POST to mypage/hotlist?add=ID or
        // ?remove=ID through XmlHttpTransaction, which has no success toast.
        if (BaseActivity.isLargeScreen(this)) {
            ResponseTransaction request = new ResponseTransaction(this) {
                @Override
                protected void notifySuccess(int status) {
                    onHotlistUpdated(status, add);
                }
            };
            request.setProgressMessage(add ? R.string.adding_to_hotlist : R.string.removing_from_hotlist)
                    .setSuccessToast(add ? R.string.added_to_hotlist : R.string.removed_from_hotlist)
                    .setErrorDialog(add ? R.string.error_adding_to_hotlist : R.string.error_removing_from_hotlist)
                    .setBaseUrl((add ? "hotlist/add/" : "hotlist/remove/") + user.getId())
                    .start();
        } else {
            XmlHttpTransaction request = new XmlHttpTransaction(this) {
                @Override
                protected void notifySuccess(int status) {
                    onHotlistUpdated(status, add);
                }
            };
            // POST is selected before the progress text, error dialog and URL are set and the
            // request starts.
            request.performPostTransaction();
            request.setProgressMessage(add ? R.string.adding_to_hotlist : R.string.removing_from_hotlist)
                    .setErrorDialog(add ? R.string.error_adding_to_hotlist : R.string.error_removing_from_hotlist)
                    .withPrefixedUrl("mypage/hotlist?" + (add ? "add=" : "remove=") + user.getId())
                    .start();
        }
    }

    /**
     * Both transaction types land here with their status. Only status 1 updates the shared hotlist
     * and sets the reload result; the label update is posted to the UI thread.
     */
    private void onHotlistUpdated(int status, boolean add) {
        // For any status other than 1, the local hotlist, the result and the label are all left
        // unchanged.
        if (status != 1) {
            return;
        }
        if (add) {
            ApplicationModel.getInstance().getHotlistModel().addHotlistedUserById(user.getId());
        } else {
            ApplicationModel.getInstance().getHotlistModel().removeHotlistedUserById(user.getId());
        }
        // Both additions and removals mark the shared hotlist model dirty.
        ApplicationModel.getInstance().getHotlistModel().setDirty(true);
        setResult(RESULT_RELOAD);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateHotlistButton();
            }
        });
    }

    // -------------------------------------------------------------------------
    // Vote
    // -------------------------------------------------------------------------

    /**
     * One button per vote tier of config/votes (amount and points), or a single vote when the
     * tiers are unknown.
     */
    private void showVoteChoices() {
        // Old buttons are removed first, so building the choices again never duplicates them.
        LinearLayout voteLayout = (LinearLayout) findViewById(R.id.member_profile_vote_layout);
        voteLayout.removeAllViews();
        VotesValueModel tiers = ApplicationModel.getInstance().getVotesValueModel();
        // With no tier model, or one without votes, a single vote button of amount 1 and 0 points
        // is shown.
        List<VoteValueModel> votes = tiers != null && tiers.hasVotes() ? tiers.getVotes() : null;
        if (votes == null) {
            addVoteButton(voteLayout, getString(R.string.vote), 1, 0);
        } else {
            for (VoteValueModel tier : votes) {
                // Tiers without an amount are skipped. A null points value becomes 0, which makes
                // the vote free: for example, amount 5 with null points shows a button for 5 votes
                // and 0 points, and tapping it skips the wallet check.
                if (tier.getAmount() == null) {
                    continue;
                }
                int points = tier.getPoints() != null ? tier.getPoints() : 0;
                addVoteButton(voteLayout, getString(R.string.vote_tier, tier.getAmount(), points), tier.getAmount(), points);
            }
        }
        voteLayout.setVisibility(View.VISIBLE);
    }

    private void addVoteButton(LinearLayout layout, String label, final int amount, final int points) {
        Button button = new Button(this);
        button.setText(label);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onVoteSelected(amount, points);
            }
        });
        layout.addView(button);
    }

    /**
     * Guests log in first; a member without the points for the tier is offered to buy points.
     */
    void onVoteSelected(int amount, int points) {
        if (!BaseActivity.isLoggedIn()) {
            openActivityForResult(LoginActivity.class, 4, null);
            return;
        }
        UserModel me = ApplicationModel.getInstance().getLoginModel().getUserModel();
        // Free tiers skip the wallet check. Otherwise a missing login user, or a wallet that fails
        // hasWalletBalance(points), opens dialog 29; for example, a 10-point tier with too small a
        // balance offers to buy points and sends nothing.
        if (points > 0 && (me == null || !me.hasWalletBalance(points))) {
            showDialog(DIALOG_BUY_POINTS, getString(R.string.vote_not_enough_points_title),
                    getString(R.string.vote_not_enough_points_body, points),
                    getString(R.string.call_operator_purchase_points), getString(R.string.cancel));
            return;
        }
        sendVote(amount);
    }

    /**
     * users/vote?mem_id=ID&amp;votes=N, with the nonce of the last vote reply when there is one;
     * the reply's &lt;vote nonce&gt; is kept for the next vote (VoteResponseParser).
     */
    static String buildVoteUrl(long memberId, int amount, String cnonce) {
        // For example, member 42 and amount 5 give users/vote?mem_id=42&votes=5. A cnonce "abc"
        // appends &cnonce=abc; a null or empty cnonce adds nothing.
        String url = "users/vote?mem_id=" + memberId + "&votes=" + amount;
        if (cnonce != null && cnonce.length() > 0) {
            url += "&cnonce=" + cnonce;
        }
        return url;
    }

    private void sendVote(int amount) {
        // Cleared before each vote, so a status left over from an earlier reply cannot decide this
        // one.
        voteStatus = null;
        VoteResponseParser parser = new VoteResponseParser() {
            @Override
            public void onElementStart() {
                // Stays null when the element has no status attribute.
                voteStatus = getIntAttribute("status");
            }
        };
        XmlHttpTransaction request = new XmlHttpTransaction(this) {
            @Override
            protected void notifySuccess(int status) {
                // The status parsed from the reply takes precedence; the transaction's own status
                // is used only when the parser found none.
                onVoteReply(voteStatus != null ? voteStatus : status);
            }
        };
        // The parser must be added before start, or the reply would not be parsed for its status.
        request.addHandler(parser);
        request.setProgressMessage(R.string.voting)
                .setErrorDialog(R.string.error_voting)
                .withPrefixedUrl(buildVoteUrl(user.getId(), amount, ApplicationModel.getInstance().getCnonce()))
                .start();
    }

    /**
     * Runs on the UI thread. Status 1 sets the reload result, shows the sent toast and logs the
     * vote event; any other status shows the error toast.
     */
    private void onVoteReply(final int status) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (status == 1) {
                    setResult(RESULT_RELOAD);
                    showToast(getString(R.string.vote_sent), Toast.LENGTH_SHORT);
                    AnalyticsTracker.getInstance(getApplication(), MemberProfileActivity.this)
                            .trackEvent("Vote", "vote", "from_member_profile", 0);
                } else {
                    showToast(getString(R.string.error_voting), Toast.LENGTH_SHORT);
                }
            }
        });
    }

    // -------------------------------------------------------------------------
    // Dialogs and lifecycle
    // -------------------------------------------------------------------------

    @Override
    protected void onPositiveAction(int id) {
        // Ids other than these three are ignored.
        if (id == DIALOG_UPGRADE) {
            openActivity(PremiumUpgradeActivity.class, null);
        } else if (id == DIALOG_REPORT) {
            reportPhoto(selectedPhoto);
        } else if (id == DIALOG_BUY_POINTS) {
            openActivity(BuyPointsActivity.class, null);
        }
    }

    @Override
    protected void onDestroy() {
        // The adapter is null when the member had no photos, so cleanup runs only when it exists.
        if (photosAdapter != null) {
            photosAdapter.onDestroy2();
        }
        super.onDestroy();
    }
}
