/*
 * Runs one conversation screen as the view half of `MessageThreadPresenter`. `onCreate` checks the
 * extras, attaches the presenter and lets `readBundle` parse them, then builds the list adapter on
 * a copy of the thread and wires refresh, send, attach and the overflow menu. Pickers opened for
 * result hand a path or gift id back through `onActivityResult`, which stores it on the presenter
 * as the single pending attachment. The presenter calls back through the `ChatContract` methods,
 * most of which post their work with `runOnUiThread`. The `sending` flag links `sendMessage` to
 * the later `setSendEnabled(true)` that clears the composer. Reading unread messages, a completed
 * send and a deletion each mark the messages model dirty and set `RESULT_OK`.
 */
package com.sellalin.playboytvchat.user_managment.chat;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.sellalin.playboytvchat.base.BaseActivity;
import com.sellalin.playboytvchat.browse.MemberProfileActivity;
import com.sellalin.playboytvchat.gifts.GiftActivity;
import com.sellalin.playboytvchat.media_viewer.AudioPlayerActivity;
import com.sellalin.playboytvchat.media_viewer.SinglePhotoScreenActivity;
import com.sellalin.playboytvchat.media_viewer.VideoPlaybackActivity;
import com.sellalin.playboytvchat.model.ApplicationModel;
import com.sellalin.playboytvchat.model.AttachmentModel;
import com.sellalin.playboytvchat.model.DataModel;
import com.sellalin.playboytvchat.model.SettingsHolder;
import com.sellalin.playboytvchat.model.UserModel;
import com.sellalin.playboytvchat.ui.menu.MenuHelper;
import com.sellalin.playboytvchat.user_managment.media.camerakit.CameraKitActivity;
import com.sellalin.playboytvchat.user_managment.media.upload.CameraVideoUpload;
import com.sellalin.playboytvchat.user_managment.media.upload.UploadAudioView;
import com.sellalin.playboytvchat.utils.AnalyticsTracker;
import com.sellalin.playboytvchat.utils.FileUtils;
import com.sellalin.xpandedlibrary.R;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The conversation with one member: the thread's messages, a composer for text with one photo,
 * video, audio clip or gift, and a menu to share the private album, report the member or delete
 * the conversation. Opened for result (12) with MESSAGETHREAD, and optionally DATA, COMPOSE and
 * GIFT, as MessageThreadPresenter.readBundle reads them; RESULT_OK tells the inbox to reload.
 */
public class MessageActivity extends BaseActivity implements ChatContract.ChatViewContract, ThreadActionListener {

    /**
     * Log tag, used when serialising the gift picker's extras fails.
     */
    private static final String TAG = "MessageActivity";

    /**
     * Request codes of the pickers whose results `onActivityResult` turns into attachments. They
     * are kept apart from 11, which opens the profile, and from 12, with which this screen is
     * itself opened.
     */
    private static final int REQUEST_PHOTO = 14;
    private static final int REQUEST_VIDEO = 15;
    private static final int REQUEST_AUDIO = 16;
    private static final int REQUEST_GIFT = 20;

    /**
     * Passed to `showDialog` for the delete confirmation and matched in `onPositiveAction`. Error
     * dialogs use -1, so their OK button never triggers a deletion.
     */
    private static final int DIALOG_DELETE = 1;

    /**
     * Stays null when `onCreate` finishes early for missing extras. `onDestroy` and
     * `onActivityResult` check for that.
     */
    private MessageThreadPresenter presenter;
    /**
     * Null until `onCreate` gets past the thread checks, which is why `showEmptyState` tests it.
     */
    private MessageThreadAdapter adapter;
    private ListView listView;
    private SwipeRefreshLayout refreshLayout;
    private EditText bodyText;
    private Button sendButton;
    private TextView attachmentText;

    /**
     * The analytics label readBundle reports, of the form sender_to_target (e.g. "vip_to_girl").
     */
    private String sourceLabel = "";

    /**
     * True from a send until the presenter answers, so the composer is cleared only after a send.
     */
    private boolean sending = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Returns before any view or presenter is set up; every later null check on `presenter`
        // covers this path too.
        if (relaunchIfDead()) {
            return;
        }
        prepareWindow();
        setContentView(R.layout.message_thread);

        listView = (ListView) findViewById(R.id.message_thread_list);
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.message_thread_refresh);
        bodyText = (EditText) findViewById(R.id.message_thread_body);
        sendButton = (Button) findViewById(R.id.message_thread_send);
        attachmentText = (TextView) findViewById(R.id.message_thread_attachment);

        Bundle extras = getIntent().getExtras();
        if (extras == null || !extras.containsKey("MESSAGETHREAD")) {
            // Opened by code (ActivityResolver 12) without a conversation: nothing to show.
            finish();
            return;
        }
        // The presenter is attached before `readBundle` because `readBundle` reports back through
        // this view, for example the analytics label through `showMessage`.
        presenter = new MessageThreadPresenter(this);
        presenter.onAttach();
        presenter.readBundle(extras);
        if (presenter.getThread() == null) {
            // readBundle has reported the unreadable thread; there is nothing to show.
            return;
        }

        UserModel target = presenter.getThread().getTarget();
        if (target != null) {
            setHeaderTitle(target.getProfileName());
        }
        // Only the first action slot gets an icon, the overflow one; its tap arrives in
        // `onActionOneClicked`.
        setActionButtons(android.R.drawable.ic_menu_more, -1, -1);

        // the screen shows its own copy of the presenter's list, changed on the main thread only (showThreads)
        adapter = new MessageThreadAdapter(this, this, new ArrayList<>(presenter.getThread().getList()), presenter.getMessagesModel(), target);
        listView.setAdapter(adapter);

        // A pull asks the presenter to fetch again. The spinner stops in `showThreads`,
        // `setRefreshing` or `showLoadError`, whichever the presenter calls.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                presenter.reloadThread();
            }
        });
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendMessage();
            }
        });
        findViewById(R.id.message_thread_attach).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAttachMenu(v);
            }
        });
        attachmentText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap on the attachment line drops the attachment.
                presenter.clearAttachments();
                updateAttachmentLine();
            }
        });

        // Without a target there is no one to load the conversation with, so the presenter is not
        // started and only the empty state shows.
        if (target != null) {
            presenter.onReady();
        } else {
            showEmptyState();
        }
        // Sharing lists are fetched only when private sharing is on in the settings.
        if (SettingsHolder.Companion.getInstance(this).isPrivateSharingEnabled()) {
            presenter.requestSharingLists();
        }
        // A gift request wins: with both GIFT and COMPOSE set, only the gift picker opens.
        if (presenter.isGift()) {
            openGiftPicker();
        } else if (presenter.isCompose()) {
            openComposer();
        }
        AnalyticsTracker.getInstance(getApplication(), this).trackView("message_thread");
    }

    @Override
    protected void onDestroy() {
        // Null when `onCreate` finished at the extras check, so there is nothing to detach.
        if (presenter != null) {
            presenter.onDetach();
        }
        super.onDestroy();
    }

    // -------------------------------------------------------------------------
    // Composer
    // -------------------------------------------------------------------------

    /**
     * Sends the typed text with the attachment, if any. A message needs a text or an attachment.
     */
    private void sendMessage() {
        // Trimmed, so a body of only spaces counts as empty. For example "   " with no attachment
        // shakes the field and shows the toast instead of sending.
        String body = bodyText.getText().toString().trim();
        if (body.length() == 0 && !presenter.hasAttachment()) {
            shakeView(bodyText);
            showToast(getString(R.string.you_must_enter_a_message), Toast.LENGTH_SHORT);
            return;
        }
        // Set before the send so that the presenter's later `setSendEnabled(true)` knows to clear
        // the composer. Disabling Send at once stops a second tap from starting another send
        // meanwhile.
        sending = true;
        setSendEnabled(false);
        hideKeyboard();
        // The presenter gets the same trimmed body twice: once stored, once as the argument of the
        // send.
        presenter.setMessageBody(body);
        presenter.sendMessage(body);
    }

    private void showAttachMenu(View anchor) {
        MenuHelper menu = MenuHelper.create(this, anchor);
        menu.inflate(R.menu.menu_message_attach);
        menu.setCallback(new MenuHelper.MenuItemCallback() {
            @Override
            public boolean onMenuItemSelected(MenuItem item) {
                // The photo, video and audio pickers are opened for result with a return-path
                // flag, so they hand back a file path under PATH rather than uploading. That path
                // is read in `onActivityResult`.
                int id = item.getItemId();
                Bundle extras = new Bundle();
                if (id == R.id.menu_attach_photo) {
                    extras.putBoolean("RETURN_PATH", true);
                    openActivityForResult(CameraKitActivity.class, REQUEST_PHOTO, extras);
                } else if (id == R.id.menu_attach_video) {
                    extras.putBoolean("RETURN_PATH", true);
                    openActivityForResult(CameraVideoUpload.class, REQUEST_VIDEO, extras);
                } else if (id == R.id.menu_attach_audio) {
                    extras.putBoolean("RETURNPATH", true);
                    openActivityForResult(UploadAudioView.class, REQUEST_AUDIO, extras);
                } else if (id == R.id.menu_attach_gift) {
                    openGiftPicker();
                }
                // Returning true marks the click handled for any item, including ids not matched
                // above.
                return true;
            }
        });
        menu.show();
    }

    /**
     * The gift list returns the chosen gift's id (FINISHWITHRESULT) instead of sending it.
     */
    private void openGiftPicker() {
        // With no target there is nobody to give to, so nothing opens.
        UserModel target = presenter.getThread().getTarget();
        if (target == null) {
            return;
        }
        Bundle extras = new Bundle();
        // The target and a `DataModel` of the messages model are written to byte arrays. If either
        // write throws, the error is logged and the picker is not opened.
        try {
            ByteArrayOutputStream user = new ByteArrayOutputStream();
            target.write(user);
            extras.putByteArray("USER", user.toByteArray());
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            new DataModel(presenter.getMessagesModel()).write(data);
            extras.putByteArray("DATA", data.toByteArray());
        } catch (Exception e) {
            Log.e(TAG, "openGiftPicker", e);
            return;
        }
        extras.putBoolean("FINISHWITHRESULT", true);
        openActivityForResult(GiftActivity.class, REQUEST_GIFT, extras);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker, an intent with no extras, or a screen that never built its presenter
        // leaves the pending attachment as it was.
        if (resultCode != RESULT_OK || data == null || data.getExtras() == null || presenter == null) {
            return;
        }
        // One attachment at a time: a new one replaces the last.
        if (requestCode == REQUEST_PHOTO) {
            presenter.clearAttachments();
            presenter.setPhotoPath(data.getStringExtra("PATH"));
        } else if (requestCode == REQUEST_VIDEO) {
            presenter.clearAttachments();
            presenter.setVideoPath(data.getStringExtra("PATH"));
        } else if (requestCode == REQUEST_AUDIO) {
            presenter.clearAttachments();
            presenter.setAudioPath(data.getStringExtra("PATH"));
        } else if (requestCode == REQUEST_GIFT) {
            presenter.clearAttachments();
            // `Bundle.getInt` gives 0 when GIFTID is absent, so a result without it still replaces
            // the attachment with gift id 0.
            presenter.setGiftId(data.getExtras().getInt("GIFTID"));
        }
        // Runs for any OK result with extras, including other request codes such as the profile's
        // 11. The line then just redraws the current state.
        updateAttachmentLine();
    }

    /**
     * Names the pending attachment under the list, or hides the line when there is none.
     */
    private void updateAttachmentLine() {
        // Any type other than video, audio or photo is labelled as a gift. For example, type
        // "video" shows the attach text, ": ", then the video string.
        String type = presenter.getMessageType();
        if (!presenter.hasAttachment()) {
            attachmentText.setVisibility(View.GONE);
            return;
        }
        int label = R.string.gifts;
        if (type.equals("video")) {
            label = R.string.video;
        } else if (type.equals("audio")) {
            label = R.string.audio;
        } else if (type.equals("photo")) {
            label = R.string.photo;
        }
        attachmentText.setText(getString(R.string.attach) + ": " + getString(label));
        attachmentText.setVisibility(View.VISIBLE);
    }

    // -------------------------------------------------------------------------
    // Menu
    // -------------------------------------------------------------------------

    @Override
    protected void onActionOneClicked() {
        // The popup is anchored to the first action slot's holder view.
        View anchor = findViewById(R.id.action_1_holder);
        MenuHelper menu = MenuHelper.create(this, anchor);
        menu.inflate(R.menu.menu_message_thread);
        // When access is already granted, the share item reads as unshare. Choosing it then sends
        // the opposite of the current state (`!isAccessGranted()`).
        if (presenter.isAccessGranted()) {
            menu.getMenu().findItem(R.id.menu_thread_share_album).setTitle(R.string.unshare_private_album);
        }
        menu.setCallback(new MenuHelper.MenuItemCallback() {
            @Override
            public boolean onMenuItemSelected(MenuItem item) {
                int id = item.getItemId();
                if (id == R.id.menu_thread_delete) {
                    // Yes on this dialog comes back as `onPositiveAction(DIALOG_DELETE)`.
                    showDialog(DIALOG_DELETE, getString(R.string.delete),
                            getString(R.string.delete_conversation_confirmation),
                            getString(R.string.yes), getString(R.string.no));
                } else if (id == R.id.menu_thread_report) {
                    showReportDialog();
                } else if (id == R.id.menu_thread_share_album) {
                    Long targetId = presenter.getTargetId();
                    // A missing or zero target id makes the share item do nothing. The comparison
                    // uses the unboxed `long` value.
                    if (targetId != null && targetId != 0) {
                        updatePrivateSharing(targetId, !presenter.isAccessGranted());
                    }
                }
                return true;
            }
        });
        menu.show();
    }

    private void showReportDialog() {
        final EditText reason = new EditText(this);
        new AlertDialog.Builder(this)
                .setTitle(R.string.report)
                .setMessage(R.string.report_user_body)
                .setView(reason)
                .setPositiveButton(R.string.report, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The reason is trimmed and sent even when empty. The presenter confirms
                        // with `onUserReported`.
                        presenter.reportUser(reason.getText().toString().trim());
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    @Override
    protected void onPositiveAction(int id) {
        if (id == DIALOG_DELETE) {
            // The screen closes only when the presenter answers with `onThreadDeleted`.
            presenter.deleteFirstMessage();
        }
    }

    @Override
    protected void onPrivateSharingUpdated(boolean privateSharing) {
        // Keeps the presenter's access flag in step with the server's answer, so the next menu
        // shows the matching share or unshare title.
        presenter.setAlbumAccess(privateSharing);
    }

    // -------------------------------------------------------------------------
    // ChatViewContract
    // -------------------------------------------------------------------------

    @Override
    public Activity getUiActivity() {
        return this;
    }

    @Override
    public void onCallEnded() {
        showProgress();
    }

    @Override
    public void onDisconnected() {
        hideProgress();
    }

    @Override
    public void showProgress() {
        showProgress(getString(R.string.loading), true);
    }

    @Override
    public void hideProgress() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Because `sending` is reset here, a `hideProgress` that arrives before
                // `setSendEnabled(true)` leaves the composer text and attachment in place.
                hideProgressDialog();
                sending = false;
                sendButton.setEnabled(true);
            }
        });
    }

    @Override
    public String getPathFromUri(Uri path) {
        return FileUtils.getPath(this, path);
    }

    /**
     * readBundle hands over the sender_to_target label; the sends are reported under it.
     */
    @Override
    public void showMessage(String result) {
        // Kept for `showAttachmentName`. It stays empty if `readBundle` never reports a label.
        sourceLabel = result;
    }

    @Override
    public void showThreads(List<MessageModel> thread) {
        // copied on the caller's thread, which changes the presenter's list
        final List<MessageModel> messages = thread == null ? null : new ArrayList<>(thread);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A null or empty list shows the empty state. Otherwise the list scrolls to the
                // newest message, which `scrollToBottom` posts as a further runnable.
                refreshLayout.setRefreshing(false);
                adapter.setMessages(messages);
                if (messages == null || messages.isEmpty()) {
                    showEmptyState();
                } else {
                    hideEmptyState();
                    scrollToBottom();
                }
            }
        });
    }

    @Override
    public void showEmptyState() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // `adapter` is null until `onCreate` builds it.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                showView(R.id.message_thread_empty, false);
            }
        });
    }

    @Override
    public void hideEmptyState() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideView(R.id.message_thread_empty, false);
            }
        });
    }

    @Override
    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // The window token of the body field is enough to close the keyboard whichever view
            // has focus.
            imm.hideSoftInputFromWindow(bodyText.getWindowToken(), 0);
        }
    }

    @Override
    public void onActionFailed(final int actionToAdd, final String action) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                sending = false;
                sendButton.setEnabled(true);
                // The presenter's text is shown when it is non-empty, otherwise a generic send
                // error. Id -1 keeps the OK button out of `onPositiveAction`.
                String message = action != null && action.length() > 0 ? action : getString(R.string.error_sending_message);
                showDialog(-1, getString(R.string.error), message, getString(R.string.ok), null);
            }
        });
    }

    @Override
    public void showError(final Exception exception) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showErrorDialog(exception);
            }
        });
    }

    @Override
    public void onError(Exception e, String errorMessage) {
        // Routed to `showLoadError`, so both callbacks behave the same.
        showLoadError(e, errorMessage);
    }

    @Override
    public void showLoadError(final Exception exception, final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The spinner stops first. An exception takes priority over the text, and the text
                // falls back to a generic history error when null or empty.
                refreshLayout.setRefreshing(false);
                if (exception != null) {
                    showErrorDialog(exception);
                } else {
                    String text = message != null && message.length() > 0 ? message : getString(R.string.error_downloading_history);
                    showDialog(-1, getString(R.string.error), text, getString(R.string.ok), null);
                }
            }
        });
    }

    /**
     * No recipient: nothing is listed.
     */
    @Override
    public void clearList() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A fresh empty list is given to the adapter rather than null.
                adapter.setMessages(new ArrayList<MessageModel>());
                showEmptyState();
            }
        });
    }

    @Override
    public void scrollToBottom() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Skipped on an empty list, where the last index would be -1.
                if (adapter.getCount() > 0) {
                    listView.setSelection(adapter.getCount() - 1);
                }
            }
        });
    }

    /**
     * on is true when the thread held unread messages: they are read now, so the inbox reloads
     * its unread counts on return. The pull-to-refresh spinner stops either way.
     */
    @Override
    public void setRefreshing(final boolean on) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (on) {
                    ApplicationModel.getInstance().getMessagesModel().setDirty(true);
                    setResult(RESULT_OK);
                }
                refreshLayout.setRefreshing(false);
            }
        });
    }

    @Override
    public void openComposer() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                bodyText.requestFocus();
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.showSoftInput(bodyText, InputMethodManager.SHOW_IMPLICIT);
                }
            }
        });
    }

    /**
     * The presenter enables Send again once a send went through: the composer is cleared, the
     * inbox is marked for reload and the thread is fetched again to show what was sent.
     */
    @Override
    public void setSendEnabled(final boolean on) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                sendButton.setEnabled(on);
                // Only a re-enable that follows a send clears the composer. For example,
                // `sendMessage` sets `sending` and disables Send; the presenter's
                // `setSendEnabled(true)` then clears text and attachment, marks the inbox, toasts
                // and reloads. A re-enable with no send in flight only turns the button back on.
                if (on && sending) {
                    sending = false;
                    bodyText.setText("");
                    presenter.deleteCameraShot();
                    presenter.clearAttachments();
                    updateAttachmentLine();
                    ApplicationModel.getInstance().getMessagesModel().setDirty(true);
                    setResult(RESULT_OK);
                    showToast(getString(R.string.message_sent), Toast.LENGTH_SHORT);
                    // The fresh thread arrives through `showThreads`.
                    presenter.reloadThread();
                }
            }
        });
    }

    /**
     * The presenter names the kind of send ("send_photo_message" and so on); it is reported to
     * analytics under the sender_to_target label.
     */
    @Override
    public void showAttachmentName(String name) {
        // Each send kind is logged under the Messages category with the sender_to_target label and
        // a value of 0.
        AnalyticsTracker.getInstance(getApplication(), this).trackEvent("Messages", name, sourceLabel, 0);
    }

    @Override
    public void onThreadDeleted() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The inbox is marked for reload and told through `RESULT_OK` before this screen
                // closes.
                ApplicationModel.getInstance().getMessagesModel().setDirty(true);
                setResult(RESULT_OK);
                finish();
            }
        });
    }

    @Override
    public void onUserReported() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showToast(getString(R.string.user_reported), Toast.LENGTH_SHORT);
            }
        });
    }

    // -------------------------------------------------------------------------
    // ThreadActionListener
    // -------------------------------------------------------------------------

    @Override
    public void onGiftClicked(boolean isOutbox, String url) {
        // Gift images open in the same single-photo viewer as photos, by their URL.
        openPhoto(url);
    }

    @Override
    public void onAudioClicked(boolean isSent, AttachmentModel file, String url) {
        Bundle extras = new Bundle();
        extras.putString("PATH", url);
        // The sender's name is passed only for received clips, so a sent clip plays without one.
        UserModel target = presenter.getThread().getTarget();
        if (target != null && !isSent) {
            extras.putString("USERNAME", target.getProfileName());
        }
        openActivity(AudioPlayerActivity.class, extras);
    }

    @Override
    public void onVideoClicked(boolean isSent, AttachmentModel file, boolean isOperator) {
        Bundle extras = new Bundle();
        // The video URL is built from the messages model and the operator flag the adapter passes
        // in.
        extras.putString(VideoPlaybackActivity.VIDEO_URL, file.getDownloadUrl(presenter.getMessagesModel(), isOperator));
        openActivity(VideoPlaybackActivity.class, extras);
    }

    @Override
    public void onPhotoClicked(boolean isSent, AttachmentModel file, String url) {
        openPhoto(url);
    }

    private void openPhoto(String url) {
        Bundle extras = new Bundle();
        extras.putString("DATA", url);
        extras.putBoolean("BOOLEAN", false);
        openActivity(SinglePhotoScreenActivity.class, extras);
    }

    /**
     * The sender's thumbnail opens their profile.
     */
    @Override
    public void onRegistered() {
        // Unlike the gift picker, the profile gets the target and the `DataModel` as
        // `Serializable` extras. Request code 11 matches no attachment branch in
        // `onActivityResult`.
        UserModel target = presenter.getThread().getTarget();
        if (target == null) {
            return;
        }
        Bundle extras = new Bundle();
        extras.putSerializable("USER", target);
        extras.putSerializable("DATA", new DataModel(presenter.getMessagesModel()));
        openActivityForResult(MemberProfileActivity.class, 11, extras);
    }
}
