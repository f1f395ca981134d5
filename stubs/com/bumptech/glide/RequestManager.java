// Stand-in for com.bumptech.glide.RequestManager (Glide 4, an AAR): only the members this app calls.
package com.bumptech.glide;

public class RequestManager {

    public RequestBuilder load(Integer resourceId) {
        return new RequestBuilder(resourceId);
    }

    public RequestBuilder load(String string) {
        return new RequestBuilder(string);
    }
}
