/*
 * A crash report waiting to be sent: its headers, its files, the name of its first file, its
 * session id, its type, its first file, and a way to delete it.
 */
package com.crashlytics.android.e;

import java.io.File;
import java.util.Map;

interface m0 {

    Map<String, String> a();

    File[] b();

    String c();

    String d();

    a e();

    File f();

    void remove();

    /** The kind of report. */
    enum a {
        JAVA
    }
}
