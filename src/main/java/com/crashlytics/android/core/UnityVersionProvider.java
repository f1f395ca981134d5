/*
 * Gives the Unity version an app was built with, or null.
 */
package com.crashlytics.android.core;

interface UnityVersionProvider {

    String getUnityVersion();
}
