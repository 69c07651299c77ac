/*
 * Runs NotifyingService's single check against a stored threshold and inspects what it leaves
 * under the app's notification id. check writes the threshold where the activity's dialog stores
 * it and lets Launch.runServiceCheck run the worker once. It then confirms that the service
 * stopped itself and returns the notification, or null if there is none.
 */
package cn.com.prinerex.superclean;

import static cn.com.prinerex.superclean.Launch.install;
import static cn.com.prinerex.superclean.Launch.notificationManager;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.text.format.Formatter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class NotifyingServiceTest {
    private static final long MB = 1024 * 1024;
    private final Application application = RuntimeEnvironment.getApplication();

    private Notification check(int threshold) throws InterruptedException {
        application.getSharedPreferences("menuIsShowNotification", Context.MODE_PRIVATE).edit()
                .putInt("isShowNotification", threshold).commit();
        ServiceController<NotifyingService> service = Launch.runServiceCheck();
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        return shadowOf(notificationManager()).getNotification(20130812);
    }

    @Test
    public void alwaysThresholdPostsYellowBetween50And80MB() throws Exception {
        install("com.example.big", "Big", 50 * MB);
        install("com.example.small", "Small", 10 * MB);
        // The total cache is 50 + 10 = 60 MB. With threshold 1, the icon is yellow, and the text
        // is that formatted total plus notify__release_memory.
        Notification notification = check(1);
        assertEquals(R.drawable.ic_clean_cache_yellow, notification.icon);
        assertEquals(application.getString(R.string.app_name), notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(Formatter.formatFileSize(application, 60 * MB) + application.getString(R.string.notify__release_memory),
                notification.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void overThresholdPostsRedAboveThreeTimesIt() throws Exception {
        install("com.example.big", "Big", 35 * MB);
        // 35 MB against a threshold of 10 gives the red icon, not the yellow one.
        assertEquals(R.drawable.ic_clean_cache_red, check(10).icon);
    }

    @Test
    public void underThresholdRemovesTheNotification() throws Exception {
        install("com.example.small", "Small", 5 * MB);
        notificationManager().notify(20130812, new Notification());
        // 5 MB stays under a threshold of 20, so the check removes the notification posted just
        // before.
        assertNull(check(20));
    }
}
