/*
 * Parses the items under "playlist" into ProfileGroup objects built from id, name, a step count
 * and a list of steps. Each step is a Profile made from five fields read without presence checks:
 * mediaId, desc, seq, duration and urlThumb. The group count comes from "stepCount" when present,
 * so it can differ from the number of steps parsed.
 */
package com.pelvinor.cloud.utilities.response;

import com.pelvinor.cloud.beacon.Profile;
import com.pelvinor.cloud.beacon.ProfileGroup;

import e.c.b.g_2;
import e.c.b.m;

import java.util.ArrayList;

public class PlaylistResponse extends BaseResponse2 {
    private ArrayList<ProfileGroup> playlists;

    public PlaylistResponse(String content) {
        super(content);
        if (isSuccess()) {
            // Null for a failed reply; empty for a success without "playlist".
            playlists = new ArrayList<>();
            if (getJson().c("playlist")) {
                g_2 array = getJson().a("playlist").d().a("items").c();
                for (int i = 0; i < array.size(); i++) {
                    m object = array.get(i).d();
                    String playlistId = object.a("id").f();
                    String playlistName = object.a("name").f();
                    // Stays 0 when stepCount is absent or when h() on it is true; b() is read only
                    // otherwise.
                    int stepCount = 0;
                    if (object.c("stepCount")) {
                        if (!object.a("stepCount").h()) {
                            stepCount = object.a("stepCount").b();
                        }
                    }
                    g_2 stepArray = object.a("steps").c();
                    ArrayList<Profile> steps = new ArrayList<>();
                    for (int j = 0; j < stepArray.size(); j++) {
                        m object2 = stepArray.get(j).d();
                        String mediaId = object2.a("mediaId").f();
                        String desc = object2.a("desc").f();
                        String seq = object2.a("seq").f();
                        String duration = object2.a("duration").f();
                        String urlThunb = object2.a("urlThumb").f();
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
