package com.pelvinor.cloud.view;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Window;

import com.pelvinor.cloud.R;
import d.g.a.d_2;
import d.g.a.e_2;
import d.g.a.i_2;
import d.g.a.n;

public class ActivitySettings extends e_2 {

    private final SettingsFragment loginFragment = new SettingsFragment();
    private static i_2 fragmentManager;

    private static void showFragment(d_2 fragment, boolean replace) {
        n fragTransaction = fragmentManager.a();
        fragTransaction.a(R.id.simple_fragment, fragment);

        if (!replace) {
            fragTransaction.a((String) null);
        }
        fragTransaction.a();
    }

    public static void addFragment(d_2 fragment) {
        showFragment(fragment, false);
    }

    public static void replaceFragment(d_2 fragment) {
        showFragment(fragment, true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.fragment_activity);
        fragmentManager = this.f();

        Bundle args = new Bundle();
        args.putBoolean("isLogin", false);
        loginFragment.m(args);
        replaceFragment(loginFragment);
    }
}
