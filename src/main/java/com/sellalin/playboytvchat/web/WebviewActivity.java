/*
 * Shows in a WebView either the document named by the DATA intent extra or a guidelines page,
 * picked by the BOOLEAN extra and a settings flag. The document path parses content into a
 * ContentModel and renders its HTML once the ready callback arrives. The guidelines path runs a
 * network transaction and then loads the guidelines URL, falling back to bundled text when the
 * error mentions 404. A loading flag, shared by the page client and the progress helpers, keeps
 * the progress bar from reappearing while a load is already under way.
 */
package com.sellalin.playboytvchat.web;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.sellalin.playboytvchat.base.BaseActivity;
import com.sellalin.playboytvchat.controller.ContentParser;
import com.sellalin.playboytvchat.controller.DocumentController;
import com.sellalin.playboytvchat.controller.FlirtController;
import com.sellalin.playboytvchat.model.ContentModel;
import com.sellalin.playboytvchat.model.SettingsHolder;
import com.sellalin.playboytvchat.network.ResponseTransaction;
import com.sellalin.playboytvchat.utils.AnalyticsTracker;
import com.sellalin.xpandedlibrary.R;

public class WebviewActivity extends BaseActivity {

    private LinearLayout progressBar;
    private WebView webView;
    private ContentModel contentModel;
    /**
     * Key from the DATA extra passed to loadDocument; used only on the document path.
     */
    private String dataKey;
    private boolean showGuidelines = false;
    /**
     * True from a load request until a page finishes or fails; while true, onPageStarted does not
     * show the progress bar again.
     */
    private boolean loading;
    /**
     * URL of the last finished page; a new start for the same URL, compared ignoring case, skips
     * the progress bar.
     */
    private String currentUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.webview_activity);
        hideView(R.id.header_ic_drawer, false);
        showHeaderLogo();
        progressBar = (LinearLayout)findViewById(R.id.progress_bar);
        contentModel = new ContentModel();
        dataKey = getIntent().getStringExtra("DATA");
        showGuidelines = getIntent().getBooleanExtra("BOOLEAN", false);
        webView = (WebView) findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setUseWideViewPort(true);
        // The initial scale is a percentage, so 90 starts pages slightly zoomed out.
        webView.setInitialScale(90);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
        webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        // LOAD_NO_CACHE makes each load go to the network instead of using cached copies.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        // Guidelines are shown only when the BOOLEAN extra is true and the settings flag is
        // enabled; otherwise the DATA document is loaded, even if guidelines were asked for.
        if (showGuidelines && SettingsHolder.Companion.getInstance(this).isEnabled()) {
            loadGuidelines();
            AnalyticsTracker.getInstance(getApplication(), this).trackView("guidelines");
        } else {
            onRegistered();
            AnalyticsTracker.getInstance(getApplication(), this).trackView("terms_conditions");
        }
    }

    /**
     * ContentParser is given contentModel, whose content text loadContentHtml later renders.
     */
    private void onRegistered() {
        FlirtController.getInstance().loadDocument(this, this, dataKey,
                new ContentParser(contentModel));
    }

    @Override
    public void onDocumentError(String uri, Exception exception) {
        runOnUiThread(new Runnable() {
            public void run() {
                showToast(getString(R.string.error), Toast.LENGTH_SHORT);
            }
        });
    }

    @Override
    public void onDocumentReady(String uri) {
        Log.i("TwitterWebView", "handleDocumentParsed: " + uri);
        // The HTML is rendered only after this ready call, and on the UI thread, since the WebView
        // must be used there.
        runOnUiThread(new Runnable() {
            public void run() {
                initWebView();
            }
        });
    }

    private void initWebView() {
        // PageClient is installed before the load, so navigation and the progress hooks go through
        // it.
        webView.setWebViewClient(new PageClient());
        loadContentHtml();
    }

    @Override
    public void onBackPressed() {
        // Steps back through the WebView's history first and closes the activity only when there
        // is nothing to go back to.
        if (webView.canGoBack())
            webView.goBack();
        else
            finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (webView != null) {
            // Passing true also clears the cached disk files, not just the in-memory cache.
            webView.clearCache(true);
        }
    }

    private void loadContentHtml() {
        // loading is set without showing the bar, so onPageStarted for this inline HTML shows no
        // progress.
        loading = true;
        webView.loadData(contentModel.getContentText(), "text/html", null);
    }

    private void hideProgress() {
        runOnUiThread(new Runnable() {
            public void run() {
                progressBar.setVisibility(View.GONE);
            }
        });
        // loading is cleared at once on the calling thread, before the posted visibility change
        // runs.
        loading = false;
    }

    private void showProgress() {
        loading = true;
        runOnUiThread(new Runnable() {
            public void run() {
                progressBar.setVisibility(View.VISIBLE);
            }
        });
    }

    private void loadGuidelines() {
        try {
            // The guidelines URL is loaded only when the result code is 1; any other result leaves
            // the view as it is.
            ResponseTransaction transaction = new ResponseTransaction(this) {
                @Override
                protected void notifySuccess(int result) {
                    Log.d("TwitterWebView", "handleTransactionCompleted " + result);

                    if (result == 1) {
                        Log.d("TwitterWebView", "Success!");
                        final String url = DocumentController.getInstance().getBaseUrl() + "help/guidelines";
                        Log.d("TwitterWebView", url);
                        runOnUiThread(new Runnable() {
                            public void run() {
                                webView.loadUrl(url);
                            }
                        });
                    }
                }

                @Override
                protected void notifyError(Exception exception) {
                    Log.d("TwitterWebView", "handleTransactionError");
                    runOnUiThread(new Runnable() {

                        public void run() {
                            if (exception != null && exception.getMessage() != null) {
                                Log.d("TwitterWebView", "Error Message: " + exception.getMessage());

                                // a missing guidelines page falls back to the bundled text
                                if (exception.getMessage().contains("404")) {
                                    Log.e("TwitterWebView", "404 Error");

                                    showGuidelinesFallback();
                                    return;
                                }
                            }
                            final String url = DocumentController.getInstance().getBaseUrl() + "help/guidelines";
                            webView.loadUrl(url);
                        }
                    });
                }

            };
            // The transaction gets the relative path, while the WebView loads the same path
            // appended to DocumentController's base URL.
            transaction.setBaseUrl("help/guidelines");
            transaction.setProgressMessage(R.string.loading);
            transaction.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showGuidelinesFallback() {
        // Swaps the WebView for the scrolling text view, which is filled with the guidelines_body
        // string.
        ScrollView guidelines = (ScrollView) findViewById(R.id.guidelines_layout);
        guidelines.setVisibility(View.VISIBLE);
        TextView guidelinesText = (TextView) findViewById(R.id.guidelines_text);
        guidelinesText.setText(R.string.guidelines_body);
        webView.setVisibility(View.GONE);
    }

    private class PageClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Loads every clicked link in this same WebView and returns true so no other app
            // handles it.
            view.loadUrl(url);
            return true;
        }
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            currentUrl = url;
            hideProgress();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode,
                                    String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            Log.e("TwitterWebView", description);
            // Hides the bar on a load error, leaving whatever the WebView already shows.
            hideProgress();
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            super.onLoadResource(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // The same URL as the last finished page counts as already shown, and an active load
            // already has its state set, so in both cases no progress bar is shown.
            if (currentUrl != null && currentUrl.equalsIgnoreCase(url)) {
                return;
            } else if (!loading) {
                showProgress();
            }
        }
    }
}
