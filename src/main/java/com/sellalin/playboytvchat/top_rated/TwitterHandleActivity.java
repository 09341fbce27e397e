/*
 * Lets the user type a Twitter handle and share a nomination tweet. onCreate sets up the header,
 * the handle field and a Next button, then logs a view. Next calls shareTweet, which builds a
 * tweet-intent URL from a string resource, the handle and a link, and then opens it. The Twitter
 * app is preferred when one is installed.
 */
package com.sellalin.playboytvchat.top_rated;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.sellalin.playboytvchat.base.BaseActivity;
import com.sellalin.playboytvchat.utils.AnalyticsTracker;
import com.sellalin.playboytvchat.utils.UiUtils;
import com.sellalin.xpandedlibrary.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

public class TwitterHandleActivity extends BaseActivity {

    private EditText handleInput;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("TwitterHandleActivity", "onCreate");

        // When the base activity reports that it relaunched, the rest of the setup is skipped.
        if (relaunchIfDead())
            return;

        prepareWindow();

        setContentView(R.layout.twitter_handle);

        // The keyboard opens at once, because typing the handle is the only input on this screen.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        UiUtils.setTextViewFont(this, (TextView) findViewById(R.id.header_title), 1);

        setHeaderTitle(getString(R.string.invite_your_friend_uc));

        hideView(R.id.header_ic_drawer, false);

        TextView twHandle = (TextView) findViewById(R.id.twitter_handle_at);
        UiUtils.setTextViewFont(this, twHandle, 0);
        // The "@" is drawn as a separate label, so the user types only the name.
        twHandle.setText("@");
        handleInput = (EditText) findViewById(R.id.twitter_handle_edittext);
        UiUtils.setEditTextFont(this, handleInput, 0);
        handleInput.setHintTextColor(getResources().getColor(R.color.light_grey));

        TextView body = (TextView) findViewById(R.id.twitter_handle_body);
        UiUtils.setTextViewFont(this, body, 0);

        Button btnNext = (Button) findViewById(R.id.action_header_btn);
        btnNext.setVisibility(View.VISIBLE);
        btnNext.setText(getString(R.string.next).toUpperCase());
        UiUtils.setButtonFont(this, btnNext, 1);
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shareTweet();
            }
        });

        AnalyticsTracker.getInstance(getApplication(), this).trackView("nominate");
    }

    private void shareTweet() {
        // Get tweet text
        String username = handleInput.getText().toString().trim();
        // An empty handle adds nothing. For example, " alice " is trimmed to "alice" and becomes "
        // @alice", so the tweet reads body + " @alice RT", while an empty field gives body + "
        // RT".
        if (username.length() > 0) {
            username = " @" + username;
        }

        AnalyticsTracker.getInstance(getApplication(), this).trackEvent("Vote", "enter_twitter_handle", handleInput.getText().toString().trim(), 0);

        // Clean and build URL for tweet
        String tweet = getString(R.string.twitter_handle_body) + (username + " RT");
        // Both query values are URL-encoded, so spaces, "@" and "&" in the text cannot break the
        // query string.
        String tweetUrl = String.format("https://twitter.com/intent/tweet?text=%s&url=%s", urlEncode(tweet), urlEncode("link.example/nominate"));

        // Start the intent with the new URL string, preferring the Twitter app if installed
        Intent tweetIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(tweetUrl));
        List<ResolveInfo> matches = getPackageManager().queryIntentActivities(tweetIntent, 0);

        // Each installed app that starts with "com.twitter" pins the intent to itself, so the last
        // match wins. With no match the intent stays open to any app that can view the URL, such
        // as a browser.
        for (final ResolveInfo info : matches) {
            if (info.activityInfo.packageName.toLowerCase().startsWith("com.twitter")) {
                tweetIntent.setPackage(info.activityInfo.packageName);
            }
        }

        startActivity(tweetIntent);
    }

    /**
     * URLEncoder uses form encoding, so "a b@c" becomes "a+b%40c". If UTF-8 is not available, the
     * text is returned unencoded.
     */
    public static String urlEncode(String param) {
        try {
            return URLEncoder.encode(param, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Log.wtf("TwitterHandleActivity", "UTF-8 should always be supported", e);
            return param;
        }
    }
}
