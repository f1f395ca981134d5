/*
 * Builds Profile records from the items under "media" in a successful reply. Each optional field
 * maps to a Profile setter, and an entry is attached when the item lists exactly one playlist.
 * Image paths join "prefix" with "thumb", "img" or "drag", and only when both parts exist. The
 * first item is also kept as firstMedia, which getFirstMedia exposes.
 */
package com.pelvinor.cloud.utilities.response;

import com.pelvinor.cloud.beacon.BaseEntry;
import com.pelvinor.cloud.beacon.Profile;

import e.c.b.g_2;
import e.c.b.m;

import java.util.ArrayList;

public class MediaResponse extends BaseResponse2 {
    private ArrayList<Profile> mediaList;
    private Profile firstMedia;
    /**
     * mediaId and desc are fields, not locals, so an item without "id" or "desc" reuses the value
     * from the previous item.
     */
    private String mediaId;
    private String desc;

    public MediaResponse(String content) {
        super(content);
        if (isSuccess()) {
            mediaList = new ArrayList<>();
            g_2 mediaItems = getJson().a("media").d().a("items").c();
            for (int i = 0; i < mediaItems.size(); i++) {
                m object = mediaItems.get(i).d();
                if (object.c("id")) {
                    mediaId = object.a("id").f();
                }
                if (object.c("desc")) {
                    desc = object.a("desc").f();
                }
                Profile item = new Profile(mediaId, desc);
                if (object.c("prjId")) {
                    item.setProjectId(object.a("prjId").f());
                }
                if (object.c("type")) {
                    item.setModel(object.a("type").f());
                }
                if (object.c("hash")) {
                    item.setHash(object.a("hash").f());
                }
                if (object.c("prefix") && object.c("thumb")) {
                    // Example: a prefix "p/" with thumb "t.jpg" gives "p/t.jpg" as the owner
                    // value.
                    item.setOwner(object.a("prefix").f() + object.a("thumb").f());
                }
                if (object.c("prefix") && object.c("img")) {
                    item.setFirmware(object.a("prefix").f() + object.a("img").f());
                }
                if (object.c("prefix") && object.c("drag")) {
                    item.setLocation(object.a("prefix").f() + object.a("drag").f());
                }
                if (object.c("dat")) {
                    // The whole "dat" value is stored in its string form, not split into fields.
                    item.setData(object.a("dat").d().toString());
                }
                if (object.c("createdBy")) {
                    item.setCreatedBy(object.a("createdBy").f());
                }
                if (object.c("createdAt")) {
                    item.setCreatedAt(object.a("createdAt").f());
                }
                if (object.c("updatedBy")) {
                    item.setUpdatedBy(object.a("updatedBy").f());
                }
                if (object.c("updatedAt")) {
                    item.setUpdatedAt(object.a("updatedAt").f());
                }

                // Every item is expected to carry a "playlist" array; it is read without a
                // presence check.
                g_2 playlists = object.a("playlist").c();
                // With zero or several playlists, no entry is attached.
                if (playlists.size() == 1) {
                    m eventInfo = playlists.get(0).d();
                    item.attachEntry(new BaseEntry(eventInfo.a("id").f(), eventInfo.a("name").f()));
                }
                // Only index 0 becomes firstMedia; when there are no items, it stays null.
                if (i == 0) {
                    setFirstMedia(item);
                }
                mediaList.add(item);
            }
        }
    }

    private void setFirstMedia(Profile item) {
        this.firstMedia = item;
    }

    public Profile getFirstMedia() {
        return firstMedia;
    }
}
