package com.sellalin.playboytvchat.user_managment.calls;

import android.os.Bundle;
import android.widget.TextView;

import com.sellalin.playboytvchat.base.BaseActivity;
import com.sellalin.playboytvchat.model.ApplicationModel;
import com.sellalin.playboytvchat.model.UserModel;
import com.sellalin.xpandedlibrary.R;

/**
 * The personal number screen, opened with no extras from the profile's direct connect row. It
 * shows the member's personal number (the mobile number callers reach them on) or says none is
 * set.
 */
public class DirectConnectActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (relaunchIfDead()) {
            return;
        }
        prepareWindow();
        setContentView(R.layout.direct_connect);
        setHeaderTitle(getString(R.string.label_personal_number));

        TextView numberText = (TextView) findViewById(R.id.direct_connect_text);
        UserModel user = ApplicationModel.getInstance().getLoginModel().getUserModel();
        if (user != null && user.hasMobileNumber()) {
            numberText.setText(user.getMobile() + "\n\n" + getString(R.string.label_call_flow_extension_info));
        } else {
            numberText.setText(R.string.personal_number_none);
        }
    }
}
