// Stand-in for d.j.a.a, the shortened name of LocalBroadcastManager (androidx.localbroadcastmanager, an AAR):
// only the members this app calls: a(Context) = getInstance, a(Intent) = sendBroadcast,
// a(receiver, filter) = registerReceiver, a(receiver) = unregisterReceiver. Broadcasts stay in the process and are
// delivered on the main looper, as the real one does.
package d.j.a;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.LinkedHashMap;
import java.util.Map;

public final class a {
    private static a instance;
    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<BroadcastReceiver, IntentFilter> receivers = new LinkedHashMap<>();

    private a(Context context) {
        this.context = context;
    }

    public static synchronized a a(Context context) {
        if (instance == null) instance = new a(context.getApplicationContext());
        return instance;
    }

    public synchronized void a(BroadcastReceiver receiver, IntentFilter filter) {
        receivers.put(receiver, filter);
    }

    public synchronized void a(BroadcastReceiver receiver) {
        receivers.remove(receiver);
    }

    public synchronized boolean a(Intent intent) {
        boolean matched = false;
        for (Map.Entry<BroadcastReceiver, IntentFilter> entry : receivers.entrySet()) {
            if (entry.getValue().match(context.getContentResolver(), intent, false, "LocalBroadcastManager") < 0) continue;
            BroadcastReceiver receiver = entry.getKey();
            handler.post(() -> {
                synchronized (this) {
                    if (!receivers.containsKey(receiver)) return;
                }
                receiver.onReceive(context, intent);
            });
            matched = true;
        }
        return matched;
    }
}
