package com.google.android.gms.auth.api.signin.a;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.internal.r;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;

public class a {
    private static a d;
    private final SharedPreferences b;
    private static final Lock c = new ReentrantLock();
    private final Lock a = new ReentrantLock();

    private a(Context context) {
        b = context.getSharedPreferences("com.google.android.gms.signin", 0);
    }

    public static a a(Context context) {
        r.a(context);
        c.lock();
        try {
            if(d == null) {
                d = new a(context.getApplicationContext());
            }
            return d;
        } finally {
            c.unlock();
        }
    }

    private final String b(String key) {
        a.lock();
        try {
            return b.getString(key, null);
        } finally {
            a.unlock();
        }
    }

    public GoogleSignInAccount a() {
        return a(b("defaultGoogleSignInAccount"));
    }

    private final GoogleSignInAccount a(String key) {
        if(TextUtils.isEmpty(key)) {
            return null;
        }
        String value = b(a("googleSignInAccount", key));
        if(value != null) {
            try {
                return GoogleSignInAccount.b(value);
            } catch(JSONException e) {
            }
        }
        return null;
    }

    private static String a(String prefix, String suffix) {
        StringBuilder builder = new StringBuilder(1 + String.valueOf(prefix).length() + String.valueOf(suffix).length());
        builder.append(prefix).append(":").append(suffix);
        return builder.toString();
    }
}
