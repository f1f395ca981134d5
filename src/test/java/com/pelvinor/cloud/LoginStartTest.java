/*
 * Starts the login activity against the TestEnv server and checks its first screen. The splash
 * shows at once, then the logon panel replaces it. The config and ref_data.txt files exist under
 * the app's files directory, and with no one logged in the Wi-Fi change panel is visible.
 */
package com.pelvinor.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.pelvinor.cloud.base.AppPaths;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginStartTest {

    @Test
    public void l1_startShowsSplashThenLoginPanel() throws Exception {
        TestEnv.server();
        // setup() runs the activity through create, start and resume, so the splash check below
        // sees the screen as it is right after the first layout.
        ActivityLogin activity = Robolectric.buildActivity(ActivityLogin.class).setup().get();
        View panel = activity.findViewById(R.id.logon_rl);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.splash).getVisibility());
        TestEnv.waitFor(() -> panel.getVisibility() == View.VISIBLE);   // after the 2 s splash

        assertEquals(View.VISIBLE, panel.getVisibility());
        // Both files are checked only after the splash has gone, so the start-up work that writes
        // them has had its time to run.
        assertTrue(new File(AppPaths.filesDir, "config").exists());
        assertTrue(new File(AppPaths.filesDir, "ref_data.txt").exists());
        // not logged in: the Wi-Fi panel is the one shown
        assertEquals(View.VISIBLE, activity.findViewById(R.id.change_wifi_ll).getVisibility());
    }
}
