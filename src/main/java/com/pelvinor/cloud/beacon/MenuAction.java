/*
 * Plain holder of a menu item's label, icon resource, target fragment or intent, and enabled flag.
 */
package com.pelvinor.cloud.beacon;

import android.content.Intent;

import androidx.fragment.app.Fragment;

public class MenuAction {
    public CharSequence label;
    public int iconRes;
    public Fragment fragment;
    public Intent intent;
    public boolean enabled;
}
