package com.melvodor.lobi.sdk.chat;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;

/**
 * Receives the game's app links (VIEW intents of the scheme the manifest gives it): hands the link
 * to LobiChat, which delivers it to the app-link listener or keeps it for one, and finishes.
 */
public class AppLinkActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri data = getIntent().getData();
        if (data != null) {
            LobiChat.onAppLink(data.toString());
        }
        finish();
    }
}
