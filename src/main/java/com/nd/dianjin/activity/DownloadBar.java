/*
 * Text view showing a percent value truncated toward zero, so 42.5 shows as "42%".
 */
package com.nd.dianjin.activity;

import android.content.Context;
import android.widget.TextView;

public class DownloadBar extends TextView {
    public DownloadBar(Context context) {
        super(context);
    }

    public void setProgress(float progress) {
        setText((int)progress + "%");
    }
}
