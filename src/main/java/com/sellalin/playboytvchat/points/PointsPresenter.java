/*
 * Loads the product list and points balance for a points-buying screen, then fills in store prices
 * for the in-app products. onAttach must run before onReady, because it creates the product model
 * that onReady resets and the parser fills. onReady asks one of two controllers for the combined
 * products document, and the controller answers through onDocumentReady or onDocumentError.
 * onDocumentReady shows the balance and the active in-app product list. downloadPrices then
 * fetches the store listing for those product ids in the background and shows the list again with
 * the prices filled in.
 */
package com.sellalin.playboytvchat.points;

import android.os.AsyncTask;
import android.util.Log;

import com.sellalin.playboytvchat.base.BaseActivity;
import com.sellalin.playboytvchat.base.BasePresenter;
import com.sellalin.playboytvchat.controller.AuthenticationException;
import com.sellalin.playboytvchat.controller.DocumentController;
import com.sellalin.playboytvchat.controller.ErrorParser;
import com.sellalin.playboytvchat.controller.FlirtController;
import com.sellalin.playboytvchat.controller.ProductsParser;
import com.sellalin.playboytvchat.login.LoginModel;
import com.sellalin.playboytvchat.model.ApplicationModel;
import com.sellalin.playboytvchat.model.ProductGroupsModel;
import com.sellalin.playboytvchat.model.ProductIAPModel;
import com.sellalin.playboytvchat.model.UserModel;
import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.SkuDetails;

import java.util.ArrayList;
import java.util.List;

public class PointsPresenter extends BasePresenter<BuyPointsContract.PointsView> implements BuyPointsContract.PointsLoadingView {

    private LoginModel loginModel = null;
    private ProductGroupsModel productGroupsModel = null;
    /**
     * Active in-app products last taken from productGroupsModel; downloadPrices builds its id list
     * from this, so prices only cover products loaded before it was called.
     */
    private List<ProductIAPModel> iapProducts = null;

    private ErrorParser priceRequest;

    /**
     * Written in doInBackground and read in onPostExecute; AsyncTask makes the background result
     * visible on the UI thread.
     */
    private List<SkuDetails> skuDetails;
    private static final String TAG = "PointsPresenter";

    public PointsPresenter(BuyPointsContract.PointsView view) {
        super(view);
    }

    @Override
    public void onReady() {
        if (isViewAttached()) {
            view.onCallEnded();

            // Nothing is requested without an attached view or a login, so neither document
            // callback follows.
            if (BaseActivity.isLoggedIn()) {
                // Clears the model so the parser fills it from scratch; this needs the instance
                // created in onAttach.
                productGroupsModel.reset();
                if (BaseActivity.isLargeScreen(view.getUiActivity())) {
                    // Only large screens keep an ErrorParser in priceRequest, so the authorisation
                    // check in onDocumentReady applies only to them.
                    priceRequest = new ErrorParser(new ProductsParser(productGroupsModel));
                    DocumentController.getInstance().parseDocument(view.getUiActivity(), PointsPresenter.this, "payment/products?combined=1", priceRequest);
                } else {
                    FlirtController.getInstance().loadDocument(view.getUiActivity(), PointsPresenter.this, "payment/products?combined=1", new ProductsParser(productGroupsModel));
                }

            }
        }
    }

    public void downloadPrices(BillingProcessor bp) {
        final BillingProcessor inAppBillingProcessor = bp;
        Log.i(TAG, "Download prices");
        final ArrayList<String> productIds = new ArrayList<>();
        // An empty product list still starts the task, with an empty id list.
        for (ProductIAPModel productIAPModel : iapProducts) {
            productIds.add(productIAPModel.getProductID());
            Log.i(TAG, productIAPModel.getProductID() + " added");
        }
        // fetch the SKU details in the background, then update the product prices
        AsyncTask<Void, Void, Void> downloadSkuDetails = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                skuDetails = inAppBillingProcessor.getPurchaseListingDetails(productIds);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                Log.i(TAG, "Prices downloaded ");
                // The task can finish after the view is gone, or with no details; in either case
                // the prices are dropped and nothing is shown.
                if(view != null){
                    if (skuDetails != null){
                        for(SkuDetails s : skuDetails){
                            Log.i(TAG, "SKU: "+s.productId+" for: " +s.priceText);
                            // Each returned SKU's price text goes into the matching product, and
                            // products with no returned SKU keep their earlier price.
                            productGroupsModel.updateIAPProductPrice(s.productId, s.priceText);
                        }
                        iapProducts = productGroupsModel.getIapActiveList();
                        view.showRefreshedProducts(iapProducts);
                    }
                }
            }
        };
        downloadSkuDetails.execute();

    }

    public void refresh() {
        onReady();
    }

    @Override
    public void onAttach() {
        // Each attach replaces the model and list, so earlier products and prices are discarded.
        iapProducts = new ArrayList<ProductIAPModel>();
        productGroupsModel = new ProductGroupsModel();
        this.loginModel = ApplicationModel.getInstance().getLoginModel();
    }

    @Override
    public void onDocumentError(String source, Exception ex) {
        if (!isViewAttached()) {
            return;
        }
        view.onDisconnected();
        // A null exception is not an AuthenticationException, so it goes to onError together with
        // the source.
        if (ex != null && ex instanceof AuthenticationException) {
            view.showAuthorisationError();
        } else {
            view.onError(ex, source);
        }
    }

    @Override
    public void onDocumentReady(String source) {
        if (!isViewAttached()) {
            return;
        }

        view.onDisconnected();
        // A document can parse yet still be flagged as needing authorisation; then neither the
        // balance nor the products are shown.
        if (priceRequest != null && priceRequest.isAuthorisationRequired()) {
            view.showAuthorisationError();
            return;
        }
        updateWalletBalance();
        iapProducts = productGroupsModel.getIapActiveList();
        view.showProducts(iapProducts);
    }

    public void updateWalletBalance() {

        // Checked in order: the balance from the products document, then the logged-in user's
        // stored wallet balance, then -1. For example, a document balance of 250 shows 250 and,
        // when logged in, is also saved on the user model.
        if (productGroupsModel.getBalance() != null) {
            int points = productGroupsModel.getBalance().intValue();

            view.showPoints(points);

            if (BaseActivity.isLoggedIn()) {
                ApplicationModel.getInstance().getLoginModel().getUserModel().setWalletBalance(points);
            }

        } else if (loginModel.isLoggedIn() && loginModel.getUserModel() != null) {
            UserModel userModel = loginModel.getUserModel();
            view.showPoints(userModel.getWalletBalance());
        } else {
            view.showPoints(-1);
        }

    }
}
