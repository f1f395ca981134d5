/*
 * Robolectric tests that drive the login screens through whole user jobs: logging on, picking a
 * region, password reset, forced password change, putting the box on Wi-Fi, activating a box,
 * switching language and launching from the splash. The helpers click views, fill fields and poll
 * with TestEnv.waitFor, because the screens do their network work off the main thread. A
 * CmsStubServer records requests, mails, SSID posts and accounts, and the tests check those
 * records. Dialogs are found through ShadowDialog's latest dialog, so message checks pass the
 * previously shown dialog to avoid matching an old one. Region picks work only right after a click
 * that started ActivitySelectRegion for a result.
 */
package com.pelvinor.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TabHost;
import android.widget.TextView;

import cloudstub.CmsStubServer;

import com.google.gson.Gson;

import com.pelvinor.cloud.base.AppPaths;
import com.pelvinor.cloud.customview.MessageDialog;
import com.pelvinor.cloud.utilities.DeviceUtils;
import com.pelvinor.cloud.utilities.StorageUtils;
import com.pelvinor.cloud.utilities.response.test.ActivateResponse;
import com.pelvinor.cloud.utilities.response.test.DeviceListResponse;
import com.pelvinor.cloud.view.ActivityChangeLanguage;
import com.pelvinor.cloud.view.ActivitySelectRegion;
import com.pelvinor.cloud.view.LanguageFragment;
import com.pelvinor.cloud.view.SettingsFragment;

import java.io.File;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * Robolectric supplies shadows of the activities, dialogs, toasts, Wi-Fi manager and permissions,
 * and the tests both set and read these shadows.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {

    // ---- helpers ----

    /** Starts the launcher and waits until the splash has given way to the login panel. */
    static ActivityLogin startLogin() throws Exception {
        // TestEnv.server() is called before the activity is built, as the tests below also do. The
        // returned stub handle is not needed inside this helper.
        TestEnv.server();
        ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class).setup().get();
        View panel = login.findViewById(R.id.logon_rl);
        // Clicks wait until the login panel is visible, so none lands while the splash is still
        // up.
        TestEnv.waitFor(() -> panel.getVisibility() == View.VISIBLE);
        return login;
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** Runs the ActivitySelectRegion the screen started, filters, checks the one city left and hands the result back. */
    static ActivitySelectRegion pickRegion(Activity from, String filter) {
        // The pending start-for-result must be the region picker. The same start also sits in the
        // plain started-activity queue, and the next line pops it there so a later nextStarted
        // does not return it.
        ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
        assertEquals(ActivitySelectRegion.class.getName(), started.intent.getComponent().getClassName());
        shadowOf(from).getNextStartedActivity();
        ActivitySelectRegion select = Robolectric.buildActivity(ActivitySelectRegion.class, started.intent).setup().get();
        type(select, R.id.search_et, filter);
        RadioGroup group = select.findViewById(R.id.rg2);
        RadioButton shown = null;
        // After the filter, exactly one radio button may stay visible. A second visible one trips
        // assertEquals(null, shown). A filter that matches nothing leaves shown null, and the
        // click below then throws.
        for (int i = 0; i < group.getChildCount(); i++) {
            if (group.getChildAt(i).getVisibility() == View.VISIBLE) {
                assertEquals(null, shown);
                shown = (RadioButton) group.getChildAt(i);
            }
        }
        shown.performClick();
        // Tapping a city finishes the picker at once. Its result code and intent are then passed
        // by hand to the calling screen through receiveResult, which drives that screen's
        // onActivityResult.
        assertTrue(select.isFinishing());
        shadowOf(from).receiveResult(started.intent, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
        return select;
    }

    /** Waits for a MessageDialog other than the one given and returns its message. */
    static String nextMessage(Dialog before) throws Exception {
        // The wait ends only on a showing MessageDialog that differs from before. With before set
        // to null, any showing MessageDialog counts, so a second message in one test needs the
        // first dialog passed in.
        TestEnv.waitFor(() -> ShadowDialog.getLatestDialog() instanceof MessageDialog && ShadowDialog.getLatestDialog() != before
                && ShadowDialog.getLatestDialog().isShowing());
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.msg)).getText().toString();
    }

    /**
     * Expected texts are read from the app resources, so the checks follow whichever locale
     * strings are active.
     */
    static String str(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** Fills the login tab (email, password, Taiwan) and clicks logon. */
    static void logIn(ActivityLogin login, String email, String password) {
        // Fine location is granted before any click, as l3 and wifiScanFinds also do before
        // reaching the region picker or a scan.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // button_login switches to the login tab. The email, password and region fields are filled
        // only after that switch.
        login.findViewById(R.id.button_login).performClick();
        type(login, R.id.email, email);
        type(login, R.id.pswd, password);
        login.findViewById(R.id.region).performClick();
        pickRegion(login, "taiw");
        login.findViewById(R.id.logon).performClick();
    }

    static Intent nextStarted(Activity a, Class<?> screen) throws Exception {
        // Polls until the activity has queued a start, then pops it, so each call uses up one
        // start. The class check makes a wrong target screen fail here rather than at a later
        // step.
        TestEnv.waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals(screen.getName(), started.getComponent().getClassName());
        return started;
    }

    // ---- one test per job ----

    @Test
    public void l2_logInOpensMain() throws Exception {
        CmsStubServer server = TestEnv.server();
        ActivityLogin login = startLogin();
        logIn(login, TestEnv.EMAIL, TestEnv.PASSWORD);

        Intent main = nextStarted(login, ActivityMain.class);
        // The main screen gets the email as user_id and, as project_id, the projectId the stub
        // keeps for that account.
        assertEquals(TestEnv.EMAIL, main.getStringExtra("user_id"));
        assertEquals(server.account(TestEnv.EMAIL).get("projectId"), main.getStringExtra("project_id"));
        assertTrue(login.isFinishing());
        // A successful logon leaves logged_in set to "1" and the region code from the Taiwan pick
        // in GenInfo. loggedInBeforeLogsOnAgainAtStart seeds these same keys.
        assertEquals("1", StorageUtils.getPreference(login, "logged_in", "GenInfo"));
        assertEquals("158", StorageUtils.getPreference(login, "region_code", "GenInfo"));
    }

    @Test
    public void l3_pickRegionFiltersAndReturnsCodeAndName() throws Exception {
        ActivityLogin login = startLogin();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        login.findViewById(R.id.region).performClick();
        ActivitySelectRegion select = pickRegion(login, "japa");

        // The picker returns the code under "region" and the display name under "region_name". The
        // login screen's region field shows the name, not the code.
        assertEquals("392", shadowOf(select).getResultIntent().getStringExtra("region"));
        assertEquals("Japan", shadowOf(select).getResultIntent().getStringExtra("region_name"));
        assertEquals("Japan", ((TextView) login.findViewById(R.id.region)).getText().toString());
    }

    @Test
    public void l4_forgotPasswordSendsMail() throws Exception {
        CmsStubServer server = TestEnv.server();
        server.addAccount("l4@example.com", "secret4", "158");
        ActivityLogin login = startLogin();
        type(login, R.id.email, "l4@example.com");
        login.findViewById(R.id.forget_pswd).performClick();
        Intent started = nextStarted(login, ActivityForgetPswd.class);
        ActivityForgetPswd forget = Robolectric.buildActivity(ActivityForgetPswd.class, started).setup().get();
        // The email typed on the login screen is carried over into the forgot-password screen.
        assertEquals("l4@example.com", ((TextView) forget.findViewById(R.id.email)).getText().toString());
        forget.findViewById(R.id.region).performClick();
        pickRegion(forget, "taiw");
        // The mail count is taken just before the send, so the check below counts only the one
        // mail this click adds.
        int mails = server.mails().size();

        forget.findViewById(R.id.forget_pswd).performClick();
        assertEquals(str(R.string.pswd_email_sent), nextMessage(null));
        assertEquals(mails + 1, server.mails().size());

        // an address the server does not know
        Dialog sent = ShadowDialog.getLatestDialog();
        // The latest dialog is kept in sent, so the second wait skips the first success message
        // and takes only the new error.
        type(forget, R.id.email, "nobody@example.com");
        forget.findViewById(R.id.forget_pswd).performClick();
        assertEquals(str(R.string.pswd_user_not_exist), nextMessage(sent));
    }

    @Test
    public void l5_forcedPasswordChangeOpensMain() throws Exception {
        CmsStubServer server = TestEnv.server();
        // addAccount returns the project id the stub gives this account, which is later matched
        // against the project_id extra.
        String project = server.addAccount("l5@example.com", "secret5", "158");
        server.setMustChangePassword("l5@example.com", true);
        ActivityLogin login = startLogin();
        logIn(login, "l5@example.com", "secret5");
        Intent started = nextStarted(login, ActivityChangePswd.class);
        ActivityChangePswd change = Robolectric.buildActivity(ActivityChangePswd.class, started).setup().get();
        // The old password field arrives pre-filled with the password just used to log on.
        assertEquals("secret5", ((TextView) change.findViewById(R.id.old_pswd)).getText().toString());

        type(change, R.id.new_pswd, "better55");
        type(change, R.id.new_pswd_firm, "better55");
        change.findViewById(R.id.send).performClick();

        Intent main = nextStarted(change, ActivityMain.class);
        assertEquals("l5@example.com", main.getStringExtra("user_id"));
        assertEquals(project, main.getStringExtra("project_id"));
        // The stub's stored password for the account is now the new one, not secret5.
        assertEquals("better55", server.account("l5@example.com").get("password"));
    }

    /** Lets a Wi-Fi scan find these networks. */
    static void wifiScanFinds(String... ssids) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Each ScanResult starts empty and gets only its SSID. The shadow Wi-Fi manager hands this
        // list to the next scan the app runs.
        List<ScanResult> found = new java.util.ArrayList<>();
        for (String ssid : ssids) {
            found.add(new ScanResult());
            found.get(found.size() - 1).SSID = ssid;
        }
        shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setScanResults(found);
    }

    /** Taps the network button of the Wi-Fi tab and waits for the list the scan shows. */
    static ListView scanWifi(ActivityLogin login) throws Exception {
        // The dialog showing before the tap is kept, so the wait ends only on a new dialog that
        // contains the list view.
        Dialog before = ShadowDialog.getLatestDialog();
        login.findViewById(R.id.ssid).performClick();
        TestEnv.waitFor(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().findViewById(R.id.list) != null);
        return ShadowDialog.getLatestDialog().findViewById(R.id.list);
    }

    /** On the Wi-Fi tab: scans (one network, HomeNet), picks it, types the password and confirms. */
    static ActivityLogin changeWifiFromLogin() throws Exception {
        return changeWifiFromLogin("HomeNet");
    }

    static ActivityLogin changeWifiFromLogin(String ssid) throws Exception {
        wifiScanFinds(ssid);
        ActivityLogin login = startLogin();

        login.findViewById(R.id.button_change_wifi).performClick();
        ListView list = scanWifi(login);
        // With a single network found, item 0 is that network. Clicking it copies its name into
        // the ssid field.
        assertEquals(ssid, list.getAdapter().getItem(0).toString());
        list.performItemClick(null, 0, 0);
        assertEquals(ssid, ((TextView) login.findViewById(R.id.ssid)).getText().toString());
        type(login, R.id.pswd_change_wifi, "wifipass");
        login.findViewById(R.id.change_wifi).performClick();
        // The confirm dialog repeats the network name and the password. The positive button sends
        // the change.
        assertEquals("Change the Wi-Fi network of the box?\nWi-Fi network: " + ssid + "\nPassword: wifipass",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Any toast ends the wait, success or failure alike. Callers then check its text.
        TestEnv.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        return login;
    }

    @Test
    public void l6_putBoxOnWifiFromLogin() throws Exception {
        CmsStubServer server = TestEnv.server();
        TestEnv.boxOnWifi();
        changeWifiFromLogin();

        assertEquals(str(R.string.ssid_success), ShadowToast.getTextOfLatestToast());
        // The last SSID post the stub recorded is the one this change sent. It carries the fields
        // ssid and pwd.
        Map<String, String> post = server.ssidPosts().get(server.ssidPosts().size() - 1);
        assertEquals("HomeNet", post.get("ssid"));
        assertEquals("wifipass", post.get("pwd"));
    }

    @Test
    public void l7_activateBoxThenLogin() throws Exception {
        CmsStubServer server = TestEnv.server();
        // Registers an unused code with the stub. The check after activation expects the stub to
        // mark it "used" as "1".
        server.addActivationCode("L7CODE", "b", "00:11:22:33:44:77", "box L7");
        ActivityLogin login = startLogin();
        login.findViewById(R.id.button_activate).performClick();
        type(login, R.id.code_activate, "L7CODE");
        type(login, R.id.email_activate, "l7@example.com");
        login.findViewById(R.id.activate).performClick();

        // The success message names the email the box was activated for. Its ok button, labelled
        // Login, switches to the login tab with that email filled in.
        assertTrue(nextMessage(null).contains("l7@example.com"));
        assertEquals("1", server.activationCodes().get("L7CODE").get("used"));
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();   // "Login"
        assertEquals("l7@example.com", ((TextView) login.findViewById(R.id.email)).getText().toString());
        assertEquals(View.VISIBLE, login.findViewById(R.id.login_ll).getVisibility());

        // the same code again is refused
        Dialog done = ShadowDialog.getLatestDialog();
        // The fields are not retyped, so the same code goes out again and must now get the
        // invalid-code message.
        login.findViewById(R.id.button_activate).performClick();
        login.findViewById(R.id.activate).performClick();
        assertEquals(str(R.string.activate_invalid), nextMessage(done));
    }

    @Test
    public void l8_chooseLanguageFromLoginAndFromSettings() throws Exception {
        ActivityLogin login = startLogin();
        login.findViewById(R.id.change_language_ll).performClick();
        Intent started = nextStarted(login, ActivityChangeLanguage.class);
        ActivityChangeLanguage change = Robolectric.buildActivity(ActivityChangeLanguage.class, started).setup().get();
        TestEnv.waitFor(() -> change.findViewById(android.R.id.list) != null);
        assertFalse(change.findViewById(R.id.back_btn).isShown());
        ListView list = change.findViewById(android.R.id.list);
        // Four languages are listed. Position 3, once Done is tapped, stores the locale "ja".
        assertEquals(4, list.getAdapter().getCount());
        list.performItemClick(null, 3, 3);
        change.findViewById(R.id.done).performClick();
        assertEquals("ja", StorageUtils.getPreference(change, "locale", "GenInfo"));
        Intent again = nextStarted(change, ActivityLogin.class);
        // The login screen is restarted with FLAG_ACTIVITY_CLEAR_TOP as its only flag, and the
        // rebuilt screen below shows Japanese texts.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, again.getFlags());

        // the login screen comes back in Japanese
        ActivityLogin ja = Robolectric.buildActivity(ActivityLogin.class, again).setup().get();
        TestEnv.waitFor(() -> ja.findViewById(R.id.logon_rl).getVisibility() == View.VISIBLE);
        assertEquals("ログイン", ((TextView) ja.findViewById(R.id.text_login)).getText().toString());
        assertEquals("アクティベート", ((TextView) ja.findViewById(R.id.text_setting)).getText().toString());
        assertEquals("パスワードを忘れた場合", ((TextView) ja.findViewById(R.id.forget_pswd)).getText().toString());
        // A wrong password must now produce the error message in Japanese, not the
        // default-language text.
        logIn(ja, TestEnv.EMAIL, "wrong");
        assertEquals("メールアドレスまたはパスワードが正しくありません", nextMessage(null));

        // from the Settings tab of the main screen: Back returns to Settings, Done applies Traditional Chinese
        ActivityMain main = TestEnv.loggedInMain();
        ((TabHost) main.findViewById(android.R.id.tabhost)).getTabWidget().getChildAt(4).performClick();
        // Tab 4 of the main screen's tab widget is the Settings tab. Its list view must appear
        // before an item can be clicked.
        TestEnv.waitFor(() -> main.findViewById(android.R.id.list) != null);
        ((ListView) main.findViewById(android.R.id.list)).performItemClick(null, 2, 2);
        TestEnv.waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.realtabcontent) instanceof LanguageFragment);
        // Back is checked first. It must bring SettingsFragment back without a change, and then
        // the language list is opened again.
        main.findViewById(R.id.back_btn).performClick();
        TestEnv.waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.realtabcontent) instanceof SettingsFragment);
        ((ListView) main.findViewById(android.R.id.list)).performItemClick(null, 2, 2);
        TestEnv.waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.realtabcontent) instanceof LanguageFragment);
        ListView langs = main.findViewById(android.R.id.list);
        // Position 1 stores "zh_TW" after Done. The app returns to Settings, and the logout label
        // is expected in Traditional Chinese.
        langs.performItemClick(null, 1, 1);
        main.findViewById(R.id.done).performClick();
        assertEquals("zh_TW", StorageUtils.getPreference(main, "locale", "GenInfo"));
        TestEnv.waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.realtabcontent) instanceof SettingsFragment);
        assertEquals("登出", ((TextView) main.findViewById(R.id.logout)).getText().toString());
    }

    @Test
    public void l9_cyphyCmsSplashThenLogin() throws Exception {
        TestEnv.server();
        Context app = RuntimeEnvironment.getApplication();
        // started from its own launcher entry, as a user starts the app
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<String> entries = new java.util.ArrayList<>();
        // Gathers every activity in this package that answers the launcher intent, to show that
        // the splash is a launcher entry.
        for (android.content.pm.ResolveInfo r : app.getPackageManager().queryIntentActivities(launcher, 0)) entries.add(r.activityInfo.name);
        assertTrue(entries.contains(ActivityCyPhyCMS.class.getName()));
        ActivityCyPhyCMS splash = Robolectric.buildActivity(ActivityCyPhyCMS.class,
                launcher.setClassName(app, ActivityCyPhyCMS.class.getName())).setup().get();
        nextStarted(splash, ActivityLogin.class);
        // Before handing over to login, the splash leaves a config file in AppPaths.filesDir.
        assertTrue(new File(AppPaths.filesDir, "config").exists());
        assertTrue(splash.isFinishing());
    }

    // ---- rules the jobs rest on ----

    @Test
    public void wrongPasswordShowsErrorAfterTryingBothServers() throws Exception {
        CmsStubServer server = TestEnv.server();
        // The request count is taken before the screen starts, so only requests from this test are
        // examined.
        int before = server.requests().size();
        ActivityLogin login = startLogin();
        logIn(login, TestEnv.EMAIL, "wrong");

        assertEquals(str(R.string.logon_incorrect), nextMessage(null));
        List<Map<String, String>> sent = server.requests().subList(before, server.requests().size());
        // The last two requests must be a logon on the main path and then one on the a05 path.
        // Once both fail, cmsUrl points at the main server again.
        assertEquals(Arrays.asList("/cms/logonapi", "/cms-a05/logonapi"),
                Arrays.asList(sent.get(sent.size() - 2).get("_path"), sent.get(sent.size() - 1).get("_path")));
        assertEquals(AppPaths.cmsMainUrl, AppPaths.cmsUrl);
        assertFalse(login.isFinishing());
    }

    @Test
    public void logInFallsBackToA05WhenMainServerIsDown() throws Exception {
        CmsStubServer server = TestEnv.server();
        ActivityLogin login = startLogin();
        // The main URL is set to a local address, and cmsUrl is set to match, so the first logon
        // attempt goes there.
        AppPaths.cmsMainUrl = "http://127.0.0.1:9/cms/";
        AppPaths.cmsUrl = AppPaths.cmsMainUrl;
        logIn(login, TestEnv.EMAIL, TestEnv.PASSWORD);

        nextStarted(login, ActivityMain.class);
        // Once the fallback succeeds, cmsUrl stays on the a05 server, and the last request
        // recorded went to its logon path.
        assertEquals(AppPaths.cmsA05Url, AppPaths.cmsUrl);
        List<Map<String, String>> sent = server.requests();
        assertEquals("/cms-a05/logonapi", sent.get(sent.size() - 1).get("_path"));
    }

    @Test
    public void passwordChangeShowsTheErrorOfEachCode() throws Exception {
        CmsStubServer server = TestEnv.server();
        server.addAccount("codes@example.com", "secret6", "158");
        server.setMustChangePassword("codes@example.com", true);
        ActivityLogin login = startLogin();
        logIn(login, "codes@example.com", "secret6");
        ActivityChangePswd change = Robolectric.buildActivity(ActivityChangePswd.class,
                nextStarted(login, ActivityChangePswd.class)).setup().get();
        // Each row gives the old password, the new password, the confirmation and the message
        // expected. The rows cover a wrong old password, a mismatched confirmation, a new password
        // equal to the old one, and a password too weak.
        String[][] cases = {
                {"wrongold", "better66", "better66", str(R.string.pswd_old_pswd_wrong)},
                {"secret6", "better66", "other666", str(R.string.pswd_diff)},
                {"secret6", "secret6", "secret6", str(R.string.pswd_pswd_same_as_old)},
                {"secret6", "abc", "abc", str(R.string.pswd_too_weak)}};
        Dialog last = null;
        for (String[] c : cases) {
            type(change, R.id.old_pswd, c[0]);
            type(change, R.id.new_pswd, c[1]);
            type(change, R.id.new_pswd_firm, c[2]);
            change.findViewById(R.id.send).performClick();
            assertEquals(c[3], nextMessage(last));
            // The dialog just shown is kept, so the next case waits for a fresh message and cannot
            // pass on this one.
            last = ShadowDialog.getLatestDialog();
        }
        // None of the four refused changes altered the password stored on the stub.
        assertEquals("secret6", server.account("codes@example.com").get("password"));
    }

    @Test
    public void loggedInBeforeLogsOnAgainAtStart() throws Exception {
        TestEnv.server();
        Context app = RuntimeEnvironment.getApplication();
        // These are the preferences a previous logon leaves. With them set, the screen logs on at
        // start with no clicks.
        StorageUtils.putPreference(app, "logged_in", "1", "GenInfo");
        StorageUtils.putPreference(app, "email", TestEnv.EMAIL, "GenInfo");
        StorageUtils.putPreference(app, "password", TestEnv.PASSWORD, "GenInfo");
        StorageUtils.putPreference(app, "region_code", "158", "GenInfo");
        ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class).setup().get();

        assertEquals(TestEnv.EMAIL, nextStarted(login, ActivityMain.class).getStringExtra("user_id"));
        TestEnv.waitFor(() -> login.findViewById(R.id.logon_rl).getVisibility() == View.VISIBLE);   // start-up thread done
    }

    @Test
    public void wifiChangeWithNoBoxSaysFailedAndStopsTheSpinner() throws Exception {
        TestEnv.server();
        WifiInfo info = ShadowWifiInfo.newInstance();
        // The connection info gets the address given here, so the box request has nothing to reach
        // and fails.
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.1.2"));   // nothing answers on 127.0.1.1:8080
        shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        ActivityLogin login = changeWifiFromLogin();

        assertEquals(str(R.string.ssid_fail), ShadowToast.getTextOfLatestToast());
        // After the failure the progress bar must be GONE again.
        assertEquals(View.GONE, login.findViewById(R.id.progressbar).getVisibility());
    }

    @Test
    public void wifiChangeRefusedByTheBoxSaysFailed() throws Exception {
        TestEnv.boxOnWifi();
        changeWifiFromLogin("");   // a hidden network: the box refuses a change with no network name
        assertEquals(str(R.string.ssid_fail), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void wifiRescanKeepsTheChosenNetwork() throws Exception {
        wifiScanFinds("HomeNet", "ShopNet");
        ActivityLogin login = startLogin();
        login.findViewById(R.id.button_change_wifi).performClick();
        ListView list = scanWifi(login);
        // Picks the second network, whatever name the adapter holds at that position.
        String chosen = list.getAdapter().getItem(1).toString();
        list.performItemClick(null, 1, 1);

        // the next scan finds the chosen network alone
        wifiScanFinds(chosen);
        scanWifi(login);
        // After the rescan, the chosen name must still be in the ssid field.
        assertEquals(chosen, ((TextView) login.findViewById(R.id.ssid)).getText().toString());
    }

    @Test
    public void replyWithoutCodeSaysNoServer() throws Exception {
        ActivityLogin login = startLogin();
        // A reply that has errMsg but no code counts as unsuccessful, and alert shows the
        // no-server message.
        ActivateResponse activate = new Gson().fromJson("{\"errMsg\":\"\"}", ActivateResponse.class);
        assertFalse(activate.isSuccessful());
        activate.alert(login);
        assertEquals(str(R.string.msg_no_server), nextMessage(null));
        Dialog shown = ShadowDialog.getLatestDialog();
        // An empty DeviceListResponse gets the same no-server alert. Passing shown keeps the wait
        // from matching the first dialog.
        new Gson().fromJson("{}", DeviceListResponse.class).alert(login);
        assertEquals(str(R.string.msg_no_server), nextMessage(shown));
    }

    @Test
    public void configDemandingANewerVersionShowsForceUpdateDialog() throws Exception {
        CmsStubServer server = TestEnv.server();
        String config = server.config();
        // Turns forceUpdate on and raises the target version in the stub's config. The finally
        // block restores the original config for the tests that follow.
        server.setConfig(config.replace("\"forceUpdate\":0", "\"forceUpdate\":1")
                .replace("\"forceUpdateTargetVersion\":\"1.0.0\"", "\"forceUpdateTargetVersion\":\"99.0\""));
        try {
            Context app = RuntimeEnvironment.getApplication();
            // an install that has run before: config in place, the app version noted, the new config fetched
            StorageUtils.copyRawResourceToFile(app, R.raw.config_cms_android, AppPaths.filesDir, "config");
            DeviceUtils.getAppVersion(app);   // notes the installed version, as logging on does
            // Fetches the changed config from the stub under the name config_update. The call must
            // report success.
            assertTrue(com.pelvinor.cloud.utilities.CloudApi.downloadConfig("config_update"));
            ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class).setup().get();

            assertEquals("Please update the app", nextMessage(null));
            // The update message shows, and the login panel stays INVISIBLE, so the user cannot
            // log on.
            assertEquals(View.INVISIBLE, login.findViewById(R.id.logon_rl).getVisibility());
        } finally {
            server.setConfig(config);
        }
    }
}
