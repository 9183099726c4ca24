/*
 * Singleton broadcast receiver that turns download status broadcasts into state changes on the
 * download beans and redraws the views registered with it. handleIntent reads the file_url and
 * numeric type extras and passes control to one onTask handler. Each handler updates the matching
 * DownloadBean's install state and progress, adjusts AppDownloadManager's downloading and
 * installable id sets, and saves. It then calls refreshViews for whole views, or updateProgress
 * for progress widgets only. Views join through registerView, which gives them a ViewTag holding a
 * url and parent name, and leave through unregisterView or unregisterViewsByParent. The Context
 * kept from the latest onReceive is reused for lookups, toasts and install notifications.
 */
package com.nd.dianjin.appdownload;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.nd.dianjin.activity.ActionBar;
import com.nd.dianjin.activity.BannerView;
import com.nd.dianjin.activity.DownloadBar;
import com.nd.dianjin.other.AppDownloadManager;
import com.nd.dianjin.other.AppDownloadStates.AppInstallState;
import com.nd.dianjin.other.AppInstallHelper;
import com.nd.dianjin.other.DownloadBean;
import com.nd.dianjin.other.DownloadBeanLookup;
import com.nd.dianjin.other.Logger;
import com.nd.dianjin.other.ViewTag;
import com.nd.dianjin.ui.widget.CustomProgressBar;
import com.nd.dianjin.ui.widget.xlist.XListView;

import java.util.ArrayList;

public class DownloadReceiver extends BroadcastReceiver {
    /**
     * DownloadService uses this action as the receiver's IntentFilter, and handleIntent checks it
     * again, so a broadcast must carry exactly this action for any handler to run.
     */
    public static String ACTION_DOWNLOAD_HANDLE = "com.nd.dianjin.appdownload.DownloadHandleRecevier";

    /**
     * One shared instance, so views registered from anywhere and the receiver registered by
     * DownloadService use the same observer list.
     */
    private static DownloadReceiver instance = null;

    /**
     * Set on every onReceive and read by refreshViews, the handlers, Toast and AppInstallHelper;
     * it stays null until the first broadcast arrives.
     */
    private Context context;

    private static boolean enabled;

    /**
     * Synchronized so that concurrent first calls cannot create two instances with separate
     * observer lists.
     */
    public static synchronized DownloadReceiver getInstance() {
        if (instance == null) {
            instance = new DownloadReceiver();
        }
        return instance;
    }

    public void setEnabled(boolean enabled) {
        DownloadReceiver.enabled = enabled;
    }

    private boolean paused = false;

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    /**
     * Private so getInstance is the only way to obtain a receiver; the observer list exists from
     * construction, so register calls never see null.
     */
    private DownloadReceiver() {
        mObseverViews = new ArrayList<View>();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The field is stored before dispatch because the handlers read the field, not this
        // parameter.
        this.context = context;
        handleIntent(context, intent);
    }

    // 下载界面刷新
    private ArrayList<View> mObseverViews;

    /**
     * contains uses the view's identity, so registering the same view again keeps its first
     * ViewTag and ignores the new url and parentName. With an empty url the tag has no url, so
     * updateProgress never matches that view. The new tag replaces any tag the view held, and
     * every later cast in this class relies on it staying a ViewTag.
     */
    public void registerView(View view, String url, String parentName) {
        Logger.log("registerView", "registerView方法执行了-----"
                + view.getClass().getSimpleName() + "-----url" + url + "-----parentName="
                + parentName + "---view.hashcode=" + view.hashCode());
        if (!mObseverViews.contains(view)) {
            ViewTag tag = new ViewTag();
            if (!TextUtils.isEmpty(url)) {
                tag.setUrl(url);
            }
            tag.setParentName(parentName);
            view.setTag(tag);
            Logger.logDetail("registerView", "mObseverViews.add View" + view.hashCode());
            mObseverViews.add(view);
            Logger.logDetail("registerView", "mObseverViews.size" + mObseverViews.size());
        } else {
            Logger.logDetail("registerView", "mObseverViews.contains View" + view.hashCode());
        }
        Logger.log("DownloadReceiver", "registerView循环开始---mObseverViews.size="
                + mObseverViews.size());
        // This loop only logs, but it casts each tag to ViewTag, so a view whose tag was replaced
        // after registration fails here.
        for (View view1 : mObseverViews) {
            ViewTag mTag = (ViewTag)view1.getTag();
            Logger.log(
                    "DownloadReceiver",
                    "registerView方法中的遍历---url=" + mTag.getUrl() + "----parent="
                            + mTag.getParentName() + "-----view1.getClass().getSimpleName()="
                            + view1.getClass().getSimpleName() + "-----view1.hashcode="
                            + view1.hashCode());
        }
    }

    /** Removes the views registered under the given parent name, and those without a parent name. */
    public void unregisterViewsByParent(String parentName) {

        // Matches are collected first and removed afterwards, because removing from mObseverViews
        // inside the for-each loop would throw ConcurrentModificationException.
        ArrayList<View> list = new ArrayList<View>();
        for (View view : mObseverViews) {
            ViewTag tag = (ViewTag)view.getTag();
            String parent = tag.getParentName();
            if (parent == null || parent.equals(parentName)) {
                list.add(view);
            }
        }
        mObseverViews.removeAll(list);

    }

    /**
     * Asks every registered view to redraw from current bean state: lists get
     * notifyDataSetChanged, and ActionBar and BannerView get their bean handed to them again.
     */
    private void refreshViews() {
        for (View view : mObseverViews) {
            // ExpandableListView is tested before ListView because it is a subclass of ListView;
            // in the other order it would fall into the ListView branch.
            if (view instanceof ExpandableListView) {
                BaseExpandableListAdapter expandableAdapter = (BaseExpandableListAdapter)((ExpandableListView)view)
                        .getExpandableListAdapter();
                if (expandableAdapter != null) {
                    expandableAdapter.notifyDataSetChanged();
                }
            } else if (view instanceof ListView) {
                // On each refresh, pull-to-refresh is disabled while any app is downloading and
                // enabled again once none is.
                if (view instanceof XListView) {
                    Logger.log("nodifyListShowView", "nodifyListShowView方法下面的XXlistview");
                    // 正在下载XListview不允许刷新
                    ((XListView)view).setPullRefreshEnable(!AppDownloadManager.getInstance()
                            .isAppDownloading());
                }
                ListAdapter listAdapter = ((ListView)view).getAdapter();
                if (listAdapter != null) {
                    // A list with headers or footers wraps its adapter in HeaderViewListAdapter,
                    // so the inner adapter is unwrapped to notify it; both branches assume a
                    // BaseAdapter.
                    if (listAdapter instanceof HeaderViewListAdapter) {
                        BaseAdapter baseListAdapter = (BaseAdapter)((HeaderViewListAdapter)listAdapter)
                                .getWrappedAdapter();
                        baseListAdapter.notifyDataSetChanged();
                    } else {
                        BaseAdapter baseListAdapter = (BaseAdapter)listAdapter;
                        baseListAdapter.notifyDataSetChanged();
                    }
                }

            } else if (view instanceof ActionBar) {// 给ActionBar显示下载状态
                ActionBar mActionBar = (ActionBar)view;
                // Each bar looks up its bean by the url in its tag: ActionBar through findByUrl,
                // BannerView through findByUrlFallback. Nothing changes when the lookup returns
                // null.
                DownloadBeanLookup.initialize(context);
                String url = ((ViewTag)view.getTag()).getUrl();
                DownloadBean downloadBean = DownloadBeanLookup.findByUrl(url);
                if (downloadBean != null) {
                    mActionBar.showDownloadState(downloadBean);
                }
            } else if (view instanceof BannerView) {
                BannerView mBanner = (BannerView)view;
                DownloadBeanLookup.initialize(context);
                String url = ((ViewTag)view.getTag()).getUrl();
                DownloadBean downloadBean = DownloadBeanLookup.findByUrlFallback(url);
                if (downloadBean != null) {
                    Logger.log("DownloadReceiver", "notifyListShowView下的BannerView");
                    mBanner.setupDownloadInfo(downloadBean);
                }
            }
        }
    }

    public void unregisterView(View view) {

        Logger.log("registerView", "unregisterView--view.hashcode=" + view.hashCode());
        mObseverViews.remove(view);
    }

    /**
     * Only DownloadBar and CustomProgressBar views whose tag url equals url get the new value;
     * lists are not notified here, so they show it only at their next refreshViews.
     */
    private void updateProgress(String url, float progress) {
        for (View view : mObseverViews) {
            ViewTag tag = (ViewTag)view.getTag();
            String downloadurl = tag.getUrl();
            Logger.log("DownloadReceiver", "遍历mObseverViews-----downloadurl=" + downloadurl
                    + "---view.class=" + view.getClass().getName() + "---view.hashcode="
                    + view.hashCode());
            // handleIntent rejects empty urls, so url is not null here; a tag without a url simply
            // fails equals.
            if (view instanceof DownloadBar && url.equals(downloadurl)) {
                Logger.log("DownloadReceiver", "showDownloadProgress-----downloadurl="
                        + downloadurl + "---view.hashcode=" + view.hashCode());
                DownloadBar mDownload = (DownloadBar)view;
                mDownload.setProgress(progress);
            } else if (view instanceof CustomProgressBar && url.equals(downloadurl)) {
                CustomProgressBar mProgress = (CustomProgressBar)view;
                mProgress.setProgress(progress);
            }
        }
    }

    public void onTaskAdded(String url, boolean isWaiting) {
        Logger.log("DownloadReceiver", "DownloadReceiver.onTaskAdded called.");
        Logger.log("onTask", "onTaskAdded--- url=" + url);
        addTask(url, isWaiting);
    }

    /**
     * The state check makes a repeated completion broadcast for the same url do nothing, so the
     * bean is not saved again and the install notification is not raised twice. apkTotalsize is
     * not read.
     */
    public void onTaskCompleted(String url, long apkTotalsize) {
        DownloadBean downloadBean = AppDownloadManager.getInstance().getDownloadBeanByUrl(url);
        if (downloadBean != null
                && downloadBean.getAppInstallState() != AppInstallState.APP_DOWNLOADED_NOT_INSTALL) {
            Logger.log("onTask", "onTaskCompleted---downloadBean.name="
                    + downloadBean.getName());
            // Order matters: state, progress of 100 and the move from the downloading to the
            // installable id set are saved before views refresh and the install notice goes out,
            // so both see the final state.
            downloadBean.setAppInstallState(AppInstallState.APP_DOWNLOADED_NOT_INSTALL);
            downloadBean.setProgress(100f);
            AppDownloadManager.getInstance().removeDownloadingAppId(downloadBean.getId());
            AppDownloadManager.getInstance().addInstallableAppId(downloadBean.getId());
            AppDownloadManager.getInstance().save();
            refreshViews();
            AppInstallHelper.notifyInstallable(context, url);
        }
    }

    /**
     * progress must be a numeric string; a missing extra makes Float.parseFloat throw before any
     * view is updated. Progress widgets are updated even when no bean matches the url.
     */
    public void onTaskProgress(String url, String progress) {
        DownloadBean downloadBean = AppDownloadManager.getInstance().getDownloadBeanByUrl(url);
        if (downloadBean != null) {
            downloadBean.setProgress(Float.parseFloat(progress));
            Logger.log("onTask", "onTaskProgress--- downloadBean=" + downloadBean.getName());
        }
        updateProgress(url, Float.parseFloat(progress));
    }

    /**
     * The id leaves the downloading set but the bean stays with the manager; onTaskContinue later
     * re-adds the id. Lookup re-initialization and refresh run even when no bean matches.
     */
    public void onTaskPause(String url, String progress) {
        Logger.log("onTask", "onTaskPause--- url=" + url);
        DownloadBean downloadBean = AppDownloadManager.getInstance().getDownloadBeanByUrl(url);
        if (downloadBean != null) {
            Logger.log("onTask", "onTaskPause--- bean.name=" + downloadBean.getName());
            downloadBean.setAppInstallState(AppInstallState.APP_DOWNLOAD_PAUSE);
            downloadBean.setProgress(Float.parseFloat(progress));
            AppDownloadManager.getInstance().removeDownloadingAppId(downloadBean.getId());
            AppDownloadManager.getInstance().save();
        }
        DownloadBeanLookup.initialize(context);
        refreshViews();
    }

    public void onTaskContinue(String url, boolean isWaiting) {
        addTask(url, isWaiting);
        Logger.log("onTask", "onTaskContinue--- url=" + url);
    }

    /**
     * Only error code 1 shows the toast. For every code the bean returns to APP_NOT_INSTALLED and
     * leaves both id sets, while its progress value is kept.
     */
    public void onTaskError(String url, int error_code) {
        if (error_code == 1) {
            Toast.makeText(context, "存储空间容量已满", Toast.LENGTH_SHORT).show();
        }
        DownloadBean downloadBean = AppDownloadManager.getInstance().getDownloadBeanByUrl(url);
        if (downloadBean != null) {
            Logger.log("onTask", "onError--- bean.name=" + downloadBean.getName());
            downloadBean.setAppInstallState(AppInstallState.APP_NOT_INSTALLED);
            AppDownloadManager.getInstance().removeDownloadingAppId(downloadBean.getId());
            AppDownloadManager.getInstance().removeInstallableAppId(downloadBean.getId());
            AppDownloadManager.getInstance().save();
        }
        refreshViews();
    }

    // 任务删除
    public void onTaskDelete(String url) {
        // Unlike onTaskError, delete also resets progress to 0 and drops the bean from the manager
        // before saving.
        DownloadBean downloadBean = AppDownloadManager.getInstance().getDownloadBeanByUrl(url);
        if (downloadBean != null) {
            Logger.log("onTask", "onTaskDelete--- bean.name=" + downloadBean.getName());
            downloadBean.setAppInstallState(AppInstallState.APP_NOT_INSTALLED);
            downloadBean.setProgress(0);
            AppDownloadManager.getInstance().removeDownloadingAppId(downloadBean.getId());
            AppDownloadManager.getInstance().removeDownloadBean(downloadBean);
            AppDownloadManager.getInstance().save();
        }
        DownloadBeanLookup.initialize(context);
        refreshViews();
    }

    /**
     * Same transitions as onTaskCompleted but with no already-downloaded check, so every
     * file-exists broadcast notifies again; here the notice goes out before the views refresh.
     */
    public void onFileExists(String url) {
        DownloadBean downloadBean = AppDownloadManager.getInstance().getDownloadBeanByUrl(url);
        if (downloadBean != null) {
            Logger.log("onTask", "onFileExists--- bean.name=" + downloadBean.getName());
            downloadBean.setAppInstallState(AppInstallState.APP_DOWNLOADED_NOT_INSTALL);
            downloadBean.setProgress(100);
            AppDownloadManager.getInstance().removeDownloadingAppId(downloadBean.getId());
            AppDownloadManager.getInstance().addInstallableAppId(downloadBean.getId());
            AppDownloadManager.getInstance().save();
            AppInstallHelper.notifyInstallable(context, url);
            refreshViews();
        }
    }

    private void handleIntent(Context context, Intent intent) {
        // getAction is called without a null check, so the intent must carry an action; the
        // receiver's filter already limits delivery to ACTION_DOWNLOAD_HANDLE.
        if (intent != null && intent.getAction().equals(ACTION_DOWNLOAD_HANDLE)) {
            // A missing type extra also gives -1, which reaches default and does nothing.
            int type = -1;
            String url = intent.getStringExtra("file_url");
            if (!TextUtils.isEmpty(url)) {
                type = intent.getIntExtra("type", -1);
                // Codes 3, 4, 5 and 6 match the numbers DownloadService uses for pause, delete,
                // continue and add. 0, 1 and 99 exist only here.
                switch (type) {
                    case 0:
                        // 下载进度
                        onTaskProgress(url, intent.getStringExtra("progress_progress"));
                        break;
                    case 1:
                        // 下载完成
                        onTaskCompleted(url, intent.getLongExtra("file_size", 0));
                        break;
                    case 99: {
                        // A missing error_code defaults to 3, which goes to onTaskError without
                        // the toast.
                        int error_code = intent.getIntExtra("error_code", 3);
                        // error code 4: the file already exists
                        if (error_code == 4) {
                            onFileExists(url);
                        } else {
                            onTaskError(url, error_code);
                        }
                        Logger.logDetail("DownloadReceiver",
                                "Types is ERROR CODE is:" + error_code);
                    }
                        break;
                    case 3:
                        // 下载暂停
                        onTaskPause(url, intent.getStringExtra("progress_progress"));
                        break;
                    case 6:
                        onTaskAdded(url, intent.getBooleanExtra("is_waiting", false));
                        break;
                    case 5:
                        // 开始或继续下载下载
                        onTaskContinue(url, intent.getBooleanExtra("is_waiting", false));
                        break;
                    case 4:
                        onTaskDelete(url);
                        break;
                    default:
                        break;
                }

            } else {
                Logger.logDetail("DownloadReceiver", "url is null while hanldeIntent.");
            }
        }
    }

    /**
     * Both lookup variants are tried because they may return different bean objects for one url,
     * and each found bean is marked. If both return null, only the views refresh.
     */
    private void addTask(String url, boolean isWaiting) {
        DownloadBean downloadBeanTmp = DownloadBeanLookup.findByUrlFallback(url);
        updateDownloadState(downloadBeanTmp, isWaiting);

        DownloadBean downloadBean = DownloadBeanLookup.findByUrl(url);
        updateDownloadState(downloadBean, isWaiting);
        refreshViews();
    }

    /**
     * The id joins the downloading set whether the task runs or waits; isWaiting only chooses
     * APP_DOWNLOAD_WAITING or APP_DOWNLOADING before the bean is added to the manager.
     */
    private void updateDownloadState(DownloadBean downloadBean, boolean isWaiting) {
        if (downloadBean != null) {
            AppDownloadManager.getInstance().addDownloadingAppId(downloadBean.getId());
            if (!isWaiting) {
                downloadBean.setAppInstallState(AppInstallState.APP_DOWNLOADING);
                AppDownloadManager.getInstance().addDownloadBean(downloadBean);
            } else {
                downloadBean.setAppInstallState(AppInstallState.APP_DOWNLOAD_WAITING);
                AppDownloadManager.getInstance().addDownloadBean(downloadBean);
            }
        }
    }
}
