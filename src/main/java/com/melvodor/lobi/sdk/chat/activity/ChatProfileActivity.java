/*
 * Shows a user's profile, which comes as a Parcelable UserValue extra, with an icon, a name
 * rendered with emoticons, and back and game-profile buttons. The game-profile button passes the
 * user's external id to the static listener only when the "gameProfileCallbackEnabled" setting is
 * true and a listener is set. Otherwise it stores the id in TransactionDatastore under
 * "gameProfileCallbackPendingExid". onBackGameProfile is the single path to the listener.
 */
package com.melvodor.lobi.sdk.chat.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.melvodor.lobi.libnakamap.components.ActionBar;
import com.melvodor.lobi.libnakamap.components.ImageLoaderCircleView;
import com.melvodor.lobi.libnakamap.datastore.TransactionDatastore;
import com.melvodor.lobi.libnakamap.value.UserValue;
import com.melvodor.lobi.sdk.chat.LobiChat;
import com.melvodor.lobi.sdk.chat.R;
import com.melvodor.lobi.sdk.utils.EmoticonUtil;

/**
 * A user's profile: icon and name, and the game-profile action, which hands the user's external id to
 * the game's listener (LobiChat.setGameProfileListener), or keeps it until a listener is set.
 */
public class ChatProfileActivity extends Activity {
    /**
     * The extra key under which callers put the UserValue to show.
     */
    public static final String EXTRA_USER = "user";

    /** The game's listener; set by LobiChat.setGameProfileListener. */
    public static LobiChat.GameProfileCallback sGameProfileCallback;

    /** Hands the external id to the game's listener. */
    public static void onBackGameProfile(String exId) {
        // With no listener set, the call does nothing and the id is dropped.
        if (sGameProfileCallback != null) {
            sGameProfileCallback.onClickGameProfile(exId);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lobi_chat_profile_activity);
        // The extra must be present, because every view below reads from this user.
        final UserValue user = getIntent().getParcelableExtra(EXTRA_USER);

        ActionBar.BackableContent content = (ActionBar.BackableContent) ((ActionBar) findViewById(R.id.lobi_action_bar)).getContent();
        content.setText(R.string.lobi_profile);
        content.setOnBackButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        ((ImageLoaderCircleView) findViewById(R.id.lobi_profile_icon)).loadImage(user.getIcon());
        TextView name = (TextView) findViewById(R.id.lobi_profile_name);
        // The name is drawn with emoticon spans, not as plain text.
        name.setText(EmoticonUtil.getEmoticonSpannedText(this, user.getName()));
        findViewById(R.id.lobi_profile_game_profile).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both conditions must hold: the setting read with a default of false, and a
                // non-null listener.
                if (TransactionDatastore.getValue("gameProfileCallbackEnabled", false) && sGameProfileCallback != null) {
                    onBackGameProfile(user.getExId());
                } else {
                    // The id is stored and not delivered; the value may be null when the user has
                    // no external id.
                    TransactionDatastore.setValue("gameProfileCallbackPendingExid", user.getExId());
                }
                // The screen closes after either path.
                finish();
            }
        });
    }
}
