/*
 * Gson model for a media response: a status code plus a nested list of image entries, each
 * carrying id, image, prefix, creation date and description strings mapped from their JSON keys.
 */
package com.pelvinor.cloud.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class MediaResponse {
    @SerializedName("code")
    private String code;

    @SerializedName("media")
    public MediaList media;

    public boolean isSuccess() {
        // Success only for the exact string "0"; a null or any other code counts as failure.
        return code != null && code.equals("0");
    }

    public class MediaList {
        @SerializedName("images")
        public List<ImageItem> images;
    }

    public class ImageItem {
        @SerializedName("id")
        public String id;

        @SerializedName("img")
        public String image;

        @SerializedName("prefix")
        public String prefix;

        @SerializedName("created")
        public String createdDate;

        @SerializedName("desc")
        public String description;
    }
}
