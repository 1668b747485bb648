package com.melvodor.lobi.sdk.chat.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;

import com.melvodor.lobi.libnakamap.value.UserValue;
import com.melvodor.lobi.sdk.LobiCore;

/**
 * Opens the chat SDK's screens that have no path.
 */
public class ChatSDKModuleBridge {

    /** Opens the profile of a user. */
    public static void startChatProfile(UserValue user) {
        Context context = LobiCore.sharedInstance().getContext();
        Intent intent = new Intent(context, ChatProfileActivity.class);
        intent.putExtra(ChatProfileActivity.EXTRA_USER, (Parcelable) user);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
