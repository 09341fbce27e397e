/*
 * Hosts FragmentBuyPoints under a toolbar and owns the Google Play BillingProcessor for it. The
 * processor is created before the fragment, so the fragment receives it through setCallback. The
 * fragment's BillingListener is captured before the transaction commits. Every billing callback
 * and activity result arriving here is forwarded, with activity results going to the processor
 * first.
 */
package com.sellalin.playboytvchat.points;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;

import com.sellalin.playboytvchat.base.BaseFragmentActivity;
import com.sellalin.playboytvchat.billing.BillingListener;
import com.sellalin.playboytvchat.controller.FlirtController;
import com.sellalin.playboytvchat.iap.MarketKeyProvider;
import com.sellalin.xpandedlibrary.R;
import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;

public class BuyPointsFragmentActivity extends BaseFragmentActivity implements BillingProcessor.IBillingHandler {
    private static final String TAG = "PointsFragmentActivity";
    /**
     * Created with this activity as its handler, so its callbacks reach the forwarding methods
     * below.
     */
    private BillingProcessor iabHelper;
    /**
     * Receives the forwarded billing callbacks; while it is null, those callbacks are dropped.
     */
    private BillingListener billingListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e(TAG, "NavigationDrawerActivity");
        FlirtController.getInstance().setActivity(this);
        // Returns after registering with FlirtController but before any layout or billing setup.
        if (relaunchIfProcessDead()) {
            return;
        }
        setContentView(R.layout.buy_points_fragment_activity);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.points_uc));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Must run before setCallback, or the fragment would receive a null processor.
        initIabHelper();
        FragmentBuyPoints fragmentBuyPoints = new FragmentBuyPoints();
        fragmentBuyPoints.setCallback(iabHelper);
        billingListener = fragmentBuyPoints.getBillingListener();
        getSupportFragmentManager().beginTransaction().replace(R.id.frame_layout, fragmentBuyPoints).commit();
    }

    private void initIabHelper() {
        iabHelper = new BillingProcessor(this, MarketKeyProvider.getMarketDevelopmentKey(this), this);
    }

    @Override
    public boolean onSupportNavigateUp() {
        Log.e(TAG, "onSupportNavigateUp");
        finish();
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.e(TAG, "onActivityResult: " + requestCode);
        // Activity results the billing processor does not recognise fall through to the
        // superclass.
        if (!iabHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBillingInitialized() {
        if (billingListener != null) {
            billingListener.onBillingInitialized();
        }
    }

    @Override
    public void onProductPurchased(String productID, TransactionDetails details) {
        if (billingListener != null) {
            billingListener.onProductPurchased(productID, details);
        }
    }

    @Override
    public void onBillingError(int errorCode, Throwable error) {
        if (billingListener != null) {
            billingListener.onBillingError(errorCode, error);
        }
    }

    @Override
    public void onPurchaseHistoryRestored() {
        if (billingListener != null) {
            billingListener.onPurchaseHistoryRestored();
        }

    }
}
