package cn.com.prinerex.superclean;

import static cn.com.prinerex.superclean.Launch.idleUntil;
import static cn.com.prinerex.superclean.Launch.install;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.text.format.Formatter;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final long MB = 1024 * 1024;
    private MainActivity activity;
    private ListView list;

    private void start() throws InterruptedException {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        list = activity.findViewById(R.id.lv_clean_cache);
        idleUntil(() -> list.getAdapter() != null);
    }

    private String status() {
        return ((TextView) activity.findViewById(R.id.tv_clean_cache_status)).getText().toString();
    }

    @Test
    public void scanListsOnlyAppsWithCacheAndTheirTotal() throws Exception {
        install("com.example.big", "Big", 3 * MB);
        install("com.example.none", "None", 0);
        install("com.example.small", "Small", MB);
        start();

        String total = Formatter.formatFileSize(activity, 4 * MB);
        assertEquals(activity.getString(R.string.clear_app) + 2 + activity.getString(R.string.release_memory) + total,
                status());
        assertEquals(total, shadowOf(activity).getResultIntent().getStringExtra("count"));
        Set<String> rows = new HashSet<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.tv_clean_item_name)).getText() + " "
                    + ((TextView) row.findViewById(R.id.tv_clean_item_mem)).getText());
        }
        String cache = activity.getString(R.string.cache_size_value);
        Set<String> expected = new HashSet<String>();
        expected.add("Big " + cache + Formatter.formatFileSize(activity, 3 * MB));
        expected.add("Small " + cache + Formatter.formatFileSize(activity, MB));
        assertEquals(expected, rows);
    }

    @Test
    public void withNothingCachedTheButtonSpinsAndRescans() throws Exception {
        install("com.example.none", "None", 0);
        start();
        assertEquals(activity.getString(R.string.very_clean) + activity.getString(R.string.no_cache), status());

        install("com.example.big", "Big", 3 * MB);
        ListAdapter before = list.getAdapter();
        View button = activity.findViewById(R.id.iv_clean_it_cache);
        button.performClick();
        assertNotNull(button.getAnimation());
        idleUntil(() -> list.getAdapter() != before);
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    public void cleanFreesCacheToastsRescansAndRemovesTheNotification() throws Exception {
        install("com.example.big", "Big", 3 * MB);
        start();
        Launch.notificationManager().notify(20130812, new Notification());

        ListAdapter before = list.getAdapter();
        activity.findViewById(R.id.iv_clean_it_cache).performClick();
        idleUntil(() -> list.getAdapter() != before);
        assertEquals(activity.getString(R.string.deleted_cache), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(Launch.notificationManager()).getNotification(20130812));
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    public void tappingARowOpensThatAppsDetails() throws Exception {
        install("com.example.big", "Big", 3 * MB);
        start();

        list.performItemClick(null, 0, 0);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", intent.getAction());
        assertEquals("package:com.example.big", intent.getDataString());
    }
}
