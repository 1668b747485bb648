/*
 * Static helpers that let Unity copy text to, and read text from, the Android clipboard. Both do
 * the clipboard work on the UI thread of Unity's current activity. IsUpperApi11 picks the API:
 * ClipboardManager with ClipData on level 11 and above, android.text.ClipboardManager below that.
 * SetText returns at once and shows a toast after copying. GetText blocks its caller until the
 * UI-thread task returns the string.
 */
package jp.co.evbelio.clipboard;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Build;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

/**
 * クリップボード関連の処理
 */
public class Clipboard{
	/**
	 * テキストをクリップボードにセットする
	 * @param i_text セットするテキスト
	 */
	public static void SetText(final String i_text){
		final Activity activity = UnityPlayer.currentActivity;
		activity.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				if(IsUpperApi11()){
					ClipData.Item item = new ClipData.Item(i_text);
					String[] MimeType = new String[1];
					MimeType[0] = "text/plain";
					// The clip is labelled "text_data" and carries the single MIME type
					// text/plain.
					ClipData clipData = new ClipData(new ClipDescription("text_data",MimeType), item);
					ClipboardManager clipBoardManager =
							(ClipboardManager)activity.getSystemService(Context.CLIPBOARD_SERVICE);
					clipBoardManager.setPrimaryClip(clipData);
				}
				else{
					@SuppressWarnings("deprecation")
					android.text.ClipboardManager clipboard =
							(android.text.ClipboardManager)activity.getSystemService(Context.CLIPBOARD_SERVICE);
					clipboard.setText(i_text);
				}
	            
                // The toast shows after either branch: the copied text followed by a fixed
                // Japanese message.
                Toast toast = Toast.makeText(activity, i_text+"をコピーしました。", Toast.LENGTH_SHORT);
    			toast.show();
			}
		});
	}
	

	/**
	 * クリップボードに現在セットされているテキストを取得
	 * @return クリップボードに現在セットされているテキスト、コピーされたものがテキストでない場合や、何もコピーされていない場合空文字が返る。
	 */
	public static String GetText(){
		final Activity activity = UnityPlayer.currentActivity;
		// A FutureTask lets the calling thread wait for the result computed on the UI thread.
		FutureTask<String> futureResult = new FutureTask<String>(new Callable<String>() {
            @Override
            public String call() throws Exception {
                String returnStr = "";
                if (IsUpperApi11()) {
                    ClipboardManager clipBoardManager =
                            (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clipData = clipBoardManager.getPrimaryClip();
                    if (clipData != null) {
                        // Only the item at index 0 is read; any further items are ignored.
                        returnStr = clipData.getItemAt(0).getText().toString();
                    }
                }
                else {
                    @SuppressWarnings("deprecation")
                    android.text.ClipboardManager clipboard =
                            (android.text.ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                    returnStr = clipboard.getText().toString();
                }
                return returnStr;
            }
		});
        // If GetText is itself called on the UI thread, runOnUiThread runs the task at once, so
        // get() below returns without waiting.
        activity.runOnUiThread(futureResult);
        String retVal = "";
        try {
            // Blocks until the task finishes. Any exception from the task or from the wait is
            // swallowed, and the empty default is returned.
            retVal = futureResult.get();
        }
        catch (Exception e){
            //NOP
        }
		return retVal;
	}
	
	
	/**
	 * APIレベル11以上かどうか。
	 * @return APIレベル11以上ならtrue
	 */
	public static boolean IsUpperApi11(){
		// HONEYCOMB is API level 11, so level 11 itself returns true.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
			return true;
		}
		else{
			return false;
		}
	}
}
