/*
 * The content of a log file as FileLogStore.getLogAsByteString() hands it out.
 */
package com.crashlytics.android.core;

final class ByteString {
}
