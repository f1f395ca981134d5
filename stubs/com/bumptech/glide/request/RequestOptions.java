// Stand-in for com.bumptech.glide.request.RequestOptions (Glide 4, an AAR): only the members this app calls.
package com.bumptech.glide.request;

public class RequestOptions {
    public boolean centerCrop;

    public RequestOptions centerCrop() {
        centerCrop = true;
        return this;
    }
}
