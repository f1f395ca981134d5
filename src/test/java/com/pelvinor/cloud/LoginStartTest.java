package com.pelvinor.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.pelvinor.cloud.base.AppPaths;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginStartTest {

    /** Runs the main looper until the view is shown, giving the start-up thread (2 s splash) time. */
    static void waitShown(View view) throws InterruptedException {
        for (int i = 0; i < 100 && view.getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void l1_startShowsSplashThenLoginPanel() throws Exception {
        ActivityLogin activity = Robolectric.buildActivity(ActivityLogin.class).setup().get();
        View panel = activity.findViewById(R.id.logon_rl);
        waitShown(panel);

        assertEquals(View.VISIBLE, panel.getVisibility());
        assertTrue(new File(AppPaths.filesDir, "config").exists());
        assertTrue(new File(AppPaths.filesDir, "ref_data.txt").exists());
        // not logged in: the Wi-Fi panel is the one shown
        assertEquals(View.VISIBLE, activity.findViewById(R.id.change_wifi_ll).getVisibility());
    }
}
