/*
 * Lists gifts to send to a recipient and routes the chosen gift either to the message composer or
 * back to the caller as a result. The recipient user and a data model arrive serialized in the
 * intent extras and are handed to a GiftPresenter. That presenter drives this view through
 * showGifts and showPhoto, which post their work to the UI thread. Picking a gift checks the
 * wallet balance and raises either a confirmation dialog (id 13) or a top-up dialog (id 14); the
 * positive action of that dialog sends the gift, returns it, or opens the points purchase screen.
 * The FINISHWITHRESULT extra decides between returning a result and composing a message.
 */
package com.sellalin.playboytvchat.gifts;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sellalin.common.dom.DocumentObject;
import com.sellalin.common.filecache.FileObjectCache;
import com.sellalin.common.locale.StringUtils;
import com.sellalin.playboytvchat.base.BaseActivity;
import com.sellalin.playboytvchat.billing.ProgressListener;
import com.sellalin.playboytvchat.model.ApplicationModel;
import com.sellalin.playboytvchat.model.DataModel;
import com.sellalin.playboytvchat.model.UserModel;
import com.sellalin.playboytvchat.points.BuyPointsActivity;
import com.sellalin.playboytvchat.user_managment.chat.ComposeMessageView;
import com.sellalin.playboytvchat.utils.AnalyticsTracker;
import com.sellalin.playboytvchat.utils.UiUtils;
import com.sellalin.xpandedlibrary.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

public class GiftActivity extends BaseActivity implements ProgressListener, GiftsContract.GiftsViewContract {

    /**
     * Starts with an empty list; showGifts fills it.
     */
    private GiftsAdapter adapter;
    private ListView listView;

    private GiftPresenter presenter;

    /**
     * True when the caller wants the chosen gift id back instead of a composed message;
     * loadUserAndData sets it from the extras.
     */
    private boolean finishWithResult = false;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("GiftView","onCreate");

        if (relaunchIfDead())
            return;

        prepareWindow();
        setContentView(R.layout.gifts);

        presenter = new GiftPresenter(this);
        presenter.onAttach();

        setHeaderTitle(getString(R.string.gifts).toUpperCase());
        hideView(R.id.header_ic_drawer, false);

        TextView header = (TextView) findViewById(R.id.header_title);
        UiUtils.setTextViewFont(this, header, 1);


        TextView choose = (TextView) findViewById(R.id.choose_gift_text);
        UiUtils.setTextViewFont(this, choose, 0);


        listView = (ListView) findViewById(R.id.listview);
        // Must run after the presenter exists and before bindRecipient and onReady, which both
        // read the user from the presenter.
        loadUserAndData();

        adapter = new GiftsAdapter(this, new ArrayList<GiftModel>(), this);
        listView.setAdapter(adapter);


        TextView emptyText = (TextView) findViewById(R.id.empty_text);
        UiUtils.setTextViewFont(this, emptyText, 0);
        emptyText.setText(R.string.no_gifts);
        // The list shows this view when the adapter is empty, and showGifts also toggles it by
        // hand.
        getListView().setEmptyView(findViewById(R.id.empty));


        bindRecipient();

        // Called last, once the adapter, the empty view and the recipient are all in place.
        presenter.onReady();

        AnalyticsTracker.getInstance(getApplication(), this).trackView("gifts");
        AnalyticsTracker.getInstance(getApplication(), this).trackEvent("Send Gifts", "preview_gift", "", 0);

    }

    private ListView getListView() {
        return listView;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results are acted on only in result mode. A request code of 20 carrying a GIFTID extra
        // is passed straight back to this screen's caller, together with the gift's thumbnail
        // path.
        if (finishWithResult) {
            if (resultCode == RESULT_OK) {
                switch (requestCode) {
                    case 20: {
                        int giftId = data.getExtras().getInt("GIFTID");
                        returnSelectedGift(giftId);
                        break;
                    }
                }
            }
        }
    }

    @Override
    public void onCallEnded() {
        showView(R.id.progress_bar, false);
    }

    @Override
    public void onDisconnected() {
        // The view change is posted to the UI thread so it does not depend on the thread that
        // delivers the callback.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideView(R.id.progress_bar, false);
            }
        });
    }

    @Override
    public void onError(final Exception e, final String method) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showErrorDialog(e);
            }
        });
    }

    @Override
    public void showGifts(final List<GiftModel> gifts) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The adapter gets the badges path before the new list and the refresh, so the
                // redraw sees both.
                adapter.setPhotosPath(presenter.getGiftsModel().getGiftBadgesPath());
                adapter.setGifts(gifts);
                adapter.notifyDataSetChanged();
                // The list and the empty view are switched by hand so that exactly one of them is
                // visible.
                if (gifts.isEmpty()) {
                    showView(R.id.empty, false);
                    listView.setVisibility(View.GONE);
                }
                else {
                    hideView(R.id.empty, false);
                    listView.setVisibility(View.VISIBLE);
                }

                presenter.showPoints();
            }
        });

    }


    private void returnSelectedGift(int giftId) {
        // Looks the gift up by id in the presenter's gifts model. If nothing matches, PATH is sent
        // as null while GIFTID still carries the id; thumbs path "t" and gift path "rose" give
        // "t/rose.png".
        GiftModel gift = presenter.getGiftsModel().getGift(giftId);
        String giftAbsolutePath = null;
        if (gift != null) {
            String path = presenter.getGiftsModel().getGiftThumbsPath() + "/" + gift.getPath() + ".png";
            giftAbsolutePath = path;
        }

        Intent intent = new Intent();
        intent.putExtra("GIFTID", giftId);
        intent.putExtra("PATH", giftAbsolutePath);
        // RESULT_OK with the GIFTID and PATH extras, followed by finish, hands the choice back to
        // the caller.
        setResult(RESULT_OK, intent);
        finish();
    }


    private void bindRecipient() {

        presenter.downloadPhoto();

        TextView sendToText = (TextView) findViewById(R.id.send_to_text);
        UiUtils.setTextViewFont(this, sendToText, 0);
        // Replaces the first %USER% placeholder in the template with the recipient's profile name.
        sendToText.setText(StringUtils.replaceFirst(getString(R.string.send_a_gift_to),"%USER%",presenter.getUser().getProfileName()));
    }



    /**
     * Reads the serialized USER and DATA byte arrays with DocumentObject.read and hands each
     * object to the presenter. A read failure is logged and finish is requested. Each stream is
     * closed in finally, and close errors are ignored.
     */
    private void loadUserAndData() {

        Bundle bundle = getIntent().getExtras();

        ByteArrayInputStream bis = new ByteArrayInputStream(bundle.getByteArray("USER"));
        try {
            UserModel user = (UserModel) DocumentObject.read(bis);
            presenter.setUser(user);
        }
        catch (Exception e) {
            Log.e("GiftView", "getDocument",e);
            finish();
        }
        finally {
            try {
                bis.close();
            }
            catch (Exception e) {
            }
        }


        bis = new ByteArrayInputStream(bundle.getByteArray("DATA"));
        try {
            DataModel data = (DataModel) DocumentObject.read(bis);
            presenter.setDataModel(data);
        }
        catch (Exception e) {
            Log.e("GiftView", "getDocument",e);
            finish();
        }
        finally {
            try {
                bis.close();
            }
            catch (Exception e) {
            }
        }




        // If the key is absent, the screen stays in normal send mode.
        if (bundle.containsKey("FINISHWITHRESULT"))
            finishWithResult = bundle.getBoolean("FINISHWITHRESULT");
        else
            finishWithResult = false;
    }



    @Override
    public void showPhoto(final String photoPath) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Loads the bitmap from the file cache by path; if it comes back null, the avatar
                // keeps its current image.
                Bitmap bitmap = FileObjectCache.getInstance().loadBitmap(photoPath);
                ImageView photo = (ImageView) findViewById(R.id.avatar);
                if (bitmap != null)
                    photo.setImageBitmap(bitmap);
            }
        });
    }





    /**
     * Opens the message composer for the given gift, passing the recipient serialized as USER, the
     * gift id, and a jpg path under the gifts path; gifts path "g" and gift path "rose" give
     * "g/rose.jpg".
     */
    private void sendGift(GiftModel gift) {
        Log.d("GiftView","sendGift " + gift.getId());

        Bundle bundle = new Bundle();

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            presenter.getUser().write(bos);
        }
        catch (Exception e) {
            Log.e("GiftView","composeMessage",e);
            // If the user cannot be serialized, the composer is not opened and no analytics event
            // is sent.
            return;
        }

        bundle.putByteArray("USER",bos.toByteArray());
        // The gift id is narrowed to int for the bundle.
        bundle.putInt("GIFTID", (int) gift.getId());
        bundle.putString("GIFTPATH", presenter.getGiftsModel().getGiftsPath() + "/" + gift.getPath() + ".jpg");
        openActivity(ComposeMessageView.class, bundle);

        AnalyticsTracker.getInstance(getApplication(), this).trackEvent("Send Gifts", "select_gift", "", 0);

    }



    @Override
    protected void onPositiveAction(int id) {
        // 13 is the send confirmation and 14 is the not-enough-points dialog, both raised in
        // onItemAction.
        if (id == 13) {
            if (finishWithResult) {
                returnSelectedGift((int) presenter.getSelectedGift().getId());
            }
            else {
                sendGift(presenter.getSelectedGift());
            }
        } else if (id == 14){
            Bundle bundle = new Bundle();
            // The BOOLEAN extra is set to true, and the points screen is opened for a result with
            // request code 18.
            bundle.putBoolean("BOOLEAN",true);
            openActivityForResult(BuyPointsActivity.class, 18, bundle);
        }
    }

    @Override
    public void onItemAction(int giftId, int position) {
        if (adapter != null) {
            // The gift is taken from the adapter's list by its position.
            GiftModel gift = adapter.getGifts().get(position);
            int currentPoints = ApplicationModel.getInstance().getLoginModel().getUserModel().getWalletBalance();
            // A balance below the gift's cost shows top-up dialog 14, with --points-- in the
            // message replaced by that cost. For example, a 50-point gift with a balance of 30
            // gives a message showing 50 in place of the marker.
            if (currentPoints < gift.getPoints()) {
                String message = getString(R.string.gift_not_enough_points_error);
                if (message.contains("--points--"))
                    message = message.replace("--points--", gift.getPoints()+"");

                showDialog(14, getString(R.string.vote_not_enough_points_title),
                        message, getString(R.string.topup_now), getString(R.string.close));

                return;
            }

            // Stored in the presenter so that onPositiveAction can read it when dialog 13 is
            // confirmed.
            presenter.setSelectedGift(gift);
            String message =getString(R.string.gifts_send_confirmation) + " " + gift.getDescription();
            showDialog(13, getString(R.string.send_gift), message, getString(R.string.send), getString(R.string.cancel));
        }
    }

    @Override
    public Activity getUiActivity() {
        return this;
    }
}
