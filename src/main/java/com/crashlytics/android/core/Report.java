/*
 * A crash report waiting to be sent: its headers, its files, the name of its first file, its
 * session id, its type, its first file, and a way to delete it.
 */
package com.crashlytics.android.core;

import java.io.File;
import java.util.Map;

interface Report {

    Map<String, String> getCustomHeaders();

    File[] getFiles();

    String getFileName();

    String getIdentifier();

    Type getType();

    File getFile();

    void remove();

    /** The kind of report. */
    enum Type {
        JAVA
    }
}
