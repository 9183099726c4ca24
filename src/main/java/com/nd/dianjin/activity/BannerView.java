/*
 * Shows a download's name followed by its progress cut to a whole percent, so name A at 100.0
 * gives "A 100%".
 */
package com.nd.dianjin.activity;

import android.content.Context;
import android.widget.TextView;

import com.nd.dianjin.other.DownloadBean;

public class BannerView extends TextView {
    public BannerView(Context context) {
        super(context);
    }

    public void setupDownloadInfo(DownloadBean downloadBean) {
        setText(downloadBean.getName() + " " + (int)downloadBean.getProgress() + "%");
    }
}
