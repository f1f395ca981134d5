/*
 * Builds Profile records from the items under "media" in a successful reply. Each optional field
 * maps to a Profile setter, and an entry is attached when the item lists exactly one playlist.
 * Image paths join "prefix" with "thumb", "img" or "drag", and only when both parts exist. The
 * first item is also kept as firstMedia, which getFirstMedia exposes.
 */
package com.pelvinor.cloud.utilities.response;

import com.pelvinor.cloud.beacon.BaseEntry;
import com.pelvinor.cloud.beacon.Profile;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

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
            JsonArray mediaItems = getJson().get("media").getAsJsonObject().get("items").getAsJsonArray();
            for (int i = 0; i < mediaItems.size(); i++) {
                JsonObject object = mediaItems.get(i).getAsJsonObject();
                if (object.has("id")) {
                    mediaId = object.get("id").getAsString();
                }
                if (object.has("desc")) {
                    desc = object.get("desc").getAsString();
                }
                Profile item = new Profile(mediaId, desc);
                if (object.has("prjId")) {
                    item.setProjectId(object.get("prjId").getAsString());
                }
                if (object.has("type")) {
                    item.setType(object.get("type").getAsString());
                }
                if (object.has("hash")) {
                    item.setHash(object.get("hash").getAsString());
                }
                if (object.has("prefix") && object.has("thumb")) {
                    // Example: a prefix "p/" with thumb "t.jpg" gives "p/t.jpg" as the thumb
                    // value.
                    item.setThumb(object.get("prefix").getAsString() + object.get("thumb").getAsString());
                }
                if (object.has("prefix") && object.has("img")) {
                    item.setImage(object.get("prefix").getAsString() + object.get("img").getAsString());
                }
                if (object.has("prefix") && object.has("drag")) {
                    item.setDrag(object.get("prefix").getAsString() + object.get("drag").getAsString());
                }
                if (object.has("dat")) {
                    // The whole "dat" value is stored in its string form, not split into fields.
                    item.setData(object.get("dat").getAsJsonObject().toString());
                }
                if (object.has("createdBy")) {
                    item.setCreatedBy(object.get("createdBy").getAsString());
                }
                if (object.has("createdAt")) {
                    item.setCreatedAt(object.get("createdAt").getAsString());
                }
                if (object.has("updatedBy")) {
                    item.setUpdatedBy(object.get("updatedBy").getAsString());
                }
                if (object.has("updatedAt")) {
                    item.setUpdatedAt(object.get("updatedAt").getAsString());
                }

                // Every item is expected to carry a "playlist" array; it is read without a
                // presence check.
                JsonArray playlists = object.get("playlist").getAsJsonArray();
                // With zero or several playlists, no entry is attached.
                if (playlists.size() == 1) {
                    JsonObject eventInfo = playlists.get(0).getAsJsonObject();
                    item.attachEntry(new BaseEntry(eventInfo.get("id").getAsString(), eventInfo.get("name").getAsString()));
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
