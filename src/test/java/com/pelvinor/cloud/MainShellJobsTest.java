/*
 * Drives the logged-in main activity through its tab shell with Robolectric. It covers tab
 * switches, the fragment stack each tab keeps, back presses and the exit dialog, the Settings rows
 * (Wi-Fi change, activation page, map choice, beacon configurator, logout), the QR scanner, and
 * back from the map picker. Each test gets its activity from TestEnv.loggedInMain and reads the
 * visible screen through TestEnv.top. Clicks go through real views, and server effects are read
 * back from the TestEnv server's recorded requests. The helpers end with a wait on a condition
 * that is already true, which serves as a settling step before the next check.
 */
package com.pelvinor.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.pelvinor.cloud.TestEnv.top;

import android.app.Activity;
import android.widget.GridView;
import com.pelvinor.cloud.utilities.CloudApi;
import com.pelvinor.cloud.view.BaiduMapFragment;
import com.pelvinor.cloud.view.MediaDetailsFragment;
import android.Manifest;
import android.hardware.Camera;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.pelvinor.cloud.utilities.qrscanner.camera.OpenedCamera;
import com.pelvinor.cloud.view.QrScannerFragment;
import org.robolectric.shadows.ShadowCamera;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import com.pelvinor.cloud.base.AppPaths;
import com.pelvinor.cloud.utilities.DeviceUtils;
import com.pelvinor.cloud.utilities.StorageUtils;
import com.pelvinor.cloud.view.BeaconScanFragment;
import java.util.Arrays;
import java.util.Map;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import android.widget.ListView;
import android.widget.TabHost;

import android.app.Fragment;

import com.pelvinor.cloud.utilities.ServiceConfigChecker;
import com.pelvinor.cloud.customview.MessageDialog;
import com.pelvinor.cloud.view.ChangeSsidFragment;
import com.pelvinor.cloud.view.DeviceListFragment;
import com.pelvinor.cloud.view.LanguageFragment;
import com.pelvinor.cloud.view.DeviceListFragment2;
import com.pelvinor.cloud.view.EventListFragment;
import com.pelvinor.cloud.view.PlaylistFragment;
import com.pelvinor.cloud.view.SettingsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainShellJobsTest {

    /** Clicks tab i as a user does. */
    static void tab(ActivityMain main, int i) throws Exception {
        ((TabHost) main.findViewById(android.R.id.tabhost)).getTabWidget().getChildAt(i).performClick();
        // A condition that holds at once; the helpers here end this way after a click, before the
        // caller looks at the screen.
        TestEnv.waitFor(() -> true);
    }

    @Test
    public void m1_tabsShowTheirRootsAndBackPops() throws Exception {
        ActivityMain main = TestEnv.loggedInMain();
        // The shadow records services the activity started; the first of them must be
        // ServiceConfigChecker.
        assertEquals(ServiceConfigChecker.class.getName(),
                shadowOf(main).getNextStartedService().getComponent().getClassName());
        // roots[i] is the root fragment class expected on tab i, in tab order; tab 3 holds the
        // media grid that MediaJobsTest drives.
        Class<?>[] roots = {DeviceListFragment.class, EventListFragment.class, PlaylistFragment.class,
                DeviceListFragment2.class, SettingsFragment.class};
        // Walks the tabs from 4 down to 0; each assertion's message is the expected class name, so
        // a failure tells which tab showed the wrong root.
        for (int i = roots.length - 1; i >= 0; i--) {
            tab(main, i);
            assertTrue(roots[i].getSimpleName(), roots[i].isInstance(top(main)));
        }
        // settings tab: a row pushes its screen, the result of an activity reaches it, back pops to the root
        tab(main, 4);
        SettingsFragment settings = (SettingsFragment) top(main);
        // Row 2 of the settings list pushes the language screen onto the settings tab's stack.
        clickRow(settings.getListView(), 2);
        Fragment language = top(main);
        assertTrue(language instanceof LanguageFragment);
        // One back press pops the pushed screen and leaves the settings root on top.
        main.onBackPressed();
        assertTrue(top(main) instanceof SettingsFragment);
        // at the root, back asks to exit; yes finishes the activity
        main.onBackPressed();
        // The exit question is the app's own MessageDialog, so the cast fails if another kind of
        // dialog is shown.
        MessageDialog exit = (MessageDialog) ShadowDialog.getLatestDialog();
        assertTrue(exit.isShowing());
        // The ok button of that dialog is the exit path; the activity must then be finishing.
        exit.findViewById(R.id.ok).performClick();
        assertTrue(main.isFinishing());
    }

    @Test
    public void tabReselectReturnsToRoot() throws Exception {
        ActivityMain main = TestEnv.loggedInMain();
        tab(main, 4);
        // Row 1 pushes the SSID change screen, so the settings stack is two deep before the tab
        // switch.
        clickRow(((SettingsFragment) top(main)).getListView(), 1);
        assertTrue(top(main) instanceof ChangeSsidFragment);
        // Leaving for tab 0 and coming back to tab 4 must show the root, not the pushed
        // ChangeSsidFragment.
        tab(main, 0);
        tab(main, 4);
        assertTrue(top(main) instanceof SettingsFragment);
        // back at the root of a tab whose stack was reset asks to exit, no pop
        main.onBackPressed();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The settings root stays on top: the back press only opened the dialog, it did not pop.
        assertTrue(top(main) instanceof SettingsFragment);
    }

    /**
     * Clicks a list row the way a tap does: it waits until the adapter holds the row (count >
     * position, so position 2 needs at least three rows), then passes the row view the adapter
     * builds, with the position as both position and id.
     */
    static void clickRow(ListView list, int position) throws Exception {
        TestEnv.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > position);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        TestEnv.waitFor(() -> true);
    }

    @Test
    public void m5_changeBoxWifiFromSettings() throws Exception {
        // Scan results are set before the activity starts, so the first scan the SSID screen reads
        // already lists both networks.
        TestEnv.boxOnWifi();
        ScanResult other = new ScanResult(), net = new ScanResult();
        other.SSID = "OtherNet";
        net.SSID = "ShopNet";
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setScanResults(Arrays.asList(other, net));
        // This overload returns the controller itself, so the test can later pause and resume the
        // same activity.
        org.robolectric.android.controller.ActivityController<ActivityMain> shown = TestEnv.loggedInMain(TestEnv.EMAIL);
        ActivityMain main = shown.get();
        tab(main, 4);
        clickRow(((SettingsFragment) top(main)).getListView(), 1);
        assertTrue(top(main) instanceof ChangeSsidFragment);
        main.findViewById(R.id.ssid).performClick();
        // Position 1 of the dialog's list is ShopNet, the second entry of the first scan order.
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.list);
        list.performItemClick(null, 1, 1);
        // away (to the system Wi-Fi settings) and back: the new scan lists the networks in another order
        shadowOf(wifi).setScanResults(Arrays.asList(net, other));
        // Pause and resume stand for the return from the system settings. Since the new scan has
        // the order reversed, position 1 would now be OtherNet, so ShopNet still being shown
        // proves the choice is kept across the new scan.
        shown.pause().resume();
        assertEquals("ShopNet", ((TextView) main.findViewById(R.id.ssid)).getText().toString());
        ((EditText) main.findViewById(R.id.pswd)).setText("shop&pass=1");
        // The password holds & and =; the post check below shows it reaches the server whole, as a
        // single pwd value.
        main.findViewById(R.id.set).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The Wi-Fi screen pops back to settings once the server has answered.
        TestEnv.waitFor(() -> top(main) instanceof SettingsFragment);
        // Takes the last SSID post the server recorded, the one sent by this tap.
        Map<String, String> post = TestEnv.server().ssidPosts().get(TestEnv.server().ssidPosts().size() - 1);
        assertEquals("ShopNet", post.get("ssid"));
        assertEquals("shop&pass=1", post.get("pwd"));
        assertEquals(main.getString(R.string.ssid_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void m6_settingsRowsMapVersionConfiguratorAndLogout() throws Exception {
        ActivityMain main = TestEnv.loggedInMain();
        tab(main, 4);
        SettingsFragment settings = (SettingsFragment) top(main);
        ListView rows = settings.getListView();
        // activate: the CMS setup page in activate mode
        shadowOf(main).clearNextStartedActivities();
        clickRow(rows, 0);
        assertEquals(AppPaths.cmsUrl + "setup?m=a", shadowOf(main).getNextStartedActivity().getDataString());
        clickRow(rows, 3);
        assertTrue(top(main) instanceof BeaconScanFragment);
        // Back pops the beacon scan screen, so the map controls used below belong to the settings
        // root.
        main.onBackPressed();
        rows = ((SettingsFragment) top(main)).getListView();
        // map choice
        main.findViewById(R.id.maps_button).performClick();
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list)).performItemClick(null, 1, 1);
        // Position 1 of the maps dialog stores "b" under showing_map in the GenInfo preferences,
        // and the label changes to the Baidu name.
        assertEquals("b", StorageUtils.getPreference(main, "showing_map", "GenInfo"));
        assertEquals(main.getString(R.string.choose_map_baidu_map), ((TextView) main.findViewById(R.id.maps)).getText().toString());
        ((CheckBox) main.findViewById(R.id.lock_map)).setChecked(false);
        // Unchecking the lock stores an empty showing_map value in place of "b".
        assertEquals("", StorageUtils.getPreference(main, "showing_map", "GenInfo"));
        assertEquals("v" + DeviceUtils.getAppVersion(main), ((TextView) main.findViewById(R.id.ver_details)).getText().toString());
        // beacon configurator with the user and project ids
        main.findViewById(R.id.beacon_scanner_v).performClick();
        // The configurator activity started by beacon_scanner_v carries the logged-in email and
        // the activity's projectId field as extras.
        Intent config = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivityConfigCPBeacon.class.getName(), config.getComponent().getClassName());
        assertEquals(TestEnv.EMAIL, config.getStringExtra("user_id"));
        assertEquals(main.projectId, config.getStringExtra("project_id"));
        // log out: confirm -> ActivityLogin, logoffapi on the server
        int before = TestEnv.server().requests().size();
        main.findViewById(R.id.logout).performClick();
        // Confirming starts the login activity and finishes main at once, while the logoffapi
        // request comes later; hence the wait below.
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
        assertEquals(ActivityLogin.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
        // Each round scans the new part of the request log for a path ending in logoffapi.
        TestEnv.waitFor(() -> {
            for (Map<String, String> r : TestEnv.server().requests().subList(before, TestEnv.server().requests().size()))
                if (r.get("_path").endsWith("logoffapi")) return true;
            return false;
        });
    }

    @Test
    public void m7_qrScanOrTypedCodeOpensMaintenancePage() throws Exception {
        // Camera and location rights are granted and a back-facing camera 0 is registered, so the
        // scanner can open a camera without a permission prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        ActivityMain main = TestEnv.loggedInMain();
        tab(main, 4);
        // qr_code_v pushes the scanner screen, which the test then casts to QrScannerFragment.
        main.findViewById(R.id.qr_code_v).performClick();
        TestEnv.waitFor(() -> true);
        QrScannerFragment qr = (QrScannerFragment) top(main);
        // the volume keys are left to the system
        assertFalse(main.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        // The maintenance page loads into this WebView; its last loaded URL is what the checks
        // read.
        WebView web = main.findViewById(R.id.wv);
        // typed: ten characters become xxxxx-xxxxx, a beacon id
        EditText code = main.findViewById(R.id.search_et);
        // Ten characters are split after the fifth: AB12C34D5E becomes AB12C-34D5E in the
        // ibeaconid parameter.
        code.setText("AB12C34D5E");
        // IME_ACTION_SEARCH is the editor action a keyboard's search key sends; it submits the
        // code.
        code.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals(View.VISIBLE, main.findViewById(R.id.result_v).getVisibility());
        assertEquals(AppPaths.cmsUrl + "device_maintain?ibeaconid=AB12C-34D5E", shadowOf(web).getLastLoadedUrl());
        // back from the page resumes the camera; a QR code in a preview frame opens the device's page
        main.findViewById(R.id.back_v).performClick();
        // The camera preview is the last child of scanner_v. Calling each registered
        // surfaceCreated callback by hand plays the part of the system creating the surface.
        ViewGroup scanner = main.findViewById(R.id.scanner_v);
        SurfaceView surface = (SurfaceView) scanner.getChildAt(scanner.getChildCount() - 1);
        for (SurfaceHolder.Callback cb : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) cb.surfaceCreated(surface.getHolder());
        // The private fields scannerController and openedCamera are read by name, so renaming
        // either one breaks this test.
        Object scan = field(qr, "scannerController");
        Camera camera = ((OpenedCamera) field(scan, "openedCamera")).getCamera();
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The QR code is drawn at the preview size, one module cell per frame pixel, so the frame
        // needs no scaling.
        BitMatrix m = new QRCodeWriter().encode("4711", BarcodeFormat.QR_CODE, size.width, size.height);
        // The preview frame is in NV21 layout: a luma plane of width*height bytes followed by half
        // as many chroma bytes. For example, 640x480 gives 460800 bytes, of which the first 307200
        // are luma.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        for (int y = 0; y < size.height; y++)
            for (int x = 0; x < size.width; x++) frame[y * size.width + x] = (byte) (m.get(x, y) ? 0 : 255);
        // The frame is handed to the preview callback the scanner registered, as one frame from
        // the camera. Only the luma plane is filled, with dark modules as 0 and light as 255; the
        // chroma bytes stay 0.
        shadowOf(camera).invokePreviewCallback(frame);
        // A scanned payload of 4711 must open device_maintain with id=4711, not with the ibeaconid
        // parameter used for typed codes.
        TestEnv.waitFor(() -> (AppPaths.cmsUrl + "device_maintain?id=4711").equals(shadowOf(web).getLastLoadedUrl()));
    }

    /**
     * Reads a field by name from the object's own runtime class. getDeclaredField does not search
     * superclasses, so a field declared in a parent class throws NoSuchFieldException.
     */
    static Object field(Object o, String name) throws Exception {
        java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** Back on a map picker returns to the screen that opened it; on media details to the grid; then the exit ask. */
    @Test
    public void backFromMapPickerAndMediaDetails() throws Exception {
        // Stored before the activity starts, so the details screen's map row opens the Baidu
        // picker directly, with no chooser.
        StorageUtils.putPreference(RuntimeEnvironment.getApplication(), "showing_map", "b", "GenInfo");
        ActivityMain main = TestEnv.loggedInMain();
        // A small seed file is written to the cache and uploaded through CloudApi, so the grid
        // holds a media cell at position 3, after its three fixed cells.
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(new java.io.File(AppPaths.cacheDir, "seed.jpg"))) {
            out.write(new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, 1, 2, 3});
        }
        assertTrue(CloudApi.uploadMedia(main, "s", "seed.jpg", "Poster", "0", "", "", "", "", "10").isSuccess());
        tab(main, 3);
        DeviceListFragment2 grid = (DeviceListFragment2) top(main);
        GridView gv = grid.getView().findViewById(R.id.gridview);
        // count > 3 means position 3, the first media cell, exists before it is clicked.
        TestEnv.waitFor(() -> gv.getAdapter() != null && gv.getAdapter().getCount() > 3);
        gv.performItemClick(null, 3, 3);
        TestEnv.waitFor(() -> top(main) instanceof MediaDetailsFragment);
        Fragment details = top(main);
        // Waits until content_map is in the view hierarchy before clicking it.
        TestEnv.waitFor(() -> main.findViewById(R.id.content_map) != null);
        main.findViewById(R.id.content_map).performClick();
        TestEnv.waitFor(() -> top(main) instanceof BaiduMapFragment);
        // Three back presses: the map picker returns to details, details returns to the grid, and
        // at the grid root the exit dialog appears while the grid stays on top.
        main.onBackPressed();
        assertTrue(top(main) instanceof MediaDetailsFragment);
        main.onBackPressed();
        assertTrue(top(main) instanceof DeviceListFragment2);
        main.onBackPressed();
        assertTrue(ShadowDialog.getLatestDialog() instanceof MessageDialog);
        assertTrue(top(main) instanceof DeviceListFragment2);
    }
}
