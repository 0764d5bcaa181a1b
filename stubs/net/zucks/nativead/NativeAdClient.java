package net.zucks.nativead;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the Zucks in-feed ad client: load() hands one plain placeholder ad to the
 * listener on the main thread, fetching nothing.
 */
public class NativeAdClient {

    private final NativeAdListener listener;

    public NativeAdClient(Context context, String frameId, NativeAdListener listener) {
        this.listener = listener;
    }

    public void load() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onLoadAd(new NativeAd("PR", "AD", "https://example.com/"));
            }
        });
    }
}
