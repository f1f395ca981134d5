// Stand-in for androidx.fragment.app.FragmentActivity (AndroidX Fragment, an AAR): only the members this app calls.
package androidx.fragment.app;

import android.app.Activity;

public class FragmentActivity extends Activity {

    public FragmentManager getSupportFragmentManager() {
        return new FragmentManager(getFragmentManager());
    }
}
