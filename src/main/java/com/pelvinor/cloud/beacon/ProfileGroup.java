package com.pelvinor.cloud.beacon;

import java.util.ArrayList;

public class ProfileGroup extends BaseEntry {
    private ArrayList<Profile> profiles;
    private String firstOwner;

    public ProfileGroup(String id, String name, ArrayList<Profile> profiles, int stepCount) {
        super(id, name);
        this.profiles = profiles;
        if (profiles.size() > 0)
            this.firstOwner = profiles.get(0).getOwner();
    }

    public ArrayList<Profile> getProfiles() {
        return this.profiles;
    }

    public String getFirstOwner() {
        return this.firstOwner;
    }
}
