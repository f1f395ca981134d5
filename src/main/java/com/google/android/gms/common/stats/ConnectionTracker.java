package com.google.android.gms.common.m;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;

import com.google.android.gms.common.util.b;

import java.util.Collections;
import java.util.List;

public class a {
    private static volatile a b_3;
    private static final Object a;

    static {
        a = new Object();
    }

    private a() {
        super();
        List list = Collections.EMPTY_LIST;
    }

    public static a a() {
        if(b_3 == null) {
            synchronized(a) {
                if(b_3 == null) {
                    b_3 = new a();
                }
            }
        }

        return b_3;
    }

    public final boolean a(Context context, String name, Intent intent, ServiceConnection connection, int flags) {
        ComponentName componentName = intent.getComponent();
        if(componentName != null && b.c(context, componentName.getPackageName())) {
            return false;
        }

        return context.bindService(intent, connection, flags);
    }

    @SuppressLint(value={"UntrackedBindService"})
    public void a(Context context, ServiceConnection connection) {
        context.unbindService(connection);
    }
}
