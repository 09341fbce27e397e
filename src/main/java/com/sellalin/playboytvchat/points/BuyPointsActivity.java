/*
 * Shows the user's points balance and a list of point bundles, and sells those bundles through
 * Google Play billing. While the user is logged in, loadProducts downloads the product catalogue
 * into productGroupsModel. onDocumentReady then copies its active products into iapProducts,
 * updates the balance text and asks BillingProcessor for store prices in the background, which are
 * written back into the model before the list is redrawn. Tapping a row starts a purchase, and the
 * result comes back through onActivityResult to onProductPurchased. That sends the Base64-encoded
 * receipt and signature to the server. Only a successful server reply consumes the purchase, shows
 * a confirmation and reloads the products.
 */
package com.sellalin.playboytvchat.points;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.sellalin.common.codec.Base64;
import com.sellalin.playboytvchat.iap.MarketKeyProvider;
import com.sellalin.playboytvchat.iap.billing.BillingHelper;
import com.sellalin.playboytvchat.network.ResponseTransaction;
import com.sellalin.playboytvchat.network.XmlHttpTransaction;
import com.sellalin.playboytvchat.base.BaseActivity;
import com.sellalin.playboytvchat.controller.DocumentController;
import com.sellalin.playboytvchat.controller.FlirtController;
import com.sellalin.playboytvchat.controller.ProductsParser;
import com.sellalin.playboytvchat.controller.TransactionsParser;
import com.sellalin.playboytvchat.login.LoginActivity;
import com.sellalin.playboytvchat.login.LoginModel;
import com.sellalin.playboytvchat.model.ApplicationModel;
import com.sellalin.playboytvchat.model.ProductGroupsModel;
import com.sellalin.playboytvchat.model.ProductIAPModel;
import com.sellalin.playboytvchat.registration.RegistrationActivity;
import com.sellalin.playboytvchat.utils.AnalyticsTracker;
import com.sellalin.playboytvchat.utils.UiUtils;
import com.sellalin.playboytvchat.video_chat.BaseVideoCall;
import com.sellalin.xpandedlibrary.R;
import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.SkuDetails;
import com.anjlab.android.iab.v3.TransactionDetails;

import java.util.ArrayList;
import java.util.List;

/**
 * The activity is its own BillingProcessor handler, so Google Play results reach it through the
 * four IBillingHandler callbacks. The download controllers report back through onDocumentReady and
 * onDocumentError.
 */
public class BuyPointsActivity extends BaseVideoCall implements BillingProcessor.IBillingHandler {
    private static final String TAG = "BuyPointsActivity";
    private ListView listView;
    private ProductAdapter adapter;
    private LoginModel loginModel = null;
    private ProductGroupsModel productGroupsModel = new ProductGroupsModel();
    /**
     * The list behind the rows; it is replaced rather than changed after each catalogue download
     * and price update. ProductAdapter reads this field directly, so replacing it is enough for
     * the list to show the new contents.
     */
    private List<ProductIAPModel> iapProducts = null;
    private XmlHttpTransaction transaction = null;
    private ResponseTransaction productTransaction = null;
    private BillingHelper iapConnectionHelper;
    private BillingProcessor mSubscriptionHelper;
    private List<SkuDetails> skuDetailsList;
    private boolean billingReady = false;
    /**
     * Set when a Google Play purchase flow starts; cleared by any billing error and by
     * resetAfterPurchase.
     */
    private boolean purchaseInProgress;
    /**
     * Written by the consume background task and only logged afterwards.
     */
    boolean purchaseConsumed = false;
    /**
     * Set in onCreate when the header view is added, and used to shift list click positions past
     * it.
     */
    private boolean hasListHeader = false;
    /**
     * Comes from the "BOOLEAN" intent extra; it controls the drawer icon and whether Back simply
     * finishes.
     */
    private boolean launchedFromDrawer = false;

    /**
     * Cancels the pending catalogue download. If both transaction fields are set, only the one
     * from the small-screen path is cancelled.
     */
    private DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
    {
        @Override
        public void onCancel(DialogInterface dialog)
        {
            if (transaction != null)
            {
                Log.d(TAG, "downloadFeed cancelled");
                transaction.cancel();
            } else if (productTransaction != null)
            {
                Log.d(TAG, "downloadFeed cancelled");
                productTransaction.cancel();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        // Returns before any field or view is set up, which is why onDestroy checks
        // mSubscriptionHelper for null.
        if (relaunchIfDead()) {
            return;
        }
        loginModel = ApplicationModel.getInstance().getLoginModel();
        prepareWindow();
        setContentView(R.layout.buy_points);
        // Billing starts connecting here; onBillingInitialized is called later, once the
        // connection is ready.
        mSubscriptionHelper = new BillingProcessor(this, MarketKeyProvider.getMarketDevelopmentKey(this), this);
        launchedFromDrawer = getIntent().getBooleanExtra("BOOLEAN", false);
        TextView titleTextView = (TextView)findViewById(R.id.header_title);
        UiUtils.setTextViewFont(this, titleTextView, 1);
        iapProducts = new ArrayList<ProductIAPModel>();
        if (launchedFromDrawer) {
            hideView(R.id.header_ic_drawer, false);
        }
        listView = (ListView) findViewById(R.id.listview);
        // The header is inflated against the list without being attached, so addHeaderView can
        // insert it as list position 0.
        ViewGroup headerView = (ViewGroup) getLayoutInflater().inflate(R.layout.buy_points_list_header, listView, false);
        if (headerView != null) {
            hasListHeader = true;
            TextView titleText = (TextView) headerView.findViewById(R.id.buy_points_list_header_title);
            UiUtils.setTextViewFont(this, titleText, 1);
            TextView bodyText = (TextView) headerView.findViewById(R.id.buy_points_list_header_body);
            UiUtils.setTextViewFont(this, bodyText, 0);
            listView.addHeaderView(headerView);
        }
        setActionButtons(-1, -1, -1);
        setHeaderTitle(getString(R.string.points).toUpperCase());
        refreshPointsView();
        adapter = new ProductAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The list header takes position 0, so the products start one further on.
                int productPosition = hasListHeader ? position - 1 : position;
                if (productPosition >= 0) {
                    onProductSelected(productPosition);
                }
            }
        });
        AnalyticsTracker.getInstance(getApplication(), this).trackView("points");
    }

    @Override
    public void onBackPressed() {
        // When opened from the drawer the activity only finishes, skipping whatever BaseVideoCall
        // does on Back.
        if (launchedFromDrawer) {
            finish();
        } else {
            super.onBackPressed();
        }
    }

    private BillingHelper.Listener iapListener = new BillingHelper.Listener() {
    };

    @Override
    public void onBillingInitialized() {
        Log.e(TAG, "onBillingInitialized");
        billingReady = true;
        // Syncs owned purchases from Google Play once the billing connection is ready.
        mSubscriptionHelper.loadOwnedPurchasesFromGoogle();
    }

    @Override
    public void onProductPurchased(String productID, TransactionDetails details) {
        Log.e(TAG, "onProductPurchased: " + productID);
        Log.e(TAG, "Response received");
        // Verification with the server starts before analytics. A purchase is only consumed once
        // the server has answered, in notifyServerOfPurchase.
        notifyServerOfPurchase(productID, details);
        AnalyticsTracker.getInstance(getApplication(), this).trackEvent("Buy Points", "topup_receipt_sent", "google_play", 0);
        // Only a non-empty product ID is logged as a successful top-up, because the ID becomes the
        // event label.
        if (productID != null && productID.length() > 0) {
            AnalyticsTracker.getInstance(getApplication(), this).trackEvent("Buy Points", "topup_successful", productID, 0);
        }
    }

    @Override
    public void onBillingError(int errorCode, Throwable error) {
        Log.e(TAG, "onBillingError: " + errorCode);
        // Each listed error code maps to an analytics label exactly as written here; any other
        // code sends no event, but still clears the in-progress flag below.
        if (errorCode == 1) {
            AnalyticsTracker.getInstance(getApplication(), this).trackEvent("Buy Points", "topup_cancelled", "google_play", 0);
        } else if (errorCode == 3) {
            AnalyticsTracker.getInstance(getApplication(), this).trackEvent("Buy Points", "topup_failed", "billing_unavailable", 0);
        } else if (errorCode == 6) {
            AnalyticsTracker.getInstance(getApplication(), this).trackEvent("Buy Points", "topup_failed", "error", 0);
        } else if (errorCode == 101) {
            AnalyticsTracker.getInstance(getApplication(), this).trackEvent("Buy Points", "topup_failed", "failed_to_initialize", 0);
        } else if (errorCode == 110) {
            AnalyticsTracker.getInstance(getApplication(), this).trackEvent("Buy Points", "topup_failed", "other_error", 0);
        }
        purchaseInProgress = false;
    }

    @Override
    public void onPurchaseHistoryRestored() {
        Log.i(TAG, "onPurchaseHistoryRestored");
    }

    private void onProductSelected(int position) {
        // Positions past the end of the current list are ignored. An inactive product is silently
        // skipped, and a null one is only logged.
        if (iapProducts.size() > position) {
            ProductIAPModel product = iapProducts.get(position);
            if (product != null && product.isActive()) {
                performGooglePurchase(product);
                AnalyticsTracker.getInstance(getApplication(), this).trackEvent("Buy Points", "select_topup_amount", product.getQuantity().toString() + "_pts", 0);
                AnalyticsTracker.getInstance(getApplication(), this).trackEvent("Buy Points", "topup_attempt", "google_play", 0);
            } else if (product == null) {
                Log.e(TAG, "Product is NULL");
            }
        }
    }

    @Override
    public void onResume() {
        // Products are reloaded on every resume, so the balance and list are refreshed after
        // returning from login, registration or the Play purchase screen.
        super.onResume();
        Log.d(TAG, "onResume()");
        loadProducts();
        updateLoginButtons();
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d(TAG, "onStart()");
    }

    @Override
    protected void onStop() {
        Log.d(TAG, "onStop()");
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy()");
        super.onDestroy();
        // Releases the billing connection opened in onCreate; the field is null here only if
        // onCreate returned early.
        if (mSubscriptionHelper != null) {
            mSubscriptionHelper.release();
        }
        if (iapConnectionHelper != null) {
            iapConnectionHelper.dispose();
            iapConnectionHelper = null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // BillingProcessor gets the result first; if it was a billing result, it then fires
        // onProductPurchased or onBillingError.
        if (!mSubscriptionHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
        Log.i(TAG, "onActivityResult:billing");
        // These branches run whatever the result code is. Request 4 is the login screen opened
        // from refreshPointsView, so the login model is read again. Registration (request 5) has
        // no branch here.
        if (requestCode == 21) {
            resetAfterPurchase();
        } else if (requestCode == 4) {
            loginModel = ApplicationModel.getInstance().getLoginModel();
            refreshPointsView();
        }
    }

    /**
     * Collects the product IDs on the calling thread, fetches their store listings in the
     * background, then updates prices on the UI thread.
     */
    private void downloadPrices() {
        Log.i(TAG, "Download prices");
        final ArrayList<String> productIds = new ArrayList<String>();
        for (ProductIAPModel product : iapProducts) {
            productIds.add(product.getProductID());
            Log.i(TAG, product.getProductID() + " added");
        }
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // Runs off the UI thread because the listing lookup goes to Google Play and
                // blocks. The result is shared with onPostExecute through the field.
                skuDetailsList = mSubscriptionHelper.getPurchaseListingDetails(productIds);
                return null;
            }

            protected void onPostExecute(Void result) {
                Log.i(TAG, "Prices downloaded ");
                // If the lookup returns null, nothing changes and rows keep showing no price.
                // Otherwise each SKU's price text is copied into the matching model product, and
                // the active list is taken again so the rows pick the prices up.
                if (adapter != null && skuDetailsList != null) {
                    for (SkuDetails detail : skuDetailsList) {
                        Log.i(TAG, "SKU: " + detail.productId + " for: " + detail.priceText);
                        productGroupsModel.updateIAPProductPrice(detail.productId, detail.priceText);
                    }
                    iapProducts = productGroupsModel.getIapActiveList();
                    adapter.notifyDataSetChanged();
                }
            }
        };
        task.execute();
    }

    /**
     * Consumes the purchase in the background so the same product can be bought again; the boolean
     * result is stored and logged only.
     */
    private void consumePurchase(final String purchaseId) {
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                Log.i(TAG, "consumePurchase: " + purchaseId);
                purchaseConsumed = mSubscriptionHelper.consumePurchase(purchaseId);
                return null;
            }

            protected void onPostExecute(Void result) {
                Log.i(TAG, "consumeProduct: " + purchaseConsumed);
            }
        };
        task.execute();
    }

    private void notifyServerOfPurchase(final String purchaseId, final TransactionDetails details) {
        Log.i(TAG, "notifyServerOfPurchase(): " + purchaseId);
        // With null details nothing is sent to the server, so the purchase is neither verified nor
        // consumed.
        if (details != null) {
            String receipt = details.purchaseInfo.responseData;
            String signature = details.purchaseInfo.signature;
            Log.i(TAG, "notifyServerOfPurchase(): receipt and signature received");
            // Both values are Base64-encoded from their bytes in the platform default charset
            // before they are sent as POST form fields.
            String receiptEncoded = new String(Base64.encode(receipt.getBytes()));
            String signatureEncoded = new String(Base64.encode(signature.getBytes()));

            List<String[]> formParams = new ArrayList<String[]>();
            formParams.add(new String[]{"receipt", receiptEncoded});
            formParams.add(new String[]{"signature", signatureEncoded});
            XmlHttpTransaction receiptTransaction = new XmlHttpTransaction(this) {
                @Override
                protected void notifySuccess(int statusCode) {
                    Log.i("FlirtXmlHttpTransaction", "handleTransactionCompleted(): " + statusCode);
                    // A non-zero status counts as verified. Consuming, analytics and the dialog
                    // are posted to the UI thread because this callback may run elsewhere.
                    if (statusCode != 0) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                consumePurchase(purchaseId);
                                AnalyticsTracker.getInstance(getApplication(), BuyPointsActivity.this).trackEvent("Buy Points", "topup_receipt_successful", "google_play", 0);
                                // After a 500 ms delay, dialog 20 is shown and the products are
                                // reloaded, so the list and balance show the credited points.
                                new Handler().postDelayed(
                                        new Runnable() {
                                            public void run() {
                                                showDialog(20, getString(R.string.purchase_completed_title), getString(R.string.purchase_completed_body), getString(R.string.close), null);
                                                resetAfterPurchase();
                                            }
                                        }, 500);
                            }
                        });
                    } else {
                        // On a zero status only the failure is tracked; the purchase stays
                        // unconsumed and purchaseInProgress stays set.
                        Log.e("FlirtXmlHttpTransaction", "handleTransactionError(): Error parsing Transactions: ");
                        runOnUiThread(new Runnable() {
                            public void run() {
                                AnalyticsTracker.getInstance(getApplication(), BuyPointsActivity.this).trackEvent("Buy Points", "topup_receipt_failed", "google_play", 0);
                            }
                        });
                    }
                }
                @Override
                protected boolean handleException(Exception error) {
                    Log.e("FlirtXmlHttpTransaction", "handleTransactionError(): Error parsing Transactions: ", error);
                    runOnUiThread(new Runnable() {
                        public void run() {
                            AnalyticsTracker.getInstance(getApplication(), BuyPointsActivity.this).trackEvent("Buy Points", "topup_receipt_failed", "google_play", 0);
                        }
                    });
                    return false;
                }
            };
            // The request goes to payment/verify as a POST, and its response is handled by
            // TransactionsParser.
            receiptTransaction.withPrefixedUrl("payment/verify?");
            receiptTransaction.setFormParams(formParams);
            receiptTransaction.setXmlHandler(new TransactionsParser());
            receiptTransaction.setUsePost(true);
            receiptTransaction.start();
        }
    }

    /**
     * Balance text is chosen in order: the freshly parsed model balance, then the cached wallet
     * balance of a logged-in user, else a login prompt with the title hidden.
     */
    private void setPointsText() {
        Log.d(TAG, "setPointsText");
        TextView pointsTextView = (TextView) findViewById(R.id.buy_points_title_value);
        UiUtils.setTextViewFont(this, pointsTextView, 1);
        TextView pointsTitleTextView = (TextView) findViewById(R.id.buy_points_title);
        showView(R.id.buy_points_title, false);
        UiUtils.setTextViewFont(this, pointsTitleTextView, 1);
        String pointsTitle = pointsTitleTextView.getText().toString();
        pointsTitle = pointsTitle.toUpperCase();
        pointsTitleTextView.setText(pointsTitle);
        // A parsed balance is also copied into the logged-in user's wallet, so the fallback branch
        // shows it next time.
        if (productGroupsModel.getBalance() != null) {
            pointsTextView.setText(productGroupsModel.getBalance() + " " + getString(R.string.points).toUpperCase());
            if (isLoggedIn()) {
                ApplicationModel.getInstance().getLoginModel().getUserModel().setWalletBalance(productGroupsModel.getBalance());
            }
        } else {
            if (loginModel.isLoggedIn() && loginModel.getUserModel() != null) {
                pointsTextView.setText(loginModel.getUserModel().getWalletBalance() + " " + getString(R.string.points).toUpperCase());
            } else {
                pointsTextView.setText(getString(R.string.points_login_intro));
                hideView(R.id.buy_points_title, false);
            }
        }
    }

    /**
     * Updates the balance text and binds the login, registration, refresh and info buttons. The
     * request codes used here must match those checked in onActivityResult.
     */
    private void refreshPointsView() {
        setPointsText();
        Button btnLogin = (Button) findViewById(R.id.points_btn_login);
        Button btnRegistration = (Button) findViewById(R.id.points_btn_registration);
        ImageView btnRefresh = (ImageView) findViewById(R.id.buy_points_btn_refresh);
        ImageView btnInfo = (ImageView) findViewById(R.id.buy_points_btn_info);
        UiUtils.setTextViewFont(this, btnLogin, 0);
        UiUtils.setTextViewFont(this, btnRegistration, 0);
        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openActivityForResult(LoginActivity.class, 4, null);
                AnalyticsTracker.getInstance(getApplication(), BuyPointsActivity.this).trackEvent("Login", "select_login", "from_points", 0);
            }
        });
        btnRegistration.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openActivityForResult(RegistrationActivity.class, 5, null);
                AnalyticsTracker.getInstance(getApplication(), BuyPointsActivity.this).trackEvent("Login", "select_join", "from_points", 0);
            }
        });
        btnRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Does nothing unless the user is logged in, because loadProducts checks that.
                loadProducts();
            }
        });
        btnInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dialog 19 has a contact action; its positive button is handled in
                // onPositiveAction.
                showDialog(19, getString(R.string.buying_points_title), getString(R.string.buying_points_body), getString(R.string.contact_us), getString(R.string.close));
            }
        });
    }

    @Override
    protected void onPositiveAction(int action) {
        if (action == 19) {
            // Dialog 19's positive button ("contact us") opens a feedback email to the support
            // address.
            BaseActivity.sendFeedbackEmail(BuyPointsActivity.this, R.string.support_email_address);
        }
    }

    private void updateLoginButtons() {
        // Logged-in users see the earn-points button; logged-out users see the login and
        // registration buttons instead.
        if (isLoggedIn()) {
            hideView(R.id.points_login_layout, false);
            showView(R.id.points_btn_earn_points, false);
        } else {
            showView(R.id.points_login_layout, false);
            hideView(R.id.points_btn_earn_points, false);
        }
    }

    /**
     * Posts the refresh to the UI thread, since the adapter may only be refreshed there; this also
     * works when the caller is already on it.
     */
    private void notifyAdapterChanged() {
        runOnUiThread(new Runnable() {
            public void run() {
                adapter.notifyDataSetChanged();
            }
        });
    }

    private void resetAfterPurchase() {
        // Reloading fetches the new balance and product list after a purchase.
        loadProducts();
        purchaseInProgress = false;
    }

    /**
     * Nothing is loaded for a logged-out user, so the list keeps whatever it already holds.
     */
    private void loadProducts() {
        if (isLoggedIn()) {
            // Clears the model before ProductsParser fills it, so products from an earlier
            // download are not kept.
            productGroupsModel.reset();
            // Large screens use DocumentController and small screens use FlirtController. Each
            // keeps its own transaction field, and both report back to onDocumentReady or
            // onDocumentError on this activity.
            if (isLargeScreen(this)) {
                productTransaction = DocumentController.getInstance().parseDocument(this, this,
                        "payment/products?combined=1", new ProductsParser(productGroupsModel));
            } else {
                transaction = FlirtController.getInstance().loadDocument(this, this,
                        "payment/products?combined=1", new ProductsParser(productGroupsModel));
            }
            showProgress(getString(R.string.downloading), false);
        }
    }

    @Override
    public void onDocumentReady(String path) {
        Log.d(TAG, "handleDocumentParsed()");
        hideProgressDialog();
        // The list is swapped before the posted UI work runs, so downloadPrices asks for prices of
        // the new products.
        iapProducts = productGroupsModel.getIapActiveList();
        runOnUiThread(new Runnable() {
            public void run() {
                setPointsText();
                downloadPrices();
            }
        });
        notifyAdapterChanged();
    }

    @Override
    public void onDocumentError(String path, Exception exception) {
        hideProgressDialog();
        // No error is reported once the activity is finishing.
        if (!isFinishing()) {
            BaseActivity.reportError(this, exception);
        }
    }

    private void performGooglePurchase(ProductIAPModel product) {
        Log.i(TAG, "performGooglePurchase: " + product.getProductID());
        // Cleared again by onBillingError or resetAfterPurchase.
        purchaseInProgress = true;
        String productID = product.getProductID();
        // Opens the Google Play purchase screen; its result comes back through onActivityResult.
        mSubscriptionHelper.purchase(this, productID);
    }

    /**
     * Draws one row per active product. It is handed the list that existed at construction, but
     * getCount and getView read the activity's current iapProducts field.
     */
    class ProductAdapter extends ArrayAdapter<ProductIAPModel> {
        ProductAdapter() {
            super(BuyPointsActivity.this, R.layout.buy_points_row, iapProducts);
        }

        @Override
        public boolean areAllItemsEnabled() {
            // Tells the ListView that not all rows are enabled.
            return false;
        }

        @Override
        public View getView(final int position, View row, ViewGroup parent) {
            // A recycled row is reused as it is. When no product exists for the position, it is
            // returned unchanged.
            View view = row;
            if (view == null) {
                view = getLayoutInflater().inflate(R.layout.buy_points_row, parent, false);
            }
            ProductIAPModel product = null;
            if (iapProducts != null && position < iapProducts.size()) {
                product = iapProducts.get(position);
            }
            if (product != null) {
                String pointsString = "";
                String priceString = "";
                pointsString = "" + product.getQuantity();
                if (product.hasPrice()) {
                    priceString = product.getPrice();
                }
                LinearLayout supportLayout = (LinearLayout) view.findViewById(R.id.buy_points_layout);
                supportLayout.setVisibility(View.VISIBLE);
                // The row's own click handler passes the adapter position directly; unlike the
                // list's item click, there is no header offset to remove.
                supportLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onProductSelected(position);
                    }
                });
                TextView pointsTextView = (TextView) view.findViewById(R.id.points_text);
                UiUtils.setTextViewFont(BuyPointsActivity.this, pointsTextView, 0);
                pointsTextView.setText(pointsString);
                TextView priceTextView = (TextView) view.findViewById(R.id.price_text);
                UiUtils.setTextViewFont(BuyPointsActivity.this, priceTextView, 0);
                String priceBoldString = "";
                TextView forTextView = (TextView) view.findViewById(R.id.for_text);
                UiUtils.setTextViewFont(BuyPointsActivity.this, forTextView, 0);
                // The price is shown in bold with the "for" label only when a store price is
                // known; otherwise the price text is empty and the label is hidden.
                if (priceString.length() > 0) {
                    priceBoldString = "<b>" + priceString + "</b>";
                    forTextView.setVisibility(View.VISIBLE);
                } else {
                    forTextView.setVisibility(View.GONE);
                }
                priceTextView.setText(Html.fromHtml(priceBoldString));
                View saveLayout = (View) view.findViewById(R.id.save_layout);
                TextView freePointsTextView = (TextView) view.findViewById(R.id.free_points_text);
                UiUtils.setTextViewFont(BuyPointsActivity.this, freePointsTextView, 0);
                ImageView coinImage = (ImageView) view.findViewById(R.id.buy_points_row_coin);
                int coinImageRes = R.drawable.points_bundle_1;
                Integer points = product.getQuantity();
                // Picks the coin picture by size; a null quantity keeps bundle 1. For example,
                // 2000 points fails the 7000 and 3500 checks and meets 1750, so it gets bundle 2;
                // exactly 7000 gets bundle 4.
                if (points != null) {
                    if (points >= 7000) {
                        coinImageRes = R.drawable.points_bundle_4;
                    } else if (points >= 3500) {
                        coinImageRes = R.drawable.points_bundle_3;
                    } else if (points >= 1750) {
                        coinImageRes = R.drawable.points_bundle_2;
                    } else {
                        coinImageRes = R.drawable.points_bundle_1;
                    }
                }
                coinImage.setImageResource(coinImageRes);
                // The savings area is hidden on every row.
                saveLayout.setVisibility(View.GONE);
            }
            return view;
        }

        @Override
        public int getCount() {
            // A null list gives zero rows rather than an exception.
            int count = 0;
            if (iapProducts != null) {
                count += iapProducts.size();
            }
            return count;
        }
    }
}
