/*
 * Drives the app end to end under Robolectric and prints what it sees instead of asserting. Its
 * static helpers install, idleUntil, runServiceCheck and notificationManager are shared by
 * MainActivityTest and NotifyingServiceTest. Packages go into the shadow package manager before
 * the activity is built, because the scan reads them as it starts. The list is read only after its
 * adapter appears, and the service check runs last.
 */
package cn.com.prinerex.superclean;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageStats;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Not a test: the host's part. Robolectric stands in for the device. This installs the apps of
 * stubs/apps.txt (or -Dapps=FILE; one a line: package, label, cache bytes), starts MainActivity
 * as Android does, prints what the screen lists, then runs NotifyingService's first check and
 * prints its notification. Run with: mvn -q test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void start() throws Exception {
        for (String line : Files.readAllLines(Paths.get(System.getProperty("apps", "stubs/apps.txt")))) {
            String[] fields = line.split(",", 3);
            // Lines with fewer than three comma fields, such as blank ones, are skipped, and a
            // third field that is not a whole number makes parseLong throw and stops the run. For
            // example, "com.example.big, Big, 3145728" installs Big with 3 MB of cache.
            if (fields.length == 3) {
                install(fields[0].trim(), fields[1].trim(), Long.parseLong(fields[2].trim()));
            }
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.lv_clean_cache);
        idleUntil(() -> list.getAdapter() != null);
        System.out.println(((TextView) activity.findViewById(R.id.tv_clean_cache_status)).getText());
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A null convertView makes the adapter build a fresh row for each position.
            android.view.View row = list.getAdapter().getView(i, null, list);
            System.out.println("  " + ((TextView) row.findViewById(R.id.tv_clean_item_name)).getText()
                    + "  " + ((TextView) row.findViewById(R.id.tv_clean_item_mem)).getText());
        }

        ServiceController<NotifyingService> service = runServiceCheck();
        // The shadow manager gives null when nothing was posted under this id, which prints as
        // none.
        Notification notification = shadowOf(notificationManager()).getNotification(20130812);
        System.out.println(notification == null ? "Notification: none"
                : "Notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                        + " - " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        service.destroy();
    }

    /** Installs a package on the stand-in device with the given cache size. */
    static void install(String packageName, String label, long cacheBytes) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        // loadLabel returns nonLocalizedLabel when it is set, so the label shows without any
        // string resource.
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.flags = ApplicationInfo.FLAG_INSTALLED;
        PackageStats stats = new PackageStats(packageName);
        stats.cacheSize = cacheBytes;
        // Registering the stats with the package lets the reflective getPackageSizeInfo call
        // answer with this cacheSize.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addPackage(info, stats);
    }

    /** Runs the main looper, where the size answers arrive, until the background work is done. */
    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // At most 1000 rounds 10 ms apart, about ten seconds. On timeout it returns quietly, and
        // the caller's own checks then fail.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // A last idle runs whatever was queued alongside the change that met the condition.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Creates NotifyingService and lets its worker make one check; opening stopSignal ends it after that. */
    static ServiceController<NotifyingService> runServiceCheck() throws InterruptedException {
        ServiceController<NotifyingService> service = Robolectric.buildService(NotifyingService.class).create();
        NotifyingService.stopSignal.open();
        // isStoppedBySelf turns true once the service calls stopSelf, which marks its one check as
        // over.
        idleUntil(() -> shadowOf(service.get()).isStoppedBySelf());
        return service;
    }

    static NotificationManager notificationManager() {
        return (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
