/*
 * Keeps the app-wide list of download beans and two sets of integer app IDs, and persists all
 * three to downloads.dat in the download directory with Java serialization. One instance is shared
 * through getInstance. The constructor loads the file and save writes it back, so the three
 * objects must be read in the same order save writes them. addDownloadBean keeps at most one bean
 * per URL by replacing a matching entry in place, and isAppDownloading is true exactly while the
 * downloading set is non-empty.
 */
package com.nd.dianjin.other;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashSet;

public class AppDownloadManager {
    private static AppDownloadManager instance = null;

    private ArrayList<DownloadBean> downloadBeans = new ArrayList<DownloadBean>();

    /**
     * Package-private so tests can compare the loaded sets with the saved ones.
     */
    HashSet<Integer> downloadingAppIds = new HashSet<Integer>();

    HashSet<Integer> installableAppIds = new HashSet<Integer>();

    public static synchronized AppDownloadManager getInstance() {
        if (instance == null) {
            instance = new AppDownloadManager();
        }
        return instance;
    }

    /**
     * Package-private so a test can build a fresh instance that re-reads the saved file. On any
     * load failure the error is logged, and fields not yet read keep their empty defaults, so a
     * half-read file can leave the beans loaded but the ID sets empty.
     */
    @SuppressWarnings("unchecked")
    AppDownloadManager() {
        File file = getSaveFile();
        if (file.exists()) {
            try {
                ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
                downloadBeans = (ArrayList<DownloadBean>)in.readObject();
                downloadingAppIds = (HashSet<Integer>)in.readObject();
                installableAppIds = (HashSet<Integer>)in.readObject();
                in.close();
            } catch (Exception e) {
                Logger.log("AppDownloadManager", "load failed: " + e);
            }
        }
    }

    private static File getSaveFile() {
        return new File(DownloadTaskManager.getDownloadDir(), "downloads.dat");
    }

    public ArrayList<DownloadBean> getDownloadBeans() {
        return downloadBeans;
    }

    /**
     * Linear scan comparing URLs with equals; returns null when nothing matches.
     */
    public DownloadBean getDownloadBeanByUrl(String url) {
        for (DownloadBean bean : downloadBeans) {
            if (bean.getUrl().equals(url)) {
                return bean;
            }
        }
        return null;
    }

    public void addDownloadBean(DownloadBean downloadBean) {
        DownloadBean old = getDownloadBeanByUrl(downloadBean.getUrl());
        if (old != null) {
            downloadBeans.set(downloadBeans.indexOf(old), downloadBean);
        } else {
            downloadBeans.add(downloadBean);
        }
    }

    /**
     * DownloadBean does not override equals, so only that exact object is removed.
     */
    public void removeDownloadBean(DownloadBean downloadBean) {
        downloadBeans.remove(downloadBean);
    }

    public void addDownloadingAppId(int id) {
        downloadingAppIds.add(id);
    }

    public void removeDownloadingAppId(int id) {
        downloadingAppIds.remove(id);
    }

    public void addInstallableAppId(int id) {
        installableAppIds.add(id);
    }

    public void removeInstallableAppId(int id) {
        installableAppIds.remove(id);
    }

    public boolean isAppDownloading() {
        return !downloadingAppIds.isEmpty();
    }

    public void save() {
        File file = getSaveFile();
        // Creates the download directory first, because the FileOutputStream below does not create
        // missing parent directories.
        file.getParentFile().mkdirs();
        try {
            ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file));
            out.writeObject(downloadBeans);
            out.writeObject(downloadingAppIds);
            out.writeObject(installableAppIds);
            out.close();
        } catch (Exception e) {
            Logger.log("AppDownloadManager", "save failed: " + e);
        }
    }
}
