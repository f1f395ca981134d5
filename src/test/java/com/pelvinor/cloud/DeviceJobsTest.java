package com.pelvinor.cloud;

import static com.pelvinor.cloud.MainShellJobsTest.tab;
import static com.pelvinor.cloud.TestEnv.top;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.pelvinor.cloud.base.AppPaths;
import com.pelvinor.cloud.beacon.DeviceResponse;
import com.pelvinor.cloud.utilities.CloudApi;
import com.pelvinor.cloud.beacon.DetailedEntry;
import com.pelvinor.cloud.view.BindDeviceFragment;
import com.pelvinor.cloud.view.ChildFragment;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DeviceJobsTest {

    /** A device of the given type activated on the test account; returns its description (unique). */
    static String device(String type, String desc) throws Exception {
        String tag = desc + " " + (int) (Math.random() * 1e6);
        String code = "C" + tag.hashCode();
        TestEnv.server().addActivationCode(code, type, "AA:" + Math.abs(tag.hashCode()), tag, type.equals("i") ? "FDA50693-A4E2-4FB1-AFCF-C6EB07647825_" + (tag.hashCode() & 0xffff) + "_1" : "");
        CloudApi.activateWithDevice(code, TestEnv.EMAIL);
        return tag;
    }

    static int row(ListView list, String desc) {
        ListAdapter a = list.getAdapter();
        for (int i = 0; a != null && i < a.getCount(); i++)
            if (desc.equals(((DeviceResponse.DeviceItem) a.getItem(i)).description)) return i;
        return -1;
    }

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
        TestEnv.waitFor(() -> row(lv, lobby) >= 0);
        // "+" activates another device by its code, and the list shows it
        String hall = "Hall box " + (int) (Math.random() * 1e6);
        TestEnv.server().addActivationCode("H" + hall.hashCode(), "d", "BB:01", hall);
        main.findViewById(R.id.add).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.activate_code_et)).setText("H" + hall.hashCode());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestEnv.waitFor(() -> row(lv, hall) >= 0);
        assertEquals(TestEnv.EMAIL, TestEnv.server().activationCodes().get("H" + hall.hashCode()).get("email"));
        // filter by text
        ((EditText) main.findViewById(R.id.search_et)).setText(hall.substring(9).toUpperCase());
        TestEnv.waitFor(() -> lv.getAdapter().getCount() == 1);
        assertEquals(0, row(lv, hall));
        // a wrong code shows the error
        main.findViewById(R.id.add).performClick();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.activate_code_et)).setText("nope");
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestEnv.waitFor(() -> main.findViewById(R.id.err_msg_tv).getVisibility() == View.VISIBLE);
    }

    static void clickRow(ListView lv, String desc) throws Exception {
        TestEnv.waitFor(() -> row(lv, desc) >= 0);
        int i = row(lv, desc);
        lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, i);
        TestEnv.waitFor(() -> true);
    }

    /** Picks a name in the list dialog the app shows (DialogHelper.showListDialog). */
    static void pick(String name) throws Exception {
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (name.equals(list.getAdapter().getItem(i))) list.performItemClick(null, i, i);
        TestEnv.waitFor(() -> true);
    }

    static String seedEvent(String name) throws Exception {
        assertTrue(CloudApi.maintainEvent(RuntimeEnvironment.getApplication(), "add", new DetailedEntry("", name, "1", "", "", "")).isSuccess());
        for (Map<String, Object> e : TestEnv.server().events()) if (name.equals(e.get("name"))) return (String) e.get("id");
        return null;
    }

    static String seedPlaylist(String name) throws Exception {
        try (FileOutputStream out = new FileOutputStream(new File(AppPaths.cacheDir, "seed.jpg"))) {
            out.write(new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, 1, 2, 3});
        }
        assertTrue(CloudApi.uploadMedia(RuntimeEnvironment.getApplication(), "s", "seed.jpg", name, "1", "n", "", name, "", "10").isSuccess());
        for (Map<String, Object> p : TestEnv.server().playlists()) if (name.equals(p.get("name"))) return (String) p.get("id");
        return null;
    }

    /** Binds the beacon to the box on the server as the app's bind screen does. */
    static void bind(String box, String beacon) throws Exception {
        Map<String, Object> b = serverDevice(box);
        assertTrue(CloudApi.maintainDevice((String) serverDevice(beacon).get("_ib"), (String) b.get("mac"), (String) b.get("id")).isRequestSuccessful());
    }

    static void clickChild(ExpandableListView list, int child) throws Exception {
        list.expandGroup(0);
        int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, child));
        list.performItemClick(null, flat, 0);
        TestEnv.waitFor(() -> true);
    }

    @Test
    public void m3_deviceDetailSavePickersUnbindAndPhoto() throws Exception {
        String box = device("b", "Shop box"), beacon = device("i", "Door beacon");
        ActivityMain main = TestEnv.loggedInMain();
        bind(box, beacon);
        String tag = box.substring(9);
        // a device matching no option shows the first one as its own, so the second ones are picked
        seedEvent("Idle " + tag);
        seedPlaylist("Idle " + tag);
        String event = seedEvent("Sale " + tag), playlist = seedPlaylist("Loop " + tag);
        clickRow(((DeviceListFragment) top(main)).getListView(), box);
        ChildFragment detail = (ChildFragment) top(main);
        View v = detail.getView();
        Button eventButton = v.findViewById(R.id.event), playlistButton = v.findViewById(R.id.playlist);
        ExpandableListView bound = v.findViewById(R.id.bind_list);
        TestEnv.waitFor(() -> eventButton.hasOnClickListeners() && bound.getExpandableListAdapter().getGroupCount() == 1);
        // the bound beacon is listed under the box
        assertEquals(2, bound.getExpandableListAdapter().getChildrenCount(0));
        eventButton.performClick();
        pick("Sale " + tag);
        playlistButton.performClick();
        pick("Loop " + tag);
        assertEquals("Loop " + tag, playlistButton.getText().toString());
        v.findViewById(R.id.save).performClick();
        TestEnv.waitFor(() -> event.equals(serverDevice(box).get("eventId")));
        assertEquals(playlist, serverDevice(box).get("plyDeftId"));
        TestEnv.waitFor(() -> top(main) instanceof DeviceListFragment);

        // unbind the beacon from the box
        clickRow(((DeviceListFragment) top(main)).getListView(), box);
        ExpandableListView bound2 = top(main).getView().findViewById(R.id.bind_list);
        TestEnv.waitFor(() -> bound2.getExpandableListAdapter().getGroupCount() == 1
                && bound2.getExpandableListAdapter().getChildrenCount(0) == 2);
        clickChild(bound2, 1);
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
        TestEnv.waitFor(() -> ((java.util.List<?>) serverDevice(box).get("_bound")).isEmpty());
        TestEnv.waitFor(() -> bound2.getExpandableListAdapter().getChildrenCount(0) == 1);

        // media grid: camera -> its result reaches this screen -> crop chooser (no crop app) -> upload preview
        ChildFragment detail2 = (ChildFragment) top(main);
        GridView grid = detail2.getView().findViewById(R.id.gridview);
        TestEnv.waitFor(() -> grid.getAdapter().getCount() >= 3 && playlistButton.hasOnClickListeners());
        grid.performItemClick(null, 0, 0);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        Uri photo = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        new File(photo.getPath()).createNewFile();
        shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, null);
        TestEnv.waitFor(() -> top(main) instanceof UploadPreviewFragment);
        assertEquals(photo.getPath(), top(main).getArguments().getString("photo"));
        assertEquals("tab_b_identifier", top(main).getArguments().getString("tab"));
    }

    /** Opens the device's detail from the device list, then its bind screen (first row under the device). */
    static BindDeviceFragment openBind(ActivityMain main, String desc) throws Exception {
        tab(main, 4);
        tab(main, 0);
        clickRow(((DeviceListFragment) top(main)).getListView(), desc);
        ExpandableListView bound = top(main).getView().findViewById(R.id.bind_list);
        TestEnv.waitFor(() -> bound.getExpandableListAdapter().getGroupCount() == 1);
        clickChild(bound, 0);
        return (BindDeviceFragment) top(main);
    }

    @Test
    public void m4_bindBeaconToBoxFromEitherSide() throws Exception {
        String box = device("b", "Bar box"), beacon = device("i", "Bar beacon"), beacon2 = device("i", "Till beacon");
        ActivityMain main = TestEnv.loggedInMain();
        seedEvent("Any " + box); // the detail screen needs at least one event on the account
        // from the box: the list holds the free beacons, not the box itself
        BindDeviceFragment bind = openBind(main, box);
        ListView lv = bind.getView().findViewById(R.id.device_lv);
        TestEnv.waitFor(() -> row(lv, beacon) >= 0);
        assertEquals(-1, row(lv, box));
        clickRow(lv, beacon);
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
        TestEnv.waitFor(() -> ((List<?>) serverDevice(box).get("_bound")).contains(serverDevice(beacon).get("_ib")));
        TestEnv.waitFor(() -> bind.getView().findViewById(R.id.unbind_msg_tv).getVisibility() == View.VISIBLE);
        // from a beacon: the list holds the boxes; binding keeps the box's other beacons and returns to the list
        BindDeviceFragment bind2 = openBind(main, beacon2);
        ListView lv2 = bind2.getView().findViewById(R.id.device_lv);
        clickRow(lv2, box);
        assertEquals(-1, row(lv2, beacon));
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
        TestEnv.waitFor(() -> ((List<?>) serverDevice(box).get("_bound")).size() == 2);
        TestEnv.waitFor(() -> top(main) instanceof DeviceListFragment
                && main.findViewById(R.id.unbind_msg_tv).getVisibility() == View.VISIBLE);
    }
}
