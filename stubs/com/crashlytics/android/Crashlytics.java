// Stand-in for com.crashlytics.android.Crashlytics (Fabric Crashlytics, not usable from Maven): only the members this app calls.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
}
