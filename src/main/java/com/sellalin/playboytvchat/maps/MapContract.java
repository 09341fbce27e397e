/*
 * Declares what the map presenter calls on its screen. MapView adds marker, gallery, progress,
 * permission and address calls to the location callback, and MapBaseView only carries the ready
 * listener.
 */
package com.sellalin.playboytvchat.maps;

import com.sellalin.common.locale.Optional;
import com.sellalin.maleforce.model.MapGalleryData;
import com.sellalin.playboytvchat.model.UserModel;
import com.google.android.gms.maps.model.LatLng;

public interface MapContract {

    interface MapBaseView extends MapLocationContract.MapBaseListener {

    }

    interface MapView extends MapLocationContract.LocationCallback {
        void showProgress();
        void addBubbleMarker(LatLng latLng, int number);
        /**
         * photo is the URL of the user's medium photo, or null when the user has none.
         */
        void addUserMarker(LatLng latLng, UserModel model, String photo);
        void showMapGallery(MapGalleryData data);
        Optional<LatLng> getLatLngSource();
        void showLoading();
        void hideProgress();
        void showPermissionRequest();
        void showPermissionDenied();
        void showPermissionDisabled();

        void moveToCoordinates(Double latitude, Double longitude);

        void showAddress(String address);

    }
}
