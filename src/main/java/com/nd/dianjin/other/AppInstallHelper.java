/*
 * Posts a notification that, when tapped, opens the package installer on a finished download's APK
 * file.
 */
package com.nd.dianjin.other;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class AppInstallHelper {
    public static void notifyInstallable(Context context, String url) {
        // The URL must match a bean held by the manager. The bean's name picks the APK file, and
        // its ID is both the request code and the notification ID, so a repeat call for the same
        // bean replaces its notification.
        DownloadBean bean = AppDownloadManager.getInstance().getDownloadBeanByUrl(url);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(DownloadTaskManager.getApkFile(bean.getName())),
                "application/vnd.android.package-archive");
        // Needed because the installer activity is started from outside an Activity context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Notification notification = new Notification.Builder(context)
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle(bean.getName())
                .setContentText("下载完成，点击安装")
                .setContentIntent(PendingIntent.getActivity(context, bean.getId(), intent,
                        PendingIntent.FLAG_IMMUTABLE))
                .setAutoCancel(true)
                .build();
        NotificationManager manager = (NotificationManager)context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(bean.getId(), notification);
    }
}
