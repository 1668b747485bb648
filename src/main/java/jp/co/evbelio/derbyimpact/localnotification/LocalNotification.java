/*
 * Schedules and cancels local notifications for Unity. sendLocalNotification sets a wake-up alarm
 * that broadcasts the message and key to LocalNotificationReceiver at the given time.
 * deleteLocalNotification cancels that alarm. Both build their PendingIntent from the receiver
 * class and the primary key as request code, which is how a delete finds the alarm that a send
 * registered.
 */
package jp.co.evbelio.derbyimpact.localnotification;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.Calendar;

public class LocalNotification{
	/**
	 * ローカル通知を実施する
	 * @param i_message 通知するメッセージ
	 * @param i_unixTime 通知する時間(UnixTime)
	 * @param i_primaryKey ローカル通知のユニークなID
	 */
	public static void sendLocalNotification(String i_message, long i_unixTime, int i_primaryKey){
		Log.d("Unity", "sendLocalNotification called.");
		Log.d("Unity", "i_message="+i_message);
		Log.d("Unity", "i_unixTime="+i_unixTime);
		Log.d("Unity", "i_primaryKey="+i_primaryKey);

		// 通知開始
        Activity activity = UnityPlayer.currentActivity;
		Context context = activity.getApplicationContext();
	
		//Intentの作成
		Intent intent = new Intent(context, LocalNotificationReceiver.class);
		//Intentにメッセージを登録
		intent.putExtra( "LOCAL_NOTIFICATION_MESSAGE", i_message);
		// The receiver uses KEY as the notification id, so each key shows as its own notification.
		intent.putExtra( "KEY", i_primaryKey);
	
		//Calendarを取得
		Calendar calendar = Calendar.getInstance();

		// 通知する時刻をセット
		calendar.setTimeInMillis(i_unixTime);
	
		//ブロードキャストを投げるPendingIntent
		PendingIntent sender = PendingIntent.getBroadcast( context, i_primaryKey, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	
		//AlarmManagerを作成
		AlarmManager am = (AlarmManager)context.getSystemService( Context.ALARM_SERVICE );
		// RTC_WAKEUP counts in wall-clock time and wakes the device when the alarm is due.
		am.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), sender);
	}

	/**
	 * ローカル通知を削除する。(通知時間に到達して発火済みの場合は通知は来ません。。)
	 * @param i_primaryKey 削除するローカルプッシュのプライマリキー
	 */
	public static void deleteLocalNotification(int i_primaryKey){
		Log.d("Unity", "deleteLocalNotification called. 1234");
		Log.d("Unity", "i_primaryKey="+i_primaryKey);
        Activity activity = UnityPlayer.currentActivity;
        if(activity ==null) return;
        Context context = activity.getApplicationContext();
	    if(context == null) return;
		//Intentの作成
		Intent intent = new Intent(context, LocalNotificationReceiver.class);
		//ブロードキャストを投げるPendingIntent
		PendingIntent sender = PendingIntent.getBroadcast(context, i_primaryKey, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		//AlarmManagerを作成して、未処理のプッシュを削除する
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		am.cancel(sender);
		// Also cancels the PendingIntent itself, so it can no longer be sent.
		sender.cancel();
		Log.d("Unity", "deleteLocalNotification end.");
	}
}
