/*
 * Lets the user pick exactly one of four gallery filters and returns its code to the caller. The
 * incoming Intent's int extra DATA preselects a box (1 photos, 2 online, 3 taking calls, 4
 * distance), and checking any box unchecks the other three, so at most one stays checked. Done
 * returns RESULT_OK with the chosen code under the same DATA key, and refuses with a toast and
 * shaking boxes when none is checked. The back key closes the screen without setting a result.
 */
package com.sellalin.playboytvchat.browse;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.sellalin.playboytvchat.base.BaseActivity;
import com.sellalin.xpandedlibrary.R;

public class MaleforceGalleryFilterActivity extends BaseActivity {

    private CheckBox hasPhotosCheck;
    private CheckBox onlineCheck;
    private CheckBox takingCallsCheck;
    private CheckBox distanceCheck;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("BuzzFilterActivity", "onCreate");
        // When relaunchIfDead() reports true, setup stops before any view is inflated or looked
        // up.
        if (relaunchIfDead()) {
            return;
        }

        prepareWindow();
        setContentView(R.layout.mf_gallery_filter);

        hasPhotosCheck = (CheckBox) findViewById(R.id.buzz_filter_has_photos);
        onlineCheck = (CheckBox) findViewById(R.id.buzz_filter_is_online);
        takingCallsCheck = (CheckBox) findViewById(R.id.buzz_filter_taking_calls);
        distanceCheck = (CheckBox) findViewById(R.id.buzz_filter_distance);

        // Cleared first so only the DATA code decides the starting state, whatever the layout's
        // defaults are.
        hasPhotosCheck.setChecked(false);
        onlineCheck.setChecked(false);
        takingCallsCheck.setChecked(false);
        distanceCheck.setChecked(false);

        Intent intent = getIntent();
        // A missing extra, or any value outside 1 to 4, leaves all four boxes unchecked.
        int userModel = intent.getIntExtra("DATA", 0);
        switch (userModel) {
            case 1:
                hasPhotosCheck.setChecked(true);
                break;
            case 2:
                onlineCheck.setChecked(true);
                break;
            case 3:
                takingCallsCheck.setChecked(true);
                break;
            case 4:
                distanceCheck.setChecked(true);
                break;

        }

        // Listeners are attached after the preselection, so setting the initial box triggers none
        // of them. Unchecking a box changes nothing else, and the false events fired on the others
        // do nothing.
        onlineCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Log.d("BuzzFilterActivity", "onCheckedChange " + isChecked);
                if (isChecked) {
                    hasPhotosCheck.setChecked(false);
                    takingCallsCheck.setChecked(false);
                    distanceCheck.setChecked(false);
                }
            }
        });

        hasPhotosCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Log.d("BuzzFilterActivity", "onCheckedChange " + isChecked);
                if (isChecked) {
                    onlineCheck.setChecked(false);
                    takingCallsCheck.setChecked(false);
                    distanceCheck.setChecked(false);
                }
            }
        });

        distanceCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Log.d("BuzzFilterActivity", "onCheckedChange " + isChecked);
                if (isChecked) {
                    hasPhotosCheck.setChecked(false);
                    takingCallsCheck.setChecked(false);
                    onlineCheck.setChecked(false);
                }
            }
        });

        takingCallsCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Log.d("BuzzFilterActivity", "onCheckedChange " + isChecked);
                if (isChecked) {
                    hasPhotosCheck.setChecked(false);
                    onlineCheck.setChecked(false);
                    distanceCheck.setChecked(false);
                }
            }
        });

        Button btn = (Button) findViewById(R.id.btn_done);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listeners keep at most one box checked, so exactly one branch below matches
                // when any is checked; the code sent is 2 for online, 1 for photos, 3 for taking
                // calls, 4 for distance.
                boolean isOnline = onlineCheck.isChecked();
                boolean hasPhotos = hasPhotosCheck.isChecked();
                boolean isTakingCalls = takingCallsCheck.isChecked();
                boolean hasDistance = distanceCheck.isChecked();
                if (isOnline || hasPhotos || isTakingCalls || hasDistance) {
                    Intent data = new Intent();
                    Bundle bundle = new Bundle();
                    if (isOnline) {
                        bundle.putInt("DATA", 2);
                    } else if (hasPhotos) {
                        bundle.putInt("DATA", 1);
                    } else if (isTakingCalls) {
                        bundle.putInt("DATA", 3);
                    } else if (hasDistance) {
                        bundle.putInt("DATA", 4);

                    }
                    data.putExtras(bundle);
                    setResult(RESULT_OK, data);
                    finish();
                } else {
                    // With nothing checked the screen stays open and no result is set.
                    showToast(getString(R.string.buzz_filter_error), Toast.LENGTH_SHORT);
                    shakeView(hasPhotosCheck);
                    shakeView(onlineCheck);
                    shakeView(takingCallsCheck);
                    shakeView(distanceCheck);
                }
            }
        });

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // finish() without setResult() gives the caller RESULT_CANCELED, so the back key discards
        // any choice.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
