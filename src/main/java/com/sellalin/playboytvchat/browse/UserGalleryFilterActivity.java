/*
 * Edits the saved profile-search filter and hands it back to the caller. onCreate loads the
 * UserFilterModel, copies its values into toggles, a seek bar, checkboxes and country and city
 * spinners, then starts a country-list download or reuses cached countries. Spinner listeners keep
 * selectedCountry, selectedCity and locationFilter current, and downloads finish in
 * onDocumentReady, which rebuilds the matching spinner. Pressing search runs applyFilters, which
 * writes every widget back into filterModel, checks that a member type is chosen, saves the model
 * and finishes with RESULT_OK. A location permission request runs alongside and writes any fix
 * into the app-wide ApplicationModel, which applyFilters later reads for the nearby search.
 */
package com.sellalin.playboytvchat.browse;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.sellalin.playboytvchat.billing.AppLocationListener;
import com.sellalin.playboytvchat.base.BaseActivity;
import com.sellalin.playboytvchat.controller.CitiesParser;
import com.sellalin.playboytvchat.controller.CountriesParser;
import com.sellalin.playboytvchat.controller.FlirtController;
import com.sellalin.playboytvchat.model.ApplicationModel;
import com.sellalin.playboytvchat.model.FilterCityModel;
import com.sellalin.playboytvchat.model.FilterCountryModel;
import com.sellalin.playboytvchat.model.FilterLocationModel;
import com.sellalin.playboytvchat.model.UserFilterModel;
import com.sellalin.playboytvchat.permission.PermissionUtil;
import com.sellalin.playboytvchat.permission.StateListener;
import com.sellalin.playboytvchat.seekbar.RangeSeekBar;
import com.sellalin.playboytvchat.service.AppLocationService;
import com.sellalin.playboytvchat.user_managment.premium.PremiumUpgradeActivity;
import com.sellalin.playboytvchat.utils.AnalyticsTracker;
import com.sellalin.playboytvchat.utils.UiUtils;
import com.sellalin.xpandedlibrary.R;

/**
 * Filter screen whose fields hold widget references plus the selection being edited. Most state
 * lives in filterModel; the spinner listeners and applyFilters read and write the same fields.
 */
public class UserGalleryFilterActivity extends BaseActivity

{



    ///ui
    private Spinner countrySpinner;
    private Spinner citySpinner;

    /**
     * Each of the three image buttons acts as an on/off toggle through its selected flag;
     * applyFilters reads only that flag, not a separate field.
     */
    private ImageView guysButton;
    private ImageView girlsButton;
    private ImageView flirtHostButton;

    private TextView guysText;
    private TextView girlsText;
    private TextView flirtHostText;

    /**
     * Media checkboxes are restored and read only for premium users; for others applyFilters
     * forces their flags to 0.
     */
    private CheckBox profilePhotosCheckbox;
    private CheckBox profileVideoCheckbox;
    private CheckBox profileAudioCheckbox;
    private CheckBox nearbyCheckbox;

    private EditText usernameEditText;
    /**
     * Looked up in onCreate and again in setupLastOnlineRow; only the premium path fills its text.
     */
    private TextView lastOnlineLabelView;
    private TextView statusLabelView;
    private TextView ageLabelView;


    /**
     * Positions on this bar are ages minus 18, so bar value 0 means age 18 and 82 means age 100.
     */
    private RangeSeekBar ageRangeSeekBar;
    private TextView ageTextView;

    //data
    private UserFilterModel filterModel = null;
    /**
     * Built by initCountrySpinner and null until it runs; it also records the last chosen country
     * and city positions that applyFilters stores back into the model.
     */
    private FilterLocationModel locationFilter;
    /**
     * Null stands for "All" countries, either because position 0 is chosen or because the name
     * lookup found nothing.
     */
    private FilterCountryModel selectedCountry;
    /**
     * Null stands for "All" cities in the current country; it is also cleared whenever "All"
     * countries is picked.
     */
    private FilterCityModel selectedCity;
    /**
     * Stays false unless a logged-in user's model reports premium; it decides the last-online row,
     * the media checkboxes and the curtain.
     */
    private boolean isPremium = false;
    /**
     * Written by the country spinner listener on every selection, including position 0.
     */
    private int selectedCountryPosition = 0;
    private AppLocationService locationService;
    /**
     * Read from the HIDE_NEARBY intent extra; when true the country and city rows are hidden and a
     * missing country does not clear the saved one.
     */
    private boolean hideNearby = false;
    /**
     * Set by the country listener when the newly picked country's name differs from the saved one;
     * initCitySpinner then starts the city list at "All" instead of the saved position.
     */
    private boolean countryChanged = false;

    /**
     * Setup order matters: the layout must be set before any findViewById, filterModel must be
     * loaded before onRegistered and the setup methods read it, and isPremium must be known before
     * setupFilterButtons decides the checkboxes and curtain.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Log.d("UserGalleryFilter", "onCreate()");

        // When relaunchIfDead reports true, none of the setup below runs, so locationService and
        // the widgets stay null; onDestroy checks for that.
        if (relaunchIfDead())
        {
            return;
        }

        prepareWindow();

        setContentView(R.layout.user_gallery_filter);

        hideView(R.id.header_ic_drawer, false);//there is not need for drawer icon

        UiUtils.setTextViewFont(this, (TextView) findViewById(R.id.header_title), 1);
        setHeaderTitle(getString(R.string.filter).toUpperCase());//Set Header Title


        // Found here because onRegistered, called further down, positions this bar from the model.
        ageRangeSeekBar = (RangeSeekBar) findViewById(R.id.range_seekbar);

        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Requires the launching intent to carry an extras bundle; a bundle without the
        // HIDE_NEARBY key reads as false.
        hideNearby = getIntent().getExtras().getBoolean("HIDE_NEARBY");


        //================1.init data models=========================
        filterModel = loadUserFilterModel(this);
        // Created before the permission request because fetchLocation, which that request can
        // trigger, uses this service.
        locationService = new AppLocationService(this);

        requestLocationPermission2();

        //===========2.ui setup==============================
        //2a.find ui elements
        usernameEditText = (EditText) findViewById(R.id.filter_username_edittext);

        UiUtils.setTextViewFont(this, usernameEditText, 0);

        countrySpinner = (Spinner) findViewById(R.id.filter_row_location_country_spinner);
        citySpinner = (Spinner) findViewById(R.id.filter_row_location_city_spinner);


        guysButton = (ImageView) findViewById(R.id.filter_guys_btn);
        girlsButton = (ImageView) findViewById(R.id.filter_girls_btn);
        flirtHostButton = (ImageView) findViewById(R.id.filter_flirt_host_btn);

        guysText = (TextView) findViewById(R.id.filter_guys_txt);
        girlsText = (TextView) findViewById(R.id.filter_girls_txt);
        flirtHostText = (TextView) findViewById(R.id.filter_flirt_host_txt);

        lastOnlineLabelView = (TextView) findViewById(R.id.filter_last_online_text);

        profilePhotosCheckbox = (CheckBox) findViewById(R.id.filter_row_profile_photos_checkbox);
        profileVideoCheckbox = (CheckBox) findViewById(R.id.filter_row_profile_video_checkbox);
        profileAudioCheckbox = (CheckBox) findViewById(R.id.filter_row_profile_audio_checkbox);
        nearbyCheckbox = (CheckBox) findViewById(R.id.filter_location_nearby_checkbox);

        UiUtils.setTextViewFont(this, (TextView) findViewById(R.id.filter_top_divider_title), 0);
        UiUtils.setTextViewFont(this, (TextView) findViewById(R.id.filter_im_looking_for_text), 1);

        UiUtils.setTextViewFont(this, (TextView) findViewById(R.id.filter_advanced_search_text), 1);
        UiUtils.setTextViewFont(this, (TextView) findViewById(R.id.filter_row_age_txt), 0);
        UiUtils.setTextViewFont(this, (TextView) findViewById(R.id.filter_age_text), 0);
        UiUtils.setTextViewFont(this, (TextView) findViewById(R.id.filter_row_location_nearby_txt), 0);
        UiUtils.setTextViewFont(this, (TextView) findViewById(R.id.filter_row_location_country_txt), 0);
        UiUtils.setTextViewFont(this, (TextView) findViewById(R.id.filter_row_location_city_txt), 0);
        UiUtils.setTextViewFont(this, (TextView) findViewById(R.id.filter_row_last_online_txt), 0);
        UiUtils.setTextViewFont(this, (TextView) findViewById(R.id.filter_row_profile_photos_txt), 0);
        UiUtils.setTextViewFont(this, (TextView) findViewById(R.id.filter_row_profile_audio_txt), 0);
        UiUtils.setTextViewFont(this, (TextView) findViewById(R.id.filter_row_profile_video_txt), 0);
        TextView curtainText = (TextView) findViewById(R.id.curtain_text);
        curtainText.setText(curtainText.getText().toString().toUpperCase());
        UiUtils.setTextViewFont(this, curtainText, 1);

        UiUtils.setTextViewFont(this, guysText, 0);
        UiUtils.setTextViewFont(this, girlsText, 0);
        UiUtils.setTextViewFont(this, flirtHostText, 0);


        // Sets up the age label and seek bar from the loaded model.
        onRegistered();


        //last online filter only for premium
        if (isLoggedIn())
        {
            isPremium = ApplicationModel.getInstance().getLoginModel().getUserModel().isPremium();

            if (isPremium)
            {
                setupLastOnlineRow();
            }
        }

        // Has to run before any search so a stored position can fill the app-wide coordinates used
        // by the nearby filter.
        syncLocationFromModel();

        setupSearchButton();

        setupFilterButtons();

        // Also wires the row click listeners and fills the status and age labels.
        setupLocationRows();

        // 3. load countries & cities
        loadCountries();

        ImageView premiumButton = (ImageView) findViewById(R.id.filter_premium_img_btn);

        // The upgrade button is shown only to non-premium users, and its click handler checks
        // premium status again before opening the upgrade screen.
        if (BaseActivity.isPremiumUser())
        {
            premiumButton.setVisibility(View.GONE);
        }
        else
        {
            premiumButton.setVisibility(View.VISIBLE);
        }

        premiumButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (!BaseActivity.isPremiumUser())
                {
                    // Request code 13 is also used by the curtain; onActivityResult has an empty
                    // body, so the upgrade result does not refresh this screen.
                    openActivityForResult(PremiumUpgradeActivity.class, 13, null);
                }
            }
        });

        AnalyticsTracker.getInstance(getApplication(), this).trackView("search");

    }


    /**
     * Shows the model's age range in the label and moves the seek bar to it by subtracting 18,
     * e.g. ageFrom 25 and ageTo 40 put the thumbs at 7 and 22 and the label reads "(25 - 40)".
     */
    private void onRegistered()
    {
        ageTextView = (TextView) findViewById(R.id.filter_row_age_txt);
        ageTextView.setText(getString(R.string.age) + "\n(" + filterModel.getAgeFrom() + " - " + filterModel.getAgeTo() + ")");

        ageRangeSeekBar.setSelectedMinValue(filterModel.getAgeFrom() - 18);
        ageRangeSeekBar.setSelectedMaxValue(filterModel.getAgeTo() - 18);


        ageRangeSeekBar.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Integer>()
        {
            @Override
            public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, Integer minValue, Integer maxValue)
            {
                // Only the label changes while dragging; the model is written later by
                // applyFilters from the bar itself.
                Log.e("UserGalleryFilter", "onRangeSeekBarValuesChanged: " + minValue + " Max: " + maxValue);

                // Clamping to 0..82 before adding 18 keeps the label within 18..100, e.g. raw
                // values 12 and 30 display "(30 - 48)".
                if (minValue < 0)
                {
                    minValue = 0;
                }
                if (maxValue > 82)
                {
                    maxValue = 82;
                }

                minValue = minValue + 18;
                maxValue = maxValue + 18;

                ageTextView.setText(getString(R.string.age) + "\n(" + minValue + " - " + maxValue + ")");
            }
        });

        // Without this the label would update only when the thumb is released.
        ageRangeSeekBar.setNotifyWhileDragging(true);
    }

    /**
     * Copies the coordinates stored in the filter into ApplicationModel only when all three checks
     * pass: the filter has coordinates, its stored timestamp is above the fixed value 86400000,
     * and the app-wide model has none yet. Coordinates already present there are never
     * overwritten.
     */
    private void syncLocationFromModel()
    {
        if (filterModel.hasUserCoordinates()
                && filterModel.getLocationTimeStamp() > 86400000
                && !ApplicationModel.getInstance().hasUserCoordinates())
        {
            //set user location from local storage only if user coordinates are not set
            ApplicationModel.getInstance().setLatitude(filterModel.getLatitude());
            ApplicationModel.getInstance().setLongitude(filterModel.getLongitude());
        }
    }

    /**
     * Either starts a countries download, whose parser fills filterModel and whose completion
     * arrives in onDocumentReady, which then builds the spinner, or builds the spinner right away
     * from the cached location model.
     */
    private void loadCountries()
    {
        if (filterModel.getFilterLocationModel().isTimeToUpdate())
        {
            Log.e("UserGalleryFilter", "FilterModel: isTimeToUpdate");

            showProgress(getString(R.string.downloading), true);

            FlirtController.getInstance().loadDocument(this, this, "utilities/countries?type=search", new CountriesParser(filterModel));
        }
        else
        {
            initCountrySpinner(filterModel.getFilterLocationModel());
        }
    }

    /**
     * Expects a country with a non-null code; e.g. code "FR" requests country_code=fr. The parser
     * fills that country's cities, and onDocumentReady then calls initCitySpinner.
     */
    private void loadCities(FilterCountryModel selectedCountry)
    {
        showProgress(getString(R.string.downloading), true);

        String action = "utilities/cities?type=search&country_code=" + selectedCountry.getCode().toLowerCase();
        FlirtController.getInstance().loadDocument(this, this, action, new CitiesParser(selectedCountry));
    }

    /**
     * Reuses the header's action button as the search button and makes it visible, since it is not
     * shown by default here.
     */
    private void setupSearchButton()
    {
        Button button = (Button) findViewById(R.id.action_header_btn);
        button.setText(getString(R.string.search).toUpperCase());
        UiUtils.setTextViewFont(this, button, 1);
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                onSearchClicked();
            }
        });

    }

    /**
     * Stops the updates started by fetchLocation; the null check covers the early return in
     * onCreate.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        if (locationService != null)
        {
            locationService.stopLocationUpdates();
        }

    }

    /**
     * On a failed check the screen stays open with its error toast; only a successful apply sets
     * RESULT_OK and closes.
     */
    private void onSearchClicked()
    {
        boolean success = applyFilters();

        if (success)
        {
            //search
            AnalyticsTracker.getInstance(getApplication(), this).trackEvent("Search Profiles", "search_attempt", "search_attempt", 0);
            setResult(RESULT_OK);
            finish();
        }
    }


    /**
     * Writes the widgets into filterModel in a fixed order: username, member types, age, show and
     * gender, then the empty-selection check, then country, city, nearby and media. A false return
     * happens before the save, so nothing reaches storage, although the in-memory model already
     * holds the new username, ages, show and gender values.
     */
    private boolean applyFilters()
    {
        // An empty, trimmed username is still stored, so an empty field clears any earlier
        // username filter.
        String username = usernameEditText.getText().toString().trim();
        filterModel.setUsername(username);

        if (username.length() > 0)
        {
            AnalyticsTracker.getInstance(getApplication(), this).trackEvent("Search Profiles", "search_by_username", username, 0);
        }


        boolean yesGuys = this.guysButton.isSelected();
        boolean yesGirls = this.girlsButton.isSelected();
        boolean yesFlirtHosts = this.flirtHostButton.isSelected();

        //MEMBER SELECTION
        String memberTypes = "";

        if (yesFlirtHosts)
        {
            memberTypes = "operators";
        }

        if (yesGirls)
        {
            if (memberTypes.length() > 0)
            {
                memberTypes = memberTypes + "_girls";
            }
            else
            {
                memberTypes = "girls";
            }
        }

        if (yesGuys)
        {
            if (memberTypes.length() > 0)
            {
                memberTypes = memberTypes + "_guys";
            }
            else
            {
                memberTypes = "guys";
            }
        }

        //track only if user has selected something
        if (memberTypes.length() > 0)
        {
            AnalyticsTracker.getInstance(getApplication(), this).trackEvent("Search Profiles", "search_by_member_type", memberTypes, 0);
        }


        //AGE RANGE
        int fromAge = (Integer) ageRangeSeekBar.getSelectedMinValue() + 18;
        int toAge = (Integer) ageRangeSeekBar.getSelectedMaxValue() + 18;

        Log.e("UserGalleryFilter", "*************** FROM Age: " + fromAge + ", TO Age: " + toAge);

        if (fromAge < 18)
        {
            fromAge = 18;
        }

        if (toAge > 100)
        {
            toAge = 100;
        }



        filterModel.setAgeFrom(fromAge);
        filterModel.setAgeTo(toAge);


        // Show code: "b" for hosts with girls or guys, "o" for hosts alone, "u" for girls and/or
        // guys only, "" when nothing is chosen; e.g. girls alone gives "u".
        if (yesFlirtHosts && yesGirls)
        {
            filterModel.setShow("b");//both members and operators
        }
        else if (yesFlirtHosts && yesGuys)
        {
            filterModel.setShow("b");//both members and operators
        }
        else if (yesFlirtHosts)
        {
            filterModel.setShow("o");
        }
        else if (yesGirls || yesGuys)
        {
            filterModel.setShow("u");
            //yesGirls & yesGuys will be handled in next step
        }
        else
        {
            filterModel.setShow("");
        }


        //using view "yesGirls & yesGuys"
        if (yesGuys && yesGirls)
        {
            filterModel.setGender("");
        }
        else if (yesGuys)
        {
            filterModel.setGender("m");
        }
        else if (yesGirls)
        {
            filterModel.setGender("f");

        }
        else
        {
            filterModel.setGender(null);
        }

        // Fails only when no toggle is on and the model's hasSetTv is false; this screen has no
        // control for that flag, so it keeps whatever value was loaded.
        if ((filterModel.getGender() == null) && (filterModel.getShow().equals("")) && !filterModel.hasSetTv())
        {
            showToast(getString(R.string.filter_selection_empty_error), Toast.LENGTH_SHORT);
            this.shakeView(findViewById(R.id.filter_top_selection));
            return false;
        }


        AnalyticsTracker.getInstance(getApplication(), this).trackEvent("Search Profiles", "search_by_age", filterModel.getAgeFrom() + " to " + filterModel.getAgeTo(), 0);


        //COUNTRY
        if (selectedCountry != null)
        {
            filterModel.setCountryCode(selectedCountry.getCode());
            filterModel.setCountryName(selectedCountry.getName());

            AnalyticsTracker.getInstance(getApplication(), this).trackEvent("Search Profiles", "search_by_country", "" + selectedCountry.getName(), 0);
        }
        else
        {
            if (!hideNearby)
            {
                filterModel.setCountryCode(null);
                filterModel.setCountryName(null);
                AnalyticsTracker.getInstance(getApplication(), this).trackEvent("Search Profiles", "search_by_country", "All", 0);//tracking event
            }
        }

        // Stores the location model last built by initCountrySpinner, so the saved spinner
        // positions come back the next time the screen opens.
        filterModel.setFilterLocationModel(locationFilter);

        //CITY
        if (selectedCity != null)
        {
            filterModel.setCityCode(selectedCity.getCityId() + "");
            filterModel.setCityName(selectedCity.getName());
            AnalyticsTracker.getInstance(getApplication(), this).trackEvent("Search Profiles", "search_by_city", "" + selectedCity.getName(), 0);//tracking event
        }
        else
        {
            if (!nearbyCheckbox.isChecked())
            {
                //if not filtered by nearby also
                filterModel.setCityCode(null);
                filterModel.setCityName(null);
                AnalyticsTracker.getInstance(getApplication(), this).trackEvent("Search Profiles", "search_by_city", "All", 0);//tracking event
            }
        }

        //GPS LOCATION
        if (nearbyCheckbox.isChecked() && ApplicationModel.getInstance().hasUserCoordinates())
        {
            filterModel.setLatitude(ApplicationModel.getInstance().getLatitude());
            filterModel.setLongitude(ApplicationModel.getInstance().getLongitude());

            filterModel.setNearby(1);
            filterModel.setNearbyLimit(100);

            AnalyticsTracker.getInstance(getApplication(), this).trackEvent("Search Profiles", "search_by_gps_location", "", 0);//tracking event
        }
        else
        {
            filterModel.setNearby(0);
        }



        // Premium users get the checkbox states as 1 or 0; non-premium users always get 0 for all
        // three, whatever the model held before.
        if (isPremium)
        {
            //Premium
            int showPhoto = profilePhotosCheckbox.isChecked() ? 1 : 0;
            int showVideo = profileVideoCheckbox.isChecked() ? 1 : 0;
            int showAudio = profileAudioCheckbox.isChecked() ? 1 : 0;

            filterModel.setShowPhoto(showPhoto);
            filterModel.setShowVideo(showVideo);
            filterModel.setShowAudio(showAudio);

            if (showVideo == 1)
            {
                AnalyticsTracker.getInstance(getApplication(), this).trackEvent("Search Profiles", "search_by_profiles_with_video", "", 0);//tracking event
            }

            if (showAudio == 1)
            {
                AnalyticsTracker.getInstance(getApplication(), this).trackEvent("Search Profiles", "search_by_profiles_with_audio", "", 0);//tracking event
            }

            // Maps only the four exact durations used by onOptionSelected to a label; any other
            // stored value is tracked with an empty string.
            if (filterModel.hasSetLastOnline())
            {
                String searchTime = "";
                long time = filterModel.getLastOnline();

                if (time == 86400000)
                {
                    searchTime = getString(R.string.filter_today);
                }
                else if (time == 604799985)
                {
                    searchTime = getString(R.string.filter_within_week);
                }
                else if (time == 2628000000L)
                {
                    searchTime = getString(R.string.filter_within_month);
                }
                else if (time == 31557600000L)
                {
                    searchTime = getString(R.string.filter_within_year);
                }


                AnalyticsTracker.getInstance(getApplication(), this).trackEvent("Search Profiles", "search_by_last_online", searchTime, 0);//tracking event
            }
        }
        else
        {
            //Not premium
            filterModel.setShowPhoto(0);
            filterModel.setShowVideo(0);
            filterModel.setShowAudio(0);
        }

        //========================save filter model========================

        saveUserFilterModel(this, filterModel);

        return true;
    }



    /**
     * Restores the three toggles from the model, forcing both girls and guys on when
     * hasShowGirlsAndGuys is set. A selected toggle gets the theme color and an unselected one
     * black, matching what the click listener applies later.
     */
    private void setupFilterButtons()
    {
        Log.d("UserGalleryFilter", "setupFilterBtns: isPremium " + isPremium);

        //set default status
        boolean showGirls = filterModel.hasShowGirls();
        boolean showGuys = filterModel.hasShowGuys();
        boolean showTransexuals = filterModel.hasSetTv();
        boolean showFlirtHost = filterModel.hasShowFlirtHosts();

        boolean showPhoto = filterModel.hasShowPhoto();
        boolean showVideo = filterModel.hasShowVideo();
        boolean showAudio = filterModel.hasShowAudio();

        if (filterModel.hasShowGirlsAndGuys())
        {
            showGirls = true;
            showGuys = true;
        }


        guysButton.setSelected(showGuys);
        guysText.setTextColor(showGuys ? getResources().getColor(R.color.theme_color) : getResources().getColor(R.color.black));
        girlsButton.setSelected(showGirls);
        girlsText.setTextColor(showGirls ? getResources().getColor(R.color.theme_color) : getResources().getColor(R.color.black));

        flirtHostButton.setSelected(showFlirtHost);
        flirtHostText.setTextColor(showFlirtHost ? getResources().getColor(R.color.theme_color) : getResources().getColor(R.color.black));

        // Non-premium users keep the checkboxes' layout state and get the curtain that blocks
        // those rows.
        if (isPremium)
        {
            profilePhotosCheckbox.setChecked(showPhoto);
            profileVideoCheckbox.setChecked(showVideo);
            profileAudioCheckbox.setChecked(showAudio);
        }
        setupCurtain(!isPremium);


        guysButton.setOnClickListener(filterButtonClickListener);
        girlsButton.setOnClickListener(filterButtonClickListener);
        flirtHostButton.setOnClickListener(filterButtonClickListener);


    }

    /**
     * When shown, the curtain catches clicks on the premium-only rows and opens the upgrade screen
     * with request code 13; when hidden it is removed from the layout with GONE.
     */
    private void setupCurtain(boolean shouldCurtain)
    {
        LinearLayout layoutCurtain = (LinearLayout) findViewById(R.id.curtain_layout);

        if (shouldCurtain)
        {
            //non premium
            layoutCurtain.setVisibility(View.VISIBLE);
            layoutCurtain.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    openActivityForResult(PremiumUpgradeActivity.class, 13, null);
                }
            });
        }
        else
        {
            //premium
            layoutCurtain.setVisibility(View.GONE);
        }
    }

    private int getFilterTextColor(boolean on)
    {
        return on ? getResources().getColor(R.color.theme_color) : getResources().getColor(R.color.black);
    }

    /**
     * Flips the selected state of whichever of the three toggles was pressed and recolors its
     * label; a view with any other id is ignored because btn stays null.
     */
    private View.OnClickListener filterButtonClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            ImageView btn = null;
            TextView btnText = null;
            boolean on = false;


            if (v.getId() == R.id.filter_guys_btn)
            {
                btn = guysButton;
                btnText = guysText;
                on = !guysButton.isSelected();
            }
            else if (v.getId() == R.id.filter_girls_btn)
            {
                btn = girlsButton;
                btnText = girlsText;
                on = !girlsButton.isSelected();
            }
            else if (v.getId() == R.id.filter_flirt_host_btn)
            {
                btn = flirtHostButton;
                btnText = flirtHostText;
                on = !flirtHostButton.isSelected();
            }

            if (btn != null)
            {
                btn.setSelected(on);
                btnText.setTextColor(getFilterTextColor(on));
            }
        }
    };


    /**
     * Sets up the nearby checkbox and the country, city, status and age rows, and hides the rows
     * that this screen does not use.
     */
    private void setupLocationRows()
    {
        LinearLayout countryRow = (LinearLayout) findViewById(R.id.filter_row_location_country);
        LinearLayout statusRow = (LinearLayout) findViewById(R.id.filter_row_status);
        ageLabelView = (TextView) findViewById(R.id.filter_age_text);
        statusLabelView = (TextView) findViewById(R.id.filter_status_text);

        if (filterModel.getFilterLocationModel().hasCountries())
        {
            nearbyCheckbox.setChecked(filterModel.isUsingNearbyLocation());
        }
        else
        {
            nearbyCheckbox.setChecked(false);
        }

        // Whatever the branch above chose, the box ends unchecked here, so the country and city
        // rows below start visible unless hideNearby hides them.
        nearbyCheckbox.setChecked(false);

        if (nearbyCheckbox.isChecked())
        {
            hideView(R.id.filter_row_location_country, false);
            hideView(R.id.filter_row_location_city, false);
        }
        else
        {
            showView(R.id.filter_row_location_country, false);
            showView(R.id.filter_row_location_city, false);
        }


        // Checking nearby hides the country and city rows and unchecking shows them again;
        // applyFilters reads the box directly.
        nearbyCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                Log.i("UserGalleryFilter", "onNearbyChecked: " + isChecked);

                if (isChecked)
                {
                    hideView(R.id.filter_row_location_country, false);
                    hideView(R.id.filter_row_location_city, false);
                }
                else
                {
                    showView(R.id.filter_row_location_country, false);
                    showView(R.id.filter_row_location_city, false);
                }

            }
        });

        // The nearby row and its divider are hidden, so the user cannot reach the checkbox from
        // this layout.
        hideView(R.id.user_gallery_filder_loc_divider1, false);
        hideView(R.id.filter_row_location_nearby, false);


        // Runs after the nearby logic so that its showView calls cannot bring the rows back.
        if (hideNearby)
        {
            //hide location rows
            hideView(R.id.user_gallery_filder_loc_divider2, false);
            hideView(R.id.filter_row_location_country, false);
            hideView(R.id.filter_row_location_city, false);
        }


        // Needs statusLabelView and ageLabelView, which were looked up just above.
        refreshStatusLabels();


        countryRow.setOnClickListener(filterRowClickListener);
        statusRow.setOnClickListener(filterRowClickListener);
        findViewById(R.id.filter_row_age).setOnClickListener(filterRowClickListener);
    }

    /**
     * Note that getAgeLabel, called here, can also change ageTo in the model.
     */
    private void refreshStatusLabels()
    {
        statusLabelView.setText(getStatusLabel());
        ageLabelView.setText(getAgeLabel());

    }
    /**
     * The age row opens option dialog type 6 and the last-online row opens type 5; the country and
     * status rows only send an analytics event. No row in this screen opens type 4.
     */
    private View.OnClickListener filterRowClickListener = new View.OnClickListener()
    {

        @Override
        public void onClick(View v)
        {
            if (v.getId() == R.id.filter_row_age)
            {
                showOptionsDialog(6, R.string.filter_age_range, getStringArray2(R.array.filter_time_range_options));
                AnalyticsTracker.getInstance(getApplication(), UserGalleryFilterActivity.this).trackEvent("Search Profiles", "search_by_age_range", "show_options", 0);//tracking event
            }
            else if (v.getId() == R.id.filter_row_location_country)
            {

                AnalyticsTracker.getInstance(getApplication(), UserGalleryFilterActivity.this).trackEvent("Search Profiles", "search_by_location", "show_options", 0);//tracking event
            }
            else if (v.getId() == R.id.filter_row_status)
            {

                AnalyticsTracker.getInstance(getApplication(), UserGalleryFilterActivity.this).trackEvent("Search Profiles", "search_by_status", "show_options", 0);//tracking event
            }
            else if (v.getId() == R.id.filter_row_last_online)
            {
                showOptionsDialog(5, R.string.online_status, getStringArray2(R.array.filter_last_online_options));
                AnalyticsTracker.getInstance(getApplication(), UserGalleryFilterActivity.this).trackEvent("Search Profiles", "search_by_last_online", "show_options", 0);//tracking event
            }
        }
    };


    /**
     * Called only for premium users; without it the last-online row has no click listener.
     */
    private void setupLastOnlineRow()
    {
        LinearLayout rowLastOnline = (LinearLayout) findViewById(R.id.filter_row_last_online);
        lastOnlineLabelView = (TextView) findViewById(R.id.filter_last_online_text);

        refreshLastOnlineLabel();

        rowLastOnline.setOnClickListener(filterRowClickListener);
    }

    private void refreshLastOnlineLabel()
    {
        lastOnlineLabelView.setText(getLastOnlineLabel());
    }

    private String[] getStringArray2(int id)
    {
        Resources res = getResources();
        return res.getStringArray(id);
    }

    /**
     * Passes the tapped option's display text to onOptionSelected, so matching there depends on
     * the array strings equaling the string resources.
     */
    private void showOptionsDialog(final int type, int titleId, final String[] options)
    {
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setTitle(titleId);

        b.setItems(options, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                onOptionSelected(type, options[which]);
            }
        });

        AlertDialog alert = b.create();
        alert.show();
    }


    /**
     * Matches the chosen text against string resources, ignoring case. Type 4 sets the status
     * pair, type 5 sets the last-online duration, and type 6 only sends analytics before
     * refreshing the labels.
     */
    private void onOptionSelected(int type, String option)
    {
        Log.d("UserGalleryFilter", "item selected " + option);


        if (type == 4)
        {
            //online status change
            if (option.equalsIgnoreCase(getString(R.string.filter_all)))
            {
                filterModel.setOnline(0);
                filterModel.setDcStatus(0);

                AnalyticsTracker.getInstance(getApplication(), this).trackEvent("Search Profiles", "search_by_status", "all_statuses", 0);//tracking event
            }
            else if (option.equalsIgnoreCase(getString(R.string.filter_are_online)))
            {
                filterModel.setOnline(1);
                filterModel.setDcStatus(0);
                AnalyticsTracker.getInstance(getApplication(), this).trackEvent("Search Profiles", "search_by_status", "online", 0);//tracking event
            }
            else if (option.equalsIgnoreCase(getString(R.string.filter_are_taking_calls)))
            {
                filterModel.setOnline(0);
                filterModel.setDcStatus(3);
                AnalyticsTracker.getInstance(getApplication(), this).trackEvent("Search Profiles", "search_by_status", "taking_calls", 0);//tracking event
            }
            else
            {
                filterModel.setOnline(1);
                filterModel.setDcStatus(3);
                AnalyticsTracker.getInstance(getApplication(), this).trackEvent("Search Profiles", "search_by_status", "online_and_taking_calls", 0);//tracking event
            }

            refreshStatusLabels();
        }
        else if (type == 5)
        {
            // An option that matches none of the four strings stores 0, which getLastOnlineLabel
            // shows as the anytime default.
            long searchTime = 0;
            //last online
            if (option.equalsIgnoreCase(getString(R.string.filter_today)))
            {
                searchTime = 86400000;//1 day
                AnalyticsTracker.getInstance(getApplication(), this).trackEvent("Search Profiles", "search_by_last_online", "online_today", 0);//tracking event
            }
            else if (option.equalsIgnoreCase(getString(R.string.filter_within_week)))
            {
                searchTime = 604799985;//1 week
                AnalyticsTracker.getInstance(getApplication(), this).trackEvent("Search Profiles", "search_by_last_online", "online_this_week", 0);//tracking event
            }
            else if (option.equalsIgnoreCase(getString(R.string.filter_within_month)))
            {
                searchTime = 2628000000L;//1 month
                AnalyticsTracker.getInstance(getApplication(), this).trackEvent("Search Profiles", "search_by_last_online", "online_this_month", 0);//tracking event
            }
            else if (option.equalsIgnoreCase(getString(R.string.filter_within_year)))
            {
                searchTime = 31557600000L;//1 year
                AnalyticsTracker.getInstance(getApplication(), this).trackEvent("Search Profiles", "search_by_last_online", "online_anytime", 0);//tracking event
            }

            filterModel.setLastOnline(searchTime);
            refreshLastOnlineLabel();
        }
        else if (type == 6)
        {
            // The age-range choice changes no model field here; the label comes from getAgeLabel,
            // which reads ageFrom.
            if (option.equalsIgnoreCase(getString(R.string.filter_18_to_30)))
            {
                AnalyticsTracker.getInstance(getApplication(), this).trackEvent("Search Profiles", "search_by_age_range", "18_30", 0);//tracking event
            }
            else if (option.equalsIgnoreCase(getString(R.string.filter_31_to_50)))
            {
                AnalyticsTracker.getInstance(getApplication(), this).trackEvent("Search Profiles", "search_by_age_range", "31_50", 0);//tracking event
            }
            else if (option.equalsIgnoreCase(getString(R.string.filter_over_51)))
            {
                AnalyticsTracker.getInstance(getApplication(), this).trackEvent("Search Profiles", "search_by_age_range", "51_above", 0);//tracking event
            }

            refreshStatusLabels();
        }

    }

    /**
     * Derives the label from the model's online and dcStatus flags, with both set taking priority,
     * e.g. (1,3) shows the online-and-taking-calls text.
     */
    private String getStatusLabel()
    {
        String status = "";
        if (filterModel.hasSetOnline() && filterModel.hasSetDcStatus())
        {
            status = getString(R.string.filter_online_and_taking_calls);
        }
        else if (filterModel.hasSetOnline())
        {
            status = getString(R.string.filter_are_online);
        }
        else if (filterModel.hasSetDcStatus())
        {
            status = getString(R.string.filter_are_taking_calls);
        }
        else
        {
            status = getString(R.string.filter_all);
        }

        return status;
    }

    /**
     * Only exact matches of the four durations get a specific label, and any other stored value
     * keeps the anytime default.
     */
    private String getLastOnlineLabel()
    {
        String statusText = getString(R.string.filter_anytime);//default
        if (filterModel.hasSetLastOnline())
        {
            long time = filterModel.getLastOnline();

            if (time == 86400000)
            {
                statusText = getString(R.string.filter_today);
            }
            else if (time == 604799985)
            {
                statusText = getString(R.string.filter_within_week);
            }
            else if (time == 2628000000L)
            {
                statusText = getString(R.string.filter_within_month);
            }
            else if (time == 31557600000L)
            {
                statusText = getString(R.string.filter_within_year);
            }
        }

        return statusText;
    }

    /**
     * Chooses the label from ageFrom only: 18, 31 and 51 map to the three ranges, and any other
     * value gives "". An ageFrom of 18 also sets ageTo to 30 in the model, although applyFilters
     * overwrites both values from the seek bar.
     */
    private String getAgeLabel()
    {
        String ageText = "";

        if (filterModel.hasSetAgeRange())
        {
            int time = filterModel.getAgeFrom();

            if (time == 18)
            {
                ageText = getString(R.string.filter_18_to_30);
                filterModel.setAgeTo(30);
            }
            else if (time == 31)
            {
                ageText = getString(R.string.filter_31_to_50);
            }
            else if (time == 51)
            {
                ageText = getString(R.string.filter_over_51);
            }
        }


        return ageText;
    }


    //==========DocumentLoader==========
    @Override
    public void onDocumentError(String action, Exception e)
    {
        hideProgressDialog();

        showErrorDialog(e);

    }

    /**
     * Tells the two downloads apart by the action path and posts the spinner work to the UI
     * thread, whichever thread delivered the callback.
     */
    @Override
    public void onDocumentReady(final String action)
    {
        hideProgressDialog();

        this.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (action.contains("utilities/countries"))
                {
                    //when countries fetched and saved
                    Log.e("UserGalleryFilter", "handleCountriesParsed: " + filterModel.getFilterLocationModel().hasCountries());

                    // The update time is reset only when countries arrived, so an empty result
                    // leaves isTimeToUpdate pointing at a new download on the next open.
                    if (filterModel.getFilterLocationModel().hasCountries())
                    {
                        filterModel.getFilterLocationModel().setLastUpdate(System.currentTimeMillis());//reset updated time
                    }

                    initCountrySpinner(filterModel.getFilterLocationModel());
                }
                else if (action.contains("utilities/cities"))
                {
                    //when cities fetched, show country&cities spinner
                    initCitySpinner();
                }

            }
        });


    }


    //===============Country & City Spinner===============
    private void initCountrySpinner(FilterLocationModel filterLocation)
    {
        // Position 0 of the adapter is always "All" and country i sits at position i + 1. An empty
        // or missing location model is replaced by a new one, so the spinner then holds only
        // "All".
        Log.e("UserGalleryFilter", "initialiseCountrySpinner: " + filterLocation.hasCountries() + " , " + filterLocation.getLastSelectedPosition());

        if (filterLocation != null && filterLocation.hasCountries())
        {
            this.locationFilter = filterLocation;
        }
        else
        {
            this.locationFilter = new FilterLocationModel();
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(UserGalleryFilterActivity.this,
                android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        countrySpinner.setAdapter(adapter);


        adapter.add(getString(R.string.filter_all));
        if (this.locationFilter.hasCountries())
        {
            // Only a model with countries is written back into filterModel, so an empty download
            // does not replace the cached list.
            filterModel.setFilterLocationModel(this.locationFilter);


            for (FilterCountryModel country : this.locationFilter.getCountries())
            {
                adapter.add(country.getName());
            }
        }

        Log.e("UserGalleryFilter", "LastSelectedPos: " + locationFilter.getLastSelectedPosition());

        Log.e("UserGalleryFilter", "Country Code Saved: " + filterModel.getCountryCode());


        countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {

            @Override
            public void onItemSelected(final AdapterView<?> parent,
                                       View view, final int position, long id)
            {
                selectedCountryPosition = position;
                Log.e("UserGalleryFilter", "onCountryItemSelected: " + selectedCountryPosition);


                // Choosing "All" clears both selections and hides the city spinner, so
                // applyFilters falls back to the "All" branches.
                if (position == 0)
                {
                    citySpinner.setVisibility(View.GONE);

                    selectedCountry = null;
                    selectedCity = null;
                    locationFilter.setLastSelectedPosition(0);
                }
                else
                {
                    locationFilter.setLastSelectedPosition(position);

                    final String countryName = parent.getItemAtPosition(position)
                            .toString();

                    // True only when a saved country name exists and differs ignoring case, e.g.
                    // saved "France" and picked "Spain" sets it, while no saved name leaves it
                    // false.
                    countryChanged = false;


                    Log.e("UserGalleryFilter", "New Country: " + countryName + "\nSelected: " + filterModel.getCountryName());

                    if (filterModel.getCountryName() != null && !filterModel.getCountryName().equalsIgnoreCase(countryName))
                    {
                        countryChanged = true;
                    }

                    Log.d("UserGalleryFilter", "country selected " + countryName);

                    // Lookup is by display name, so two countries sharing a name would resolve to
                    // the same model.
                    selectedCountry = locationFilter.getCountry(countryName);

                    if (selectedCountry != null)
                    {

                        // Cities already attached to the country are shown at once; otherwise they
                        // are downloaded and the spinner is built in onDocumentReady.
                        if (selectedCountry.hasCities())
                        {
                            initCitySpinner();
                        }
                        else
                        {
                            loadCities(selectedCountry);
                        }
                    }
                    else
                    {
                        Log.e("UserGalleryFilter", "Country is NULL");
                    }

                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0)
            {
            }

        });


        // Restores the saved position when it still fits, e.g. saved 5 with 3 countries (count 4)
        // falls back to "All". The listener set above then handles the restored position.
        if (countrySpinner.getAdapter().getCount() > locationFilter.getLastSelectedPosition())
        {
            countrySpinner.setSelection(locationFilter.getLastSelectedPosition());
        }
        else
        {
            countrySpinner.setSelection(0);
        }
    }


    /**
     * Rebuilds the city list for selectedCountry with "All" at position 0, then restores the saved
     * city position unless the country changed.
     */
    private void initCitySpinner()
    {
        Log.e("UserGalleryFilter", "Reset City: " + countryChanged);
        citySpinner.setVisibility(View.VISIBLE);

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(UserGalleryFilterActivity.this,
                android.R.layout.simple_spinner_item);

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        citySpinner.setAdapter(adapter);

        adapter.add(getString(R.string.filter_all));
        if (selectedCountry != null && selectedCountry.hasCities())
        {
            for (FilterCityModel city : selectedCountry.getCites())
            {
                adapter.add(city.getName());
            }
        }

        int lastSaved = locationFilter.getLastCityPosition();

        int selected = 0;//set default

        // A saved position past the end of the list resets the stored position to 0, e.g. saved 12
        // with only 5 entries.
        if (!countryChanged)
        {
            if ((adapter.getCount()) > lastSaved)
            {
                selected = lastSaved;
            }
            else
            {
                locationFilter.setLastCityPosition(0);
            }
        }

        citySpinner.setSelection(selected);

        citySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {

            @Override
            public void onItemSelected(final AdapterView<?> parent,
                                       View view, final int position, long id)
            {

                // "All" clears selectedCity; otherwise the city is looked up by name in the
                // selected country, and a failed lookup gives null.
                if (position == 0)
                {
                    //all cities for current country
                    selectedCity = null;
                    locationFilter.setLastCityPosition(0);
                }
                else
                {
                    locationFilter.setLastCityPosition(position);

                    final String cityName = parent.getItemAtPosition(position)
                            .toString();


                    Log.d("UserGalleryFilter", "city selected " + cityName);

                    if (selectedCountry != null)
                    {
                        selectedCity = selectedCountry.getCity(cityName);
                    }


                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0)
            {
            }

        });
    }




    /////******************* GPS *********************////

    private void requestLocationPermission2()
    {
        PermissionUtil.INSTANCE.requestLocationPermission(this, new StateListener()
        {
            @Override
            public void onShow()
            {
                Log.e("UserGalleryFilter", "onNeedPermission");
                requestLocationPermission();
            }

            @Override
            public void onHide()
            {
                Log.e("UserGalleryFilter", "onPermissionPreviouslyDenied");
                requestLocationPermission();
            }

            @Override
            public void onEnable()
            {
                Log.e("UserGalleryFilter", "onPermissionDisabled");

            }

            @Override
            public void onDisable()
            {
                Log.e("UserGalleryFilter", "onPermissionGranted");
                fetchLocation();
            }
        });
    }

    /**
     * Returns at once while the location permission is still missing. Otherwise it asks the
     * service for network-provider updates and handles the returned location and later fixes the
     * same way: coordinates go into ApplicationModel as strings and the fix time into filterModel.
     */
    private void fetchLocation()
    {
        if (PermissionUtil.INSTANCE.needsLocationPermission(this))
        {
            return;
        }

        AppLocationListener locationListener = new AppLocationListener()
        {
            @Override
            public void onLocationChanged(Location location)
            {
                if (location != null)
                {
                    double latitude = location.getLatitude();
                    double longitude = location.getLongitude();
                    ApplicationModel.getInstance().setLatitude(latitude + "");
                    ApplicationModel.getInstance().setLongitude(longitude + "");

                    // The timestamp is kept only in memory and reaches storage when applyFilters
                    // saves the model.
                    filterModel.setLocationTimeStamp(System.currentTimeMillis());
                    Log.i("UserGalleryFilter", "onLocationChanged:Location obtained");
                }
            }
        };

        // The location returned here is used right away, so a usable position can be present
        // before the first update arrives.
        Location location = locationService.startLocationUpdates("network", locationListener);

        if (location != null)
        {
            double latitude = location.getLatitude();
            double longitude = location.getLongitude();

            ApplicationModel.getInstance().setLatitude(latitude + "");
            ApplicationModel.getInstance().setLongitude(longitude + "");

            filterModel.setLocationTimeStamp(System.currentTimeMillis());
            Log.i("UserGalleryFilter", "onLocationChanged:New Location obtained");
        }
    }

    /**
     * The empty body means results from the upgrade screen (request code 13) leave this screen's
     * state unchanged.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {

    }
}
