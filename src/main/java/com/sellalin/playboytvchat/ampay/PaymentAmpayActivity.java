/*
 * Hosts a web payment flow in a WebView and reports an outcome code back to the caller through the
 * activity result. onCreate reads the start URL and flags from the intent, sets up the WebView
 * with a PaymentWebViewClient and loads the page. The client arms a 30-second watchdog on the
 * shared handler for each page start, and counts failures in errorCount, which the timeout path
 * and the load-error path share. purchaseResult becomes 200 once a non-payment URL starts loading,
 * or a WebView error code on failure, and onRegistered returns it when the close button or back
 * key ends the screen.
 */
package com.sellalin.playboytvchat.ampay;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;

import com.sellalin.playboytvchat.base.BaseActivity;
import com.sellalin.playboytvchat.utils.AnalyticsTracker;
import com.sellalin.xpandedlibrary.R;

public class PaymentAmpayActivity extends BaseActivity{
	
	private WebView webView = null;
	private String url = null;
	private boolean buyingPoints;
	private String analyticsLabel;
	/**
	 * Value handed back in the PURCHASE_RESULT extra: 0 unless changed, 200 after a URL outside
	 * the payment pages starts, or the error code of the last failed load.
	 */
	private int purchaseResult = 0;
	/**
	 * Counts timeouts and load errors together and is never reset, so the fourth failure in total
	 * opens dialog 18 instead of retrying.
	 */
	private int errorCount = 0;
    /**
     * True from onPageStarted until onPageFinished; the timeout runnable acts only while it is
     * still true.
     */
    private boolean loadingPending = false;
    /**
     * Created while the activity is constructed on the main thread, so posted retries and timeouts
     * run on the main looper; onDestroy clears everything queued on it.
     */
    private Handler handler = new Handler();
    private ImageView hideoutView;
    
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("PaymentAmpayActivity", "onCreate");

		Bundle extras = getIntent().getExtras();
        if (extras != null){
        	url = extras.getString("URL");
        	buyingPoints = extras.getBoolean("BOOLEAN", false);
        	analyticsLabel = extras.getString("EXTRA_ANALYTICS_LABEL");
        }
        
        if (getString(R.string.platform).equalsIgnoreCase("dev.")) {
            // the dev platform is loaded over plain http
        	if(url.startsWith("https")){
        		// replaceFirst changes only the first occurrence, so an "https" later in the URL,
        		// such as in a query string, is kept.
        		url = url.replaceFirst("https", "http");
        	}
        	
        	Log.d("PaymentAmpayActivity", url);
        }
        
		prepareWindow();

		// Window features must be requested before setContentView adds content, which is why this
		// call comes first.
		getWindow().requestFeature(Window.FEATURE_PROGRESS);
		setContentView(R.layout.webview);
		
		Log.d("PaymentAmpayActivity", "onCreate");
		
		hideoutView = (ImageView)findViewById(R.id.webview_hideout);
		
		webView = (WebView)findViewById(R.id.webview);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setDomStorageEnabled(true);
		webView.getSettings().setSupportZoom(true);
		webView.setWebViewClient(new PaymentWebViewClient());

		final Activity activity = this;
		webView.setWebChromeClient(new WebChromeClient() {
			public void onProgressChanged(WebView view, int progress) {
				activity.setTitle(getString(R.string.downloading));
				// WebView reports 0 to 100 while the activity progress bar spans 0 to 10000, so 50
				// percent becomes 5000.
				activity.setProgress(progress * 100);
				if(progress == 100) {
					activity.setTitle(R.string.app_name);
				}
			}
		});

		Button closeButton = (Button)findViewById(R.id.close_button);
		closeButton.setOnClickListener(new Button.OnClickListener(){
			public void onClick(View v){
				// Closing returns the current purchaseResult as RESULT_OK whether or not payment
				// has completed.
				webView.stopLoading();
				onRegistered();
			}
			
		});
		
		webView.loadUrl(url);
		
		AnalyticsTracker.getInstance(getApplication(), this).trackView("ampay_payment");
	}

	@Override
	public void onPause(){
		super.onPause();
		// Only the load is stopped here; any queued watchdog or retry stays on the handler until
		// onDestroy.
		webView.stopLoading();
	}

	@Override
	protected void onDestroy(){
		// Drops any pending timeout or retry runnable so none of them reloads the WebView after
		// destruction.
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
	
	/**
	 * Always reports RESULT_OK, so the caller must read PURCHASE_RESULT (0, 200 or a WebView error
	 * code) to learn the outcome.
	 */
	private void onRegistered(){
		Bundle bundle = new Bundle();
		bundle.putInt("PURCHASE_RESULT", purchaseResult);
		Intent intent = new Intent();
		intent.putExtras(bundle);
		setResult(RESULT_OK, intent);
		finish();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;

		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				onRegistered();
				result = true;
				break;
			}
		}

		// A back key-down is consumed and ends the screen like the close button; every other key
		// goes to the default handling.
		return result == true ? result : super.onKeyDown(keyCode, event);
	}

	// 18 is the id of the error dialog shown after repeated load failures
	@Override
	protected void onPositiveAction(int id) {
		// Both buttons finish without calling setResult, so the caller receives RESULT_CANCELED
		// with no PURCHASE_RESULT extra.
		if(id == 18)
			finish();
	}

	@Override
	protected void onNegativeAction(int id) {
		if(id == 18)
			finish();
	}
	
	class PaymentWebViewClient extends WebViewClient {
		
		/**
		 * Matches the three markers anywhere in the URL, query string included.
		 */
		public boolean isPaymentPage(String url){
			return (url.contains("initialize")||( url.contains("process_payment") || url.contains("payment_form")));
		}
		
		/**
		 * Used by the watchdog: a timeout on a URL containing "process_payment" is ignored rather
		 * than reloaded.
		 */
		public boolean isProcessingPayment(String url){
			if(url.contains("process_payment")) {
				return true;
			}
			
			return false;
		}
		
        @Override
        public void onPageStarted(WebView view, final String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            Log.d("PaymentAmpayActivity", "page started loading" +"\n"+url);
            
            // Reaching any URL outside the payment pages counts as success: purchaseResult becomes
            // 200, the close button is relabelled and shown, and a success event is tracked.
            if(isPaymentPage(url)){
            	Log.d("PaymentAmpayActivity", "on payment page");
            }else{
            	Log.d("PaymentAmpayActivity", "not on payment page");
            	purchaseResult = 200;
                runOnUiThread(new Runnable() {
                    public void run() {
                    	Button closeButton = (Button)findViewById(R.id.close_button);
            			closeButton.setText(R.string.close);
            			closeButton.setVisibility(View.VISIBLE);
                    	
                        // Labelled points purchases log under "Buy Points" and other labelled
                        // purchases under "Upgrade"; without a label nothing is tracked.
                        if(buyingPoints && analyticsLabel != null){
                        	AnalyticsTracker.getInstance(getApplication(), PaymentAmpayActivity.this).trackEvent("Buy Points", "ampay_topup_successful", "" + analyticsLabel, 0);
                        }else if(analyticsLabel != null){
                        	AnalyticsTracker.getInstance(getApplication(), PaymentAmpayActivity.this).trackEvent("Upgrade", "ampay_upgrade_successful", "" + analyticsLabel, 0);
                        }
                    }
                });
            }
            
			// Every page start shows the loading dialog; cancelling it, for example with back,
			// stops loading and finishes with no result set.
			showLoadingDialog(cancelListener);
			loadingPending = true;
			// Watchdog for this page: if it has not finished after 30 seconds, a payment-page URL
			// other than process_payment is reloaded, drawing on the same failure budget as
			// onReceivedError.
			Runnable r = new Runnable() {
                public void run() {
                    if(loadingPending) {
                    	Log.i("PaymentAmpayActivity", "TIMEOUT" + "\n"+url);
    					if(!isPaymentPage(url)) {
    						return;
    					}
    					if(isProcessingPayment(url)) {
    						return;
    					}
    					
                        // Example: errorCount 0, 1 and 2 become 1, 2 and 3 and each reloads; the
                        // next failure makes it 4 and shows the error dialog.
                        errorCount++;
                        if(errorCount <= 3) {
                            webView.loadUrl(url);
                        } else {
                            showDialog(18, getString(R.string.error), getString(R.string.ampay_error_message), getString(R.string.close), null);
                            Log.e("PaymentAmpayActivity", "onPageStarted - showDialog");
                            webView.stopLoading();
                            hideoutView.setVisibility(View.VISIBLE);
                        }
                    }
                }
            };
            // Only one pending runnable is kept: a new page start cancels the previous watchdog
            // and also any queued 500 ms retry from onReceivedError.
            handler.removeCallbacksAndMessages(null);
            handler.postDelayed(r, 1000 * 30);
        }
        
        @Override 
        public void onPageFinished (WebView view, String url){
            super.onPageFinished(view, url);
            Log.d("PaymentAmpayActivity", "page finished loading" +"\n"+url);
            // Finishing any page, including an error page, clears the shared flag so the pending
            // watchdog does nothing.
            hideProgressDialog();
            loadingPending = false;
        }
        
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, final String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			Log.e("PaymentAmpayActivity", "error loading url" +"\n"+failingUrl+"\nerrorCode: "+errorCode+"\ndescription: "+description);
            
			purchaseResult = errorCode;
			hideProgressDialog();
			
        	AnalyticsTracker.getInstance(getApplication(), PaymentAmpayActivity.this).trackEvent("Ampay Payment", "ampay_payment_error" , "", 0);

	        purchaseResult = errorCode;
            errorCount++;
            // The first three failures retry the failing URL after 500 ms; the fourth shows dialog
            // 18, stops loading and reveals the hideout overlay.
            if(errorCount <= 3) {
                Runnable r = new Runnable() {
                    public void run() {
                        webView.loadUrl(failingUrl);
        				Log.e("PaymentAmpayActivity", "load failling url: "+failingUrl);
                    }
                };
                handler.postDelayed(r, 500);
            } else {
                showDialog(18, getString(R.string.error), getString(R.string.ampay_error_message), getString(R.string.close), null);
                Log.e("PaymentAmpayActivity", "onReceivedError - showDialog");
                webView.stopLoading();
                hideoutView.setVisibility(View.VISIBLE);
            }
		}
		
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
        	Log.d("PaymentAmpayActivity", "shouldOverrideUrlLoading");
            // Every link is loaded inside this WebView; returning true tells WebView the
            // navigation has been handled here.
            view.loadUrl(url);
            return true;
        }
	}
    private DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
		public void onCancel(DialogInterface dialog) {
            webView.stopLoading();
			finish();
		}
		
	};
}
