/*
 * Robolectric tests under the sw600dp qualifier follow the drawer's Live chat entry through Call
 * now into the call-flow dialog and check what the tablet layout does with it. The first test sets
 * a gb SIM and compares the dialog's non-phone panel with the dial string from the GB country
 * model of the application's NAS model. The second gives a member 100 points on the stub server
 * and logs in. It walks through launcher, splash and drawer, then taps the standard-call button
 * and waits for the VoIP screen to connect and then to disconnect after hang-up.
 */
package com.sellalin.xpandedlibrary;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import com.sellalin.nas.model.NasNumberModel;
import com.sellalin.playboytvchat.NavigationDrawerActivity;
import com.sellalin.playboytvchat.model.ApplicationModel;
import com.sellalin.playboytvchat.splash.SplashActivity;
import com.sellalin.playboytvchat.voip.VoipPhoneActivity;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Phone chat on the tablet screen (app_id 3): the drawer's Live chat and its NAS call flow. */
@Config(qualifiers = "sw600dp")
public class PhoneJobsTabletTest extends AppJobs {

    /** Live chat, Call now, the phone tab: a tablet places no call, it shows the number and its rate. */
    @Test
    public void liveChatShowsTheNumberToDial() throws Exception {
        // The SIM country is set before any screen is built; the expected number further down is
        // read from the "GB" country model.
        shadowOf(app.getSystemService(TelephonyManager.class)).setSimCountryIso("gb");
        NavigationDrawerActivity main = mainScreen("nina");
        drawer(main, R.id.drawer_menu_maleforce_live_chat);
        View callNow = await(() -> main.findViewById(R.id.call_now_button));
        callNow.performClick();
        Dialog flow = await(() -> ShadowDialog.getLatestDialog());
        // In this dialog the right-hand tab is the phone tab, whose panel shows the number instead
        // of dialling it.
        flow.findViewById(R.id.btn_right_tab).performClick();
        // Passing null to getNasNetworkModel names no network; the number is chosen by the
        // nas_main string resource.
        NasNumberModel number = ApplicationModel.getInstance().getNasModel().getCountryModel("GB").getNasNetworkModel(null)
                .getNumberByName(app.getString(R.string.nas_main));
        assertEquals(View.VISIBLE, flow.findViewById(R.id.panel_non_phone_standard_call).getVisibility());
        assertEquals(number.getDial(), ((TextView) flow.findViewById(R.id.non_phone_text_standard_call)).getText().toString());
    }

    /** Live chat, Call now with points, the VoIP tab: the drawer's voip credentials, a call over IAX2. */
    @Test
    public void liveChatVoipCall() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        member("olga");
        server.givePoints("olga", 100);
        logIn("olga", "secret1");
        next(LauncherActivity.class);
        next(SplashActivity.class);
        NavigationDrawerActivity main = next(NavigationDrawerActivity.class);
        drawer(main, R.id.drawer_menu_maleforce_live_chat);
        View callNow = await(() -> main.findViewById(R.id.call_now_button));
        callNow.performClick();
        Dialog flow = await(() -> ShadowDialog.getLatestDialog());
        // On the tablet this button opens VoipPhoneActivity, which the next call waits for, rather
        // than a dialler intent.
        flow.findViewById(R.id.btn_standard_call).performClick();
        VoipPhoneActivity call = next(VoipPhoneActivity.class);
        TextView status = call.findViewById(R.id.voip_phone_view_status);
        // The status text is polled until it equals the connected string, and after hang-up until
        // it equals the disconnected one.
        await(() -> status.getText().toString().equals(app.getString(R.string.voip_phone_view_connection_connected)));
        click(call, R.id.voip_phone_view_hangup_button);
        await(() -> status.getText().toString().equals(app.getString(R.string.voip_phone_view_connection_disconnected)));
    }
}
