/*
 * Lets the user name a new group and makes it on the server by joining a freshly generated
 * external id with that name. The done button passes the trimmed name to create, but only when it
 * is not empty. create shows a progress dialog attached to the API callback. On success the
 * returned group is stored for the current user, a refresh broadcast goes to the group list, and
 * the activity finishes.
 */
package com.melvodor.lobi.sdk.chat.activity.group;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.melvodor.lobi.libnakamap.PathRoutedActivity;
import com.melvodor.lobi.libnakamap.components.ActionBar;
import com.melvodor.lobi.libnakamap.components.CustomProgressDialog;
import com.melvodor.lobi.libnakamap.datastore.AccountDatastore;
import com.melvodor.lobi.libnakamap.datastore.TransactionDatastore;
import com.melvodor.lobi.libnakamap.net.APIRes;
import com.melvodor.lobi.libnakamap.net.CoreAPI;
import com.melvodor.lobi.libnakamap.utils.GroupValueUtils;
import com.melvodor.lobi.libnakamap.utils.NakamapBroadcastManager;
import com.melvodor.lobi.libnakamap.value.UserValue;
import com.melvodor.lobi.sdk.chat.R;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Path "/new": names a new private group and makes it on the server (a join by a new external id,
 * which makes the group), then goes back to the group list, which loads it.
 */
public class CreateGroupActivity extends PathRoutedActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lobi_create_group_activity);
        ActionBar.BackableContent content = (ActionBar.BackableContent) ((ActionBar) findViewById(R.id.lobi_action_bar)).getContent();
        content.setText(R.string.lobi_create_group);
        content.setOnBackButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        final EditText name = (EditText) findViewById(R.id.lobi_create_group_name);
        findViewById(R.id.lobi_create_group_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Names made only of spaces are ignored, and others are trimmed, so "  Team  " is
                // sent as "Team".
                if (!TextUtils.isEmpty(name.getText().toString().trim())) {
                    create(name.getText().toString().trim());
                }
            }
        });
    }

    private void create(String name) {
        final UserValue user = AccountDatastore.getCurrentUser();
        Map<String, String> params = new HashMap<String, String>();
        params.put("token", user.getToken());
        // Each call makes a new random id. Joining it with a name set asks the server to make a
        // group under that id.
        params.put("group_ex_id", UUID.randomUUID().toString());
        params.put("name", name);
        CustomProgressDialog progress = new CustomProgressDialog(this);
        progress.setMessage(getString(R.string.lobi_loading_loading));
        CoreAPI.DefaultAPICallback<APIRes.PostGroupJoinWithExId> callback =
                new CoreAPI.DefaultAPICallback<APIRes.PostGroupJoinWithExId>(this) {
            @Override
            public void onResponse(final APIRes.PostGroupJoinWithExId response) {
                super.onResponse(response);
                // The group is stored under the user's uid before the broadcast, so the list can
                // find it when it refreshes.
                TransactionDatastore.setGroupDetail(GroupValueUtils.convertToGroupDetailValue(response.group), user.getUid());
                // The broadcast and finish are posted to the UI thread, since the response may
                // arrive on another thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        NakamapBroadcastManager.getInstance(CreateGroupActivity.this)
                                .sendBroadcast(new Intent(GroupListActivity.ACTION_REFRESH));
                        finish();
                    }
                });
            }
        };
        // The dialog is attached to the callback and shown before the request is sent.
        callback.setProgress(progress);
        progress.show();
        CoreAPI.postGroupJoinWithExId(params, callback);
    }
}
