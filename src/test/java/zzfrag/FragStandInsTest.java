package zzfrag;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.ListFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

@RunWith(RobolectricTestRunner.class)
public class FragStandInsTest {
    public static class Host extends FragmentActivity {
        @Override protected void onCreate(Bundle b) {
            super.onCreate(b);
            FrameLayout f = new FrameLayout(this); f.setId(4242); setContentView(f);
        }
    }
    public static class L extends ListFragment {
        int clicked = -1; boolean resumed, paused;
        @Override public View onCreateView(LayoutInflater i, ViewGroup c, Bundle b) {
            ListView lv = new ListView(getActivity()); lv.setId(android.R.id.list);
            setListAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, new String[]{"a","b"}));
            return lv;
        }
        @Override public void onResume() { super.onResume(); resumed = true; }
        @Override public void onPause() { super.onPause(); paused = true; }
        @Override public void onListItemClick(ListView l, View v, int p, long id) { clicked = p; }
    }
    public static class D extends DialogFragment {
        @Override public View onCreateView(LayoutInflater i, ViewGroup c, Bundle b) {
            getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
            TextView t = new TextView(i.getContext()); t.setText("hi"); return t;
        }
    }
    int granted;
    @AfterPermissionGranted(7) private void afterGrant() { granted++; }

    @Test public void all() {
        Host a = Robolectric.buildActivity(Host.class).setup().get();
        L l = new L();
        a.getSupportFragmentManager().beginTransaction().replace(4242, l).commit();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(l.resumed);
        assertEquals(2, l.getListView().getCount());
        l.getListView().performItemClick(null, 1, 1);
        assertEquals(1, l.clicked);
        assertSame(l, a.getSupportFragmentManager().findFragmentById(4242));

        D dlg = new D();
        dlg.show(a.getSupportFragmentManager(), "d");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dlg.getDialog().isShowing());
        dlg.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dlg.isAdded());
        dlg.show(a.getSupportFragmentManager(), "d");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dlg.getDialog().isShowing());
        dlg.getDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dlg.isAdded());

        final int[] got = {0};
        BroadcastReceiver r = new BroadcastReceiver() { @Override public void onReceive(Context c, Intent i) { got[0]++; } };
        d.j.a.a.a(a).a(r, new IntentFilter("X"));
        d.j.a.a.a(a).a(new Intent("X")); d.j.a.a.a(a).a(new Intent("Y"));
        assertEquals(0, got[0]);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, got[0]);
        d.j.a.a.a(a).a(r);

        ImageView iv = new ImageView(a);
        com.bumptech.glide.Glide.with(a).load(android.R.drawable.ic_delete).into(iv);
        assertNotNull(iv.getDrawable());

        EasyPermissions.onRequestPermissionsResult(7, new String[]{"p"}, new int[]{PackageManager.PERMISSION_GRANTED}, this);
        assertEquals(1, granted);
        a.getSupportFragmentManager().popBackStack(null, 1);
    }
}
