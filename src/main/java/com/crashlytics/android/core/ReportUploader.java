/*
 * Report upload constants.
 */
package com.crashlytics.android.core;

import java.util.Collections;
import java.util.Map;

final class ReportUploader {
    /** Headers that mark a report whose session files are invalid. */
    static final Map<String, String> HEADER_INVALID_CLS_FILE = Collections.singletonMap("X-CRASHLYTICS-INVALID-SESSION", "1");
}
