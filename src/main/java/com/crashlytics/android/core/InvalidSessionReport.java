/*
 * Wraps a session id and an array of report files as a Report. It answers the Report queries from them:
 * the first file and its name, the session id, the JAVA type, and an unmodifiable view of a map
 * copied from ReportUploader.HEADER_INVALID_CLS_FILE.
 */
package com.crashlytics.android.core;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

class InvalidSessionReport implements Report {
    private final Map<String, String> customHeaders;
    private final File[] files;
    private final String identifier;

    public InvalidSessionReport(String sessionId, File[] reportFiles) {
        this.files = reportFiles;
        this.customHeaders = new HashMap<>(ReportUploader.HEADER_INVALID_CLS_FILE);
        this.identifier = sessionId;
    }

    @Override
    public Map<String, String> getCustomHeaders() {
        return Collections.unmodifiableMap(customHeaders);
    }

    @Override
    public File[] getFiles() {
        return files;
    }

    @Override
    public String getFileName() {
        // Assumes at least one file; an empty array throws ArrayIndexOutOfBoundsException here and
        // in getFile().
        return files[0].getName();
    }

    @Override
    public String getIdentifier() {
        return identifier;
    }

    @Override
    public Report.Type getType() {
        return Report.Type.JAVA;
    }

    @Override
    public File getFile() {
        return files[0];
    }

    @Override
    public void remove() {
        for (File file : files) {
            io.fabric.sdk.android.Fabric.getLogger().error("CrashlyticsCore", "Removing invalid report file at " + file.getPath());
            file.delete();
        }
    }
}
