/*
 * Mutable holder pairing a URL with a parent name; both stay null until their setters are called.
 */
package com.nd.dianjin.other;

public class ViewTag {
    private String url;

    private String parentName;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getParentName() {
        return parentName;
    }

    public void setParentName(String parentName) {
        this.parentName = parentName;
    }
}
