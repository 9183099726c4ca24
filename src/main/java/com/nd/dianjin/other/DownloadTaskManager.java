/*
 * Downloads APK files over HTTP into the download directory, running at most two transfers at once
 * and queuing the rest as waiting. Every change is reported as a broadcast Intent carrying the
 * file URL and a numeric type. Tasks are keyed by URL in insertion order, and all state changes
 * run under this manager's monitor. Each transfer runs on its own thread, which checks under the
 * lock that it is still the task's worker before writing each chunk, so pause and delete cancel it
 * just by clearing worker.
 */
package com.nd.dianjin.other;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.nd.dianjin.appdownload.DownloadReceiver;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;

public class DownloadTaskManager {
    private static final int MAX_RUNNING = 2;

    private Context context;

    /**
     * Insertion-ordered, so startWaiting promotes the oldest waiting task first. Finished and
     * deleted tasks leave the map; paused ones stay.
     */
    private LinkedHashMap<String, Task> tasks = new LinkedHashMap<String, Task>();

    public DownloadTaskManager(Context context) {
        this.context = context;
    }

    public static File getDownloadDir() {
        return new File(Environment.getExternalStorageDirectory(), "dianjin");
    }

    /**
     * Depends only on the name, so two downloads with the same name share one APK file.
     */
    public static File getApkFile(String name) {
        return new File(getDownloadDir(), name + ".apk");
    }

    public synchronized boolean isTaskExisting(String url) {
        return tasks.containsKey(url);
    }

    /**
     * If the APK already exists, sends a type 99 broadcast with error_code 4 and keeps no task.
     * Otherwise the task is stored and scheduled with type 6, running or waiting depending on free
     * slots.
     */
    public synchronized void addTask(String url, String name) {
        File apk = getApkFile(name);
        if (apk.exists()) {
            context.sendBroadcast(intent(url, 99).putExtra("error_code", 4));
            return;
        }
        Task task = new Task(url, apk);
        tasks.put(url, task);
        schedule(task, 6);
    }

    public synchronized void pauseTask(String url) {
        Task task = tasks.get(url);
        if (task != null && task.isActive()) {
            pause(task);
            startWaiting();
        }
    }

    public synchronized void continueTask(String url) {
        Task task = tasks.get(url);
        if (task != null && !task.isActive()) {
            schedule(task, 5);
        }
    }

    public synchronized void deleteTask(String url) {
        // Removing the task and clearing worker makes its thread return at its next chunk check,
        // and end then ignores it. Finished tasks are already gone from the map, so deleting one
        // does nothing.
        Task task = tasks.remove(url);
        if (task != null) {
            task.worker = null;
            task.part.delete();
            task.apk.delete();
            context.sendBroadcast(intent(url, 4));
            startWaiting();
        }
    }

    public synchronized void startAll() {
        for (Task task : tasks.values()) {
            if (!task.isActive()) {
                schedule(task, 5);
            }
        }
    }

    public synchronized void stopAll() {
        for (Task task : tasks.values()) {
            if (task.isActive()) {
                pause(task);
            }
        }
    }

    private Intent intent(String url, int type) {
        return new Intent(DownloadReceiver.ACTION_DOWNLOAD_HANDLE).putExtra("file_url", url)
                .putExtra("type", type);
    }

    private int countRunning() {
        int count = 0;
        for (Task task : tasks.values()) {
            if (task.worker != null) {
                count++;
            }
        }
        return count;
    }

    private void schedule(Task task, int type) {
        // Waiting is decided before the broadcast so the broadcast can carry is_waiting. For
        // example, with two workers alive countRunning returns 2, so the task waits and no thread
        // starts.
        task.waiting = countRunning() >= MAX_RUNNING;
        context.sendBroadcast(intent(task.url, type).putExtra("is_waiting", task.waiting));
        if (!task.waiting) {
            task.worker = new Thread(task);
            task.worker.start();
        }
    }

    private void pause(Task task) {
        // A null worker is the cancel signal for the running thread. The .part file is kept, so a
        // later continue resumes with a Range request.
        task.worker = null;
        task.waiting = false;
        context.sendBroadcast(intent(task.url, 3).putExtra("progress_progress",
                String.valueOf(task.percent)));
    }

    private void startWaiting() {
        for (Task task : tasks.values()) {
            if (task.waiting && countRunning() < MAX_RUNNING) {
                schedule(task, 5);
            }
        }
    }

    private synchronized void end(Task task, Intent intent) {
        // Only the task's current worker may end it, so a late error or completion from a paused
        // or deleted thread is dropped. The lock is reentrant, so run can call this while already
        // holding it.
        if (task.worker == Thread.currentThread()) {
            task.worker = null;
            tasks.remove(task.url);
            context.sendBroadcast(intent);
            startWaiting();
        }
    }

    private class Task implements Runnable {
        String url;

        File apk;

        /**
         * Bytes build up here and are renamed to the APK only after a full transfer, so an
         * existing APK means a finished file.
         */
        File part;

        Thread worker;

        boolean waiting;

        float percent;

        Task(String url, File apk) {
            this.url = url;
            this.apk = apk;
            this.part = new File(apk.getPath() + ".part");
        }

        boolean isActive() {
            return worker != null || waiting;
        }

        public void run() {
            try {
                long done = part.length();
                HttpURLConnection conn = (HttpURLConnection)new URL(url).openConnection();
                if (done > 0) {
                    conn.setRequestProperty("Range", "bytes=" + done + "-");
                }
                int code = conn.getResponseCode();
                // A 200 reply sends the whole file, so the count restarts at zero and the part
                // file is truncated below. Any status other than 200 or 206 becomes an error.
                if (code != HttpURLConnection.HTTP_PARTIAL) {
                    if (code != HttpURLConnection.HTTP_OK) {
                        throw new IOException("HTTP " + code);
                    }
                    done = 0;
                }
                long total = done + conn.getContentLength();
                apk.getParentFile().mkdirs();
                // Compares only the bytes still to fetch with the free space, e.g. 4000 on disk
                // and a 206 of 4000 give total 8000 and need 4000. A shortage ends the task with
                // error_code 1.
                if (total - done > apk.getParentFile().getUsableSpace()) {
                    end(this, intent(url, 99).putExtra("error_code", 1));
                    return;
                }
                InputStream in = conn.getInputStream();
                FileOutputStream out;
                synchronized (DownloadTaskManager.this) {
                    // Appends when resuming. A thread that has already lost ownership also appends
                    // instead of truncating a file a newer thread may be filling, and it then
                    // returns at its first chunk.
                    out = new FileOutputStream(part, done > 0 || worker != Thread.currentThread());
                }
                try {
                    byte[] buffer = new byte[4096];
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        synchronized (DownloadTaskManager.this) {
                            // Ownership is checked under the lock before each write, so no bytes
                            // are written after a pause or delete. Returning here runs the finally
                            // block and reports nothing.
                            if (worker != Thread.currentThread()) {
                                return;
                            }
                            out.write(buffer, 0, n);
                            done += n;
                            float old = percent;
                            percent = done * 100f / total;
                            // A progress broadcast goes out only when the whole percent changes,
                            // e.g. from 0 to 50.0 after 4000 of 8000 bytes.
                            if ((int)percent != (int)old) {
                                context.sendBroadcast(intent(url, 0).putExtra("progress_progress",
                                        String.valueOf(percent)));
                            }
                        }
                    }
                } finally {
                    out.close();
                    in.close();
                }
                synchronized (DownloadTaskManager.this) {
                    if (worker == Thread.currentThread() && part.renameTo(apk)) {
                        end(this, intent(url, 1).putExtra("file_size", apk.length()));
                    }
                }
            } catch (Exception e) {
                // Connection, HTTP status and I/O failures all end the task with error_code 3; end
                // drops this if the thread was replaced.
                Logger.log("DownloadTaskManager", "download failed: " + url + " " + e);
                end(this, intent(url, 99).putExtra("error_code", 3));
            }
        }
    }
}
