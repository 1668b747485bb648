/*
 * Shows a native alert over Unity's current activity, with a title, an HTML message with clickable
 * links, and one button. Pressing the button sends an empty Unity message to the given object and
 * method, but only when both names are non-empty.
 */
package com.tordalix.nativedialogplugin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import com.unity3d.player.UnityPlayer;

public class NativeDialogPlugin {
	public void showDialog(final String title_, final String message_, final String buttonText_,
			       final String callbackObject, final String callbackMethod)
	{
		final Activity activity = UnityPlayer.currentActivity;

		// The dialog is built and shown on the UI thread, so the caller may be on any thread.
		activity.runOnUiThread(new Runnable() {
			public void run() {
				CharSequence message = Html.fromHtml(message_);

				TextView tv = new TextView(activity);
				tv.setText(message);
				tv.setTextColor(Color.WHITE);
				tv.setMovementMethod(LinkMovementMethod.getInstance());

				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
				alertDialogBuilder.setTitle(title_);
				alertDialogBuilder.setView(tv);
				alertDialogBuilder.setPositiveButton(buttonText_, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (callbackObject != null && callbackMethod != null &&
						    !callbackObject.isEmpty() && !callbackMethod.isEmpty()) {
							UnityPlayer.UnitySendMessage(callbackObject, callbackMethod, "");
						}
					}
				});
				// Back and outside taps cannot close the dialog, so the button is the only way out
				// and always runs the callback check.
				alertDialogBuilder.setCancelable(false);

				AlertDialog alertDialog = alertDialogBuilder.create();
				alertDialog.show();
			}
		});
	}
}
