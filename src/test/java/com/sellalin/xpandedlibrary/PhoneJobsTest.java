/*
 * Robolectric tests of the phone features on a handset screen run against a stub server, whose
 * PhoneArea and BrowseArea set up psychics and hosts and record the DTMF digits each caller sends.
 * Before each test the package manager reports telephony and the SIM country is gb, so expected
 * numbers are read from the GB country model of the application's NAS model. Screens are reached
 * either through the launcher with a DESTINATION extra (33 for live phone chat, 34 for psychics)
 * or through the Live chat tab of the drawer's pager. Each call flow ends either in an implicit
 * ACTION_CALL intent, which systemIntent catches, or in VoipPhoneActivity, whose status text is
 * polled. Members are created on the server first and, where points matter, given points before
 * they log in.
 */
package com.sellalin.xpandedlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.media.AudioManager;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.ListView;
import android.widget.TextView;

import com.sellalin.nas.model.NasNumberModel;
import com.sellalin.nas.ui.BaseCallFlowFullActivity;
import com.sellalin.playboytvchat.NavigationDrawerActivity;
import com.sellalin.playboytvchat.browse.FragmentLiveChat;
import com.sellalin.playboytvchat.livechat.LivePhoneChatActivity;
import com.sellalin.playboytvchat.model.UserModel;
import com.sellalin.playboytvchat.points.BuyPointsActivity;
import com.sellalin.playboytvchat.voip.VoipPhoneActivity;
import com.sellalin.playboytvchat.model.ApplicationModel;
import com.sellalin.playboytvchat.psychics.PsychicsOnlineView;
import com.sellalin.playboytvchat.user_managment.calls.CallChargesView;
import com.sellalin.playboytvchat.splash.SplashActivity;
import com.sellalin.stubserver.BrowseArea;
import com.sellalin.stubserver.PhoneArea;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Phone chat: psychics and the NAS call flow to the dialler, live phone chat, VoIP calls over IAX2. */
public class PhoneJobsTest extends AppJobs {

    /** A phone with a SIM of a UK network. */
    @Before
    public void ukPhone() {
        // Every test's expected numbers come from getCountryModel("GB"), so both the telephony
        // feature and the gb SIM are set before any screen starts.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        shadowOf(app.getSystemService(TelephonyManager.class)).setSimCountryIso("gb");
    }

    /** The launcher with a DESTINATION code, for the member logged in before. */
    private <T extends android.app.Activity> T destination(int code, Class<T> screen) throws Exception {
        // The code travels as an int extra named DESTINATION. The member must already be logged
        // in, and next is called for the splash, the drawer and then the target screen, in the
        // order they are expected to start.
        Intent extras = new Intent().putExtra("DESTINATION", code);
        launcher(extras);
        next(SplashActivity.class);
        next(NavigationDrawerActivity.class);
        return next(screen);
    }

    /** The psychics list, once it shows the psychic's row: its call button. */
    private View psychicCallButton(PsychicsOnlineView psychics, String name) throws Exception {
        ListView list = psychics.findViewById(R.id.listview);
        // When first read, the list may have no adapter or no rows, so await retries until a row
        // exists. Only row 0 is built and checked, so each test sets up a single psychic.
        View row = await(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0 ? list.getAdapter().getView(0, null, list) : null);
        assertEquals(name, ((TextView) row.findViewById(R.id.online_row_info_title)).getText().toString());
        return row.findViewById(R.id.online_row_call_button);
    }

    /** The next intent started for the system (the dialler), not a screen of the app. */
    private Intent systemIntent() throws Exception {
        return await(() -> {
            // Each poll takes one started intent off Robolectric's queue. Intents with a
            // component, which are app screens, are passed over, and the first implicit one, such
            // as the dialler's, is returned.
            Intent started = shadowOf(app).getNextStartedActivity();
            return started != null && started.getComponent() == null ? started : null;
        });
    }

    /** The call flow's VoIP button, tapped again until the flow has made VoIP ready (earlier taps are ignored). */
    private void tapVoip(BaseCallFlowFullActivity flow) throws InterruptedException {
        await(() -> {
            // peekNextStartedActivity leaves the intent queued, so next(VoipPhoneActivity.class)
            // can still take it. Until something starts the peek gives null, and await clicks
            // again.
            click(flow, R.id.nas_callflow_voip_btn);
            return shadowOf(app).peekNextStartedActivity();
        });
    }

    /** The host's Call in the Live chat tab: the call flow to it. */
    private BaseCallFlowFullActivity callFromLiveChat(NavigationDrawerActivity main, String host) throws Exception {
        ((ViewPager) main.findViewById(R.id.tab_pager)).setCurrentItem(3);
        // Tab index 3 was selected just before. The Live chat fragment is found by its type among
        // the fragment manager's fragments, and await retries until its view exists and its list
        // has a row.
        ListView hosts = await(() -> {
            for (Fragment f : main.getSupportFragmentManager().getFragments()) {
                if (f instanceof FragmentLiveChat && f.getView() != null) {
                    ListView list = f.getView().findViewById(R.id.listview);
                    if (list.getAdapter() != null && list.getAdapter().getCount() > 0) return list;
                }
            }
            return null;
        });
        // Only the first host is checked, so each test sets up a single host.
        assertEquals(host, ((UserModel) hosts.getAdapter().getItem(0)).getProfileName());
        // The row is built by calling the adapter directly, which needs no laid-out children in
        // the ListView.
        View call = hosts.getAdapter().getView(0, null, hosts).findViewById(R.id.fragment_livechat_row_btn_call);
        assertEquals(View.VISIBLE, call.getVisibility());
        call.performClick();
        return next(BaseCallFlowFullActivity.class);
    }

    /**
     * Member "sam" taps psychic "rita"'s call button. The flow's standard call leaves the app as
     * ACTION_CALL, with tel: followed by the GB nas_main dial string.
     */
    @Test
    public void psychicCallFlowDialsTheNasNumber() throws Exception {
        member("rita");
        server.area(PhoneArea.class).psychic("rita", true, "tarot", "love");
        mainScreen("sam");
        // DESTINATION 34 opens the psychics list.
        psychicCallButton(destination(34, PsychicsOnlineView.class), "rita").performClick();
        BaseCallFlowFullActivity flow = next(BaseCallFlowFullActivity.class);
        click(flow, R.id.nas_callflow_standard_call_btn);
        Intent call = systemIntent();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        String main = ApplicationModel.getInstance().getNasModel().getCountryModel("GB").getNasNetworkModel(null)
                .getNumberByName(app.getString(R.string.nas_main)).getDial();
        assertEquals("tel:" + main, call.getDataString());
    }

    /** With 0 points the psychic's call flow offers points: Buy points goes back to the psychics list, which opens the points screen. */
    @Test
    public void psychicCallFlowBuyPoints() throws Exception {
        member("rhea");
        server.area(PhoneArea.class).psychic("rhea", true, "tarot");
        mainScreen("saul");
        PsychicsOnlineView psychics = destination(34, PsychicsOnlineView.class);
        psychicCallButton(psychics, "rhea").performClick();
        BaseCallFlowFullActivity flow = next(BaseCallFlowFullActivity.class);
        click(flow, R.id.nas_callflow_buy_points_btn);
        assertTrue(flow.isFinishing());
        // The flow's result is handed back to the psychics screen by hand. The flow's own intent
        // identifies the request being answered, and no result data is passed.
        shadowOf(psychics).receiveResult(flow.getIntent(), shadowOf(flow).getResultCode(), null);
        next(BuyPointsActivity.class);
        // Opening the points screen also finishes the psychics list.
        assertTrue(psychics.isFinishing());
    }

    /** With points the psychic's call flow offers no points to buy and dials the redeem number. */
    @Test
    public void psychicCallFlowWithPointsRedeems() throws Exception {
        member("pia");
        server.area(PhoneArea.class).psychic("pia", true, "love");
        member("max");
        server.givePoints("max", 30);
        logIn("max", "secret1");
        next(LauncherActivity.class);
        next(SplashActivity.class);
        next(NavigationDrawerActivity.class);
        psychicCallButton(destination(34, PsychicsOnlineView.class), "pia").performClick();
        BaseCallFlowFullActivity flow = next(BaseCallFlowFullActivity.class);
        // With 30 points the buy-points row is GONE.
        assertEquals(View.GONE, flow.findViewById(R.id.nas_callflow_buy_points_layout).getVisibility());
        click(flow, R.id.nas_callflow_standard_call_btn);
        // With points the expected number is nas_main_redeem, not the nas_main number dialled in
        // psychicCallFlowDialsTheNasNumber.
        String redeem = ApplicationModel.getInstance().getNasModel().getCountryModel("GB").getNasNetworkModel(null)
                .getNumberByName(app.getString(R.string.nas_main_redeem)).getDial();
        assertEquals("tel:" + redeem, systemIntent().getDataString());
    }

    /**
     * A psychic set up with false as unavailable answers the call button with the
     * sorry_not_available toast.
     */
    @Test
    public void psychicNotAvailable() throws Exception {
        member("rosa");
        server.area(PhoneArea.class).psychic("rosa", false, "mediums");
        mainScreen("tom");
        psychicCallButton(destination(34, PsychicsOnlineView.class), "rosa").performClick();
        assertEquals(app.getString(R.string.sorry_not_available), ShadowToast.getTextOfLatestToast());
    }

    /**
     * A VoIP call to a host from its Call in the Live chat tab: connecting, connected with the timer,
     * DTMF, mute, speaker, hang up.
     */
    @Test
    public void voipCallToAHost() throws Exception {
        member("hana");
        server.area(BrowseArea.class).host("hana");
        PhoneArea phone = server.area(PhoneArea.class);
        member("ivan");
        server.givePoints("ivan", 100);
        logIn("ivan", "secret1");
        next(LauncherActivity.class);
        next(SplashActivity.class);
        NavigationDrawerActivity main = next(NavigationDrawerActivity.class);
        // The photos path is read before the call and compared after hang-up, so the call must
        // leave it unchanged.
        String photos = ApplicationModel.getInstance().getDataModel().getPhotosPath();
        BaseCallFlowFullActivity flow = callFromLiveChat(main, "hana");
        tapVoip(flow);
        VoipPhoneActivity call = next(VoipPhoneActivity.class);
        TextView status = call.findViewById(R.id.voip_phone_view_status);
        await(() -> status.getText().toString().equals(app.getString(R.string.voip_phone_view_connection_connecting)));
        await(() -> status.getText().toString().equals(app.getString(R.string.voip_phone_view_connection_connected)));
        TextView timer = call.findViewById(R.id.voip_phone_chronometer_text);
        // In an mm:ss display, a text beginning "00:0" means the chronometer is running and is
        // under ten seconds.
        await(() -> timer.getText().toString().startsWith("00:0"));
        click(call, R.id.voip_phone_view_dial_5);
        click(call, R.id.voip_phone_view_mute);
        assertTrue(app.getSystemService(AudioManager.class).isMicrophoneMute());
        click(call, R.id.voip_phone_view_speaker);
        assertTrue(app.getSystemService(AudioManager.class).isSpeakerphoneOn());
        // The stub server records DTMF digits per caller, so one press of 5 shows up as "5" for
        // "ivan".
        await(() -> "5".equals(phone.digits("ivan")));
        click(call, R.id.voip_phone_view_hangup_button);
        assertTrue(call.isFinishing());
        await(() -> status.getText().toString().equals(app.getString(R.string.voip_phone_view_connection_disconnected)));
        assertEquals(photos, ApplicationModel.getInstance().getDataModel().getPhotosPath());
        drawer(main, R.id.drawer_menu_buy_points); // the wallet after a call of under a minute: the least a call costs
        // The wallet starts at 100 points and shows 90, so the least a call costs is 10 points.
        await(() -> main.<TextView>findViewById(R.id.buy_points_title_value).getText().toString().startsWith("90 "));
    }

    /** Live phone chat (DESTINATION 33): Call now with points dials the redeem number, account and PIN. */
    @Test
    public void livePhoneChatDialsWithAccountAndPin() throws Exception {
        member("jill");
        server.givePoints("jill", 50);
        logIn("jill", "secret1");
        next(LauncherActivity.class);
        next(SplashActivity.class);
        next(NavigationDrawerActivity.class);
        LivePhoneChatActivity chat = destination(33, LivePhoneChatActivity.class);
        click(chat, R.id.call_now_button);
        Dialog popup = await(() -> ShadowDialog.getLatestDialog());
        UserModel me = ApplicationModel.getInstance().getLoginModel().getUserModel();
        // The PIN line is the pin string, a space, then the member's account PIN.
        assertEquals(app.getString(R.string.pin) + " " + me.getAccountPin(),
                ((TextView) popup.findViewById(R.id.pin_text)).getText().toString());
        popup.findViewById(R.id.call_now_button).performClick();
        String redeem = ApplicationModel.getInstance().getNasModel().getCountryModel("GB").getNasNetworkModel(null)
                .getNumberByName("NAS_FLX_IPHONE_MAIN_REDEEM_ACCPIN").getDial();
        Intent call = systemIntent();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The scheme-specific part reads number;account,PIN. For a dial string D, account 12 and
        // PIN 3456 it is D;12,3456. The number is looked up by the literal name
        // NAS_FLX_IPHONE_MAIN_REDEEM_ACCPIN rather than through a string resource.
        assertEquals(redeem + ";" + me.getAccountId() + "," + me.getAccountPin(), call.getData().getSchemeSpecificPart());
    }

    /** Without points, Call now offers to buy points (or to call the pay-as-you-go number). */
    @Test
    public void livePhoneChatWithoutPoints() throws Exception {
        mainScreen("kim");
        LivePhoneChatActivity chat = destination(33, LivePhoneChatActivity.class);
        click(chat, R.id.call_now_button);
        Dialog popup = await(() -> ShadowDialog.getLatestDialog());
        assertEquals(View.VISIBLE, popup.findViewById(R.id.buy_points_button).getVisibility());
        popup.findViewById(R.id.call_now_button).performClick();
        String main = ApplicationModel.getInstance().getNasModel().getCountryModel("GB").getNasNetworkModel(null)
                .getNumberByName("NAS_FLX_IPHONE_MAIN").getDial();
        // Without points the same button dials the plain NAS_FLX_IPHONE_MAIN number, with no
        // account or PIN appended.
        assertEquals(main, systemIntent().getData().getSchemeSpecificPart());
    }

    /** Call charges from live phone chat: the numbers of the member's country, with their cost, from the saved feed. */
    @Test
    public void callChargesFromLivePhoneChat() throws Exception {
        mainScreen("lena");
        click(destination(33, LivePhoneChatActivity.class), R.id.call_charges_button);
        TextView charges = next(CallChargesView.class).findViewById(R.id.call_charges_text);
        NasNumberModel main = ApplicationModel.getInstance().getNasModel().getCountryModel("GB").getNasNetworkModel(null)
                .getNumberByName(app.getString(R.string.nas_main));
        // Only the first line of the charges text is compared: the dial string, two spaces, then
        // its cost-currency rate.
        assertEquals(main.getDial() + "  " + main.getCostCurrencyRate(), charges.getText().toString().split("\n")[0]);
    }

    /** Without points the call flow's VoIP button dials the pay-as-you-go number, which the exchange refuses. */
    @Test
    public void voipCallWithoutPointsIsRefused() throws Exception {
        member("uma");
        server.area(BrowseArea.class).host("uma");
        BaseCallFlowFullActivity flow = callFromLiveChat(mainScreen("vera"), "uma");
        tapVoip(flow);
        TextView status = next(VoipPhoneActivity.class).findViewById(R.id.voip_phone_view_status);
        await(() -> status.getText().toString().equals(app.getString(R.string.voip_phone_view_connection_disconnected)));
        // The stub server holds no digits for "vera", which agrees with the exchange refusing her
        // call.
        assertEquals(null, server.area(PhoneArea.class).digits("vera"));
    }
}
