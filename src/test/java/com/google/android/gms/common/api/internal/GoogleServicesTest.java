/*
 * Tests Play services helpers under Robolectric. Storage reads the saved default sign-in account
 * from the "com.google.android.gms.signin" preferences. ConnectionTracker refuses to bind to a
 * package flagged as stopped. PackageManagerWrapper checks a uid against a package's owner, and
 * SignInRequiredReporter reports a result through a ConnectionAttempt. The install helper adds
 * fake packages with a chosen uid and flags to the shadow package manager.
 */
package com.google.android.gms.common.api.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.IBinder;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.internal.Storage;
import com.google.android.gms.common.stats.ConnectionTracker;
import com.google.android.gms.common.wrappers.PackageManagerWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GoogleServicesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Registers a package whose ApplicationInfo carries the given uid and flags, which the binding
     * and uid checks read back.
     */
    private void install(String packageName, int uid, int flags) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.uid = uid;
        info.applicationInfo.flags = flags;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /**
     * A connection that does nothing; the tests only compare its identity in the shadow's bound
     * and unbound lists.
     */
    private static final ServiceConnection CONNECTION = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    @Test
    public void k6_readsTheStoredSignInAccount() {
        // The default entry holds an account id, and the account itself is JSON stored under
        // "googleSignInAccount:" plus that id. The entry for id 7 holds text that is not JSON.
        app.getSharedPreferences("com.google.android.gms.signin", Context.MODE_PRIVATE).edit()
                .putString("defaultGoogleSignInAccount", "42")
                .putString("googleSignInAccount:42", "{\"email\":\"user@example.com\"}")
                .putString("googleSignInAccount:7", "not json")
                .commit();
        Storage store = Storage.getInstance(app);
        GoogleSignInAccount account = store.getSavedDefaultGoogleSignInAccount();
        // The email comes from the JSON stored under "googleSignInAccount:42".
        assertEquals("user@example.com", account.getEmail());

        // The same Storage instance picks up each later change, so its lookups read the
        // preferences each time.
        app.getSharedPreferences("com.google.android.gms.signin", Context.MODE_PRIVATE).edit()
                .putString("defaultGoogleSignInAccount", "7").commit();
        // Pointing the default at id 7 leads to text that cannot be parsed, which gives null
        // instead of an exception.
        assertNull(store.getSavedDefaultGoogleSignInAccount());
        app.getSharedPreferences("com.google.android.gms.signin", Context.MODE_PRIVATE).edit()
                .remove("defaultGoogleSignInAccount").commit();
        // With no default id at all, the result is null as well.
        assertNull(store.getSavedDefaultGoogleSignInAccount());
    }

    @Test
    public void bindingIsRefusedForAStoppedPackage() {
        install("com.example.running", 10001, 0);
        // FLAG_STOPPED marks this package as stopped.
        install("com.example.stopped", 10002, ApplicationInfo.FLAG_STOPPED);
        ConnectionTracker binder = ConnectionTracker.getInstance();
        Intent stopped = new Intent().setComponent(new ComponentName("com.example.stopped", "S"));
        // bindService returns false and never reaches the context, so the shadow records no bound
        // connection.
        assertFalse(binder.bindService(app, "svc", stopped, CONNECTION, Context.BIND_AUTO_CREATE));
        assertEquals(0, shadowOf(app).getBoundServiceConnections().size());

        Intent running = new Intent().setComponent(new ComponentName("com.example.running", "S"));
        // The same call for a package without the flag binds and returns true.
        assertTrue(binder.bindService(app, "svc", running, CONNECTION, Context.BIND_AUTO_CREATE));
        binder.unbindService(app, CONNECTION);
        // unbindService passes the same connection on to the context.
        assertEquals(CONNECTION, shadowOf(app).getUnboundServiceConnections().get(0));
    }

    @Test
    public void packageCheckAcceptsOnlyTheOwningUid() {
        install("com.example.owned", 10003, 0);
        PackageManagerWrapper packages = new PackageManagerWrapper(app);
        // Only the uid the package was installed with matches; a different uid, or a package that
        // is not installed, gives false.
        assertTrue(packages.uidHasPackageName(10003, "com.example.owned"));
        assertFalse(packages.uidHasPackageName(10004, "com.example.owned"));
        assertFalse(packages.uidHasPackageName(10003, "com.example.absent"));
    }

    @Test
    public void signInRequiredReporterReportsSignInRequired() {
        com.google.android.gms.common.ConnectionResult[] reported = new com.google.android.gms.common.ConnectionResult[1];
        // The lambda stores the result the attempt receives; if run() delivered none, reported[0]
        // would stay null and the assertion would fail.
        new SignInRequiredReporter(new ConnectionAttempt(result -> reported[0] = result)).run();
        // 4 is the value of ConnectionResult.SIGN_IN_REQUIRED.
        assertEquals(4, reported[0].getErrorCode());
    }
}
