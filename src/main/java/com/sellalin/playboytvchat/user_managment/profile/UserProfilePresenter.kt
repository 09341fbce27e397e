/*
 * Drives a profile screen by loading documents and updating the view from their results. Whether
 * SettingsHolder reports a tablet decides which controller and path each request uses. onReady
 * requests a config document, and saveSettings downloads the user. Both outcomes end up requesting
 * the gallery document, and all document results come back through onDocumentReady or
 * onDocumentError. The main photo URL is built from loginModel, which is set in onAttach and
 * re-read on every document result. onStop2 turns the user's stored coordinates into a short place
 * name with Geocoder on a background task and saves it.
 */
package com.sellalin.playboytvchat.user_managment.profile

import android.location.Geocoder
import android.os.AsyncTask
import android.util.Log
import com.sellalin.common.filecache.FileObjectListener
import com.sellalin.playboytvchat.base.BaseActivity
import com.sellalin.playboytvchat.base.BasePresenter
import com.sellalin.playboytvchat.controller.AuthenticationException
import com.sellalin.playboytvchat.controller.ConfigParser
import com.sellalin.playboytvchat.controller.ConfigParser2
import com.sellalin.playboytvchat.controller.DocumentController
import com.sellalin.playboytvchat.controller.ErrorParser
import com.sellalin.playboytvchat.controller.FlirtController
import com.sellalin.playboytvchat.controller.MyPhotosParser
import com.sellalin.playboytvchat.controller.ProfileLocationUpdater
import com.sellalin.playboytvchat.login.LoginModel
import com.sellalin.playboytvchat.model.ApplicationModel
import com.sellalin.playboytvchat.model.SettingsHolder
import com.sellalin.playboytvchat.model.UserModel
import java.io.IOException
import java.text.SimpleDateFormat

class UserProfilePresenter : BasePresenter<ProfileSettingsContract.SettingsView?>,
    FileObjectListener,
    ProfileSettingsContract.SettingsPresenter {
    /**
     * Supplies photosPath and userModel for every picture URL; it stays null until onAttach or the
     * first onDocumentReady assigns it.
     */
    private var loginModel: LoginModel? = null
    /**
     * Maximum number of addresses requested from Geocoder, although only the first one returned is
     * used.
     */
    private val maxResults = 5
    /**
     * Assigned only on the tablet branch of onReady, so that onDocumentReady can later ask the
     * same parser whether authorisation is required.
     */
    private var configCallback: ErrorParser? = null
    private val dateFormat = SimpleDateFormat("yyyy/MM/dd")

    constructor(view: ProfileSettingsContract.SettingsView) : super(view) {}

    /**
     * Does nothing when the view is detached or has no activity; otherwise ProfileLocationUpdater
     * receives the activity.
     */
    override fun loadSettings() {
        Log.e(TAG, "updateProfileLocation() ")
        if (isViewAttached() && view!!.uiActivity != null) {
            ProfileLocationUpdater.updateProfileLocation(view!!.uiActivity)
        }
    }

    /**
     * The controller is given this presenter as listener, so the parsed config reaches
     * onDocumentReady with a URL containing "config". view!! throws if no view is set.
     */
    override fun onReady() {
        view?.onCallEnded()
        if (SettingsHolder.getInstance(view!!.uiActivity).isTablet()) {
            configCallback = ErrorParser(ConfigParser2(loginModel))
            DocumentController.getInstance().parseDocument(
                view?.uiActivity,
                this,
                "config",
                configCallback
            )
        } else {
            FlirtController.getInstance().loadDocument(
                view?.uiActivity,
                this,
                "mypage/config",
                ConfigParser()
            )
        }
    }

    override fun onAttach() {
        loginModel = ApplicationModel.getInstance().loginModel
    }

    /**
     * Shows a photo only when the stored main photo has an extra-large version; unlike
     * updateMainProfilePic, it has no fallback to the large size.
     */
    override fun onStart() {
        if (ApplicationModel.getInstance().myUserPhotosModel.hasPhotos()) {
            val photosModel = ApplicationModel.getInstance().myUserPhotosModel
            val photoItem = photosModel.mainPhoto
            if (photoItem != null && photoItem.hasXLargePhoto()) {
                val picture = loginModel?.photosPath + "/" + photoItem.xLarge
                view?.showConsent(picture, this)
            }
        }
    }

    override fun onResume() {}

    override fun onStop() {}

    /**
     * Tries extra-large first, then large. With a null user, no photos or neither size, an empty
     * string is still passed to showConsent, so the view is always called.
     */
    fun updateMainProfilePic(userModel: UserModel?) {
        Log.e(TAG, "updateMainProfilePic")
        var picture = ""
        if (userModel != null && userModel.photos != null && userModel.photos.hasXLargePhoto()) {
            picture = loginModel?.photosPath + "/" + userModel.photos.xLarge
        } else if (userModel != null && userModel.photos != null && userModel.photos.hasLargePhoto()) {
            picture = loginModel?.photosPath + "/" + userModel.photos.large
        }
        view?.showConsent(picture, this)
        view?.enableFeatureMe()
    }

    override fun saveSettings() {
        Log.e(TAG, "downloadUserInfo")

        // Starts from the login model's current user. A successful load updates the picture and
        // then requests the gallery.
        val userDownloader = UserDownloader(loginModel?.userModel, object : UserDownloader.Callback {
            override fun onUserLoaded(user: UserModel) {
                Log.e(TAG, "Info user parsed")
                view?.showProgress()
                updateMainProfilePic(user)
                // the tablet's config returns before the gallery request, so the photo count comes from here
                openGalleryEdit()
            }

            // A failed download only re-enables the feature; the gallery is not requested.
            override fun onDownloadFailed(ex: Exception) {
                Log.e(TAG, "onUserParseError")
                ex.printStackTrace()
                view?.enableFeatureMe()
            }
        })
        userDownloader.download(view?.uiActivity)
    }

    /**
     * Only an AuthenticationException changes the UI; every other error is just logged.
     */
    override fun onDocumentError(url: String, e: Exception) {
        Log.e(TAG, "handleDocumentParseError " + e)
        if (e is AuthenticationException) {
            view?.onDisconnected()
            view?.enableEmail()
        }
    }

    /**
     * The order of checks matters. This method itself requests the gallery at its end, so a
     * gallery result must return early before hideProgress, or each gallery result would request
     * the gallery again. For example, "edit_profile/gallery" stops after enableSms, while a
     * phone's "mypage/config" goes on to show the picture and request the gallery.
     */
    override fun onDocumentReady(url: String) {
        Log.e(TAG, "handleDocumentParsed: " + url)
        view?.onDisconnected()
        loginModel = ApplicationModel.getInstance().loginModel
        if (!isViewAttached()) return
        // When the tablet config parser reports that authorisation is required, handling stops
        // here for every URL, including gallery results.
        if (SettingsHolder.getInstance(view!!.uiActivity).isTablet()) {
            if (configCallback != null && configCallback!!.isAuthorisationRequired) {
                Log.e(TAG, "remove old token and try again")
                view?.enableEmail()
                return
            }
        }
        if (url.contains("gallery")) {
            Log.e(TAG, "Gallery updated")
            view?.enableSms()
            return
        }
        view?.hideProgress()
        // A tablet config result ends at showSaved without showing a picture or loading the
        // gallery.
        if (url.contains("config") && SettingsHolder.getInstance(view!!.uiActivity).isTablet()) {
            view?.showSaved()
            return
        }
        if (url.contains("user/") && SettingsHolder.getInstance(view!!.uiActivity).isTablet()) {
            view?.showProgress()
        }
        // Uses the same extra-large-then-large choice as updateMainProfilePic, but calls
        // showConsent only when one of the two sizes exists.
        if (loginModel?.userModel != null && loginModel?.userModel?.photos != null && loginModel?.userModel?.photos!!.hasXLargePhoto()) {
            val picture = loginModel?.photosPath + "/" + loginModel?.userModel?.photos?.xLarge
            view?.showConsent(picture, this)
        } else if (loginModel?.userModel != null && loginModel?.userModel?.photos != null && loginModel?.userModel?.photos!!.hasLargePhoto()) {
            val picture = loginModel?.photosPath + "/" + loginModel?.userModel?.photos?.large
            view?.showConsent(picture, this)
        }
        view?.enableFeatureMe()
        openGalleryEdit()
        // The new-user flag is cleared by the first non-gallery result that gets this far.
        if (ApplicationModel.getInstance().isNewUser) {
            ApplicationModel.getInstance().isNewUser = false
        }
        view?.showError()
    }

    /**
     * Posts the request to the UI thread. The tablet branch takes DocumentController.newInstance()
     * instead of getInstance(). Both results return to onDocumentReady, where the "gallery" check
     * ends handling.
     */
    private fun openGalleryEdit() {
        val me = this
        if (!isViewAttached()) {
            return
        }
        view?.uiActivity?.runOnUiThread {
            if (SettingsHolder.getInstance(view!!.uiActivity).isTablet()) {
                DocumentController.newInstance().parseDocument(
                    me.view!!.uiActivity,
                    me,
                    "edit_profile/gallery",
                    MyPhotosParser("data")
                )
            } else {
                FlirtController.getInstance().loadDocument(
                    me.view!!.uiActivity,
                    me,
                    "mypage/edit/gallery/list",
                    MyPhotosParser()
                )
            }
        }
    }

    override fun onDownloadProgress(identifier: String?, progress: Int) {}
    /**
     * Passes the cached file's identifier to the view; download progress is ignored.
     */
    override fun onFileCached(identifier: String?) {
        view?.showMessage(identifier)
    }

    override fun onFileError(identifier: String?, e: Exception?) {
        Log.e(TAG, "handleFileObjectCacheError: " + identifier)
        e?.printStackTrace()
    }

    override fun onStop2() {
        val locationModel = loginModel?.userModel
        // -100.0 marks a coordinate that could not be read
        var longitude = -100.0
        var latitude = -100.0
        if (!locationModel!!.hasCoordinates()) return
        try {
            latitude = loginModel?.userModel?.latitude!!.toDouble()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        try {
            longitude = loginModel?.userModel?.longitude!!.toDouble()
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
        if (latitude != -100.0 && longitude != -100.0) {
            doLocationRequest(latitude, longitude)
        }
    }

    /**
     * Compares against the saved address model and skips geocoding when hasCoordinatesChanged
     * reports no change, so repeated stops with the same position cost no lookup.
     */
    private fun doLocationRequest(latitude: Double, longitude: Double) {
        Log.i(TAG, "Lat: $latitude, long: $longitude")
        val locationModel = BaseActivity.loadAddressLocationModel(view?.uiActivity)
        if (!locationModel.hasCoordinatesChanged(latitude, longitude)) {
            Log.e(TAG, "Skipping Address Lookup")
            return
        }
        // getFromLocation blocks on I/O, so it runs in doInBackground. On IOException nothing is
        // saved, but onPostExecute still runs.
        object : AsyncTask<Void?, Void?, Void?>() {
            override fun doInBackground(vararg p0: Void?): Void? {
                val geocoder = Geocoder(view!!.uiActivity)
                try {
                    val addresses = geocoder.getFromLocation(latitude, longitude, maxResults)
                    if (addresses != null && addresses.size > 0) {
                        val address = addresses[0]
                        Log.i(
                            TAG,
                            "Country: " + address.countryName
                        )
                        Log.i(
                            TAG,
                            "Locality: " + address.locality
                        )
                        Log.i(
                            TAG,
                            "Admin Area: " + address.adminArea
                        )
                        Log.i(
                            TAG,
                            "Sub Admin: " + address.subAdminArea
                        )
                        Log.i(
                            TAG,
                            "Sub Locality: " + address.subLocality
                        )
                        // For example, locality "Lyon" with country "France" gives "Lyon, France".
                        // With no local field set, only "France" is written. With nothing at all,
                        // an empty string is saved.
                        val sb = StringBuilder()
                        // The first available place name, followed by the country when one was found
                        var hasLocalName = true
                        if (address.locality != null) {
                            sb.append(address.locality)
                        } else if (address.adminArea != null) {
                            sb.append(address.adminArea)
                        } else if (address.subLocality != null) {
                            sb.append(address.subLocality)
                        } else if (address.subAdminArea != null) {
                            sb.append(address.subAdminArea)
                        } else {
                            if (address.countryName != null) sb.append(address.countryName)
                            hasLocalName = false
                        }
                        if (hasLocalName && address.countryName != null) {
                            sb.append(", ")
                            sb.append(address.countryName)
                        }
                        // The coordinates and timestamp are written with the address line, so the
                        // next hasCoordinatesChanged check compares against this lookup.
                        locationModel.latitude = latitude
                        locationModel.longitude = longitude
                        locationModel.addressLine = sb.toString()
                        locationModel.lastUpdated = System.currentTimeMillis()
                        BaseActivity.saveAddressLocationModel(view?.uiActivity, locationModel)
                    }
                } catch (e: IOException) {
                    e.printStackTrace()
                }
                return null
            }

            /**
             * Runs on the main thread after the background work, whether or not an address was
             * found, and re-enables the feature.
             */
            override fun onPostExecute(aVoid: Void?) {
                Log.e(TAG, "doLocationRequest:onPostExecute")
                view?.enableFeatureMe()
            }
        }.execute()
    }

    companion object {
        private val TAG = "UserProfilePresenter"
    }
}
