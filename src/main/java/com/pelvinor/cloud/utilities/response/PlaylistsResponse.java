/*
 * Parses the items under "playlists" into ProfileGroup objects, each holding Profile steps built
 * from its "steps" array. Step fields go into setters whose names differ from the JSON keys. seq
 * goes into category, duration into status, src into serial, prefix into version, img into
 * firmware, thumb into owner and drag into location.
 */
package com.pelvinor.cloud.utilities.response;

import com.pelvinor.cloud.beacon.Profile;
import com.pelvinor.cloud.beacon.ProfileGroup;

import e.c.b.g_2;
import e.c.b.m;

import java.util.ArrayList;

public class PlaylistsResponse extends BaseResponse2 {
    private ArrayList<ProfileGroup> playlists;

    public PlaylistsResponse(String content) {
        super(content);
        if (isSuccess()) {
            // Null for a failed reply; empty for a success without "playlists".
            playlists = new ArrayList<>();
            if (getJson().c("playlists")) {
                g_2 array = getJson().a("playlists").d().a("items").c();
                for (int i = 0; i < array.size(); i++) {
                    m object = array.get(i).d();
                    String playlist_id = object.a("id").f();
                    String playlist_name = object.a("name").f();
                    // Each playlist item must carry a "steps" array, read without a presence
                    // check.
                    g_2 stepArray = object.a("steps").c();
                    ArrayList<Profile> steps = new ArrayList<>();
                    for (int j = 0; j < stepArray.size(); j++) {
                        m object2 = stepArray.get(j).d();
                        String mediaId = object2.a("mediaId").f();
                        String mediaName = object2.a("name").f();
                        Profile item = new Profile(mediaId, mediaName);
                        if (object2.c("seq")) {
                            item.setCategory(object2.a("seq").f());
                        }
                        if (object2.c("duration")) {
                            item.setStatus(object2.a("duration").f());
                        }
                        if (object2.c("src")) {
                            item.setSerial(object2.a("src").f());
                        }
                        if (object2.c("prefix")) {
                            item.setVersion(object2.a("prefix").f());
                        }
                        if (object2.c("img")) {
                            item.setFirmware(object2.a("img").f());
                        }
                        if (object2.c("thumb")) {
                            item.setOwner(object2.a("thumb").f());
                        }
                        if (object2.c("drag")) {
                            item.setLocation(object2.a("drag").f());
                        }
                        // type is read without a presence check, unlike the fields above, and is
                        // stored as the model.
                        item.setModel(object2.a("type").f());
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
