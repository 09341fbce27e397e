/*
 * Shows the logged-in user's VIP membership status with its expiry date. onCreate sets up the
 * window, fonts and header, then reads the user model from the shared ApplicationModel, but only
 * when isLoggedIn() is true. It then either fills in the expiry line through onRegistered or calls
 * restartApp() when no user model is available. The package name and cost rows are hidden, so only
 * the expiry text is left visible.
 */
package com.sellalin.playboytvchat.user_managment.premium;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.sellalin.playboytvchat.base.BaseActivity;
import com.sellalin.playboytvchat.model.ApplicationModel;
import com.sellalin.playboytvchat.model.UserModel;
import com.sellalin.playboytvchat.utils.DateUtils;
import com.sellalin.playboytvchat.utils.UiUtils;
import com.sellalin.xpandedlibrary.R;

import java.util.Date;

public class PremiumAccountActivity extends BaseActivity
{
	/**
	 * Stays null unless isLoggedIn() was true in onCreate, and a null value sends onCreate to
	 * restartApp() instead of onRegistered.
	 */
	private UserModel userModel;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);
        prepareWindow();
  		setContentView(R.layout.premium_account_layout);
  		
  		hideView(R.id.header_ic_drawer, false);
		UiUtils.setTextViewFont(this, (TextView)findViewById(R.id.header_title), Typeface.BOLD);
		UiUtils.setTextViewFont(this, (TextView)findViewById(R.id.premium_title), Typeface.NORMAL);
		UiUtils.setTextViewFont(this, (TextView)findViewById(R.id.premium_account_info_text), Typeface.NORMAL);
		UiUtils.setTextViewFont(this, (TextView)findViewById(R.id.premium_account_package_name), Typeface.NORMAL);
		UiUtils.setTextViewFont(this, (TextView)findViewById(R.id.premium_account_package_cost), Typeface.NORMAL);
		UiUtils.setTextViewFont(this, (TextView)findViewById(R.id.premium_account_package_expiry_date), Typeface.NORMAL);
		UiUtils.setTextViewFont(this, (TextView)findViewById(R.id.premium_subtitle), Typeface.NORMAL);
		
  		if (isLoggedIn()) 
  		{
  			userModel = ApplicationModel.getInstance().getLoginModel().getUserModel();
  		}
        
        setActionButtons(-1, -1, -1);
        setHeaderTitle(getString(R.string.vip_membership).toUpperCase());
        
        // onRegistered reads userModel without checking it, so it may only run on this branch.
        if (userModel != null)
        {
        	onRegistered();
        }
        else
        {
        	restartApp();
        }
	}
	
	private void onRegistered()
	{
		TextView packageName = (TextView)findViewById(R.id.premium_account_package_name);
		TextView expiry = (TextView)findViewById(R.id.premium_account_package_expiry_date);
		TextView cost = (TextView)findViewById(R.id.premium_account_package_cost);
		
		Date expiryDate = userModel.getAccountExpireDate();
		// The expiry date is formatted by DateUtils with style argument 3, and the localized
		// 'expires' label is put in front of it.
		String expiryDateText = DateUtils.instance.formatDate(this, expiryDate, 3);
		expiry.setText(getString(R.string.expires) + " "+ expiryDateText);
		// Package name and cost are hidden, so the expiry line is the only package detail shown on
		// this screen.
		packageName.setVisibility(View.GONE);
		cost.setVisibility(View.GONE);
	}
	
}
