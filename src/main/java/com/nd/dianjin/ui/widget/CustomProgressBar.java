/*
 * Horizontal progress bar that takes a float percent and truncates it, so 42.5 becomes 42.
 */
package com.nd.dianjin.ui.widget;

import android.content.Context;
import android.widget.ProgressBar;

public class CustomProgressBar extends ProgressBar {
    public CustomProgressBar(Context context) {
        super(context, null, android.R.attr.progressBarStyleHorizontal);
    }

    public void setProgress(float progress) {
        // The int argument selects ProgressBar.setProgress(int), so this call does not recurse.
        setProgress((int)progress);
    }
}
