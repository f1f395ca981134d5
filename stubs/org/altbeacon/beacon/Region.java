// Stand-in for org.altbeacon.beacon.Region (AltBeacon library, not usable from Maven): only the members this app calls.
// A null identifier matches any value.
package org.altbeacon.beacon;

public class Region {
    private final String uniqueId;
    private final Identifier[] ids;

    public Region(String uniqueId, Identifier id1, Identifier id2, Identifier id3) {
        this.uniqueId = uniqueId;
        this.ids = new Identifier[]{id1, id2, id3};
    }

    public boolean matchesBeacon(Beacon beacon) {
        for (int i = 0; i < ids.length; i++) {
            if (ids[i] != null && !ids[i].equals(beacon.getIdentifier(i)))
                return false;
        }
        return true;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Region && uniqueId.equals(((Region) o).uniqueId);
    }

    @Override
    public int hashCode() {
        return uniqueId.hashCode();
    }
}
