/*
 * Activity that shows a NumberPicker for either height or weight and seeds it from the logged-in
 * user's profile or from a default. A field keeps the chosen number, updated by the picker's
 * change listener, and Done hands it back. Weight bounds and the start value are worked out in the
 * unit of the saved settings, while height always runs in centimetres and only its display
 * switches for imperial settings. onCreate stops early, before any view is set, when
 * relaunchIfDead reports a relaunch.
 */
package com.sellalin.playboytvchat.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.sellalin.playboytvchat.base.BaseActivity;
import com.sellalin.playboytvchat.model.ApplicationModel;
import com.sellalin.playboytvchat.model.SettingsModel;
import com.sellalin.playboytvchat.model.UserModel;
import com.sellalin.playboytvchat.utils.NumberPicker;
import com.sellalin.xpandedlibrary.R;

/**
 * Picks the member's height or weight. Extra "PICKER_EXTRA": 10 height (centimetres, shown in feet
 * and inches for imperial settings), 20 weight (in the unit of the settings, kg or lbs). Done
 * returns RESULT_OK with the value under "RESULT_EXTRA"; Cancel and Back return nothing.
 */
public class NumberPickerView extends BaseActivity {

    /**
     * These are the values expected in the PICKER_EXTRA extra; any other value, or no extra at
     * all, gives the height picker.
     */
    public static final int PICKER_HEIGHT = 10;
    public static final int PICKER_WEIGHT = 20;

    /**
     * Bounds and fallback start values. The weight ones are in kilograms and pass through toPounds
     * for imperial settings.
     */
    static final int MIN_HEIGHT_CM = 120;
    static final int MAX_HEIGHT_CM = 230;
    static final int DEFAULT_HEIGHT_CM = 170;
    static final int MIN_WEIGHT_KG = 40;
    static final int MAX_WEIGHT_KG = 200;
    static final int DEFAULT_WEIGHT_KG = 70;

    /**
     * The number returned on Done: the clamped start value until the picker reports a change.
     */
    private int value;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (relaunchIfDead()) {
            return;
        }
        prepareWindow();
        setContentView(R.layout.number_picker_view);

        int pickerType = getIntent().getIntExtra("PICKER_EXTRA", PICKER_HEIGHT);
        SettingsModel settings = BaseActivity.loadSettingsModel(this);
        UserModel user = ApplicationModel.getInstance().getLoginModel().getUserModel();
        NumberPicker picker = (NumberPicker) findViewById(R.id.number_picker);
        TextView title = (TextView) findViewById(R.id.header_title);

        if (pickerType == PICKER_WEIGHT) {
            // The profile keeps the weight in pounds; the picker works in the settings' unit,
            // so imperial bounds are the kg bounds in pounds.
            int min = settings.isImperial() ? toPounds(MIN_WEIGHT_KG) : MIN_WEIGHT_KG;
            // Imperial example: the range becomes 88 to 441, because 40 × 2.2046 = 88.18 rounds to
            // 88 and 200 × 2.2046 = 440.92 rounds to 441.
            int max = settings.isImperial() ? toPounds(MAX_WEIGHT_KG) : MAX_WEIGHT_KG;
            Integer weight = user != null ? user.getWeight() : null;
            // A missing or non-positive stored weight falls back to 70 kg, or to toPounds(70) =
            // 154 for imperial settings (70 × 2.2046 = 154.32).
            int start = weight != null && weight > 0 ? settings.convertFromPounds(weight)
                    : (settings.isImperial() ? toPounds(DEFAULT_WEIGHT_KG) : DEFAULT_WEIGHT_KG);
            picker.setRange(min, max);
            // Clamping keeps a stored value outside the bounds from reaching the picker; for
            // example, a stored 30 kg starts at 40.
            value = clamp(start, min, max);
            title.setText(settings.getWeightUnit());
        } else {
            picker.setRange(MIN_HEIGHT_CM, MAX_HEIGHT_CM);
            if (settings.isImperial()) {
                // The range stays 120 to 230 cm, so the value handed back is in centimetres
                // whatever the settings.
                picker.setConvertCmToInches(true);
            }
            Integer height = user != null ? user.getHeight() : null;
            value = clamp(height != null && height > 0 ? height : DEFAULT_HEIGHT_CM, MIN_HEIGHT_CM, MAX_HEIGHT_CM);
            title.setText(settings.getHeightUnit());
        }
        picker.setCurrent(value);
        picker.setOnChangeListener(new NumberPicker.ChangeListener() {
            @Override
            public void onValueChanged(NumberPicker p, int oldVal, int newVal) {
                value = newVal;
            }
        });

        findViewById(R.id.done_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent result = new Intent();
                result.putExtra("RESULT_EXTRA", value);
                setResult(RESULT_OK, result);
                finish();
            }
        });
        findViewById(R.id.cancel_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No RESULT_EXTRA is attached here, so callers can tell a cancel from a choice
                // only by the result code.
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }

    private static int toPounds(int kilograms) {
        // Rounds to the nearest whole pound at 2.2046 lb per kg.
        return Math.round(kilograms * 2.2046f);
    }

    static int clamp(int value, int min, int max) {
        // Returns min when value is below it and max when value is above it, e.g. clamp(250, 120,
        // 230) = 230. This assumes min is not greater than max.
        return Math.max(min, Math.min(max, value));
    }
}
