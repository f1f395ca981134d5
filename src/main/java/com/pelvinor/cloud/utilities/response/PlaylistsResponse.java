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
                    String playlistId = object.get("id").getAsString();
                    String playlistName = object.get("name").getAsString();
                    // Each playlist item must carry a "steps" array, read without a presence
                    // check.
                    JsonArray stepArray = object.get("steps").getAsJsonArray();
                    ArrayList<Profile> steps = new ArrayList<>();
                    for (int j = 0; j < stepArray.size(); j++) {
                        JsonObject stepJson = stepArray.get(j).getAsJsonObject();
                        String mediaId = stepJson.get("mediaId").getAsString();
                        String mediaName = stepJson.get("name").getAsString();
                        Profile item = new Profile(mediaId, mediaName);
                        if (stepJson.has("seq")) {
                            item.setSeq(stepJson.get("seq").getAsString());
                        }
                        if (stepJson.has("duration")) {
                            item.setDuration(stepJson.get("duration").getAsString());
                        }
                        if (stepJson.has("src")) {
                            item.setSource(stepJson.get("src").getAsString());
                        }
                        if (stepJson.has("prefix")) {
                            item.setPrefix(stepJson.get("prefix").getAsString());
                        }
                        if (stepJson.has("img")) {
                            item.setImage(stepJson.get("img").getAsString());
                        }
                        if (stepJson.has("thumb")) {
                            item.setThumb(stepJson.get("thumb").getAsString());
                        }
                        if (stepJson.has("drag")) {
                            item.setDrag(stepJson.get("drag").getAsString());
                        }
                        // type is read without a presence check, unlike the fields above.
                        item.setType(stepJson.get("type").getAsString());
                        steps.add(item);
                    }
                    // The count passed here is the size of the steps array. PlaylistResponse
                    // instead reads a separate stepCount field.
                    ProfileGroup item = new ProfileGroup(playlistId, playlistName, steps, stepArray.size());
                    playlists.add(item);
                }
            }

        }
    }

    public ArrayList<ProfileGroup> getPlaylists() {
        return playlists;
    }
}
