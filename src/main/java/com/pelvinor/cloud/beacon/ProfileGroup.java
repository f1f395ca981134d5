/*
 * Groups a list of Profiles under a BaseEntry id and name and keeps the first profile's thumb for
 * display.
 */
package com.pelvinor.cloud.beacon;

import java.util.ArrayList;

public class ProfileGroup extends BaseEntry {
    private ArrayList<Profile> profiles;
    private String firstThumb;

    public ProfileGroup(String id, String name, ArrayList<Profile> profiles, int stepCount) {
        super(id, name);
        this.profiles = profiles;
        // firstThumb stays null for an empty list; because it is read only here, later changes to
        // the stored list do not update it.
        if (profiles.size() > 0)
            this.firstThumb = profiles.get(0).getThumb();
    }

    public ArrayList<Profile> getProfiles() {
        return this.profiles;
    }

    public String getFirstThumb() {
        return this.firstThumb;
    }
}
