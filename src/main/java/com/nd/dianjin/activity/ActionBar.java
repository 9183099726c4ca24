/*
 * Shows a download's state as text: the label at the state's ordinal, plus the whole percent while
 * downloading or paused. For example, progress 42.5 in the downloading state adds " 42%".
 */
package com.nd.dianjin.activity;

import android.content.Context;
import android.widget.TextView;

import com.nd.dianjin.other.AppDownloadStates.AppInstallState;
import com.nd.dianjin.other.DownloadBean;

public class ActionBar extends TextView {
    /**
     * Indexed by AppInstallState ordinal, so the entries must stay in the enum's declaration order
     * and match its count.
     */
    private static final String[] STATE_TEXTS = {
            "未安装", "等待下载", "正在下载", "已暂停", "已下载，可安装"
    };

    public ActionBar(Context context) {
        super(context);
    }

    public void showDownloadState(DownloadBean downloadBean) {
        AppInstallState state = downloadBean.getAppInstallState();
        String text = STATE_TEXTS[state.ordinal()];
        if (state == AppInstallState.APP_DOWNLOADING || state == AppInstallState.APP_DOWNLOAD_PAUSE) {
            text += " " + (int)downloadBean.getProgress() + "%";
        }
        setText(text);
    }
}
