/*
 * Extends BaseEntry's id and name with a type and with start, end and break-time strings, all set
 * once in the constructor and then only read.
 */
package com.pelvinor.cloud.beacon;

public class DetailedEntry extends BaseEntry {
    private String end;
    private String breakTime;
    private String start;
    private String type;

    public DetailedEntry(String id, String name, String type, String start, String end, String breakTime) {
        super(id, name);
        this.type = type;
        this.start = start;
        this.end = end;
        this.breakTime = breakTime;
    }

    public String getBreakTime() {
        return this.breakTime;
    }

    public String getEnd() {
        return this.end;
    }

    public String getStart() {
        return this.start;
    }

    public String getType() {
        return this.type;
    }
}
