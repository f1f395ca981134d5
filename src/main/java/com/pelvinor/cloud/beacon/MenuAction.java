package com.pelvinor.cloud.beacon;

import android.content.Intent;

public class MenuAction {
    public CharSequence label;
    public int position;
    public d.g.a.d_2 handler;
    public Intent intent;
    public boolean enabled;
}
