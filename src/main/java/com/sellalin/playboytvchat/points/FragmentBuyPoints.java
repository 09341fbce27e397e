/*
 * Runs the buy-points screen: a list of in-app point bundles, the wallet balance, login and
 * registration buttons, and each Google Play purchase through server verification and consumption.
 * PointsPresenter loads products and balance, then calls back through the PointsView methods,
 * which move to the UI thread before touching the adapter or text views. Tapping a row reaches
 * onItemAction, which starts a purchase on the BillingProcessor given through setCallback.
 * onProductPurchased then posts the signed receipt to payment/verify. A nonzero server result
 * consumes the purchase, shows a completion dialog and reloads through the presenter.
 */
package com.sellalin.playboytvchat.points;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.sellalin.common.codec.Base64;
import com.sellalin.playboytvchat.base.BaseActivity;
import com.sellalin.playboytvchat.base.BaseFragment;
import com.sellalin.playboytvchat.controller.TransactionsParser;
import com.sellalin.playboytvchat.billing.BillingListener;
import com.sellalin.playboytvchat.billing.ProgressListener;
import com.sellalin.playboytvchat.login.AutoLoginActivity;
import com.sellalin.playboytvchat.login.AutoLoginController;
import com.sellalin.playboytvchat.login.LoginActivity;
import com.sellalin.playboytvchat.model.ProductIAPModel;
import com.sellalin.playboytvchat.model.SettingsHolder;
import com.sellalin.playboytvchat.network.ResponseTransaction;
import com.sellalin.playboytvchat.network.XmlHttpTransaction;
import com.sellalin.playboytvchat.registration.RegistrationActivity;
import com.sellalin.playboytvchat.utils.AnalyticsTracker;
import com.sellalin.playboytvchat.utils.UiUtils;
import com.sellalin.xpandedlibrary.R;
import com.anjlab.android.iab.v3.TransactionDetails;

import java.util.ArrayList;
import java.util.List;

/**
 * BillingListener receives the billing processor's callbacks, ProgressListener receives row taps
 * from PointsAdapter, and PointsView receives presenter results.
 */
public class FragmentBuyPoints extends BaseFragment
                               implements BillingListener,
                                          ProgressListener,
        BuyPointsContract.PointsView {
    private TextView pointsTextView;
    private TextView titleTextView;
    /**
     * Created once per fragment instance in onCreate, so one presenter serves every view that
     * onCreateView builds.
     */
    private PointsPresenter presenter;

    /**
     * Returns this fragment; the billing callbacks further down are what the processor reaches
     * through it.
     */
    public BillingListener getBillingListener() {
        return this;
    }

    private ListView listView;
    private PointsAdapter adapter;
    /**
     * Never created in this class: it arrives through setCallback and is used for purchases,
     * consumption, owned-purchase loading and price download.
     */
    private com.anjlab.android.iab.v3.BillingProcessor billingProcessor;
    /**
     * Set when a purchase is launched, and cleared on any billing error or when a verified
     * purchase is reset.
     */
    private boolean purchasePending;
    private boolean billingInitialized = false;
    /**
     * Holds the result of the last consumePurchase call, written on the AsyncTask worker thread
     * and read only for logging.
     */
    boolean purchaseConsumed = false;
    private boolean headerAdded = false;
    private boolean restored = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("FragmentBuyPoints", "onCreate");

        presenter = new PointsPresenter(this);
        // Runs before any view exists, so nothing it triggers may rely on the list or text views
        // yet.
        presenter.onAttach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.e("FragmentBuyPoints", "onCreateView");
        View view = inflater.inflate(R.layout.buy_points, container, false);
        LinearLayout header = view.findViewById(R.id.header);
        // The layout's own header stays hidden; initViews adds a separate header to the list
        // instead.
        header.setVisibility(View.GONE);
        initViews(view);
        // Runs after initViews, so the adapter and text views that the presenter callbacks write
        // to already exist.
        presenter.onReady();
        return view;
    }

    @Override
    public void onError(final Exception ex, String s) {
        // When the host activity is gone the error is dropped; otherwise the report is posted to
        // the UI thread.
        if (!isActivityReady()) return;
        Activity activity = getUiActivity();
        activity.runOnUiThread(() -> {
            showError(ex);
        });
    }

    private void showError(final Exception ex) {
        BaseActivity.reportError(getHostActivity(), ex);

    }

    @Override
    public void onCallEnded() {
        // Shows a progress dialog with the downloading text; onDisconnected hides it again.
        String downloading = getHostActivity().getString(R.string.downloading);
        showProgress(downloading, true);
    }

    @Override
    public void onDisconnected() {
        hideProgressDialog();
    }

    @Override
    public Activity getUiActivity() {
        return getHostActivity();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the request code is forwarded, so results such as code 41 from the auto-login
        // screen opened in retryAfterLogin reach the controller here.
        AutoLoginController.INSTANCE.handleLoginResult(requestCode);
    }

    @Override
    public void showAuthorisationError() {
        Log.e("FragmentBuyPoints", "onAuthorisationException");
        // Returns without acting once the activity is gone; the retry itself runs on the UI
        // thread.
        if (!isActivityReady()) return;
        Activity activity = getHostActivity();
        activity.runOnUiThread(() -> {
            retryAfterLogin();
        });
    }

    /**
     * With a stored login, tries an automatic login and reloads through presenter.onReady on
     * success. On failure, or with no stored login, restarts the launcher and closes the host
     * activity.
     */
    private void retryAfterLogin() {
        hideProgressDialog();
        if (SettingsHolder.Companion.getInstance(getHostActivity()).isLoggedIn1()) {
            AutoLoginController.INSTANCE.attemptAutoLogin(getContext(), new AutoLoginController.AutoLoginListener() {
                @Override
                public void onLoginSuccess() {
                    presenter.onReady();
                }

                @Override
                public void onLoginFailed() {
                    restartLauncher(true);
                    getHostActivity().finish();
                }

                @Override
                public void onLoginAttempt() {
                    // The auto-login screen's result returns through onActivityResult with request
                    // code 41.
                    openActivityForResult(AutoLoginActivity.class, 41, null);
                }
            });
        } else {
            restartLauncher(true);
            getHostActivity().finish();
        }
    }

    @Override
    public void showProducts(List<ProductIAPModel> products) {
        if (!isActivityReady()) return;
        Activity activity = getUiActivity();
        activity.runOnUiThread(() -> {
            applyProducts(products);
        });
    }

    /**
     * Prices are requested after the rows are set, using whatever BillingProcessor setCallback
     * stored; until a product hasPrice, the adapter draws its row without a price.
     */
    private void applyProducts(List<ProductIAPModel> products) {
        updateAdapter(products);
        presenter.downloadPrices(billingProcessor);
    }

    @Override
    public void showRefreshedProducts(List<ProductIAPModel> products) {
        if (!isActivityReady()) return;
        Activity activity = getUiActivity();
        activity.runOnUiThread(() -> {
            refreshProductList(products);
        });
    }

    /**
     * Unlike applyProducts, a refresh only replaces the rows and does not request prices again.
     */
    private void refreshProductList(List<ProductIAPModel> products) {
        updateAdapter(products);
    }

    @Override
    public void showPoints(int points) {
        Log.d("FragmentBuyPoints", "setPointsText " + points);
        if (!isActivityReady()) return;
        Activity activity = getUiActivity();
        activity.runOnUiThread(() -> {
            if (isActivityReady()) setPointsText(points); // not once detached meanwhile
        });
    }

    /**
     * A negative value shows the login intro text instead of a count and hides the title. A value
     * of 0 or more, e.g. 250, shows as "250 " followed by the upper-cased points string.
     */
    private void setPointsText(int points){
        titleTextView.setVisibility(View.VISIBLE);
        // Upper-cases whatever the title already holds, so repeated calls leave it unchanged.
        titleTextView.setText(titleTextView.getText().toString().toUpperCase());
        if (points >= 0) {
            pointsTextView.setText(points + " " + getString(R.string.points).toUpperCase());
        } else {
            pointsTextView.setText(getString(R.string.points_login_intro));
            titleTextView.setVisibility(View.GONE);
        }
    }

    /**
     * Must be called before a purchase or a price download, because this class only stores the
     * processor it is given.
     */
    public void setCallback(com.anjlab.android.iab.v3.BillingProcessor billingProcessor) {
        this.billingProcessor = billingProcessor;
    }

    private void initViews(View view) {
        listView = view.findViewById(R.id.listview);

        ViewGroup header = (ViewGroup) getHostActivity().getLayoutInflater().inflate(R.layout.buy_points_list_header, listView, false);
        // headerAdded records that the header was inflated; the header's title and body fonts are
        // set before it is attached.
        if (header != null) {
            headerAdded = true;
            TextView titleText = (TextView) header.findViewById(R.id.buy_points_list_header_title);
            UiUtils.setTextViewFont(getHostActivity(), titleText, 1);

            TextView bodyText = (TextView) header.findViewById(R.id.buy_points_list_header_body);
            UiUtils.setTextViewFont(getHostActivity(), bodyText, 0);

            // The header is part of the ListView, but row taps report the adapter position, so it
            // does not shift the index used in onItemAction.
            listView.addHeaderView(header);
        }

        // Starts with an empty list; showProducts and showRefreshedProducts replace it later.
        adapter = new PointsAdapter(getHostActivity(), new ArrayList<>(), this);
        listView.setAdapter(adapter);

        pointsTextView = view.findViewById(R.id.buy_points_title_value);
        UiUtils.setTextViewFont(getHostActivity(), pointsTextView, 1);

        titleTextView = view.findViewById(R.id.buy_points_title);
        UiUtils.setTextViewFont(getHostActivity(), titleTextView, 1);

        // Only requests the balance; the value arrives later through showPoints.
        presenter.updateWalletBalance();

        final LinearLayout loginLayout = view.findViewById(R.id.points_login_layout);

        Button loginButton = view.findViewById(R.id.points_btn_login);
        Button registrationButton = view.findViewById(R.id.points_btn_registration);
        ImageView buttonRefresh = view.findViewById(R.id.buy_points_btn_refresh);
        ImageView buttonInfo = view.findViewById(R.id.buy_points_btn_info);

        UiUtils.setButtonFont(getHostActivity(), loginButton, 0);
        UiUtils.setButtonFont(getHostActivity(), registrationButton, 0);

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Request code 4 is used for login here and 5 for registration below;
                // onActivityResult passes both on to AutoLoginController.
                openActivityForResult(LoginActivity.class, 4, null);
                AnalyticsTracker
                        .getInstance(
                                getHostActivity().getApplication(),
                                getHostActivity())
                        .trackEvent("Login", "select_login", "from_points", 0);
            }
        });

        registrationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openActivityForResult(RegistrationActivity.class, 5, null);
                AnalyticsTracker
                        .getInstance(
                                getHostActivity().getApplication(),
                                getHostActivity())
                        .trackEvent("Login", "select_join", "from_points", 0);
            }
        });

        buttonRefresh.setOnClickListener(v -> {presenter.refresh();});
        buttonInfo.setOnClickListener(v -> {
            // Alert id 19 ties this info dialog's positive button to the feedback email in
            // onAlertPositive.
            showAlertDialog(19,
                    getString(R.string.buying_points_title),
                    getString(R.string.buying_points_body),
                    getString(R.string.contact_us),
                    getString(R.string.close)
            );
        });

        // The login and registration block is shown only while BaseActivity reports no login, and
        // this is checked only when the view is built.
        if (BaseActivity.isLoggedIn()) {
            loginLayout.setVisibility(View.GONE);
        } else {
            loginLayout.setVisibility(View.VISIBLE);
        }

        AnalyticsTracker
                .getInstance(
                        getHostActivity().getApplication(),
                        getHostActivity())
                .trackView("points");
    }


    @Override
    protected void onAlertPositive(int id) {
        // Only id 19 has a positive action; other ids, such as 20 for the purchase-completed
        // dialog, do nothing here.
        switch (id) {
            case 19:
                BaseActivity.sendFeedbackEmail(getHostActivity(), R.string.support_email_address);
                break;
        }
    }

    @Override
    public void onItemAction(int resourceId, int position) {
        // Only taps on a row's buy_points_layout start a purchase. The position is the adapter
        // index, checked against getCount so that an index beyond the current list is ignored.
        if (resourceId == R.id.buy_points_layout) {
            if (adapter != null && adapter.getCount() > position) {
                ProductIAPModel product = (ProductIAPModel) adapter.getProducts().get(position);
                // Inactive products are skipped without a message; only a null entry is logged.
                if (product != null && product.isActive()) {
                    startPurchase(product);
                    // The label is built from the quantity, e.g. 1750 gives "1750_pts".
                    AnalyticsTracker
                            .getInstance(getHostActivity().getApplication(),
                                    getHostActivity())
                            .trackEvent("Buy Points", "select_topup_amount", (product.getQuantity().toString() + "_pts"), 0);
                    AnalyticsTracker
                            .getInstance(
                                    getHostActivity().getApplication(),
                                    getHostActivity())
                            .trackEvent("Buy Points", "topup_attempt", "google_play", 0);
                } else if (product == null) {
                    Log.e("FragmentBuyPoints", "Product is NULL");
                }
            }
        }

    }

    /**
     * Marks a purchase as pending and passes the product id to the BillingProcessor; the outcome
     * returns through onProductPurchased or onBillingError.
     */
    private void startPurchase(ProductIAPModel product) {

        Log.i("FragmentBuyPoints", "performGooglePurchase: " + product.getProductID());
        purchasePending = true;

        String productID = product.getProductID();
        billingProcessor.purchase(getHostActivity(), productID);
    }

    @Override
    public void onBillingInitialized() {
        Log.e("FragmentBuyPoints", "onBillingInitialized");
        billingInitialized = true;
        // Asks the processor to reload owned purchases from Google as soon as billing is ready.
        billingProcessor.loadOwnedPurchasesFromGoogle();
    }


    @Override
    public void onProductPurchased(String productId, TransactionDetails details) {
        Log.e("FragmentBuyPoints", "onProductPurchased: " + productId);

        Log.e("FragmentBuyPoints", "Response: " + details.purchaseInfo.responseData);

        // The product id received here is passed as purchaseToken to the verify call and later to
        // consumePurchase.
        notifyServerOfPurchase(productId, details);
        AnalyticsTracker
                .getInstance(getHostActivity().getApplication(),
                        getHostActivity())
                .trackEvent("Buy Points", "topup_receipt_sent", "google_play", 0);
        // The successful-topup event needs a non-empty product id, while the receipt-sent event
        // above is tracked in every case.
        if (productId != null && productId.length() > 0)
            AnalyticsTracker
                    .getInstance(
                            getHostActivity().getApplication(),
                            getHostActivity())
                    .trackEvent("Buy Points", "topup_successful", productId, 0);
    }

    @Override
    public void onBillingError(int errorCode, Throwable error) {
        Log.e("FragmentBuyPoints", "onBillingError: " + errorCode);
        // Codes 1, 3, 6, 101 and 110 each produce their own analytics label; any other code is
        // only logged.
        if (errorCode == 1) {
            AnalyticsTracker
                    .getInstance(getHostActivity().getApplication(),
                            getHostActivity())
                    .trackEvent("Buy Points", "topup_cancelled", "google_play", 0);
        } else if (errorCode == 3) {
            AnalyticsTracker
                    .getInstance(getHostActivity().getApplication(),
                            getHostActivity())
                    .trackEvent("Buy Points", "topup_failed", "billing_unavailable", 0);
        } else if (errorCode == 6) {
            AnalyticsTracker
                    .getInstance(getHostActivity().getApplication(),
                            getHostActivity())
                    .trackEvent("Buy Points", "topup_failed", "error", 0);
        } else if (errorCode == 101) {
            AnalyticsTracker
                    .getInstance(getHostActivity().getApplication(),
                            getHostActivity())
                    .trackEvent("Buy Points", "topup_failed", "failed_to_initialize", 0);
        } else if (errorCode == 110) {
            AnalyticsTracker
                    .getInstance(getHostActivity().getApplication(),
                            getHostActivity())
                    .trackEvent("Buy Points", "topup_failed", "other_error", 0);
        }
        // Cleared for every error code, whether or not it was tracked.
        purchasePending = false;
    }

    @Override
    public void onPurchaseHistoryRestored() {
        Log.i("FragmentBuyPoints", "onPurchaseHistoryRestored");
    }

    private void updateAdapter(List<ProductIAPModel> products) {
        // setProducts already notifies the list; the list reference is stored as given.
        adapter.setProducts(products);
        adapter.notifyDataSetChanged();
    }

    private void resetPurchaseState() {
        // Reloads products and balance through the presenter after a verified purchase.
        presenter.onReady();
        purchasePending = false;
    }

    /**
     * Posts the receipt form through an XmlHttpTransaction whose URL comes from withPrefixedUrl
     * and whose response goes to TransactionsParser; the integer passed to notifySuccess decides
     * the outcome.
     */
    private void verifyPurchaseHttp(String path, final String purchaseToken, List<String[]> params) {
        XmlHttpTransaction t = new XmlHttpTransaction(getHostActivity()) {


            @Override
            protected boolean handleException(Exception ex) {
                Log.e("FlirtXmlHttpTransaction", "handleTransactionError(): Error parsing Transactions: ", ex);
                // Once the activity is gone, the failure is only logged.
                if(!isActivityReady()) return false;
                getHostActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        AnalyticsTracker.getInstance(
                                getHostActivity().getApplication(),
                                getHostActivity())
                                .trackEvent("Buy Points", "topup_receipt_failed", "google_play", 0);
                    }
                });
                return false;
            }

            @Override
            protected void notifySuccess(final int sendEmailSuccess) {
                Log.i("FlirtXmlHttpTransaction", "handleTransactionCompleted(): " + sendEmailSuccess);
                if(!isActivityReady()) return;
                // A nonzero result counts as verified: the purchase is consumed, success is
                // tracked, and 500 ms later dialog 20 shows and the presenter reloads. A result of
                // zero only tracks a receipt failure.
                if (sendEmailSuccess != 0) {
                    getHostActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            consumePurchase(purchaseToken);
                            AnalyticsTracker.getInstance(
                                    getHostActivity().getApplication(),
                                    getHostActivity())
                                    .trackEvent("Buy Points", "topup_receipt_successful", "google_play", 0);

                            // new Handler() binds to the looper of the calling thread, which is
                            // the UI thread inside this runnable, so the delayed dialog also runs
                            // there.
                            new Handler().postDelayed(new Runnable() {
                                public void run() {
                                    showAlertDialog(20,
                                            getString(R.string.purchase_completed_title),
                                            getString(R.string.purchase_completed_body),
                                            getString(R.string.close),
                                            null);
                                    resetPurchaseState();
                                }
                            }, 500);
                        }
                    });
                } else {
                    Log.e("FlirtXmlHttpTransaction", "handleTransactionError(): Error parsing Transactions: ");
                    getHostActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            AnalyticsTracker.getInstance(
                                    getHostActivity().getApplication(),
                                    getHostActivity())
                                    .trackEvent("Buy Points", "topup_receipt_failed", "google_play", 0);
                        }
                    });
                }
            }
        };

        t.withPrefixedUrl(path);
        t.setFormParams(params);
        t.setXmlHandler(new TransactionsParser());
        t.setUsePost(true);
        t.start();
    }


    /**
     * Uses the same success and failure handling as verifyPurchaseHttp, but through a
     * ResponseTransaction whose URL is set with setBaseUrl, whose parser is a response handler,
     * and whose errors arrive in notifyError.
     */
    private void verifyPurchaseWithEngine(String path, final String purchaseToken, List<String[]> params) {
        ResponseTransaction t = new ResponseTransaction(getHostActivity()) {

            @Override
            protected void notifyError(Exception ex) {
                Log.e("FragmentBuyPoints", "handleTransactionError(): Error parsing Transactions: ", ex);
                if(!isActivityReady()) return;
                getHostActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        AnalyticsTracker.getInstance(
                                getHostActivity().getApplication(),
                                getHostActivity())
                                .trackEvent("Buy Points", "topup_receipt_failed", "google_play", 0);
                    }
                });
            }

            @Override
            protected void notifySuccess(final int sendEmailSuccess) {
                Log.i("FragmentBuyPoints", "handleTransactionCompleted(): " + sendEmailSuccess);
                if(!isActivityReady()) return;
                // Same outcome rule as the XML path: nonzero consumes, tracks success and shows
                // dialog 20 after 500 ms; zero tracks a receipt failure.
                if (sendEmailSuccess != 0) {
                    getHostActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            consumePurchase(purchaseToken);
                            AnalyticsTracker.getInstance(
                                    getHostActivity().getApplication(),
                                    getHostActivity())
                                    .trackEvent("Buy Points", "topup_receipt_successful", "google_play", 0);

                            new Handler().postDelayed(new Runnable() {
                                public void run() {
                                    showAlertDialog(20,
                                            getString(R.string.purchase_completed_title),
                                            getString(R.string.purchase_completed_body),
                                            getString(R.string.close),
                                            null);
                                    resetPurchaseState();
                                }
                            }, 500);
                        }
                    });
                } else {
                    Log.e("FragmentBuyPoints", "handleTransactionError(): Error parsing Transactions: ");
                    getHostActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            AnalyticsTracker.getInstance(
                                    getHostActivity().getApplication(),
                                    getHostActivity())
                                    .trackEvent("Buy Points", "topup_receipt_failed", "google_play", 0);
                        }
                    });
                }
            }
        };
        t.setBaseUrl(path);
        t.setFormParams(params);
        t.setResponseHandler(new TransactionsParser());
        t.setUsePost(true);
        t.start();
    }

    /**
     * Sends nothing when details is null. Otherwise the signed purchase data and its signature are
     * each Base64-encoded from their default-charset bytes and posted as the receipt and signature
     * form fields.
     */
    private void notifyServerOfPurchase(final String purchaseToken, final TransactionDetails details) {
        Log.i("FragmentBuyPoints", "notifyServerOfPurchase(): " + purchaseToken);
        if (details == null) return;
        String signedData = details.purchaseInfo.responseData;
        String signature = details.purchaseInfo.signature;

        Log.i("FragmentBuyPoints", "notifyServerOfPurchase(): DATA:" + signedData + "/nSignature: " + signature);

        String signedDataBase64 = new String(Base64.encode(signedData.getBytes()));
        String signatureBase64 = new String(Base64.encode(signature.getBytes()));

        List<String[]> params = new ArrayList<>();
        params.add(new String[]{"receipt", signedDataBase64});
        params.add(new String[]{"signature", signatureBase64});

        // The receipt goes through a different transaction type depending on the stored setting
        if (SettingsHolder.Companion.getInstance(getHostActivity()).isLoggedIn1()) {
            // Both branches post the same two fields to the same payment/verify? path and pass the
            // same purchaseToken on for consumption.
            verifyPurchaseWithEngine("payment/verify?", purchaseToken, params);
        } else {
            verifyPurchaseHttp("payment/verify?", purchaseToken, params);
        }

    }

    /**
     * The consume call runs on an AsyncTask worker thread, off the UI thread that calls this
     * method. Its boolean result lands in purchaseConsumed and is only logged in onPostExecute, so
     * a failed consume changes nothing on screen.
     */
    private void consumePurchase(final String purchaseToken) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... objects) {
                Log.i("FragmentBuyPoints", "consumePurchase: " + purchaseToken);
                purchaseConsumed = billingProcessor.consumePurchase(purchaseToken);
                return null;
            }

            @Override
            protected void onPostExecute(Void param) {
                Log.i("FragmentBuyPoints", "consumeProduct: " + purchaseConsumed);
            }
        }.execute();
    }

}
