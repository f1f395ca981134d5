package com.pelvinor.cloud.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import cloudstub.CmsStubServer;

import com.sun.net.httpserver.HttpServer;

import com.pelvinor.cloud.R;
import com.pelvinor.cloud.TestEnv;
import com.pelvinor.cloud.base.AppPaths;

import java.io.File;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ServiceConfigCheckerTest {
    /**
     * The zone offset makes the stored time absolute; seconds are the finest unit, so time checks
     * allow 60 s of slack.
     */
    private static final SimpleDateFormat NEXT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");
    private static final String NEW_CONFIG = "{\"version\":\"1.0.2\",\"refreshPeriod\":3600,"
            + "\"referenceData\":{\"version\":\"1.0.2\",\"link\":\"ref_data.txt\"},\"forceUpdate\":[{\"forceUpdate\":0}]}";
    private static final String NEW_REF = "{\"version\":\"1.0.2\",\"metaInfoType\":[{\"code\":\"Sale:\"}],\"evntType\":[]}";

    private final Context app = RuntimeEnvironment.getApplication();
    private CmsStubServer server;
    private String savedConfig, savedRef;
    /**
     * Count of server requests before the service ran; fetched() reads only the requests after it.
     */
    private int seen;

    @Before
    public void setUp() throws Exception {
        server = TestEnv.server();
        savedConfig = server.config();
        savedRef = server.refData();
        // the files the start-up (ActivityLogin) leaves: config, config_update and ref_data.txt from res/raw
        StorageUtils.copyRawResourceToFile(app, R.raw.config_cms_android, AppPaths.filesDir, "config");
        StorageUtils.copyRawResourceToFile(app, R.raw.config_cms_android, AppPaths.filesDir, "config_update");
        StorageUtils.copyRawResourceToFile(app, R.raw.ref_data, AppPaths.filesDir, "ref_data.txt");
        server.setConfig(NEW_CONFIG);
        server.setRefData(NEW_REF);
    }

    @After
    public void tearDown() {
        server.setConfig(savedConfig);
        server.setRefData(savedRef);
    }

    private void setNext(long fromNowMs) {
        StorageUtils.putPreference(app, "nextConfig", NEXT.format(System.currentTimeMillis() + fromNowMs), "LogInfo");
    }

    private long nextFromNow() throws Exception {
        return NEXT.parse(StorageUtils.getPreference(app, "nextConfig", "LogInfo")).getTime() - System.currentTimeMillis();
    }

    private static String file(String name) {
        return StorageUtils.readFileToString(AppPaths.filesDir + name);
    }

    /** Runs the service as the system does for startService, and waits for its thread to stop it. */
    private void runService(Intent intent) throws Exception {
        // Taken before the service starts so that fetched() excludes requests from set-up or
        // earlier tests.
        seen = server.requests().size();
        ServiceConfigChecker service = Robolectric.buildService(ServiceConfigChecker.class, intent).create().startCommand(0, 1).get();
        // Fails after about 1000 polls 20 ms apart if the service never stops itself.
        TestEnv.waitFor(() -> shadowOf(service).isStoppedBySelf());
    }

    private void runService() throws Exception {
        runService(new Intent(app, ServiceConfigChecker.class));
    }

    /** The CDN files fetched since runService began. */
    private List<String> fetched() {
        List<String> r = new ArrayList<>();
        List<Map<String, String>> all = server.requests();
        for (Map<String, String> q : all.subList(seen, all.size()))
            if (q.get("_path").startsWith("/cdn/")) r.add(q.get("_path").substring(5));
        return r;
    }

    @Test
    public void s1_changedConfigIsDownloadedWithRefDataAndNextCheckSet() throws Exception {
        // Starting the logged-in main screen must itself start the service, and that intent is
        // reused to run it.
        TestEnv.loggedInMain();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(ServiceConfigChecker.class.getName(), started.getComponent().getClassName());
        // A due time one minute in the past makes the check due.
        setNext(-60_000);

        runService(started);

        // The order matters: the hash first, then the config it found changed, then the ref data
        // that config names.
        assertEquals(Arrays.asList("config_cms_android_hash.txt", "config_cms_android.txt", "ref_data.txt"), fetched());
        // The downloaded config goes to config_update and not to config, which keeps the 86400 s
        // period used below.
        assertEquals("1.0.2", new org.json.JSONObject(file("config_update")).getString("version"));
        assertEquals("Sale:", new org.json.JSONObject(file("ref_data.txt")).getJSONArray("metaInfoType").getJSONObject(0).getString("code"));
        // next check: now + the refreshPeriod of the config in use (86400 s)
        assertEquals(86400_000, nextFromNow(), 60_000);
    }

    // ---- when it checks ----

    @Test
    public void notDueFetchesNothing() throws Exception {
        // Due an hour from now, so nothing is fetched and the stored time is left as it was.
        setNext(3_600_000);
        runService();
        assertEquals(Arrays.asList(), fetched());
        assertEquals(3_600_000, nextFromNow(), 60_000);
    }

    @Test
    public void firstRunOnlySetsNextCheckFromLocalConfig() throws Exception {
        // No nextConfig is stored, because Robolectric gives each test fresh preferences, so the
        // service only schedules a check from the local config.
        runService();
        assertEquals(Arrays.asList(), fetched());
        assertEquals(86400_000, nextFromNow(), 60_000);
    }

    @Test
    public void offlineStartsNothing() throws Exception {
        setNext(-60_000);
        // No active network: the service must fetch nothing and not stop itself.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // Set here because runService is not used; it would wait for a stop that never comes.
        seen = server.requests().size();
        ServiceConfigChecker service = Robolectric.buildService(ServiceConfigChecker.class).create().startCommand(0, 1).get();
        // A fixed pause stands in for waitFor, since the expected outcome is that nothing happens.
        Thread.sleep(300);
        assertEquals(Arrays.asList(), fetched());
        assertEquals(false, shadowOf(service).isStoppedBySelf());
    }

    // ---- what it fetches ----

    @Test
    public void sameHashDownloadsNothingButSetsNextCheck() throws Exception {
        // the local config is byte for byte what the CDN serves
        assertTrue(CloudApi.downloadConfig("config"));
        setNext(-60_000);
        runService();
        // Only the hash is fetched, and the next check uses the 3600 s of NEW_CONFIG, which is now
        // the local config.
        assertEquals(Arrays.asList("config_cms_android_hash.txt"), fetched());
        assertEquals(3600_000, nextFromNow(), 60_000);
    }

    @Test
    public void refDataNotNewerIsNotDownloaded() throws Exception {
        // The replace matches only the version followed by "link", so only referenceData drops to
        // 1.0.0 while the config stays 1.0.2.
        server.setConfig(NEW_CONFIG.replace("\"version\":\"1.0.2\",\"link\"", "\"version\":\"1.0.0\",\"link\""));
        setNext(-60_000);
        runService();
        assertEquals(Arrays.asList("config_cms_android_hash.txt", "config_cms_android.txt"), fetched());
        // The local ref_data.txt from res/raw stays at 1.0.0, equal to the version named, so it is
        // kept.
        assertEquals("1.0.0", new org.json.JSONObject(file("ref_data.txt")).getString("version"));
    }

    @Test
    public void missingRefDataIsDownloaded() throws Exception {
        server.setConfig(NEW_CONFIG.replace("\"version\":\"1.0.2\",\"link\"", "\"version\":\"1.0.0\",\"link\""));
        // An empty ref_data.txt is fetched even though the named version is not newer.
        StorageUtils.writeStringToFile(AppPaths.filesDir + "ref_data.txt", "");
        setNext(-60_000);
        runService();
        assertEquals("Sale:", new org.json.JSONObject(file("ref_data.txt")).getJSONArray("metaInfoType").getJSONObject(0).getString("code"));
    }

    @Test
    public void cdnDownOrAnsweringErrorsKeepsTheFilesAndCheckDue() throws Exception {
        // Port 0 lets the system choose a free port; every path answers 500 with an HTML body.
        HttpServer failing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        failing.createContext("/", ex -> {
            byte[] page = "<h1>500 Internal Server Error</h1>".getBytes();
            ex.sendResponseHeaders(500, page.length);
            ex.getResponseBody().write(page);
            ex.close();
        });
        failing.start();
        String cdn = AppPaths.cdnUrl;
        try {
            // Two failing CDNs: port 1, where connecting is expected to fail, and the server
            // answering 500.
            for (String down : new String[]{"http://127.0.0.1:1/cdn/", "http://127.0.0.1:" + failing.getAddress().getPort() + "/cdn/"}) {
                // the config fetched last names a newer ref_data on that CDN
                String last = NEW_CONFIG.replace("\"ref_data.txt\"", "\"" + down + "ref_data.txt\"");
                StorageUtils.writeStringToFile(AppPaths.filesDir + "config_update", last);
                String ref = file("ref_data.txt");
                AppPaths.cdnUrl = down;
                setNext(-60_000);
                runService();
                // After a failure the check stays due, and config_update and ref_data.txt are left
                // unchanged.
                assertTrue(nextFromNow() < 0);
                assertEquals(last, file("config_update"));
                assertEquals(ref, file("ref_data.txt"));
            }
        } finally {
            AppPaths.cdnUrl = cdn;
            failing.stop(0);
        }
    }
}
