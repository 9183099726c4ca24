/*
 * Lists the five install and download states a download bean moves through.
 */
package com.nd.dianjin.other;

public class AppDownloadStates {
    public enum AppInstallState {
        APP_NOT_INSTALLED, APP_DOWNLOAD_WAITING, APP_DOWNLOADING, APP_DOWNLOAD_PAUSE, APP_DOWNLOADED_NOT_INSTALL
    }
}
