/*
 * Tests that ActivityLifecycleDispatcher passes the application's activity lifecycle callbacks to
 * every registered listener in order, and that unregister detaches all of them. It also tests that
 * LevelLogger filters messages by a minimum level. Robolectric's buildActivity().setup() drives a
 * real activity through create, start and resume, so the callbacks reach the dispatcher through
 * the application.
 */
package app.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ActivityLifecycleDispatcherTest {

    /**
     * Records only the three callbacks that setup() triggers; every other callback keeps the base
     * class's behaviour.
     */
    static class Recorder extends ActivityLifecycleDispatcher.ActivityListener {
        final List<String> calls = new ArrayList<>();

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            calls.add("created");
        }

        @Override
        public void onActivityStarted(Activity activity) {
            calls.add("started");
        }

        @Override
        public void onActivityResumed(Activity activity) {
            calls.add("resumed");
        }
    }

    @Test
    public void k4_dispatcherFansActivityCallbacksOutToListeners() {
        ActivityLifecycleDispatcher dispatcher = new ActivityLifecycleDispatcher(RuntimeEnvironment.getApplication());
        Recorder first = new Recorder();
        Recorder second = new Recorder();
        // register returns true for each of the two distinct listeners.
        assertTrue(dispatcher.register(first));
        assertTrue(dispatcher.register(second));

        Robolectric.buildActivity(Activity.class).setup();
        // The order must follow the lifecycle: created, then started, then resumed.
        assertEquals(Arrays.asList("created", "started", "resumed"), first.calls);
        // The second listener sees the same sequence, so the callbacks reach every listener and
        // not just the first.
        assertEquals(first.calls, second.calls);
    }

    @Test
    public void unregisterStopsEveryListener() {
        ActivityLifecycleDispatcher dispatcher = new ActivityLifecycleDispatcher(RuntimeEnvironment.getApplication());
        Recorder recorder = new Recorder();
        dispatcher.register(recorder);
        // unregister takes no argument and removes every listener at once.
        dispatcher.unregister();

        Robolectric.buildActivity(Activity.class).setup();
        // Nothing is recorded after unregister, even though the activity goes through its full
        // setup.
        assertEquals(0, recorder.calls.size());
    }

    @Test
    public void levelLoggerPassesLevelsAtOrAboveItsThreshold() {
        // With the default threshold, INFO and ERROR pass and DEBUG is dropped, so the default
        // lies above DEBUG and at or below INFO.
        Logger byDefault = new LevelLogger();
        assertTrue(byDefault.isLoggable("t", Log.INFO));
        assertTrue(byDefault.isLoggable("t", Log.ERROR));
        assertFalse(byDefault.isLoggable("t", Log.DEBUG));
        // An explicit VERBOSE threshold lets even the lowest level through.
        Logger verbose = new LevelLogger(Log.VERBOSE);
        assertTrue(verbose.isLoggable("t", Log.VERBOSE));
    }
}
