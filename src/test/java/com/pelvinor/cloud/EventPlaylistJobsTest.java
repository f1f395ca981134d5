/*
 * Robolectric tests of the events tab ("tab_d_identifier") and playlists tab ("tab_c_identifier")
 * of ActivityMain, and of the form rules on their add and detail screens. setUp logs in before
 * each test, seed helpers create events and media through CloudApi, and the tests then drive the
 * screens with clicks and typed text, checking both the lists and the server's records. Helpers
 * that click or type idle the main looper afterward, so work they post runs before the next step;
 * loads that finish later are awaited with TestEnv.waitFor. Names end in a per-instance tag, so
 * searches narrow the lists to this test's rows.
 */
package com.pelvinor.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.pelvinor.cloud.TestEnv.top;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.pelvinor.cloud.base.AppPaths;
import com.pelvinor.cloud.beacon.BaseEntry;
import com.pelvinor.cloud.beacon.DetailedEntry;
import com.pelvinor.cloud.utilities.CloudApi;
import com.pelvinor.cloud.view.EventListFragment;
import com.pelvinor.cloud.view.MediaPickerFragment;
import com.pelvinor.cloud.view.PlaylistAddFragment;
import com.pelvinor.cloud.view.PlaylistDetailsFragment;
import com.pelvinor.cloud.view.PlaylistFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cloudstub.CmsStubServer;

/** Events (tab_d) and playlists (tab_c) of ActivityMain against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class EventPlaylistJobsTest {
    private ActivityMain main;
    private CmsStubServer server;
    /**
     * "t" plus nanoTime modulo 100000, such as "t4821"; it ends each seeded name and is searched
     * for to narrow lists to this test's rows.
     */
    private final String tag = "t" + System.nanoTime() % 100000;

    @Before
    public void setUp() throws Exception {
        // Runs before each test; some tests then replace main with an activity for another
        // account.
        server = TestEnv.server();
        main = TestEnv.loggedInMain();
    }

    // ---- helpers ----

    private Fragment openTab(String tabId) {
        ((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTabByTag(tabId);
        // Returns whatever fragment is on top after the switch, so callers cast it to the list
        // fragment they expect.
        return top(main);
    }

    /**
     * Names of each BaseEntry in the adapter, in order; an empty list when no adapter is set yet.
     */
    private static List<String> names(AdapterView<?> list) {
        List<String> r = new ArrayList<>();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
            r.add(((BaseEntry) list.getAdapter().getItem(i)).getName());
        return r;
    }

    private static void tap(AdapterView<?> list, String name) {
        // The assertion message lists the current names, and the click uses the name's position
        // with a null view.
        int i = names(list).indexOf(name);
        assertTrue(name + " in " + names(list), i >= 0);
        list.performItemClick(null, i, i);
    }

    private void click(Fragment f, int id) {
        f.getView().findViewById(id).performClick();
        // Idling the main looper runs the fragment transactions and dialogs the click posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void type(Fragment f, int id, String text) {
        ((EditText) f.getView().findViewById(id)).setText(text);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Confirms the latest MessageDialog with its OK button. */
    private void confirm() {
        Dialog d = ShadowDialog.getLatestDialog();
        d.findViewById(R.id.ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Adds an event of type "d" with the given start, end and break, then returns the id the
     * server assigned, found by name; a missing event throws here.
     */
    private String seedEvent(String name, String start, String end, String breakSeconds) {
        assertTrue(CloudApi.maintainEvent(main, "add", new DetailedEntry("", name, "d", start, end, breakSeconds)).isSuccess());
        return find(server.events(), name).get("id").toString();
    }

    /** Uploads an image as the app does; option "" alone, "n" into a new playlist, "a" into playlistId. */
    private String seedMedia(String desc, String option, String playlist) throws Exception {
        // The file is rewritten on each call, since uploadMedia reads it by name from the cache
        // dir.
        try (FileOutputStream out = new FileOutputStream(new File(AppPaths.cacheDir, "seed.jpg"))) {
            out.write(new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, 1, 2, 3});
        }
        // The option picks the argument layout: "" sends "0" and no playlist; "a" puts playlist in
        // the existing-playlist slot; "n" puts it in the new-name slot, so seedMedia("P2 b", "a",
        // "42") sends "1", "a", "42", "".
        assertTrue(CloudApi.uploadMedia(main, "s", "seed.jpg", desc, option.isEmpty() ? "0" : "1", option,
                "a".equals(option) ? playlist : "", "n".equals(option) ? playlist : "", "", "10").isSuccess());
        return find(server.media(), desc).get("id").toString();
    }

    /**
     * Matches either "name" (events, playlists) or "desc" (media) and returns the first hit or
     * null; name must not be null.
     */
    private static <V> Map<String, V> find(List<Map<String, V>> l, Object name) {
        for (Map<String, V> m : l) if (name.equals(m.get("name")) || name.equals(m.get("desc"))) return m;
        return null;
    }

    /**
     * Media ids in the order of the playlist's "_steps"; the playlist must exist on the server or
     * this throws.
     */
    @SuppressWarnings("unchecked")
    private List<String> stepMedia(String playlistName) {
        List<String> r = new ArrayList<>();
        for (Map<String, String> s : (List<Map<String, String>>) find(server.playlists(), playlistName).get("_steps"))
            r.add(s.get("mediaId"));
        return r;
    }

    private static void pickDate(int year, int month, int day, int hour, int minute) {
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months run 0 to 11, so the 1-based month is lowered by one: pickDate(2098, 3,
        // 4, ...) sets 4 March 2098.
        date.updateDate(year, month - 1, day);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A negative hour stops after the date and sets no time, as
        // endBeforeStartBecomesOneMinuteAfter uses it.
        if (hour < 0) return;
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(hour, minute);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    // ---- jobs ----

    @Test
    public void e1_eventListSearchAndMultiDelete() throws Exception {
        String keep = "E1 keep " + tag, gone = "E1 gone " + tag;
        seedEvent(keep, "", "", "0");
        // Only the id of the event to delete is kept, to match it in the server's request log.
        String goneId = seedEvent(gone, "", "", "0");
        Fragment list = openTab("tab_d_identifier");
        assertTrue(list instanceof EventListFragment);
        ListView lv = ((EventListFragment) list).getListView();
        TestEnv.waitFor(() -> names(lv).contains(keep) && names(lv).contains(gone));

        type(list, R.id.search_et, "gone " + tag);
        // Both the adapter count and the drawn children must be one, so the screen shows just the
        // match.
        TestEnv.waitFor(() -> names(lv).size() == 1 && lv.getChildCount() == 1);
        assertEquals(gone, names(lv).get(0));

        // multi_del enters selection mode; tapping a row marks it, which shows its delete_icon.
        click(list, R.id.multi_del);
        tap(lv, gone);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(android.view.View.VISIBLE, lv.getChildAt(0).findViewById(R.id.delete_icon).getVisibility());
        click(list, R.id.confirm);
        // The confirmation counts the selected rows, one here.
        assertEquals("Delete 1 selected item(s)?", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.msg)).getText().toString());
        confirm();
        TestEnv.waitFor(() -> names(lv).isEmpty());
        assertEquals(null, find(server.events(), gone));
        assertNotNull(find(server.events(), keep));
        // The delete request is found by a path ending in "evntdelapi" together with the event's
        // id.
        assertTrue(server.requests().stream().anyMatch(r -> r.get("_path").endsWith("evntdelapi") && goneId.equals(r.get("id"))));

        type(list, R.id.search_et, "");
        assertTrue(names(lv).contains(keep));
        assertFalse(names(lv).contains(gone));

        // a search cleared before its result arrives leaves the whole list shown
        EditText search = list.getView().findViewById(R.id.search_et);
        // Setting text and clearing it at once leaves a search in flight; after settle the full
        // list must still be shown.
        search.setText("none " + tag);
        search.setText("");
        TestEnv.settle();
        assertTrue(names(lv).contains(keep));
    }

    @Test
    public void e2_addEventIsListedAndHeldInSeconds() throws Exception {
        String name = "E2 event " + tag;
        Fragment list = openTab("tab_d_identifier");
        click(list, R.id.add);
        Fragment add = top(main);
        type(add, R.id.name, name);
        click(add, R.id.type);
        ListView types = ShadowDialog.getLatestDialog().findViewById(R.id.list);
        // Row 1 of the type dialog is stored on the server as "w".
        types.performItemClick(null, 1, 1);
        click(add, R.id.start);
        // pickDate(2098, 3, 4, 9, 30) reaches the server as "2098-03-04 09:30".
        pickDate(2098, 3, 4, 9, 30);
        click(add, R.id.end);
        pickDate(2098, 3, 5, 18, 45);
        // The break field takes minutes and the server holds seconds: "5" is stored as "300".
        type(add, R.id.breaktime_et, "5");
        click(add, R.id.create);

        TestEnv.waitFor(() -> top(main) instanceof EventListFragment && names(((EventListFragment) top(main)).getListView()).contains(name));
        Map<String, Object> e = find(server.events(), name);
        assertEquals("w", e.get("type"));
        assertEquals("2098-03-04 09:30", e.get("start"));
        assertEquals("2098-03-05 18:45", e.get("end"));
        assertEquals("300", e.get("breaktime"));
    }

    @Test
    public void e3_editEventFromTheList() throws Exception {
        String name = "E3 event " + tag;
        // A seeded break of "600" seconds shows as "10" in the field, the same factor of 60 read
        // back.
        String id = seedEvent(name, "2097-01-02 03:04", "2097-01-03 05:06", "600");
        Fragment list = openTab("tab_d_identifier");
        ListView lv = ((EventListFragment) list).getListView();
        TestEnv.waitFor(() -> names(lv).contains(name));
        tap(lv, name);
        Fragment details = top(main);
        assertEquals(name, ((TextView) details.getView().findViewById(R.id.name)).getText().toString());
        assertEquals("10", ((TextView) details.getView().findViewById(R.id.breaktime_et)).getText().toString());
        assertEquals("2097-01-02 03:04", ((TextView) details.getView().findViewById(R.id.start)).getText().toString());

        type(details, R.id.name, name + " renamed");
        type(details, R.id.breaktime_et, "2");
        click(details, R.id.type);
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list)).performItemClick(null, 2, 2);
        // Update with "2" minutes and type row 2 stores "120" and "o" under the same id and leaves
        // the end as seeded.
        click(details, R.id.update);
        TestEnv.waitFor(() -> top(main) instanceof EventListFragment
                && names(((EventListFragment) top(main)).getListView()).contains(name + " renamed"));
        Map<String, Object> e = find(server.events(), name + " renamed");
        assertEquals(id, e.get("id"));
        assertEquals("120", e.get("breaktime"));
        assertEquals("o", e.get("type"));
        assertEquals("2097-01-03 05:06", e.get("end"));
    }

    @Test
    public void p1_playlistListSearchAndMultiDelete() throws Exception {
        String keep = "P1 keep " + tag, gone = "P1 gone " + tag;
        // Each playlist is created by uploading a media with option "n" naming it.
        seedMedia("P1 a " + tag, "n", keep);
        seedMedia("P1 b " + tag, "n", gone);
        Fragment list = openTab("tab_c_identifier");
        assertTrue(list instanceof PlaylistFragment);
        ListView lv = ((PlaylistFragment) list).getListView();
        TestEnv.waitFor(() -> names(lv).contains(keep) && names(lv).contains(gone));

        type(list, R.id.search_et, "gone " + tag);
        TestEnv.waitFor(() -> names(lv).size() == 1 && lv.getChildCount() == 1);
        click(list, R.id.multi_del);
        tap(lv, gone);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(android.view.View.VISIBLE, lv.getChildAt(0).findViewById(R.id.delete_icon).getVisibility());
        click(list, R.id.confirm);
        confirm();
        // The search still filters to the deleted playlist, so the list empties once the delete is
        // done.
        TestEnv.waitFor(() -> names(lv).isEmpty());
        assertEquals(null, find(server.playlists(), gone));
        assertNotNull(find(server.playlists(), keep));

        // a search cleared before its result arrives leaves the whole list shown
        EditText search = list.getView().findViewById(R.id.search_et);
        search.setText("none " + tag);
        search.setText("");
        TestEnv.settle();
        assertTrue(names(lv).contains(keep));
    }

    /** Back from the details of the account's last event or playlist, deleted meanwhile elsewhere, shows the list empty. */
    @Test
    public void e1p1_backToAListEmptiedElsewhere() throws Exception {
        // A separate account gives the lists exactly one event and one playlist; the third
        // addAccount argument is passed as given.
        String email = tag + "@example.com", event = "Only event " + tag, playlist = "Only list " + tag;
        server.addAccount(email, TestEnv.PASSWORD, "158");
        main = TestEnv.loggedInMain(email).get();
        String eventId = seedEvent(event, "", "", "0");
        seedMedia("Only media " + tag, "n", playlist);
        ListView events = ((EventListFragment) openTab("tab_d_identifier")).getListView();
        TestEnv.waitFor(() -> names(events).contains(event));
        tap(events, event);
        // The event is deleted through CloudApi while its details are open, so the app sees the
        // deletion only when back reloads the list.
        assertTrue(CloudApi.deleteEvent(main, eventId).isRequestSuccessful());
        click(top(main), R.id.back_btn);
        ListView eventsAfter = ((EventListFragment) top(main)).getListView();
        // A set adapter shows the reload ran; it must hold no names.
        TestEnv.waitFor(() -> eventsAfter.getAdapter() != null);
        assertTrue(names(eventsAfter).isEmpty());

        ListView playlists = ((PlaylistFragment) openTab("tab_c_identifier")).getListView();
        TestEnv.waitFor(() -> names(playlists).contains(playlist));
        tap(playlists, playlist);
        assertTrue(CloudApi.deletePlaylist(main, find(server.playlists(), playlist).get("id").toString()).isRequestSuccessful());
        click(top(main), R.id.back_btn);
        ListView playlistsAfter = ((PlaylistFragment) top(main)).getListView();
        TestEnv.waitFor(() -> playlistsAfter.getAdapter() != null);
        assertTrue(names(playlistsAfter).isEmpty());
    }

    @Test
    public void p2_playlistDetailsDeleteItems() throws Exception {
        String name = "P2 list " + tag;
        // The first upload creates the playlist; the second appends to it by id, so the grid holds
        // two items.
        String first = seedMedia("P2 a " + tag, "n", name);
        String playlistId = find(server.playlists(), name).get("id").toString();
        String second = seedMedia("P2 b " + tag, "a", playlistId);
        Fragment list = openTab("tab_c_identifier");
        ListView lv = ((PlaylistFragment) list).getListView();
        TestEnv.waitFor(() -> names(lv).contains(name));
        tap(lv, name);
        Fragment details = top(main);
        assertTrue(details instanceof PlaylistDetailsFragment);
        GridView grid = details.getView().findViewById(R.id.gridview);
        TestEnv.waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 2);
        assertEquals(name, ((TextView) details.getView().findViewById(R.id.title)).getText().toString());

        click(details, R.id.multi_del);
        // Grid position 0 is the first media; after the delete the button reads button_edit again
        // and the server's steps hold only the second id.
        grid.performItemClick(null, 0, 0);
        click(details, R.id.confirm);
        confirm();
        TestEnv.waitFor(() -> grid.getAdapter().getCount() == 1);
        assertEquals(main.getString(R.string.button_edit), ((TextView) details.getView().findViewById(R.id.multi_del)).getText().toString());
        assertEquals(java.util.Collections.singletonList(second), stepMedia(name));
        assertFalse(stepMedia(name).contains(first));
    }

    @Test
    public void p3p4_newPlaylistWithTwoPickedMedia() throws Exception {
        // Two media uploaded with option "", into no playlist.
        String one = seedMedia("P3 one " + tag, "", ""), two = seedMedia("P3 two " + tag, "", "");
        String name = "P3 list " + tag;
        Fragment list = openTab("tab_c_identifier");
        click(list, R.id.add);
        PlaylistAddFragment add = (PlaylistAddFragment) top(main);
        type(add, R.id.name, name);
        click(add, R.id.add_content);
        ListView slots = add.getListView();
        // After one add_content click the slot list holds four rows; rows 1 and 2 are filled
        // below.
        assertEquals(1 + 3, slots.getAdapter().getCount());

        pick(add, 1, "P3 one " + tag);
        pick(add, 2, "P3 two " + tag);
        // Each slot holds the picked BaseEntry, so row 1 carries the first media's id.
        assertEquals(one, ((BaseEntry) slots.getAdapter().getItem(1)).getId());
        click(add, R.id.save);

        TestEnv.waitFor(() -> find(server.playlists(), name) != null && top(main) instanceof PlaylistFragment);
        // Steps follow slot order: one, then two.
        assertEquals(java.util.Arrays.asList(one, two), stepMedia(name));
        ListView lv = ((PlaylistFragment) top(main)).getListView();
        TestEnv.waitFor(() -> names(lv).contains(name));
    }

    /** P3/P4: the activity re-created (a configuration change) under a new playlist with a picked media. */
    @Test
    public void p3p4_newPlaylistScreenReCreated() throws Exception {
        seedMedia("P4 again " + tag, "", "");
        // A new controller for the default account replaces the activity from setUp, since
        // recreate is called on it.
        ActivityController<ActivityMain> controller = TestEnv.loggedInMain(TestEnv.EMAIL);
        main = controller.get();
        click(openTab("tab_c_identifier"), R.id.add);
        PlaylistAddFragment add = (PlaylistAddFragment) top(main);
        click(add, R.id.add_content);
        pick(add, 1, "P4 again " + tag);
        // Recreated with a picked media still on the add screen; the test only requires some
        // fragment on top afterward.
        controller.recreate();
        assertNotNull(top(controller.get()));
    }

    // ---- rules ----

    /** An end not after the start becomes one minute after it, carried over the hour, day and year. */
    @Test
    public void endBeforeStartBecomesOneMinuteAfter() throws Exception {
        Fragment list = openTab("tab_d_identifier");
        click(list, R.id.add);
        Fragment add = top(main);
        click(add, R.id.start);
        // Start 2099-12-31 23:59, end the same date with no time: the end is refused with
        // event_end_date_error and set one minute after the start, which carries into "2100-01-01
        // 00:00".
        pickDate(2099, 12, 31, 23, 59);
        click(add, R.id.end);
        pickDate(2099, 12, 31, -1, 0);
        assertEquals(main.getString(R.string.event_end_date_error), ShadowToast.getTextOfLatestToast());
        assertEquals("2100-01-01 00:00", ((TextView) add.getView().findViewById(R.id.end)).getText().toString());
    }

    /** Without a name nothing is sent; an emptied break time is sent as 0 s; more than a day is refused. */
    @Test
    public void eventFormRules() throws Exception {
        String name = "Rule event " + tag;
        seedEvent(name, "", "", "600");
        // The request count is read after seeding, so later requests can be counted alone.
        int before = server.requests().size();
        Fragment list = openTab("tab_d_identifier");
        click(list, R.id.add);
        // Create with an empty name shows event_no_name; popFragment then returns to the list.
        click(top(main), R.id.create);
        assertEquals(main.getString(R.string.event_no_name),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.msg)).getText().toString());
        main.popFragment();

        ListView lv = ((EventListFragment) top(main)).getListView();
        TestEnv.waitFor(() -> names(lv).contains(name));
        tap(lv, name);
        Fragment details = top(main);
        // 1441 minutes is one more than a day's 1440, so the update is refused with a toast.
        type(details, R.id.breaktime_et, "1441");
        click(details, R.id.update);
        TestEnv.waitFor(() -> "Please check your config".equals(ShadowToast.getTextOfLatestToast()));
        // An emptied field is sent as "0".
        type(details, R.id.breaktime_et, "");
        click(details, R.id.update);
        TestEnv.waitFor(() -> top(main) instanceof EventListFragment);
        assertEquals("0", find(server.events(), name).get("breaktime"));
        // Exactly one evntmaintapi request since the seed: the nameless create and the 1441 update
        // sent nothing.
        assertEquals(1, server.requests().subList(before, server.requests().size()).stream()
                .filter(r -> r.get("_path").endsWith("evntmaintapi")).count());

        // a break time past what the field holds is refused as more than a day
        click(top(main), R.id.add);
        type(top(main), R.id.name, name + " long");
        // 99999999999 exceeds Integer.MAX_VALUE (2147483647); the toast count is read first
        // because the text alone may be left from the earlier refusal.
        type(top(main), R.id.breaktime_et, "99999999999");
        int toasts = ShadowToast.shownToastCount();
        click(top(main), R.id.create);
        TestEnv.waitFor(() -> ShadowToast.shownToastCount() > toasts);
        assertEquals("Please check your config", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Event types whose names lack the device's locale (none saved) can still be picked and kept; with no types
     * stored an event is sent without one.
     */
    @Test
    public void eventTypesUnnamedOrNone() throws Exception {
        String name = "Types " + tag;
        seedEvent(name, "", "", "0");
        // Locale.toString gives "zh_CN_#Hans" here; even with no type names for it, row 1 still
        // stores "w".
        Locale.setDefault(Locale.forLanguageTag("zh-Hans-CN")); // none saved: the device's "zh_CN_#Hans"
        Fragment list = openTab("tab_d_identifier");
        ListView lv = ((EventListFragment) list).getListView();
        TestEnv.waitFor(() -> names(lv).contains(name));
        tap(lv, name);
        Fragment details = top(main);
        click(details, R.id.type);
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list)).performItemClick(null, 1, 1);
        click(details, R.id.update);
        TestEnv.waitFor(() -> "w".equals(find(server.events(), name).get("type")));

        // Emptying ref_data.txt leaves no stored types, so the next new event is sent with type
        // "".
        new FileOutputStream(new File(AppPaths.filesDir, "ref_data.txt")).close();
        TestEnv.waitFor(() -> top(main) instanceof EventListFragment);
        click(top(main), R.id.add);
        type(top(main), R.id.name, name + " untyped");
        click(top(main), R.id.create);
        TestEnv.waitFor(() -> find(server.events(), name + " untyped") != null);
        assertEquals("", find(server.events(), name + " untyped").get("type"));
    }

    /** A playlist needs a name and a picked media; removing every item is refused by the server (02063). */
    @Test
    public void playlistEmptyRules() throws Exception {
        Fragment list = openTab("tab_c_identifier");
        click(list, R.id.add);
        PlaylistAddFragment add = (PlaylistAddFragment) top(main);
        // Save with no name shows playlist_no_name; with a name but an unfilled slot it shows
        // playlist_empty and nothing reaches the server.
        click(add, R.id.save);
        assertEquals(main.getString(R.string.playlist_no_name),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.msg)).getText().toString());
        type(add, R.id.name, "Rule empty " + tag);
        click(add, R.id.add_content);
        click(add, R.id.save);
        TestEnv.waitFor(() -> main.getString(R.string.playlist_empty).equals(
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.msg)).getText().toString()));
        assertEquals(null, find(server.playlists(), "Rule empty " + tag));

        String name = "Rule one " + tag;
        String only = seedMedia("Rule one media " + tag, "n", name);
        // The playlist is seeded after the failed save; popFragment returns to the list, which
        // then shows it.
        main.popFragment();
        ListView lv = ((PlaylistFragment) top(main)).getListView();
        TestEnv.waitFor(() -> names(lv).contains(name));
        tap(lv, name);
        Fragment details = top(main);
        GridView grid = details.getView().findViewById(R.id.gridview);
        TestEnv.waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 1);
        click(details, R.id.multi_del);
        grid.performItemClick(null, 0, 0);
        click(details, R.id.confirm);
        // Deleting the only item is refused with playlist_empty; the server's steps still hold
        // that media and the grid still shows one item.
        confirm();
        TestEnv.waitFor(() -> main.getString(R.string.playlist_empty).equals(
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.msg)).getText().toString()));
        assertEquals(java.util.Collections.singletonList(only), stepMedia(name));
        assertEquals(1, grid.getAdapter().getCount());
    }

    /** P4: a slot opens MediaPickerFragment; the picked media comes back to the same PlaylistAddFragment. */
    private void pick(PlaylistAddFragment add, int row, String desc) throws Exception {
        // Clicks the slot, waits for desc in the picker's grid, searches until it is the only item
        // and taps it; the same PlaylistAddFragment instance must be back on top.
        add.getListView().performItemClick(null, row, row);
        Fragment picker = top(main);
        assertTrue(picker instanceof MediaPickerFragment);
        GridView grid = picker.getView().findViewById(R.id.gridview);
        TestEnv.waitFor(() -> names(grid).contains(desc));
        type(picker, R.id.search_et, desc);
        TestEnv.waitFor(() -> names(grid).equals(java.util.Collections.singletonList(desc)));
        tap(grid, desc);
        assertTrue(top(main) == add);
    }
}
