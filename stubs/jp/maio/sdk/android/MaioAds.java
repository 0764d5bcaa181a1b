package jp.maio.sdk.android;

import android.app.Activity;

/**
 * Stand-in for the maio rewarded video ad SDK: it plays no video. Once init has run an ad can be
 * shown, and show() reports one finished, not skipped, view to the listener given to init.
 */
public final class MaioAds {

    private static MaioAdsListener listener;

    private MaioAds() {}

    public static void setAdTestMode(boolean testMode) {
    }

    public static void init(Activity activity, String mediaId, MaioAdsListener maioAdsListener) {
        listener = maioAdsListener;
    }

    public static boolean canShow() {
        return listener != null;
    }

    public static void show() {
        if (listener != null) {
            listener.onFinishedAd(15, false, 15, "");
            listener.onClosedAd("");
        }
    }
}
