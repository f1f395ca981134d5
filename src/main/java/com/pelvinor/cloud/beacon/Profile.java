package com.pelvinor.cloud.beacon;

public class Profile extends BaseEntry {
    private String title;
    private String description;
    private String status;
    private String category;
    private String owner;
    private String version;
    private String serial;
    private String model;
    private String firmware;
    private String location;
    private String projectId;
    private String hash;
    private String data;
    private String createdBy;
    private String createdAt;
    private String updatedBy;
    private String updatedAt;

    public Profile() {
        super(null, null);
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getStatus() {
        return this.status;
    }

    public String getVersion() {
        return this.version;
    }

    public String getCategory() {
        return this.category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getLocation() {
        return this.location;
    }

    public String getFirmware() {
        return this.firmware;
    }

    public String getOwner() {
        return this.owner;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public void setFirmware(String firmware) {
        this.firmware = firmware;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public Profile(String id, String name, String category, String status, String owner) {
        super(id, name);
        this.category = category;
        this.status = status;
        this.owner = owner;
    }

    public String getTitle() {
        return this.title;
    }

    public String getDescription() {
        return this.description;
    }

    public void setVersion(String version) {
        this.version = version;

    }

    public String getModel() {
        return this.model;
    }

    public String getSerial() {
        return this.serial;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }

    public void attachEntry(BaseEntry newEntry) {
    }

    public void onStatusChanged(String status) {

    }

    public void onOwnerChanged(String ownername) {

    }

    public void onCategoryChanged(String category) {

    }

    public void onLocationChanged(String location) {

    }

    public void onFirmwareChanged(String version) {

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

    public Profile(String id, String name) {
        super(id, name);
    }
}
