/*
 * The content of a log file as w.b() hands it out.
 */
package com.crashlytics.android.e;

final class c_2 {
}
