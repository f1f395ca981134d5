/*
 * Keeps one process-wide tracker and routes service binds and unbinds through it. A bind is
 * refused when the target package is stopped.
 */
package com.google.android.gms.common.stats;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;

import com.google.android.gms.common.util.ClientLibraryUtils;

public class ConnectionTracker {
    private static volatile ConnectionTracker instance;
    private static final Object instanceLock;

    static {
        instanceLock = new Object();
    }

    private ConnectionTracker() {
    }

    /**
     * Double-checked locking: the volatile field lets callers skip the lock once the instance
     * exists, and the second null check inside the lock stops two racing first calls from each
     * creating one.
     */
    public static ConnectionTracker getInstance() {
        if(instance == null) {
            synchronized(instanceLock) {
                if(instance == null) {
                    instance = new ConnectionTracker();
                }
            }
        }

        return instance;
    }

    public final boolean bindService(Context context, String name, Intent intent, ServiceConnection connection, int flags) {
        ComponentName componentName = intent.getComponent();
        // The stopped check applies only to an intent that names a component. In that case false
        // is returned without asking the context to bind.
        if(componentName != null && ClientLibraryUtils.isPackageStopped(context, componentName.getPackageName())) {
            return false;
        }

        return context.bindService(intent, connection, flags);
    }

    /**
     * This passes straight to the context; the annotation only silences the lint check for an
     * untracked unbind.
     */
    @SuppressLint(value={"UntrackedBindService"})
    public void unbindService(Context context, ServiceConnection connection) {
        context.unbindService(connection);
    }
}
