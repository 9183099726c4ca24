/*
 * Background service that owns a DownloadTaskManager and turns start commands into task
 * operations. onCreate builds the manager and registers the shared DownloadReceiver for
 * ACTION_DOWNLOAD_HANDLE, and onDestroy unregisters it, so status broadcasts are handled only
 * while the service exists. onStartCommand reads the type and file_url extras and calls the
 * matching manager method.
 */
package com.nd.dianjin.appdownload;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.text.TextUtils;

import com.nd.dianjin.other.DownloadTaskManager;
import com.nd.dianjin.other.Logger;

public class DownloadService extends Service {
    /**
     * Start intents must carry exactly this action; any other action is ignored by onStartCommand.
     */
    public static String ACTION_DOWNLOAD_SERVICE = "com.nd.dianjin.appdownload.DownloadService";

    private DownloadTaskManager taskManager;

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.log("DownloadService", "DownloadService is create..");
        taskManager = new DownloadTaskManager(this);
        // Registration happens once per service lifetime and is paired with unregisterReceiver in
        // onDestroy on the same singleton.
        registerReceiver(DownloadReceiver.getInstance(),
                new IntentFilter(DownloadReceiver.ACTION_DOWNLOAD_HANDLE));
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service is driven only through
        // startService intents.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.log("DownloadService", "onStartCommand.");
        // The intent can be null when the system restarts a sticky service, the mode the default
        // return below gives on current targets.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_DOWNLOAD_SERVICE.equals(action)) {
                // A missing type extra yields -1, which reaches default and does nothing.
                int type = intent.getIntExtra("type", -1);
                String url;
                switch (type) {
                    case 2:
                        Logger.log("DownloadService", "  --START DOWNLAODTASK--");
                        taskManager.startAll();
                        break;

                    case 7:
                        Logger.log("DownloadService", "  --STOP DOWNLAODTASK--");
                        taskManager.stopAll();
                        break;

                    case 3: {
                        Logger.log("DownloadService", "  --PAUSE DOWNLAODTASK--");
                        url = intent.getStringExtra("file_url");
                        if (!TextUtils.isEmpty(url)) {
                            taskManager.pauseTask(url);
                        }
                    }
                        break;

                    case 6: {
                        url = intent.getStringExtra("file_url");
                        Logger.log("DownloadService", "  --ADD DOWNLAODTASK--");
                        String name = intent.getStringExtra("file_name");
                        // The existence check keeps a repeated add command from creating a second
                        // task for the same url. Empty urls are skipped, while name may be null.
                        if (!TextUtils.isEmpty(url) && !taskManager.isTaskExisting(url)) {
                            taskManager.addTask(url, name);
                        }
                    }
                        break;
                    case 5:
                        Logger.log("DownloadService", "  --CONTINUE DOWNLAODTASK--");
                        url = intent.getStringExtra("file_url");
                        if (!TextUtils.isEmpty(url)) {
                            taskManager.continueTask(url);
                        }
                        break;

                    case 4:
                        Logger.log("DownloadService", "  --DELETE DOWNLAODTASK--");
                        url = intent.getStringExtra("file_url");
                        if (!TextUtils.isEmpty(url)) {
                            taskManager.deleteTask(url);
                        }
                        break;
                    default:
                        break;
                }

            }
        }

        // The superclass supplies the default start mode, which on current targets asks the system
        // to restart the service after its process is killed.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // The same singleton instance registered in onCreate is unregistered here, before the
        // superclass teardown.
        unregisterReceiver(DownloadReceiver.getInstance());
        super.onDestroy();
    }
}
