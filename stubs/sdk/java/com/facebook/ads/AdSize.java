// Stand-in for Facebook Audience Network (com.facebook.android:audience-network-sdk). There is no ad
// server behind it: a banner load serves nothing and reports success, or "no fill" when a test asked for it.
package com.facebook.ads;

public class AdSize {
    // A width of -1 means the full width of the parent.
    public static final AdSize BANNER_HEIGHT_50 = new AdSize(-1, 50);
    public static final AdSize BANNER_HEIGHT_90 = new AdSize(-1, 90);

    private final int width;
    private final int height;

    /**
     * Width and height in dp.
     */
    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
