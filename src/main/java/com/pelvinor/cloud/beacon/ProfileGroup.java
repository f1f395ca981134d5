package com.pelvinor.cloud.beacon;

import java.util.ArrayList;

public class ProfileGroup extends BaseEntry {
    private ArrayList<Profile> profiles;
    private String firstOwner;

    public ProfileGroup(String paramString1, String paramString2, ArrayList<Profile> paramArrayList, int paramInt) {
        super(paramString1, paramString2);
        this.profiles = paramArrayList;
        if (paramArrayList.size() > 0)
            this.firstOwner = ((Profile) paramArrayList.get(0)).getOwner();
    }

    public ArrayList<Profile> getProfiles() {
        return this.profiles;
    }

    public String getFirstOwner() {
        return this.firstOwner;
    }
}
