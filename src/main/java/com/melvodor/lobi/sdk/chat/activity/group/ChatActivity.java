/*
 * Shows one group's chat and lets the user post to it. onCreate wires the views and prefills the
 * input. It then picks one source for the group: a gid (or the uid of a passed GroupDetailValue)
 * is loaded, and otherwise an external id is joined, peeked at, or joined after the terms of use
 * are accepted. Each group fetch ends in mShowGroup, which redraws the title, member count and
 * chats through showGroup on the UI thread. showGroup also sets mUid and mExId, which send needs;
 * both stay null until the first group arrives.
 */
package com.melvodor.lobi.sdk.chat.activity.group;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melvodor.lobi.libnakamap.PathRoutedActivity;
import com.melvodor.lobi.libnakamap.components.ActionBar;
import com.melvodor.lobi.libnakamap.components.CustomDialog;
import com.melvodor.lobi.libnakamap.datastore.AccountDatastore;
import com.melvodor.lobi.libnakamap.datastore.TransactionDatastore;
import com.melvodor.lobi.libnakamap.net.APIRes;
import com.melvodor.lobi.libnakamap.net.CoreAPI;
import com.melvodor.lobi.libnakamap.utils.NakamapBroadcastManager;
import com.melvodor.lobi.libnakamap.value.GroupDetailValue;
import com.melvodor.lobi.libnakamap.value.GroupValue;
import com.melvodor.lobi.sdk.LobiCoreAPI;
import com.melvodor.lobi.sdk.activity.RootActivity;
import com.melvodor.lobi.sdk.chat.R;
import com.melvodor.lobi.sdk.net.NakamapApi;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * The chat of one group (paths /grouplist/chat and /grouplist/chat/edit). The group comes from the
 * extras: a GroupDetailValue or gid (fetched), target_join_group_exid (joined), target_peek_group_exid
 * (looked at without joining), or pending_group_ex_id (joined once the terms of use are accepted).
 * It shows the group's name, member count and chats as the server holds them; a given message
 * (EXTRA_MESSAGE or pending_message) waits in the input, and sending posts the input as a chat.
 */
public class ChatActivity extends PathRoutedActivity {
    private ActionBar.BackableContent mTitle;
    private TextView mMemberCount;
    private LinearLayout mChats;
    private EditText mInput;
    /**
     * Set by showGroup. After a successful send, load(mUid) uses it to refetch the group.
     */
    private String mUid;
    /**
     * The external id from the group JSON. send posts by this id and does nothing while it is
     * null.
     */
    private String mExId;

    /** Shows each group fetched (by uid or by external id). */
    private final CoreAPI.DefaultAPICallback<APIRes.GetGroup> mShowGroup = new CoreAPI.DefaultAPICallback<APIRes.GetGroup>(this) {
        @Override
        public void onResponse(final APIRes.GetGroup response) {
            // The base callback's handling runs first. The redraw is then posted so that views are
            // touched only on the UI thread, and only while the activity is attached.
            super.onResponse(response);
            runOnUiThreadIfAttached(new Runnable() {
                @Override
                public void run() {
                    showGroup(response.group);
                }
            });
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lobi_chat_activity);
        mTitle = (ActionBar.BackableContent) ((ActionBar) findViewById(R.id.lobi_action_bar)).getContent();
        mTitle.setOnBackButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mMemberCount = (TextView) findViewById(R.id.lobi_chat_member_count);
        mChats = (LinearLayout) findViewById(R.id.lobi_chat_list);
        mInput = (EditText) findViewById(R.id.lobi_chat_input);
        findViewById(R.id.lobi_chat_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send();
            }
        });

        Intent intent = getIntent();
        // EXTRA_MESSAGE wins whenever that extra is present, even if its value is null.
        // pending_message is read only when EXTRA_MESSAGE is absent.
        String message = intent.hasExtra("EXTRA_MESSAGE") ? intent.getStringExtra("EXTRA_MESSAGE")
                : intent.getStringExtra("pending_message");
        if (message != null) {
            mInput.setText(message);
        }
        // A detail passed under either key gives an immediate title and member count before any
        // fetch returns.
        GroupDetailValue detail = intent.getParcelableExtra("GroupDetailValue");
        if (detail == null) {
            detail = intent.getParcelableExtra("EXTRA_GROUP_DETAIL_VALUE");
        }
        if (detail != null) {
            showTitle(detail.getName(), detail.getTotalUsers());
        }
        // A gid extra beats the detail's uid. When neither is present, gid is null and the
        // external-id extras are tried in order: join, then peek, then pending.
        String gid = intent.hasExtra("gid") ? intent.getStringExtra("gid") : detail != null ? detail.getUid() : null;
        if (gid != null) {
            load(gid);
        } else if (intent.hasExtra("target_join_group_exid")) {
            join(intent.getStringExtra("target_join_group_exid"), intent.getStringExtra("target_join_group_name"));
        } else if (intent.hasExtra("target_peek_group_exid")) {
            // Peeking fetches the group by external id without joining. The answer goes to the
            // same mShowGroup callback as a load.
            CoreAPI.getGroupWithExIdV2(params("group_ex_id", intent.getStringExtra("target_peek_group_exid")), mShowGroup);
        } else if (intent.hasExtra("pending_group_ex_id")) {
            String exId = intent.getStringExtra("pending_group_ex_id");
            String name = intent.getStringExtra("pending_group_name");
            // The acceptance flag defaults to false, so a user with no stored answer sees the
            // terms first.
            if (AccountDatastore.getValue("hasAcceptedTermsOfUse", false)) {
                join(exId, name);
            } else {
                askTermsOfUse(exId, name);
            }
        }
    }

    /**
     * Every request from this activity carries the current user's token plus one key. join adds
     * the name afterwards when there is one.
     */
    private static Map<String, String> params(String key, String value) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("token", AccountDatastore.getCurrentUser().getToken());
        params.put(key, value);
        return params;
    }

    /** Fetches the group with its chats (which the server then counts as read). */
    private void load(String uid) {
        CoreAPI.getGroup(params("uid", uid), mShowGroup);
    }

    /**
     * Joins by external id (the server makes the group when a name is given), then shows it. As in
     * LobiChat, an id that names no group (400) opens the group list instead.
     */
    private void join(String exId, String name) {
        Map<String, String> params = params("group_ex_id", exId);
        if (name != null) {
            params.put("name", name);
        }
        CoreAPI.postGroupJoinWithExId(params, new CoreAPI.DefaultAPICallback<APIRes.PostGroupJoinWithExId>(this) {
            @Override
            public void onResponse(APIRes.PostGroupJoinWithExId response) {
                super.onResponse(response);
                // The join answer is not drawn directly. The group is fetched again by its uid, so
                // the screen shows the fetched group with its chats.
                load(response.group.getUid());
            }

            @Override
            public void onError(int code, String reason) {
                // Only status 400 is handled here. Any other error keeps the base callback's
                // handling.
                if (code != 400) {
                    super.onError(code, reason);
                    return;
                }
                // The group list is opened with a flag saying an unknown external id was tried,
                // and this chat closes.
                Bundle bundle = new Bundle();
                bundle.putBoolean("tried_to_open_invalid_group_exid_without_name", true);
                RootActivity.startActivity("/grouplist", bundle);
                finish();
            }
        });
    }

    /** Asks for the terms of use; accepting records it, tells the group list, then joins the group. */
    private void askTermsOfUse(final String exId, final String name) {
        final CustomDialog dialog = CustomDialog.createTextDialog(this, getString(R.string.lobi_terms_of_use));
        dialog.setPositiveButton(getString(R.string.lobi_accept), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // The flag is saved before joining, so later pending joins skip the dialog.
                AccountDatastore.setValue("hasAcceptedTermsOfUse", true);
                NakamapBroadcastManager.getInstance(ChatActivity.this).sendBroadcast(new Intent(GroupListActivity.ON_ACCEPT_TERMS_OF_USE));
                join(exId, name);
            }
        });
        dialog.setCancelButton(getString(android.R.string.cancel), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                finish();
            }
        });
        // With the dialog set not cancelable, the two buttons are the way out. Cancel closes the
        // chat without joining.
        dialog.setCancelable(false);
        dialog.show();
    }

    private void showTitle(String name, int members) {
        mTitle.setText(name);
        // The count fills the placeholder of the lobi_member_count string, so 5 members gives that
        // string with 5 in it.
        mMemberCount.setText(getString(R.string.lobi_member_count, members));
    }

    private void showGroup(GroupValue group) {
        // Values are read from the group's JSON form. A missing key gives optString's "" or the 0
        // of optInt and optLong, so a group without an ex_id leaves mExId empty rather than null.
        JSONObject json = group.toJSON();
        mUid = group.getUid();
        mExId = json.optString("ex_id");
        showTitle(group.getName(), json.optInt("total_users"));
        // Old rows are removed so that each fetch redraws the whole list instead of appending to
        // it.
        mChats.removeAllViews();
        JSONArray chats = json.optJSONArray("chats");
        // A missing chats array shows no rows. Each row reads "name: message", so user x saying hi
        // shows "x: hi".
        for (int i = 0; chats != null && i < chats.length(); i++) {
            JSONObject chat = chats.optJSONObject(i);
            TextView text = new TextView(this);
            text.setText(chat.optJSONObject("user").optString("name") + ": " + chat.optString("message"));
            mChats.addView(text);
        }
        // The group list marks a group new while its last chat is later than this.
        TransactionDatastore.setKKValue("LAST_CHAT_AT", AccountDatastore.getCurrentUser().getUid() + ":" + mUid,
                json.optLong("last_chat_at"));
    }

    private void send() {
        String text = mInput.getText().toString();
        // Nothing is sent before a group has been shown or when the input is empty. Text made only
        // of spaces is still sent.
        if (mExId == null || TextUtils.isEmpty(text)) {
            return;
        }
        NakamapApi.postChatWithGroupExternalId(mExId, text, null, new LobiCoreAPI.APICallback() {
            @Override
            public void onResult(final int code, final JSONObject data) {
                // NakamapApi reports from a worker thread, so the result is posted to the UI
                // thread before views are touched.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Code 0 means success: the input is cleared and the group reloaded so the
                        // new chat appears. Any other code shows the first entry of the response's
                        // error array.
                        if (code == 0) {
                            mInput.setText("");
                            load(mUid);
                        } else {
                            Toast.makeText(ChatActivity.this, data.optJSONArray("error").optString(0), Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
        });
    }
}
