package com.pelvinor.cloud;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.TabHost;

import org.robolectric.RuntimeEnvironment;

import cloudstub.CmsStubServer;

import com.pelvinor.cloud.base.AppPaths;
import com.pelvinor.cloud.base.Application;
import com.pelvinor.cloud.utilities.CloudApi;
import com.pelvinor.cloud.utilities.StorageUtils;

import java.io.IOException;
import java.net.InetAddress;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.shadows.ShadowWifiInfo;

/** What the tests share: the stand-in server on this machine, the app's hosts pointed at it, waiting for the app. */
public final class TestEnv {
    public static final String EMAIL = "user@example.com";
    public static final String PASSWORD = "secret1";

    private static CmsStubServer server;

    private TestEnv() {}

    /**
     * TabHost runs its own code (named in robolectric.properties): Robolectric's stock shadow calls
     * onTabChanged(null) for ActivityMain's setCurrentTab(-3), which a device ignores.
     */
    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }

    /** The stand-in server, started once per test JVM and seeded with one account; the app's hosts point at it. */
    public static synchronized CmsStubServer server() throws IOException {
        if (server == null) {
            server = new CmsStubServer(0);
            server.addAccount(EMAIL, PASSWORD, "158");
        }
        String base = server.baseUrl();
        AppPaths.cmsMainUrl = base + "cms/";
        AppPaths.cmsA05Url = base + "cms-a05/";
        AppPaths.cmsCnUrl = base + "cms-cn/";
        AppPaths.cmsUrl = AppPaths.cmsMainUrl;
        AppPaths.cdnUrl = base + "cdn/";
        AppPaths.beaconLogUrl = base + "logs/";
        AppPaths.googleMapsUrl = base + "google/";
        AppPaths.baiduApiUrl = base + "baidu/";
        return server;
    }

    /**
     * Answers the signage box's :8080/ssid on 127.0.N.1 and gives the Wi-Fi the address 127.0.N.2, so that the app
     * finds the box at its gateway; N is random so that test runs side by side do not meet.
     */
    public static void boxOnWifi() throws IOException {
        for (int tries = 0; ; tries++) {
            int n = 2 + (int) (Math.random() * 250);
            try {
                server().listen("127.0." + n + ".1", 8080);
            } catch (IOException e) {
                if (tries < 5) continue;
                throw e;
            }
            Context context = RuntimeEnvironment.getApplication();
            WifiInfo info = ShadowWifiInfo.newInstance();
            shadowOf(info).setInetAddress(InetAddress.getByName("127.0." + n + ".2"));
            shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
            return;
        }
    }

    /**
     * Logs on to the stand-in as the app does (the session cookie lands in CloudApi; the e-mail is kept in GenInfo and
     * ref_data copied to files, as the login screen does) and starts ActivityMain.
     */
    public static ActivityMain loggedInMain() throws IOException {
        return loggedInMain(EMAIL).get();
    }

    /** The same for another account on the stand-in, one with the password PASSWORD; its controller pauses and resumes it. */
    public static ActivityController<ActivityMain> loggedInMain(String email) throws IOException {
        String projectId = server().account(email).get("projectId");
        Context app = RuntimeEnvironment.getApplication();
        StorageUtils.putPreference(app, "email", email, "GenInfo");
        StorageUtils.copyRawResourceToFile(app, R.raw.ref_data, AppPaths.filesDir, "ref_data.txt");
        CloudApi.logOn(app, 1, email, PASSWORD);
        Application.appLabel = email;
        Application.appScheme = projectId;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityMain.class)
                .putExtra("user_id", email).putExtra("project_id", projectId);
        return Robolectric.buildActivity(ActivityMain.class, intent).setup();
    }

    /** The fragment ActivityMain shows now, once the main looper has run. */
    public static android.app.Fragment top(ActivityMain main) {
        shadowOf(Looper.getMainLooper()).idle();
        return main.getFragmentManager().findFragmentById(R.id.realtabcontent);
    }

    /** Runs the main looper, letting background work (AsyncTasks, threads) go on, until done answers true. */
    public static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (Boolean.TRUE.equals(done.call())) return;
            Thread.sleep(20);
        }
        fail("timed out waiting");
    }

    /** Runs the main looper until the AsyncTasks started so far, which run one at a time, have delivered. */
    public static void settle() throws Exception {
        android.os.AsyncTask<Void, Void, Void> last = new android.os.AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... v) {
                return null;
            }
        }.execute();
        waitFor(() -> last.getStatus() == android.os.AsyncTask.Status.FINISHED);
    }
}
