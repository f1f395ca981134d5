/*
 * Plain holder of a menu entry's title, icon drawable and launch intent.
 */
package com.pelvinor.cloud.beacon;

import android.content.Intent;
import android.graphics.drawable.Drawable;

public class MenuEntry {
    public CharSequence title;
    public Drawable icon;
    public Intent intent;
}
