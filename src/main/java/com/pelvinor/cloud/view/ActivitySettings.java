/*
 * Hosts the settings screen and lets other classes swap fragments in its container through static
 * methods. onCreate stores its fragment manager in a static field and shows the settings fragment
 * with isLogin set to false. addFragment pushes a back-stack entry so Back returns to the previous
 * fragment; replaceFragment does not. Both need onCreate to have run first.
 */
package com.pelvinor.cloud.view;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Window;

import com.pelvinor.cloud.R;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

public class ActivitySettings extends FragmentActivity {

    private final SettingsFragment settingsFragment = new SettingsFragment();
    /**
     * Static, so it holds the manager of the most recently created instance.
     */
    private static FragmentManager fragmentManager;

    private static void showFragment(Fragment fragment, boolean replace) {
        FragmentTransaction fragTransaction = fragmentManager.beginTransaction();
        fragTransaction.replace(R.id.simple_fragment, fragment);

        if (!replace) {
            fragTransaction.addToBackStack(null);
        }
        fragTransaction.commit();
    }

    public static void addFragment(Fragment fragment) {
        showFragment(fragment, false);
    }

    public static void replaceFragment(Fragment fragment) {
        showFragment(fragment, true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.fragment_activity);
        fragmentManager = this.getSupportFragmentManager();

        Bundle args = new Bundle();
        args.putBoolean("isLogin", false);
        settingsFragment.setArguments(args);
        replaceFragment(settingsFragment);
    }
}
