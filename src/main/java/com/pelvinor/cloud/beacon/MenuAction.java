package com.pelvinor.cloud.beacon;

import android.content.Intent;

public class MenuAction {
    public CharSequence label;
    public int position;
    public androidx.fragment.app.Fragment handler;
    public Intent intent;
    public boolean enabled;
}
