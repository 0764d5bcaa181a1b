/*
 * Sends broadcasts inside the app through LocalBroadcastManager. One shared instance, created on
 * first use of sharedDefault, builds an Intent whose action is the given name and attaches the
 * value as an extra under the given tag.
 */
package com.dorretia.imikorg;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

public class NotificationCenter extends Application {

    // シングルトン
    private static class NotificationCenterHolder {
        private static final NotificationCenter instance = new NotificationCenter();
    }
    public static NotificationCenter sharedDefault() {
        return NotificationCenterHolder.instance;
    }

    NotificationCenter() {}

    public void postString(Context context, String name, String tag, String value) {
        Intent intent = new Intent(name);

        // With a null tag the value is dropped, and receivers get an intent that carries only the
        // action.
        if (tag != null) {
            intent.putExtra(tag, value);
        }
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public void postBoolean(Context context, String name, String tag, Boolean value) {
        Intent intent = new Intent(name);

        if (tag != null) {
            intent.putExtra(tag, value);
        }
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
