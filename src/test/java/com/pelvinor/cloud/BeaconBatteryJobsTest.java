/*
 * Runs end-to-end tests of the beacon battery screen against a stub cloud server. Each test
 * activates beacons on the account and opens the list from the settings tab. It then feeds fake
 * advertisements to the shadow Bluetooth adapter and its LE scanner, and checks the resulting
 * rows, reports and server records. The main looper is advanced by hand to run the 5 s scan, and
 * TestEnv.waitFor polls for background work such as matching and uploads. A tag built from
 * nanoTime keeps one run's names, MACs and activation codes apart from others on the server.
 */
package com.pelvinor.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.pelvinor.cloud.TestEnv.top;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanSettings;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.pelvinor.cloud.base.AppPaths;
import com.pelvinor.cloud.customview.BeaconReportDetailDialog;
import com.pelvinor.cloud.customview.BeaconReportDialog;
import com.pelvinor.cloud.utilities.CloudApi;
import com.pelvinor.cloud.utilities.StorageUtils;
import com.pelvinor.cloud.utilities.response.test.BeaconListResponse;
import com.pelvinor.cloud.view.BeaconScanFragment;
import com.pelvinor.cloud.view.SettingsFragment;

import java.time.Duration;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.altbeacon.beacon.BeaconManager;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cloudstub.CmsStubServer;

/** B1: the beacon battery list of the settings tab, its BLE scan, the operation reports. */
@RunWith(RobolectricTestRunner.class)
public class BeaconBatteryJobsTest {
    /**
     * The proximity UUID of the seeded beacons: advert copies its 16 bytes into each
     * advertisement, and seedBeacon starts each ibeacon id with it.
     */
    static final String UUID = "43795068-794D-6564-6961-426561636F6E";
    private CmsStubServer server;
    private ActivityMain main;
    private BluetoothAdapter adapter;
    /**
     * nanoTime modulo 100000 gives at most five digits, and the MAC helpers use the tag's last two
     * characters. For example, "B12345" gives "45", while a one-digit remainder gives "B" plus
     * that digit, which is still valid hex.
     */
    private final String tag = "B" + System.nanoTime() % 100000;

    @Before
    public void setUp() throws Exception {
        server = TestEnv.server();
        Context app = RuntimeEnvironment.getApplication();
        adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // Turns the shadow adapter on, so the screen finds Bluetooth enabled.
        shadowOf(adapter).setEnabled(true);
        // ref_data.txt (beacon icon) as the log-on screen copies it
        StorageUtils.copyRawResourceToFile(app, R.raw.ref_data, AppPaths.filesDir, "ref_data.txt");
        // Logging in comes after the file copy, so the main screen starts with ref_data.txt
        // already present.
        main = TestEnv.loggedInMain();
    }

    // ---- helpers ----

    /** A beacon device of the account, activated as the app does; returns its ibeacon id. */
    private String seedBeacon(String mac, String desc, int major, int minor) {
        // The ibeacon id is the UUID, major and minor joined by underscores, each number
        // zero-padded to five digits: major 7 and minor 42 give "<UUID>_00007_00042".
        String ib = String.format("%s_%05d_%05d", UUID, major, minor);
        // The activation code is unique per run and minor, for example "CB12345" followed by "42".
        String code = "C" + tag + minor;
        server.addActivationCode(code, "i", mac, desc, ib);
        // Activating through CloudApi adds the device to the test account, as the app itself does.
        CloudApi.activateWithDevice(code, TestEnv.EMAIL);
        return ib;
    }

    /** An iBeacon advertisement as it comes over the air: flags, manufacturer data, the battery byte at 57. */
    private static byte[] advert(int major, int minor, int battery) {
        // The array is 62 bytes: the 9 header bytes, the UUID at 9..24, major and minor at 25..28
        // and another byte at 29. Two bytes are set at 30 and 31, and every other byte stays zero
        // apart from the battery byte at 57.
        byte[] r = new byte[62];
        byte[] head = {2, 1, 6, 0x1A, (byte) 0xFF, 0x4C, 0, 2, 0x15};
        System.arraycopy(head, 0, r, 0, head.length);
        String hex = UUID.replace("-", "");
        // Each pair of hex digits becomes one byte: the UUID without dashes has 32 digits, so i
        // runs from 0 to 15 and fills r[9]..r[24].
        for (int i = 0; i < 16; i++) r[9 + i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        // The high byte goes first: minor 42 gives r[27]=0 and r[28]=42, and any value above 65535
        // would lose its upper bits.
        r[25] = (byte) (major >> 8); r[26] = (byte) major; r[27] = (byte) (minor >> 8); r[28] = (byte) minor;
        r[29] = (byte) -59;
        r[30] = 26; r[31] = (byte) 0xFF;
        r[57] = (byte) battery;
        return r;
    }

    private BeaconScanFragment openBatteryList() {
        ((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTabByTag("tab_e_identifier");
        SettingsFragment settings = (SettingsFragment) top(main);
        settings.getListView().performItemClick(null, 3, 3);
        return (BeaconScanFragment) top(main);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Builds each row's view fresh from the adapter and matches on the MAC text, so the result
     * reflects the adapter's current data; it returns null when no row shows that MAC.
     */
    private static View row(ListView lv, String mac) {
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            View v = lv.getAdapter().getView(i, null, lv);
            if (mac.equals(text(v, R.id.mac))) return v;
        }
        return null;
    }

    /** The camera answers the capture Intent with a small bitmap in "data", as camera apps do. */
    private void takePhoto(BeaconReportDialog report) throws Exception {
        // Registers a fake camera activity with an IMAGE_CAPTURE filter in the DEFAULT category,
        // so the app's implicit capture intent resolves to it.
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
        shadowOf(main.getPackageManager()).addActivityIfNotPresent(camera);
        IntentFilter filter = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(main.getPackageManager()).addIntentFilterForActivity(camera, filter);
        // The photo row's child count before capture, which the wait at the end needs to see grow.
        int before = ((android.view.ViewGroup) report.findViewById(R.id.photo_ll)).getChildCount();
        report.findViewById(R.id.capture_iv).performClick();
        // The click must have started an activity for result with the capture action; that intent
        // is answered below.
        Intent asked = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, asked.getAction());
        Intent photo = new Intent().putExtra("data", Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888));
        // Delivers RESULT_OK with a 40 by 30 bitmap under "data" to the activity, as a camera app
        // would.
        shadowOf(main).receiveResult(asked, Activity.RESULT_OK, photo);
        // The preview appears asynchronously, so the helper polls until the row has one more
        // child.
        TestEnv.waitFor(() -> ((android.view.ViewGroup) report.findViewById(R.id.photo_ll)).getChildCount() > before);
    }

    private void fillReport(BeaconReportDialog report, String staff, String phone, String location) {
        // Turns GPS on and feeds one fix, 25.03/121.56, which the report later sends as
        // "25.03:121.56".
        LocationManager lm = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(25.03);
        here.setLongitude(121.56);
        shadowOf(lm).simulateLocation(here);
        ((EditText) report.findViewById(R.id.name_et)).setText(staff);
        ((EditText) report.findViewById(R.id.telno_et)).setText(phone);
        ((EditText) report.findViewById(R.id.locno_et)).setText(location);
        ((CheckBox) report.findViewById(R.id.confirm_cb)).setChecked(true);
    }

    /**
     * Finds the MAC among the adapter's BeaconItem entries and returns its position in adapter
     * order, or -1 when it is absent.
     */
    private static int index(ListView lv, String mac) {
        for (int i = 0; i < lv.getAdapter().getCount(); i++)
            if (mac.equals(((BeaconListResponse.BeaconItem) lv.getAdapter().getItem(i)).mac)) return i;
        return -1;
    }

    /**
     * Matches a substring of each row's desc_tv text and returns the position, or -1; it is used
     * once the list shows operation reports.
     */
    private static int find(ListView lv, String text) {
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            View v = lv.getAdapter().getView(i, null, lv);
            if (text(v, R.id.desc_tv).contains(text)) return i;
        }
        return -1;
    }

    /** The beacon is heard on the framework LE scan (legacy callback), as the fragment's own scan gets it. */
    private void heardOnLeScan(String mac, int major, int minor, int battery) {
        // Calls every legacy LE scan callback registered on the shadow adapter with RSSI -65; if
        // none is registered, nothing is heard.
        for (BluetoothAdapter.LeScanCallback cb : shadowOf(adapter).getLeScanCallbacks())
            cb.onLeScan(adapter.getRemoteDevice(mac), -65, advert(major, minor, battery));
    }

    /** The beacon is heard by the BluetoothLeScanner that the AltBeacon manager scans with. */
    private void heardByAltBeacon(String mac, int major, int minor, int battery) {
        // Parses the same bytes into a ScanRecord with RSSI -59 and timestamp 0, and hands it to
        // each callback registered on the LE scanner.
        ScanResult r = new ScanResult(adapter.getRemoteDevice(mac), ScanRecord.parseFromBytes(advert(major, minor, battery)), -59, 0);
        for (ScanCallback cb : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks())
            cb.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, r);
    }

    /** Lets the 5 s scan run to its end and the matching task hand its beacons to the list. */
    private static void endOfScan(ListView lv, String mac) throws Exception {
        // A one-element array, so the anonymous observer can set the flag.
        boolean[] matched = {false};
        lv.getAdapter().registerDataSetObserver(new android.database.DataSetObserver() {
            @Override
            public void onChanged() {
                matched[0] = true;
            }
        });
        // Advancing the main looper 6 s passes the 5 s end of the scan, so its timer fires.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        // Waits for both a data change and a non-blank battery text in the row, since the observer
        // alone would also fire on unrelated changes.
        TestEnv.waitFor(() -> matched[0] && text(row(lv, mac), R.id.battery).trim().length() > 0);
    }

    private BeaconScanFragment openListOf(String mac) throws Exception {
        BeaconScanFragment f = openBatteryList();
        ListView lv = f.getView().findViewById(android.R.id.list);
        // The beacon list arrives from the server in the background, so the helper waits for the
        // adapter and for the MAC's row.
        TestEnv.waitFor(() -> lv.getAdapter() != null && row(lv, mac) != null);
        return f;
    }

    private static ListView list(BeaconScanFragment f) {
        return f.getView().findViewById(android.R.id.list);
    }

    // ---- jobs ----

    @Test
    public void b1_batteryListScanAndReport() throws Exception {
        // Two MACs per run, differing in the fifth octet and both ending in the tag's last two
        // characters.
        String mac = "C4:00:00:00:00:" + tag.substring(tag.length() - 2), mac2 = "C4:00:00:00:01:" + tag.substring(tag.length() - 2);
        // Both beacons have major 7; minors 42 and 43 tell them apart in the advertisements.
        String ib = seedBeacon(mac, "Lobby " + tag, 7, 42);
        seedBeacon(mac2, "Hall " + tag, 7, 43);
        BeaconScanFragment f = openListOf(mac);
        ListView lv = list(f);
        assertEquals("Lobby " + tag, text(row(lv, mac), R.id.name));

        // the 5 s scan hears one beacon on the framework LE scan, the other through AltBeacon
        heardOnLeScan(mac, 7, 42, 87);
        heardByAltBeacon(mac2, 7, 43, 9);
        endOfScan(lv, mac);
        // Both battery texts are four characters long: " 87%" and " 9% ".
        assertEquals(" 87%", text(row(lv, mac), R.id.battery));
        // The two sources give different distance texts, "2.0" and "1.01", for the RSSIs -65 and
        // -59 passed in.
        assertEquals("2.0", text(row(lv, mac), R.id.distance));
        assertEquals(" 9% ", text(row(lv, mac2), R.id.battery));
        assertEquals("1.01", text(row(lv, mac2), R.id.distance));

        // report: photo from the camera, staff, phone, location
        row(lv, mac).findViewById(R.id.report_iv).performClick();
        BeaconReportDialog report = (BeaconReportDialog) ShadowDialog.getLatestDialog();
        // The dialog opens for the clicked row's beacon and shows its ibeacon id.
        assertEquals(ib, ((TextView) report.findViewById(R.id.bid_tv)).getText().toString());
        takePhoto(report);
        fillReport(report, "Ann " + tag, "0912345678", "L" + tag);
        report.findViewById(R.id.submit_tv).performClick();
        // The toast that counts uploaded images marks the end of the whole submit, so the server
        // lists are read only after it appears.
        TestEnv.waitFor(() -> "Uploaded Operation Report Images(1/1)".equals(ShadowToast.getTextOfLatestToast()));
        Map<String, String> status = server.beaconStatuses().get(server.beaconStatuses().size() - 1);
        // The status record carries the ibeacon id in upper case and the battery value from the
        // scan, 87, which was never typed in.
        assertEquals(ib.toUpperCase(), status.get("ibeaconId"));
        assertEquals("87", status.get("battery"));
        Map<String, String> sent = server.beaconReports().get(server.beaconReports().size() - 1);
        // The description is built from major, minor, an eight-digit date, the location and the
        // staff name: "beaconid_00007_00042_date_<8 digits>_loc_L<tag>_staff_Ann <tag>".
        assertTrue(sent.get("description"), sent.get("description").matches("beaconid_00007_00042_date_\\d{8}_loc_L" + tag + "_staff_Ann " + tag));
        assertEquals("0912345678", sent.get("metaTelNo"));
        // The location is sent as latitude and longitude joined by a colon.
        assertEquals("25.03:121.56", sent.get("metaLoc"));

        // the operation reports (tag 999) and one report's details
        f.getView().findViewById(R.id.switch_btn).performClick();
        // The same ListView now shows operation reports, and the location text "L"+tag, unique to
        // this run, picks out this report.
        TestEnv.waitFor(() -> lv.getAdapter().getCount() > 0 && find(lv, "L" + tag) >= 0);
        int i = find(lv, "L" + tag);
        lv.performItemClick(null, i, i);
        Dialog details = ShadowDialog.getLatestDialog();
        assertTrue(details instanceof BeaconReportDetailDialog);
        // The details load after the dialog opens, so the test waits until the phone field is
        // filled.
        TestEnv.waitFor(() -> ((TextView) details.findViewById(R.id.user_telno_tv)).getText().length() > 0);
        assertEquals("Phone # : 0912345678", ((TextView) details.findViewById(R.id.user_telno_tv)).getText().toString());
        assertEquals("GPS : 25.03:121.56", ((TextView) details.findViewById(R.id.location_no_tv)).getText().toString());
        assertTrue(((TextView) details.findViewById(R.id.desc_tv)).getText().toString().contains("_loc_L" + tag));
    }

    // ---- rules ----

    @Test
    public void b1_reportIsRefusedWithoutPhotoOrGps_aDeletedPhotoIsGone() throws Exception {
        String mac = "C4:00:00:00:02:" + tag.substring(tag.length() - 2);
        seedBeacon(mac, "Gate " + tag, 7, 50);
        BeaconScanFragment f = openListOf(mac);
        heardOnLeScan(mac, 7, 50, 60);
        endOfScan(list(f), mac);
        int statuses = server.beaconStatuses().size(), reports = server.beaconReports().size();
        row(list(f), mac).findViewById(R.id.report_iv).performClick();
        BeaconReportDialog report = (BeaconReportDialog) ShadowDialog.getLatestDialog();
        // Submit starts disabled before the form is filled.
        assertFalse(report.findViewById(R.id.submit_tv).isEnabled());
        fillReport(report, "Bo", "0911", "L1");
        // a photo taken, then deleted from its preview
        android.view.ViewGroup photos = report.findViewById(R.id.photo_ll);
        int none = photos.getChildCount();
        takePhoto(report);
        // Clicking the newest photo preview opens a dialog whose delete icon removes that photo.
        photos.getChildAt(photos.getChildCount() - 1).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.preview_delete_iv).performClick();
        assertEquals(none, photos.getChildCount());
        report.findViewById(R.id.submit_tv).performClick();
        // With its only photo deleted, the report is refused with "Invalid Captures".
        assertEquals("Invalid Captures", ShadowToast.getTextOfLatestToast());
        takePhoto(report);
        // A new photo clears that refusal; turning GPS off now makes the refusal "GPS not on".
        shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        report.findViewById(R.id.submit_tv).performClick();
        assertEquals("GPS not on", ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idle();
        // A refused report keeps the dialog open and sends nothing: the server counts still equal
        // those taken before.
        assertTrue(report.isShowing());
        assertEquals(statuses, server.beaconStatuses().size());
        assertEquals(reports, server.beaconReports().size());
    }

    @Test
    public void b1_unheardBeaconHasNoBatteryAndTheListFiltersByMac() throws Exception {
        String heard = "C4:00:00:00:03:" + tag.substring(tag.length() - 2), quiet = "C4:00:00:00:04:" + tag.substring(tag.length() - 2);
        seedBeacon(quiet, "Quiet " + tag, 8, 1);
        seedBeacon(heard, "Heard " + tag, 8, 2);
        BeaconScanFragment f = openListOf(quiet);
        ListView lv = list(f);
        heardByAltBeacon(heard, 8, 2, 40);
        endOfScan(lv, heard);
        // After a scan, heard beacons sort ahead of beacons that were not heard.
        assertTrue("a heard beacon comes first", index(lv, heard) < index(lv, quiet));
        // A beacon that was not heard has no report icon, and its battery text is blank.
        assertEquals(View.GONE, row(lv, quiet).findViewById(R.id.report_iv).getVisibility());
        assertEquals("", text(row(lv, quiet), R.id.battery).trim());

        ((EditText) f.getView().findViewById(R.id.search_et)).setText("04:" + tag.substring(tag.length() - 2));
        // Idling lets the filtering triggered by the text change run.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, lv.getAdapter().getCount());
        assertNotNull(row(lv, quiet));
    }

    @Test
    public void b1_leavingTheListStopsScanning() throws Exception {
        String mac = "C4:00:00:00:05:" + tag.substring(tag.length() - 2);
        seedBeacon(mac, "Door " + tag, 9, 1);
        // leaving before the beacon list has come: its late arrival neither crashes nor starts a scan
        CompletableFuture<Void> left = new CompletableFuture<>();
        // AsyncTask.execute uses the serial executor, so this task holds back every AsyncTask
        // queued after it until the future completes.
        AsyncTask.execute(left::join);
        openBatteryList();
        // Back is pressed while the held-back work is still waiting.
        main.onBackPressed();
        left.complete(null);
        // After release the held-back work finishes; the screen that was left must neither crash
        // nor register a scan callback.
        TestEnv.settle();
        assertTrue(top(main) instanceof SettingsFragment);
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
        BeaconScanFragment f = openListOf(mac);
        assertFalse(shadowOf(adapter).getLeScanCallbacks().isEmpty());
        // The parser count before the second scan, compared after refresh.
        int parsers = BeaconManager.getInstanceForApplication(main).getBeaconParsers().size();
        f.getView().findViewById(R.id.refresh_btn).performClick();
        // a second scan sets nothing up again on the app-wide manager
        assertEquals(parsers, BeaconManager.getInstanceForApplication(main).getBeaconParsers().size());
        // Refresh shows a progress dialog for the scan, which is checked after the scan's end.
        Dialog scanning = ShadowDialog.getLatestDialog();
        f.getView().findViewById(R.id.back_btn).performClick();
        assertTrue(top(main) instanceof SettingsFragment);
        // Pressing back removes the legacy LE scan callbacks at once.
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
        // Bluetooth coming back on must not start the closed screen's scan again
        main.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        // Three seconds is still short of the scan's 5 s end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        // the left scan's end still takes its progress dialog away
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertFalse(scanning.isShowing());
    }

    @Test
    public void b1_rowsShowWithoutRefData_leavingAsTheScanEndsKeepsRunning() throws Exception {
        String mac = "C4:00:00:00:06:" + tag.substring(tag.length() - 2);
        seedBeacon(mac, "Exit " + tag, 9, 2);
        // no ref_data.txt (no beacon icon): the rows still show
        new java.io.File(AppPaths.filesDir + "ref_data.txt").delete();
        BeaconScanFragment f = openListOf(mac);
        assertEquals("Exit " + tag, text(row(list(f), mac), R.id.name));
        heardOnLeScan(mac, 9, 2, 50);
        // AsyncTasks run one by one: the matching at the scan's end waits here until back was pressed
        CompletableFuture<Void> pressed = new CompletableFuture<>();
        AsyncTask.execute(pressed::join);
        // The 6 s idle fires the scan's end, and the matching it queues waits behind the blocked
        // task.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        f.getView().findViewById(R.id.back_btn).performClick();
        // The block is released only after back was pressed, so the matching runs for a screen
        // already gone.
        pressed.complete(null);
        boolean[] matched = {false};
        new AsyncTask<Void, Void, Void>() { // queued behind the matching, so it ends after it
            protected Void doInBackground(Void... v) { return null; }
            protected void onPostExecute(Void v) { matched[0] = true; }
        }.execute();
        // This task ends after the matching, so once the flag is set the matching has finished
        // without stopping the run, and the settings screen is on top.
        TestEnv.waitFor(() -> matched[0]);
        assertTrue(top(main) instanceof SettingsFragment);
    }
}
