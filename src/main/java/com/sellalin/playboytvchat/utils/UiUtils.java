/*
 * Gathers small UI helpers for the app. It reads the numeric app id and applies one of the cached
 * asset fonts to common widgets. It builds share intents for Twitter and Facebook that fall back
 * to web pages when the app is missing. It rewrites regex matches in a TextView into fixed links,
 * checks Wi-Fi speed and does a few rounding conversions. Font setters go through getFontForStyle
 * and TypefaceCache.
 */
package com.sellalin.playboytvchat.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.util.Linkify;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.sellalin.xpandedlibrary.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Utility class for various Ui operations
 * 
 */
public class UiUtils {

    public static int getAppId(Context context) {
        String id = context.getString(R.string.app_id);
        int appId = 0;
        try {
            // A non-numeric app_id resource is printed and yields 0.
            appId = Integer.parseInt(id);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return appId;
    }

    /**
     * Set font on textview. The target font is chosen based on desired style
     */
    public static void setTextViewFont(Context context, TextView tv, int fontStyle) {
        Typeface tf = getFontForStyle(context, fontStyle);
        // Does nothing when the font failed to load or the view is null; the same guard applies to
        // the three setters below.
        if (tf != null && tv != null) {
            tv.setTypeface(tf);
        }
    }

    /**
     * Set font on button. The target font is chosen based on desired style
     */
    public static void setButtonFont(Context context, Button btn, int fontStyle) {
        Typeface tf = getFontForStyle(context, fontStyle);
        if (tf != null && btn != null) {
            btn.setTypeface(tf);
        }
    }

    /**
     * Set font on edittext. The target font is chosen based on desired style
     */
    public static void setEditTextFont(Context context, EditText et, int fontStyle) {
        Typeface tf = getFontForStyle(context, fontStyle);
        if (tf != null && et != null) {
            et.setTypeface(tf);
        }
    }

    /**
     * Set font on checkbox. The target font is chosen based on desired style
     */
    public static void setCheckBoxFont(Context context, CheckBox cb, int fontStyle) {
        Typeface tf = getFontForStyle(context, fontStyle);
        if (tf != null && cb != null) {
            cb.setTypeface(tf);
        }
    }

    /**
     * Helper function to obtain font based on desired type
     */
    public static Typeface getFontForStyle(Context context, int fontStyle) {
        // Styles 1 and 2 both map to the same asset; every other value, including 0, gets
        // montserrat_regular.ttf.
        if (fontStyle == 1) {
            return TypefaceCache.getTypeface(context, "tt0202m_0.TTF");
        } else if (fontStyle == 2) {
            return TypefaceCache.getTypeface(context, "tt0202m_0.TTF");
        }
        return TypefaceCache.getTypeface(context, "montserrat_regular.ttf");

    }

    /**
     * Create twitter share intent
     */
    public static Intent createTwitterShareIntent(Context context, String urlEncodedText) {
        Intent intent;
        // The text must already be URL-encoded because the web fallback appends it to the query
        // string unchanged; the installed-app branch passes the same encoded text as the tweet
        // body.
        if (isPackageInstalled(context, "com.twitter.android")) {
            intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.setPackage("com.twitter.android");
            intent.setType("text/*");
            intent.putExtra(android.content.Intent.EXTRA_TEXT, urlEncodedText);
        } else {

            String tweetUrl = "https://twitter.com/intent/tweet?text=" + urlEncodedText;
            Uri uri = Uri.parse(tweetUrl);
            intent = new Intent(Intent.ACTION_VIEW, uri);
        }

        return intent;
    }

    /**
     * Create facebook share intent
     */
    public static Intent createFacebookShareIntent(Context context, String text) {
        Intent intent = null;
        String websiteLink = context.getString(R.string.website_share_url);
        intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(android.content.Intent.EXTRA_SUBJECT, text);
        intent.putExtra(android.content.Intent.EXTRA_TEXT, websiteLink);
        // When the app is missing the prepared intent is replaced, so the subject text is dropped
        // and only the site link, appended unencoded, reaches the sharer page.
        if (isPackageInstalled(context, "com.facebook.katana")) {
            intent.setPackage("com.facebook.katana");
        } else {
            String sharerUrl = "https://www.facebook.com/sharer/sharer.php?u=" + websiteLink;
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(sharerUrl));
        }

        return intent;
    }

    /**
     * Check if package is installed
     */
    private static boolean isPackageInstalled(Context context, String packagename) {
        PackageManager pm = context.getPackageManager();
        try {
            // Any lookup result means installed; only NameNotFoundException counts as absent.
            pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static void linkifyWithTransform(TextView textView, String regex,
            final String toReplace) {
        Linkify.TransformFilter mTransform = new Linkify.TransformFilter() {
            @Override
            public String transformUrl(final Matcher match, String url) {
                // Every match links to the same toReplace value regardless of the matched text;
                // the null scheme means the URL is used as returned.
                return toReplace;
            }
        };
        Pattern pattern = Pattern.compile(regex);
        Linkify.addLinks(textView, pattern, null, null, mTransform);
    }

    /**
     * Check if device is on fast WIFI connection ( LinkSpeed > 2 )
     */
    public static boolean isWifiConnectionFast(Context context) {

        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if (wifiManager.isWifiEnabled()) {
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if (wifiInfo != null) {
                // get current link speed
                int linkSpeed = wifiInfo.getLinkSpeed();
                // Link speed is in Mbps, so 3 Mbps or more counts as fast; a disabled radio or
                // missing connection info gives false.
                if (linkSpeed > 2) {
                    return true;
                }
            }
        }
        return false;
    }

    public static int convertMetersToFeet(int meters) {
        double feet = meters * 3.28;
        // Adding 0.5 before truncating rounds to nearest for non-negative input: 10 m gives 32.8 +
        // 0.5 = 33.3, so 33 ft; for negatives truncation goes toward zero, so -10 m gives -32.
        feet += 0.5;
        return (int) feet;
    }
    
    public static int multiplyRounded(float f, int m) {
        // f * m is computed in float and then widened; example 1.5f and 3 give 4.5 + 0.5 = 5.
        double res = f * m + 0.5;
        return (int) res;
    }
    
    public static int dpToPx(Context c, int dp) {
        double scale = c.getResources().getDisplayMetrics().density;
        // The product is truncated, not rounded: 3 dp at density 1.5 gives 4.5, so 4 px.
        return (int) ((double) dp * scale);
    }
}
