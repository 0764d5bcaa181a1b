package jp.maio.sdk.android;

/**
 * Stand-in for the maio SDK's listener: the two callbacks the app uses.
 */
public interface MaioAdsListener {

    void onFinishedAd(int playTime, boolean skipped, int duration, String zoneEid);

    void onClosedAd(String zoneEid);
}
