/*
 * Reads the default signed-in account from the app-private preferences file
 * "com.google.android.gms.signin" through one shared instance. A lookup takes two reads: first the
 * account id stored under "defaultGoogleSignInAccount", then that account's JSON under a key built
 * from the id. Each read holds the instance's own lock.
 */
package com.google.android.gms.auth.api.signin.internal;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.internal.Preconditions;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;

public class Storage {
    private static Storage instance;
    private final SharedPreferences preferences;
    private static final Lock instanceLock = new ReentrantLock();
    private final Lock lock = new ReentrantLock();

    private Storage(Context context) {
        // Mode 0 is Context.MODE_PRIVATE.
        preferences = context.getSharedPreferences("com.google.android.gms.signin", 0);
    }

    /**
     * On the first call the instance is built under instanceLock, so concurrent first calls create
     * only one. Later calls return that instance whatever context they pass. A null context throws
     * NullPointerException before the lock is taken.
     */
    public static Storage getInstance(Context context) {
        Preconditions.checkNotNull(context);
        instanceLock.lock();
        try {
            if(instance == null) {
                // The application context is used rather than the caller's context, so the shared
                // instance does not keep the caller's own context.
                instance = new Storage(context.getApplicationContext());
            }
            return instance;
        } finally {
            instanceLock.unlock();
        }
    }

    private final String getFromStore(String key) {
        lock.lock();
        try {
            return preferences.getString(key, null);
        } finally {
            lock.unlock();
        }
    }

    public GoogleSignInAccount getSavedDefaultGoogleSignInAccount() {
        return getGoogleSignInAccount(getFromStore("defaultGoogleSignInAccount"));
    }

    /**
     * Returns null for a null or empty id, a missing entry, or stored text that does not parse as
     * a JSON object. For id "42" the entry read is "googleSignInAccount:42".
     */
    private final GoogleSignInAccount getGoogleSignInAccount(String id) {
        if(TextUtils.isEmpty(id)) {
            return null;
        }
        String value = getFromStore(prefKey("googleSignInAccount", id));
        if(value != null) {
            try {
                return GoogleSignInAccount.fromJson(value);
            } catch(JSONException e) {
            }
        }
        return null;
    }

    private static String prefKey(String prefix, String suffix) {
        // The capacity is the two lengths plus one for the colon. String.valueOf counts a null
        // part as "null", which append also writes.
        StringBuilder builder = new StringBuilder(1 + String.valueOf(prefix).length() + String.valueOf(suffix).length());
        builder.append(prefix).append(":").append(suffix);
        return builder.toString();
    }
}
