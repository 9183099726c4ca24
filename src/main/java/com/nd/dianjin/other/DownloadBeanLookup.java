/*
 * Caches the manager's beans by URL when initialize runs. findByUrlFallback scans the manager's
 * live list when the cache has no entry, which covers beans added after initialize.
 */
package com.nd.dianjin.other;

import android.content.Context;

import java.util.HashMap;

public class DownloadBeanLookup {
    private static HashMap<String, DownloadBean> beans = new HashMap<String, DownloadBean>();

    /**
     * Adds or overwrites entries without clearing the map, so a repeat call keeps entries for
     * beans removed since.
     */
    public static void initialize(Context context) {
        for (DownloadBean bean : AppDownloadManager.getInstance().getDownloadBeans()) {
            beans.put(bean.getUrl(), bean);
        }
    }

    public static DownloadBean findByUrl(String url) {
        return beans.get(url);
    }

    public static DownloadBean findByUrlFallback(String url) {
        DownloadBean bean = findByUrl(url);
        return bean != null ? bean : AppDownloadManager.getInstance().getDownloadBeanByUrl(url);
    }
}
