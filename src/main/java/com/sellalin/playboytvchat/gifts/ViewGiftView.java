/*
 * Shows one gift and lets a logged-in user send it. The gift and the recipient arrive serialized
 * in the launching intent. If the gift has no points, its full data is taken from the shared gifts
 * model or, failing that, fetched with the "config/gifts" document before the description, send
 * button and image downloads are set up. Sending needs a wallet balance of at least the gift's
 * points. It then either returns the gift id to the caller or opens message composition. Images
 * are matched by path when the file cache reports them.
 */
package com.sellalin.playboytvchat.gifts;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.sellalin.common.dom.DocumentObject;
import com.sellalin.common.filecache.FileObjectCache;
import com.sellalin.common.filecache.FileObjectListener;
import com.sellalin.playboytvchat.base.BaseActivity;
import com.sellalin.playboytvchat.controller.FlirtController;
import com.sellalin.playboytvchat.login.LoginActivity;
import com.sellalin.playboytvchat.model.ApplicationModel;
import com.sellalin.playboytvchat.model.UserModel;
import com.sellalin.playboytvchat.user_managment.chat.ComposeMessageView;
import com.sellalin.playboytvchat.utils.AnalyticsTracker;
import com.sellalin.xpandedlibrary.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

public class ViewGiftView extends BaseActivity implements FileObjectListener {
    private GiftModel gift = null;
    private GiftsModel giftsModel = null;
    private UserModel user = null;
    /**
     * giftPath names a .jpg picture and badgePath a .png badge; onFileCached compares reported
     * names against both.
     */
    private String giftPath = null, badgePath = null;
    /**
     * Kept apart from gift so onDocumentReady can look the gift up by id in the reloaded model.
     */
    private long giftId;
    private boolean finishWithResult = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("ViewGiftView", "onCreate");
        // When relaunchIfDead returns true, no setup is done here.
        if (relaunchIfDead())
            return;
        prepareWindow();
        setContentView(R.layout.view_gift);
        onRegistered();
        AnalyticsTracker.getInstance(getApplication(), this).trackView("/ViewGiftView");
    }

    private void onRegistered() {
        // Receive the gift model from calling intent
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();

        // A failed read logs and calls finish(), which only schedules closing. The method goes on
        // with gift still null, and applyGift then just logs.
        ByteArrayInputStream inputStream = new ByteArrayInputStream(extras.getByteArray("GIFT"));
        try {
            gift = (GiftModel) DocumentObject.read(inputStream);
        } catch (Exception e) {
            Log.e("ViewGiftView", "getDocument", e);
            finish();
        }
        try {
            inputStream.close();
        } catch (Exception e) {
        }
        inputStream = new ByteArrayInputStream(extras.getByteArray("USER"));
        try {
            user = (UserModel) DocumentObject.read(inputStream);
        } catch (Exception e) {
            Log.e("ViewGiftView", "getDocument", e);
            finish();
        }
        try {
            inputStream.close();
        } catch (Exception e) {
        }
        // Defaults to false when the caller did not set the flag. When true, the button reads as
        // attach and returns the gift id instead of composing a message.
        if (extras.containsKey("FINISHWITHRESULT"))
            finishWithResult = extras.getBoolean("FINISHWITHRESULT");
        else
            finishWithResult = false;
        applyGift(extras);
    }

    private void applyGift(Bundle extras) {
        if (gift != null) {
            giftId = gift.getId();
            // Null points marks an incomplete gift, whose paths come from the gifts model. A
            // complete gift takes its directories from the PATH and BADGEPATH extras.
            if (gift.getPoints() == null) {
                // gift has no solid data, attempt to load it from the gifts
                // model if it already exists, otherwise request the config
                giftsModel = ApplicationModel.getInstance().getGiftsModel();
                GiftModel cachedGift = giftsModel.getGift(giftId);
                // If the lookup fails or the cached gift also lacks points, the config is
                // downloaded and setup continues in onDocumentReady.
                if (cachedGift == null || cachedGift.getPoints() == null)
                    requestConfig();
                else {
                    // got the points, now init the rest of the view...
                    gift = cachedGift;
                    giftPath = giftsModel.getGiftsPath() + "/" + gift.getPath() + ".jpg";
                    badgePath = giftsModel.getGiftBadgesPath() + "/" + gift.getPath() + ".png";
                    initialiseViews();
                }
            } else {
                giftPath = extras.getString("PATH") + "/" + gift.getPath() + ".jpg";
                badgePath = extras.getString("BADGEPATH") + "/" + gift.getPath() + ".png";
                initialiseViews();
            }
        } else
            Log.e("ViewGiftView", "GiftModel is NULL");
    }

    private void requestConfig() {
        FlirtController.getInstance().loadDocument(this, this, "config/gifts",
                new GiftsConfigParser(giftsModel));
        // The dialog is hidden again in onDocumentReady or onDocumentError.
        showProgress(getString(R.string.downloading), false);
    }

    private void downloadImages() {
        Log.d("ViewGiftView", "download images " + badgePath + "\n" + giftPath);
        FileObjectCache.getInstance().enqueue(badgePath, this,
                false);
        FileObjectCache.getInstance().enqueue(giftPath, this,
                false);
    }

    private void initialiseViews() {
        Log.d("ViewGiftView", "initialiseViews");
        showDescription();
        setupSendButton();
        downloadImages();
    }

    private void showDescription() {
        // For example, "A Kiss" with 50 points gives a bold first line "A Kiss" and a second line
        // "50 " followed by the points string.
        String description = "<b>" + gift.getDescription() + "</b><br>"
                + gift.getPoints() + " " + getString(R.string.points);
        ((TextView) findViewById(R.id.gift_description)).setText(Html.fromHtml(description));
    }

    private void setupSendButton() {
        Button sendButton = findViewById(R.id.send_gift_button);
        if (finishWithResult)
            sendButton.setText(R.string.attach);
        sendButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Without login, the outer else opens the login screen with request code 4.
                if (isLoggedIn()) {
                    // Compares int values, so a balance equal to the price is enough to send.
                    if (ApplicationModel.getInstance().getLoginModel().getUserModel().getWalletBalance().intValue() >= gift
                            .getPoints().intValue()) {
                        if (finishWithResult) {
                            Bundle extras = new Bundle();
                            // The long id is narrowed to int here, and likewise in composeMessage.
                            extras.putInt("GIFTID", (int) gift.getId());
                            Intent i = new Intent();
                            i.putExtras(extras);
                            setResult(RESULT_OK, i);
                            finish();
                        } else
                            composeMessage();
                    } else
                        Toast.makeText(ViewGiftView.this,
                                R.string.insufficient_points_to_send_gift, Toast.LENGTH_LONG).show();
                } else
                    openActivityForResult(LoginActivity.class, 4,
                            null);
            }
        });
    }

    private void composeMessage() {
        Bundle extras = new Bundle();
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        try {
            // If serializing the user fails, the error is only logged and the message screen is
            // not opened.
            user.write(outputStream);
        } catch (Exception e) {
            Log.e("ViewGiftView", "composeMessage", e);
            return;
        }
        extras.putByteArray("USER", outputStream.toByteArray());
        extras.putInt("GIFTID", (int) gift.getId());
        // The composer receives the recipient, the gift id and the full picture path.
        extras.putString("GIFTPATH", giftPath);
        openActivity(ComposeMessageView.class, extras);
    }

    private void loadImageInto(final int resourceId, final String path) {
        // Decoding and setting the image run on the UI thread because a view is touched.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                Bitmap bitmap = FileObjectCache.getInstance().loadBitmap(path);
                ((ImageView) findViewById(resourceId)).setImageBitmap(bitmap);
            }
        });
    }

    @Override
    public void onFileCached(String fileName) {
        Log.d("ViewGiftView", "handleObjectChache " + fileName);
        // The picture goes to gift_picture and the badge to gift_icon; other names are ignored.
        if (fileName.equals(giftPath))
            loadImageInto(R.id.gift_picture, giftPath);
        else if (fileName.equals(badgePath))
            loadImageInto(R.id.gift_icon, badgePath);
    }

    @Override
    public void onDownloadProgress(String guid, int progress) {
    }

    @Override
    public void onDocumentReady(String guid) {
        Log.d("ViewGiftView", "handleDocumentParsed()");
        hideProgressDialog();
        // Uses the giftsModel set before requestConfig and the saved giftId. If the gift is still
        // missing, nothing is set up and the progress dialog is already closed.
        gift = giftsModel.getGift(giftId);
        if (gift != null) {
            giftPath = giftsModel.getGiftsPath() + "/" + gift.getPath() + ".jpg";
            badgePath = giftsModel.getGiftBadgesPath() + "/" + gift.getPath() + ".png";
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    initialiseViews();
                }
            });
        }
    }

    @Override
    public void onDocumentError(String guid, Exception exception) {
        Log.d("ViewGiftView", "handleDocumentParseError()");
        hideProgressDialog();
        showErrorDialog(exception);
    }

    @Override
    public void onFileError(String guid, Exception exception) {
    }
}
