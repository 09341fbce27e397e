package com.sellalin.playboytvchat.user_managment.calls;

import android.os.Bundle;
import android.widget.TextView;

import com.sellalin.nas.model.NasCountryModel;
import com.sellalin.nas.model.NasModel;
import com.sellalin.nas.model.NasNetworkModel;
import com.sellalin.nas.model.NasNumberModel;
import com.sellalin.playboytvchat.base.BaseActivity;
import com.sellalin.xpandedlibrary.R;

/**
 * The call rates screen, opened with no extras from the live chat screens. It lists the numbers of
 * the member's country from the saved NAS model, each with its cost and tariff.
 */
public class CallChargesView extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (relaunchIfDead()) {
            return;
        }
        prepareWindow();
        setContentView(R.layout.call_charges);
        setHeaderTitle(getString(R.string.label_call_charges));

        TextView chargesText = (TextView) findViewById(R.id.call_charges_text);
        String charges = buildCharges(loadNasModel(this));
        chargesText.setText(charges.length() > 0 ? charges : getString(R.string.call_charges_none));
    }

    /**
     * One line per dialable number: its dial string, then its cost and tariff when known. Empty
     * when the country has no networks.
     */
    static String buildCharges(NasModel nasModel) {
        StringBuilder text = new StringBuilder();
        NasCountryModel country = nasModel != null ? nasModel.getUserCountryModel() : null;
        if (country == null || !country.hasNasNetworks()) {
            return "";
        }
        for (NasNetworkModel network : country.getNasNetworks()) {
            for (NasNumberModel number : network.getNasNumbers()) {
                if (!number.hasDialNumber()) {
                    continue;
                }
                text.append(number.getDial());
                String cost = number.getCostCurrencyRate();
                if (cost.length() > 0) {
                    text.append("  ").append(cost);
                }
                if (number.getTariff() != null) {
                    text.append("\n").append(number.getTariff());
                }
                text.append("\n\n");
            }
        }
        return text.toString().trim();
    }
}
