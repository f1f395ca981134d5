// Stand-in for com.bumptech.glide.RequestBuilder (Glide 4, an AAR): only the members this app calls.
// A resource id or a local file is shown at once; a remote URL loads nothing (no network).
package com.bumptech.glide;

import android.net.Uri;
import android.widget.ImageView;

import com.bumptech.glide.request.RequestOptions;

import java.io.File;

public class RequestBuilder {
    private final Object model;
    private RequestOptions options = new RequestOptions();

    RequestBuilder(Object model) {
        this.model = model;
    }

    public RequestBuilder apply(RequestOptions options) {
        this.options = options;
        return this;
    }

    public void into(ImageView view) {
        if (options.centerCrop) view.setScaleType(ImageView.ScaleType.CENTER_CROP);
        if (model instanceof Integer) {
            view.setImageResource((Integer) model);
        } else if (model instanceof String && !((String) model).contains("://")) {
            view.setImageBitmap(android.graphics.BitmapFactory.decodeFile(new File((String) model).getPath()));
        } else if (model instanceof String && ((String) model).matches("(?i)(file|content)://.*")) {
            view.setImageURI(Uri.parse((String) model));
        }
    }
}
