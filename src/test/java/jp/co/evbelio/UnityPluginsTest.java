/*
 * Robolectric tests of three native plugins a Unity game calls: a dialog, the clipboard and local
 * notifications. Each test first launches OriginalActivity and clears UnityPlayer.messages, where
 * callbacks to Unity land as a target, a method and an argument. After a call whose effect is
 * posted, the tests idle the main looper before checking that effect.
 */
package jp.co.evbelio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.ixsafen.OriginalActivity;
import com.tordalix.nativedialogplugin.NativeDialogPlugin;
import com.unity3d.player.UnityPlayer;

import jp.co.evbelio.clipboard.Clipboard;
import jp.co.evbelio.derbyimpact.localnotification.LocalNotification;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UnityPluginsTest {
    /**
     * The application context that the system services are read from.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void launch() {
        UnityPlayer.messages.clear();
        // Launching OriginalActivity first gives every test a running activity.
        Robolectric.buildActivity(OriginalActivity.class).setup();
    }

    private AlertDialog showDialog(String object, String method) {
        // The dialog body is given as HTML.
        new NativeDialogPlugin().showDialog("Title", "<b>Hello</b>", "OK", object, method);
        shadowOf(Looper.getMainLooper()).idle();
        // The latest dialog Robolectric saw shown, which the posted show has created by the time
        // the looper idles.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void dialogShowsAndItsButtonCallsBack() {
        AlertDialog dialog = showDialog("Obj", "OnClose");
        assertTrue(dialog.isShowing());
        assertEquals("Title", shadowOf(dialog).getTitle().toString());
        // The bold tags are rendered, which leaves Hello as the text.
        assertEquals("Hello", ((TextView) shadowOf(dialog).getView()).getText().toString());
        assertEquals("OK", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The button sends the callback with an empty third part.
        assertEquals("Obj/OnClose/", String.join("/", UnityPlayer.messages.get(0)));

        // With an empty method name the button sends nothing, so the count stays at one.
        showDialog("Obj", "").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, UnityPlayer.messages.size());
    }

    @Test
    public void clipboardSetAndGetText() {
        // An empty clipboard reads as an empty string, not null.
        assertEquals("", Clipboard.GetText());
        Clipboard.SetText("derby");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("derby", ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText());
        // Setting the text also shows a toast with the copied text.
        assertEquals("derbyをコピーしました。", ShadowToast.getTextOfLatestToast());
        assertEquals("derby", Clipboard.GetText());
    }

    @Test
    public void localNotificationIsScheduledPostedOpenedAndCancelled() throws Exception {
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        LocalNotification.sendLocalNotification("Race starts", 5000L, 7);
        // getNextScheduledAlarm takes the alarm off the shadow's list.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        // The given 5000 is used unchanged as the wake-up time.
        assertEquals(5000L, alarm.triggerAtTime);

        // Firing the alarm's intent, as the system would, posts the notification under id 7.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(7);
        assertEquals("ダービーインパクト", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Race starts", notification.extras.getString(Notification.EXTRA_TEXT));
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        // A tap on the notification opens OriginalActivity.
        assertEquals(OriginalActivity.class.getName(), open.getComponent().getClassName());

        LocalNotification.sendLocalNotification("Later", 9000L, 8);
        // Only the alarm for id 8 remains, since the first one was taken above.
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
        LocalNotification.deleteLocalNotification(8);
        // Deleting by id 8 cancels that alarm.
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
    }
}
