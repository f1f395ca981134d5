/*
 * Wraps a session id and an array of report files as an m0. It answers the m0 queries from them:
 * the first file and its name, the session id, the JAVA type, and an unmodifiable view of a map
 * copied from n0.g.
 */
package com.crashlytics.android.e;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

class x implements m0 {
    private final Map<String, String> b;
    private final File[] a_4;
    private final String c;

    public x(String sessionId, File[] reportFiles) {
        this.a_4 = reportFiles;
        this.b = new HashMap<>(n0.g);
        this.c = sessionId;
    }

    @Override
    public Map<String, String> a() {
        return Collections.unmodifiableMap(b);
    }

    @Override
    public File[] b() {
        return a_4;
    }

    @Override
    public String c() {
        // Assumes at least one file; an empty array throws ArrayIndexOutOfBoundsException here and
        // in f().
        return a_4[0].getName();
    }

    @Override
    public String d() {
        return c;
    }

    @Override
    public m0.a e() {
        return m0.a.JAVA;
    }

    @Override
    public File f() {
        return a_4[0];
    }

    @Override
    public void remove() {
        for (File file : a_4) {
            io.fabric.sdk.android.Fabric.getLogger().error("CrashlyticsCore", "Removing invalid report file at " + file.getPath());
            file.delete();
        }
    }
}
