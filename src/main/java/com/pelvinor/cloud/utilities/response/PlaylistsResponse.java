/*
 * Parses the items under "playlists" into ProfileGroup objects, each holding Profile steps built
 * from its "steps" array. Step fields go into the setters named after their JSON keys; src goes
 * into source and img into image.
 */
package com.pelvinor.cloud.utilities.response;

import com.pelvinor.cloud.beacon.Profile;
import com.pelvinor.cloud.beacon.ProfileGroup;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;

public class PlaylistsResponse extends BaseResponse2 {
    private ArrayList<ProfileGroup> playlists;

    public PlaylistsResponse(String content) {
        super(content);
        if (isSuccess()) {
            // Null for a failed reply; empty for a success without "playlists".
            playlists = new ArrayList<>();
            if (getJson().has("playlists")) {
                JsonArray array = getJson().get("playlists").getAsJsonObject().get("items").getAsJsonArray();
                for (int i = 0; i < array.size(); i++) {
                    JsonObject object = array.get(i).getAsJsonObject();
                    String playlist_id = object.get("id").getAsString();
                    String playlist_name = object.get("name").getAsString();
                    // Each playlist item must carry a "steps" array, read without a presence
                    // check.
                    JsonArray stepArray = object.get("steps").getAsJsonArray();
                    ArrayList<Profile> steps = new ArrayList<>();
                    for (int j = 0; j < stepArray.size(); j++) {
                        JsonObject object2 = stepArray.get(j).getAsJsonObject();
                        String mediaId = object2.get("mediaId").getAsString();
                        String mediaName = object2.get("name").getAsString();
                        Profile item = new Profile(mediaId, mediaName);
                        if (object2.has("seq")) {
                            item.setSeq(object2.get("seq").getAsString());
                        }
                        if (object2.has("duration")) {
                            item.setDuration(object2.get("duration").getAsString());
                        }
                        if (object2.has("src")) {
                            item.setSource(object2.get("src").getAsString());
                        }
                        if (object2.has("prefix")) {
                            item.setPrefix(object2.get("prefix").getAsString());
                        }
                        if (object2.has("img")) {
                            item.setImage(object2.get("img").getAsString());
                        }
                        if (object2.has("thumb")) {
                            item.setThumb(object2.get("thumb").getAsString());
                        }
                        if (object2.has("drag")) {
                            item.setDrag(object2.get("drag").getAsString());
                        }
                        // type is read without a presence check, unlike the fields above.
                        item.setType(object2.get("type").getAsString());
                        steps.add(item);
                    }
                    // The count passed here is the size of the steps array. PlaylistResponse
                    // instead reads a separate stepCount field.
                    ProfileGroup item = new ProfileGroup(playlist_id, playlist_name, steps, stepArray.size());
                    playlists.add(item);
                }
            }

        }
    }

    public ArrayList<ProfileGroup> getPlaylists() {
        return playlists;
    }
}
