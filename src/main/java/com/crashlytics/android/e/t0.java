/*
 * Gives the Unity version an app was built with, or null.
 */
package com.crashlytics.android.e;

interface t0 {

    String a();
}
