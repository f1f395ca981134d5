// Stand-in for j.a.a.b, a shortened name of AltBeacon's BluetoothCrashResolver (org.altbeacon.bluetooth): only the
// members this app calls. The resolver watches for the Android Bluetooth stack crash; on this host the stack does not
// crash, so c() (start) and d() (stop) do nothing.
package j.a.a;

import android.content.Context;

public class b {
    public b(Context context) {
    }

    public void c() {
    }

    public void d() {
    }
}
