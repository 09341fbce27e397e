/*
 * Shows photos full screen in a swipeable gallery with page dots, either for the signed-in user
 * (extra PERSONAL_PHOTOS) or for another user whose UserModel and DataModel arrive in the intent
 * as serialized byte arrays. Both paths build a URL list and pass it to setupGallery, which
 * creates the dots, adapter and selection listener and then jumps to the POS index. position is
 * shared between the selection listener and dot highlighting.
 */
package com.sellalin.playboytvchat.media_viewer;

import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.sellalin.common.dom.DocumentObject;
import com.sellalin.playboytvchat.base.BaseActivity;
import com.sellalin.playboytvchat.model.ApplicationModel;
import com.sellalin.playboytvchat.model.DataModel;
import com.sellalin.playboytvchat.model.MyUserPhotoModel;
import com.sellalin.playboytvchat.model.MyUserPhotosModel;
import com.sellalin.playboytvchat.model.PhotosModel;
import com.sellalin.playboytvchat.model.UserModel;
import com.sellalin.common.widget.SingleSwipeGallery;
import com.sellalin.playboytvchat.ui.PhotoGalleryAdapter;
import com.sellalin.playboytvchat.utils.UiUtils;
import com.sellalin.xpandedlibrary.R;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

public class PhotosFullScreenView extends BaseActivity {

    private UserModel         user;
    private DataModel         dataModel;
    private SingleSwipeGallery gallery;
    private PhotoGalleryAdapter adapter;
    private List<ImageView>   dots;
    private LinearLayout      dotsLayout;
    private int               position = 0;
    private boolean           personalPhotos = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prepareWindow();

        setContentView(R.layout.photos_full_screen);

        gallery        = (SingleSwipeGallery) findViewById(R.id.photos_gallery);
        personalPhotos = getIntent().getBooleanExtra("PERSONAL_PHOTOS", false);

        if (personalPhotos) {
            position = getIntent().getIntExtra("POS", 0);
            showPersonalPhotos();
        } else {
            // onRegistered may call finish when decoding fails, but onCreate continues; the null
            // check then shows an error toast instead of a gallery.
            onRegistered();

            if (user != null && dataModel != null) {
                showUserPhotos();
            } else {
                showToast(getString(R.string.error), Toast.LENGTH_SHORT);
            }
        }
    }

    /**
     * Reads the start index and decodes both models with DocumentObject.read; if either decode
     * fails, the error is logged and the activity finishes.
     */
    private void onRegistered() {
        Bundle extras = getIntent().getExtras();
        position      = extras.getInt("POS");

        ByteArrayInputStream bais = new ByteArrayInputStream(extras.getByteArray("USER"));
        try {
            user = (UserModel) DocumentObject.read(bais);
        } catch (Exception e) {
            Log.e("PhotosFullScreenView", "getDocument" , e);
            finish();
        }
        // Streams are closed whether or not decoding succeeded, and errors from close are ignored.
        try {
            bais.close();
        } catch (Exception e3) {}

        ByteArrayInputStream bais2 = new ByteArrayInputStream(extras.getByteArray("DATA"));
        try {
            dataModel = (DataModel) DocumentObject.read(bais2);
        } catch (Exception e) {
            Log.e("PhotosFullScreenView", "getDocument" , e);
            finish();
        }
        try { bais2.close(); } catch (Exception e3) {}
    }

    /**
     * Dots are built before the adapter, and the listener keeps position and the highlighted dot
     * in step with swipes. The adapter is handed the gallery itself.
     */
    private void setupGallery(List<String> photoUrls) {
        buildDots(photoUrls.size());
        adapter = new PhotoGalleryAdapter(this, photoUrls, gallery, true);
        gallery.setAdapter(adapter);
        gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View v, int position, long id) {
                PhotosFullScreenView.this.position = position;
                updateSelectedDot();
            }
            @Override
            public void onNothingSelected(AdapterView<?> arg0) {}
        });
        gallery.setSelection(position);
    }

    /**
     * Makes one dot per photo, 10 dp square with a 2 dp right margin and scaled by screen density.
     * With one photo or none, no dots are added and dots stays empty.
     */
    private void buildDots(int size) {
        dotsLayout = (LinearLayout) findViewById(R.id.dots_layout);
        dots       = new ArrayList<ImageView>();

        if (size > 1) {
            float density = getScreenDensity(this);
            LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(UiUtils.multiplyRounded(density, 10), UiUtils.multiplyRounded(density, 10));
            imageParams.gravity = Gravity.CENTER_VERTICAL;
            imageParams.rightMargin = UiUtils.multiplyRounded(density, 2);

            for (int i=0; i < size; i++) {
                ImageView dot = new ImageView(this);
                dot.setImageResource(R.drawable.dot_unselected);
                dot.setLayoutParams(imageParams);
                dotsLayout.addView(dot);
                dots.add(dot);
            }
            if (position < dots.size()) {
                dots.get(position).setImageResource(R.drawable.dot_selected);
            }
        }
    }

    /**
     * Resets every dot, then marks the one at position if it exists.
     */
    private void updateSelectedDot() {
        int size = dots.size();
        for (int i = 0; i < size; i++) {
            dots.get(i).setImageResource(R.drawable.dot_unselected);
        }
        if (size > position) {
            dots.get(position).setImageResource(R.drawable.dot_selected);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (adapter != null) {
            adapter.release();
        }
    }

    /**
     * When getGalleryPhotoUrls returns an empty list, the gallery falls back to a single entry:
     * the large profile photo URL, or an empty string when there is no large photo.
     */
    private void showUserPhotos() {
        List<String> photoUrls = getGalleryPhotoUrls(user, dataModel, true);
        String mainUrl         = "";

        PhotosModel photos =  user.getPhotos();
        if (user.getPhotos().hasLargePhoto()) {
            mainUrl = dataModel.getPhotosPath() + "/" + photos.getLarge();
        }

        if (photoUrls.isEmpty()) {
            photoUrls.add(mainUrl);
        }

        setupGallery(photoUrls);
    }

    /**
     * For each photo it picks the largest size available (XLarge, then Large, then Medium), or an
     * empty string, so the list matches the model's photos one for one and POS points at the same
     * photo. A null path in the model falls back to the DataModel's photos path. With no photos,
     * no gallery is set up.
     */
    private void showPersonalPhotos() {
        MyUserPhotosModel       model    = ApplicationModel.getInstance().getMyUserPhotosModel();

        if (model.hasPhotos()) {
            String photosPath = model.getPathPhotos();

            if (photosPath == null) {
                DataModel dataModel = ApplicationModel.getInstance().getDataModel();
                if (dataModel != null) {
                    photosPath = dataModel.getPhotosPath();
                }
            }

            List<String> photoUrls = new ArrayList<String>();
            for (MyUserPhotoModel photo : model.getPhotos()) {
                String photoUrl = null;
                if (photo.hasXLargePhoto()) {
                    photoUrl = photosPath + "/" + photo.getXLarge();
                } else if (photo.hasLargePhoto()) {
                    photoUrl = photosPath + "/" + photo.getLarge();
                } else if (photo.hasMediumPhoto()) {
                    photoUrl = photosPath + "/" + photo.getMedium();
                } else {
                    photoUrl = "";
                }
                photoUrls.add(photoUrl);
            }

            setupGallery(photoUrls);
        }
    }
}
