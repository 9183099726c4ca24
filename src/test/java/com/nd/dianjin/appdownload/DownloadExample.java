/*
 * Manual download run that reads the URL and name from the url and name system properties, adds a
 * bean, and starts DownloadService with a type 6 command. It then polls every 50 ms, printing the
 * bean's state and progress whenever they change, until no app ID remains in the downloading set.
 * Finally it prints the APK path and its size, or "missing".
 */
package com.nd.dianjin.appdownload;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.nd.dianjin.other.AppDownloadManager;
import com.nd.dianjin.other.DownloadBean;
import com.nd.dianjin.other.DownloadTaskManager;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DownloadExample {
    @Test
    public void download() throws Exception {
        String url = System.getProperty("url");
        String name = System.getProperty("name");
        AppDownloadManager manager = AppDownloadManager.getInstance();
        DownloadBean bean = new DownloadBean(1, name, url);
        manager.addDownloadBean(bean);
        Intent intent = new Intent(DownloadService.ACTION_DOWNLOAD_SERVICE).putExtra("type", 6)
                .putExtra("file_url", url).putExtra("file_name", name);
        Robolectric.buildService(DownloadService.class, intent).create().startCommand(0, 1);
        String last = "";
        // At most 1200 polls of 50 ms each, which is about a minute.
        for (int i = 0; i < 1200; i++) {
            // Idling the main looper delivers pending broadcasts, so the bean shows their effect
            // before it is read.
            shadowOf(Looper.getMainLooper()).idle();
            String now = bean.getAppInstallState() + " " + bean.getProgress() + "%";
            if (!now.equals(last)) {
                System.out.println(now);
                last = now;
            }
            if (!manager.isAppDownloading()) {
                break;
            }
            Thread.sleep(50);
        }
        File apk = DownloadTaskManager.getApkFile(name);
        System.out.println("APK " + apk + " " + (apk.exists() ? apk.length() + " bytes" : "missing"));
    }
}
