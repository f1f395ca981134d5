/*
 * Robolectric tests that drive the device tab of ActivityMain against the server returned by
 * TestEnv.server(). They cover the device list with its search and activation dialog, a device's
 * detail screen with its bound beacons, media capture and event and playlist pickers, and the bind
 * screen reached from either a box or a beacon. Static helpers seed data through CloudApi and the
 * server, and the tests then click views and poll TestEnv.waitFor until the UI or the server's
 * device maps reach the expected state. Every seeded name carries a random suffix, so rows from
 * other runs on the same server are told apart.
 */
package com.pelvinor.cloud;

import static com.pelvinor.cloud.MainShellJobsTest.tab;
import static com.pelvinor.cloud.TestEnv.top;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvinor.cloud.base.AppPaths;
import com.pelvinor.cloud.beacon.DeviceResponse;
import com.pelvinor.cloud.utilities.CloudApi;
import com.pelvinor.cloud.beacon.DetailedEntry;
import com.pelvinor.cloud.view.BindDeviceFragment;
import com.pelvinor.cloud.view.DeviceListFragment;
import com.pelvinor.cloud.view.UploadPreviewFragment;

import cloudstub.CmsStubServer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DeviceJobsTest {

    /** A device of the given type activated on the test account; returns its description (unique). */
    static String device(String type, String desc) throws Exception {
        // Delegates to the three-argument form with the account TestEnv logs in with.
        return device(TestEnv.EMAIL, type, desc);
    }

    static String device(String email, String type, String desc) throws Exception {
        // The random suffix, 0 to 999999, keeps descriptions apart on a shared server; "Lobby box"
        // may become "Lobby box 482913", and this tag is both the device's description and the
        // returned value.
        String tag = desc + " " + (int) (Math.random() * 1e6);
        // The activation code and the "AA:" value both derive from the tag's hash, so one tag
        // always yields the same code and the same value.
        String code = "C" + tag.hashCode();
        // Only type "i" gets a fifth argument, built from a fixed prefix, the low 16 bits of the
        // tag's hash and "_1"; every other type passes an empty string.
        TestEnv.server().addActivationCode(code, type, "AA:" + Math.abs(tag.hashCode()), tag, type.equals("i") ? "FDA50693-A4E2-4FB1-AFCF-C6EB07647825_" + (tag.hashCode() & 0xffff) + "_1" : "");
        // Activating through CloudApi ties the code's device to the given account, so the device
        // is listed once that account logs in.
        CloudApi.activateWithDevice(code, email);
        return tag;
    }

    /**
     * Index of the first row whose DeviceItem description equals desc, or -1 when no adapter is
     * set yet or no row matches, which lets waitFor poll it before the list loads.
     */
    static int row(ListView list, String desc) {
        ListAdapter a = list.getAdapter();
        for (int i = 0; a != null && i < a.getCount(); i++)
            if (desc.equals(((DeviceResponse.DeviceItem) a.getItem(i)).description)) return i;
        return -1;
    }

    /**
     * Finds the server's record of a device by its "desc" key; null when no record matches.
     */
    static Map<String, Object> serverDevice(String desc) throws Exception {
        for (Map<String, Object> d : TestEnv.server().devices()) if (desc.equals(d.get("desc"))) return d;
        return null;
    }

    @Test
    public void m2_deviceListFilterAndActivate() throws Exception {
        String lobby = device("d", "Lobby box");
        ActivityMain main = TestEnv.loggedInMain();
        DeviceListFragment list = (DeviceListFragment) top(main);
        ListView lv = list.getListView();
        // The list fills asynchronously after login, so the test polls until the seeded row
        // appears.
        TestEnv.waitFor(() -> row(lv, lobby) >= 0);
        // "+" activates another device by its code, and the list shows it
        String hall = "Hall box " + (int) (Math.random() * 1e6);
        // The four-argument form passes no fifth identifier.
        TestEnv.server().addActivationCode("H" + hall.hashCode(), "d", "BB:01", hall);
        main.findViewById(R.id.add).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.activate_code_et)).setText("H" + hall.hashCode());
        // In this activation dialog the negative button is the one that submits the code.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestEnv.waitFor(() -> row(lv, hall) >= 0);
        // The server records which account used the code, which shows the activation went to the
        // logged-in account.
        assertEquals(TestEnv.EMAIL, TestEnv.server().activationCodes().get("H" + hall.hashCode()).get("email"));
        // filter by text
        ((EditText) main.findViewById(R.id.search_et)).setText(hall.substring(9).toUpperCase());
        // "Hall box " is nine characters, so substring(9) leaves only the random digits; they
        // match this row alone, and the list shrinks to one row at index 0.
        TestEnv.waitFor(() -> lv.getAdapter().getCount() == 1);
        assertEquals(0, row(lv, hall));
        // a search typed and cleared before it ends leaves the whole list shown
        ((EditText) main.findViewById(R.id.search_et)).setText(hall);
        ((EditText) main.findViewById(R.id.search_et)).setText("");
        // a wrong code shows the error
        main.findViewById(R.id.add).performClick();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.activate_code_et)).setText("nope");
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // A failed activation makes err_msg_tv visible; both activated rows must still be listed,
        // after the quick type-and-clear of the search above as well.
        TestEnv.waitFor(() -> main.findViewById(R.id.err_msg_tv).getVisibility() == View.VISIBLE);
        assertTrue(row(lv, lobby) >= 0 && row(lv, hall) >= 0);
    }

    /**
     * Waits for the row, then clicks the view the adapter builds for it, passing the row index as
     * both position and id.
     */
    static void clickRow(ListView lv, String desc) throws Exception {
        TestEnv.waitFor(() -> row(lv, desc) >= 0);
        int i = row(lv, desc);
        lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, i);
        TestEnv.waitFor(() -> true);
    }

    /** Picks a name in the list dialog the app shows (DialogHelper.showListDialog). */
    static void pick(String name) throws Exception {
        // Reads the list inside the latest dialog and clicks, by position with a null view, each
        // row whose item equals name; when none matches, nothing is clicked.
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (name.equals(list.getAdapter().getItem(i))) list.performItemClick(null, i, i);
        TestEnv.waitFor(() -> true);
    }

    /**
     * Adds an event of type "d" with empty fields apart from its name, asserts success, then
     * returns the id the server gave it, or null if no event has that name.
     */
    static String seedEvent(String name) throws Exception {
        assertTrue(CloudApi.maintainEvent(RuntimeEnvironment.getApplication(), "add", new DetailedEntry("", name, "d", "", "", "")).isSuccess());
        for (Map<String, Object> e : TestEnv.server().events()) if (name.equals(e.get("name"))) return (String) e.get("id");
        return null;
    }

    static String seedPlaylist(String name) throws Exception {
        // uploadMedia reads seed.jpg by name from AppPaths.cacheDir, so the file is written there
        // first.
        try (FileOutputStream out = new FileOutputStream(new File(AppPaths.cacheDir, "seed.jpg"))) {
            out.write(new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, 1, 2, 3});
        }
        // With option "n", name is passed both as the media description and as the new playlist's
        // name; that playlist's server id is returned, or null.
        assertTrue(CloudApi.uploadMedia(RuntimeEnvironment.getApplication(), "s", "seed.jpg", name, "1", "n", "", name, "", "10").isSuccess());
        for (Map<String, Object> p : TestEnv.server().playlists()) if (name.equals(p.get("name"))) return (String) p.get("id");
        return null;
    }

    /** Binds the beacon to the box on the server as the app's bind screen does. */
    static void bind(String box, String beacon) throws Exception {
        Map<String, Object> b = serverDevice(box);
        // Sends the beacon's "_ib" value with the box's "mac" and "id"; both devices must exist on
        // the server, otherwise serverDevice returns null and this line throws a
        // NullPointerException.
        assertTrue(CloudApi.maintainDevice((String) serverDevice(beacon).get("_ib"), (String) b.get("mac"), (String) b.get("id")).isRequestSuccessful());
    }

    static void clickChild(ExpandableListView list, int child) throws Exception {
        // Group 0 is expanded first so its children are laid out in the flat list; with one group,
        // child 1 then sits at flat position 2, after the header at 0 and child 0 at 1.
        list.expandGroup(0);
        int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, child));
        list.performItemClick(null, flat, 0);
        TestEnv.waitFor(() -> true);
    }

    @Test
    public void m3_deviceDetailSavePickersUnbindAndPhoto() throws Exception {
        // a new account: no events and no playlists yet
        String email = "new" + (int) (Math.random() * 1e6) + "@example.com";
        // A fresh account with a random address starts with no devices, events or playlists, which
        // the empty search and the later Save step depend on.
        TestEnv.server().addAccount(email, TestEnv.PASSWORD, "");
        ActivityController<ActivityMain> controller = TestEnv.loggedInMain(email);
        ActivityMain main = controller.get();
        // no devices yet either: a search finds none
        ListView devices = ((DeviceListFragment) top(main)).getListView();
        TestEnv.waitFor(() -> devices.getAdapter() != null);
        // Keeping the first adapter lets the search wait for a different adapter with zero rows,
        // rather than passing on the initial one.
        ListAdapter all = devices.getAdapter();
        ((EditText) main.findViewById(R.id.search_et)).setText("box");
        TestEnv.waitFor(() -> devices.getAdapter() != all && devices.getAdapter().getCount() == 0);
        String box = device(email, "b", "Shop box"), beacon = device(email, "i", "Door beacon");
        // a reference data download cut short leaves the file empty: the rows are drawn without icons
        new FileOutputStream(new File(AppPaths.filesDir, "ref_data.txt")).close();
        bind(box, beacon);
        View v = openDetail(main, box);
        ExpandableListView bound = v.findViewById(R.id.bind_list);
        TestEnv.waitFor(() -> bound.getExpandableListAdapter().getGroupCount() == 1);
        // the bound beacon is listed under the box
        assertEquals(2, bound.getExpandableListAdapter().getChildrenCount(0));
        // Building the beacon's row view directly draws it with the empty reference data file; any
        // exception there fails the test.
        bound.getExpandableListAdapter().getChildView(0, 1, true, null, bound);
        // with the server out of reach the unbind fails, the screen says so and back is shown again
        String url = CloudApi.baseUrl;
        // Port 1 on the local host accepts no connection, so CloudApi requests fail until baseUrl
        // is restored, which has to happen before the real unbind below.
        CloudApi.baseUrl = "http://127.0.0.1:1/";
        clickChild(bound, 1);
        // Clicking the beacon's child opens a confirmation dialog whose ok button starts the
        // unbind.
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
        TestEnv.waitFor(() -> main.getString(R.string.unb_not_success_msg).equals(((TextView) v.findViewById(R.id.unbind_msg_tv)).getText().toString())
                && v.findViewById(R.id.back_btn).getVisibility() == View.VISIBLE);
        CloudApi.baseUrl = url;
        // unbind it
        clickChild(bound, 1);
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
        // Success is checked on both sides: the server's "_bound" list becomes empty and the
        // adapter drops back to the single bind row.
        TestEnv.waitFor(() -> ((java.util.List<?>) serverDevice(box).get("_bound")).isEmpty());
        TestEnv.waitFor(() -> bound.getExpandableListAdapter().getChildrenCount(0) == 1);

        // media grid: camera -> its result reaches this screen -> crop app -> back on this screen -> upload preview
        ComponentName crop = new ComponentName("org.example.crop", "org.example.crop.CropActivity");
        IntentFilter filter = new IntentFilter("com.android.camera.action.CROP");
        filter.addDataType("image/*");
        shadowOf(main.getPackageManager()).addActivityIfNotPresent(crop);
        shadowOf(main.getPackageManager()).addIntentFilterForActivity(crop, filter);
        GridView grid = v.findViewById(R.id.gridview);
        // At least three grid items; item 0 starts a camera chooser and item 1 a document picker,
        // as the clicks below use them.
        TestEnv.waitFor(() -> grid.getAdapter().getCount() >= 3);
        // the document picker's pick from the downloads provider (an id with no colon) is taken without a crash
        ShadowBuild.setBrand("google");
        // The picker's result is a downloads document whose id, "1234", has no colon.
        grid.performItemClick(null, 1, 1);
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(DocumentsContract.buildDocumentUri("com.android.providers.downloads.documents", "1234")));
        grid.performItemClick(null, 0, 0);
        // The chooser wraps the camera intent in EXTRA_INTENT; its EXTRA_OUTPUT names the file the
        // photo is expected in, so that file is created before returning RESULT_OK with no data.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        Uri photo = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        new File(photo.getPath()).createNewFile();
        shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, null);
        // The app then starts the crop for a result; its "output" file is created and sent back in
        // the result.
        Intent cropped = shadowOf(main).getNextStartedActivityForResult().intent;
        Uri out = cropped.getParcelableExtra("output");
        new File(out.getPath()).createNewFile();
        // Delivering the crop result between pause and resume checks that a result arriving while
        // the activity is paused still leads to the upload preview once it resumes.
        controller.pause();
        shadowOf(main).receiveResult(cropped, Activity.RESULT_OK, new Intent().putExtra("output", out));
        controller.resume();
        TestEnv.waitFor(() -> top(main) instanceof UploadPreviewFragment);
        assertEquals(out.getPath(), top(main).getArguments().getString("photo"));
        assertEquals("tab_b_identifier", top(main).getArguments().getString("tab"));

        // Save with nothing to pick leaves the screen
        openDetail(main, box).findViewById(R.id.save).performClick();
        // With no events or playlists on the account, Save returns straight to the device list.
        TestEnv.waitFor(() -> top(main) instanceof DeviceListFragment);
        // the first event and playlist picked are sent
        String event = seedEvent("Sale " + box), playlist = seedPlaylist("Loop " + box);
        // The event and playlist exist before the detail is opened again, so its pickers load
        // them.
        View v2 = openDetail(main, box);
        v2.findViewById(R.id.event).performClick();
        pick("Sale " + box);
        v2.findViewById(R.id.playlist).performClick();
        pick("Loop " + box);
        assertEquals("Loop " + box, ((Button) v2.findViewById(R.id.playlist)).getText().toString());
        v2.findViewById(R.id.save).performClick();
        // Save sends the picked ids, which the server stores under "eventId" and "plyDeftId".
        TestEnv.waitFor(() -> event.equals(serverDevice(box).get("eventId")));
        assertEquals(playlist, serverDevice(box).get("plyDeftId"));
        TestEnv.waitFor(() -> top(main) instanceof DeviceListFragment);
    }

    /** Opens the device's detail from the device tab's root and waits for its pickers. */
    static View openDetail(ActivityMain main, String desc) throws Exception {
        // Switching to tab 4 and back to tab 0 brings the device tab to its root list before the
        // row is clicked; a click listener on the playlist button marks the pickers as loaded.
        tab(main, 4);
        tab(main, 0);
        clickRow(((DeviceListFragment) top(main)).getListView(), desc);
        View v = top(main).getView();
        TestEnv.waitFor(() -> v.findViewById(R.id.playlist).hasOnClickListeners());
        return v;
    }

    /** Opens the device's detail from the device list, then its bind screen (first row under the device). */
    static BindDeviceFragment openBind(ActivityMain main, String desc) throws Exception {
        // Waits for the single group, clicks child 0 (the bind row) and returns the top fragment,
        // which must be a BindDeviceFragment.
        ExpandableListView bound = openDetail(main, desc).findViewById(R.id.bind_list);
        TestEnv.waitFor(() -> bound.getExpandableListAdapter().getGroupCount() == 1);
        clickChild(bound, 0);
        return (BindDeviceFragment) top(main);
    }

    @Test
    public void m4_bindBeaconToBoxFromEitherSide() throws Exception {
        // One box and two beacons on the default account.
        String box = device("b", "Bar box"), beacon = device("i", "Bar beacon"), beacon2 = device("i", "Till beacon");
        ActivityMain main = TestEnv.loggedInMain();
        // from the box: the list holds the free beacons, not the box itself
        BindDeviceFragment bind = openBind(main, box);
        ListView lv = bind.getView().findViewById(R.id.device_lv);
        TestEnv.waitFor(() -> row(lv, beacon) >= 0);
        // The box's own row is never offered in its bind list.
        assertEquals(-1, row(lv, box));
        clickRow(lv, beacon);
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
        // Confirming binds: the box's "_bound" list on the server then holds the beacon's "_ib"
        // value.
        TestEnv.waitFor(() -> ((List<?>) serverDevice(box).get("_bound")).contains(serverDevice(beacon).get("_ib")));
        TestEnv.waitFor(() -> bind.getView().findViewById(R.id.unbind_msg_tv).getVisibility() == View.VISIBLE);
        // the bound beacon leaves the list of free beacons
        TestEnv.waitFor(() -> row(lv, beacon) == -1);
        // "+" activates another beacon by its code for the logged-in account, and the list shows it
        String door = "Door beacon " + (int) (Math.random() * 1e6);
        // This code's fifth argument puts "_7_" before the low 16 bits of the hash, unlike the one
        // built in device().
        TestEnv.server().addActivationCode("D" + door.hashCode(), "i", "", door, "FDA50693-A4E2-4FB1-AFCF-C6EB07647825_7_" + (door.hashCode() & 0xffff));
        bind.getView().findViewById(R.id.add).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.activate_code_et)).setText("D" + door.hashCode());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestEnv.waitFor(() -> row(lv, door) >= 0);
        // The beacon is activated for the default account, as the device list's "+" does.
        assertEquals(TestEnv.EMAIL, TestEnv.server().activationCodes().get("D" + door.hashCode()).get("email"));
        // from a beacon: the list holds the boxes; binding keeps the box's other beacons and returns to the list
        BindDeviceFragment bind2 = openBind(main, beacon2);
        ListView lv2 = bind2.getView().findViewById(R.id.device_lv);
        // with the server out of reach the bind fails and the screen says so
        TestEnv.waitFor(() -> row(lv2, box) >= 0);
        String url = CloudApi.baseUrl;
        // As in m3, an unreachable baseUrl makes the bind fail with b_not_success_msg; it is
        // restored before the retry.
        CloudApi.baseUrl = "http://127.0.0.1:1/";
        clickRow(lv2, box);
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
        TestEnv.waitFor(() -> main.getString(R.string.b_not_success_msg).equals(((TextView) bind2.getView().findViewById(R.id.unbind_msg_tv)).getText().toString()));
        CloudApi.baseUrl = url;
        clickRow(lv2, box);
        // The first beacon, already bound, is not offered here.
        assertEquals(-1, row(lv2, beacon));
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
        // Two bound beacons, the first one and beacon2; the door beacon was only activated.
        TestEnv.waitFor(() -> ((List<?>) serverDevice(box).get("_bound")).size() == 2);
        TestEnv.waitFor(() -> top(main) instanceof DeviceListFragment
                && main.findViewById(R.id.unbind_msg_tv).getVisibility() == View.VISIBLE);
    }
}
