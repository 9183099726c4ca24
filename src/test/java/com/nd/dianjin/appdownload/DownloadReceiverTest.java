/*
 * Checks that views registered with the shared DownloadReceiver follow broadcasts for their URL
 * and stop once unregistered. Text views, the progress bar and the XListView header are checked
 * directly. Plain, X and expandable lists are watched through Counter observers on their adapters.
 * Each broadcast is followed by idling the main looper, so delivery finishes before the
 * assertions.
 */
package com.nd.dianjin.appdownload;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Looper;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.SimpleExpandableListAdapter;

import com.nd.dianjin.activity.ActionBar;
import com.nd.dianjin.activity.BannerView;
import com.nd.dianjin.activity.DownloadBar;
import com.nd.dianjin.other.AppDownloadManager;
import com.nd.dianjin.other.DownloadBean;
import com.nd.dianjin.ui.widget.CustomProgressBar;
import com.nd.dianjin.ui.widget.xlist.XListView;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DownloadReceiverTest {
    private Context context = Robolectric.buildService(DownloadService.class).create().get();

    private DownloadReceiver receiver = DownloadReceiver.getInstance();

    /**
     * Counts onChanged calls, meaning how often an adapter reported a data change while this
     * observer was registered.
     */
    private static class Counter extends DataSetObserver {
        int changes;

        @Override
        public void onChanged() {
            changes++;
        }
    }

    /**
     * Registers a list under the given URL and parent and returns a counter of its adapter's
     * change notifications. The layout ID 0 is never inflated because the adapter stays empty.
     */
    private Counter list(ListView view, String url, String parent) {
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, 0);
        Counter counter = new Counter();
        adapter.registerDataSetObserver(counter);
        view.setAdapter(adapter);
        receiver.registerView(view, url, parent);
        return counter;
    }

    private <T extends View> T register(T view, String url) {
        receiver.registerView(view, url, "screen");
        return view;
    }

    private void broadcast(String url, int type, String extra, String value) {
        context.sendBroadcast(new Intent(DownloadReceiver.ACTION_DOWNLOAD_HANDLE)
                .putExtra("file_url", url).putExtra("type", type).putExtra(extra, value));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void viewsFollowTheDownload_untilUnregistered() {
        String url = "http://views/a.apk";
        // Placed in the shared manager under url; the texts asserted below follow this bean's
        // name, state and progress.
        AppDownloadManager.getInstance().addDownloadBean(new DownloadBean(1, "A", url));
        ActionBar actionBar = register(new ActionBar(context), url);
        BannerView banner = register(new BannerView(context), url);
        DownloadBar bar = register(new DownloadBar(context), url);
        DownloadBar otherBar = register(new DownloadBar(context), "http://views/b.apk");
        CustomProgressBar progressBar = register(new CustomProgressBar(context), url);
        XListView xList = new XListView(context);
        Counter xListChanges = list(xList, null, "screen");
        Counter listChanges = list(new ListView(context), null, "kept");
        ExpandableListView expandable = new ExpandableListView(context);
        receiver.registerView(expandable, null, null);
        SimpleExpandableListAdapter expandableAdapter = new SimpleExpandableListAdapter(context,
                new ArrayList<>(), 0, new String[0], new int[0], new ArrayList<>(), 0,
                new String[0], new int[0]);
        Counter expandableChanges = new Counter();
        expandableAdapter.registerDataSetObserver(expandableChanges);
        expandable.setAdapter(expandableAdapter);
        // Position 0 of the wrapped adapter is the header TextView that XListView added.
        View header = xList.getAdapter().getView(0, null, xList);

        // The type 6 that addTask sends, with is_waiting false, should show the downloading label
        // at 0% and hide the header.
        broadcast(url, 6, "is_waiting", "false");
        assertEquals("正在下载 0%", actionBar.getText().toString());
        assertEquals(View.GONE, header.getVisibility());
        // 42.5 is truncated to 42 on both bar views, while the bar for the other URL keeps its
        // empty text.
        broadcast(url, 0, "progress_progress", "42.5");
        assertEquals("42%", bar.getText().toString());
        assertEquals("", otherBar.getText().toString());
        assertEquals(42, progressBar.getProgress());

        // Type 1, as sent on completion, should refresh each list twice, mark the bean downloaded,
        // show the header again and make the banner read "A 100%".
        broadcast(url, 1, "", "");
        assertEquals(2, listChanges.changes);
        assertEquals(2, xListChanges.changes);
        assertEquals(2, expandableChanges.changes);
        assertEquals("已下载，可安装", actionBar.getText().toString());
        assertEquals("A 100%", banner.getText().toString());
        assertEquals(View.VISIBLE, header.getVisibility());

        // Type 4, as sent by deleteTask, should return the label to the first state entry.
        broadcast(url, 4, "", "");
        assertEquals("未安装", actionBar.getText().toString());

        ListView single = new ListView(context);
        Counter singleChanges = list(single, null, "kept");
        // Unregistered before any broadcast, so its counter stays 0. Removing the screen parent
        // drops the text views and the XListView.
        receiver.unregisterView(single);
        receiver.unregisterViewsByParent("screen");
        broadcast(url, 4, "", "");
        // Over the two type 4 broadcasts the kept list gained two notifications, while the
        // XListView and the expandable list gained one each.
        assertEquals(4, listChanges.changes);
        assertEquals(3, xListChanges.changes);
        assertEquals(3, expandableChanges.changes);
        assertEquals(0, singleChanges.changes);
        broadcast(url, 3, "progress_progress", "0");
        // Clears the remaining kept registration from the shared receiver.
        receiver.unregisterViewsByParent("kept");
    }
}
