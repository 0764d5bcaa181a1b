/*
 * Handles the local push broadcast. It posts a notification only when the current minute matches
 * today's unlock time, the action is the package's localpush action and the stored config has push
 * enabled. The notification opens MainActivity with an extra marking that launch, and the default
 * notification sound plays after it is posted.
 */
package com.dorretia.imikorg;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import java.util.Calendar;
import java.util.Date;

public class LocalNotificationReceiver extends BroadcastReceiver{
	/**
	 * Extra set to true on the MainActivity intent so that activity can tell it was opened from
	 * this notification.
	 */
	public static final String INTENT_KEY_LOCAL_PUSH = "INTENT_KEY_LOCAL_PUSH";
	private static final String TAG = LocalNotificationReceiver.class.getCanonicalName();

	@Override
	public void onReceive(Context context, Intent intent) {

		// 現在を取得
		Date date = new Date(System.currentTimeMillis());

		// 通知時刻を取得
		// Unlock time is placed on today's date, with seconds and milliseconds cleared.
		Calendar calUnlockTime = BaseObject.unlockTimeOn(date);

		// 分単位で比較する
		Calendar calCompNow = Calendar.getInstance();
		calCompNow.setTime(date);
		calCompNow.set(Calendar.SECOND, 0);
		calCompNow.set(Calendar.MILLISECOND, 0);
		Date dateUnlockTime = calUnlockTime.getTime();
		Date dateNow = calCompNow.getTime();
		// Both times have seconds and milliseconds cleared, so only a broadcast within the same
		// minute passes: with an unlock time of 12:00, a broadcast at 12:00:45 goes on and one at
		// 12:01:05 returns.
		int result = dateUnlockTime.compareTo(dateNow);
		if (result != 0) {
			return;
		}

		if (intent.getAction().equals(context.getPackageName()+".localpush") && SaveData.sharedInstance().loadConfig(context).push) {
			Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon); // 通知に表示する大きいアイコン
			
			// Local Push Notification (Main Activity)
			Intent actIntent = new Intent(context,MainActivity.class);
			actIntent.putExtra(INTENT_KEY_LOCAL_PUSH, true);
			NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
			builder.setWhen(System.currentTimeMillis());
			builder.setSmallIcon(R.drawable.icon);
			builder.setLargeIcon(largeIcon);
			builder.setTicker(DefineData.appPushTicker);
			builder.setContentTitle(DefineData.appName1);
			builder.setContentText(DefineData.appPushMessage);
			builder.setContentIntent(PendingIntent.getActivity(context, MainActivity.REQ_CODE, actIntent, Intent.FLAG_ACTIVITY_NEW_TASK)); // MainActivityを起動する
			// Tapping the notification also dismisses it.
			builder.setAutoCancel(true);
			NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			// Uses a fixed id of 0, so a new notification replaces any earlier one still showing.
			mNotificationManager.notify(0, builder.build());
			
			try {
				Uri notify = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
				// Plays the default notification sound; the phone's settings are left as they are.
				// Any failure is only logged.
				Ringtone ringtone = RingtoneManager.getRingtone(context, notify);
				ringtone.play();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
