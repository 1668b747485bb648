/*
 * Receives the alarm broadcast and posts the notification. On Android 8.0 and later it first
 * creates the notification channel. It then reads the message and key extras, builds a
 * notification with the fixed app-name title, and posts it with the key as its id. Tapping the
 * notification opens the activity named by the openPushStartActivity manifest meta-data, which
 * createMainActivityIntent loads by reflection.
 */
package jp.co.evbelio.derbyimpact.localnotification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

public class LocalNotificationReceiver extends BroadcastReceiver{
	private static final String OPEN_PUSH_START_ACTIVITY_KEY = "openPushStartActivity";		//起動するActivityを指定するキー名(AndroidManifest.xmlに書き込んだリソース名)
	private static final String CHANNEL_ID = "localpush_channel_1";		//Android8.0以上で利用するチャンネルID
	/**
	 * Used as the title of every notification.
	 */
	private static final String PUSH_NOTIFICATION_APPNAME = "ダービーインパクト";
	/**
	 * Reads the class name from the application's meta-data and loads that class. A missing
	 * package or class is rethrown as IllegalArgumentException, which propagates out of onReceive.
	 */
	private Intent createMainActivityIntent(Context context) {
		try {
			String intentClassName = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData.getString(OPEN_PUSH_START_ACTIVITY_KEY);
            Class<?> mainActivityClazz= Class.forName(intentClassName);
			return new Intent(context, mainActivityClazz);
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalArgumentException(e);
		} catch (ClassNotFoundException e) {
			throw new IllegalArgumentException(e);
		}
	}

	@Override
	public void onReceive(final Context context, final Intent intent) {
		//Android8.0（API 26）以上ではチャンネルを作成する
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			//----------------------
			//Channelクラスの生成(Android8.0から追加された)
			//----------------------
			NotificationManager manager = (NotificationManager) context.getSystemService( Context.NOTIFICATION_SERVICE);//NotificationManager取得
			// Creating a channel whose ID already exists does not make a duplicate, so this can
			// run on every broadcast.
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID,"Local Push Channel",NotificationManager.IMPORTANCE_DEFAULT);
			channel.enableLights(true); //本体のランプを光らせるかどうか
			channel.enableVibration(true);  //本体を振動させるかどうか
			channel.setLightColor(Color.GREEN); //本体ランプの色を変更する（red, greenなど）
			channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);   //ロック画面では内容を隠す
			manager.createNotificationChannel(channel);
		}
        String message = intent.getStringExtra("LOCAL_NOTIFICATION_MESSAGE");
        // Falls back to 0 when the extra is absent. notify uses the key as its id, so a later
        // notification with the same key replaces the one shown.
        Integer key = intent.getIntExtra("KEY", 0);

        NotificationCompat.Builder mBuilder = getNotificationSetting(context);
        mBuilder.setContentTitle(PUSH_NOTIFICATION_APPNAME);
        mBuilder.setContentText(message);

        //通知の発行
        NotificationManager notificationManager =(NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(key, mBuilder.build());
	}

    /**
     * 通知設定用
     * @param context コンテキスト
     * @return ビルダー
     */
	private NotificationCompat.Builder getNotificationSetting(Context context){
	    //アイコン指定
		int android_icon_id;
		// Below Lollipop the full app icon is used; from Lollipop on, a separate notification icon
		// is used.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {   //バージョンがLollipop未満の場合
			android_icon_id = R.drawable.app_icon;
		} else {
			android_icon_id = R.drawable.app_icon_notification;
		}
        //メインアクティビティを生成
		Intent intent = createMainActivityIntent(context);
		// FLAG_CANCEL_CURRENT cancels any earlier PendingIntent with this intent and request code
		// 0 before a new one is made.
		PendingIntent contentIntent = PendingIntent.getActivity( context, 0, intent,PendingIntent.FLAG_CANCEL_CURRENT);

		Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder mBuilder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {   //バージョンがO 以上の場合
			// On Android O and later the builder must name the channel created in onReceive; the
			// one-argument constructor covers older versions.
			mBuilder = new NotificationCompat.Builder(context, CHANNEL_ID);
		} else {
			mBuilder = new NotificationCompat.Builder(context);
		}
		mBuilder.setSmallIcon(android_icon_id);
		// The notification is removed when the user taps it.
		mBuilder.setAutoCancel(true);
		mBuilder.setSound(soundUri);
		mBuilder.setContentIntent(contentIntent);
		return mBuilder;
	}
}
