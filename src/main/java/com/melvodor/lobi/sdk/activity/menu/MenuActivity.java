/*
 * Shows the settings screen with the current user's icon and name, and a back button that closes
 * the screen. The static starter opens it from the app context that LobiCore keeps, so
 * LobiCore.setup must already have run. onCreate reads the user from AccountDatastore, so a user
 * must also be signed in.
 */
package com.melvodor.lobi.sdk.activity.menu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.melvodor.lobi.libnakamap.components.ActionBar;
import com.melvodor.lobi.libnakamap.components.ImageLoaderCircleView;
import com.melvodor.lobi.libnakamap.datastore.AccountDatastore;
import com.melvodor.lobi.libnakamap.value.UserValue;
import com.melvodor.lobi.sdk.LobiCore;
import com.melvodor.lobi.sdk.chat.R;

/**
 * The settings screen: the current user's account (icon and name).
 */
public class MenuActivity extends Activity {

    /** Opens the settings from the chat SDK's screens; the flag's meaning is not given by its caller. */
    public static void startSettingMenuFromChatSDK(boolean flag) {
        // The context is the application context from setup, or null before setup; the flag
        // parameter is not read here.
        Context context = LobiCore.sharedInstance().getContext();
        // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from an application
        // context, not from an activity.
        context.startActivity(new Intent(context, MenuActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lobi_menu_activity);
        // The action bar's content is expected to be a BackableContent; its back button simply
        // calls finish.
        ActionBar.BackableContent content = (ActionBar.BackableContent) ((ActionBar) findViewById(R.id.lobi_action_bar)).getContent();
        content.setText(R.string.lobi_setting);
        content.setOnBackButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Reads the current user, which must be signed in, or the next two lines fail on a null
        // user.
        UserValue user = AccountDatastore.getCurrentUser();
        ((ImageLoaderCircleView) findViewById(R.id.lobi_profile_icon)).loadImage(user.getIcon());
        ((TextView) findViewById(R.id.lobi_profile_name)).setText(user.getName());
    }
}
