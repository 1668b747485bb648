/*
 * Shows one web page in an activity: the action bar is titled from the EXTRA_TITLE string extra,
 * its back button finishes the activity, and the WebView loads the EXTRA_URL string extra.
 */
package com.melvodor.lobi.sdk.chat.activity;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.melvodor.lobi.libnakamap.PathRoutedActivity;
import com.melvodor.lobi.libnakamap.components.ActionBar;
import com.melvodor.lobi.sdk.chat.R;

/**
 * The invitation page (path /invitation): titled with EXTRA_TITLE, it loads EXTRA_URL and follows
 * its links in place.
 */
public class InvitationActivity extends PathRoutedActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lobi_invitation_activity);
        ActionBar.BackableContent content = (ActionBar.BackableContent) ((ActionBar) findViewById(R.id.lobi_action_bar)).getContent();
        content.setText(getIntent().getStringExtra("EXTRA_TITLE"));
        content.setOnBackButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        WebView webView = (WebView) findViewById(R.id.lobi_invitation_web_view);
        // A plain WebViewClient makes the WebView load clicked links itself rather than hand them
        // to another app.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getIntent().getStringExtra("EXTRA_URL"));
    }
}
