/*
 * Holds one app's label, package name, icon and cache size, both in bytes and as preformatted
 * text. All fields are final and are set only by the constructor.
 */
package cn.com.prinerex.superclean.model;

import android.graphics.drawable.Drawable;

/**
 * One installed app with cache above zero, as CacheInfoProvider measured it.
 */
public class CacheItem {
    private final String name;
    private final String packageName;
    private final Drawable icon;
    private final long cacheSize;
    private final String cacheSizeText;

    /**
     * The text is taken as given and is not checked against cacheSize; CacheInfoProvider formats
     * it from the same value.
     */
    public CacheItem(String name, String packageName, Drawable icon, long cacheSize, String cacheSizeText) {
        this.name = name;
        this.packageName = packageName;
        this.icon = icon;
        this.cacheSize = cacheSize;
        this.cacheSizeText = cacheSizeText;
    }

    public String getName() {
        return name;
    }

    public String getPackageName() {
        return packageName;
    }

    public Drawable getIcon() {
        return icon;
    }

    public long getCacheSize() {
        return cacheSize;
    }

    /**
     * The size as Formatter.formatFileSize gives it.
     */
    public String getCacheSizeText() {
        return cacheSizeText;
    }
}
