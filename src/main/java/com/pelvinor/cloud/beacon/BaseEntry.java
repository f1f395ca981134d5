/*
 * An id and name pair with a selected flag, which starts false. The id can be replaced later, but
 * the name has no setter.
 */
package com.pelvinor.cloud.beacon;

public class BaseEntry {
    private String id;
    private String name;
    private boolean selected;

    public BaseEntry(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return this.id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return this.name;
    }

    public boolean isSelected() {
        return this.selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
