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
                    // Stays 0 when stepCount is absent or when h() on it is true; b() is read only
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
                        JsonObject object2 = stepArray.get(j).getAsJsonObject();
                        String mediaId = object2.get("mediaId").getAsString();
                        String desc = object2.get("desc").getAsString();
                        String seq = object2.get("seq").getAsString();
                        String duration = object2.get("duration").getAsString();
                        String urlThunb = object2.get("urlThumb").getAsString();
                        // Uses the five-argument Profile constructor, so none of the setter
                        // mappings from PlaylistsResponse apply here.
                        steps.add(new Profile(mediaId, desc, seq, duration, urlThunb));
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
