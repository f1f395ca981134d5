package com.pelvinor.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import blestub.StandInBeacon;

import config.beacon.manager.BeaconConfigManager;

import com.pelvinor.sdk.cpbeacon.config.service.CyPhyConfigJobService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BeaconConfigJobsTest {

    static final String IB_MAC = "C0:00:00:00:00:01";
    static final String LB_MAC = "C0:00:00:00:00:02";
    static final String EU_MAC = "C0:00:00:00:00:03";
    static final String LUX_MAC = "C0:00:00:00:00:04";

    /**
     * Created fresh for each test, so beacons and job services never carry over between tests.
     */
    private final Air air = new Air();
    /**
     * Every activity built by start(), so leave() can tear down the ones a test did not destroy
     * itself.
     */
    private final List<ActivityController<?>> started = new ArrayList<>();

    /**
     * The radio and the system around the app: beacons advertise to every running scan, each GATT connection reaches
     * its beacon; JobScheduler's pending jobs are run through CyPhyConfigJobService as the system would, and the
     * service is destroyed when its job finished or was cancelled (a running job cancelled is first told to stop).
     */
    static final class Air {
        /**
         * Beacons whose scan results pump() delivers, in the order they were added.
         */
        final List<StandInBeacon> beacons = new ArrayList<>();
        /**
         * Job id to the service running that job. A finished or cancelled job keeps its key with a
         * null value, so pump() never starts the same id twice and tests can wait until every
         * value is null.
         */
        final Map<Integer, ServiceController<CyPhyConfigJobService>> jobs = new HashMap<>();

        /**
         * Registers a beacon so it is advertised and so a connectGatt to its device is answered by
         * it.
         */
        void add(StandInBeacon beacon) {
            beacons.add(beacon);
            // The interceptor runs on each connectGatt to this device. It wraps the app's callback
            // in the beacon's, exposes the beacon's services for discovery, and posts connect to
            // the main looper so the link comes up only after connectGatt has returned.
            shadowOf(beacon.device()).setGattConnectionInterceptor(gatt -> {
                shadowOf(gatt).setGattCallback(beacon.callback(shadowOf(gatt).getGattCallback()));
                for (BluetoothGattService s : beacon.services()) shadowOf(gatt).addDiscoverableService(s);
                new Handler(Looper.getMainLooper()).post(gatt::connect);
            });
        }

        /**
         * Advances the simulated system by one step: start new jobs, retire ended ones, then
         * deliver one round of advertisements.
         */
        void pump() {
            Context context = RuntimeEnvironment.getApplication();
            JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            // Each pending job not yet seen gets its own freshly created service, and onStartJob
            // receives the job's id and extras. Any pending job is run through
            // CyPhyConfigJobService whatever component it names.
            for (JobInfo job : scheduler.getAllPendingJobs()) {
                if (jobs.containsKey(job.getId())) continue;
                ServiceController<CyPhyConfigJobService> service = Robolectric.buildService(CyPhyConfigJobService.class).create();
                jobs.put(job.getId(), service);
                service.get().onStartJob(new JobParameters(null, null, job.getId(), job.getExtras(), null, null, 0,
                        true, false, false, null, null, null));
            }
            // A service is retired once its job reports finished, or once the job is no longer
            // pending, which is how a cancellation shows here.
            for (Map.Entry<Integer, ServiceController<CyPhyConfigJobService>> e : jobs.entrySet()) {
                ServiceController<CyPhyConfigJobService> s = e.getValue();
                if (s != null && (shadowOf(s.get()).getIsJobFinished() || scheduler.getPendingJob(e.getKey()) == null)) {
                    // A job cancelled while still running is told to stop before its service is
                    // destroyed, as the system would do.
                    if (!shadowOf(s.get()).getIsJobFinished()) s.get().onStopJob(null);
                    s.destroy();
                    // Nulling rather than removing keeps the id known, so the job cannot be
                    // restarted by the loop above.
                    e.setValue(null);
                }
            }
            BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
            // Copies the registered callbacks first, so a callback that stops or starts a scan
            // while handling a result does not alter the list being walked.
            for (ScanCallback callback : new ArrayList<>(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks())) {
                for (StandInBeacon beacon : beacons) {
                    for (ScanResult result : beacon.scanResults()) callback.onScanResult(ScanSettingsAll, result);
                }
            }
        }

        /**
         * Passed as the callbackType of onScanResult. It equals
         * ScanSettings.CALLBACK_TYPE_ALL_MATCHES.
         */
        static final int ScanSettingsAll = 1;
    }

    /**
     * Runs before each test. It calls TestEnv.server() first, then gives the app a BLE-capable
     * device, every Bluetooth and location permission it may check, and an enabled adapter.
     */
    @Before
    public void bluetoothOn() throws Exception {
        TestEnv.server();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
    }

    /**
     * Destroys any screen still alive, then pumps once, so that jobs cancelled by those screens
     * are stopped and their services destroyed before the next test.
     */
    @After
    public void leave() {
        for (ActivityController<?> c : started) {
            if (!c.get().isDestroyed()) c.pause().stop().destroy();
        }
        air.pump();
    }

    <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start and resume, so its views exist and its
        // onCreate work has begun when this returns.
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        started.add(c);
        return c.get();
    }

    /**
     * Every poll first pumps the air, so jobs progress and scans are answered while the condition
     * is checked.
     */
    void waitFor(java.util.concurrent.Callable<Boolean> done) throws Exception {
        TestEnv.waitFor(() -> {
            air.pump();
            return done.call();
        });
    }

    /**
     * Returns the current text of the TextView with that id, empty while nothing has been read
     * yet.
     */
    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static Fragment dialog(Activity a, String tag) {
        // Idles the main looper first, so a dialog shown by a preceding click has its fragment
        // transaction committed. The result is null when no fragment has that tag.
        shadowOf(Looper.getMainLooper()).idle();
        return a.getFragmentManager().findFragmentByTag(tag);
    }

    /** Types into the shown PairingDataDialog and accepts it. */
    static void enter(Activity a, String tag, String value) {
        // Assumes the dialog with this tag is showing. Otherwise dialog() returns null and this
        // throws.
        View v = dialog(a, tag).getView();
        ((EditText) v.findViewById(R.id.data_et)).setText(value);
        v.findViewById(R.id.accept_tv).performClick();
        // Idles again so the dialog's accept handler, and anything it posts, runs before the
        // caller continues.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Uploads with a mistyped password and waits until the screen shows the failure and the job ended. */
    void mistype(Activity a) throws Exception {
        // The tests using this expect no characteristic to be written and no report to be uploaded
        // by the failed attempt. They then upload again with the right password on the same
        // screen.
        a.findViewById(R.id.upload_iv).performClick();
        enter(a, "Enter Pw", "wrong1");
        // Done means the progress view is hidden and every job service has been retired.
        waitFor(() -> a.findViewById(R.id.progress_v).getVisibility() == View.GONE
                && air.jobs.values().stream().allMatch(java.util.Objects::isNull));
    }

    /**
     * The screen reads the scanned record from Gson JSON under beacon_detail, plus the user and
     * project ids. Only the MAC field and sometimes a version are set by the tests, so the other
     * fields keep their defaults.
     */
    static Intent detail(Class<?> screen, Object beacon) {
        return new Intent(RuntimeEnvironment.getApplication(), screen)
                .putExtra("beacon_detail", new com.google.gson.Gson().toJson(beacon))
                .putExtra("user_id", TestEnv.EMAIL).putExtra("project_id", "p1");
    }

    static StandInBeacon ib() {
        // tx code 2 = 0 dBm, interval code 3 = 500 ms
        return StandInBeacon.cpIBeacon(IB_MAC, "11111111-2222-3333-4444-555555555555", 100, 200, 2, 3, "pass01", "1.2", 90);
    }

    // ---- B2 ----

    @Test
    public void b2_scanListsTheStandInBeaconsAndTapOpensTheirScreen() throws Exception {
        // All four kinds advertise at once, so the list must hold at least one row for each.
        air.add(ib());
        air.add(StandInBeacon.cpLb(LB_MAC, "a1b2c3d4e5", "0102030405060708", 2, "pass02", "2.0", 80));
        air.add(StandInBeacon.cpEddystoneUid(EU_MAC, "00112233445566778899", "aabbccddeeff", 2, 3, "pass03", "3.1", 70));
        air.add(StandInBeacon.lux(LUX_MAC, "99999999-8888-7777-6666-555555555555", 7, 8, 2, 3, "pass04", 1, 6, 1, 2, 3, 4, 5, 60));
        ActivityConfigCPBeacon a = start(ActivityConfigCPBeacon.class, new Intent(RuntimeEnvironment.getApplication(),
                ActivityConfigCPBeacon.class).putExtra("user_id", TestEnv.EMAIL).putExtra("project_id", "p1"));
        ListView lv = a.findViewById(R.id.lv);

        // The rows appear only as pump() feeds scan results to the screen's scan.
        waitFor(() -> lv.getAdapter().getCount() >= 4);

        Map<String, Class<?>> screens = new HashMap<>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            // Each row view is flattened to its texts joined by spaces. Only the iBeacon row is
            // compared word for word.
            String row = rowText(lv.getAdapter().getView(i, null, lv));
            if (row.contains(IB_MAC))
                assertEquals("UUID : 11111111-2222-3333-4444-555555555555 Major : 100 Minor : 200 Mac Address : "
                        + IB_MAC + " Battery : 90% Firmware Ver. : 1.2", row);
            // Tapping a row opens the Pairing dialog, and accepting it starts the detail screen
            // for that beacon kind.
            lv.performItemClick(null, i, lv.getItemIdAtPosition(i));
            dialog(a, "Pairing").getView().findViewById(R.id.accept_tv).performClick();
            Intent next = shadowOf(a).getNextStartedActivity();
            String json = next.getStringExtra("beacon_detail");
            // Each model keeps the MAC in a different JSON field. The greedy regex pulls the value
            // of the last vendor, status, location or label field that holds only upper-case hex
            // digits and colons. For example, {"vendor":"C0:00:00:00:00:01"} gives
            // C0:00:00:00:00:01.
            screens.put(json.replaceAll(".*\"(vendor|status|location|label)\":\"([0-9A-F:]+)\".*", "$2"),
                    Class.forName(next.getComponent().getClassName()));
            assertEquals("p1", next.getStringExtra("project_id"));
        }
        assertEquals(ActivityConfigCPIBeaconDetail.class, screens.get(IB_MAC));
        assertEquals(ActivityConfigCPLBDetail.class, screens.get(LB_MAC));
        assertEquals(ActivityConfigCPEddystoneUIDDetail.class, screens.get(EU_MAC));
        assertEquals(ActivityConfigLuxBeaconDetail.class, screens.get(LUX_MAC));
    }

    /**
     * A TextView gives its text, and a ViewGroup joins its children's flattened texts depth first
     * with single spaces. A nested group therefore reads as its texts in layout order.
     */
    private static String rowText(View v) {
        if (v instanceof TextView) return ((TextView) v).getText().toString();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++)
            sb.append(sb.length() > 0 ? " " : "").append(rowText(((android.view.ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }

    // ---- B3 ----

    @Test
    public void b3_iBeaconReadEditUploadWritesTheBeaconAndUploadsTheReport() throws Exception {
        // The password pass01 must match the beacon's own password for the write to be accepted.
        StandInBeacon beacon = ib();
        air.add(beacon);
        beacon.model.SensorInfo scanned = new beacon.model.SensorInfo();
        scanned.vendor = IB_MAC;
        scanned.model = "1.2";
        // Captures the report count before the screen opens, so the assertions look only at
        // reports this test caused.
        int logs = TestEnv.server().configLogs().size();
        ActivityConfigCPIBeaconDetail a = start(ActivityConfigCPIBeaconDetail.class, detail(ActivityConfigCPIBeaconDetail.class, scanned));

        waitFor(() -> text(a, R.id.major_tv).length() > 0);
        assertEquals("11111111-2222-3333-4444-555555555555", text(a, R.id.uuid_tv));
        // The major of 100 is shown padded to five digits, and the minor of 200 the same way.
        assertEquals("00100", text(a, R.id.major_tv));
        assertEquals("00200", text(a, R.id.minor_tv));
        assertEquals("0 dBm", text(a, R.id.tx_power_tv));
        assertEquals("500 ms", text(a, R.id.ix_tv));

        a.findViewById(R.id.major_v).performClick();
        // Entering 4660 is shown as 04660. It is written to the beacon as 1234, which is 4660 in
        // hex.
        enter(a, "Major", "4660");
        assertEquals("04660", text(a, R.id.n_major_tv));
        a.findViewById(R.id.upload_iv).performClick();
        enter(a, "Enter Pw", "pass01");

        waitFor(() -> TestEnv.server().configLogs().size() > logs && a.isFinishing());
        // 379a now holds the new major. 379b still holds 00c8, the original minor of 200 in hex,
        // because only the edited field is written.
        assertEquals("1234", beacon.hexValue("379a"));
        assertEquals("00c8", beacon.hexValue("379b"));
        assertTrue(beacon.writes.contains("379a"));
        Map<String, String> log = TestEnv.server().configLogs().get(logs);
        assertEquals("ib", log.get("dtype"));
        assertTrue(log.get("content"), log.get("content").contains("\"mac\":\"" + IB_MAC + "\""));
        // The report's uuid field carries the signed-in user's id, not the beacon UUID.
        assertTrue(log.get("content"), log.get("content").contains("\"uuid\":\"" + TestEnv.EMAIL + "\""));
        assertEquals("Configuration Success!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void b3_wrongPasswordFailsAndLeavesTheBeacon() throws Exception {
        StandInBeacon beacon = ib();
        air.add(beacon);
        beacon.model.SensorInfo scanned = new beacon.model.SensorInfo();
        scanned.vendor = IB_MAC;
        ActivityConfigCPIBeaconDetail a = start(ActivityConfigCPIBeaconDetail.class, detail(ActivityConfigCPIBeaconDetail.class, scanned));
        waitFor(() -> text(a, R.id.major_tv).length() > 0);

        a.findViewById(R.id.major_v).performClick();
        enter(a, "Major", "4660");
        // The failed attempt must leave the major at 0064, which is 100 in hex, and record no
        // writes.
        mistype(a);

        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("Invalid Password"));
        assertEquals("0064", beacon.hexValue("379a"));
        assertTrue(beacon.writes.isEmpty());
        // A failed upload keeps the screen open, so the user can retry with the same edits.
        assertTrue(!a.isFinishing());

        // the right one then ends in success, and the password stays the beacon's own
        int logs = TestEnv.server().configLogs().size();
        a.findViewById(R.id.upload_iv).performClick();
        enter(a, "Enter Pw", "pass01");
        waitFor(() -> a.isFinishing());
        assertEquals("Configuration Success!", ShadowToast.getTextOfLatestToast());
        // Only the edited major is written on the retry. The failed attempt added nothing to the
        // writes.
        assertEquals("[379a]", beacon.writes.toString());
        // The password characteristic still holds pass01, so neither attempt changed it.
        assertEquals("pass01", beacon.text("379f"));
        // Exactly one report is uploaded, for the successful attempt only.
        assertEquals(logs + 1, TestEnv.server().configLogs().size());
    }

    // ---- B4 ----

    @Test
    public void b4_lbReadEditUploadWritesTheBeaconAndUploadsTheReport() throws Exception {
        StandInBeacon beacon = StandInBeacon.cpLb(LB_MAC, "a1b2c3d4e5", "0102030405060708", 2, "pass02", "2.0", 80);
        air.add(beacon);
        beacon.model.ModuleInfo scanned = new beacon.model.ModuleInfo();
        scanned.status = LB_MAC;
        scanned.version = "2.0";
        int logs = TestEnv.server().configLogs().size();
        ActivityConfigCPLBDetail a = start(ActivityConfigCPLBDetail.class, detail(ActivityConfigCPLBDetail.class, scanned));

        waitFor(() -> text(a, R.id.hwid_tv).length() > 0);
        assertEquals("a1b2c3d4e5", text(a, R.id.hwid_tv));
        assertEquals("0102030405060708", text(a, R.id.lotkey_tv));
        assertEquals("0 dBm", text(a, R.id.tx_power_tv));

        a.findViewById(R.id.hwid_v).performClick();
        enter(a, "HWID", "0a0b0c0d0e");
        // A wrong password first, so the final write list also shows that the failure wrote
        // nothing.
        mistype(a);
        a.findViewById(R.id.upload_iv).performClick();
        enter(a, "Enter Pw", "pass02");

        waitFor(() -> TestEnv.server().configLogs().size() > logs);
        assertEquals("0a0b0c0d0e", beacon.hexValue("3899"));
        // The list holds a single entry: the failed attempt wrote nothing, and the successful one
        // wrote only the edited hardware id.
        assertEquals("[3899]", beacon.writes.toString());
        Map<String, String> log = TestEnv.server().configLogs().get(logs);
        assertEquals("lb", log.get("dtype"));
        assertTrue(log.get("content"), log.get("content").contains("\"mac\":\"" + LB_MAC + "\""));
        assertTrue(a.isFinishing());
    }

    // ---- B5 ----

    @Test
    public void b5_eddystoneReadEditUploadWritesTheBeaconAndUploadsTheReport() throws Exception {
        StandInBeacon beacon = StandInBeacon.cpEddystoneUid(EU_MAC, "00112233445566778899", "aabbccddeeff", 2, 3, "pass03", "3.1", 70);
        air.add(beacon);
        beacon.model.ConfigData scanned = new beacon.model.ConfigData();
        scanned.location = EU_MAC;
        scanned.firmware = "3.1";
        int logs = TestEnv.server().configLogs().size();
        ActivityConfigCPEddystoneUIDDetail a = start(ActivityConfigCPEddystoneUIDDetail.class,
                detail(ActivityConfigCPEddystoneUIDDetail.class, scanned));

        waitFor(() -> text(a, R.id.instanceid_tv).length() > 0);
        assertEquals("00112233445566778899", text(a, R.id.namespaceid_tv));
        assertEquals("aabbccddeeff", text(a, R.id.instanceid_tv));
        assertEquals("0 dBm", text(a, R.id.tx_power_tv));
        assertEquals("500 ms", text(a, R.id.ix_tv));
        // a long press copies an id
        ClipboardManager clipboard = (ClipboardManager) a.getApplicationContext().getSystemService(Context.CLIPBOARD_SERVICE);
        // Each long press replaces the primary clip, so the clipboard holds only the latest id.
        a.findViewById(R.id.namespaceid_v).performLongClick();
        assertEquals("00112233445566778899", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        a.findViewById(R.id.instanceid_v).performLongClick();
        assertEquals("aabbccddeeff", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        a.findViewById(R.id.instanceid_v).performClick();
        enter(a, "InstanceId", "010203040506");
        // A password edit here is a configurable field. It is written after the instance id, as
        // the order of writes shows.
        a.findViewById(R.id.pw_v).performClick();
        enter(a, "Password", "newpw3");
        mistype(a);
        a.findViewById(R.id.upload_iv).performClick();
        enter(a, "Enter Pw", "pass03");

        waitFor(() -> TestEnv.server().configLogs().size() > logs && a.isFinishing());
        assertEquals("010203040506", beacon.hexValue("9839"));
        assertEquals("newpw3", beacon.text("983d"));
        // The writes come in the order instance id, then password, with nothing from the mistyped
        // attempt.
        assertEquals("[9839, 983d]", beacon.writes.toString());
        Map<String, String> log = TestEnv.server().configLogs().get(logs);
        assertTrue(log.get("content"), log.get("content").contains("\"mac\":\"" + EU_MAC + "\""));
    }

    // ---- B6 ----

    @Test
    public void b6_luxReadEditUploadWritesTheBeaconAndUploadsTheReport() throws Exception {
        StandInBeacon beacon = StandInBeacon.lux(LUX_MAC, "99999999-8888-7777-6666-555555555555", 7, 8, 2, 3, "pass04",
                1, 6, 1, 4, 5, 4, 5, 60);
        air.add(beacon);
        beacon.model.ScanConfig scanned = new beacon.model.ScanConfig();
        scanned.label = LUX_MAC;
        int logs = TestEnv.server().configLogs().size();
        ActivityConfigLuxBeaconDetail a = start(ActivityConfigLuxBeaconDetail.class, detail(ActivityConfigLuxBeaconDetail.class, scanned));

        waitFor(() -> text(a, R.id.major_tv).length() > 0);
        assertEquals("99999999-8888-7777-6666-555555555555", text(a, R.id.uuid_tv));
        assertEquals("00007", text(a, R.id.major_tv));
        assertEquals("00008", text(a, R.id.minor_tv));
        assertEquals("500 ms", text(a, R.id.ix_tv));
        // The user B TTLAS row shows its value from the beacon read, 1000 ms here.
        assertEquals("1000 ms", text(a, R.id.user_b_ttlas_tv));
        // channels read as bits 4, 2, 1 = channel 39, 38, 37: 6 is 39 and 38
        assertTrue(((CheckBox) a.findViewById(R.id.selective_channel_cb)).isChecked());
        assertTrue(((CheckBox) a.findViewById(R.id.selective_channel_39_cb)).isChecked());
        assertTrue(((CheckBox) a.findViewById(R.id.selective_channel_38_cb)).isChecked());
        assertTrue(!((CheckBox) a.findViewById(R.id.selective_channel_37_cb)).isChecked());

        a.findViewById(R.id.major_v).performClick();
        enter(a, "Major", "4660");
        ((CheckBox) a.findViewById(R.id.selective_channel_37_cb)).setChecked(true);
        // the userB dialogs open on the userB values: OK without a pick changes nothing
        String[] userB = {"UserBIx", "UserBTxPower", "UserBTTLAS"};
        int[] rows = {R.id.user_b_saving_ix_v, R.id.user_b_saving_tx_v, R.id.user_b_ttlas_v};
        // Opens each user B dialog and accepts it without a pick. The write list below shows that
        // none of these dialogs causes a write.
        for (int i = 0; i < rows.length; i++) {
            a.findViewById(rows[i]).performClick();
            dialog(a, userB[i]).getView().findViewById(R.id.accept_tv).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        mistype(a);
        a.findViewById(R.id.upload_iv).performClick();
        enter(a, "Enter Pw", "pass04");

        waitFor(() -> TestEnv.server().configLogs().size() > logs && a.isFinishing());
        assertEquals("1234", beacon.hexValue("3118"));
        assertEquals("07", beacon.hexValue("3128"));
        // Only the major, then the channel mask, are written, and in that order.
        assertEquals("[3118, 3128]", beacon.writes.toString());
        Map<String, String> log = TestEnv.server().configLogs().get(logs);
        // Lux reports name the MAC field address where the other kinds use mac.
        assertTrue(log.get("content"), log.get("content").contains("\"address\":\"" + LUX_MAC + "\""));
    }

    @Test
    public void b3_b6_afterAFailedScanTheRowsWaitForARead() throws Exception {
        BluetoothAdapter adapter = ((BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        beacon.model.SensorInfo ib = new beacon.model.SensorInfo();
        ib.vendor = IB_MAC;
        beacon.model.ModuleInfo lb = new beacon.model.ModuleInfo();
        lb.status = LB_MAC;
        beacon.model.ConfigData eu = new beacon.model.ConfigData();
        eu.location = EU_MAC;
        beacon.model.ScanConfig lux = new beacon.model.ScanConfig();
        lux.label = LUX_MAC;
        Object[][] screens = {{ActivityConfigCPIBeaconDetail.class, ib, R.id.major_v}, {ActivityConfigCPLBDetail.class, lb, R.id.hwid_v},
                {ActivityConfigCPEddystoneUIDDetail.class, eu, R.id.instanceid_v}, {ActivityConfigLuxBeaconDetail.class, lux, R.id.uuid_v}};
        // Each screen is opened, its scan is failed, and the screen is destroyed and pumped before
        // the next one opens, so scans and jobs never overlap.
        for (Object[] screen : screens) {
            Activity a = start((Class<? extends Activity>) screen[0], detail((Class<?>) screen[0], screen[1]));
            // One pump lets the screen's scan register its callbacks before they are failed.
            air.pump();
            for (ScanCallback callback : new ArrayList<>(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()))
                callback.onScanFailed(ScanCallback.SCAN_FAILED_INTERNAL_ERROR);
            shadowOf(Looper.getMainLooper()).idle();
            // After a failed scan the progress view is hidden even though nothing was read.
            assertEquals(View.GONE, a.findViewById(R.id.progress_v).getVisibility());
            // Clicks the screen's edit row. Lux uses its UUID row.
            a.findViewById((Integer) screen[2]).performClick();
            a.findViewById(R.id.upload_iv).performClick();
            // Upload without a completed read shows no password dialog.
            assertNull(dialog(a, "Enter Pw"));
            // This screen's controller is the last one started. Destroying it and pumping retires
            // its job.
            started.get(started.size() - 1).pause().stop().destroy();
            air.pump();
        }
    }

    @Test
    public void b3_noBeaconAnsweringTimesOutWithAFailure() throws Exception {
        // No beacon is added, so the scan and connection never get an answer.
        beacon.model.SensorInfo scanned = new beacon.model.SensorInfo();
        scanned.vendor = IB_MAC;
        ActivityConfigCPIBeaconDetail a = start(ActivityConfigCPIBeaconDetail.class, detail(ActivityConfigCPIBeaconDetail.class, scanned));
        air.pump();

        // Advances the main looper clock by eleven seconds with no pumping in between. The
        // screen's own timer must then fire.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(11));

        assertEquals("Connection Failure, Please try again!", ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());
    }

    // ---- B8 ----

    @Test
    public void b8_managerRunsAReadThroughTheScheduledJobAndStops() throws Exception {
        // Two beacons are added, but each is requested through a different list argument of
        // startConfiguration.
        air.add(ib());
        air.add(StandInBeacon.cpEddystoneUid(EU_MAC, "00112233445566778899", "aabbccddeeff", 2, 3, "pass03", "3.1", 70));
        Context context = RuntimeEnvironment.getApplication();
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        List<String> events = new ArrayList<>();
        List<beacon.model.SensorInfo> read = new ArrayList<>();
        BeaconConfigManager manager = new BeaconConfigManager(context);
        manager.init();
        manager.setStateListener(new BeaconConfigManager.StateListener() {
            // The SensorInfo records go to read rather than events. Events therefore lists only
            // the state changes, progress steps and the other kinds.
            public void onError(Exception e) { events.add("error " + e.getMessage()); }
            public void onMessage(String message) { }
            public void onStarted() { events.add("started"); }
            public void onFinish() { events.add("finished"); }
        }).setConfigCallback(new BeaconConfigManager.ConfigCallback() {
            public void onProgress(int current, int total) { events.add(current + "/" + total); }
            public void onConfigItem(beacon.model.SensorInfo record) { read.add(record); }
            public void onConfigItem(beacon.model.ScanConfig record) { events.add("lux"); }
            public void onConfigItem(beacon.model.ConfigData record) { events.add("eddystone"); }
            public void onConfigItem(beacon.model.ModuleInfo record) { events.add("lb"); }
        });
        beacon.model.SensorInfo wanted = new beacon.model.SensorInfo();
        wanted.vendor = IB_MAC;
        beacon.model.ConfigData wanted2 = new beacon.model.ConfigData();
        wanted2.location = EU_MAC;

        // Mode 1 with one iBeacon and one Eddystone-UID record, the two in their separate list
        // positions, so the job handles two beacons.
        manager.startConfiguration(1, java.util.Collections.singletonList(wanted), null, null, null,
                java.util.Collections.singletonList(wanted2), null, null, null);
        // The job is scheduled synchronously by startConfiguration, before any pump.
        JobInfo job = scheduler.getAllPendingJobs().get(0);
        assertEquals(1, job.getExtras().getInt("mode"));
        assertEquals(CyPhyConfigJobService.class.getName(), job.getService().getClassName());

        waitFor(() -> events.contains("finished"));
        // Progress counts the beacons as 1/2 and 2/2. Only one item is logged as eddystone because
        // the iBeacon record goes to read.
        assertEquals("[started, 1/2, eddystone, 2/2, finished]", events.toString());
        assertEquals(1, read.size());
        beacon.model.SensorInfo info = read.get(0);
        assertEquals(IB_MAC, info.vendor);
        assertEquals("11111111-2222-3333-4444-555555555555", info.serial);
        // The read values land in SensorInfo fields: the beacon UUID in serial, major 100 in batch
        // and minor 200 in year.
        assertEquals(100, info.batch);
        assertEquals(200, info.year);
        // Tx code 2 and interval code 3 arrive converted to 0 dBm and 500 ms, matching the values
        // the screens show.
        assertEquals(0, info.detail.txPower);
        assertEquals(500, info.detail.broadcastIx);
        assertEquals("pass01", info.detail.password);

        manager.stopConfiguration();
        // stopConfiguration cancels the pending job right away. The teardown pump then finds
        // nothing to start.
        assertTrue(scheduler.getAllPendingJobs().isEmpty());
        manager.reset();
    }

    @Test
    public void b8_everyDaoTableKeepsWhatWasStored() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // A database of its own name, so the tables start empty for this test.
        app.dao.DaoSession session = new app.dao.DaoMaster(new app.dao.DaoMaster.DevOpenHelper(context, "b8-db")
                .getWritableDb()).newSession();
        Class<?>[] entities = {beacon.model.UidConfigReport.class, beacon.model.BeaconConfigReport.class,
                beacon.model.ConfigReport.class, beacon.model.LuxBeaconConfigReport.class, beacon.model.BeaconConfig.class,
                beacon.model.ConfigRecord.class, beacon.model.BeaconRecord.class, beacon.model.LuxBeaconConfig.class};
        // The session must have one DAO per listed entity, so a new table without a case here
        // fails this count.
        assertEquals(entities.length, session.getAllDaos().size());
        for (Class<?> type : entities) {
            Object stored = type.getConstructor().newInstance();
            for (java.lang.reflect.Field f : type.getFields()) {
                // Every public String field gets a value naming its type and field, and every
                // boxed Long field but id gets 42. Primitive fields keep their defaults.
                if (f.getType() == String.class) f.set(stored, type.getSimpleName() + "." + f.getName());
                if (f.getType() == Long.class && !f.getName().equals("id")) f.set(stored, 42L);
            }
            session.insert(stored);
            // Clearing the identity scope makes loadAll read rows back from the database instead
            // of returning the cached inserted object.
            session.clearDaoIdentityScope();
            List<?> loaded = session.loadAll(type);
            assertEquals(type.getSimpleName(), 1, loaded.size());
            for (java.lang.reflect.Field f : type.getFields()) {
                // The id is assigned on insert, and BeaconConfig.name is not compared.
                if (f.getName().equals("id") || (type == beacon.model.BeaconConfig.class && f.getName().equals("name"))) continue;
                assertEquals(type.getSimpleName() + "." + f.getName(), f.get(stored), f.get(loaded.get(0)));
            }
            // Deleting the loaded row must leave the table empty, so each entity round-trips
            // insert, load and delete.
            session.delete(loaded.get(0));
            assertTrue(session.loadAll(type).isEmpty());
        }
    }

    // ---- the rules the jobs rest on ----

    @Test
    public void b3_txPowerAndIntervalPickedFromTheListsAreWrittenAsTheirCodes() throws Exception {
        StandInBeacon beacon = ib();
        air.add(beacon);
        beacon.model.SensorInfo scanned = new beacon.model.SensorInfo();
        scanned.vendor = IB_MAC;
        ActivityConfigCPIBeaconDetail a = start(ActivityConfigCPIBeaconDetail.class, detail(ActivityConfigCPIBeaconDetail.class, scanned));
        waitFor(() -> text(a, R.id.major_tv).length() > 0);

        a.findViewById(R.id.tx_power_v).performClick();
        // Picks are made by shown label. The written codes are checked below.
        pick(a, "TxPower", "-8 dBm");
        a.findViewById(R.id.ix_v).performClick();
        pick(a, "Ix", "2000 ms");
        assertEquals("-8 dBm", text(a, R.id.n_tx_power_tv));
        a.findViewById(R.id.upload_iv).performClick();
        enter(a, "Enter Pw", "pass01");

        waitFor(() -> a.isFinishing());
        // The interval characteristic is written before the tx power characteristic, even though
        // tx power was picked first.
        assertEquals("[379d, 379c]", beacon.writes.toString());
        // -8 dBm is written as code 04, and 2000 ms as code 05.
        assertEquals("04", beacon.hexValue("379c"));
        assertEquals("05", beacon.hexValue("379d"));
    }

    /** Taps the row showing label in the shown PairingListDialog and accepts it. */
    static void pick(Activity a, String tag, String label) {
        // The options are BroadcastInterval or TxPower rows. Any row that is not an interval is
        // cast to TxPower.
        View v = dialog(a, tag).getView();
        ListView list = v.findViewById(R.id.option_lv);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object row = list.getAdapter().getItem(i);
            String shown = row instanceof lib.beacon.sdk.ble.config.tools.ValueLookup.BroadcastInterval
                    ? ((lib.beacon.sdk.ble.config.tools.ValueLookup.BroadcastInterval) row).getValue() + " ms"
                    : ((lib.beacon.sdk.ble.config.tools.ValueLookup.TxPower) row).getValue() + " dBm";
            // Clicks every row whose label matches. If none matches, the dialog is accepted with
            // no new pick.
            if (shown.equals(label)) list.performItemClick(null, i, list.getItemIdAtPosition(i));
        }
        v.findViewById(R.id.accept_tv).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void b3_aLinkThatNeverComesUpOrFindsNoServicesIsNoSuccess() throws Exception {
        StandInBeacon beacon = ib();
        air.add(beacon);
        beacon.model.SensorInfo scanned = new beacon.model.SensorInfo();
        scanned.vendor = IB_MAC;
        int logs = TestEnv.server().configLogs().size();
        ActivityConfigCPIBeaconDetail a = start(ActivityConfigCPIBeaconDetail.class, detail(ActivityConfigCPIBeaconDetail.class, scanned));
        waitFor(() -> text(a, R.id.major_tv).length() > 0);
        a.findViewById(R.id.major_v).performClick();
        enter(a, "Major", "4660");

        // first the link drops before it was up (status 133), then it comes up but service discovery fails
        List<org.robolectric.shadows.ShadowBluetoothDevice.BluetoothGattConnectionInterceptor> failures = java.util.Arrays.asList(
                gatt -> new Handler(Looper.getMainLooper()).post(() -> shadowOf(gatt).getGattCallback()
                        .onConnectionStateChange(gatt, 133, android.bluetooth.BluetoothProfile.STATE_DISCONNECTED)),
                gatt -> {
                    // The second failure wraps the app's callback, so the connection comes up
                    // normally but every service discovery reports status 129.
                    android.bluetooth.BluetoothGattCallback app = shadowOf(gatt).getGattCallback();
                    shadowOf(gatt).setGattCallback(new android.bluetooth.BluetoothGattCallback() {
                        @Override
                        public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
                            app.onConnectionStateChange(g, status, state);
                        }

                        @Override
                        public void onServicesDiscovered(BluetoothGatt g, int status) {
                            app.onServicesDiscovered(g, 129);
                        }
                    });
                    // The services are still offered, so only the reported status makes discovery
                    // fail.
                    for (BluetoothGattService service : beacon.services()) shadowOf(gatt).addDiscoverableService(service);
                    new Handler(Looper.getMainLooper()).post(gatt::connect);
                });
        // Each failure replaces the interceptor set by air.add for this beacon, and the upload is
        // then tried once with the right password.
        for (org.robolectric.shadows.ShadowBluetoothDevice.BluetoothGattConnectionInterceptor failure : failures) {
            shadowOf(beacon.device()).setGattConnectionInterceptor(failure);
            // A new upload starts a job under a new id, so waiting for a larger map and all values
            // null means that job ran and ended.
            int jobs = air.jobs.size();
            a.findViewById(R.id.upload_iv).performClick();
            enter(a, "Enter Pw", "pass01");
            waitFor(() -> air.jobs.size() > jobs && air.jobs.values().stream().allMatch(java.util.Objects::isNull));
            java.util.concurrent.CountDownLatch uploads = new java.util.concurrent.CountDownLatch(1);
            // SERIAL_EXECUTOR runs its tasks one at a time in submission order. This countdown
            // therefore runs only after any upload task queued before it has finished.
            android.os.AsyncTask.SERIAL_EXECUTOR.execute(uploads::countDown); // runs after an upload the screen began
            // Waits at most twenty seconds. The assertions below still run if the latch timed out.
            uploads.await(20, java.util.concurrent.TimeUnit.SECONDS);
            shadowOf(Looper.getMainLooper()).idle();

            // A failed link uploads no report, writes nothing, and leaves the screen open for
            // another try.
            assertEquals(logs, TestEnv.server().configLogs().size());
            assertTrue(beacon.writes.isEmpty());
            assertTrue(!a.isFinishing());
        }
    }

    @Test
    public void b8_aJobThatFindsBluetoothOffEnds() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        List<String> events = new ArrayList<>();
        BeaconConfigManager manager = new BeaconConfigManager(context);
        manager.init();
        manager.setStateListener(new BeaconConfigManager.StateListener() {
            public void onError(Exception e) { events.add("error"); }
            public void onMessage(String message) { }
            public void onStarted() { }
            public void onFinish() { events.add("finished"); }
        });
        beacon.model.SensorInfo wanted = new beacon.model.SensorInfo();
        wanted.vendor = IB_MAC;
        // Bluetooth is switched off after the job is scheduled and before the first pump starts
        // it.
        manager.startConfiguration(1, java.util.Collections.singletonList(wanted), null, null, null, null, null, null, null);
        shadowOf(((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(false);

        waitFor(() -> events.contains("finished"));
        // The job reports one error and then finishes, with no progress events.
        assertEquals("[error, finished]", events.toString());
        manager.reset();
    }

    @Test
    public void b8_stopConfigurationCancelsOnlyTheConfigurationJob() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // A job id the manager is expected not to use, so its survival shows that
        // stopConfiguration cancels by its own id.
        int other = 70000; // a job of the app's own, outside the ids the manager draws
        scheduler.schedule(new JobInfo.Builder(other, new android.content.ComponentName(context, "com.pelvinor.cloud.OtherJob"))
                .setOverrideDeadline(60000).build());
        BeaconConfigManager manager = new BeaconConfigManager(context);
        manager.init();
        // Mode 0 with every list null still schedules a job, giving two pending jobs with the
        // other one.
        manager.startConfiguration(0, null, null, null, null, null, null, null, null);
        assertEquals(2, scheduler.getAllPendingJobs().size());

        manager.stopConfiguration();
        assertEquals(1, scheduler.getAllPendingJobs().size());
        assertNotNull(scheduler.getPendingJob(other));
        // Cancelled here because pump() would otherwise run this job through CyPhyConfigJobService
        // at teardown.
        scheduler.cancel(other);
        manager.reset();
    }

    @Test
    public void b8_reportsLeftByAFailedUploadGoUpFromTheNextScreen() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Each manager gets its own ContextWrapper, so nothing held by the first can be reused by
        // the second.
        BeaconConfigManager first = new BeaconConfigManager(new android.content.ContextWrapper(app));
        first.init();
        beacon.model.ConfigReport report = new beacon.model.ConfigReport();
        report.mac = LB_MAC;
        report.timestamp = 1L;
        // Stores one LB report as the job's result would be delivered.
        first.onLbReport(report); // as ConfigActionReceiver hands on the job's report
        String logHost = com.pelvinor.cloud.base.AppPaths.beaconLogUrl;
        // Port 1 on the loopback address is unreachable, so the upload fails. The original host is
        // restored right after the join.
        com.pelvinor.cloud.base.AppPaths.beaconLogUrl = "http://127.0.0.1:1/"; // the log host cannot be reached
        Thread upload = new Thread(() -> first.uploadLbLogs(TestEnv.EMAIL, "p1"));
        upload.start();
        // Waits up to ten seconds. A still-running upload fails the assertion below.
        upload.join(10000);
        com.pelvinor.cloud.base.AppPaths.beaconLogUrl = logHost;
        assertTrue("the upload gives up", !upload.isAlive());
        // A failed upload leaves no file ending in .json in the cache directory.
        assertEquals(0, app.getCacheDir().list((dir, name) -> name.endsWith(".json")).length);
        first.reset();

        int logs = TestEnv.server().configLogs().size();
        BeaconConfigManager next = new BeaconConfigManager(new android.content.ContextWrapper(app));
        next.init();
        // A new manager uploads the report kept from the failed attempt, so it reaches the server
        // once, carrying the LB MAC.
        next.uploadLbLogs(TestEnv.EMAIL, "p1");
        assertEquals(logs + 1, TestEnv.server().configLogs().size());
        assertTrue(TestEnv.server().configLogs().get(logs).get("content").contains("\"mac\":\"" + LB_MAC + "\""));
        next.reset();
    }

    @Test
    public void b8_eachBatchOfMoreThanAThousandReportsIsTagged() throws Exception {
        BeaconConfigManager manager = new BeaconConfigManager(RuntimeEnvironment.getApplication());
        manager.init();
        // 1001 reports, one more than a thousand, to force a second batch.
        for (int i = 0; i < 1001; i++) {
            beacon.model.ConfigReport report = new beacon.model.ConfigReport();
            report.mac = LB_MAC;
            manager.onLbReport(report);
        }
        int logs = TestEnv.server().configLogs().size();

        manager.uploadLbLogs(TestEnv.EMAIL, "p1");
        List<Map<String, String>> sent = TestEnv.server().configLogs();
        // Two posts arrive, and the second post carries a single record.
        assertEquals(logs + 2, sent.size());
        assertEquals("1", sent.get(logs + 1).get("records"));
        // The second batch is still tagged with the user id in its content, like the first.
        assertTrue(sent.get(logs + 1).get("content"), sent.get(logs + 1).get("content").contains("\"uuid\":\"" + TestEnv.EMAIL + "\""));
        manager.reset();
    }
}
