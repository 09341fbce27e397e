/*
 * Shows a welcome screen: a three-page image carousel with a dot indicator, plus buttons that lead
 * to login or account creation. onCreate looks up the pager and the dots, then setupViews fills
 * the pager and wires the buttons. The activity is its own page-change listener, so each page
 * selection goes through onPageSelected into updateDots, which redraws the indicator and logs a
 * swipe event.
 */
package com.sellalin.playboytvchat

import android.content.Context
import android.os.Bundle
import android.support.v4.view.ViewPager
import android.util.Log
import android.view.Menu
import android.view.View
import android.widget.Button
import android.widget.ImageView
import com.sellalin.playboytvchat.base.BaseActivity
import com.sellalin.playboytvchat.login.LoginActivity
import com.sellalin.playboytvchat.registration.RegistrationActivity
import com.sellalin.playboytvchat.ui.ImagePagerAdapter
import com.sellalin.playboytvchat.utils.AnalyticsTracker
import com.sellalin.playboytvchat.utils.UiUtils
import com.sellalin.xpandedlibrary.R

class WelcomeActivity : BaseActivity(), ViewPager.OnPageChangeListener {

    private var viewPager: ViewPager? = null

    private var dot1: ImageView? = null

    private var dot2: ImageView? = null

    private var dot3: ImageView? = null

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)


        prepareWindow()
        Log.d(TAG, "onCreate")
        // When relaunchIfDead returns true, onCreate stops before setContentView, so no view field
        // is assigned and setupViews never runs.
        if (relaunchIfDead()) return

        setContentView(R.layout.welcome)

        // setupViews and updateDots both dereference these fields with !!, so the fields must be
        // assigned before either one runs.
        viewPager = findViewById<View>(R.id.welcome_viewpager) as ViewPager?

        dot1 = findViewById<View>(R.id.welcome_dot1) as ImageView
        dot2 = findViewById<View>(R.id.welcome_dot2) as ImageView
        dot3 = findViewById<View>(R.id.welcome_dot3) as ImageView

        setupViews()
        AnalyticsTracker.getInstance(application, this).trackView("welcome")
    }

    private fun setupViews() {

        val loginBtn = findViewById<View>(R.id.welcome_btn_login) as Button
        val createAcctBtn = findViewById<View>(R.id.welcome_btn_register) as Button

        val context: Context = this
        UiUtils.setButtonFont(context, loginBtn, 1)
        UiUtils.setButtonFont(context, createAcctBtn, 1)

        // Opens login with a DESTINATION extra of 2, logs a select_login event, then finishes, so
        // going back from login does not return to this screen.
        loginBtn.setOnClickListener {
            val bundle = Bundle()
            bundle.putInt("DESTINATION", 2)
            openActivity(LoginActivity::class.java, bundle)

            AnalyticsTracker.getInstance(application, this)
                .trackEvent("Login", "select_login", "from_welcome", 0)

            finish()
        }

        createAcctBtn.setOnClickListener {
            openActivity(RegistrationActivity::class.java, null)

            AnalyticsTracker.getInstance(application, this)
                .trackEvent("Create Account", "select_join", "from_welcome", 0)

            finish()
        }


        // This order fixes the page indices: position 0 shows welcome_slide1, and updateDots maps
        // 0, 1 and 2 to dot1, dot2 and dot3.
        val list = ArrayList<Int>()
        list.add(R.drawable.welcome_slide1)
        list.add(R.drawable.welcome_slide2)
        list.add(R.drawable.welcome_slide3)

        val imagePagerAdapter = ImagePagerAdapter(this, list, this)
        viewPager!!.adapter = imagePagerAdapter

        viewPager!!.setOnPageChangeListener(this)
        viewPager!!.currentItem = 0

    }


    /**
     * Resets all three dots and then marks one; any position other than 0 or 1, such as 2, selects
     * dot3. Each call also logs one swipe event.
     */
    private fun updateDots(position: Int) {
        dot1!!.setImageResource(R.drawable.dot_unselected)
        dot2!!.setImageResource(R.drawable.dot_unselected)
        dot3!!.setImageResource(R.drawable.dot_unselected)
        when (position) {
            0 -> dot1!!.setImageResource(R.drawable.dot_selected)
            1 -> dot2!!.setImageResource(R.drawable.dot_selected)
            else -> dot3!!.setImageResource(R.drawable.dot_selected)
        }

        AnalyticsTracker.getInstance(application, this)
            .trackEvent("Help and Info", "swipe", "from_welcome", 0)
    }


    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        return true
    }

    override fun onPageScrolled(i: Int, v: Float, i1: Int) {

    }

    /**
     * This is the only caller of updateDots, so the indicator changes when a page is selected, not
     * while a page is being dragged.
     */
    override fun onPageSelected(position: Int) {
        Log.d(TAG, "onPageSelected: $position")
        updateDots(position)
    }

    override fun onPageScrollStateChanged(i: Int) {

    }


    companion object {
        private const val TAG = "WelcomeActivity"
    }
}
