/*
 * Entry activity for a custom URL scheme. It stores in shared preferences that the scheme was
 * received, along with the value of the uri query parameter. After a short delay it starts
 * UnityPlayerActivity and finishes itself. The static handler and mThisActivity hold the activity
 * across that delay.
 */
package jp.co.evbelio.customurlscheme;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.ixsafen.UnityPlayerActivity;

public class ReceiveActivity extends Activity {
    // プロトコルに付加されるクエリ名のリスト
	static final String [] uriQueryParameterList = {"uri"};
	/**
	 * Cleared after the hand-off, so a later message with no new activity does nothing.
	 */
	private static Activity mThisActivity;
    private static Handler mMoveActivityHandler = new Handler(){
		
		@Override
		public void handleMessage(Message msg){
			if(mThisActivity != null){
				Intent intent = new Intent(mThisActivity.getApplication(), UnityPlayerActivity.class);
			    // CLEAR_TOP removes any activities stacked above an existing UnityPlayerActivity
			    // in the task.
			    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			    mThisActivity.startActivity(intent);
			    mThisActivity.finish();
			    mThisActivity = null;
			}
		}
	};
	
    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );

        // ApplicationContextを保持しておく
        SchemeSharedPreferenceAccesser.setUsingApplicationContext(getApplicationContext());

        // 受け取ったスキームを保存
        SchemeSharedPreferenceAccesser.writeToSharedPreferenceInt(getIntent().getData().getScheme(), 1);
        
        Intent intent = getIntent();
        if( Intent.ACTION_VIEW.equals(intent.getAction()) ){
            // 有効なUriが渡されているか判定
            Uri uri = intent.getData();
            if (uri != null) {
            	// URIクエリの値をSharedPreferenceへ保存
            	for(int i = 0; i < uriQueryParameterList.length; ++i){
            		String value = uri.getQueryParameter(uriQueryParameterList[i]);
            		// A missing parameter gives null, and putString treats null as removing that
            		// key.
            		SchemeSharedPreferenceAccesser.writeToSharedPreferenceString(uriQueryParameterList[i], value);
            	}
            }
        }

		mThisActivity = this;
		// 少し待ってメインのActivityに遷移する
		mMoveActivityHandler.sendEmptyMessageDelayed(0, 10);
    }
    @Override
    public void onBackPressed(){
		// 戻るボタンはこのアクティビティにとってはなにもしないようにする
  	
    }
}
