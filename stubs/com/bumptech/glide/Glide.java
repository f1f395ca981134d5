// Stand-in for com.bumptech.glide.Glide (Glide 4, an AAR): only the members this app calls.
package com.bumptech.glide;

import android.content.Context;

public class Glide {

    public static RequestManager with(Context context) {
        return new RequestManager();
    }
}
