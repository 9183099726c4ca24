/*
 * Drives DownloadService through onStartCommand against a local HTTP server. The server serves a
 * fixed 8000-byte body, honors Range starts and answers 404 for /missing. When hold is set, it
 * stops halfway until the release latch opens. That stall lets tests see downloads at exactly 50%
 * and pause, delete, queue and resume them. Each test then checks the bean's state and that the
 * APK bytes equal DATA.
 */
package com.nd.dianjin.appdownload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.nd.dianjin.other.AppDownloadManager;
import com.nd.dianjin.other.AppDownloadStates.AppInstallState;
import com.nd.dianjin.other.DownloadBean;
import com.nd.dianjin.other.DownloadTaskManager;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {
    /**
     * Filled from Random(1) in setUp, so every run serves the same bytes.
     */
    private static final byte[] DATA = new byte[8000];

    /**
     * Static and always increasing, so beans in the shared manager never reuse an ID across tests.
     */
    private static int nextId = 100;

    private final CountDownLatch release = new CountDownLatch(1);

    private volatile boolean hold;

    private HttpServer server;

    private DownloadService service;

    private AppDownloadManager manager = AppDownloadManager.getInstance();

    @Before
    public void setUp() throws Exception {
        new Random(1).nextBytes(DATA);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool lets several held transfers block on release at the same time.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            String range = exchange.getRequestHeaders().getFirst("Range");
            // Strips non-digits from the open-ended Range header, so "bytes=4000-" gives 4000.
            int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
            if (exchange.getRequestURI().getPath().equals("/missing")) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            exchange.sendResponseHeaders(range == null ? 200 : 206, DATA.length - from);
            OutputStream out = exchange.getResponseBody();
            // With hold set, a fresh request sends bytes 0 to 4000 and blocks. A resumed request
            // from 4000 gets max(4000, 4000) = 4000, so it sends nothing before the wait and then
            // the rest.
            int half = hold ? Math.max(from, DATA.length / 2) : DATA.length;
            out.write(DATA, from, half - from);
            out.flush();
            try {
                release.await();
            } catch (InterruptedException e) {
                return;
            }
            out.write(DATA, half, DATA.length - half);
            out.close();
        });
        server.start();
        service = Robolectric.buildService(DownloadService.class).create().get();
    }

    @After
    public void tearDown() {
        // Opens the latch so any handler still blocked can finish before the server stops.
        release.countDown();
        server.stop(0);
    }

    private DownloadBean add(String name) {
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
        DownloadBean bean = new DownloadBean(nextId++, name, url);
        manager.addDownloadBean(bean);
        send(6, bean);
        return bean;
    }

    /**
     * Calls onStartCommand directly with type, URL and name, then idles the main looper so the
     * resulting broadcasts are handled before returning.
     */
    private void send(int type, DownloadBean bean) {
        service.onStartCommand(new Intent(DownloadService.ACTION_DOWNLOAD_SERVICE).putExtra("type", type)
                .putExtra("file_url", bean.getUrl()).putExtra("file_name", bean.getName()), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls up to 200 times at 50 ms, about 10 s, idling the looper each time. The final assertion
     * fails the test on timeout.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private static void assertDownloaded(DownloadBean bean) throws Exception {
        await(() -> bean.getAppInstallState() == AppInstallState.APP_DOWNLOADED_NOT_INSTALL);
        assertEquals(100f, bean.getProgress(), 0);
        assertArrayEquals(DATA, Files.readAllBytes(DownloadTaskManager.getApkFile(bean.getName()).toPath()));
    }

    @Test
    public void addDownloadsAndNotifies_existingApkIsInstallable() throws Exception {
        DownloadBean bean = add("added");
        assertDownloaded(bean);
        NotificationManager notifications = (NotificationManager)service
                .getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(notifications).size());

        // Same name at a new URL: the APK already exists, so no transfer runs, yet the bean is
        // expected to become downloaded and a second notification to appear.
        DownloadBean again = new DownloadBean(nextId++, "added", bean.getUrl() + "?again");
        manager.addDownloadBean(again);
        send(6, again);
        assertDownloaded(again);
        assertEquals(2, shadowOf(notifications).size());
        // No bean is in the manager for this URL, and nothing is asserted, so the command only has
        // to complete.
        send(6, new DownloadBean(nextId++, "added", bean.getUrl() + "?none"));
    }

    @Test
    public void pauseThenContinueResumes_deleteRemovesFilesAndBean() throws Exception {
        hold = true;
        DownloadBean paused = add("paused");
        DownloadBean deleted = add("deleted");
        // Both stall at 4000 of 8000 bytes, which is exactly 50%.
        await(() -> paused.getProgress() == 50f && deleted.getProgress() == 50f);
        send(3, paused);
        assertEquals(AppInstallState.APP_DOWNLOAD_PAUSE, paused.getAppInstallState());
        assertEquals(50f, paused.getProgress(), 0);
        File dir = DownloadTaskManager.getDownloadDir();
        assertTrue(Arrays.toString(dir.list()).contains("deleted"));
        // Deleting should reset the state, remove the bean and every file carrying its name, and
        // leave no ID in the downloading set while the other download is paused.
        send(4, deleted);
        assertEquals(AppInstallState.APP_NOT_INSTALLED, deleted.getAppInstallState());
        assertNull(manager.getDownloadBeanByUrl(deleted.getUrl()));
        assertFalse(Arrays.toString(dir.list()).contains("deleted"));
        assertFalse(manager.isAppDownloading());
        // Released before continuing, so the resumed request, sent from byte 4000, can complete.
        release.countDown();
        send(5, paused);
        assertDownloaded(paused);
    }

    @Test
    public void thirdTaskWaits_stopAllThenStartAll() throws Exception {
        hold = true;
        DownloadBean first = add("first");
        DownloadBean second = add("second");
        DownloadBean third = add("third");
        // Only two transfers may run, so the third waits.
        assertEquals(AppInstallState.APP_DOWNLOAD_WAITING, third.getAppInstallState());
        // After type 7 all three are paused, including the one that was only waiting.
        send(7, first);
        for (DownloadBean bean : new DownloadBean[] {first, second, third}) {
            assertEquals(AppInstallState.APP_DOWNLOAD_PAUSE, bean.getAppInstallState());
        }
        // After type 2 the third waits again, so only the first two in insertion order got slots.
        send(2, first);
        assertEquals(AppInstallState.APP_DOWNLOAD_WAITING, third.getAppInstallState());
        // Once released, the first two finish, and the third starts when a slot frees.
        release.countDown();
        assertDownloaded(first);
        assertDownloaded(second);
        assertDownloaded(third);
    }

    @Test
    public void httpErrorEndsDownloading() throws Exception {
        // The 404 makes the transfer fail. That must empty the downloading set, reset the bean to
        // not installed and leave no APK.
        DownloadBean bean = add("missing");
        await(() -> !manager.isAppDownloading());
        assertEquals(AppInstallState.APP_NOT_INSTALLED, bean.getAppInstallState());
        assertFalse(DownloadTaskManager.getApkFile("missing").exists());
    }
}
