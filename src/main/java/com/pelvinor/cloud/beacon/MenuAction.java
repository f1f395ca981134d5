package com.pelvinor.cloud.beacon;

import android.content.Intent;

public class MenuAction {
    public CharSequence label;
    public int iconRes;
    public androidx.fragment.app.Fragment fragment;
    public Intent intent;
    public boolean enabled;
}
