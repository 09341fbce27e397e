/*
 * Shows a paged list of psychic operators and lets the user open a profile or start a call. Each
 * page of 16 is requested through FlirtController into the shared OperatorsModel, and loading
 * starts in onCreate only for UK devices. onDocumentReady works out whether a further page exists
 * and copies the model's operators and thumbnail URLs into fields. It then queues the thumbnails
 * in FileObjectCache, and onFileCached decodes each one into a bitmap cache keyed by row index.
 * OperatorAdapter reads those fields on every draw and adds a trailing "more" row while hasMore is
 * set. The call-related dialogs pick among number names held by the NAS network model.
 */
package com.sellalin.playboytvchat.psychics;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sellalin.common.filecache.FileObjectCache;
import com.sellalin.common.filecache.FileObjectListener;
import com.sellalin.common.locale.PhoneUtils;
import com.sellalin.nas.model.NasModel;
import com.sellalin.nas.model.NasNetworkModel;
import com.sellalin.nas.model.NasNumberModel;
import com.sellalin.nas.model.NasUserModel;
import com.sellalin.nas.model.NasUserProfileModel;
import com.sellalin.playboytvchat.base.BaseActivity;
import com.sellalin.playboytvchat.controller.FlirtController;
import com.sellalin.playboytvchat.controller.OperatorListConfig;
import com.sellalin.playboytvchat.login.LoginActivity;
import com.sellalin.playboytvchat.login.LoginModel;
import com.sellalin.playboytvchat.model.ApplicationModel;
import com.sellalin.playboytvchat.model.OperatorsModel;
import com.sellalin.playboytvchat.model.PsychicOperatorModel;
import com.sellalin.playboytvchat.model.SettingsModel;
import com.sellalin.playboytvchat.model.UserModel;
import com.sellalin.playboytvchat.points.BuyPointsActivity;
import com.sellalin.playboytvchat.ui.AlertPopupDialog;
import com.sellalin.playboytvchat.ui.FirstTimePopupDialog;
import com.sellalin.playboytvchat.utils.AnalyticsTracker;
import com.sellalin.playboytvchat.utils.UiUtils;
import com.sellalin.playboytvchat.video_chat.BaseVideoCall;
import com.sellalin.xpandedlibrary.R;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.List;

public class PsychicsOnlineView extends BaseVideoCall implements FileObjectListener
{
    private static final String TAG = "PsychicsOnlineView";

    /**
     * Builds one row per operator, plus one trailing row that holds only the "more" button.
     */
    class OperatorAdapter extends ArrayAdapter<PsychicOperatorModel>
    {
        public OperatorAdapter()
        {
            // The list passed to the superclass is the operators field at construction, which is
            // still null here; getCount is overridden, so row counts always come from the current
            // operators field instead.
            super(PsychicsOnlineView.this, R.layout.online_row, operators);

        }

        /**
         * Recycled views may have been either kind of row, so each branch sets the visibility of
         * both sub-layouts. It also reassigns the call button's listener, so a reused row never
         * keeps the previous operator's action.
         */
        public View getView(final int position, View convertView, ViewGroup parent)
        {
            RelativeLayout holder;

            if (convertView == null)
            {
                holder = (RelativeLayout)getLayoutInflater().inflate(R.layout.online_row, null);
            }
            else
            {
                holder = (RelativeLayout)convertView;
            }

            // Positions past the last operator can only be the extra row that getCount adds when
            // hasMore is true. With 16 operators, position 16 is the more button.
            if (position < operators.size())
            {
                holder.findViewById(R.id.online_operator_row).setVisibility(View.VISIBLE);
                holder.findViewById(R.id.online_button_row).setVisibility(View.GONE);

                final PsychicOperatorModel operator = operators.get(position);
                if (operator != null)
                {
                    RelativeLayout callButtonLayout = (RelativeLayout)holder.findViewById(R.id.online_row_call_button);
                    // Only a positive online status gives the green button that starts a call; a
                    // null or zero status gives the grey button, whose listener just shows a "not
                    // available" toast.
                    if (operator.getOnlineStatusPsychicPhone() != null && operator.getOnlineStatusPsychicPhone().intValue() > 0)
                    {
                        callButtonLayout.setBackgroundResource(R.drawable.btn_green_selector);
                        callButtonLayout.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                startCall(operator);
                                AnalyticsTracker.getInstance(getApplication(), PsychicsOnlineView.this).trackEvent("Make Calls",
                                        "call_psychic_operator", "from_psychics_list", 0);
                            }
                        });
                    }
                    else
                    {
                        callButtonLayout.setBackgroundResource(R.drawable.btn_light_grey_selector);
                        callButtonLayout.setOnClickListener(notAvailableListener);
                    }

                    ImageView image = ((ImageView)holder.findViewById(R.id.online_row_image));
                    // Falls back to the shared default picture until onFileCached has stored a
                    // bitmap for this position.
                    Bitmap bitmap = getBitmap(position);
                    image.setImageBitmap(bitmap);

                    TextView title = ((TextView)holder.findViewById(R.id.online_row_info_title));
                    title.setText(operator.getProfileName());

                    TextView description = ((TextView)holder.findViewById(R.id.online_row_info_description));
                    description.setText(operator.getAboutOperator());
                }
            }
            else
            {
                holder.findViewById(R.id.online_operator_row).setVisibility(View.GONE);
                holder.findViewById(R.id.online_button_row).setVisibility(View.VISIBLE);

                Button more = (Button)holder.findViewById(R.id.more_button);
                more.setOnClickListener(new View.OnClickListener()
                {

                    @Override
                    public void onClick(View v)
                    {
                        // The page is advanced before loading so that loadOperators asks for the
                        // next offset; onDocumentError steps it back if that load fails.
                        page++;
                        loadOperators();

                        AnalyticsTracker.getInstance(getApplication(), PsychicsOnlineView.this).trackEvent("Browse Profiles",
                                "load_more", "psychics", 0);

                    }
                });
            }
            return (holder);
        }

        @Override
        public int getCount()
        {
            // One extra row for the more button while hasMore is set. For example, 16 loaded
            // operators with more available gives 17 rows, and a null list gives none.
            return operators != null ? (operators.size() + (hasMore ? 1 : 0)) : 0;
        }
    }

    private ListView listView;
    private OperatorAdapter adapter;
    private SettingsModel settingsModel = null;
    private OperatorsModel operatorsModel = null;
    /**
     * Set by applyOperators from the operators model; it stays null until the first document has
     * loaded.
     */
    private List<PsychicOperatorModel> operators = null;
    /**
     * Thumbnail URLs for the loaded operators; a URL's index in this list is used as the row
     * position for its bitmap.
     */
    private List<String> thumbnailUrls = null;
    /**
     * Decoded thumbnails keyed by row index; they are recycled in onDestroy.
     */
    private HashMap<Integer, Bitmap> bitmapCache = null;
    private Bitmap defaultBitmap = null;
    /**
     * Set only when the NAS model has country data; it is the source of every dialable number used
     * by the call dialogs.
     */
    private NasNetworkModel nasNetworkModel = null;
    /**
     * Zero-based page index; the request offset is page * 16.
     */
    private int page = 0;
    /**
     * True when more operators exist on the server than the pages fetched so far have covered;
     * this adds the more row to the list.
     */
    private boolean hasMore = false;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        Log.d(TAG, "onCreate()");

        super.onCreate(savedInstanceState);

        prepareWindow();

        setContentView(R.layout.online_view);

        UiUtils.setTextViewFont(this, (TextView)findViewById(R.id.header_title), 1);

        this.settingsModel = BaseActivity.loadSettingsModel(this);

        this.listView = (ListView)findViewById(R.id.listview);

        this.adapter = new OperatorAdapter();
        this.listView.setAdapter(this.adapter);

        // Tapping a row opens the operator's profile; calls start only from the row's call button.
        this.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener()
        {

            public void onItemClick(AdapterView<?> l, View v, int position, long id)
            {
                handleItemClicked(position);
            }
        });

        this.defaultBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.default_pic);

        final NasModel nasModel = ApplicationModel.getInstance().getNasModel();
        if (nasModel.hasNasCountries())
        {
            // Picks the network entry that matches the network code stored in the settings.
            this.nasNetworkModel = nasModel.getNasNetworkModel(this.settingsModel.getNetworkCode());
        }

        this.operatorsModel = ApplicationModel.getInstance().getOperatorsModel();

        this.bitmapCache = new HashMap<Integer, Bitmap>();

        ((ImageView)findViewById(R.id.online_view_banner_image)).setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                // Opens an app store listing for a separate application.
                openUrl("market://details?id=com.sellalin.psychicslive.view");
            }
        });

        setActionButtons(-1, -1, -1);
        setHeaderTitle(getString(R.string.psychics_reading));
        
        // Outside the UK, nothing is fetched and the list stays empty, because operators remains
        // null.
        if (isUkCountry(this))
        {
            loadOperators();
            showLovescopePopup();

            AnalyticsTracker.getInstance(getApplication(), this).trackView("love_reading");
        }
    }

    private ListView getListView()
    {
        return (this.listView);
    }

    private void showLovescopePopup()
    {
    	// Shown through FirstTimePopupDialog under a fixed preference key.
    	FirstTimePopupDialog.create(this, "LOVESCOPE_POPUP_PREF1")
    	.setTitleText(R.string.welcome_to_lovescope)
    	.setMessageText(R.string.lovescope_here_you_can)
    	.show();
    }

    protected void onDestroy()
    {
        super.onDestroy();

        // Cancels thumbnail downloads that are still pending, so the cache stops calling back into
        // this finished activity.
        if (this.thumbnailUrls != null)
        {
            FileObjectCache.getInstance().cancelAll(this.thumbnailUrls, null);
        }

        if (this.bitmapCache != null)
        {
            // Frees each decoded thumbnail. The default bitmap is not in this map and is
            // untouched.
            for (Integer key : this.bitmapCache.keySet())
            {
                Bitmap bitmap = this.bitmapCache.get(key);
                if (bitmap != null)
                {
                    bitmap.recycle();
                }
            }
        }
    }

    private void loadOperators()
    {
        this.showProgress((CharSequence)getString(R.string.downloading), true);

        StringBuffer url = new StringBuffer("dispatch/lovescope");
        // The offset is derived from the page index; for example, page 2 requests
        // offset=32&limit=16.
        url.append("?offset=").append(this.page * 16).append("&limit=").append(16);

        // Only the first page resets the operators model. Later pages do not clear it before their
        // response arrives.
        if (this.page == 0)
        {
            this.operatorsModel.reset();
        }

        // Completion arrives through onDocumentReady or onDocumentError on this activity.
        FlirtController.getInstance().loadDocumentOnce(this, this, url.toString(), new OperatorListConfig());
    }

    @Override
    public void onDocumentReady(String filename)
    {
        Log.d(TAG, "handleDocumentParsed()");

        hideProgressDialog();

        // hasMore must be computed before applyOperators, because the refresh it triggers redraws
        // with the new row count.
        updateHasMore();
        applyOperators();
    }

    private void updateHasMore()
    {
        this.hasMore = false;

        // Compares operators covered so far with the server total. Page 1 returning 16 of 40 gives
        // 32 < 40, so more exist; page 2 returning 8 gives 40, so the more row disappears.
        if (((this.page * 16) + this.operatorsModel.getReturnedOperators().intValue()) < this.operatorsModel.getTotalOperators().intValue())
        {
            this.hasMore = true;
        }
    }

    @Override
    public void onDocumentError(String filename, Exception e)
    {
        Log.e(TAG, "handleDocumentParseError()", e);

        hideProgressDialog();

        // The page that failed to load is requested again by the next tap on the more button.
        if (this.page > 0)
        {
            this.page--;
        }

        // Skips the error report when the activity is already closing.
        if (!isFinishing())
        {
            reportError(this, e);
        }
    }

    private void applyOperators()
    {
        this.operators = this.operatorsModel.getOperators();

        // The URL list is replaced on each load; thumbnails already in bitmapCache remain under
        // their existing indexes.
        this.thumbnailUrls = this.operatorsModel.getOperatorPictureThumbnailUrls();
        if (this.thumbnailUrls.size() > 0)
        {
            // The cache reports each finished file through onFileCached or onFileError.
            FileObjectCache.getInstance().enqueueAll(this.thumbnailUrls, this, false);
        }

        refreshList();
    }

    private void refreshList()
    {
        // runOnUiThread runs the update at once when already on the UI thread and posts it
        // otherwise, so this can be called from either the document or the file cache callbacks.
        runOnUiThread(new Runnable()
        {
            public void run()
            {
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Turns a downloaded thumbnail into a row bitmap. The key is looked up in the current URL
     * list, and its index becomes the row position used by getBitmap.
     */
    public void onFileCached(String key)
    {
        Log.d(TAG, "onHandleFileObjectCached " + key);

        int index = this.thumbnailUrls.indexOf(key);
        // Ignores keys that are not in the current list, and skips indexes that already have a
        // bitmap, so a thumbnail is decoded only once.
        if (index > -1 && !this.bitmapCache.containsKey(index))
        {
            Bitmap bitmap = FileObjectCache.getInstance().loadBitmap(this.thumbnailUrls.get(index));
            this.bitmapCache.put(index, bitmap);

            // Redraws the list only when the row is on screen; rows scrolled away pick up the
            // bitmap when getView next binds them.
            if (index >= this.getListView().getFirstVisiblePosition() && index <= this.getListView().getLastVisiblePosition())
            {
                refreshList(); // Only if visible
            }
        }
    }

    @Override
    public void onDownloadProgress(String filename, int progress)
    {
    }

    @Override
    public void onFileError(String key, Exception e)
    {
        Log.e(TAG, "handleFileObjectCacheError", e);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        return true;
    }

    /**
     * The operator is serialised with its own write method into a byte array and passed as an
     * extra under "OPERATOR_MODEL_KEY"; the profile screen receives it as bytes.
     */
    private void handleItemClicked(Integer position)
    {
        Log.d(TAG, "Clicked on " + this.operators.get(position).getProfileName());

        Bundle extras = new Bundle();

        final PsychicOperatorModel model = this.operators.get(position);
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try
        {
            model.write(baos);
        }
        catch (Exception e)
        {
            Log.e(TAG, "handleItemClicked() error writing stream:", e);
            // If serialisation fails, the error is logged and no profile screen is opened.
            return;
        }

        extras.putByteArray("OPERATOR_MODEL_KEY", baos.toByteArray());

        Intent intent = new Intent(this, PsychicProfileView.class);
        intent.putExtras(extras);
        startActivity(intent);
    }

    private Bitmap getBitmap(Integer position)
    {
        if (this.bitmapCache.containsKey(position))
        {
            return (this.bitmapCache.get(position));
        }
        else
        {
            return (this.defaultBitmap);
        }
    }

    /**
     * Dials the number stored under the given name only when it has a non-empty dial string;
     * otherwise it shows a toast saying the operator is not available.
     */
    private void callNumber(String nasNumber)
    {
        NasNumberModel numberModel = this.nasNetworkModel.getNumberByName(nasNumber);
        if (numberModel != null && numberModel.getDial() != null && numberModel.getDial().length() != 0)
        {
            dialNumber(numberModel.getDial(), isPhoneApp(this));
        }
        else
        {
            Toast.makeText(this, R.string.call_operator_not_available, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shows the account-and-PIN call dialog for the redeem number, or a "service not available"
     * toast when that number has no dial string.
     */
    private void showRedeemDialog()
    {
        LoginModel loginModel = ApplicationModel.getInstance().getLoginModel();
        UserModel userModel = loginModel.getUserModel();

        NasNumberModel numberModel = this.nasNetworkModel.getNumberByName("NAS_PSYCHIC_MAIN_REDEEM_ACCPIN");
        if (numberModel != null && numberModel.getDial() != null && numberModel.getDial().length() != 0)
        {
            final AlertPopupDialog dialog = new AlertPopupDialog(this, R.layout.popup_call_acc_pin_dialog);
            final TextView callNowText = (TextView)dialog.findViewById(R.id.call_now_text);
            final Button callNowButton = (Button)dialog.findViewById(R.id.call_now_button);

            // With telephony, the dialog offers a call button that dials the redeem number through
            // redeemListener. Without it, the button is hidden and the number and its cost are
            // shown for manual dialling.
            if (hasTelephony(this))
            {
                callNowText.setText(getString(R.string.call_now_for) + " " + numberModel.getCostCurrencyRate());
                callNowButton.setOnClickListener(this.redeemListener);
            }
            else
            {
                callNowButton.setVisibility(View.INVISIBLE);
                callNowText.setText(R.string.to_connect_now_dial);

                TextView numberText = (TextView)dialog.findViewById(R.id.call_now_number_text);
                numberText.setVisibility(View.VISIBLE);
                numberText.setText(numberModel.getDial());

                TextView fromAnyNoText = (TextView)dialog.findViewById(R.id.from_any_no_text);
                fromAnyNoText.setVisibility(View.VISIBLE);
                fromAnyNoText.setText(getText(R.string.from_any_phone) + " " + numberModel.getCostCurrencyRate() + "?");
            }

            final TextView accNumText = ((TextView)dialog.findViewById(R.id.account_no_text));
            final TextView pinText = (TextView)dialog.findViewById(R.id.pin_text);

            // A missing account id or PIN leaves just the label, with no value after it.
            if (userModel.getAccountId() != null)
            {
                accNumText.setText(getText(R.string.account_no) + " " + userModel.getAccountId());
            }
            else
            {
                accNumText.setText(getText(R.string.account_no));
            }

            if (userModel.getAccountPin() != null)
            {
                pinText.setText(getText(R.string.pin) + " " + userModel.getAccountPin());
            }
            else
            {
                pinText.setText(getText(R.string.pin));
            }

            Button getFlirtNo = (Button)dialog.findViewById(R.id.get_flirt_no_button);
            getFlirtNo.setOnClickListener(getFlirtNoListener);

            dialog.show();
        }
        else
        {
            Toast.makeText(this, R.string.service_not_available, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Same layout logic as the redeem dialog, but for the main number: a call button with
     * telephony, the printed number without it. It also wires the buy-points and tell-me-more
     * buttons.
     */
    private void showCallDialog()
    {
        NasNumberModel numberModel = this.nasNetworkModel.getNumberByName("NAS_PSYCHIC_MAIN");
        if (numberModel != null && numberModel.getDial() != null && numberModel.getDial().length() != 0)
        {
            final AlertPopupDialog dialog = new AlertPopupDialog(this, R.layout.popup_call_now_dialog);
            final TextView callNowText = (TextView)dialog.findViewById(R.id.call_now_text);
            final Button callNowButton = (Button)dialog.findViewById(R.id.call_now_button);

            if (hasTelephony(this))
            {
                callNowText.setText(getString(R.string.or_call_now) + " " + numberModel.getCostCurrencyRate() + "?");
                callNowButton.setOnClickListener(this.callNowListener);
            }
            else
            {
                callNowButton.setVisibility(View.INVISIBLE);
                callNowText.setText(R.string.or_to_connect_now_dial);

                TextView numberText = (TextView)dialog.findViewById(R.id.call_now_number_text);
                numberText.setVisibility(View.VISIBLE);
                numberText.setText(numberModel.getDial());

                TextView fromAnyNoText = (TextView)dialog.findViewById(R.id.from_any_no_text);
                fromAnyNoText.setVisibility(View.VISIBLE);
                fromAnyNoText.setText(getText(R.string.from_any_phone) + " " + numberModel.getCostCurrencyRate() + "?");
            }

            Button buyPointsButton = (Button)dialog.findViewById(R.id.buy_points_button);
            buyPointsButton.setOnClickListener(this.buyPointsListener);

            Button tellMeMoreButton = (Button)dialog.findViewById(R.id.tell_me_more_button);
            tellMeMoreButton.setOnClickListener(this.tellMeMoreListener);

            dialog.show();
        }
        else
        {
            Toast.makeText(this, R.string.service_not_available, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Reuses the call-now layout as a login prompt. The buy-points button becomes a login button
     * and the tell-me-more button is removed.
     */
    private void showLoginDialog()
    {
        final AlertPopupDialog dialog = new AlertPopupDialog(this, R.layout.popup_call_now_dialog);
        final Button callNowButton = (Button)dialog.findViewById(R.id.call_now_button);
        final TextView buyPointsText = (TextView)dialog.findViewById(R.id.buy_points_text);
        final TextView callNowText = (TextView)dialog.findViewById(R.id.call_now_text);

        Button tellMeMoreButton = (Button)dialog.findViewById(R.id.tell_me_more_button);
        tellMeMoreButton.setVisibility(View.GONE);

        buyPointsText.setText(R.string.login_to_call_for_less);

        Button buyPointsButton = (Button)dialog.findViewById(R.id.buy_points_button);
        buyPointsButton.setText(R.string.login);
        buyPointsButton.setOnClickListener(this.loginListener);

        final NasNumberModel numberModel = this.nasNetworkModel.getNumberByName("NAS_PSYCHIC_MAIN");
        // The call option appears only when the device has telephony and the main number is
        // dialable. Otherwise the call text, button and divider are all hidden, leaving only the
        // login action.
        if (hasTelephony(this) && numberModel != null && numberModel.getDial() != null && numberModel.getDial().length() > 0)
        {
            callNowText.setText(getString(R.string.call_now_for) + " " + numberModel.getCostCurrencyRate());
            callNowButton.setOnClickListener(this.callNowListener);
        }
        else
        {
            callNowText.setVisibility(View.GONE);
            callNowButton.setVisibility(View.GONE);
            dialog.findViewById(R.id.divider).setVisibility(View.GONE);
        }

        dialog.show();
    }

    private View.OnClickListener buyPointsListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
        }
    };

    private View.OnClickListener tellMeMoreListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
        }
    };

    private View.OnClickListener callNowListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            callNumber("NAS_PSYCHIC_MAIN");

        }
    };

    private View.OnClickListener redeemListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            callNumber("NAS_PSYCHIC_MAIN_REDEEM_ACCPIN");
        }
    };

    /**
     * Opens the login screen without a request code; onJoinLogin uses request code 4 instead.
     */
    private View.OnClickListener loginListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            openActivity(LoginActivity.class, null);
        }
    };

    private View.OnClickListener getFlirtNoListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
        }
    };

    private View.OnClickListener callListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            onCallClicked();
        }
    };

    private View.OnClickListener notAvailableListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            Toast.makeText(PsychicsOnlineView.this, R.string.sorry_not_available, Toast.LENGTH_LONG).show();
        }
    };

    /**
     * Chooses the call path from the login state. Not logged in shows the login dialog. A null or
     * non-positive wallet shows the paid call dialog. An unverified mobile shows the redeem
     * dialog. A verified mobile dials the redeem number directly when the device has telephony,
     * and otherwise shows the redeem dialog with the number to dial.
     */
    private void onCallClicked()
    {
        AnalyticsTracker.getInstance(getApplication(), this).trackEvent("Make Calls",
                "call_psychic_operator", "from_psychics_list", 0);

        LoginModel loginModel = ApplicationModel.getInstance().getLoginModel();
        if (loginModel.isLoggedIn())
        {
            UserModel userModel = ApplicationModel.getInstance().getLoginModel().getUserModel();
            if (userModel.getWalletBalance() == null || userModel.getWalletBalance().intValue() <= 0)
            {
                showCallDialog();
            }
            else
            {
                if (userModel.getMobileVerified() == null || userModel.getMobileVerified().intValue() <= 0)
                {
                    showRedeemDialog();
                }
                else
                {
                    if (hasTelephony(this))
                    {
                        callNumber("NAS_PSYCHIC_MAIN_REDEEM");
                    }
                    else
                    {
                        showRedeemDialog();
                    }
                }
            }
        }
        else
        {
            showLoginDialog();
        }
    }

    /**
     * Starts a call to one operator through the base class's startNasCall. The operator is
     * described by its profile name, its live code as a string and its thumbnail path.
     */
    public void startCall(PsychicOperatorModel operator)
    {
        NasUserModel nasUserModel = new NasUserModel(operator.getProfileName(), "" + operator.getmOperatorLiveCode(), operator.getOperatorThumbnailPath(), false, true);

        LoginModel loginModel = ApplicationModel.getInstance().getLoginModel();
        UserModel userModel = loginModel.getUserModel();

        NasUserProfileModel nasUserProfileModel = new NasUserProfileModel();
        nasUserProfileModel.setLoggedIn(loginModel.isLoggedIn());
        // Account details are filled only for a logged-in user with a user model; otherwise the
        // profile carries only the logged-out flag.
        if (userModel != null && nasUserProfileModel.isLoggedIn())
        {
            int accountId = 0;
            try
            {
                // Integer.parseInt throws on a null or non-numeric value, so an id or PIN that
                // cannot be parsed is sent as 0.
                accountId = Integer.parseInt(userModel.getAccountId());
            }
            catch (Exception e)
            {
            }

            int accountPin = 0;
            try
            {
                accountPin = Integer.parseInt(userModel.getAccountPin());
            }
            catch (Exception e)
            {
            }

            nasUserProfileModel.setAccountId(Integer.valueOf(accountId));
            nasUserProfileModel.setAccountPin(accountPin);
            nasUserProfileModel.setMobileNumber(userModel.getMobile());
            nasUserProfileModel.setHasEnoughPoints(userModel.hasWalletPoints());
        }

        // A phone-style call is used only when the app is a phone app and the device also has
        // telephony.
        boolean isPhoneApp = isPhoneApp(this) && PhoneUtils.hasTelephony(this);

        startNasCall(ApplicationModel.getInstance().getNasModel(), nasUserModel, nasUserProfileModel, null, isPhoneApp, false);
    }

    @Override
    public void onPurchasePoints()
    {
        // Opens the points purchase screen and then closes this list, so returning does not come
        // back here.
        openActivity(BuyPointsActivity.class, null);
        finish();
    }

    @Override
    public void onJoinLogin()
    {
    	// Uses request code 4; onActivityResult here only passes results on to the superclass.
    	openActivityForResult(LoginActivity.class, 4, null);
    }
}
