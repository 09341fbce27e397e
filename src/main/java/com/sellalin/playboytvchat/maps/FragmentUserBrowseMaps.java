package com.sellalin.playboytvchat.maps;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.sellalin.common.filecache.FileObjectCache;
import com.sellalin.common.locale.Optional;
import com.sellalin.maleforce.model.MapGalleryData;
import com.sellalin.playboytvchat.base.BaseActivity;
import com.sellalin.playboytvchat.billing.UserActionListener;
import com.sellalin.playboytvchat.browse.FragmentBrowse;
import com.sellalin.playboytvchat.model.ApplicationModel;
import com.sellalin.playboytvchat.model.UserFilterModel;
import com.sellalin.playboytvchat.model.UserModel;
import com.sellalin.playboytvchat.utils.AnalyticsTracker;
import com.sellalin.xpandedlibrary.R;

/**
 * The browse tab's map on large screens: bubbles (members counted around a point) and members
 * with a location, from MapPresenter, around wherever the camera stops. A tap on a bubble zooms in
 * on it and opens the members near it (MapListGridActivity); a tap on a member opens the profile.
 * The address field moves the map to a searched place. Camera position and zoom are kept in
 * MapSettings. It is a FragmentBrowse, so the tab holder can refresh it like the other tabs.
 */
public class FragmentUserBrowseMaps extends FragmentBrowse implements MapContract.MapView, MapSurface.Listener {

    private static final String TAG = "FragmentUserBrowseMaps";
    private static final String PLAY_SERVICES_PACKAGE = "com.google.android.gms";
    /** Zoom steps added when a bubble is tapped, up to the closest zoom. */
    static final float BUBBLE_ZOOM_STEP = 2f;
    static final float MAX_ZOOM = 21f;

    private MapPresenter presenter;
    private UserActionListener observer;
    private MapView mapView;
    private MapSurface map;
    private ProgressBar progressBar;
    private EditText searchText;
    /** Set by a tap on a bubble: when the camera stops there, the gallery of that point opens. */
    private LatLng gallerySource;
    /** The camera follows the first location fix only, until the GPS button asks again. */
    private boolean centredOnLocation = false;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof UserActionListener) {
            observer = (UserActionListener) activity;
        }
    }

    @Override
    protected UserActionListener getListener() {
        return observer;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.e(TAG, "onCreateView");
        View rootView = inflater.inflate(R.layout.fragment_browse_maps, container, false);
        progressBar = (ProgressBar) rootView.findViewById(R.id.map_progress);
        searchText = (EditText) rootView.findViewById(R.id.map_search_text);
        searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    searchAddress(v.getText().toString());
                    return true;
                }
                return false;
            }
        });

        presenter = new MapPresenter(this);
        presenter.onAttach();

        FrameLayout mapContainer = (FrameLayout) rootView.findViewById(R.id.map_container);
        if (hasPlayServices(getHostActivity())) {
            mapView = new MapView(getHostActivity());
            mapContainer.addView(mapView);
            mapView.onCreate(savedInstanceState);
            mapView.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    setMap(new GoogleMapSurface(googleMap));
                }
            });
        } else {
            // No Google map can be drawn: the plain stand-in keeps the markers and the camera.
            setMap(new PlainMapSurface(null, MapSettings.getInstance().getZoom()));
        }
        AnalyticsTracker.getInstance(getHostActivity().getApplication(), getHostActivity()).trackView("browse_maps");
        return rootView;
    }

    static boolean hasPlayServices(Context context) {
        try {
            context.getPackageManager().getPackageInfo(PLAY_SERVICES_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * The map starts where it was left (MapSettings), else at the member's last known position,
     * else it waits for a location fix.
     */
    void setMap(MapSurface surface) {
        map = surface;
        map.setListener(this);
        LatLng start = getStartPosition();
        if (start != null) {
            centredOnLocation = true;
            map.moveCamera(start, MapSettings.getInstance().getZoom());
        } else {
            presenter.doLocationRequest();
        }
    }

    MapSurface getMap() {
        return map;
    }

    private static LatLng getStartPosition() {
        MapSettings settings = MapSettings.getInstance();
        if (settings.getLatitude() != 0 || settings.getLongitude() != 0) {
            return new LatLng(settings.getLatitude(), settings.getLongitude());
        }
        try {
            double latitude = Double.parseDouble(ApplicationModel.getInstance().getLatitude());
            double longitude = Double.parseDouble(ApplicationModel.getInstance().getLongitude());
            return new LatLng(latitude, longitude);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Half the width of the map in km at this zoom (Web Mercator: 156,543 m per dp at zoom 0 on
     * the equator, halved with each zoom step and shrinking with the cosine of the latitude).
     */
    static double visibleRadiusKm(double latitude, float zoom, float widthDp) {
        double metresPerDp = 156543.03392 * Math.cos(Math.toRadians(latitude)) / Math.pow(2, zoom);
        return metresPerDp * widthDp / 2 / 1000;
    }

    // -------------------------------------------------------------------------
    // The map's events
    // -------------------------------------------------------------------------

    /**
     * Keeps the camera in MapSettings. After a bubble tap the gallery of that point opens;
     * otherwise the bubbles around the new position load.
     */
    @Override
    public void onCameraIdle() {
        LatLng target = map != null ? map.getCameraTarget() : null;
        if (target == null) {
            return;
        }
        MapSettings settings = MapSettings.getInstance();
        settings.setLatitude(target.latitude);
        settings.setLongitude(target.longitude);
        settings.setZoom(map.getZoom());
        if (gallerySource != null) {
            presenter.onCameraIdle();
        } else {
            loadBubbles();
        }
    }

    @Override
    public boolean onMarkerClick(Object tag, LatLng position) {
        if (tag instanceof UserModel) {
            UserModel user = (UserModel) tag;
            if (getListener() != null) {
                getListener().onUserClicked(user, ApplicationModel.getInstance().getDataModel(), false);
            } else {
                openMemberProfile(user, ApplicationModel.getInstance().getDataModel());
            }
            return true;
        }
        if (tag instanceof Integer) {
            gallerySource = position;
            map.moveCamera(position, Math.min(MAX_ZOOM, map.getZoom() + BUBBLE_ZOOM_STEP));
            return true;
        }
        return false;
    }

    private void loadBubbles() {
        LatLng target = map != null ? map.getCameraTarget() : null;
        if (target == null || !isAdded()) {
            return;
        }
        float density = getResources().getDisplayMetrics().density;
        View view = getView();
        int widthPx = view != null && view.getWidth() > 0 ? view.getWidth() : getResources().getDisplayMetrics().widthPixels;
        presenter.loadBubbles(target, (int) map.getZoom(), visibleRadiusKm(target.latitude, map.getZoom(), widthPx / density));
    }

    private void searchAddress(String address) {
        if (address != null && address.trim().length() > 0) {
            presenter.geocodeAddress(address.trim());
        }
    }

    // -------------------------------------------------------------------------
    // The tab holder's calls
    // -------------------------------------------------------------------------

    /**
     * The toolbar's GPS button: the map goes to the member's position.
     */
    public void onGpsSelected() {
        centredOnLocation = false;
        presenter.doLocationRequest();
    }

    @Override
    public void onLocationPermissionGranted() {
        presenter.doLocationRequest();
    }

    /**
     * FragmentBrowse's location request (also after the permission explanation) is the
     * presenter's here.
     */
    @Override
    protected void requestLocation() {
        presenter.doLocationRequest();
    }

    @Override
    public void onRefresh() {
        loadBubbles();
    }

    @Override
    public void downloadFeed() {
        loadBubbles();
    }

    /**
     * The map shows every member around the point; the filter is not sent, the bubbles reload.
     */
    @Override
    public void applyFilter(UserFilterModel filter) {
        loadBubbles();
    }

    // -------------------------------------------------------------------------
    // MapContract.MapView
    // -------------------------------------------------------------------------

    @Override
    public Activity getUiActivity() {
        return getActivity();
    }

    /** The presenter's "loading on": a bubbles request went out. */
    @Override
    public void onCallEnded() {
        setProgressVisible(true);
    }

    /** The presenter's "loading off": bubbles or a marker photo arrived. */
    @Override
    public void onDisconnected() {
        setProgressVisible(false);
    }

    /** Called right before the new bubbles and members are drawn: the old markers go. */
    @Override
    public void showProgress() {
        if (map != null) {
            map.clear();
        }
    }

    /** An address search starts: the keyboard closes, the progress shows. */
    @Override
    public void hideProgress() {
        if (searchText != null && getActivity() != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
        }
        setProgressVisible(true);
    }

    /** The address search ended, found or not. */
    @Override
    public void showLoading() {
        setProgressVisible(false);
    }

    private void setProgressVisible(boolean visible) {
        if (progressBar != null) {
            progressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void addBubbleMarker(LatLng latLng, int number) {
        if (map != null) {
            map.addMarker(latLng, makeBubbleIcon(number), String.valueOf(number), Integer.valueOf(number));
        }
    }

    @Override
    public void addUserMarker(LatLng latLng, UserModel model, String photo) {
        if (map != null) {
            map.addMarker(latLng, makeUserIcon(photo), model.getProfileName(), model);
        }
    }

    @Override
    public void showMapGallery(MapGalleryData data) {
        gallerySource = null;
        Intent intent = new Intent(getHostActivity(), MapListGridActivity.class);
        intent.putExtra("DATA", data);
        startActivity(intent);
    }

    @Override
    public Optional<LatLng> getLatLngSource() {
        return Optional.ofNullable(gallerySource);
    }

    @Override
    public void showPermissionRequest() {
        requestLocationPermission();
    }

    @Override
    public void showPermissionDenied() {
        showAlertDialog(34, getString(R.string.location), getString(R.string.location_permission_explained),
                getString(R.string.grant), getString(R.string.close));
    }

    @Override
    public void showPermissionDisabled() {
        showAlertDialog(35, getString(R.string.location), getString(R.string.location_permission_go_to_settings),
                getString(R.string.settings), getString(R.string.close));
    }

    @Override
    public void moveToCoordinates(Double latitude, Double longitude) {
        if (map != null) {
            map.moveCamera(new LatLng(latitude, longitude), map.getZoom());
        }
    }

    /** The address of the map's position, shown in the empty search field. */
    @Override
    public void showAddress(String address) {
        if (searchText != null) {
            searchText.setHint(address);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        if (location != null && map != null && !centredOnLocation) {
            centredOnLocation = true;
            map.moveCamera(new LatLng(location.getLatitude(), location.getLongitude()), MapSettings.getInstance().getZoom());
        }
    }

    @Override
    public void onError(Exception e, String errorMessage) {
        Log.e(TAG, "onError " + errorMessage, e);
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setProgressVisible(false);
                    if (isAdded()) {
                        Toast.makeText(getActivity(), R.string.error, Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }

    // -------------------------------------------------------------------------
    // Marker icons
    // -------------------------------------------------------------------------

    /** A round badge with the number of members. */
    private Bitmap makeBubbleIcon(int number) {
        float density = getResources().getDisplayMetrics().density;
        int size = (int) (40 * density);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(getResources().getColor(R.color.theme_color));
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        paint.setColor(0xFFFFFFFF);
        paint.setTextSize(14 * density);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(String.valueOf(number), size / 2f, size / 2f - (paint.descent() + paint.ascent()) / 2, paint);
        return bitmap;
    }

    /** The member's photo when it is cached, else the avatar of the gender looked for. */
    private Bitmap makeUserIcon(String photoUrl) {
        int size = (int) (48 * getResources().getDisplayMetrics().density);
        Bitmap photo = null;
        if (photoUrl != null && FileObjectCache.getInstance().isCached(photoUrl)) {
            photo = FileObjectCache.getInstance().loadBitmap(photoUrl);
        }
        if (photo == null) {
            photo = BitmapFactory.decodeResource(getResources(), BaseActivity.usesMaleAvatar(getHostActivity())
                    ? R.drawable.avatar_male_thumbnail : R.drawable.avatar_female_thumbnail);
        }
        return photo != null ? Bitmap.createScaledBitmap(photo, size, size, true) : null;
    }

    // -------------------------------------------------------------------------
    // Lifecycle: Google's MapView follows the fragment
    // -------------------------------------------------------------------------

    @Override
    public void onResume() {
        super.onResume();
        if (mapView != null) {
            mapView.onResume();
        }
    }

    @Override
    public void onPause() {
        if (mapView != null) {
            mapView.onPause();
        }
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mapView != null) {
            mapView.onSaveInstanceState(outState);
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (mapView != null) {
            mapView.onLowMemory();
        }
    }

    @Override
    public void onDestroyView() {
        if (presenter != null) {
            presenter.onDetach();
        }
        if (mapView != null) {
            mapView.onDestroy();
            mapView = null;
        }
        map = null;
        super.onDestroyView();
    }
}
