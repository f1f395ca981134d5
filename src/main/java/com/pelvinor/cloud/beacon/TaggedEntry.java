package com.pelvinor.cloud.beacon;

public class TaggedEntry extends BaseEntry {
    private String extra;

    public TaggedEntry(String value, String kind, String label) {
        super(value, kind);
        this.extra = label;
    }

    public String getExtra() {
        return this.extra;
    }
}
