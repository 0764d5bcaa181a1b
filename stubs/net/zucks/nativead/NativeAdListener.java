package net.zucks.nativead;

/**
 * Stand-in for the Zucks in-feed ad listener.
 */
public interface NativeAdListener {

    void onLoadAd(NativeAd nativeAd);

    void onFailure(Exception exception);

    void onNotExistAd();
}
