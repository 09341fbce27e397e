/*
 * Drives the map screen. It asks for location permission, tracks the device position, loads bubble
 * and user markers around the map centre, and turns addresses into coordinates and coordinates
 * into addresses. onAttach must run first, since it creates the location service and the
 * MemberModel that later calls use. loadBubbles starts a reverse-geocode and a bubbles download;
 * BubblesParser fills memberModel, and onDocumentReady pushes its bubbles and users to the view on
 * the UI thread and queues user photos in FileObjectCache. The two AsyncTasks write their results
 * into presenter fields in the background and read them in onPostExecute; onDetach cancels them
 * and stops location updates.
 */
package com.sellalin.playboytvchat.maps;

import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.util.Log;

import com.sellalin.common.filecache.FileObjectCache;
import com.sellalin.common.filecache.FileObjectListener;
import com.sellalin.maleforce.model.MapGalleryData;
import com.sellalin.playboytvchat.base.BasePresenter;
import com.sellalin.playboytvchat.billing.AppLocationListener;
import com.sellalin.playboytvchat.controller.DocumentController;
import com.sellalin.playboytvchat.controller.ProfileLocationUpdater;
import com.sellalin.playboytvchat.model.ApplicationModel;
import com.sellalin.playboytvchat.model.MemberModel;
import com.sellalin.playboytvchat.model.UserModel;
import com.sellalin.playboytvchat.permission.PermissionUtil;
import com.sellalin.playboytvchat.permission.StateListener;
import com.sellalin.playboytvchat.service.AppLocationService;
import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Locale;

public class MapPresenter extends BasePresenter<MapContract.MapView> implements FileObjectListener, MapContract.MapBaseView {
    /**
     * Each new request replaces these references, so onDetach cancels only the most recent task of
     * each kind.
     */
    private GeocodeTask geocodeTask;
    private ReverseGeocodeTask reverseTask;
    /**
     * Written by the tasks' background threads and read in their onPostExecute; set to null after
     * a geocoder IOException.
     */
    private List<Address> searchResults;
    private List<Address> addresses;
    /**
     * Null until onAttach. The same instance is handed to every BubblesParser, which clears it at
     * the start of each parse.
     */
    private MemberModel memberModel = null;
    private AppLocationService locationService;

    public MapPresenter(MapContract.MapView view) {
        super(view);
    }

    @Override
    public void onAttach() {
        locationService = new AppLocationService(
                view.getUiActivity());
        memberModel = new MemberModel();
    }

    @Override
    public void onDetach() {
        super.onDetach();

        if (geocodeTask != null) {
            geocodeTask.cancel(true);
        }
        if (reverseTask != null) {
            reverseTask.cancel(true);
        }
        // Updates still waiting for their first fix would keep reaching this presenter.
        if (locationService != null) {
            locationService.stopLocationUpdates();
        }
    }

    /**
     * Each permission outcome maps to one view call, except onDisable, which goes on to request
     * location. View calls are skipped once the view is detached.
     */
    public void doLocationRequest() {
        Log.e("LocationPresenter", "doLocationRequest *************************");

        PermissionUtil.INSTANCE.requestLocationPermission(view.getUiActivity(), new StateListener() {
            @Override
            public void onShow() {
                Log.e("LocationPresenter", "onNeedPermission");

                if (isViewAttached()) {
                    view.showPermissionRequest();
                }
            }

            @Override
            public void onHide() {
                Log.e("LocationPresenter", "onPermissionPreviouslyDenied");
                if (isViewAttached()) {
                    view.showPermissionDenied();
                }
            }

            @Override
            public void onEnable() {
                Log.e("LocationPresenter", "onPermissionDisabled");
                if (isViewAttached()) {
                    view.showPermissionDisabled();
                }
            }

            @Override
            public void onDisable() {
                Log.e("LocationPresenter", "onPermissionGranted");
                requestLocation();
            }
        });
    }

    private void requestLocation() {
        Log.e("LocationPresenter", "requestLocation");
        // Later fixes arrive through handleLocation, which also updates the profile location.
        AppLocationListener locationListener2 = this::handleLocation;
        Location location = locationService.startLocationUpdates(LocationManager.NETWORK_PROVIDER, locationListener2);
        // A location returned directly by startLocationUpdates is applied at once like a later
        // fix, but without the profile update.
        if (location != null) {
            double latitude = location.getLatitude();
            double longitude = location.getLongitude();

            // Coordinates are stored as text, e.g. 51.5 becomes "51.5".
            ApplicationModel.getInstance().setLatitude("" + latitude);
            ApplicationModel.getInstance().setLongitude("" + longitude);
            if (isViewAttached()) {
                view.onLocationChanged(location);
            }
        }
    }

    private void handleLocation(Location location) {
        if (location != null) {
            double latitude = location.getLatitude();
            double longitude = location.getLongitude();

            ApplicationModel.getInstance().setLatitude("" + latitude);
            ApplicationModel.getInstance().setLongitude("" + longitude);
            if (isViewAttached()) {
                view.onLocationChanged(location);

                // The profile update runs only while a view is attached, since it needs the view's
                // activity.
                ProfileLocationUpdater.INSTANCE.updateProfileLocation(view.getUiActivity());
            }
        }
    }

    public void loadBubbles(LatLng latLng, int zoomLevel, double radiusIncrement) {
        Log.e("LocationPresenter", "Zoom Level: " + zoomLevel);
        // The address lookup runs as its own task and does not wait for the bubbles download.
        reverseGeocode(latLng);

        // Example: centre 51.5, -0.12 at zoom 12 with increment 1.5 gives
        // bubbles/51.5/-0.12/12/1.5.
        String url = "bubbles/";
        url += Double.toString(latLng.latitude) + "/";
        url += Double.toString(latLng.longitude) + "/";
        url += zoomLevel + "/";
        url += radiusIncrement;
        Log.e("LocationPresenter", "map url " + url + " distance " + radiusIncrement);

        if (isViewAttached()) {
            view.onCallEnded();
        }

        // Each load uses a new parser over the shared memberModel; the result arrives in
        // onDocumentReady or onDocumentError.
        BubblesParser bubblesParser = new BubblesParser(this.memberModel);
        DocumentController.newInstance().parseDocument(view.getUiActivity(), this, url, bubblesParser);
    }

    public void geocodeAddress(String searchString) {
        geocodeTask = new GeocodeTask(this);
        geocodeTask.execute(searchString);
    }

    public void onCameraIdle() {
        if (isViewAttached()) {
            // When the view returns an empty Optional, no gallery is shown.
            view.getLatLngSource().ifPresent(this::showMapGallery);
        }
    }

    private void showMapGallery(LatLng latLng) {
        // The gallery gets the users from the last parsed document. The point is narrowed to
        // float, which keeps about seven significant digits.
        MapGalleryData data = new MapGalleryData(memberModel.getUsers());
        double latitude = latLng.latitude;
        double longitude = latLng.longitude;
        data.setLatitude((float) latitude);
        data.setLongitude((float) longitude);

        view.showMapGallery(data);
    }

    private void reverseGeocode(LatLng latLng) {
        reverseTask = new ReverseGeocodeTask(this);
        reverseTask.execute(latLng);
    }

    @Override
    public void onDocumentError(String url, Exception ex) {
        if (isViewAttached()) {
            // Download failures go to the view's error handler with an empty message.
            view.onError(ex, "");
        }
    }

    @Override
    public void onDocumentReady(String url) {
        Log.e("LocationPresenter", "handleDocumentParsed: " + url);

        if (memberModel.hasBubbles()) {
            Log.e("LocationPresenter", "Total Bubbles: " + memberModel.getBubbles().size());
        } else {
            Log.e("LocationPresenter", "NO BUBBLES");
        }

        if (isViewAttached()) {
            // Markers are added on the UI thread, since this callback can arrive from the
            // download's thread.
            view.getUiActivity().runOnUiThread(this::showBubblesAndUsers);
        }
    }

    private void showBubblesAndUsers() {
        view.onDisconnected();

        view.showProgress();

        // Bubbles are added before users, and any entry whose coordinates do not parse is skipped.
        for (BubbleModel model : memberModel.getBubbles()) {
            addBubbleMarker(model);
        }

        for (UserModel model : memberModel.getUsers()) {
            addUserMarker(model);
        }

    }

    private void addBubbleMarker(BubbleModel model) {
        LatLng latLng = null;

        // Null or non-numeric coordinate text throws inside parseDouble. The exception is caught
        // and latLng stays null, so e.g. "abc" adds no marker.
        try {

            Double latitude = Double.parseDouble(model.getLatitude());
            Double longitude = Double.parseDouble(model.getLongitude());
            latLng = new LatLng(latitude, longitude);

        } catch (Exception e) {
            e.printStackTrace();
        }

        if (latLng != null) {
            view.addBubbleMarker(latLng, model.getNumber());
        }
    }

    private void addUserMarker(UserModel model) {
        LatLng latLng = null;
        try {
            Double latitude = Double.parseDouble(model.getLatitude());
            Double longitude = Double.parseDouble(model.getLongitude());
            latLng = new LatLng(latitude, longitude);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // url is the photos path, a slash and the medium photo name, e.g. "p" and "m.jpg" give
        // "p/m.jpg".
        String url = null;
        if (model.getPhotos().hasMediumPhoto()) {
            url = memberModel.getPhotosPath() + "/" + model.getPhotos().getMedium();
            Log.e("LocationPresenter", "Photo Url: " + url);
        }
        // Only uncached photos are queued; the marker still gets the url at once, cached or not.
        if (url != null && !FileObjectCache.getInstance().isCached(url)) {
            FileObjectCache.getInstance().enqueue(url, this, true);
        } else {
            Log.e("LocationPresenter", "NO PHOTO");
        }

        // A user whose coordinates do not parse gets no marker, but its photo may already have
        // been queued above.
        if (latLng != null) {
            view.addUserMarker(latLng, model, url);
        }
    }

    @Override
    public void onFileCached(String url) {
        Log.e("LocationPresenter", "handleFileObjectCached: " + url);

        if (isViewAttached()) {
            // Each cached photo calls hideLoading on the UI thread.
            view.getUiActivity().runOnUiThread(this::hideLoading);
        }
    }

    @Override
    public void onReady() {
    }

    @Override
    public void onDownloadProgress(String url, int progress) {

    }

    @Override
    public void onFileError(String url, Exception ex) {

    }

    private void hideLoading() {
        view.onDisconnected();
    }

    /**
     * Holds the presenter weakly so a pending lookup does not keep it alive. A cleared reference
     * or a detached view makes both steps do nothing.
     */
    static class ReverseGeocodeTask extends AsyncTask<LatLng, Void, Void> {
        private WeakReference<MapPresenter> presenterRef;

        public ReverseGeocodeTask(MapPresenter presenter) {
            this.presenterRef = new WeakReference<>(presenter);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(LatLng... params) {
            MapPresenter presenter = presenterRef.get();
            if (presenter != null && presenter.isViewAttached()) {
                Geocoder geocoder = new Geocoder(presenter.view.getUiActivity(), Locale.getDefault());
                try {
                    // Asks for at most one match for the point.
                    presenter.addresses = geocoder.getFromLocation(params[0].latitude, params[0].longitude, 1);

                } catch (IOException e) {
                    presenter.addresses = null;
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            MapPresenter presenter = presenterRef.get();
            if (presenter != null && presenter.isViewAttached() &&
                    presenter.addresses != null &&
                    presenter.addresses.size() > 0) {

                String address = presenter.addresses.get(0).getAddressLine(0);
                String city = presenter.addresses.get(0).getAddressLine(1);
                String country = presenter.addresses.get(0).getAddressLine(2);
                StringBuilder resultBuilder = new StringBuilder();
                if (address != null) {
                    resultBuilder.append(address);
                } else if (city != null) {
                    resultBuilder.append(city);
                }

                if (resultBuilder.length() > 0 && country != null) {
                    resultBuilder.append(" " + country);
                } else if (country != null) {
                    resultBuilder.append(country);
                }

                Log.d("LocationPresenter", "address: " + address + "\ncity: " + city + "\ncountry: " + country);
                // Nothing is shown when all three lines are null.
                if (resultBuilder.length() > 0) {
                    String result = resultBuilder.toString().replaceAll("[0-9]", "");
                    presenter.view.showAddress(result);
                }
            }
        }
    }

    /**
     * Uses the same weak-reference pattern as the reverse task. onPreExecute runs on the UI thread
     * before the search and hides progress.
     */
    static class GeocodeTask extends AsyncTask<String, Void, Void> {
        private WeakReference<MapPresenter> presenterRef;

        public GeocodeTask(MapPresenter presenter) {
            this.presenterRef = new WeakReference<>(presenter);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            MapPresenter presenter = presenterRef.get();
            if (presenter != null && presenter.isViewAttached()) {
                presenter.view.hideProgress();
            }
        }

        @Override
        protected Void doInBackground(String... params) {
            MapPresenter presenter = presenterRef.get();
            if (presenter != null && presenter.isViewAttached()) {
                Geocoder geocoder = new Geocoder(presenter.view.getUiActivity(), Locale.getDefault());
                try {
                    // Takes the single best match for the typed text.
                    presenter.searchResults = geocoder.getFromLocationName(params[0], 1);
                } catch (IOException e) {
                    presenter.searchResults = null;
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            MapPresenter presenter = presenterRef.get();
            if (presenter != null && presenter.isViewAttached()) {
                // showLoading runs whether or not a match was found; the map moves only when there
                // is at least one result.
                presenter.view.showLoading();

                if (presenter.searchResults != null && presenter.searchResults.size() > 0) {
                    double latitude = presenter.searchResults.get(0).getLatitude();
                    double longitude = presenter.searchResults.get(0).getLongitude();

                    presenter.view.moveToCoordinates(latitude, longitude);

                    Log.i("LocationPresenter", "Latitude: " + latitude + "\nLongitude: " + longitude);
                }
            }

        }
    }
}
