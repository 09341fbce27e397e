/*
 * Sells premium memberships through Google Play billing or a card payment page, and reports each
 * step to analytics. onCreate creates the BillingProcessor and the list header and footer. A
 * logged-in user then requests the combined product list; otherwise a login button appears, and a
 * login result calls onRegistered later. onDocumentReady builds the adapter and then looks up Play
 * prices on a background task to update the model. A tapped group either starts a Play purchase or
 * opens the card payment page as request 21. A completed Play purchase is base64-encoded with its
 * signature and POSTed for verification; on success the purchase is consumed and the activity
 * finishes with RESULT_OK after a 500 ms delay.
 */
package com.sellalin.playboytvchat.user_managment.premium;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.sellalin.common.codec.Base64;
import com.sellalin.playboytvchat.ampay.PaymentAmpayActivity;
import com.sellalin.playboytvchat.base.BaseActivity;
import com.sellalin.playboytvchat.controller.DocumentController;
import com.sellalin.playboytvchat.controller.FlirtController;
import com.sellalin.playboytvchat.controller.MembershipProductsParser;
import com.sellalin.playboytvchat.controller.TransactionsParser;
import com.sellalin.playboytvchat.iap.MarketKeyProvider;
import com.sellalin.playboytvchat.login.LoginActivity;
import com.sellalin.playboytvchat.model.ApplicationModel;
import com.sellalin.playboytvchat.model.MediaCache;
import com.sellalin.playboytvchat.model.MembershipGoogleProduct;
import com.sellalin.playboytvchat.model.MembershipProductGroupModel;
import com.sellalin.playboytvchat.model.MembershipProductsModel;
import com.sellalin.playboytvchat.model.SettingsHolder;
import com.sellalin.playboytvchat.model.SettingsModel;
import com.sellalin.playboytvchat.network.XmlHttpTransaction;
import com.sellalin.playboytvchat.network.ResponseTransaction;
import com.sellalin.playboytvchat.ui.MembershipUpgradeAdapter;
import com.sellalin.playboytvchat.utils.AnalyticsTracker;
import com.sellalin.playboytvchat.utils.UiUtils;
import com.sellalin.xpandedlibrary.R;
import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.SkuDetails;
import com.anjlab.android.iab.v3.TransactionDetails;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("deprecation")
public class PremiumUpgradeActivity extends BaseActivity implements BillingProcessor.IBillingHandler
{
	/**
	 * Created in onCreate and released in onDestroy. onActivityResult also hands it every activity
	 * result so it can pick up purchase results.
	 */
	private BillingProcessor billingProcessor;	
	private MembershipProductsModel membershipProductsModel;
	private MembershipUpgradeAdapter productGroupAdapter;
	private ListView productListView;
	/**
	 * Written by the background thread in downloadPrices and read in onPostExecute. The null check
	 * there covers a lookup that returned nothing.
	 */
	private List<SkuDetails> skuDetailsList;
	/**
	 * Holds the latest dialog opened by showProgressDialog. Only a successful receipt verification
	 * dismisses it.
	 */
	private ProgressDialog progressDialog4 = null; 
	private String selectedProductTitle = null;
	
	private boolean billingInitialized = false;
	/**
	 * Set by the consume task's background thread and only logged in its onPostExecute.
	 */
	boolean purchaseConsumed = false;
	/**
	 * When true, the header takes ListView position 0, so the item click listener subtracts one
	 * before indexing the product groups.
	 */
	boolean hasListHeader = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);
        // When relaunchIfDead reports a relaunch, setup stops here and nothing below is created.
        if(relaunchIfDead()) return;
        prepareWindow();
  		setContentView(R.layout.premium_upgrade_layout);
        setActionButtons(-1, -1, -1);
        setHeaderTitle(getString(R.string.premium_membership).toUpperCase());
        
  		hideView(R.id.header_ic_drawer, false);
		UiUtils.setTextViewFont(this, (TextView)findViewById(R.id.header_title), Typeface.BOLD);
		productListView = (ListView)findViewById(R.id.listview);
		
		// Passing this activity as the handler routes the onBillingInitialized, onProductPurchased
		// and onBillingError callbacks back here.
		billingProcessor = new BillingProcessor( this, MarketKeyProvider.getMarketDevelopmentKey(this), this );
		billingProcessor.initialize();
		
		this.membershipProductsModel = ApplicationModel.getInstance().getMembershipProductsModel();
		
		LayoutInflater lInflater = getLayoutInflater();

		// Inflated against the ListView but not attached, so addHeaderView can take it. It is
		// added here, before setupProductList sets the adapter.
		ViewGroup headerLayout = (ViewGroup)lInflater.inflate(R.layout.premium_upgrade_header, productListView, false);
		if (headerLayout != null)
		{
			hasListHeader = true;
			UiUtils.setTextViewFont(this, (TextView)headerLayout.findViewById(R.id.premium_upgrade_header_title), Typeface.BOLD);
			productListView.addHeaderView(headerLayout);
		}
		
		ViewGroup footerLayout = (ViewGroup)lInflater.inflate(R.layout.premium_upgrade_footer, productListView, false);
		if (footerLayout != null)
		{
			UiUtils.setTextViewFont(this, (TextView)footerLayout.findViewById(R.id.premium_upgrade_footer_title), Typeface.BOLD);
			productListView.addFooterView(footerLayout);
		}
		
		initBilling();
		
	    // Logged-in users load products right away. Others see the login button, and a RESULT_OK
	    // for request 4 calls onRegistered later from onActivityResult.
	    if (isLoggedIn())     
        {     
        	onRegistered();    
        }
        else
        {
        	setLoginButtonVisible(true);
        }
        
        AnalyticsTracker.getInstance(getApplication(), this).trackView("upgrade");
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		return true;
	}

	@Override
	public void onBillingInitialized()
	{
		Log.e("PremiumUpgradeView", "onBillingInitialized");
		
		billingInitialized = true;
		
		// Once billing is ready, asks the library to reload owned purchases. The only matching
		// callback here, onPurchaseHistoryRestored, just logs.
		billingProcessor.loadOwnedPurchasesFromGoogle();
	}

	@Override
	public void onProductPurchased(String productId, TransactionDetails purchaseData)
	{
		Log.e("PremiumUpgradeView", "onProductPurchased: " + productId);

		// Verification starts first, but both analytics events below are sent at once, before the
		// server has answered.
		notifyServerOfPurchase4(productId, purchaseData);
    	// send analytics
		AnalyticsTracker.getInstance(getApplication(), this).trackEvent("Upgrade" ,"upgrade_receipt_sent", "google_play", 0);

		if (productId != null && productId.length() > 0)
		{
			AnalyticsTracker.getInstance(getApplication(), this).trackEvent("Upgrade" ,"upgrade_successful", productId, 0);
		}
	}

	@Override
	public void onBillingError(int errorCode, Throwable error)
	{
		Log.e("PremiumUpgradeView", "onBillingError: " + errorCode);
		
		// Only codes 1, 3, 6, 101 and 110 produce an analytics event, each with its own label
		// below. Any other code is only logged.
		if (errorCode == 1)
		{
			AnalyticsTracker.getInstance(getApplication(), this).trackEvent("Upgrade" ,"upgrade_cancelled", "google_play", 0);
		}
		else if (errorCode == 3)
		{
			AnalyticsTracker.getInstance(getApplication(), this).trackEvent("Upgrade" ,"upgrade_failed", "billing_unavailable", 0);
		}
		else if (errorCode == 6)
		{
			AnalyticsTracker.getInstance(getApplication(), this).trackEvent("Upgrade" ,"upgrade_failed", "error", 0);
		}
		else if (errorCode == 101)
		{
			AnalyticsTracker.getInstance(getApplication(), this).trackEvent("Upgrade" ,"upgrade_failed", "failed_to_initialize", 0);
		}
		else if (errorCode == 110)
		{
			AnalyticsTracker.getInstance(getApplication(), this).trackEvent("Upgrade" ,"upgrade_failed", "other_error", 0);
		}
	}

	@Override
	public void onPurchaseHistoryRestored() 
	{
		Log.i("PremiumUpgradeView", "onPurchaseHistoryRestored");
	}	
    
    private void onRegistered() 
    {
		showProgress(getString(R.string.downloading), true);
		// Both branches request the combined product list and report through onDocumentReady
		// or onDocumentError, which hide this progress.
		if (BaseActivity.isLargeScreen(this) == false)
		{
			FlirtController.getInstance().loadDocument(this, this, "payment_membership/products?combined", new MembershipProductsParser());
		}
		else
		{
			String url = "payment_membership/products";
			url += "?combined=1";
			DocumentController.getInstance().parseDocument(this,this, url,new MembershipProductsParser());
		}
	}
    
	@Override
	public void onStart()
	{
		super.onStart();
		Log.d("PremiumUpgradeView", "onStart()");

	}

    @Override
	protected void onStop() 
    {
    	super.onStop();
    	Log.d("PremiumUpgradeView", "onStop()");
	}
 
    @Override
    protected void onDestroy() 
    {
        super.onDestroy();
        if ( billingProcessor != null ) 
        {
        	billingProcessor.release();      
        }
    }
    
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
        // The billing library sees every result first, and the base class gets only the results it
        // does not claim. The request-code checks below run in either case.
        if (!billingProcessor.handleActivityResult(requestCode, resultCode, data)) 
        {
            super.onActivityResult(requestCode, resultCode, data);
        } 
        
        // 4: login request, 21: upgrade request
        if (requestCode == 4)
        {
	        if (resultCode == RESULT_OK)     
	        {
	        	setLoginButtonVisible(false);
	        	onRegistered();
	        }
        }
        else if (requestCode == 21)
        {
        	if (data != null)
        	{
        		// A missing extra reads as 0, so only an explicit 200 from the payment page closes
        		// this screen. Any other value leaves it open.
        		int result = data.getIntExtra("PURCHASE_RESULT", 0);
        		if (result == 200)
        		{
		        	Log.d("PremiumUpgradeView", "Payment finished");
		        	// RESULT_OK tells the launching activity that the upgrade completed.
		        	setResult(RESULT_OK);
				   	finish();
				 }
        	}
        }
    }

	private void downloadPrices() 
	{
		Log.i("PremiumUpgradeView", "Download prices");
		
		// Prices can only be applied once an adapter exists. With no product groups,
		// setupProductList never creates one, so this returns early.
		if(productGroupAdapter == null) return;
		
		final ArrayList<String> productIds = new ArrayList<String>();

		List<MembershipProductGroupModel> productGroups = productGroupAdapter.getProductGroups();
		
		List<MembershipGoogleProduct> googleProductsList = new ArrayList<MembershipGoogleProduct>();
		// Only groups with a Play product are put into the price lookup; card-only groups are left
		// out.
		for (MembershipProductGroupModel productGroup : productGroups) 
		{
			if (productGroup.hasGoogleProduct()) 
			{
				googleProductsList.add(productGroup.getGoogleProduct());
			}
		}

		for (MembershipGoogleProduct productGroup : googleProductsList) 
		{
			productIds.add(productGroup.getProductId());
			Log.i("PremiumUpgradeView", productGroup.getProductId() + " added");
		}
		
		new AsyncTask<Void, Void, Void>() 
		{
			protected Void doInBackground(Void... unused) 
			{
				// The listing lookup runs on the background thread, and the field carries its
				// result to onPostExecute on the UI thread.
				skuDetailsList = billingProcessor.getPurchaseListingDetails(productIds);
				return null;
			}

			protected void onPostExecute(Void unused) 
			{
				Log.i("PremiumUpgradeView", "Prices downloaded ");
				if (productGroupAdapter != null && skuDetailsList != null)
				{
					for (SkuDetails info : skuDetailsList) 
					{
						Log.i("PremiumUpgradeView", "SKU: " + info.productId + " for: " + info.priceText);
						// Each store price text is written into the model under its product id,
						// for example a SKU priced '4,99 €' replaces that product's price. The
						// adapter then gets the model's group list again and is redrawn.
						membershipProductsModel.updateIAPProductPrice(info.productId, info.priceText);
					}
					
					List<MembershipProductGroupModel> productGroupsList = membershipProductsModel.getProductGroups();
					productGroupAdapter.setProductGroups(productGroupsList);
					productGroupAdapter.notifyDataSetChanged();
				}
			}
		}.execute();
	}

	private void setLoginButtonVisible(boolean visible) 
	{
		Button loginButton = (Button)findViewById(R.id.premium_feature_login_btn);
		
		if (visible) 
		{
			String title = getString(R.string.login) + " / " + getString(R.string.join); 
			loginButton.setText(title);
			loginButton.setVisibility(View.VISIBLE);
			
			// A fresh listener is set each time the button is shown. The login screen's result
			// comes back as request code 4.
			loginButton.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					openActivityForResult(LoginActivity.class, 4, null);
				}
			});
		}
		else
		{
			loginButton.setVisibility(View.GONE);
		}
	}

	public void onProductGroupClicked(int position, long id) 
	{
		Log.d("PremiumUpgradeView", "position " + position);

		// Skips positions past the group list, such as the footer. With 3 groups the footer
		// arrives as position 4, becomes 3 after the header shift, fails 3 > 3, and is ignored.
		if (productGroupAdapter.getProductGroups().size() > position)
		{
			MembershipProductGroupModel group = productGroupAdapter.getProductGroups().get(position);
			// When a group has both kinds of product, the Play product wins.
			if (group.hasGoogleProduct())
			{
				Log.d("PremiumUpgradeView", "IAP supported");
				purchaseProduct(group.getGoogleProduct());
				// The label is built from the group's quantity, so a quantity of 6 is sent as
				// '6_mths_oneoff'.
				AnalyticsTracker.getInstance(getApplication(), this).trackEvent("Upgrade" ,"select_upgrade_package", String.valueOf(group.getQuantity()) + "_mths_oneoff", 0);
			} 
			else if (group.hasAmpayProduct())
			{
				// A card-only package: the web payment page, whose PURCHASE_RESULT comes back as request 21.
				Bundle extras = new Bundle();
				extras.putString("URL", FlirtController.getInstance().getBaseUrl() + "payment_membership/payment_form?product_id=" + group.getAmpayProduct().getProductId());
				extras.putString("EXTRA_ANALYTICS_LABEL", group.getQuantity() + "_mths_oneoff");
				openActivityForResult(PaymentAmpayActivity.class, 21, extras);
			}
			else
			{
				// Groups with neither product cannot be bought here.
				showToast(getString(R.string.error), Toast.LENGTH_LONG);
			}
		}
	}

	private void setupProductList() 
	{
		// With no product groups, no adapter or click listener is set, and the list stays empty.
		if(membershipProductsModel.hasProductGroups())
		{	
			membershipProductsModel.sortProducts();
			List<MembershipProductGroupModel> productGroupList = membershipProductsModel.getProductGroups();
			
			Log.d("PremiumUpgradeView", productGroupList.size() + " product groups");

			productGroupAdapter = new MembershipUpgradeAdapter(this, productGroupList);
			productListView.setAdapter(productGroupAdapter);

			productListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				public void onItemClick(AdapterView<?> adapterView, View v, int position, long id)
				{
					// Position 0 is the header row and is ignored. A tap at position 2 becomes
					// group index 1.
					if (hasListHeader)
					{
						if (position == 0)
						{
							return;
						}
						position--;
					}
					onProductGroupClicked(position, id);
				}
			});
		}
	}    

	private void purchaseProduct(MembershipGoogleProduct product) 
	{
		selectedProductTitle = product.getTitle();
		// The product id is trimmed before the purchase starts. The outcome comes back through
		// onProductPurchased or onBillingError.
		billingProcessor.purchase(this, product.getProductId().trim());
		
		AnalyticsTracker.getInstance(getApplication(), this).trackEvent("Upgrade" ,"upgrade_attempt", "google_play", 0);
	}

	@Override
  	public void onDocumentReady(String url) 
  	{
  		Log.d("PremiumUpgradeView", "handleDocumentParsed()");
  		
  		// List setup is posted to the UI thread because it touches views. setupProductList must
  		// run before downloadPrices, which needs the adapter it creates.
  		hideProgressDialog();
  		runOnUiThread(new Runnable()
	 	{
	 		public void run()
	 		{
	 			setupProductList();
	 			downloadPrices();
	 		}
	 	});
	 }
	
	@Override
	public void onDocumentError(String url, Exception e) 
	{
		Log.d("PremiumUpgradeView", "handleDocumentParseError()", e);
		
		hideProgressDialog();
		// On a load error no adapter is created, so the list stays empty and prices are never
		// requested.
		showErrorDialog(e);
	}
    
	private void showProgressDialog(String message) 
	{
		// Opens an indeterminate, cancelable dialog and keeps a reference so dismissProgress can
		// close it.
		progressDialog4 = ProgressDialog.show(this, null, message, true, true);
	}
	
	private void dismissProgress() 
    {
		if (progressDialog4 != null) 
		{
			progressDialog4.dismiss();
		}
	}
   
	private void consumePurchase(final String productId) 
	{
		new AsyncTask<Void, Void, Void>() 
		{
			protected Void doInBackground(Void... unused) 
			{
				Log.i("PremiumUpgradeView", "consumePurchase: " + productId);
				// Consuming the purchase lets the same product be bought again. The call runs on
				// the background thread.
				purchaseConsumed = billingProcessor.consumePurchase(productId);
				return null;
			}

			protected void onPostExecute(Void unused) 
			{
				Log.i("PremiumUpgradeView", "consumeProduct: " + purchaseConsumed);
			}
		}.execute();
	}
 
	/**
	 * Handles outcomes the same way as verifyReceipt, but sends through ResponseTransaction with
	 * setBaseUrl, and failures arrive in notifyError instead of handleException.
	 */
	private void verifyReceiptSecure(String url, final String productId, List<String[]> params)
	{
	     ResponseTransaction myRequest = new ResponseTransaction(this)
	     {
	    	@Override
	  		protected void notifySuccess(int result)
			{
	  			Log.i("PremiumUpgradeView","handleTransactionCompleted(): " + result);
	  			// A non-zero parse result counts as a verified receipt: the purchase is consumed,
	  			// the dialog closed and a success event sent. After 500 ms the toast appears, the
	  			// media controller refreshes if one exists, and the activity finishes with
	  			// RESULT_OK.
	  			if (result != 0)
	  			{
		         	runOnUiThread(new Runnable() 
		        	{
		                public void run() 
		                {
		                	consumePurchase(productId);
		                	dismissProgress();
		                	AnalyticsTracker.getInstance(getApplication(), PremiumUpgradeActivity.this).trackEvent("Upgrade" ,"upgrade_receipt_successful", "google_play", 0);
		                	
		                	// Created inside runOnUiThread, so the delayed runnable also runs on
		                	// the UI thread.
		                	Handler handler = new Handler();
		            		Runnable runnable = new Runnable()
		            		{
		            			public void run() 
		            			{
		            				showToast(getString(R.string.premium_upgrade_success_message), Toast.LENGTH_LONG);
		        					if( MediaCache.getInstance().getController() != null )
		        						MediaCache.getInstance().getController().refresh();
		        				   	setResult(RESULT_OK);
		        				   	finish();
		            			}
		            		};
		            		handler.postDelayed(runnable, 500); 
		                }
		            });
	  			}
	  			else
	  			{
		        	// A zero result only records a failed-receipt event, and the progress dialog
		        	// stays open.
		        	Log.e("PremiumUpgradeView","handleTransactionError(): Error parsing Transactions: ");
		        	runOnUiThread(new Runnable() 
		        	{
		                public void run() 
		                {
		                	AnalyticsTracker.getInstance(getApplication(), PremiumUpgradeActivity.this).trackEvent("Upgrade" ,"upgrade_receipt_failed", "google_play", 0);
		                }
		        	});
	  			}
			}

	    	@Override
	  		protected void notifyError(Exception e) 
	  		{
	        	// Transport or parse failures are logged and counted as a failed receipt, and the
	        	// progress dialog is left open.
	        	Log.e("PremiumUpgradeView","handleTransactionError(): Error parsing Transactions: ", e);
	        	runOnUiThread(new Runnable() 
	        	{
	                public void run() 
	                {
	                	AnalyticsTracker.getInstance(getApplication(), PremiumUpgradeActivity.this).trackEvent("Upgrade" ,"upgrade_receipt_failed", "google_play", 0);
	                }
	        	});
	  		}
	     };
	     myRequest.setBaseUrl(url);
	     myRequest.setFormParams(params);
	     myRequest.setResponseHandler(new TransactionsParser());
	     myRequest.setUsePost(true);
	     myRequest.start();
	}
	
	private void verifyReceipt(String url, final String productId, List<String[]> params)
	{
	     XmlHttpTransaction transaction = new XmlHttpTransaction(this)
	     {
	    	@Override
	  		protected void notifySuccess(int result)
			{
	  			Log.i("FlirtXmlHttpTransaction", "handleTransactionCompleted(): " + result);
	  			// A non-zero result leads to the same consume, dismiss and delayed finish sequence
	  			// as in verifyReceiptSecure.
	  			if (result != 0)
	  			{
		         	runOnUiThread(new Runnable() 
		        	{
		                public void run() 
		                {
		                	consumePurchase(productId);
		                	dismissProgress();
		                	AnalyticsTracker.getInstance(getApplication(), PremiumUpgradeActivity.this).trackEvent("Upgrade" ,"upgrade_receipt_successful", "google_play", 0);
		                	
		                	Handler handler = new Handler();
		            		Runnable runnable = new Runnable()
		            		{
		            			public void run() 
		            			{
		        					showToast(getString(R.string.premium_upgrade_success_message), Toast.LENGTH_LONG);
		        					if( MediaCache.getInstance().getController() != null )
		        						MediaCache.getInstance().getController().refresh();
		        				   	setResult(RESULT_OK);
		        				   	finish();
		            			}
		            		};
		            		handler.postDelayed(runnable, 500); 
		                }
		            });
	  			}
	  			else
	  			{
		        	Log.e("FlirtXmlHttpTransaction","handleTransactionError(): Error parsing Transactions: ");
		        	runOnUiThread(new Runnable() 
		        	{
		                public void run() 
		                {
		                	AnalyticsTracker.getInstance(getApplication(), PremiumUpgradeActivity.this).trackEvent("Upgrade" ,"upgrade_receipt_failed", "google_play", 0);
		                }
		        	});
	  			}
			}

	    	@Override
	  		protected boolean handleException(Exception e) 
	  		{
	        	Log.e("FlirtXmlHttpTransaction","handleTransactionError(): Error parsing Transactions: ", e);
	        	runOnUiThread(new Runnable() 
	        	{
	                public void run() 
	                {
	                	AnalyticsTracker.getInstance(getApplication(), PremiumUpgradeActivity.this).trackEvent("Upgrade" ,"upgrade_receipt_failed", "google_play", 0);
	                }
	        	});
	        	return false;
	  		}
	     };
	     
	     // The path is passed as a prefixed URL, where verifyReceiptSecure uses it as a base URL.
	     transaction.withPrefixedUrl(url);
	     transaction.setFormParams(params);
	     transaction.setXmlHandler(new TransactionsParser());
	     transaction.setUsePost(true);
	     transaction.start();
	}
   
	private void notifyServerOfPurchase4(String productId, TransactionDetails transactionDetails) 
	{
		Log.i("PremiumUpgradeView", "notifyServerOfPurchase(): " + productId);

		// The dialog opens before the null check. Only a successful verification closes it.
		showProgressDialog(getString(R.string.please_wait));
		
		if (transactionDetails != null)
		{
			final String purchaseData = transactionDetails.purchaseInfo.responseData;
			final String signature = transactionDetails.purchaseInfo.signature;		
			
			Log.i("PremiumUpgradeView", "notifyServerOfPurchase(): DATA:" + purchaseData + "/nSignature: " + signature);
			
			// The purchase data and its signature are each base64-encoded from their
			// default-charset bytes and sent as the 'receipt' and 'signature' form fields.
			String receipt = new String(Base64.encode(purchaseData.getBytes()));
	        String signatureBase64 = new String(Base64.encode(signature.getBytes()));
	        
	        List<String[]> params = new ArrayList<String[]>();
	        
	        params.add(new String[]{"receipt", receipt});
	        params.add(new String[]{"signature", signatureBase64});
	        
	        SettingsHolder sett = SettingsHolder.Companion.getInstance(this);
	        // Devices that SettingsHolder reports as tablets use verifyReceiptSecure, and others
	        // use verifyReceipt. Both POST the same parameters to the same verify path.
	        if (sett.isTablet()) 
	        {
	        	verifyReceiptSecure("payment_membership/verify?", productId, params);
	        }
	        else 
	        {
	        	verifyReceipt("payment_membership/verify?", productId, params);
	        }
		}
	}
	
	private void initBilling() 
	{
	}
	
}
