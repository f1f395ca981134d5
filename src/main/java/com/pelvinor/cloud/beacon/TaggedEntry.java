/*
 * A BaseEntry with one extra string, set in the constructor and read through getExtra.
 */
package com.pelvinor.cloud.beacon;

public class TaggedEntry extends BaseEntry {
    private String extra;

    public TaggedEntry(String id, String name, String extra) {
        super(id, name);
        this.extra = extra;
    }

    public String getExtra() {
        return this.extra;
    }
}
