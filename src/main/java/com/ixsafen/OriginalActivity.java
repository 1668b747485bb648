/*
 * Clears Unity's shared cache folders from the app's internal and external file storage once, on
 * first launch, and records that in a private preference so later launches skip it. It also
 * forwards push notification data from the intent when the activity resumes. onNewIntent swaps in
 * the newest intent so onResume reads the current notification. onResume hands the intent to the
 * rich-push handler, removes its rich URL, and sends any push id to Unity once, removing it so a
 * later resume does not send it again.
 */
package com.ixsafen;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;

import com.nifcloud.mbaas.ncmbfcmplugin.NCMBPush;
import com.unity3d.player.UnityPlayer;

import java.io.File;

public class OriginalActivity extends UnityPlayerActivity
{
	/**
	 * Appended to File.getPath(), which has no trailing separator, so the leading slash is needed.
	 */
	final String UNITY_CACHE_DIRECTORY = "/UnityCache/Shared/";
	final String INITIALIZE_PREFERENCE_FILE_NAME = "InitializePreference";

	/**
	 * Stored as ordinals, so reordering these constants would change what saved values mean.
	 */
	enum CacheClearState
	{
		NotClear,
		Cleard,
	}

	@Override
	public void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);

		//Unity4 Cache Clear(for Unity5)
		ClearUnityCacheForMigrateUnity4To5();

		// Enable hardware acceleration on API 19 and above
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
		{
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
					WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		}
	}

	private void ClearUnityCacheForMigrateUnity4To5()
	{
		int notClearValue = CacheClearState.NotClear.ordinal();
		int cleardValue = CacheClearState.Cleard.ordinal();

		SharedPreferences sharedPreference = UnityPlayer.currentActivity.getSharedPreferences(INITIALIZE_PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
		if (null == sharedPreference)
		{
			Log.d("Unity", "sharedPreference is null.");
		}
		else
		{
			// A missing key defaults to NotClear, so a fresh install also runs the clear once.
			int stateInt = sharedPreference.getInt("UNITY4_TO_5_TRANSLATE_CACHE_CLEAR", notClearValue);
			if (stateInt == notClearValue)
			{
				Log.d("Unity", "UNITY4_TO_5_TRANSLATE_CACHE_CLEAR flag is NotClear.");

				// Both helpers catch their own exceptions, so the flag below is saved even if
				// deletion fails.
				ClearUnityCacheInternalStorage();
				ClearUnityCacheExternalStorage();

				SharedPreferences.Editor editor = sharedPreference.edit();
				editor.putInt("UNITY4_TO_5_TRANSLATE_CACHE_CLEAR", cleardValue);
				// commit writes synchronously, so the flag is on disk before startup goes on.
				editor.commit();
			}
			else
			{
				Log.d("Unity", "UNITY4_TO_5_TRANSLATE_CACHE_CLEAR flag is Cleard.");
			}
		}
	}

	private void ClearUnityCacheInternalStorage()
	{
		String path = getInternalStorageFilesPath();
		if (null != path)
		{
			try
			{
				deleteDirectory(path + UNITY_CACHE_DIRECTORY);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	private void ClearUnityCacheExternalStorage()
	{
		String path = getExternalStorageFilesPath();
		if (null != path)
		{
			try
			{
				deleteDirectory(path + UNITY_CACHE_DIRECTORY);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

    private void deleteDirectory (String i_directoryPath) throws Exception
    {
        File directory = new File(i_directoryPath);
        // canWrite is false for a path that does not exist, so a missing cache folder is skipped.
        if (directory.canWrite() && directory.exists())
        {
        	recursiveDeleteFile(directory);
        }
    }

    private void recursiveDeleteFile(File i_file) throws Exception
    {
    	if (null != i_file && i_file.exists())
    	{
    		if (i_file.isDirectory())
            {
    			Log.d("Unity", "Will delete Directory files count = " + i_file.listFiles().length);

                // Children go first because File.delete cannot remove a non-empty directory.
                for (File child : i_file.listFiles())
                {
                	recursiveDeleteFile(child);
                }
            }

            Log.d("Unity", "Will delete CacheFile = " + i_file.getName());

            i_file.delete();
    	}
    }

	private String getInternalStorageFilesPath()
	{
		String filesPath = null;

		Activity activity = UnityPlayer.currentActivity;
		File file = activity.getFilesDir();
		if( null == file )
		{
			return filesPath;
		}
		filesPath = file.getPath();
		// An empty path is treated as unavailable, the same as null.
		if( null != filesPath && 0 < filesPath.length() )
		{
			return filesPath;
		}
		return null;
	}

	private String getExternalStorageFilesPath()
	{
		String dataPath = null;

		Activity activity = UnityPlayer.currentActivity;
		// getExternalFilesDir returns null when shared storage is unavailable, so the external
		// clear is skipped.
		File file = activity.getExternalFilesDir(null);
		if( null == file )
		{
			return dataPath;
		}
		dataPath = file.getPath();
		if( null != dataPath && 0 < dataPath.length() )
		{
			return dataPath;
		}
		return null;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		NCMBPush.richPushHandler(this, getIntent() );
		// Removed so a later resume on the same intent reaches the handler without the URL.
		getIntent().removeExtra("com.nifcloud.mbaas.RichUrl");
		String pushId = getIntent().getStringExtra("com.nifcloud.mbaas.PushId");
		if(pushId != null){
			UnityPlayer.UnitySendMessage("NCMBManager", "onAnalyticsReceived", pushId);
			getIntent().removeExtra("com.nifcloud.mbaas.PushId");
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		// Without this, getIntent in onResume would still return the intent the activity was
		// launched with.
		setIntent(intent);
	}
}
