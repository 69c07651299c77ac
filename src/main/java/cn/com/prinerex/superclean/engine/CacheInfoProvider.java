/*
 * Measures per-app cache through the package manager's hidden getPackageSizeInfo and requests
 * freeing through freeStorageAndNotify, both found by reflection. queryCacheSize turns the
 * callback answer into a blocking return. loadCacheItems walks every installed package with it to
 * build the list and remember the total. getCacheSize sums the same sizes without building items,
 * and clearCache sends the free request without waiting for any result.
 */
package cn.com.prinerex.superclean.engine;

import android.content.Context;
import android.content.pm.IPackageDataObserver;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.os.ConditionVariable;
import android.text.format.Formatter;

import cn.com.prinerex.superclean.model.CacheItem;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

/**
 * Measures and clears app cache through the package manager's hidden size and storage calls,
 * reached by reflection. The size answer arrives in a binder callback, so the measuring calls
 * block and must run off the UI thread.
 */
public class CacheInfoProvider {
    /**
     * Set only by loadCacheItems, and zero until that first runs; getCacheSize leaves it alone.
     */
    private long totalCacheSize;

    /**
     * Returns an item for each installed app whose cache is above zero, and keeps their sum for
     * getTotalCacheSize. An app whose size cannot be read is left out.
     */
    public List<CacheItem> loadCacheItems(Context context) {
        PackageManager packageManager = context.getPackageManager();
        List<CacheItem> items = new ArrayList<CacheItem>();
        long total = 0;
        for (PackageInfo packageInfo : packageManager.getInstalledPackages(0)) {
            try {
                long cacheSize = queryCacheSize(packageManager, packageInfo.packageName);
                // A zero cache and a failed reading both give 0, so neither makes an item nor adds
                // to the total; Big 3 MB, None 0 and Small 1 MB give two items and a 4 MB total.
                if (cacheSize > 0) {
                    items.add(new CacheItem(packageInfo.applicationInfo.loadLabel(packageManager).toString(),
                            packageInfo.packageName, packageInfo.applicationInfo.loadIcon(packageManager),
                            cacheSize, Formatter.formatFileSize(context, cacheSize)));
                    total += cacheSize;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        totalCacheSize = total;
        return items;
    }

    public long getTotalCacheSize() {
        return totalCacheSize;
    }

    /**
     * Measures the total cache of all installed apps anew.
     */
    public long getCacheSize(Context context) throws SecurityException, NoSuchMethodException,
            IllegalArgumentException, IllegalAccessException, InvocationTargetException {
        PackageManager packageManager = context.getPackageManager();
        long total = 0;
        for (PackageInfo packageInfo : packageManager.getInstalledPackages(0)) {
            // Unlike loadCacheItems, any failure here ends the whole sum and reaches the caller.
            total += queryCacheSize(packageManager, packageInfo.packageName);
        }
        return total;
    }

    /**
     * Asks the system to free as much app cache as it can.
     */
    public void clearCache(Context context) {
        try {
            // The null observer means nothing reports when freeing ends, and any failure is only
            // printed.
            PackageManager.class.getMethod("freeStorageAndNotify", long.class, IPackageDataObserver.class)
                    .invoke(context.getPackageManager(), Long.MAX_VALUE, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private long queryCacheSize(PackageManager packageManager, String packageName) throws NoSuchMethodException,
            IllegalAccessException, InvocationTargetException {
        // A one-element array lets the anonymous callback hand back a value, since it can capture
        // only effectively final locals.
        final long[] cacheSize = new long[1];
        final ConditionVariable answered = new ConditionVariable();
        PackageManager.class.getMethod("getPackageSizeInfo", String.class, IPackageStatsObserver.class)
                .invoke(packageManager, packageName, new IPackageStatsObserver.Stub() {
                    @Override
                    public void onGetStatsCompleted(PackageStats stats, boolean succeeded) {
                        if (succeeded) {
                            cacheSize[0] = stats.cacheSize;
                        }
                        // Opened on failure too, so block returns once any answer comes.
                        answered.open();
                    }
                });
        answered.block();
        return cacheSize[0];
    }
}
