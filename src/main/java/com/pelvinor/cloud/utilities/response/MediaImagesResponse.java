/*
 * Lists the images under media.images in a successful reply as Profile records built from id and
 * desc. Optional urlThumb, prefix, img, drag and thumb values go into the serial, version,
 * firmware, location and owner fields. Unlike MediaResponse, prefix is stored on its own rather
 * than joined to each path.
 */
package com.pelvinor.cloud.utilities.response;

import com.pelvinor.cloud.beacon.Profile;

import e.c.b.g_2;
import e.c.b.m;

import java.util.ArrayList;

public class MediaImagesResponse extends BaseResponse2 {
    private ArrayList<Profile> images;

    public MediaImagesResponse(String content) {
        super(content);
        if (isSuccess()) {
            // Allocated before the "media" check, so a success without media yields an empty list.
            // A failed reply leaves it null.
            images = new ArrayList<>();
            if (getJson().c("media")) {
                g_2 array = getJson().a("media").d().a("images").c();
                for (int i = 0; i < array.size(); i++) {
                    m object = array.get(i).d();
                    // Each image must carry id and desc; the other fields are optional.
                    String imgId = object.a("id").f();
                    String imgDesc = object.a("desc").f();
                    Profile item = new Profile(imgId, imgDesc);
                    if (object.c("urlThumb")) {
                        item.setSerial(object.a("urlThumb").f());
                    }
                    if (object.c("prefix")) {
                        item.setVersion(object.a("prefix").f());
                    }
                    if (object.c("img")) {
                        item.setFirmware(object.a("img").f());
                    }
                    if (object.c("drag")) {
                        item.setLocation(object.a("drag").f());
                    }
                    if (object.c("thumb")) {
                        item.setOwner(object.a("thumb").f());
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
