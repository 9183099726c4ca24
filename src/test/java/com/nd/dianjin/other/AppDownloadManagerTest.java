/*
 * Round-trips AppDownloadManager through its saved file. A fresh instance gets two beans with the
 * same URL, so the second replaces the first, plus one ID in each set, and then saves. A second
 * fresh instance loads that file and must hold one bean with the replacement's name, paused state
 * and 30% progress, and equal ID sets.
 */
package com.nd.dianjin.other;

import static org.junit.Assert.assertEquals;

import com.nd.dianjin.other.AppDownloadStates.AppInstallState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppDownloadManagerTest {
    @Test
    public void saveIsReadBackByAFreshLoad() {
        AppDownloadManager manager = new AppDownloadManager();
        manager.addDownloadBean(new DownloadBean(1, "Old", "http://saved/a.apk"));
        DownloadBean bean = new DownloadBean(1, "A", "http://saved/a.apk");
        bean.setAppInstallState(AppInstallState.APP_DOWNLOAD_PAUSE);
        bean.setProgress(30f);
        manager.addDownloadBean(bean);
        manager.addDownloadingAppId(1);
        manager.addInstallableAppId(2);
        manager.save();

        // Constructing again re-reads downloads.dat instead of using the shared getInstance
        // object.
        AppDownloadManager loaded = new AppDownloadManager();
        assertEquals(1, loaded.getDownloadBeans().size());
        DownloadBean back = loaded.getDownloadBeanByUrl("http://saved/a.apk");
        assertEquals("A", back.getName());
        assertEquals(AppInstallState.APP_DOWNLOAD_PAUSE, back.getAppInstallState());
        assertEquals(30f, back.getProgress(), 0);
        assertEquals(manager.downloadingAppIds, loaded.downloadingAppIds);
        assertEquals(manager.installableAppIds, loaded.installableAppIds);
    }
}
