/*
 * Tests the upload tab end to end with Robolectric. It covers the media grid (search, paging and
 * multiple delete), photos from the camera or a gallery through an optional crop app to the upload
 * preview, the new-upload form and the media edit screens with tags and playlist modes, and the
 * Google and Baidu place pickers. setUp logs in and starts ActivityMain through TestEnv. seedMedia
 * puts media on the server through CloudApi directly, and the checks read the server's media,
 * playlist and request records. Activity results are delivered between controller.pause() and
 * resume(), and offline() runs a single step with CloudApi aimed at a host that does not answer.
 */
package com.pelvinor.cloud;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.pelvinor.cloud.TestEnv.top;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.InputType;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.pelvinor.cloud.base.AppPaths;
import com.pelvinor.cloud.base.Application;
import com.pelvinor.cloud.utilities.CloudApi;
import com.pelvinor.cloud.utilities.StorageUtils;
import com.pelvinor.cloud.view.ActivitySelectTags;
import com.pelvinor.cloud.view.BaiduMapFragment;
import com.pelvinor.cloud.view.DeviceListFragment2;
import com.pelvinor.cloud.view.LocationMapFragment;
import com.pelvinor.cloud.view.MediaDetailsFragment;
import com.pelvinor.cloud.view.MediaDetailsFragment2;
import com.pelvinor.cloud.view.UploadFragment;
import com.pelvinor.cloud.view.UploadPreviewFragment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import cloudstub.CmsStubServer;

/** The upload tab (tab_a): media grid, new upload, media edit and the place pickers, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class MediaJobsTest {
    /**
     * The CmsStubServer from TestEnv; the checks read it through media(), playlists(), requests()
     * and account().
     */
    private CmsStubServer server;
    /**
     * Kept so a test can pause, resume or destroy the same activity it started.
     */
    private ActivityController<ActivityMain> controller;
    private ActivityMain main;
    /**
     * A per-instance prefix taken from the clock and put before every seeded name, so lookups by
     * name find this test's items rather than items with the same words seeded elsewhere.
     */
    private final String tag = "m" + System.nanoTime() % 100000;

    @Before
    public void setUp() throws Exception {
        // The server is taken before the login, which needs it to answer.
        server = TestEnv.server();
        start(TestEnv.EMAIL);
    }

    /** Logs on as the account and starts ActivityMain on it. */
    private void start(String email) throws Exception {
        // loggedInMain with an email returns the controller; main is the activity it built.
        controller = TestEnv.loggedInMain(email);
        main = controller.get();
    }

    /** Starts the app again on a new account, one with no media and no playlists yet. */
    private void newAccount() throws Exception {
        // The running activity is torn down before the second login, so only one ActivityMain is
        // live.
        controller.pause().stop().destroy();
        // The account address carries the tag, so it does not clash with an account added by
        // another test.
        server.addAccount(tag + "@example.com", TestEnv.PASSWORD, "158");
        start(tag + "@example.com");
    }

    // ---- helpers ----

    /** The upload tab with its grid loaded. */
    private DeviceListFragment2 uploadTab() throws Exception {
        ((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTabByTag("tab_a_identifier");
        // The tab is switched by its tag, not its index. The wait needs the three fixed cells and
        // a hidden progress bar, so a grid still loading its first page is not handed back.
        final DeviceListFragment2 grid = (DeviceListFragment2) top(main);
        TestEnv.waitFor(() -> grid(grid).getAdapter().getCount() >= 3 && grid.getView().findViewById(R.id.progressbar).getVisibility() != View.VISIBLE);
        return grid;
    }

    /**
     * The grid inside the fragment's view; it needs the view to exist, so it fails on a fragment
     * whose view is not yet created.
     */
    private static GridView grid(Fragment f) {
        return (GridView) f.getView().findViewById(R.id.gridview);
    }

    /**
     * Each grid item, the three fixed cells included, is read as a BaseEntry, so index i of the
     * result is grid position i.
     */
    private static List<String> names(AdapterView<?> list) {
        List<String> r = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            r.add(((com.pelvinor.cloud.beacon.BaseEntry) list.getAdapter().getItem(i)).getName());
        return r;
    }

    /**
     * Idling the main looper runs the work the click posted before the caller's next line.
     */
    private void click(View root, int id) {
        root.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * setText fires the text watchers the search box reacts to; the idle then runs what they
     * posted.
     */
    private void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps a row of the content rows (tel, url) and fills its edit dialog. */
    private void fillRow(Fragment f, int row, String text) {
        click(f.getView(), row);
        Dialog d = ShadowDialog.getLatestDialog();
        // The input type's class bits are non-zero only when the field names a keyboard kind
        // (text, number, phone and so on).
        assertTrue("no keyboard class", (((EditText) d.findViewById(R.id.content)).getInputType() & InputType.TYPE_MASK_CLASS) != 0);
        ((EditText) d.findViewById(R.id.content)).setText(text);
        // The ok button commits the typed text to the row; the idle then lets the row refresh.
        d.findViewById(R.id.ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks a line of the latest list dialog. */
    private static void pickInDialog(int position) {
        // The position is passed as both position and id, as clickRow does in MainShellJobsTest.
        ListView l = ShadowDialog.getLatestDialog().findViewById(R.id.list);
        l.performItemClick(null, position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Writes a black w by h JPEG, creating the parent folders first. Later checks compare sizes or
     * bytes of files built this way.
     */
    static void writeJpeg(File f, int w, int h) throws Exception {
        f.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "jpg", f);
    }

    /** The camera app: answers the chooser the grid started with a photo written to its EXTRA_OUTPUT. */
    private void answerCamera() throws Exception {
        // Request code 101 is the chooser. The capture intent travels inside it as EXTRA_INTENT,
        // and EXTRA_OUTPUT holds the file path the app picked for the photo.
        ShadowActivity.IntentForResult chooser = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(101, chooser.requestCode);
        Intent capture = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // The 640x480 photo is written to that path before the result arrives, as a camera app
        // does; the result itself carries no data Intent.
        writeJpeg(new File(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), 640, 480);
        // Pause, receiveResult and resume follow the order in which an activity gets a result when
        // it comes back to the front.
        controller.pause();
        shadowOf(main).receiveResult(chooser.intent, Activity.RESULT_OK, null);
        controller.resume();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Hands a result to the activity the app started, as the system does when the app comes back to the front. */
    private void answer(ShadowActivity.IntentForResult request, Intent data) {
        // Same order as answerCamera; data may be null, as some apps return RESULT_OK with no
        // Intent.
        controller.pause();
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, data);
        controller.resume();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Puts a crop app on the device, where the crop chooser looks for one. */
    private ComponentName installCropApp() throws Exception {
        // A crop activity under a package that is not the app's own, so the request must name it
        // explicitly.
        ComponentName crop = new ComponentName("org.example.crop", "org.example.crop.CropActivity");
        // The filter takes the crop action with any image type, so package queries for that action
        // on an image resolve to this activity.
        IntentFilter filter = new IntentFilter("com.android.camera.action.CROP");
        filter.addDataType("image/*");
        shadowOf(main.getPackageManager()).addActivityIfNotPresent(crop);
        shadowOf(main.getPackageManager()).addIntentFilterForActivity(crop, filter);
        return crop;
    }

    /**
     * Runs the step with the network down (the app's host does not answer), waits for the app's "no server" message
     * and closes it; the network is back afterwards.
     */
    private void offline(Runnable step) throws Exception {
        // The old base is saved first, because the finally block below puts it back even when the
        // step or the wait throws, so later steps and tests reach the server again.
        String base = CloudApi.baseUrl;
        CloudApi.baseUrl = "http://127.0.0.1:1/";
        try {
            step.run();
            TestEnv.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.msg) != null
                    && main.getString(R.string.msg_no_server).equals(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.msg)).getText().toString()));
        } finally {
            CloudApi.baseUrl = base;
        }
        // The message is closed only after the base is restored, so whatever the dismissal
        // triggers talks to the server again.
        ShadowDialog.getLatestDialog().dismiss();
    }

    /** Takes a photo from the grid's camera cell with no crop app installed: the preview opens on the photo. */
    private UploadPreviewFragment photoToPreview() throws Exception {
        // Position 0 of the grid is the camera cell; without a crop app the result leads straight
        // to the preview.
        DeviceListFragment2 g = uploadTab();
        grid(g).performItemClick(null, 0, 0);
        answerCamera();
        return (UploadPreviewFragment) top(main);
    }

    private String seedMedia(String desc, String option, String playlist) throws Exception {
        // Every seed uses the same 8x8 file in the cache; only the description and playlist fields
        // differ.
        writeJpeg(new File(AppPaths.cacheDir, "seed.jpg"), 8, 8);
        // An empty option sends flag "0" and no playlist. Option "a" puts the playlist in the
        // first of the two playlist slots and "n" in the second; other options leave both empty.
        // The last argument, "10", is the value that shows up as the step duration in u3.
        assertTrue(CloudApi.uploadMedia(main, "s", "seed.jpg", desc, option.isEmpty() ? "0" : "1", option,
                "a".equals(option) ? playlist : "", "n".equals(option) ? playlist : "", "", "10").isSuccess());
        // The new media is found again by its description, so descriptions must be unique, which
        // the tag prefix provides.
        return find(server.media(), desc).get("id").toString();
    }

    /**
     * Returns the first map whose name or desc equals the given value, or null; the same lookup
     * serves media and playlists.
     */
    private static <V> Map<String, V> find(List<Map<String, V>> l, Object name) {
        for (Map<String, V> m : l) if (name.equals(m.get("name")) || name.equals(m.get("desc"))) return m;
        return null;
    }

    private List<String> stepMedia(String playlistName) {
        return steps(playlistName, "mediaId");
    }

    @SuppressWarnings("unchecked")
    private List<String> steps(String playlistName, String field) {
        List<String> r = new ArrayList<>();
        for (Map<String, String> s : (List<Map<String, String>>) find(server.playlists(), playlistName).get("_steps"))
            r.add(s.get(field));
        return r;
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> dat(String desc) {
        return (Map<String, Object>) find(server.media(), desc).get("_dat");
    }

    // ---- jobs ----

    @Test
    public void u1_mediaGridPagesSearchesDeletesAndTakesPhotoThroughCrop() throws Exception {
        // Three seeds with no playlist; apple is the only one whose name does not contain tag + "
        // p".
        String a = seedMedia(tag + " apple", "", ""), b = seedMedia(tag + " pear", "", ""), c = seedMedia(tag + " plum", "", "");
        DeviceListFragment2 g = uploadTab();
        assertTrue(names(grid(g)).containsAll(java.util.Arrays.asList(tag + " apple", tag + " pear", tag + " plum")));

        // The search text is tag + " p", which matches pear and plum.
        type(g.getView(), R.id.search_et, tag + " p");
        // Five cells are the three fixed cells plus pear and plum.
        TestEnv.waitFor(() -> names(grid(g)).size() == 5);
        assertFalse(names(grid(g)).contains(tag + " apple"));

        // edit mode: mark pear and plum, confirm -> mediadelapi
        click(g.getView(), R.id.multi_del);
        // After the search, pear and plum sit at positions 3 and 4, so these two taps mark exactly
        // them.
        grid(g).performItemClick(null, 3, 3);
        grid(g).performItemClick(null, 4, 4);
        click(g.getView(), R.id.confirm);
        // The ok button of the confirmation dialog sends the delete.
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
        // After the delete the search still filters, so only the three fixed cells are left: 5
        // minus 2 gives 3.
        TestEnv.waitFor(() -> find(server.media(), tag + " pear") == null && names(grid(g)).size() == 3);
        assertNull(find(server.media(), tag + " plum"));
        assertNotNull(find(server.media(), tag + " apple"));

        // camera cell -> camera app -> crop app -> the preview of the cropped photo
        ComponentName crop = installCropApp();
        // With a crop app installed, the camera result leads to a crop request instead of the
        // preview.
        grid(g).performItemClick(null, 0, 0);
        answerCamera();
        ShadowActivity.IntentForResult cropRequest = shadowOf(main).getNextStartedActivityForResult();
        // Request code 102 is the crop, addressed by component to the app that installCropApp
        // registered.
        assertEquals(102, cropRequest.requestCode);
        assertEquals(crop, cropRequest.intent.getComponent());
        Uri out = cropRequest.intent.getParcelableExtra("output");
        // The crop app writes a 300x200 image to the output Uri it was given and returns that Uri
        // in the result's output extra.
        writeJpeg(new File(out.getPath()), 300, 200);
        controller.pause();
        shadowOf(main).receiveResult(cropRequest.intent, Activity.RESULT_OK, new Intent().putExtra("output", out));
        controller.resume();
        assertTrue(top(main) instanceof UploadPreviewFragment);
        // The cropped photo ends up copied to tmp_upload.jpg in the cache, which the upload later
        // sends.
        assertTrue(new File(AppPaths.cacheDir, "tmp_upload.jpg").length() > 0);
    }

    /** ActivitySelectTags as started by the form: taps the given tags, saves, and hands the result back to ActivityMain. */
    private void selectTags(int... positions) {
        // Request code 120 starts ActivitySelectTags. The test builds that activity from the same
        // Intent, so it sees the extras the form sent.
        ShadowActivity.IntentForResult req = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(120, req.requestCode);
        assertEquals(ActivitySelectTags.class.getName(), req.intent.getComponent().getClassName());
        ActivitySelectTags tags = Robolectric.buildActivity(ActivitySelectTags.class, req.intent).setup().get();
        GridView list = tags.findViewById(R.id.list);
        // Each position is a tag cell; a tap marks that tag.
        for (int p : positions) list.performItemClick(null, p, p);
        tags.findViewById(R.id.save).performClick();
        // Save must finish the tags activity; its result code and Intent are then handed to
        // ActivityMain as the system would.
        assertTrue(tags.isFinishing());
        controller.pause();
        shadowOf(main).receiveResult(req.intent, shadowOf(tags).getResultCode(), shadowOf(tags).getResultIntent());
        controller.resume();
    }

    private static int indexOf(String[] names, String name) {
        // Linear search for an exact match; an absent name throws an AssertionError that names it.
        for (int i = 0; i < names.length; i++) if (names[i].equals(name)) return i;
        throw new AssertionError(name + " not listed");
    }

    /** Position of a line in the latest list dialog, by its text. */
    private static int lineOf(String text) {
        ListView l = ShadowDialog.getLatestDialog().findViewById(R.id.list);
        // Items are compared by their String.valueOf text, so the list items may be of any type
        // whose toString is the shown line.
        for (int i = 0; i < l.getAdapter().getCount(); i++) if (text.equals(String.valueOf(l.getAdapter().getItem(i)))) return i;
        throw new AssertionError(text + " not in the list");
    }

    @Test
    public void u2_newUploadSendsPhotoFormTagsAndPlaylistStep() throws Exception {
        // Seeds first into a new playlist named tag + " list", so the form has a playlist to offer
        // and that playlist starts with one step.
        String old = seedMedia(tag + " first", "n", tag + " list");
        UploadPreviewFragment preview = photoToPreview();
        // No crop app is installed here, so the camera photo goes straight to the preview with the
        // crop-not-found toast.
        assertEquals(main.getString(R.string.upload_crop_notfound), ShadowToast.getTextOfLatestToast());
        fillRow(preview, R.id.content_tel, "0912345678");
        fillRow(preview, R.id.content_url, "http://example.org/" + tag);
        click(preview.getView(), R.id.content_info);
        // Position 1 of the info kind list is Price; the text typed next is stored after it as
        // "Price:120 TWD".
        pickInDialog(1); // Price
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.content)).setText("120 TWD");
        // The ok button sits in the dialog's own window, so the click is made from its decor view.
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.ok);
        click(preview.getView(), R.id.next);
        final UploadFragment form = (UploadFragment) top(main);
        final TextView playlist = form.getView().findViewById(R.id.playlist);
        TestEnv.waitFor(() -> playlist.hasOnClickListeners()); // the layout gives the button a text before the load

        type(form.getView(), R.id.desc, tag + " second");
        type(form.getView(), R.id.duration, "15");
        // The playlist dialog lists playlists by name; lineOf finds the line rather than trusting
        // a position.
        click(form.getView(), R.id.playlist);
        pickInDialog(lineOf(tag + " list"));
        assertEquals(tag + " list", playlist.getText().toString());
        click(form.getView(), R.id.tags);
        // Tags at positions 0 and 2 are sent as "food,travel".
        selectTags(0, 2);
        click(form.getView(), R.id.upload);
        TestEnv.waitFor(() -> find(server.media(), tag + " second") != null);

        String id = find(server.media(), tag + " second").get("id").toString();
        // The server holds exactly the bytes of tmp_upload.jpg, the photo the preview showed.
        assertArrayEquals(Files.readAllBytes(new File(AppPaths.cacheDir, "tmp_upload.jpg").toPath()), server.mediaFile(id));
        Map<String, Object> dat = dat(tag + " second");
        assertEquals("0912345678", dat.get("tel"));
        assertEquals("Price:120 TWD", dat.get("info"));
        // The url field is a map keyed by position; the one url row is key "0".
        assertEquals("http://example.org/" + tag, ((Map<?, ?>) dat.get("url")).get("0"));
        assertEquals("food,travel", dat.get("tags"));
        // "01" is sh with share left on; u2_newPlaylistModeAndShareOffOnAnAccountWithNoPlaylists
        // turns it off and gets "02".
        assertEquals("01", dat.get("sh"));
        // The new media is added as a step after the existing one: old id first, then the new id.
        assertEquals(java.util.Arrays.asList(old, id), stepMedia(tag + " list"));
        TestEnv.waitFor(() -> main.getString(R.string.upload_success).equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Opens the details of a media item from the grid, with its mediadtlapi answer shown. */
    private MediaDetailsFragment openMedia(String desc) throws Exception {
        // Media cells start at position 3, so an index of 2 or less means the name matched a fixed
        // cell or was not found.
        DeviceListFragment2 g = uploadTab();
        int i = names(grid(g)).indexOf(desc);
        assertTrue(desc + " in " + names(grid(g)), i > 2);
        grid(g).performItemClick(null, i, i);
        final MediaDetailsFragment details = (MediaDetailsFragment) top(main);
        // Waits until the details are loaded: the progress bar is gone and the last request the
        // server saw was mediadtlapi.
        TestEnv.waitFor(() -> details.getView().findViewById(R.id.progressbar).getVisibility() == View.GONE
                && server.requests().get(server.requests().size() - 1).get("_path").endsWith("mediadtlapi"));
        shadowOf(Looper.getMainLooper()).idle();
        return details;
    }

    @Test
    public void u3_editMediaSavesMetadataAndAddsPlaylistStep() throws Exception {
        // Seeds other into a new playlist named tag + " dest" with duration 10, so that playlist
        // has one step before the edit.
        String other = seedMedia(tag + " other", "n", tag + " dest");
        String id = seedMedia(tag + " third", "", "");
        MediaDetailsFragment details = openMedia(tag + " third");
        assertEquals(tag + " third", ((TextView) details.getView().findViewById(R.id.title)).getText().toString());
        fillRow(details, R.id.content_tel, "0287654321");
        fillRow(details, R.id.content_url, "http://example.org/" + tag);
        click(details.getView(), R.id.next);

        final MediaDetailsFragment2 edit = (MediaDetailsFragment2) top(main);
        assertEquals(tag + " third", ((EditText) edit.getView().findViewById(R.id.desc)).getText().toString());
        final TextView playlist = edit.getView().findViewById(R.id.playlist);
        TestEnv.waitFor(() -> playlist.hasOnClickListeners());
        type(edit.getView(), R.id.desc, tag + " renamed");
        type(edit.getView(), R.id.duration, "20");
        GridView tags = edit.getView().findViewById(R.id.list);
        // Tag position 1 is saved as "shop".
        tags.performItemClick(null, 1, 1);
        click(edit.getView(), R.id.playlist);
        pickInDialog(lineOf(tag + " dest"));
        click(edit.getView(), R.id.upload);
        // Two steps in dest mean the edit has added the edited media.
        TestEnv.waitFor(() -> stepMedia(tag + " dest").size() == 2);

        assertEquals(java.util.Arrays.asList(other, id), stepMedia(tag + " dest"));
        // The seeded step keeps its 10, and the added one takes the 20 typed in the duration
        // field.
        assertEquals(java.util.Arrays.asList("10", "20"), steps(tag + " dest", "duration"));
        assertEquals(tag + " renamed", find(server.media(), tag + " renamed").get("desc"));
        assertEquals("0287654321", dat(tag + " renamed").get("tel"));
        assertEquals("http://example.org/" + tag, ((Map<?, ?>) dat(tag + " renamed").get("url")).get("0"));
        assertEquals("shop", dat(tag + " renamed").get("tags"));
    }

    /** The GoogleMap stand-in of the map screen, once the screen has it ready. */
    private static GoogleMap googleMap(Fragment f) throws Exception {
        // A one-cell array holds the map, because the lambda can only assign into an effectively
        // final variable.
        final GoogleMap[] map = new GoogleMap[1];
        ((MapView) f.getView().findViewById(R.id.mView)).getMapAsync(m -> map[0] = m);
        TestEnv.waitFor(() -> map[0] != null);
        return map[0];
    }

    private String loc() {
        // The picked places as stored by the map screens, as lat:lng pairs joined by | (see the
        // checks below).
        return StorageUtils.getPreference(main, "loc", "TempInfo");
    }

    @Test
    public void u4_placesPickedOnGoogleMapReachTheUploadAndAreShownAgain() throws Exception {
        seedMedia(tag + " in list", "n", tag + " list"); // the form needs a playlist to offer
        UploadPreviewFragment preview = photoToPreview();
        click(preview.getView(), R.id.content_map);
        // choose_always stores the Google choice, so the next open of the map row skips the
        // question.
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.choose_always);
        LocationMapFragment map = (LocationMapFragment) top(main);
        final GoogleMap g = googleMap(map);
        // Each tap on the map adds a marker whose title is the looked-up address; the wait covers
        // that lookup.
        g.click(new LatLng(25.033964, 121.564468));
        TestEnv.waitFor(() -> g.getMarkers().size() == 1);
        assertEquals("No. 7, Section 5, Xinyi Road, Xinyi District, Taipei City, Taiwan", g.getMarkers().get(0).getTitle());
        g.click(new LatLng(35.681236, 139.767125));
        TestEnv.waitFor(() -> g.getMarkers().size() == 2);
        // Save writes the places to loc and pops back to the preview.
        click(map.getView(), R.id.save);

        // The places are kept in tap order, each as latitude:longitude with the numbers as given.
        assertEquals("25.033964:121.564468|35.681236:139.767125", loc());
        assertTrue(top(main) == preview);
        // shown again, with no question (Google was chosen for always): the saved places come back as markers
        click(preview.getView(), R.id.content_map);
        // The earlier choose_always left "g" in showing_map.
        assertEquals("g", StorageUtils.getPreference(main, "showing_map", "GenInfo"));
        final GoogleMap again = googleMap(top(main));
        TestEnv.waitFor(() -> again.getMarkers().size() == 2);
        List<String> titles = new ArrayList<>();
        for (com.google.android.gms.maps.model.Marker m : again.getMarkers()) titles.add(m.getTitle());
        assertTrue(titles.toString(), titles.contains("1 Chome Marunouchi, Chiyoda City, Tokyo, Japan"));
        controller.pause().resume(); // e.g. the screen goes off and on again: the places are not put on the map twice
        // Lets whatever the resume posted finish before the markers are counted again.
        TestEnv.settle();
        assertEquals(2, again.getMarkers().size());
        // Back from the map pops to the same preview instance, not a new one.
        main.onBackPressed();
        assertTrue(top(main) == preview);

        click(preview.getView(), R.id.next);
        UploadFragment form = (UploadFragment) top(main);
        type(form.getView(), R.id.desc, tag + " placed");
        click(form.getView(), R.id.upload);
        TestEnv.waitFor(() -> find(server.media(), tag + " placed") != null);
        // The places saved on the map reach the upload as the gps field unchanged.
        assertEquals("25.033964:121.564468|35.681236:139.767125", dat(tag + " placed").get("gps"));
    }

    @Test
    public void u4_placesPickedOnBaiduPageReachTheMediaEdit() throws Exception {
        // A playlist must exist for the edit form; shop is the media to be edited.
        seedMedia(tag + " in list", "n", tag + " list");
        seedMedia(tag + " shop", "", "");
        MediaDetailsFragment details = openMedia(tag + " shop");
        click(details.getView(), R.id.content_map);
        Dialog chooser = ShadowDialog.getLatestDialog();
        ((ListView) chooser.findViewById(R.id.list)).performItemClick(null, 1, 1);
        click(chooser.getWindow().getDecorView(), R.id.choose_once);
        final BaiduMapFragment map = (BaiduMapFragment) top(main);
        ShadowWebView page = shadowOf((android.webkit.WebView) map.getView().findViewById(R.id.map));
        // The Baidu picker is a local HTML asset in a WebView rather than a native map.
        assertEquals("file:///android_asset/map.html", page.getLastLoadedUrl());
        android.webkit.WebSettings settings = ((android.webkit.WebView) map.getView().findViewById(R.id.map)).getSettings();
        // Neither universal nor file-URL access from file pages may be on for the asset page.
        assertFalse(settings.getAllowUniversalAccessFromFileURLs() || settings.getAllowFileAccessFromFileURLs());

        // a tap on the page: its script hands the Baidu coordinates to JSInterface
        Object js = page.getJavascriptInterface("JSInterface");
        // saveCoordinates is called by reflection the way the page script calls it, with longitude
        // first and latitude second, both as strings.
        java.lang.reflect.Method save = js.getClass().getMethod("saveCoordinates", String.class, String.class);
        save.setAccessible(true);
        save.invoke(js, "121.575", "25.040");
        // a place found by the search box
        type(map.getView(), R.id.search_et, "Tokyo");
        final ListView results = map.getView().findViewById(R.id.listview);
        // The search for Tokyo must give exactly one result line.
        TestEnv.waitFor(() -> results.getAdapter() != null && results.getAdapter().getCount() == 1);
        results.performItemClick(null, 0, 0);
        // Picking the result recenters the page by loading a javascript: URL with the point's
        // longitude first.
        assertTrue(page.getLastLoadedUrl(), page.getLastLoadedUrl().startsWith("javascript:centerAndZoom(139.767125,35.681236"));
        click(map.getView(), R.id.save);
        TestEnv.waitFor(() -> top(main) == details);

        // Two places: the tapped one and the searched one, in that order.
        String saved = loc();
        String[] points = saved.split("\\|");
        assertEquals(saved, 2, points.length);
        // The tap sent latitude 25.040; about 25.034 is stored, the Baidu offset of roughly 0.006
        // taken off. Likewise the searched 139.767125 is stored near 139.7608.
        assertEquals(25.034, Double.parseDouble(points[0].split(":")[0]), 0.002); // Baidu offsets taken off
        assertEquals(139.7608, Double.parseDouble(points[1].split(":")[1]), 0.002);
        click(details.getView(), R.id.next);
        MediaDetailsFragment2 edit = (MediaDetailsFragment2) top(main);
        final TextView playlist = edit.getView().findViewById(R.id.playlist);
        TestEnv.waitFor(() -> playlist.hasOnClickListeners());
        ((GridView) edit.getView().findViewById(R.id.list)).performItemClick(null, 0, 0);
        click(edit.getView(), R.id.upload);
        // The edit sends loc unchanged as the media's gps field.
        TestEnv.waitFor(() -> saved.equals(dat(tag + " shop").get("gps")));
    }

    // ---- rules the jobs rest on ----

    @Test
    public void u1_scrollingToTheEndLoadsTheNextPage() throws Exception {
        // Only media of this account's project count toward the grid.
        String prj = server.account(TestEnv.EMAIL).get("projectId");
        // Seeds until the project holds at least 31 media; i only numbers the names, so a project
        // that already has 31 gets no new seeds.
        for (int i = 0; server.media().stream().filter(m -> prj.equals(m.get("prjId"))).count() < 31; i++) seedMedia(tag + " p" + i, "", "");
        final int total = (int) server.media().stream().filter(m -> prj.equals(m.get("prjId"))).count();
        final DeviceListFragment2 g = uploadTab();
        // the user scrolls the grid to its last cell (the grid does it too when all its cells fit on the screen)
        AbsListView.OnScrollListener scroll = org.robolectric.util.ReflectionHelpers.getField(grid(g), "mOnScrollListener");
        // First visible cell 27 plus 6 visible cells reaches the total of 33, which counts as the
        // end of the grid.
        scroll.onScroll(grid(g), 27, 6, 33);
        // The wait ends when the grid holds the three fixed cells plus every media item of the
        // project.
        TestEnv.waitFor(() -> grid(g).getAdapter().getCount() == 3 + total);
        List<String> pages = new ArrayList<>();
        for (Map<String, String> r : server.requests()) if (r.get("_path").endsWith("getmedialistapi")) pages.add(r.get("pageNo"));
        // The last two list requests asked for pages 1 and 2.
        assertEquals(java.util.Arrays.asList("1", "2"), pages.subList(pages.size() - 2, pages.size()));
        assertEquals(main.getString(R.string.media_no_more_media), ShadowToast.getTextOfLatestToast());

        // a page that does not come (the network is down) is asked for again on the next scroll to the end
        seedMedia(tag + " single", "", "");
        // The search is typed with the network down, so its load fails and the no-server message
        // is closed.
        offline(() -> type(g.getView(), R.id.search_et, tag + " single"));
        // With no cells at all, 0 plus 0 equals the total of 0, which again counts as the end and
        // asks for the failed page once more.
        scroll.onScroll(grid(g), 0, 0, 0);
        TestEnv.waitFor(() -> names(grid(g)).contains(tag + " single"));
        // Four cells are the three fixed ones plus the single match.
        assertEquals(4, grid(g).getAdapter().getCount());
    }

    /**
     * A gallery's provider (org.example.pics): it gives an image's orientation and has no file path column. Under
     * MediaStore's authority (media) it gives the file path of image 7.
     */
    public static class Pictures extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            boolean store = "media".equals(uri.getAuthority());
            MatrixCursor c = new MatrixCursor(new String[]{store ? MediaStore.Images.Media.DATA : MediaStore.Images.Media.ORIENTATION});
            // args is read only for the media authority, so queries on the gallery authority may
            // pass no selection arguments.
            if (!store || "7".equals(args[0])) c.addRow(new Object[]{store ? AppPaths.cacheDir + "picked.jpg" : 0});
            return c;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return "image/jpeg"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void u1_galleryPickWithNoFilePathGoesThroughTheCropToThePreview() throws Exception {
        // Registers Pictures as the provider for the gallery authority named in the result Uri
        // below.
        Robolectric.setupContentProvider(Pictures.class, "org.example.pics");
        installCropApp();
        DeviceListFragment2 g = uploadTab();
        // Position 1 is the gallery cell; request code 103 is the gallery pick when the brand is
        // not google.
        grid(g).performItemClick(null, 1, 1);
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(103, pick.requestCode);
        answer(pick, new Intent().setData(Uri.parse("content://org.example.pics/images/7")));
        // the crop app writes the file it was given and hands back no Intent
        ShadowActivity.IntentForResult crop = shadowOf(main).getNextStartedActivityForResult();
        // The crop output goes to the path the app chose, and the crop answers with a null Intent,
        // so the app must read the file it named.
        assertEquals(102, crop.requestCode);
        writeJpeg(new File(((Uri) crop.intent.getParcelableExtra("output")).getPath()), 300, 200);
        answer(crop, null);
        assertTrue(top(main) instanceof UploadPreviewFragment);
        // The 300-pixel width shows that tmp_upload.jpg is the cropped image, not the original.
        assertEquals(300, ImageIO.read(new File(AppPaths.cacheDir, "tmp_upload.jpg")).getWidth());
    }

    @Test
    public void u1_documentPickFromDownloadsTakesNoOtherPicture() throws Exception {
        // With the brand set to google, the gallery cell uses request code 104, the document
        // picker.
        ShadowBuild.setBrand("google"); // the document picker
        // Pictures now answers under MediaStore's authority and gives picked.jpg as the path of
        // _id 7.
        Robolectric.setupContentProvider(Pictures.class, "media");
        writeJpeg(new File(AppPaths.cacheDir, "picked.jpg"), 320, 240);
        DeviceListFragment2 g = uploadTab();
        grid(g).performItemClick(null, 1, 1);
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(104, pick.requestCode);
        // The Uri is a downloads document whose id is 7, the same number as the MediaStore row.
        answer(pick, new Intent().setData(Uri.parse("content://com.android.providers.downloads.documents/document/7")));
        assertTrue(top(main) instanceof UploadPreviewFragment); // no crop app: the preview opens without a crash
        // a downloads id is no MediaStore _id: the picture stored under _id 7 is not taken for it
        assertFalse(new File(AppPaths.cacheDir, "tmp_upload.jpg").exists());
    }

    @Test
    public void u2_newPlaylistModeWithThePlaylistsNotLoaded() throws Exception {
        UploadPreviewFragment preview = photoToPreview();
        // The next click runs offline, so the form opens with its playlists not loaded.
        offline(() -> click(preview.getView(), R.id.next));
        UploadFragment form = (UploadFragment) top(main);
        type(form.getView(), R.id.desc, tag + " unlisted");
        click(form.getView(), R.id.mode);
        // Position 1 of the mode list is the new-playlist mode, which asks for a playlist name.
        pickInDialog(1);
        type(form.getView(), R.id.name, tag + " new list");
        click(form.getView(), R.id.upload);
        TestEnv.waitFor(() -> find(server.playlists(), tag + " new list") != null);
        // The new playlist holds exactly the uploaded media as its one step.
        assertEquals(java.util.Collections.singletonList(find(server.media(), tag + " unlisted").get("id").toString()), stepMedia(tag + " new list"));
    }

    @Test
    public void u2_newPlaylistModeAndShareOffOnAnAccountWithNoPlaylists() throws Exception {
        // A new account with no media and no playlists yet.
        newAccount();
        UploadPreviewFragment preview = photoToPreview();
        click(preview.getView(), R.id.next);
        final UploadFragment form = (UploadFragment) top(main);
        // Waits until the playlist button is live, so the empty playlist load has finished before
        // the mode change.
        TestEnv.waitFor(() -> form.getView().findViewById(R.id.playlist).hasOnClickListeners());
        type(form.getView(), R.id.desc, tag + " alone");
        click(form.getView(), R.id.mode);
        pickInDialog(1);
        // The new-playlist mode shows the name field and hides the playlist row.
        assertEquals(View.VISIBLE, form.getView().findViewById(R.id.name).getVisibility());
        assertEquals(View.GONE, form.getView().findViewById(R.id.playlist_rl).getVisibility());
        type(form.getView(), R.id.name, tag + " fresh");
        // One tap on share_mode turns sharing off, which the media stores as sh "02".
        click(form.getView(), R.id.share_mode);
        click(form.getView(), R.id.upload);
        TestEnv.waitFor(() -> find(server.playlists(), tag + " fresh") != null);

        String id = find(server.media(), tag + " alone").get("id").toString();
        assertEquals(java.util.Collections.singletonList(id), stepMedia(tag + " fresh"));
        assertEquals("02", dat(tag + " alone").get("sh"));
        // Exactly one playlist has prjId equal to Application.appScheme after this upload.
        assertEquals(1, server.playlists().stream().filter(p -> Application.appScheme.equals(p.get("prjId"))).count());
    }

    @Test
    public void u3_editWithoutTagsIsRefusedAndBackReturnsToGrid() throws Exception {
        seedMedia(tag + " in list", "n", tag + " list");
        seedMedia(tag + " bare", "", "");
        MediaDetailsFragment details = openMedia(tag + " bare");
        click(details.getView(), R.id.next);
        MediaDetailsFragment2 edit = (MediaDetailsFragment2) top(main);
        // The request count before the attempts, so the loop below looks only at requests made by
        // them.
        int before = server.requests().size();
        // No tag chosen yet: the upload is refused with the no-tags toast.
        click(edit.getView(), R.id.upload);
        assertEquals(main.getString(R.string.msg_no_tags), ShadowToast.getTextOfLatestToast());
        // A description of only a space counts as none once a tag is picked, giving the
        // no-description toast.
        type(edit.getView(), R.id.desc, " ");
        ((GridView) edit.getView().findViewById(R.id.list)).performItemClick(null, 0, 0);
        click(edit.getView(), R.id.upload);
        assertEquals(main.getString(R.string.upload_no_desc), ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idle();
        // Neither refused attempt may have sent mediamaintapi or playlistmaintapi.
        for (Map<String, String> r : server.requests().subList(before, server.requests().size()))
            assertFalse(r.get("_path"), r.get("_path").endsWith("mediamaintapi") || r.get("_path").endsWith("playlistmaintapi"));
        // The edit's back button returns straight to the grid, past the details screen.
        click(edit.getView(), R.id.back_btn);
        assertTrue(top(main) instanceof DeviceListFragment2);
    }

    /** Waits for the server's refusal to be shown, and closes it. */
    private void refused() throws Exception {
        // Waits for the latest dialog to show the unknown-error message, then closes it so the
        // next upload can run.
        TestEnv.waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.msg) != null && main.getString(R.string.msg_unknown_error)
                .equals(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.msg)).getText().toString()));
        ShadowDialog.getLatestDialog().dismiss();
    }

    @Test
    public void u3_newPlaylistModeOnAnAccountWithNoPlaylistsIsSentAgainAfterARefusal() throws Exception {
        // A new account, so the edit screen has no playlist to add the media to.
        newAccount();
        String id = seedMedia(tag + " lone", "", "");
        MediaDetailsFragment details = openMedia(tag + " lone");
        click(details.getView(), R.id.next);
        final MediaDetailsFragment2 edit = (MediaDetailsFragment2) top(main);
        TestEnv.waitFor(() -> edit.getView().findViewById(R.id.playlist).hasOnClickListeners());
        ((GridView) edit.getView().findViewById(R.id.list)).performItemClick(null, 0, 0);
        // Adding to an existing playlist fails because there is none, and the refusal is shown.
        click(edit.getView(), R.id.upload); // no playlist to add to: the server refuses it
        refused();
        // Switching to the new-playlist mode; the first try has no name and is refused as well.
        click(edit.getView(), R.id.mode);
        pickInDialog(1);
        click(edit.getView(), R.id.upload); // no name for the new playlist: refused too
        refused();
        // With a name, the third try creates the playlist with this media as its only step.
        type(edit.getView(), R.id.name, tag + " first list");
        click(edit.getView(), R.id.upload);
        TestEnv.waitFor(() -> find(server.playlists(), tag + " first list") != null);
        assertEquals(java.util.Collections.singletonList(id), stepMedia(tag + " first list"));
    }

    @Test
    public void u3_newPlaylistModeWithThePlaylistsNotLoaded() throws Exception {
        String id = seedMedia(tag + " early", "", "");
        MediaDetailsFragment details = openMedia(tag + " early");
        // The next click runs offline, so the edit screen opens with its playlists not loaded.
        offline(() -> click(details.getView(), R.id.next));
        MediaDetailsFragment2 edit = (MediaDetailsFragment2) top(main);
        ((GridView) edit.getView().findViewById(R.id.list)).performItemClick(null, 0, 0);
        // New-playlist mode must still work without the playlist list.
        click(edit.getView(), R.id.mode);
        pickInDialog(1);
        type(edit.getView(), R.id.name, tag + " early list");
        click(edit.getView(), R.id.upload);
        TestEnv.waitFor(() -> find(server.playlists(), tag + " early list") != null);
        assertEquals(java.util.Collections.singletonList(id), stepMedia(tag + " early list"));
    }

    @Test
    public void u4_baiduPageRefusesANinthPlace() throws Exception {
        UploadPreviewFragment preview = photoToPreview();
        // Set after the preview is open, so the map row opens the Baidu picker without the
        // chooser.
        StorageUtils.putPreference(main, "showing_map", "b", "GenInfo");
        click(preview.getView(), R.id.content_map);
        BaiduMapFragment map = (BaiduMapFragment) top(main);
        // The page script's interface object, reached through the shadow WebView by its registered
        // name.
        final Object js = shadowOf((android.webkit.WebView) map.getView().findViewById(R.id.map)).getJavascriptInterface("JSInterface");
        // the page calls JSInterface on a thread of its own: eight taps place eight markers, the ninth asks first
        final Object[] full = new Object[1];
        // The calls run on a separate thread, as the page's do, so the interface must hand its UI
        // work to the main thread.
        Thread page = new Thread(() -> {
            try {
                java.lang.reflect.Method save = js.getClass().getMethod("saveCoordinates", String.class, String.class);
                java.lang.reflect.Method max = js.getClass().getMethod("isMarkerMaximum");
                save.setAccessible(true);
                max.setAccessible(true);
                // Eight taps at longitudes 121.50 to 121.57, all at latitude 25.04.
                for (int i = 0; i < 8; i++) save.invoke(js, "121.5" + i, "25.04");
                // After eight places isMarkerMaximum must report true; a Throwable is stored in
                // its place so the assertion shows it.
                full[0] = max.invoke(js);
            } catch (Throwable t) {
                full[0] = t;
            }
        });
        page.start();
        // join before the check, so the thread's writes to full are seen here.
        page.join();
        assertEquals(Boolean.TRUE, full[0]);
        // The dialog was posted from the page thread, so the main looper must run before it can be
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(main.getString(R.string.msg_max_loc), ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.msg)).getText().toString());
    }

    @Test
    public void u4_markerLimitAndInfoWindowRemovesMarker() throws Exception {
        UploadPreviewFragment preview = photoToPreview();
        StorageUtils.putPreference(main, "showing_map", "g", "GenInfo");
        click(preview.getView(), R.id.content_map);
        LocationMapFragment map = (LocationMapFragment) top(main);
        // Eight taps at (10+i, 20+i) for i from 0 to 7 fill the map to its limit.
        final GoogleMap g = googleMap(map);
        for (int i = 0; i < 8; i++) {
            final int n = i + 1;
            g.click(new LatLng(10 + i, 20 + i));
            TestEnv.waitFor(() -> g.getMarkers().size() == n);
        }
        // A ninth tap adds no marker and shows the max-places message.
        g.click(new LatLng(30, 40));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(8, g.getMarkers().size());
        assertEquals(main.getString(R.string.msg_max_loc),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.msg)).getText().toString());
        // Each info-window click removes the marker it belongs to; after the first removal the
        // list shifts, so the second click removes the second tapped place.
        g.clickInfoWindow(g.getMarkers().get(0));
        g.clickInfoWindow(g.getMarkers().get(0));
        click(map.getView(), R.id.save);
        // With (10,20) and (11,21) gone, the six places from (12,22) to (17,27) are saved in tap
        // order, each number written as a double.
        assertEquals("12.0:22.0|13.0:23.0|14.0:24.0|15.0:25.0|16.0:26.0|17.0:27.0", loc());
        assertTrue(top(main) == preview);
    }

    /**
     * An assertNull whose failure message is the unexpected value's text.
     */
    private static void assertNull(Object o) {
        assertTrue(String.valueOf(o), o == null);
    }
}
