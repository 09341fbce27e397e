/*
 * Shows the logged-in user's telephony account number and PIN on one screen of the account tab
 * set. onCreate lets relaunchIfDead cut setup short, then prepares the window, header and subnav
 * tabs, fills the content through onRegistered, and reports the view to the analytics tracker.
 * onRegistered reads the user from the shared ApplicationModel login model. When that user has
 * both values, it writes each one in bold after its label. Otherwise it swaps in an error
 * description and hides the number panel and the phone graphic.
 */
package com.sellalin.playboytvchat.user_managment.profile;

import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sellalin.playboytvchat.base.BaseActivity;
import com.sellalin.playboytvchat.login.LoginModel;
import com.sellalin.playboytvchat.model.ApplicationModel;
import com.sellalin.playboytvchat.model.UserModel;
import com.sellalin.playboytvchat.utils.AnalyticsTracker;
import com.sellalin.playboytvchat.utils.UiUtils;
import com.sellalin.xpandedlibrary.R;

public class AccountNoView extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d( "AccountNoView", "onCreate" );

            // When relaunchIfDead reports true, setup stops here, so no layout is set and no views
            // are looked up.
            if ( relaunchIfDead() ) {
                return;
            }

        prepareWindow();

        setContentView(R.layout.account_no);

        hideView(R.id.header_ic_drawer, false);
        UiUtils.setTextViewFont(this, (TextView) findViewById(R.id.header_title), 1);
        setActionButtons(-1, -1, -1);
        LoginModel loginModel = ApplicationModel.getInstance().getLoginModel();

        // The header falls back to the generic profile string when the login model holds no user
        // model.
        String name = getString(R.string.profile);
            if (loginModel.getUserModel() != null) {
                name = loginModel.getUserModel().getProfileName();
            }
        setHeaderTitle(name);
        // add buttons in top subnav bar
        BaseActivity.buildSubnavTabs(this, BaseActivity.accountTabs, 3);
        onRegistered();
        AnalyticsTracker.getInstance(getApplication(), this).trackView("/AccountNoView");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adds no items, while returning true still lets the menu be displayed.
        return true;
    }

    private void onRegistered(){
        // When not logged in, nothing is filled, and the layout keeps its own text.
        if (BaseActivity.isLoggedIn()) {
            UserModel userModel = ApplicationModel.getInstance().getLoginModel().getUserModel();

            TextView accNo = (TextView) findViewById(R.id.account_no_text);
            TextView pinNo = (TextView) findViewById(R.id.pin_text);

            if(userModel.hasTelephonyAccountPinAndNumber()){
                accNo.setText(Html.fromHtml(getString(R.string.account_no)
                        + "<b> " + userModel.getAccountId() +  "</b>"));
                pinNo.setText(Html.fromHtml(getString(R.string.pin)
                        + "<b> " + userModel.getAccountPin()  + "</b>"));
            }else{
                TextView descTv = (TextView) findViewById(R.id.acc_no_desc_text);
                descTv.setText(getString(R.string.account_pin_error_message));
                ((ImageView) findViewById(R.id.phone_graphic)).setVisibility(View.GONE);
                ((LinearLayout) findViewById(R.id.account_no_pin_panel)).setVisibility(View.GONE);
            }
        }
    }
}
