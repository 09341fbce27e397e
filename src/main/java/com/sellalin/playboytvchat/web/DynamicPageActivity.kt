/*
 * Shows a page whose HTML is fetched from a URL passed in the launching intent, with an optional
 * title for the toolbar. A DynamicPagePresenter does the loading and reports back through the
 * DocumentParsedListener callbacks. Each callback posts its view changes through runOnUiThread so
 * it may be invoked from another thread. The presenter is attached and started in onCreate and
 * detached in onDestroy.
 */
package com.sellalin.playboytvchat.web

import android.app.Activity
import android.os.Bundle
import android.support.v7.widget.Toolbar
import android.text.Html
import android.text.method.LinkMovementMethod
import android.util.Log
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import com.sellalin.playboytvchat.base.BaseFragmentActivity
import com.sellalin.xpandedlibrary.R

class DynamicPageActivity : BaseFragmentActivity(), WebCallbacks.DocumentParsedListener {
    lateinit var mPresenter: DynamicPagePresenter

    override fun getUiActivity(): Activity {
        return this
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.e("DynamicPageActivity", "onCreate")
        setContentView(R.layout.dynamic_page)

        val toolbar = findViewById<Toolbar>(R.id.dynamic_page_toolbar)
        setSupportActionBar(toolbar)
        val actionBar = supportActionBar
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true)
        }

        // intent.extras!! throws if the activity was started without any extras, while a missing
        // DATA entry just becomes an empty URL.
        var url = intent.extras!!.getString("DATA")
        if (url == null) {
            url = ""
        }

        var title = intent.extras!!.getString("TITLE")
        if (title == null) {
            // Falls back to the app's name resource when no TITLE extra is supplied.
            title = getString(R.string.app_name_uc)
        }

        supportActionBar?.setTitle(title)

        mPresenter = DynamicPagePresenter(this, url)
        // onAttach must run before onReady, since onReady reaches the view to show progress and
        // read settings.
        mPresenter.onAttach()
        mPresenter.onReady()
    }

    override fun onSupportNavigateUp() : Boolean {
        finish()

        return true
    }

    override fun onDestroy() {
        super.onDestroy()
        mPresenter.onDetach()
    }

    override fun handleDocumentParsed(data: String) {
        runOnUiThread(Runnable {
            val parsedDataView = findViewById<TextView>(R.id.dynamic_page_content)!!
            // Renders the HTML into the TextView, and the LinkMovementMethod makes its links
            // tappable.
            parsedDataView.text = Html.fromHtml(data)
            parsedDataView.movementMethod = LinkMovementMethod.getInstance()
        })
    }

    override fun onError(e: Exception?, message: String?) {
        runOnUiThread(Runnable {
            showToast(getString(R.string.error_connecting), Toast.LENGTH_SHORT)
        })
    }

    /**
     * The presenter calls this before starting the request, so here the progress bar and dialog
     * are shown.
     */
    override fun onCallEnded() {
        Log.e("DynamicPageActivity", "showProgress")
        runOnUiThread(Runnable {
            val progressBar = findViewById<ProgressBar>(R.id.dynamic_page_progress)!!
            progressBar.visibility = View.VISIBLE
            showProgressDialog(getString(R.string.loading), true)
        })
    }

    /**
     * Called on both success and failure, so the progress indicators are always hidden again.
     */
    override fun onDisconnected() {
        Log.e("DynamicPageActivity", "hideProgress")
        runOnUiThread(Runnable {
            val progressBar = findViewById<ProgressBar>(R.id.dynamic_page_progress)!!
            progressBar.visibility = View.GONE
            hideProgressDialog()
        })
    }

    companion object {
    }
}
