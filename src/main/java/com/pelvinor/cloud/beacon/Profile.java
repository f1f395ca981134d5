/*
 * Extends BaseEntry with a set of string fields that are filled one at a time through setters.
 * Each of the three constructors sets only a few fields, and every other field stays null until
 * its setter runs. The value stored by setData is read back through getMetadata, and title, type,
 * image and similar fields have matching getters.
 */
package com.pelvinor.cloud.beacon;

public class Profile extends BaseEntry {
    private String title;
    private String description;
    private String duration;
    private String seq;
    private String thumb;
    private String prefix;
    private String source;
    private String type;
    private String image;
    private String drag;
    private String projectId;
    private String hash;
    private String data;
    private String createdBy;
    private String createdAt;
    private String updatedBy;
    private String updatedAt;

    /**
     * Passes null id and name to BaseEntry; use this form when every field will be filled through
     * setters.
     */
    public Profile() {
        super(null, null);
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public String getDuration() {
        return this.duration;
    }

    public String getPrefix() {
        return this.prefix;
    }

    public String getSeq() {
        return this.seq;
    }

    public void setSeq(String seq) {
        this.seq = seq;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getDrag() {
        return this.drag;
    }

    public String getImage() {
        return this.image;
    }

    public String getThumb() {
        return this.thumb;
    }

    public void setDrag(String drag) {
        this.drag = drag;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setThumb(String thumb) {
        this.thumb = thumb;
    }

    /**
     * Sets only seq, duration and thumb besides id and name, so title, type, source, image and the
     * other fields stay null.
     */
    public Profile(String id, String name, String seq, String duration, String thumb) {
        super(id, name);
        this.seq = seq;
        this.duration = duration;
        this.thumb = thumb;
    }

    public String getTitle() {
        return this.title;
    }

    public String getDescription() {
        return this.description;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;

    }

    public String getType() {
        return this.type;
    }

    public String getSource() {
        return this.source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public void attachEntry(BaseEntry newEntry) {
    }

    public void onDurationChanged(String duration) {

    }

    public void onThumbChanged(String thumb) {

    }

    public void onSeqChanged(String seq) {

    }

    public void onDragChanged(String drag) {

    }

    public void onImageChanged(String image) {

    }

    public void setProjectId(String projectId) {
        this.projectId = projectId;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public void setData(String data) {
        this.data = data;
    }

    /**
     * Returns the field written by setData, so callers pair setData with getMetadata.
     */
    public String getMetadata() {
        return this.data;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public String getCreatedAt() {
        return this.createdAt;
    }

    public void setUpdatedBy(String updatedBy) {
        this.updatedBy = updatedBy;
    }

    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }

    /**
     * Sets only id and name; every field declared in Profile stays null.
     */
    public Profile(String id, String name) {
        super(id, name);
    }
}
