/*
 * Static store for values received through the custom scheme, kept in the private
 * SharedPreferences file named after the package. setUsingApplicationContext must be called first.
 * The write methods use the stored context directly. The read methods return the default, and the
 * delete method does nothing, while that context is null. Every write and delete uses commit, so
 * it completes before the call returns.
 */
package jp.co.evbelio.customurlscheme;

import android.content.Context;
import android.content.SharedPreferences;

public class SchemeSharedPreferenceAccesser {
	/**
	 * Shared by all methods; once set, it is never replaced.
	 */
	static Context usingApplicationContext;
    /**
     * どのアプリケーションのコンテキストを使うかセットする
     * @param i_context 使用するアプリケーションのコンテキスト
     */
    static void setUsingApplicationContext(Context i_context){
        // Later calls are ignored, so the context from the first call stays in use for the life of
        // the process.
        if(usingApplicationContext == null){
            // 最初に渡されたApplicationContextを保持しておく
            usingApplicationContext = i_context;
        }
    }
    
	/**
	 * SharedPreferenceへ書き込み
	 * @param i_key 書き込むときのキー
	 * @param i_value 値
	 */
	static void writeToSharedPreferenceInt(String i_key, int i_value){
		SharedPreferences shp = usingApplicationContext.getSharedPreferences(usingApplicationContext.getPackageName(), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = shp.edit();		
		editor.putInt(i_key, i_value);
		// commit writes before returning, so the value is stored before ReceiveActivity moves on.
		editor.commit();
	}

	/**
	 * SharedPreferenceへ書き込み
	 * @param i_key 書き込むときのキー
	 * @param i_value 値
	 */
	static void writeToSharedPreferenceString(String i_key, String i_value){
		SharedPreferences shp = usingApplicationContext.getSharedPreferences(usingApplicationContext.getPackageName(), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = shp.edit();		
		editor.putString(i_key, i_value);
		editor.commit();
	}

	/**
	 * SharedPreferenceから読み取り
	 * @param i_key キー
	 * @return 値
	 */
	static int readFromSharedPreferenceInt(String i_key, int i_defaultValue){
        // The default is returned both when no context is set and when the key is absent. For
        // example, reading a scheme with default 0 gives 1 after ReceiveActivity has recorded it,
        // and 0 otherwise.
        int retVal = i_defaultValue;
        if(usingApplicationContext != null){
        	SharedPreferences shp = usingApplicationContext.getSharedPreferences(usingApplicationContext.getPackageName(), Context.MODE_PRIVATE);
        	retVal = shp.getInt(i_key,i_defaultValue);
        }
        return retVal;
	}

	/**
	 * SharedPreferenceから読み取り
	 * @param i_key キー
	 * @return 値
	 */
	static String readFromSharedPreferenceString(String i_key, String i_defaultValue){
        // Same fallback as the int reader: the default is returned with no context or no stored
        // key.
        String retVal = i_defaultValue;
        if(usingApplicationContext != null){
        	SharedPreferences shp = usingApplicationContext.getSharedPreferences(usingApplicationContext.getPackageName(), Context.MODE_PRIVATE);
        	retVal = shp.getString(i_key,i_defaultValue);
        }
        return retVal;
	}

	/**
	 * SharedPreferenceから削除
	 * @param i_key キー
	 */
	static void deleteFromSharedPreference(String i_key){ 
		if(usingApplicationContext != null && i_key != "" && i_key != null){
			SharedPreferences shp = usingApplicationContext.getSharedPreferences(usingApplicationContext.getPackageName(), Context.MODE_PRIVATE);
			// The removal is committed at once, as the writes are.
			shp.edit().remove(i_key).commit();
		}
	}

}
