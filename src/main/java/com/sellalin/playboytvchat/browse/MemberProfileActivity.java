package com.sellalin.playboytvchat.browse;

import android.content.Intent;
import android.os.Bundle;

import com.sellalin.playboytvchat.base.BaseActivity;
import com.sellalin.playboytvchat.model.DataModel;
import com.sellalin.playboytvchat.model.UserModel;

/**
 * The profile of one member, opened from every member list with request code 11. Extras: "USER"
 * (UserModel), "DATA" (a copy of the list's DataModel), "BOOLEAN" (the vote button was tapped) and
 * "BAD_VOD_FEED". Result 500 asks the list to reload.
 */
public class MemberProfileActivity extends BaseActivity {

    public static final int RESULT_RELOAD = 500;

    private UserModel user = null;
    private DataModel data = null;
    private boolean voteClicked = false;
    private boolean vodFeed = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (relaunchIfDead()) {
            return;
        }
        prepareWindow();

        Intent intent = getIntent();
        user = (UserModel) intent.getSerializableExtra("USER");
        data = (DataModel) intent.getSerializableExtra("DATA");
        voteClicked = intent.getBooleanExtra("BOOLEAN", false);
        vodFeed = intent.getBooleanExtra("BAD_VOD_FEED", false);
        // Opened without a member (ActivityResolver code 11 passes no extras): nothing to show.
        if (user == null) {
            finish();
        }
    }
}
