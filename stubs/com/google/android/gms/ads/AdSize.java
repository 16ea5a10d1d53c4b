// Stand-in for Google Play services' ads (no registry here serves them): the banner sizes, in dp.
package com.google.android.gms.ads;

public final class AdSize {
    public static final AdSize LARGE_BANNER = new AdSize(320, 100);
    public static final AdSize MEDIUM_RECTANGLE = new AdSize(300, 250);

    final int width;
    final int height;

    private AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
