/*
 * Lists the images under media.images in a successful reply as Profile records built from id and
 * desc. Optional urlThumb, prefix, img, drag and thumb values go into the source, prefix,
 * image, drag and thumb fields. Unlike MediaResponse, prefix is stored on its own rather
 * than joined to each path.
 */
package com.pelvinor.cloud.utilities.response;

import com.pelvinor.cloud.beacon.Profile;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;

public class MediaImagesResponse extends BaseResponse2 {
    private ArrayList<Profile> images;

    public MediaImagesResponse(String content) {
        super(content);
        if (isSuccess()) {
            // Allocated before the "media" check, so a success without media yields an empty list.
            // A failed reply leaves it null.
            images = new ArrayList<>();
            if (getJson().has("media")) {
                JsonArray array = getJson().get("media").getAsJsonObject().get("images").getAsJsonArray();
                for (int i = 0; i < array.size(); i++) {
                    JsonObject object = array.get(i).getAsJsonObject();
                    // Each image must carry id and desc; the other fields are optional.
                    String imgId = object.get("id").getAsString();
                    String imgDesc = object.get("desc").getAsString();
                    Profile item = new Profile(imgId, imgDesc);
                    if (object.has("urlThumb")) {
                        item.setSource(object.get("urlThumb").getAsString());
                    }
                    if (object.has("prefix")) {
                        item.setPrefix(object.get("prefix").getAsString());
                    }
                    if (object.has("img")) {
                        item.setImage(object.get("img").getAsString());
                    }
                    if (object.has("drag")) {
                        item.setDrag(object.get("drag").getAsString());
                    }
                    if (object.has("thumb")) {
                        item.setThumb(object.get("thumb").getAsString());
                    }
                    images.add(item);
                }
            }


        }
    }

    public ArrayList<Profile> getImages() {
        return images;
    }
}
