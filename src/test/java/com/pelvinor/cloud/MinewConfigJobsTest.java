/*
 * Drives configuration of a Minew beacon through Robolectric. setUp grants location permissions,
 * turns on Bluetooth LE and adds a beacon with a random MAC to MinewBeaconManager. openFromList
 * taps that beacon in ActivityConfigCPBeacon, accepts the pairing dialog and builds the detail
 * screen from the intent it started. edit fills one row's edit screen and feeds its result back,
 * and upload answers the password dialog. The tests check the shown values, what the manager's
 * beacon holds after upload, wrong-password handling, rows blocked before values are read, and the
 * range checks on the edit screens.
 */
package com.pelvinor.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.minew.beaconset.MinewBeacon;
import com.minew.beaconset.MinewBeaconManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** B7: configuring a Minew beacon from the beacon list. */
@RunWith(RobolectricTestRunner.class)
public class MinewConfigJobsTest {
    private static final String UUID = "E2C56DB5-DFFB-48D2-B060-D0F5A71096E0";
    /**
     * The last two bytes are random, each written as two uppercase hex digits (171 and 5 give
     * AC:23:3F:00:AB:05). JUnit makes a new instance for each test method, so every test gets its
     * own value.
     */
    private final String mac = String.format("AC:23:3F:00:%02X:%02X", (int) (Math.random() * 256), (int) (Math.random() * 256));
    private Context app;

    @Before
    public void setUp() throws Exception {
        TestEnv.server();
        app = RuntimeEnvironment.getApplication();
        // openFromList builds the list screen with setup(), so the permissions, the BLE feature
        // and the enabled adapter must be in place before then.
        shadowOf((android.app.Application) app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
        // the beacon on the air, as the Minew manager finds it
        MinewBeaconManager.getInstance(app).addBeacon(new MinewBeacon(mac, UUID, "10", "20", 88, "Shelf1", 6, 10, "minew123"));
    }

    // ---- helpers ----

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Taps the beacon in ActivityConfigCPBeacon's list and accepts the pairing dialog; returns the detail screen. */
    private ActivityConfigMinewBeaconDetail openFromList() throws Exception {
        Intent start = new Intent(app, ActivityConfigCPBeacon.class).putExtra("user_id", TestEnv.EMAIL).putExtra("project_id", "P1");
        ActivityConfigCPBeacon list = Robolectric.buildActivity(ActivityConfigCPBeacon.class, start).setup().get();
        ListView lv = list.findViewById(R.id.lv);
        // The beacon's row may not be in the adapter right after setup, so the test waits until
        // indexOf finds it.
        TestEnv.waitFor(() -> indexOf(lv) >= 0);
        // Position and id are both the row index. The clicked view is null because the click is
        // driven through the ListView itself.
        lv.performItemClick(null, indexOf(lv), indexOf(lv));
        // Runs the main looper so the pairing dialog exists before getLatestDialog fetches it.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.accept_tv).performClick();
        Intent next = shadowOf(list).getNextStartedActivity();
        // Accepting the dialog must start the detail screen, and that same intent is used to build
        // it.
        assertEquals(ActivityConfigMinewBeaconDetail.class.getName(), next.getComponent().getClassName());
        ActivityConfigMinewBeaconDetail d = Robolectric.buildActivity(ActivityConfigMinewBeaconDetail.class, next).setup().get();
        // uuid_tv starts empty, so text there shows the detail screen has read the beacon and the
        // callers' assertions can run.
        TestEnv.waitFor(() -> text(d, R.id.uuid_tv).length() > 0);
        return d;
    }

    private int indexOf(ListView lv) {
        // Non-MinewBeacon items are skipped and the first MAC match wins. -1 means the beacon is
        // not listed yet.
        for (int i = 0; i < lv.getAdapter().getCount(); i++)
            if (lv.getAdapter().getItem(i) instanceof MinewBeacon && mac.equals(((MinewBeacon) lv.getAdapter().getItem(i)).getMacAddress())) return i;
        return -1;
    }

    /** Opens the edit screen behind row id, lets edit answer there, and hands its result back to the detail screen. */
    private void edit(ActivityConfigMinewBeaconDetail d, int rowId, java.util.function.Consumer<Activity> editor) {
        click(d, rowId);
        Intent asked = shadowOf(d).getNextStartedActivityForResult().intent;
        // Edit screens whose class name ends in ListActivity are built as
        // ModifyPairingParamListActivity and all others as ModifyPairingParamActivity, always from
        // the exact intent the detail screen asked with.
        Class<? extends Activity> type = asked.getComponent().getClassName().endsWith("ListActivity")
                ? ModifyPairingParamListActivity.class : ModifyPairingParamActivity.class;
        Activity screen = Robolectric.buildActivity(type, asked).setup().get();
        editor.accept(screen);
        click(screen, R.id.save_iv);
        // Hands the edit screen's result code and intent to the detail screen under the original
        // request, as onActivityResult would get them.
        shadowOf(d).receiveResult(asked, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    /** A click on a ButterKnife-bound view: its debouncing lets one click through per looper turn. */
    private static void click(Activity a, int id) {
        shadowOf(Looper.getMainLooper()).idle();
        a.findViewById(id).performClick();
    }

    private static void type(Activity screen, String value) {
        ((EditText) screen.findViewById(R.id.data_et)).setText(value);
    }

    private static void upload(ActivityConfigMinewBeaconDetail d, String password) {
        click(d, R.id.upload_iv);
        // Lets the looper show the password dialog before it is fetched.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog pw = ShadowDialog.getLatestDialog();
        ((EditText) pw.findViewById(R.id.pw_et)).setText(password);
        pw.findViewById(R.id.accept_tv).performClick();
    }

    // ---- jobs ----

    @Test
    public void b7_configureMinewBeacon() throws Exception {
        ActivityConfigMinewBeaconDetail d = openFromList();
        assertEquals(UUID, text(d, R.id.uuid_tv));
        assertEquals("10", text(d, R.id.major_tv));
        assertEquals("20", text(d, R.id.minor_tv));
        // A beacon built with 6 and 10 is expected to show as 0 dBm and 1000ms.
        assertEquals("0 dBm", text(d, R.id.tx_power_tv));
        assertEquals("1000ms", text(d, R.id.ix_tv));
        assertEquals("Shelf1", text(d, R.id.device_name_tv));

        edit(d, R.id.major_ll, s -> type(s, "300"));
        edit(d, R.id.minor_ll, s -> type(s, "4"));
        edit(d, R.id.device_name_ll, s -> type(s, "Door2"));
        edit(d, R.id.pw_tv, s -> type(s, "abc123"));
        // Picks row 4 of the tx power list. The detail screen then shows 4 dBm, and after upload
        // the beacon holds 7.
        edit(d, R.id.tx_power_ll, s -> ((ListView) s.findViewById(R.id.data_lv)).performItemClick(null, 4, 4));
        // Picks row 2 of the interval list, shown as 300ms and stored on the beacon as 3.
        edit(d, R.id.ix_ll, s -> ((ListView) s.findViewById(R.id.data_lv)).performItemClick(null, 2, 2));
        assertEquals("300", text(d, R.id.major_tv));
        assertEquals("4 dBm", text(d, R.id.tx_power_tv));
        assertEquals("300ms", text(d, R.id.ix_tv));

        upload(d, "minew123");
        TestEnv.waitFor(() -> "Configuration Success!".equals(ShadowToast.getTextOfLatestToast()));
        // A successful upload closes the detail screen.
        assertTrue(d.isFinishing());
        MinewBeacon b = MinewBeaconManager.getInstance(app).find(mac);
        // Joins all six fields so a single assertion checks everything the upload wrote, UUID
        // included.
        assertEquals(UUID + "/300/4/7/3/Door2", b.getUuid() + "/" + b.getMajor() + "/" + b.getMinor() + "/" + b.getTxPower() + "/" + b.getBroadcastInterval() + "/" + b.getName());

        // the new password is the one the beacon asks now
        ActivityConfigMinewBeaconDetail again = openFromList();
        // The name written by the first upload is what a fresh detail screen reads back.
        assertEquals("Door2", text(again, R.id.device_name_tv));
        // The password set in the first upload, abc123, is the one now accepted.
        upload(again, "abc123");
        TestEnv.waitFor(() -> again.isFinishing());
        assertEquals("Configuration Success!", ShadowToast.getTextOfLatestToast());
    }

    // ---- rules ----

    @Test
    public void b7_wrongPasswordWritesNothing() throws Exception {
        ActivityConfigMinewBeaconDetail d = openFromList();
        edit(d, R.id.major_ll, s -> type(s, "5"));
        upload(d, "wrong1");
        TestEnv.waitFor(() -> ShadowToast.getTextOfLatestToast().startsWith("Configuration Failure"));
        // A failed upload leaves the screen open with its edits still pending.
        assertFalse(d.isFinishing());
        // The major the beacon holds is untouched by the rejected upload.
        assertEquals("10", MinewBeaconManager.getInstance(app).find(mac).getMajor());
        // the same screen can try again with the right one
        upload(d, "minew123");
        TestEnv.waitFor(() -> d.isFinishing());
        assertEquals("5", MinewBeaconManager.getInstance(app).find(mac).getMajor());
        // and the beacon still asks its own password, not the mistyped one
        ActivityConfigMinewBeaconDetail again = openFromList();
        // The failed attempt did not change the password, so minew123 still works.
        upload(again, "minew123");
        TestEnv.waitFor(() -> again.isFinishing());
    }

    @Test
    public void b7_rowsAndUploadWaitForTheBeaconsValues() throws Exception {
        // Changes the fourth MAC byte so this beacon differs from the one setUp added and is not
        // yet known to the manager.
        String late = mac.replace("AC:23:3F:00", "AC:23:3F:01");
        MinewBeacon beacon = new MinewBeacon(late, UUID, "30", "40", 77, "Late1", 6, 10, "minew123");
        // Opens the detail screen directly from the beacon's JSON, skipping the list and pairing
        // dialog.
        Intent start = new Intent(app, ActivityConfigMinewBeaconDetail.class).putExtra("beacon_detail", new Gson().toJson(beacon));
        ActivityConfigMinewBeaconDetail d = Robolectric.buildActivity(ActivityConfigMinewBeaconDetail.class, start).setup().get();
        // not heard yet: nothing read, so no row to edit and nothing to upload
        click(d, R.id.tx_power_ll);
        click(d, R.id.ix_ll);
        click(d, R.id.upload_iv);
        shadowOf(Looper.getMainLooper()).idle();
        // Neither edit row started a screen, and upload showed no password dialog.
        assertNull(shadowOf(d).getNextStartedActivityForResult());
        assertNull(ShadowDialog.getLatestDialog());
        // Once the manager holds the beacon, the screen reads it, and the interval text appearing
        // marks that read.
        MinewBeaconManager.getInstance(app).addBeacon(beacon);
        TestEnv.waitFor(() -> "1000ms".equals(text(d, R.id.ix_tv)));
        assertEquals("30", text(d, R.id.major_tv));
    }

    @Test
    public void b7_editScreensRefuseValuesOutOfRange() throws Exception {
        ActivityConfigMinewBeaconDetail d = openFromList();
        // Each case gives the row, the typed input and the expected toast.
        String[][] cases = {{"major", "70000", "Input value is not within range (0-65535))!"},
                {"pw", "abc", "Input length is not correct (Needs to be 6))!"}};
        for (String[] c : cases) {
            // major maps to the major row and pw to the password row, and both open
            // ModifyPairingParamActivity.
            click(d, "major".equals(c[0]) ? R.id.major_ll : R.id.pw_tv);
            Intent asked = shadowOf(d).getNextStartedActivityForResult().intent;
            ModifyPairingParamActivity screen = Robolectric.buildActivity(ModifyPairingParamActivity.class, asked).setup().get();
            type(screen, c[1]);
            click(screen, R.id.save_iv);
            assertEquals(c[2], ShadowToast.getTextOfLatestToast());
            // A rejected value keeps the edit screen open, so no result goes back to the detail
            // screen.
            assertFalse(screen.isFinishing());
        }
        // Neither refused value reached the detail screen, which still shows the original major.
        assertEquals("10", text(d, R.id.major_tv));
    }
}
