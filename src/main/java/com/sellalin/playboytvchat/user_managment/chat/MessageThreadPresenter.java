/*
 * Drives the chat screen for one message thread. readBundle rebuilds the thread, and optionally a
 * messages model, from serialized bytes in the bundle, sets targetId and sends a sender/target
 * label to the view. onReady and reloadThread then download the thread into messagesModel through
 * MessageThreadParser and give its message list to the view. Every request picks one of two
 * transaction types: ResponseTransaction with paths lacking "mypage/", or XmlHttpTransaction with
 * "mypage/" paths. Loads and sends choose by BaseActivity.isLargeScreen, while deletes and reports
 * choose by ThreadStrategy. Attachment fields set by the view are read by hasAttachment,
 * getMessageType and sendMessage. readBundle must run first, because the other methods depend on
 * thread and targetId, and onAttach must run before the album-sharing methods.
 */
package com.sellalin.playboytvchat.user_managment.chat;

import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.sellalin.common.dom.DocumentObject;
import com.sellalin.common.response.ElementHandler;
import com.sellalin.playboytvchat.base.BaseActivity;
import com.sellalin.playboytvchat.base.BasePresenter;
import com.sellalin.playboytvchat.controller.AlbumsSharingParser;
import com.sellalin.playboytvchat.controller.DocumentController;
import com.sellalin.playboytvchat.model.AlbumsSharingModel;
import com.sellalin.playboytvchat.model.ApplicationModel;
import com.sellalin.playboytvchat.model.MediaCache;
import com.sellalin.playboytvchat.model.ThreadModel;
import com.sellalin.playboytvchat.model.ThreadStrategy;
import com.sellalin.playboytvchat.model.UserModel;
import com.sellalin.playboytvchat.network.ResponseTransaction;
import com.sellalin.playboytvchat.network.XmlHttpTransaction;
import com.sellalin.xpandedlibrary.R;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A presenter class for the chat screen.
 */

public class MessageThreadPresenter extends
        BasePresenter<ChatContract.ChatViewContract> implements
        ChatContract.ChatPresenterContract {

    private final static String LOG_TAG = "MessageThreadPresenter";
    /**
     * Set only from the messages model read out of the bundle's "DATA" bytes. It stays null when
     * that key is absent or reading it fails.
     */
    private String photosPath;

    /**
     * Applied as the read timeout on attachment uploads only (60 * 1000 = 60000 ms). It is static
     * and not final, so changing it affects every later send from any presenter.
     */
    public static int TIMEOUT_MILLIS = 60 * 1000;

    /**
     * Filled by MessageThreadParser during loadThread. The transaction callbacks read the first
     * entry of getMessageThreads() from it.
     */
    private MessagesModel messagesModel = null;
    /**
     * Starts as the thread read from the bundle and is replaced by the first downloaded thread on
     * each successful load.
     */
    private ThreadModel thread = null;
    /**
     * The list given to view.showThreads. A successful text send inserts the new message at index
     * 0, and deleteFirstMessage reads index 0.
     */
    private List<MessageModel> messages = null;
    /**
     * Null until onAttach fetches the application-wide sharing model.
     */
    private AlbumsSharingModel albumsSharingModel = null;

    /**
     * Null until readBundle runs. readBundle sets it to 0 when the thread has no target, and
     * sendMessage and reportUser treat 0 as no recipient and send nothing.
     */
    private Long targetId = null;

    /**
     * 0 means no gift. Any other value is sent as the "gift" parameter and makes hasAttachment
     * true.
     */
    private int giftId = 0;
    /**
     * Only stored and returned here; sendMessage takes its body as a parameter instead.
     */
    private String messageBody;
    /**
     * Null or empty means no video. Video outranks audio and photo wherever a single attachment is
     * chosen.
     */
    private String videoPath = null;
    /**
     * Holds a URI string rather than a file path: sendMessage parses it with Uri.parse and opens
     * it through the content resolver.
     */
    private String audioPath = null;
    /**
     * A plain file path. deleteCameraShot removes the file only when it lies under
     * "/camera_shots/".
     */
    private String photoPath = null;
    /**
     * Copied from the bundle's "COMPOSE" and "GIFT" flags, defaulting to false when a key is
     * missing.
     */
    private boolean compose;
    private boolean gift;

    public MessageThreadPresenter(ChatContract.ChatViewContract view) {
        super(view);
    }

    /**
     * Must run before requestSharingLists, isAccessGranted or setAlbumAccess, which all
     * dereference albumsSharingModel.
     */
    @Override
    public void onAttach() {
        albumsSharingModel = ApplicationModel.getInstance().getAlbumsSharingModel();
    }

    /**
     * Reads needed data from bundle and initialize local variables
     *
     * @param bundle bundle
     */
    public void readBundle(Bundle bundle) {

        // The bundle must hold "MESSAGETHREAD" bytes. Bundle.getByteArray returns null for a
        // missing key, which this stream cannot wrap.
        ByteArrayInputStream ms = new ByteArrayInputStream(bundle.getByteArray("MESSAGETHREAD"));

        try {
            // The bytes must deserialize to a ThreadModel, or the cast throws and is handled
            // below.
            thread = (ThreadModel) DocumentObject.read(ms);

        } catch (Exception ex) {
            Log.e(LOG_TAG, "getDocument", ex);
            //some serious parsing exceptions here
            if (isViewAttached()) {
                view.showError(ex);
            }
            // Returning here leaves targetId, messages and the flags unset, so later calls see
            // null fields.
            return;
        } finally {
            try {
                ms.close();
            } catch (Exception ignore) {
            }
        }

        // "DATA" is optional. A read failure is shown but does not stop the method, and
        // messagesModel keeps its previous value, which loadThread replaces with a new model if it
        // is null.
        if (bundle.containsKey("DATA")) {
            ms = new ByteArrayInputStream(bundle.getByteArray("DATA"));
            try {
                messagesModel = (MessagesModel) DocumentObject.read(ms);
                photosPath = messagesModel.getPhotosPath();

            } catch (Exception ex) {
                Log.e(LOG_TAG, "getDocument", ex);
                //some serious parsing exceptions here
                if (isViewAttached()) {
                    view.showError(ex);
                }
            } finally {
                try {
                    ms.close();
                } catch (Exception ignore) {
                }
            }
        } else {
            // Without saved data, an empty model is used and photosPath stays null.
            messagesModel = new MessagesModel();
        }

        if (bundle.containsKey("COMPOSE")) {
            compose = bundle.getBoolean("COMPOSE");
        } else {
            compose = false;
        }

        if (bundle.containsKey("GIFT")) {
            gift = bundle.getBoolean("GIFT");
        } else {
            gift = false;
        }

        // A thread without a target gets targetId 0, which sendMessage and reportUser treat as no
        // recipient.
        if (thread.getTarget() != null) {
            targetId = thread.getTarget().getId();
        } else {
            targetId = 0L;
        }

        // Drops whatever MediaCache holds for this id before the thread is shown. This also runs
        // with 0 when there is no target.
        MediaCache.getInstance().removeUser(targetId);
        messages = thread.getList();

        // Builds the label from two halves: sender role, then target role. A premium user writing
        // to a female target gives "vip_to_girl". With no logged-in user only the target half
        // remains, for example "to_operator". Premium outranks operator, and operator outranks
        // gender.
        String source = "";
        if (ApplicationModel.getInstance().getLoginModel().getUserModel() != null) {
            UserModel userModel = ApplicationModel.getInstance().getLoginModel().getUserModel();
            if (userModel.isPremium()) {
                source = "vip_";
            } else if (userModel.isOperator()) {
                source = "operator_";
            } else if (userModel.isGenderFemale()) {
                source = "girl_";
            } else {
                source = "guy_";
            }
        }

        if (thread != null && thread.getTarget() != null) {
            if (thread.getTarget().isOperator()) {
                source += "to_operator";
            } else if (thread.getTarget().isGenderFemale()) {
                source += "to_girl";
            } else {
                source += "to_guy";
            }
        }

        // Runs without an isViewAttached check, unlike the error path above.
        view.showMessage(source);
    }

    @Override
    public void onReady() {
        // The first load shows a progress message and error dialog; reloadThread loads without
        // them.
        loadThread(true);
    }

    /**
     * wipe true adds a "downloading" progress message and an error dialog to the request. It does
     * nothing while the view is detached. The response is parsed into messagesModel and read back
     * in notifySuccess.
     */
    private void loadThread(boolean wipe) {
        if (!isViewAttached()) {
            return;
        }

        if (messagesModel != null) {
            // Resetting before each download means the parser fills an empty model, so index 0 of
            // getMessageThreads() is this response's thread.
            messagesModel.reset();
        } else {
            messagesModel = new MessagesModel();
        }

        // Until the download finishes, messages is an empty list. deleteFirstMessage therefore
        // does nothing, and sent text messages go into this new list.
        messages = new ArrayList<>();
        // Large screens call the path without "mypage/" through ResponseTransaction.setBaseUrl.
        // Other screens use XmlHttpTransaction.withPrefixedUrl with a "mypage/" path.
        if (BaseActivity.isLargeScreen(view.getUiActivity())) {
            String baseUrl = "messaging/thread?target=" + targetId;
            ResponseTransaction rt = new ResponseTransaction(view.getUiActivity()) {
                @Override
                protected void notifySuccess(int code) {
                    // Code 0 is failure; any other code counts as success here, unlike the code ==
                    // 1 check in sendMessage and deleteFirstMessage.
                    if (code != 0) {
                        Log.d(LOG_TAG, "handleTransactionCompleted() " + code);
                        // Only the first thread is used. An empty result leaves thread and
                        // messages unchanged and does not update the view.
                        List<ThreadModel> threadList = messagesModel.getMessageThreads();
                        if (threadList.size() > 0) {
                            thread = threadList.get(0);
                            if (thread != null) {
                                messages = thread.getList();
                                Log.d(LOG_TAG, "message thread downloaded " + messages.size());
                                // The flag passed to setRefreshing is thread.hasNewMessages().
                                boolean noMoreMessages = thread.hasNewMessages();
                                if (isViewAttached()) {
                                    view.setRefreshing(noMoreMessages);
                                    view.showThreads(messages);
                                }
                            }
                        }
                    } else {
                        //fail
                        if (isViewAttached()) {
                            // This branch passes no error text; the XmlHttpTransaction branch
                            // below passes the transaction's errorMessage.
                            view.showLoadError(null, null);
                        }
                    }
                }
            };

            rt.setBaseUrl(baseUrl);
            // The parser writes into the same messagesModel that notifySuccess reads.
            rt.setXmlHandler(new MessageThreadParser(messagesModel));

            if (wipe) {
                rt.setProgressMessage(R.string.downloading);
                rt.setErrorDialog(R.string.error_downloading_history);
            }

            rt.start();
        } else {
            String baseUrl = "mypage/messaging/thread?target=" + targetId;
            XmlHttpTransaction xt = new XmlHttpTransaction(view.getUiActivity()) {
                @Override
                protected void notifySuccess(int code) {
                    if (code != 0) {
                        Log.d("FlirtXmlHttpTransaction", "handleTransactionCompleted() " + code);
                        List<ThreadModel> threadList = messagesModel.getMessageThreads();
                        if (threadList.size() > 0) {
                            thread = threadList.get(0);
                            if (thread != null) {
                                messages = thread.getList();
                                Log.d("FlirtXmlHttpTransaction", "message thread downloaded " + messages.size());
                                boolean noMoreMessages = thread.hasNewMessages();
                                if (isViewAttached()) {
                                    view.setRefreshing(noMoreMessages);
                                    view.showThreads(messages);
                                }
                            }
                        }
                    } else {
                        //fail
                        if (isViewAttached()) {
                            view.showLoadError(null, errorMessage);
                        }
                    }
                }
            };

            xt.withPrefixedUrl(baseUrl);
            // Same parser and model as the large-screen branch, so both callbacks read results the
            // same way.
            xt.setXmlHandler(new MessageThreadParser(messagesModel));

            if (wipe) {
                xt.setProgressMessage(R.string.downloading);
                xt.setErrorDialog(R.string.error_downloading_history);
            }

            xt.start();
        }
    }

    /**
     * Downloads the shared-album lists only once. DocumentController reports back to this
     * presenter: onDocumentReady marks the model downloaded and scrolls, and onDocumentError opens
     * the composer. If the lists are already downloaded, it scrolls at once.
     */
    public void requestSharingLists() {
        if (!albumsSharingModel.hasBeenDownloaded()) {
            DocumentController.getInstance().parseDocument(view.getUiActivity(), this, "mypage/private_sharing/lists/shared", new AlbumsSharingParser(albumsSharingModel, true));
        } else if (isViewAttached()) {
            view.scrollToBottom();
        }
    }

    /**
     * False while targetId is null, which is the case before readBundle or after it returned
     * early.
     */
    public boolean isAccessGranted() {
        Log.e(LOG_TAG, "isUserGrantedAccess: " + targetId);
        return targetId != null && albumsSharingModel.isUserGrantedAccess(targetId);
    }

    /**
     * Granting adds the thread's target user to the shared list, and revoking removes by targetId.
     * Both then scroll the view without checking that it is attached.
     */
    public void setAlbumAccess(boolean grant) {
        if (grant) {
            albumsSharingModel.addAlbumShared(thread.getTarget());
        } else {
            albumsSharingModel.removeAlbumAccess(targetId);
        }
        view.scrollToBottom();
    }

    /**
     * Does nothing when no messages are loaded. With ThreadStrategy enabled, the whole thread with
     * targetId is deleted; otherwise the conversation is named by the id of messages.get(0). The
     * view is told on code 1.
     */
    public void deleteFirstMessage() {

        if (messages != null && messages.size() > 0) {
            MessageModel firstMessage = messages.get(0);

            // The strategy picks the endpoint: with it enabled, one call removes the thread by
            // target; otherwise the id of messages.get(0) is posted.
            if (ThreadStrategy.companion.getInstance(view.getUiActivity()).isEnabled()) {
                String baseUrl = "messaging/tools/delete?target=" + targetId;
                ApplicationModel.getInstance().getMessagesModel().setDirty(true);

                ResponseTransaction rt = new ResponseTransaction(view.getUiActivity()) {
                    @Override
                    protected void notifySuccess(int code) {
                        // Only code 1 counts as deleted. Other codes are not passed to the view.
                        if (code == 1) {
                            if (isViewAttached()) {
                                view.onThreadDeleted();
                            }
                        }
                    }
                };
                rt.setBaseUrl(baseUrl);
                rt.setProgressMessage(R.string.deleting_message);
                rt.setErrorDialog(R.string.error_deleting_message);
                rt.start();
            } else {
                String baseUrl = "mypage/messaging/tools/delete?id=" + firstMessage.getId();
                ApplicationModel.getInstance().getMessagesModel().setDirty(true);

                XmlHttpTransaction xt = new XmlHttpTransaction(view.getUiActivity()) {
                    @Override
                    protected void notifySuccess(int code) {
                        if (code == 1 && isViewAttached()) {
                            view.onThreadDeleted();
                        }
                    }
                };
                // Switches this transaction to POST before its URL and dialogs are set.
                xt.performPostTransaction();

                xt.withPrefixedUrl(baseUrl);
                xt.setProgressMessage(R.string.deleting_message);
                xt.setErrorDialog(R.string.error_deleting_message);
                xt.start();
            }
        }
    }

    public void setVideoPath(String videoPath) {
        this.videoPath = videoPath;
    }

    public void setAudioPath(String audioPath) {
        this.audioPath = audioPath;
    }

    public void setPhotoPath(String photoPath) {
        this.photoPath = photoPath;
    }

    public String getVideoPath() {
        return videoPath;
    }

    public String getAudioPath() {
        return audioPath;
    }

    public String getPhotoPath() {
        return photoPath;
    }

    public int getGiftId() {
        return giftId;
    }

    public void setGiftId(int giftId) {
        this.giftId = giftId;
    }

    public void setMessageBody(String messageBody) {
        this.messageBody = messageBody;
    }

    public String getMessageBody() {
        return messageBody;
    }

    /**
     * True when any of the three paths is non-empty or giftId is non-zero; the message body is not
     * considered. For example, photoPath "" with giftId 0 gives false.
     */
    public boolean hasAttachment() {
        boolean attached = false;
        if (videoPath != null && videoPath.length() > 0) {
            attached = true;
        }
        if (audioPath != null && audioPath.length() > 0) {
            attached = true;
        }
        if (photoPath != null && photoPath.length() > 0) {
            attached = true;
        }
        if (giftId != 0)
        {
            attached = true;
        }
        return attached;
    }

    /**
     * Resets the attachment fields but not messageBody, and deletes no files. deleteCameraShot
     * reads photoPath, so it must be called before this to have any effect.
     */
    public void clearAttachments() {
        giftId = 0;
        videoPath = null;
        audioPath = null;
        photoPath = null;
    }

    /**
     * Builds "<prefix>send/<type>?to_id=<id>&subject=" and adds the encoded body and gift when
     * present, attaches at most one file and starts the upload. For example, on a large screen,
     * body "hi", gift 5 and target 42 give "messaging/send/text?to_id=42&subject=&body=hi&gift=5".
     * The subject is always empty.
     */
    public void sendMessage(final String body) {

        if (!isViewAttached()) {
            Log.e(LOG_TAG, "View is detached!");
            return;
        }

        // With no recipient, the progress indicator is hidden and nothing is sent.
        if (targetId == 0) {
            view.hideProgress();
            return;
        }

        // An empty string counts as no body, the same as null, and leaves the body parameter out.
        boolean noBody = body == null || body.length() <= 0;

        try {
            StringBuffer url = new StringBuffer();

            if (BaseActivity.isLargeScreen(view.getUiActivity())) {
                url.append("messaging/send/");
            } else {
                url.append("mypage/messaging/send/");
            }

            String messageType = getMessageType();

            url.append(messageType);
            Log.d(LOG_TAG, "Message Type: " + messageType);
            url.append("?to_id=");
            url.append(targetId);
            url.append("&subject=");

            // Encoded as UTF-8 form data, so "a b" is sent as "a+b".
            if (!noBody) {
                url.append("&body=");
                url.append(URLEncoder.encode(body, "UTF-8"));
            }

            if (giftId != 0) {
                url.append("&gift=");
                url.append(giftId);
            }

            // file is used only to supply the upload's file name. For audio, that name comes from
            // view.getPathFromUri, while the data itself is read from the URI further down.
            File file = null;
            if (videoPath != null && videoPath.length() > 0) {
                file = new File(videoPath);
                view.showAttachmentName("send_video_message");
            } else if (audioPath != null && audioPath.length() > 0) {
                Uri audioPathUri = Uri.parse(audioPath);
                file = new File(view.getPathFromUri(audioPathUri));
                view.showAttachmentName("send_audio_message");
            } else if (photoPath != null && photoPath.length() > 0) {
                file = new File(photoPath);
                view.showAttachmentName("send_photo_message");
            } else {
                // With no attachment, no body and no gift, it shows the progress indicator and
                // returns without starting a request.
                if (noBody && giftId == 0)
                {
                    view.showProgress();
                    return;
                }
            }

            if (BaseActivity.isLargeScreen(view.getUiActivity())) {

                ResponseTransaction rt = new ResponseTransaction(view.getUiActivity()) {

                    @Override
                    protected void notifySuccess(int code) {
                        Log.d(LOG_TAG, "handleTransactionCompleted() " + code);
                        Log.d(LOG_TAG, "sendMessage() " + code);
                        // The attachment fields are read when the response arrives, not when the
                        // message was sent, so changing them in between decides whether the text
                        // message is added to the list.
                        if (code == 1) {
                            // Only a plain text message is added to the local list, at index 0.
                            if (giftId == 0 && videoPath == null && audioPath == null && photoPath == null) {
                                MessageModel message = new MessageModel();
                                message.setBody(body);
                                message.setDate(new Date());
                                message.setFolder("outbox");
                                messages.add(0, message);
                                if (isViewAttached()) {
                                    view.showThreads(messages);
                                }
                            }

                            if (isViewAttached()) {
                                view.setSendEnabled(true);

                            }
                        } else {
                            Log.e(LOG_TAG, "an error occurred when sending a message ");
                            if (isViewAttached()) {
                                view.onActionFailed(code, "");
                            }
                        }
                    }

                    @Override
                    protected void notifyError(Exception ex) {
                        if (ex != null) {
                            ex.printStackTrace();
                        }
                        if (isViewAttached()) {
                            view.onActionFailed(0, "");
                        }
                    }
                };

                rt.setProgressMessage(R.string.sending_message);
                // performPostTransaction returns a handler, and the errors parser hangs under it.
                // Its field errors are only logged.
                rt.performPostTransaction().addChild(buildErrorsParser());
                rt.setBaseUrl(url.toString());

                if (videoPath != null && videoPath.length() > 0) {
                    // This branch names the upload parts "video", "audio" and "photo", while the
                    // XmlHttpTransaction branch uses "attachment" for all three.
                    rt.setUploadData(new FileInputStream(videoPath), "video", file.getName(), "video/*");
                    rt.setReadTimeout(TIMEOUT_MILLIS);
                } else if (audioPath != null && audioPath.length() > 0) {
                    Uri audioPathUri = Uri.parse(audioPath);
                    // Audio is read through the content resolver from the URI, not from a file
                    // path as for video and photo.
                    rt.setUploadData(view.getUiActivity().getContentResolver().openInputStream(audioPathUri), "audio", file.getName(), "audio/*");
                    rt.setReadTimeout(TIMEOUT_MILLIS);
                } else if (photoPath != null && photoPath.length() > 0) {
                    rt.setUploadData(
                            new FileInputStream(photoPath), "photo", file.getName(), "image/*");
                    rt.setReadTimeout(TIMEOUT_MILLIS);
                }

                rt.start();
            } else {
                XmlHttpTransaction s = new XmlHttpTransaction(view.getUiActivity()) {

                    @Override
                    protected void notifySuccess(int code) {
                        Log.d("FlirtXmlHttpTransaction", "handleTransactionCompleted() " + code);
                        // Send is enabled again after every successful send, a text message
                        // added to the list included.
                        boolean noMoreMessages = true;
                        if (code == 1) {
                            if (giftId == 0 && videoPath == null && audioPath == null && photoPath == null) {
                                MessageModel message = new MessageModel();
                                message.setBody(body);
                                message.setDate(new Date());
                                message.setFolder("outbox");
                                messages.add(0, message);
                                if (isViewAttached()) {
                                    view.showThreads(messages);
                                }

                            }

                            if (isViewAttached()) {
                                view.setSendEnabled(noMoreMessages);
                            }
                        } else {
                            Log.e("FlirtXmlHttpTransaction", "an error occurred when sending a message ");
                            if (isViewAttached()) {
                                view.onActionFailed(code, errorMessage);
                            }
                        }
                    }

                    @Override
                    protected boolean handleException(Exception ex) {
                        if (ex != null) {
                            ex.printStackTrace();
                        }
                        if (!super.handleException(ex)) {
                            if (isViewAttached()) {
                                view.onActionFailed(0, errorMessage);
                            }
                        }
                        return true;
                    }
                };

                s.setProgressMessage(R.string.sending_message);
                s.performPostTransaction().addChild(buildErrorsParser());

                s.withPrefixedUrl(url.toString());

                if (videoPath != null && videoPath.length() > 0) {
                    s.setUploadData(new FileInputStream(videoPath), "attachment", file.getName(), "video/*");
                    s.setReadTimeout(TIMEOUT_MILLIS);
                } else if (audioPath != null && audioPath.length() > 0) {
                    Uri audioPathUri = Uri.parse(audioPath);
                    s.setUploadData(view.getUiActivity().getContentResolver().openInputStream(audioPathUri),
                            "attachment", file.getName(), "audio/*");
                    s.setReadTimeout(TIMEOUT_MILLIS);
                } else if (photoPath != null && photoPath.length() > 0) {
                    s.setUploadData(
                            new FileInputStream(photoPath),
                            "attachment",
                            file.getName(),
                            "image/*"
                    );
                    s.setReadTimeout(TIMEOUT_MILLIS);
                }

                s.start();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            if (isViewAttached()) {
                view.onActionFailed(0, "");
            }
        }
    }

    /**
     * A new handler tree is built for each send. It matches <errors> with <field> children and
     * only logs each field's name and message attributes.
     */
    private ElementHandler buildErrorsParser() {
        ElementHandler errorsParser = new ElementHandler("errors") {

            @Override
            public void onElementStart() {
                Log.d(LOG_TAG, "errorsParser.handleStartElement <errors>");
            }
        };

        ElementHandler fieldParser = new ElementHandler("field") {
            @Override
            public void onElementStart() {
                Log.d(LOG_TAG, "errorsParser: " + getAttributeValue("name") + ": " + getAttributeValue("message"));
            }
        };

        errorsParser.addChild(fieldParser);
        return errorsParser;
    }

    /**
     * URL segment for sendMessage, using the same video, audio, photo order. A gift-only or
     * body-only message is "text".
     */
    public String getMessageType() {
        String messageType;
        if (videoPath != null && videoPath.length() > 0) {
            messageType = "video";
        } else if (audioPath != null && audioPath.length() > 0) {
            messageType = "audio";
        } else if (photoPath != null && photoPath.length() > 0) {
            messageType = "photo";
        } else {
            messageType = "text";
        }
        return messageType;
    }

    public String getPhotosPath() {
        return photosPath;
    }

    /**
     * Reloads without the progress message or error dialog that onReady's first load shows.
     */
    public void reloadThread() {
        loadThread(false);
    }

    /**
     * Only photos whose path contains "/camera_shots/" are deleted, so pictures chosen from
     * elsewhere are kept. File.delete reports failure by returning false, and that result is not
     * checked.
     */
    public void deleteCameraShot() {
        if (photoPath != null && photoPath.contains("/camera_shots/")) {
            try {
                File attachment = new File(photoPath);
                attachment.delete();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    public boolean isCompose() {
        return compose;
    }

    public boolean isGift() {
        return gift;
    }

    public MessagesModel getMessagesModel() {
        return messagesModel;
    }

    public Long getTargetId() {
        return targetId;
    }

    public ThreadModel getThread() {
        return thread;
    }

    /**
     * With no recipient, it clears the view's list and sends nothing. Otherwise it posts "mem_id"
     * and, when reportMessage is not empty, "message". reportMessage must not be null because its
     * length is read. Any non-zero response code counts as reported.
     */
    public void reportUser(String reportMessage) {
        if (targetId == 0) {
            if (isViewAttached()) {
                view.clearList();
            }
            return;
        }
        List<String[]> formParams = new ArrayList<>();
        formParams.add(new String[]{"mem_id", targetId + ""});
        if (reportMessage.length() > 0) {
            formParams.add(new String[]{"message", reportMessage});
        }

        // The same form parameters go to "utilities/report/user" through ResponseTransaction or to
        // "user/report" through XmlHttpTransaction, depending on the strategy.
        if (ThreadStrategy.companion.getInstance(view.getUiActivity()).isEnabled()) {
            try {
                ResponseTransaction responseTransaction = new ResponseTransaction(view.getUiActivity()) {
                    @Override
                    protected void notifySuccess(int code) {
                        Log.d(LOG_TAG, "user reporting status " + code);
                        if (code != 0) {
                            if (isViewAttached()) {
                                view.onUserReported();
                            }
                        }
                    }
                };

                responseTransaction.setBaseUrl("utilities/report/user");
                responseTransaction.setProgressMessage(R.string.reporting_user);
                responseTransaction.setErrorDialog(R.string.error_reporting);
                responseTransaction.setFormParams(formParams);
                responseTransaction.setUsePost(true);
                responseTransaction.start();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            try {
                XmlHttpTransaction xt = new XmlHttpTransaction(view.getUiActivity()) {
                    @Override
                    protected void notifySuccess(int code) {
                        Log.d("FlirtXmlHttpTransaction", "user reporting status " + code);
                        if (code != 0) {
                            if (isViewAttached()) {
                                view.onUserReported();
                            }
                        }
                    }
                };

                xt.withPrefixedUrl("user/report");
                xt.setProgressMessage(R.string.reporting_user);
                xt.setErrorDialog(R.string.error_reporting);
                xt.setFormParams(formParams);
                xt.setUsePost(true);
                xt.start();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Only the shared-lists request is handled. When it fails, the composer is opened anyway.
     */
    @Override
    public void onDocumentError(String url, Exception response) {
        if (url.contains("mypage/private_sharing/lists/shared")) {
            if (isViewAttached()) {
                view.openComposer();
            }
        }
    }

    @Override
    public void onDocumentReady(String url) {
        // The lists are marked downloaded only while the view is attached, so a response that
        // arrives after detaching leads to another download on the next requestSharingLists call.
        if (url.contains("mypage/private_sharing/lists/shared") && isViewAttached()) {
            albumsSharingModel.setHasBeenDownloaded(true);
            view.scrollToBottom();
        }
    }
}
