/*
 * Runs the splash screen's startup downloads and reports each outcome through a view callback.
 * startDownloads begins with the IP location in data-feed mode, and with the initialise feed
 * otherwise. The NAS, wallet and votes feeds reuse a saved copy while it is under a day old;
 * otherwise they download into a shared model, stamp lastUpdated and save it. Errors are sorted
 * the same way throughout: a missing file means maintenance, a refused redirect shows a blocked
 * page, and other errors fall back to a saved copy or onError. applyCountrySettings combines the
 * NAS model, the settings loaded in onAttach and the device country, saves them and navigates
 * home.
 */
package com.sellalin.playboytvchat.splash

import android.util.Log
import com.sellalin.nas.model.NasModel
import com.sellalin.nas.parser.NasParser
import com.sellalin.playboytvchat.base.BasePresenter
import com.sellalin.playboytvchat.base.BaseActivity
import com.sellalin.playboytvchat.controller.AuthenticationException
import com.sellalin.playboytvchat.controller.CachedXmlTransaction
import com.sellalin.playboytvchat.controller.ConfigParser
import com.sellalin.playboytvchat.controller.ConfigParser2
import com.sellalin.playboytvchat.controller.DocumentCallback
import com.sellalin.playboytvchat.controller.DocumentController
import com.sellalin.playboytvchat.controller.ErrorParser
import com.sellalin.playboytvchat.controller.FlirtController
import com.sellalin.playboytvchat.controller.InitialiseParser
import com.sellalin.playboytvchat.controller.IpLocationParser
import com.sellalin.playboytvchat.controller.VotesParser
import com.sellalin.playboytvchat.controller.WalletParser
import com.sellalin.playboytvchat.model.ApplicationModel
import com.sellalin.playboytvchat.model.SettingsHolder
import com.sellalin.playboytvchat.model.SettingsModel
import com.sellalin.playboytvchat.network.TransactionFactory
import com.sellalin.playboytvchat.splash.SplashContract.SplashView
import com.sellalin.playboytvchat.network.TransactionListener
import com.sellalin.playboytvchat.utils.PreferencesHelper
import com.sellalin.xpandedlibrary.R
import java.io.FileNotFoundException
import java.net.ProtocolException

/**
 * onAttach must run before downloadInitialiseFeed, applyCountrySettings or a config completion
 * that reaches settingsModel. initialiseModel and settingsModel are lateinit, so reading them
 * earlier throws UninitializedPropertyAccessException.
 */
class SplashPresenter(view: SplashView) : BasePresenter<SplashView>(view), SplashContract.Presenter {
    /**
     * Starts as the application-wide NAS model, and downloadNasFeed may replace it with the saved
     * copy. applyCountrySettings dereferences it with !!, so it must be non-null by the time that
     * step runs.
     */
    private var nasModel: NasModel?
    private lateinit var settingsModel: SettingsModel
    /**
     * IpLocationParser fills this during downloadIpLocation. Its min value is stored as the
     * latitude and its max value as the longitude.
     */
    private val ipLocation = Measurements()
    /**
     * Loaded in onAttach, or a new model when nothing is saved. downloadInitialiseFeed swaps in a
     * fresh instance before each download, so the parser writes into an empty model.
     */
    private lateinit var initialiseModel: InitialiseModel
    /**
     * Fixed at construction from SettingsHolder.isTablet(). It selects the URL, tag names, parser
     * and follow-up step in every download method.
     */
    private val usesDataFeed: Boolean
    /**
     * Assigned only by downloadConfig in data-feed mode, so the config listener can ask the parser
     * whether authorisation is required. In the other mode it stays null.
     */
    private var autoLogin: ErrorParser? = null

    init {
        val applicationModel = ApplicationModel.getInstance()
        nasModel = applicationModel.nasModel
        // view.uiActivity must be non-null here, or construction throws.
        val settingsHolder = SettingsHolder.getInstance(view.uiActivity!!)
        usesDataFeed = settingsHolder.isTablet()
    }

    override fun onAttach() {
        // Falls back to a new InitialiseModel when loading returns null, so downloadInitialiseFeed
        // always has a lastUpdated to compare against.
        initialiseModel = BaseActivity.loadInitialiseModel(view?.uiActivity) ?: InitialiseModel()
        settingsModel = BaseActivity.loadSettingsModel(view?.uiActivity)
        // In data-feed mode a missing lookingFor value is defaulted and saved at once, so it
        // persists even if no later step saves the settings.
        if (settingsModel.lookingFor == null && usesDataFeed) {
            settingsModel.setLookingFor("male")
            BaseActivity.saveSettingsModel(view?.uiActivity, settingsModel)
        }
    }

    /**
     * Entry point of the sequence. Data-feed mode starts with the IP location, whose callbacks all
     * end in onRegistered; the other mode goes straight to the initialise feed.
     */
    fun startDownloads() {
        if (usesDataFeed) {
            downloadIpLocation()
        } else {
            downloadInitialiseFeed()
        }
    }

    private fun downloadIpLocation() {
        val callback: DocumentCallback = object : DocumentCallback {
            override fun onDocumentReady(url: String) {
                Log.i(TAG, "handleDocumentParsed: IP Location parsed")
                // Each coordinate is saved only when the parser found it, so a partial result
                // leaves the other preference at its old value.
                if (ipLocation.hasMinValue()) {
                    val lat = ipLocation.minValue
                    PreferencesHelper.setLatitude(view?.uiActivity, lat!!)
                }
                if (ipLocation.hasMaxValue()) {
                    val lon = ipLocation.maxValue
                    PreferencesHelper.setLongitude(view?.uiActivity, lon!!)
                }
                view?.onRegistered()
            }

            override fun onDocumentError(url: String, exception: Exception) {
                Log.e(TAG, "IpLocationDownload ERROR: $exception")
                // A failed lookup does not halt startup: both callbacks end in onRegistered.
                view?.onRegistered()
            }
        }
        val lat = PreferencesHelper.getLatitude(view?.uiActivity)
        val lon = PreferencesHelper.getLongitude(view?.uiActivity)
        // A zero in either coordinate counts as not saved. With latitude 51.5 and longitude 0.0,
        // the location is downloaded again.
        if (lat != 0.0f && lon != 0.0f) {
            Log.i(TAG, "IP Location already saved")
            view?.onRegistered()
        } else {
            Log.i(TAG, "IP Location download")
            DocumentController.getController().parseDocument(view?.uiActivity,
                    callback, "user/ip_location", IpLocationParser(ipLocation))
        }
    }

    fun downloadInitialiseFeed() {
        Log.i(TAG, "downloadInitialiseFeed")
        val currentTime = System.currentTimeMillis()
        // The initialise feed is cached for one hour
        if (currentTime - initialiseModel!!.lastUpdated < 3600000L) {
            view?.onLoadingFinished()
            return
        }
        // Tag names differ per mode; for example, the third tag is current_version in data-feed
        // mode and newest_version otherwise. InitialiseParser locates the model's values through
        // these tags.
        val tags = InitialiseTags.Builder(usesDataFeed)
                .setMainTag(if (usesDataFeed) "data" else "config")
                .setSecondTag(if (usesDataFeed) "status" else "upgrade_status")
                .setThirdTag(if (usesDataFeed) "current_version" else "newest_version")
                .setFourthTag(if (usesDataFeed) "location" else "app_location")
                .setFifthTag(if (usesDataFeed) "notes" else "release_notes")
                .build()
        // Replaced before the parser is attached, so the parser fills this new instance and the
        // listener reads the same one.
        initialiseModel = InitialiseModel()
        val urlTag = FlirtController.getInstance()
                .baseUrl + "config/initialize"
        // Data-feed URL: base URL, then "version/" and the version string resource, with the
        // language code appended and no separator.
        val urlVer = DocumentController.getController().baseUrl + "version/" + view?.uiActivity!!.getString(R.string.version) + DocumentController.getController().languageCode
        val factory = TransactionFactory()
        val transaction = factory.create(usesDataFeed, view?.uiActivity)
        val listener: TransactionListener = object : TransactionListener {
            override fun onCompleted(transRes: Int) {
                Log.e(TAG, "Inside Transaction Strat:handleTransactionCompleted()")
                // Upgrade statuses 3 and 5 hand the model to onInitialised and return before
                // lastUpdated is stamped or the model is saved. The next call therefore downloads
                // again instead of hitting the one-hour cache.
                if (initialiseModel.upgradeStatus != null) if (initialiseModel.upgradeStatus == 3 || initialiseModel.upgradeStatus == 5) {
                    view?.onInitialised(initialiseModel)
                    return
                }
                initialiseModel.lastUpdated = System.currentTimeMillis()
                BaseActivity.saveInitialiseModel(view?.uiActivity, initialiseModel)
                view?.onLoadingFinished()
            }

            override fun onError(ex: Exception): Boolean {
                Log.e(TAG, "Inside Transaction Strat:handleTransactionError()", ex)
                // A FileNotFoundException signals maintenance. A ProtocolException whose message
                // is Redirect not supported, compared case-insensitively, shows the blocked page
                // for this transaction's URL.
                if (ex is FileNotFoundException) {
                    Log.e(TAG, "FileNotFoundException ********")
                    view?.onMaintenanceRequired()
                    return true
                } else if (ex is ProtocolException &&
                        ex.message.equals("Redirect not supported", ignoreCase = true)) {
                    view?.showBlockedPage(transaction.url)
                } else {
                    // Any other error still ends with onLoadingFinished, so a failed initialise
                    // download does not stop startup; every branch returns true.
                    view?.onLoadingFinished()
                }
                return true
            }
        }
        transaction.addHandler(InitialiseParser(initialiseModel, tags))
        transaction.setUploadProgressListener(listener)
        transaction.withRelativeUrl(if (usesDataFeed) urlVer else urlTag)
        transaction.performTransaction()
    }

    fun downloadNasFeed() {
        Log.d(TAG, "downloadNasFeed")
        // The saved copy is used while it is under a day old. If it is 25 hours old or missing,
        // the download parses into the application-wide model rather than the saved one.
        nasModel = BaseActivity.loadNasModel(view?.uiActivity)
        if (nasModel != null) {
            val currentTime = System.currentTimeMillis()
            // The NAS feed is cached for one day
            if (currentTime - nasModel!!.lastUpdated < 86400000L) {
                val instance = ApplicationModel.getInstance()
                instance.nasModel = nasModel
                Log.d(TAG, "Nas model updated")
                Log.i(TAG, "Countries: " + nasModel!!.nasCountries.toString())
                view?.onRetry()
                return
            }
        }
        val applicationModel = ApplicationModel.getInstance()
        nasModel = applicationModel.nasModel
        val countryCode = DocumentController.getController().countryCode
        // Data-feed mode replaces this URL with one that carries the country code as the CC query
        // parameter.
        var url = FlirtController.getInstance().baseUrl + "utilities/nas_xml"
        if (usesDataFeed) {
            url = DocumentController.getController().baseUrl + "nas?CC=" + countryCode
        }
        val transaction: CachedXmlTransaction = object : CachedXmlTransaction() {
            override fun onSuccess(transRes: Int) {
                Log.d("$TAG:nas", "handleTransactionCompleted()")
                // NasParser has filled nasModel in place, so stamping and saving it here persists
                // the parsed result.
                nasModel!!.lastUpdated = System.currentTimeMillis()
                BaseActivity.saveNasModel(view?.uiActivity, nasModel)
                view?.onRetry()
            }

            override fun onError(error: Exception) {
                Log.e("$TAG:nas", "handleTransactionError()", error)
                if (error is FileNotFoundException) {
                    Log.e("$TAG:nas", "FileNotFoundException ********")
                    view?.onMaintenanceRequired()
                } else if (error is ProtocolException &&
                        error.message.equals("Redirect not supported",
                                ignoreCase = true)) {
                    view?.showBlockedPage(url)
                } else {
                    // Generic failures reuse the saved copy, whatever its age, as long as it lists
                    // any countries. The view gets onError only when no usable copy exists.
                    val model = BaseActivity.loadNasModel(view?.uiActivity)
                    if (model != null && model.hasNasCountries()) {
                        nasModel = model
                        ApplicationModel.getInstance().nasModel = model
                        view?.onRetry()
                    } else {
                        view?.onError(error, error.message)
                    }
                }
            }
        }
        transaction.setHandler(NasParser(nasModel))
        transaction.setUrl(url)
        transaction.start()
    }

    /**
     * Uses the same one-day cache, but the next step depends on mode and login state. A fresh
     * saved copy in data-feed mode goes to onPermissionGranted when logged in and to
     * applyCountrySettings otherwise; in the other mode it goes to onUpdateCheck.
     */
    fun downloadWalletFeed() {
        val model = BaseActivity.loadWalletModel(view?.uiActivity)
        if (model != null) {
            val currentTime = System.currentTimeMillis()
            // The wallet feed is cached for one day
            if (currentTime - model.lastUpdated < 86400000L) {
                val instance = ApplicationModel.getInstance()
                instance.walletModel = model
                Log.d(TAG, "Wallet model updated")
                if (usesDataFeed) {
                    if (BaseActivity.isLoggedIn()) {
                        view?.onPermissionGranted()
                    } else {
                        applyCountrySettings()
                    }
                } else {
                    view?.onUpdateCheck()
                }
                return
            }
        }
        val url = FlirtController.getInstance().baseUrl + "config/wallet"
        val transaction: CachedXmlTransaction = object : CachedXmlTransaction() {
            // The parser writes into ApplicationModel's wallet model, so the result is read back
            // from there. A successful download always ends in onUpdateCheck, whichever mode is
            // active.
            override fun onSuccess(transRes: Int) {
                Log.d("$TAG:wallet", "handleTransactionCompleted()")
                val instance = ApplicationModel.getInstance()
                val parsedWallet = instance.walletModel
                parsedWallet.lastUpdated = System.currentTimeMillis()
                BaseActivity.saveWalletModel(view?.uiActivity, parsedWallet)
                view?.onUpdateCheck()
            }

            override fun onError(error: Exception) {
                Log.e("$TAG:wallet", "handleTransactionError() $url")
                Log.e("$TAG:wallet", "handleTransactionError()", error)
                if (error is FileNotFoundException) {
                    Log.e("$TAG:wallet", "FileNotFoundException ********")
                    view?.onMaintenanceRequired()
                } else if (error is ProtocolException &&
                        error.message.equals("Redirect not supported",
                                ignoreCase = true)) {
                    view?.showBlockedPage(url)
                } else {
                    // A saved copy with products is used even when stale. The flow then skips
                    // onUpdateCheck and continues as it would from a fresh cache in data-feed
                    // mode.
                    val model = BaseActivity.loadWalletModel(view?.uiActivity)
                    if (model != null && model.hasProducts()) {
                        ApplicationModel.getInstance().walletModel = model
                        if (BaseActivity.isLoggedIn()) {
                            view?.onPermissionGranted()
                        } else {
                            applyCountrySettings()
                        }
                    } else {
                        view?.onError(error, error.message)
                    }
                }
            }
        }
        val instance = ApplicationModel.getInstance()
        // The parser is bound to the same wallet instance that onSuccess reads back.
        transaction.setHandler(WalletParser(instance.walletModel))
        transaction.setUrl(url)
        transaction.start()
    }

    /**
     * Downloads the member configuration. Unlike the feeds above, it has no freshness check and
     * runs on every call.
     */
    fun downloadConfig() {
        val factory = TransactionFactory()
        val transaction = factory.create(usesDataFeed, view?.uiActivity)
        val listener: TransactionListener = object : TransactionListener {
            override fun onCompleted(transRes: Int) {
                Log.e(TAG, "Config:handleTransactionCompleted()")
                val loginModel = ApplicationModel.getInstance().loginModel
                // The unread message count is copied into ApplicationModel.newMessages only for a
                // logged-in member who has unread messages.
                if (loginModel.isLoggedIn) {
                    val applicationModel = ApplicationModel.getInstance()
                    val userModel = applicationModel.loginModel.userModel
                    if (userModel.hasUnreadMessages()) {
                        val instance = ApplicationModel.getInstance()
                        instance.newMessages = userModel.unreadMessages
                    }
                }
                // autoLogin is set only in data-feed mode, so in the other mode completion always
                // goes to applyCountrySettings. When authorisation is required, the view proceeds
                // and then either asks for login if auto-login is on and credentials are saved, or
                // logs out.
                if (autoLogin != null && autoLogin?.isAuthorisationRequired!!) {
                    view?.proceed()
                    if (PreferencesHelper.isAutoLogin(view?.uiActivity)
                            && settingsModel!!.hasUsernameAndPassword()) {
                        Log.e(TAG, "attempt Auto-Login")
                        view?.onLoginRequired()
                    } else {
                        view?.onLogout()
                    }
                } else {
                    applyCountrySettings()
                }
            }

            override fun onError(ex: Exception?): Boolean {
                Log.e(TAG, "Inside Transaction Strat:handleTransactionError()", ex)
                if (ex is FileNotFoundException) {
                    Log.e(TAG, "FileNotFoundException ********")
                    view?.onMaintenanceRequired()
                    return true
                } else if (ex is AuthenticationException) {
                    // An authentication failure clears the login and deletes the key held by
                    // DocumentController before calling onLogout.
                    val instance = ApplicationModel.getInstance()
                    instance.loginModel.logout()
                    // Saved, so the app that onLogout starts again reads the logged-out member.
                    BaseActivity.saveLoginModel(instance.loginModel, view?.uiActivity)
                    DocumentController.getController().deleteBcKey()
                    view?.onLogout()
                    return true
                }
                // Other errors do not stop startup when the URL contains mypage/config, the path
                // used in the other mode; they continue to applyCountrySettings. In data-feed mode
                // the path is config, so such errors reach onError.
                val url = transaction.url
                if (url.contains("mypage/config")) {
                    applyCountrySettings()
                } else {
                    view?.onError(ex, ex?.message)
                }
                return true
            }
        }
        // The ErrorParser wrapper is kept in autoLogin so that onCompleted can read
        // isAuthorisationRequired after parsing.
        if (usesDataFeed) {
            autoLogin = ErrorParser(ConfigParser2(
                    ApplicationModel.getInstance().loginModel))
            transaction.addHandler(autoLogin)
        } else {
            transaction.addHandler(ConfigParser())
        }
        transaction.setUploadProgressListener(listener)
        transaction.withPath(if (usesDataFeed) "config" else "mypage/config")
        transaction.performTransaction()
    }

    /**
     * Uses the same one-day cache as the other feeds. Every successful path, whether a fresh
     * cache, a download or a fallback, ends in onPermissionGranted for a logged-in member and in
     * applyCountrySettings otherwise.
     */
    fun downloadVotesFeed() {
        Log.e(TAG, "downloadVotesFeed")
        val model = BaseActivity.loadVotesValueModel(view?.uiActivity)
        if (model != null) {
            val currentTime = System.currentTimeMillis()
            // The votes feed is cached for one day
            if (currentTime - model.lastUpdated < 86400000L) {
                val instance = ApplicationModel.getInstance()
                instance.votesValueModel = model
                Log.d(TAG, "Votes Value model updated")
                if (BaseActivity.isLoggedIn()) {
                    view?.onPermissionGranted()
                } else {
                    applyCountrySettings()
                }
                return
            }
        }
        val url = FlirtController.getInstance().baseUrl + "config/votes"
        val transaction: CachedXmlTransaction = object : CachedXmlTransaction() {
            override fun onSuccess(transRes: Int) {
                Log.d("$TAG:votes", "handleTransactionCompleted()")
                val instance = ApplicationModel.getInstance()
                val votesValue = instance.votesValueModel
                votesValue.lastUpdated = System.currentTimeMillis()
                BaseActivity.saveVotesValueModel(view?.uiActivity, votesValue)
                if (BaseActivity.isLoggedIn()) {
                    view?.onPermissionGranted()
                } else {
                    applyCountrySettings()
                }
            }

            override fun onError(error: Exception) {
                Log.e("$TAG:votes", "handleTransactionError()", error)
                if (error is FileNotFoundException) {
                    Log.e("$TAG:votes", "FileNotFoundException ********")
                    view?.onMaintenanceRequired()
                } else if (error is ProtocolException &&
                        error.message.equals("Redirect not supported",
                                ignoreCase = true)) {
                    view?.showBlockedPage(url)
                } else {
                    // Saved votes that contain entries are used even when stale.
                    val model = BaseActivity.loadVotesValueModel(view?.uiActivity)
                    if (model != null && model.hasVotes()) {
                        ApplicationModel.getInstance().votesValueModel = model
                        if (BaseActivity.isLoggedIn()) {
                            view?.onPermissionGranted()
                        } else {
                            applyCountrySettings()
                        }
                    } else {
                        view?.onError(error, error.message)
                    }
                }
            }
        }
        val instance = ApplicationModel.getInstance()
        transaction.setHandler(VotesParser(instance.votesValueModel))
        transaction.setUrl(url)
        transaction.start()
    }

    /**
     * Final step: reconciles the saved country with the device's, picks the NAS country and
     * default network, saves everything and sends the view home.
     */
    fun applyCountrySettings() {
        val wallet = ApplicationModel.getInstance().walletModel
        Log.d(TAG, wallet.products.toString())
        val countryCode = BaseActivity.getCountryCode(view?.uiActivity)
        // A different country, compared case-insensitively, also clears networkCode, so a network
        // chosen for the old country is not carried over. When the country is the same, the saved
        // network is kept.
        if (settingsModel!!.countryCode == null) {
            settingsModel!!.setCountryCode(countryCode)
        } else if (!countryCode.equals(settingsModel!!.countryCode, ignoreCase = true)) {
            settingsModel!!.setCountryCode(countryCode)
            settingsModel!!.networkCode = null
        } else {
            settingsModel!!.networkCode
        }
        // An exact match sets userCountryCode and stops the loop, while each ZZ entry reached
        // first sets ZZ, which a later match overrides. With [ZZ, GB] and device GB, i=0 sets ZZ
        // and i=1 sets GB. With [GB, ZZ] and device FR the result is ZZ. An empty list leaves
        // userCountryCode unchanged.
        for (i in nasModel!!.nasCountries.indices) {
            var model = nasModel!!.nasCountries[i]
            if (model.countryCode.equals(countryCode, ignoreCase = true)) {
                Log.d(TAG, "Found matching Country: $countryCode")
                nasModel!!.userCountryCode = countryCode
                break
            } else {
                model = nasModel!!.nasCountries[i]
                if (model.countryCode.equals("ZZ", ignoreCase = true)) {
                    Log.d(TAG, "Using default Country Code: $countryCode")
                    nasModel!!.userCountryCode = "ZZ"
                } else {
                    Log.e(TAG, "Default country not present $countryCode")
                }
            }
        }
        // When the chosen country does not offer network selection, its first NAS network becomes
        // the network code, replacing any saved one.
        val userCountryModel = nasModel!!.userCountryModel
        if (userCountryModel != null) {
            if (!userCountryModel.isNetworkSelection && userCountryModel.hasNasNetworks()) {
                val network = userCountryModel.nasNetworks[0]
                settingsModel!!.networkCode = network.networkName
                Log.d(TAG, "*************  Network: " + settingsModel!!.networkCode)
            }
        }
        // Settings are saved even when nothing changed, and the feed with its user country (which
        // CallChargesView reads from the saved copy), and then the view moves to home.
        BaseActivity.saveSettingsModel(view?.uiActivity, settingsModel)
        BaseActivity.saveNasModel(view?.uiActivity, nasModel)
        view?.navigateHome()
    }

    /**
     * Left empty; the IP location result arrives through the local callback object in
     * downloadIpLocation instead.
     */
    override fun onDocumentReady(url: String?) {
    }

    override fun onDocumentError(url: String?, ex: Exception?) {
    }

    companion object {
        /**
         * Log tag. The NAS, wallet and votes handlers append :nas, :wallet or :votes to it.
         */
        private const val TAG = "SplashPresenter"
    }
}
