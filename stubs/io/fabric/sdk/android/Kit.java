// Stand-in for io.fabric.sdk.android.Kit (Fabric, not usable from Maven): only the members this app calls.
package io.fabric.sdk.android;

public abstract class Kit {
}
