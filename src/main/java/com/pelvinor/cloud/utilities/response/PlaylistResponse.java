/*
 * Parses the items under "playlist" into ProfileGroup objects built from id, name, a step count
 * and a list of steps. Each step is a Profile made from five fields read without presence checks:
 * mediaId, desc, seq, duration and urlThumb. The group count comes from "stepCount" when present,
 * so it can differ from the number of steps parsed.
 */
package com.pelvinor.cloud.utilities.response;

import com.pelvinor.cloud.beacon.Profile;
import com.pelvinor.cloud.beacon.ProfileGroup;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;

public class PlaylistResponse extends BaseResponse2 {
    private ArrayList<ProfileGroup> playlists;

    public PlaylistResponse(String content) {
        super(content);
        if (isSuccess()) {
            // Null for a failed reply; empty for a success without "playlist".
            playlists = new ArrayList<>();
            if (getJson().has("playlist")) {
                JsonArray array = getJson().get("playlist").getAsJsonObject().get("items").getAsJsonArray();
                for (int i = 0; i < array.size(); i++) {
                    JsonObject object = array.get(i).getAsJsonObject();
                    String playlistId = object.get("id").getAsString();
                    String playlistName = object.get("name").getAsString();
                    // Stays 0 when stepCount is absent or JSON null; getAsInt() is read only
                    // otherwise.
                    int stepCount = 0;
                    if (object.has("stepCount")) {
                        if (!object.get("stepCount").isJsonNull()) {
                            stepCount = object.get("stepCount").getAsInt();
                        }
                    }
                    JsonArray stepArray = object.get("steps").getAsJsonArray();
                    ArrayList<Profile> steps = new ArrayList<>();
                    for (int j = 0; j < stepArray.size(); j++) {
                        JsonObject stepJson = stepArray.get(j).getAsJsonObject();
                        String mediaId = stepJson.get("mediaId").getAsString();
                        String desc = stepJson.get("desc").getAsString();
                        String seq = stepJson.get("seq").getAsString();
                        String duration = stepJson.get("duration").getAsString();
                        String urlThumb = stepJson.get("urlThumb").getAsString();
                        // Uses the five-argument Profile constructor, so none of the setter
                        // mappings from PlaylistsResponse apply here.
                        steps.add(new Profile(mediaId, desc, seq, duration, urlThumb));
                    }
                    ProfileGroup item = new ProfileGroup(playlistId, playlistName, steps, stepCount);
                    playlists.add(item);
                }
            }

        }
    }

    public ArrayList<ProfileGroup> getPlaylists() {
        return playlists;
    }
}
