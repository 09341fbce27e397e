/*
 * Screen for writing a text message, optionally with a gift, to one user. onCreate reads the
 * recipient from the serialized USER extra, plus an optional subject, gift id and gift image path,
 * then fills the recipient's status icons and wires the send and cancel buttons. Sending starts an
 * XmlHttpTransaction whose response handlers include an errors parser, so server field errors
 * appear under the subject or body. The result dialog, once dismissed, fetches mypage/config. On
 * success it saves the login details, and it closes the screen whether or not that fetch succeeds.
 */
package com.sellalin.playboytvchat.user_managment.chat;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.sellalin.common.dom.DocumentObject;
import com.sellalin.common.filecache.FileObjectCache;
import com.sellalin.common.filecache.FileObjectListener;
import com.sellalin.common.response.ElementHandler;
import com.sellalin.playboytvchat.base.BaseActivity;
import com.sellalin.playboytvchat.controller.ConfigParser;
import com.sellalin.playboytvchat.login.LoginModel;
import com.sellalin.playboytvchat.model.ApplicationModel;
import com.sellalin.playboytvchat.model.UserModel;
import com.sellalin.playboytvchat.network.XmlHttpTransaction;
import com.sellalin.playboytvchat.utils.AnalyticsTracker;
import com.sellalin.xpandedlibrary.R;

import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.net.URLEncoder;

public class ComposeMessageView extends BaseActivity implements FileObjectListener {
    // FIELDS
    private UserModel user = null;
    /**
     * Zero means no gift. It is read from the GIFTID extra, where Bundle.getInt yields 0 when the
     * key is absent, and a nonzero value adds the gift parameter to the send URL.
     */
    private int giftId = 0;
    /**
     * Path of the gift image in FileObjectCache. It is compared with the path passed to
     * onFileCached to pick out this download, and null hides the gift image view.
     */
    private String giftPath = null;


    // ACTIVITY LIFECYCLE
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d("ComposeMessageView", "onCreate");

        // When relaunchIfDead reports true, the rest of setup is skipped.
        if (relaunchIfDead()) {
            return;
        }

        prepareWindow();

        // The layout must be in place before readIntentExtras, because that method writes the
        // subject into the layout's EditText and may hide the gift image view.
        setContentView(R.layout.compose_message);

        readIntentExtras();
        // readIntentExtras finishes the screen when the "USER" extra cannot be read.
        if (isFinishing()) {
            return;
        }

        // Reached only when the recipient was read, since updateUserViews dereferences user
        // without a null check.
        updateUserViews();

        setupButtons();

        AnalyticsTracker.getInstance(getApplication(), ComposeMessageView.this).trackView("/ComposeMessageView");
    }


    // ACTIONS
    private void updateUserViews() {
        ImageView onlineView = (ImageView) findViewById(R.id.online);
        // getOnline can be null. Null or any value of 0 or below shows the offline icon.
        if (user.getOnline() != null && user.getOnline() > 0) {
            onlineView.setImageResource(R.drawable.status_icon_online);
        } else {
            onlineView.setImageResource(R.drawable.offline_icon);
        }

        ImageView takingCallsView = (ImageView) findViewById(R.id.taking_calls_icon);
        // A dc status of 3 shows the taking-calls icon and 2 the voicemail icon. Any other value
        // clears the image.
        if (user.getDcStatus() == 3) {
            takingCallsView.setImageResource(R.drawable.status_icon_taking_calls);
        } else if (user.getDcStatus() == 2) {
            takingCallsView.setImageResource(R.drawable.voicemail_icon);
        } else {
            takingCallsView.setImageBitmap(null);
        }

        ImageView premiumView = (ImageView) findViewById(R.id.premium);
        if (user.isPremium()) {
            premiumView.setImageResource(R.drawable.status_icon_premium);
        } else {
            premiumView.setImageBitmap(null);
        }

        ((TextView) findViewById(R.id.profile_name)).setText(user.getProfileName());
    }


    private void setupButtons() {
        Button sendButton = (Button) findViewById(R.id.send_button);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                sendMessage();
            }
        });

        Button cancelButton = (Button) findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                finish();
            }
        });
    }


    /**
     * Only the body is required. An empty subject is still sent, as an empty subject parameter.
     */
    private void sendMessage() {
        String subject = ((EditText) findViewById(R.id.subject)).getText().toString();
        String body = ((EditText) findViewById(R.id.body)).getText().toString();

        // An empty body shows a toast and sends nothing.
        if (body == null || body.length() == 0) {
            Toast.makeText(ComposeMessageView.this, R.string.you_must_enter_a_message, Toast.LENGTH_LONG).show();
            return;
        }

        try {
            // Subject and body are URL-encoded as UTF-8, so "hi there & bye" is sent as
            // "hi+there+%26+bye". The recipient id is appended unencoded.
            String url = "mypage/messaging/send/text?to_id=" + user.getId() + "&subject=" + URLEncoder.encode(subject, "UTF-8") + "&body=" + URLEncoder.encode(body, "UTF-8");

            // The gift parameter is added, and the gift event tracked, only when a nonzero gift id
            // came in the intent.
            if (giftId != 0) {
                url += "&gift=" + giftId;
                AnalyticsTracker.getInstance(getApplication(), ComposeMessageView.this).trackEvent("Send Gifts", "send_gift", "", 0);
            }

            // Both overrides post their dialog work through runOnUiThread, so the dialog is built
            // on the UI thread whichever thread calls back.
            XmlHttpTransaction transaction = new XmlHttpTransaction(this) {
                @Override
                protected void notifySuccess(final int responseCode) {
                    Log.d("FlirtXmlHttpTransaction", "handleTransactionCompleted() " + responseCode);

                    ComposeMessageView.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A non-empty errorMessage, as seen when the runnable runs, replaces
                            // the default success or failure text in showSendResult.
                            showSendResult(responseCode, errorMessage);
                        }
                    });

                    // The tracked view name depends on whether a gift was attached.
                    AnalyticsTracker.getInstance(ComposeMessageView.this.getApplication(), ComposeMessageView.this).trackView(giftId != 0 ? "/MessageGiftSendEvent" : "/MessageSendEvent");
                }


                @Override
                protected boolean handleException(Exception e) {
                    // The generic failure dialog is shown only when the base class did not handle
                    // the exception. Returning true in every case marks the exception as handled.
                    boolean handled = super.handleException(e);

                    if (!handled) {
                        ComposeMessageView.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showSendResult(0, null);
                            }
                        });
                    }

                    return true;
                }
            };

            transaction.setProgressMessage(R.string.sending_message);
            // The errors handler is added as a child of the handler that performPostTransaction
            // returns, so an errors element and its field elements in the response are routed to
            // it.
            transaction.performPostTransaction().addChild(createErrorParser());


            // The URL must be set before start() sends the request.
            transaction.withPrefixedUrl(url);
            transaction.start();

        } catch (Exception e) {
            // Any exception while building or starting the request, such as a failed encode, falls
            // back to the generic failure dialog.
            showSendResult(0, null);
        }
    }

    /**
     * The errors element first hides both field error views, clearing messages left from an
     * earlier attempt. Each nested field element then shows its message under the subject or the
     * body.
     */
    private ElementHandler createErrorParser() {
        ElementHandler errorsParser = new ElementHandler("errors") {
            @Override
            public void onElementStart() {
                Log.d("ComposeMessageView", "errorsParser.handleStartElement <errors>");

                ComposeMessageView.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showFieldError(R.id.subject_error, false, null);
                        showFieldError(R.id.body_error, false, null);
                    }
                });
            }
        };

        ElementHandler fieldParser = new ElementHandler("field") {
            @Override
            public void onElementStart() {
                String name = getAttributeValue("name");
                final String message = getAttributeValue("message");
                Log.d("ComposeMessageView", "errorsParser: " + name + ": " + message);

                final int fieldId;

                // Field names other than subject and body map to id 0, and the null check in
                // showFieldError is then the only guard.
                if (name.equals("subject")) {
                    fieldId = R.id.subject_error;
                } else if (name.equals("body")) {
                    fieldId = R.id.body_error;
                } else {
                    fieldId = 0;
                }

                showFieldError(fieldId, true, message);
            }
        };

        errorsParser.addChild(fieldParser);

        return errorsParser;
    }

    /**
     * Posted to the UI thread because the parser callbacks call it directly. A hidden view gets
     * GONE and null text, and an id with no matching view is ignored.
     */
    private void showFieldError(final int fieldId, final boolean show, final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TextView errorView = (TextView) findViewById(fieldId);
                if (errorView != null) {
                    errorView.setVisibility(show ? View.VISIBLE : View.GONE);
                    errorView.setText(message);
                }
            }
        });
    }

    /**
     * OK only dismisses the dialog. Any dismissal runs updatePoints, which always ends by closing
     * this screen.
     */
    private void showSendResult(int responseCode, String errorMessage) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(ComposeMessageView.this);
        AlertDialog dialog = dialogBuilder.create();

        // Status 1 is the only success; the server's own message is shown when it gives one.
        if (errorMessage != null && errorMessage.length() != 0) {
            dialog.setMessage(errorMessage);
        } else if (responseCode == 1) {
            dialog.setMessage(getResources().getString(R.string.message_sent));
        } else {
            dialog.setMessage(getResources().getString(R.string.error_sending_message));
        }

        dialog.setButton(getResources().getText(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                updatePoints();
            }
        });

        dialog.show();
    }


    /**
     * Requests mypage/config through a ConfigParser. On success onRegistered saves the login model
     * before the screen finishes. On failure the screen finishes without saving.
     */
    private void updatePoints() {
        Log.d("ComposeMessageView", "updatePoints()");

        XmlHttpTransaction transaction2 = new XmlHttpTransaction(this) {
            @Override
            protected void notifySuccess(int responseCode) {
                ComposeMessageView.this.onRegistered();
                ComposeMessageView.this.finish();
            }

            @Override
            protected boolean handleException(Exception e) {
                ComposeMessageView.this.finish();
                return true;
            }
        };

        ConfigParser configparser2 = new ConfigParser();
        transaction2.setXmlHandler(configparser2);

        transaction2.withPrefixedUrl("mypage/config");
        transaction2.start();
    }


    protected void onRegistered() {
        LoginModel loginModel = ApplicationModel.getInstance().getLoginModel();

        // Mode 0 is Context.MODE_PRIVATE, so user.dat is overwritten. Try-with-resources closes
        // the stream, and any failure is only logged.
        try (FileOutputStream stream = openFileOutput("user.dat", 0)) {
            loginModel.write(stream);
        } catch (Exception e) {
            Log.e("ComposeMessageView", "error saving login details", e);
        }
    }


    private void readIntentExtras() {
        Bundle extras = getIntent().getExtras();

        // Expects the intent to carry extras that include the USER byte array.
        ByteArrayInputStream userBytes = new ByteArrayInputStream(extras.getByteArray("USER"));
        /// read XML data from intent-extras
        try {
            // If the read fails, finish() is called but this method carries on setting subject and
            // gift. onCreate then stops at its isFinishing check.
            user = (UserModel) DocumentObject.read(userBytes);
        } catch (Exception e) {
            android.util.Log.e("MemberProfileView", "getDocument", e);
            finish();
        }

        try {
            userBytes.close();
        } catch (Exception e) {
        }

        String subject = extras.getString("SUBJECT");
        if (subject != null) {
            // The prefix is added only once: "Hello" becomes "Re: Hello", while "Re: Hello" is
            // kept as it is.
            if (!subject.startsWith("Re: ")) {
                subject = "Re: " + subject;
            }
            ((EditText) findViewById(R.id.subject)).setText(subject);
        }

        giftId = extras.getInt("GIFTID");

        giftPath = extras.getString("GIFTPATH");
        if (giftPath != null) {
            // This screen is the listener, so onFileCached sets the image once the file is
            // available.
            FileObjectCache.getInstance().enqueue(giftPath, this, true);
        } else {
            findViewById(R.id.gift_image).setVisibility(View.GONE);
        }
    }

    @Override
    public void onDownloadProgress(String path, int bytes) {

    }

    @Override
    public void onFileCached(String path) {
        // Only the callback for giftPath updates the view. The bitmap is loaded and set on the UI
        // thread.
        if (path.equals(giftPath)) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((ImageView)findViewById(R.id.gift_image)).setImageBitmap(FileObjectCache.getInstance().loadBitmap(giftPath));
                }
            });
        }
    }

    /**
     * Download errors are ignored, leaving the gift image view as the layout set it.
     */
    @Override
    public void onFileError(String path, Exception e) {

    }
}
