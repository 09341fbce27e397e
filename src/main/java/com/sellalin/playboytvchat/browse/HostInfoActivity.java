/*
 * Screen that shows the host information layout, set up only when relaunchIfDead() returns false.
 */
package com.sellalin.playboytvchat.browse;

import android.os.Bundle;

import com.sellalin.playboytvchat.base.BaseActivity;
import com.sellalin.xpandedlibrary.R;

public class HostInfoActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (relaunchIfDead()) {
            return;
        }
        prepareWindow();
        setContentView(R.layout.host_information);
    }
}
