/*
 * Creates a Unity player bound to this activity when it is created, and makes the player's view
 * the whole screen content.
 */
package com.ixsafen;

import android.app.Activity;
import android.os.Bundle;

import com.unity3d.player.UnityPlayer;

/**
 * Hosts the Unity player view, which sets UnityPlayer.currentActivity.
 */
public class UnityPlayerActivity extends Activity
{
	protected UnityPlayer mUnityPlayer;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The player takes this activity as its context.
		mUnityPlayer = new UnityPlayer(this);
		setContentView(mUnityPlayer);
	}
}
