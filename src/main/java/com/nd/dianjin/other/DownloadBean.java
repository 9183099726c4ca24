/*
 * Serializable record of one download: ID, display name, URL, progress as a percent from 0 to 100,
 * and install state, which starts as not installed.
 */
package com.nd.dianjin.other;

import com.nd.dianjin.other.AppDownloadStates.AppInstallState;

import java.io.Serializable;

/**
 * No equals override, so lists compare beans by identity.
 */
public class DownloadBean implements Serializable {
    private int id;

    private String name;

    private String url;

    /**
     * Percent complete, such as 42.5; the views cut it to a whole number.
     */
    private float progress;

    private AppInstallState appInstallState = AppInstallState.APP_NOT_INSTALLED;

    public DownloadBean(int id, String name, String url) {
        this.id = id;
        this.name = name;
        this.url = url;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public float getProgress() {
        return progress;
    }

    public void setProgress(float progress) {
        this.progress = progress;
    }

    public AppInstallState getAppInstallState() {
        return appInstallState;
    }

    public void setAppInstallState(AppInstallState appInstallState) {
        this.appInstallState = appInstallState;
    }
}
