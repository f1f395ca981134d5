package com.pelvinor.cloud.beacon;

public class DetailedEntry extends BaseEntry {
    private String code;
    private String value;
    private String label;
    private String kind;

    public DetailedEntry(String textId, String value, String kind, String label, String code, String iconId) {
        super(textId, value);
        this.kind = kind;
        this.label = label;
        this.code = code;
        this.value = iconId;
    }

    public String getValue() {
        return this.value;
    }

    public String getCode() {
        return this.code;
    }

    public String getLabel() {
        return this.label;
    }

    public String getKind() {
        return this.kind;
    }
}
