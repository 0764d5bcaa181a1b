package net.zucks.nativead;

/**
 * Stand-in for the Zucks in-feed ad: the three fields the app shows and opens.
 */
public class NativeAd {

    public final String title;
    public final String productName;
    public final String landingUrl;

    NativeAd(String title, String productName, String landingUrl) {
        this.title = title;
        this.productName = productName;
        this.landingUrl = landingUrl;
    }
}
