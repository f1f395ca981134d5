/*
 * A log file: it can be closed and deleted, and its content read as a ByteString or as bytes.
 */
package com.crashlytics.android.core;

interface FileLogStore {

    void closeLogFile();

    ByteString getLogAsByteString();

    byte[] getLogAsBytes();

    void deleteLogFile();
}
