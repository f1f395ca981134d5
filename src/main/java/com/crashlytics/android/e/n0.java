/*
 * Report upload constants.
 */
package com.crashlytics.android.e;

import java.util.Collections;
import java.util.Map;

final class n0 {
    /** Headers that mark a report whose session files are invalid. */
    static final Map<String, String> g = Collections.singletonMap("X-CRASHLYTICS-INVALID-SESSION", "1");
}
