package com.melvodor.lobi.sdk.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.melvodor.lobi.libnakamap.datastore.AccountDatastore;
import com.melvodor.lobi.libnakamap.value.UserValue;
import com.melvodor.lobi.sdk.LobiCore;
import com.melvodor.lobi.sdk.activity.RootActivity;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubs.ChatServer;

/** The chat and invitation screens, started by path with the extras LobiChat gives them, against the chat server replacement. */
@RunWith(RobolectricTestRunner.class)
public class ChatScreensTest {
    private UserValue me;

    @Before
    public void setUp() {
        ChatServer.start();
        LobiCore.setup(RuntimeEnvironment.getApplication());
        me = AccountDatastore.getCurrentUser();
    }

    private static void until(BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** The next activity started, created and resumed. */
    @SuppressWarnings("unchecked")
    private static Activity next() throws Exception {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return Robolectric.buildActivity((Class<Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
    }

    private static String texts(View view) {
        StringBuilder all = new StringBuilder();
        if (view instanceof TextView) all.append(((TextView) view).getText()).append('\n');
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            all.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return all.toString();
    }

    private static boolean click(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view.performClick();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (click(((ViewGroup) view).getChildAt(i), text)) return true;
        }
        return false;
    }

    private static Activity chat(String path, String... extras) throws Exception {
        Bundle bundle = new Bundle();
        for (int i = 0; i < extras.length; i += 2) bundle.putString(extras[i], extras[i + 1]);
        RootActivity.startActivity(path, bundle);
        return next();
    }

    private static boolean shows(Activity activity, String text) {
        return texts(activity.getWindow().getDecorView()).contains(text);
    }

    @Test
    public void joiningANewExternalIdCreatesTheGroupAndShowsItsChat() throws Exception {
        Activity chat = chat("/grouplist/chat", "target_join_group_exid", "team-9", "target_join_group_name", "Team Nine");
        until(() -> shows(chat, "Team Nine") && shows(chat, "メンバー 1人"));
        assertTrue(ChatServer.group("team-9").members.contains(me.getUid()));

        ((EditText) chat.findViewById(R.id.lobi_chat_input)).setText("hello");
        chat.findViewById(R.id.lobi_chat_send).performClick();
        until(() -> shows(chat, me.getName() + ": hello"));
        assertEquals("hello", ChatServer.group("team-9").chats.get(0).message);
    }

    @Test
    public void peekingShowsAGroupWithoutJoiningIt() throws Exception {
        Activity chat = chat("/grouplist/chat", "target_peek_group_exid", "paddock");
        until(() -> shows(chat, "Paddock") && shows(chat, "メンバー 2人"));
        assertEquals(2, ChatServer.group("paddock").members.size());
    }

    @Test
    public void pendingMessageWaitsForTheTermsOfUseThenJoinsWithTheMessageReady() throws Exception {
        Activity chat = chat("/grouplist/chat", "pending_group_ex_id", "paddock", "pending_message", "see you at the gate");
        Dialog terms = ShadowDialog.getLatestDialog();
        assertTrue(terms.isShowing());
        assertEquals(1, ChatServer.requests.get());
        Intent[] accepted = new Intent[1];
        com.melvodor.lobi.libnakamap.utils.NakamapBroadcastManager.getInstance(chat).registerReceiver(new android.content.BroadcastReceiver() {
            @Override
            public void onReceive(android.content.Context context, Intent intent) {
                accepted[0] = intent;
            }
        }, new android.content.IntentFilter("onAcceptTermsOfUse"));

        click(terms.getWindow().getDecorView(), "同意する");
        assertTrue(AccountDatastore.getValue("hasAcceptedTermsOfUse", false));
        until(() -> ChatServer.group("paddock").members.contains(me.getUid()) && shows(chat, "Paddock"));
        assertNotNull(accepted[0]);
        assertEquals("see you at the gate", ((EditText) chat.findViewById(R.id.lobi_chat_input)).getText().toString());
    }

    @Test
    public void invitationScreenLoadsItsUrl() throws Exception {
        Bundle bundle = new Bundle();
        bundle.putString("EXTRA_URL", "https://lobi.co/invite/abc");
        bundle.putString("EXTRA_TITLE", "Invite");
        RootActivity.startActivity("/invitation", bundle);
        Activity invitation = next();
        assertTrue(shows(invitation, "Invite"));
        WebView web = invitation.findViewById(R.id.lobi_invitation_web_view);
        assertEquals("https://lobi.co/invite/abc", shadowOf(web).getLastLoadedUrl());
    }
}
