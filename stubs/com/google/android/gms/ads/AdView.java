/*
 * Stand-in for Google Mobile Ads' AdView. The ad service is not rebuilt here: this class only
 * gives MainActivity the lifecycle calls it makes, and shows no ads.
 */
package com.google.android.gms.ads;

/**
 * Unlike the library's AdView, this class is not a View, and pause, resume and destroy do nothing.
 */
public class AdView {
    public void destroy() {
    }

    public void pause() {
    }

    public void resume() {
    }
}
