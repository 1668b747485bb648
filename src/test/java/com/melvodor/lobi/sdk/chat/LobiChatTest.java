/*
 * Drives the chat screens as the app (LobiChat) and Unity (LobiChatBridge) open them, along with
 * invitation URLs and app links, under Robolectric against ChatServer. Opening a screen starts an
 * activity whose intent carries a path extra; screen drains the application's started intents,
 * records each path and builds the activity that matches, and until then polls its contents. texts
 * and shows read the view tree, and click presses a TextView found by its text. Replies to Unity
 * are read from the static UnityPlayer.messages, whose third element is the payload.
 */
package com.melvodor.lobi.sdk.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.ixsafen.OriginalActivity;
import com.melvodor.lobi.libnakamap.datastore.AccountDatastore;
import com.melvodor.lobi.libnakamap.utils.NakamapBroadcastManager;
import com.melvodor.lobi.libnakamap.value.UserValue;
import com.melvodor.lobi.sdk.LobiCore;
import com.melvodor.lobi.sdk.chat.activity.group.GroupListActivity;
import com.melvodor.lobi.sdk.chat.unity.LobiChatBridge;
import com.unity3d.player.UnityPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import jp.lorlevik.fluctsdk.AdSdkPartsTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubs.ChatServer;

/**
 * The chat screens as Unity (LobiChatBridge) and the app (LobiChat) open them, the invitation URL
 * and app links, against the chat server replacement.
 */
@RunWith(RobolectricTestRunner.class)
public class LobiChatTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every path that screen has seen during one test, so a test can check that another screen,
     * such as "/", was also started.
     */
    private final List<String> paths = new ArrayList<>();
    private UserValue me;

    @Before
    public void setUp() {
        ChatServer.start();
        // UnityPlayer.messages is static, so it is cleared for each test. OriginalActivity is
        // built before LobiCore.setup, and started activities are cleared last, so a test sees
        // only the intents from its own calls.
        UnityPlayer.messages.clear();
        Robolectric.buildActivity(OriginalActivity.class).setup();
        LobiCore.setup(app);
        me = AccountDatastore.getCurrentUser();
        shadowOf(app).clearNextStartedActivities();
    }

    /**
     * Hands the condition and a 10 ms duration to AdSdkPartsTest.await; tests use it for results
     * that arrive asynchronously.
     */
    private static void until(BooleanSupplier condition) throws Exception {
        AdSdkPartsTest.await(condition, Duration.ofMillis(10));
    }

    /** Waits for the screen of this path to be started, then creates and resumes it; paths keeps each path started. */
    @SuppressWarnings("unchecked")
    private Activity screen(String path) throws Exception {
        // Tries up to 500 rounds; in each, the main looper's clock advances 10 ms and the thread
        // sleeps 10 ms of real time, about 5 seconds in all.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            List<Intent> started = new ArrayList<>();
            // All pending intents are drained and their paths recorded before matching, so paths
            // started in the same round as the target still land in paths; intents that don't
            // match are dropped.
            for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) started.add(next);
            for (Intent next : started) paths.add(next.getStringExtra("path"));
            for (Intent next : started) {
                if (path.equals(next.getStringExtra("path"))) {
                    // The activity class comes from the intent's component, and the intent is
                    // passed in so the screen sees its extras; setup takes the activity through to
                    // resumed.
                    return Robolectric.buildActivity((Class<Activity>) Class.forName(next.getComponent().getClassName()), next).setup().get();
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError(path + " not started; started: " + paths);
    }

    /**
     * Collects, depth-first, the text of every TextView in the tree, one per line, including
     * EditText, since it is a TextView.
     */
    private static String texts(View view) {
        StringBuilder all = new StringBuilder();
        if (view instanceof TextView) all.append(((TextView) view).getText()).append('\n');
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            all.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return all.toString();
    }

    /**
     * Clicks the first TextView, depth-first, whose text equals text exactly, and returns
     * performClick's result; returns false when none matches.
     */
    private static boolean click(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view.performClick();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (click(((ViewGroup) view).getChildAt(i), text)) return true;
        }
        return false;
    }

    /**
     * A substring match over everything on the window's decor view.
     */
    private static boolean shows(Activity activity, String text) {
        return texts(activity.getWindow().getDecorView()).contains(text);
    }

    private static String input(Activity chat) {
        return ((EditText) chat.findViewById(R.id.lobi_chat_input)).getText().toString();
    }

    private boolean isMember(String exId) {
        return ChatServer.group(exId).members.contains(me.getUid());
    }

    @Test
    public void openChatCreatesANewGroupAndSendsFromItsInput() throws Exception {
        // An unknown external id with a name creates the group; its chat screen shows the name and
        // one member, and the user is a member.
        LobiChat.openChatWithGroupExternalId("team-9", "Team Nine");
        Activity chat = screen("/grouplist/chat");
        until(() -> shows(chat, "Team Nine") && shows(chat, "メンバー 1人"));
        assertTrue(isMember("team-9"));

        ((EditText) chat.findViewById(R.id.lobi_chat_input)).setText("hello");
        // Sending posts the input text; the chat appears prefixed with the user's name, and the
        // input field is emptied.
        chat.findViewById(R.id.lobi_chat_send).performClick();
        until(() -> shows(chat, me.getName() + ": hello"));
        assertEquals("", input(chat));
    }

    @Test
    public void openChatJoinsAnExistingGroupAndShowsChatsPostedFromUnity() throws Exception {
        // home-stretch already exists, so a null name is enough; once the user joins, it shows two
        // members.
        LobiChat.openChatWithGroupExternalId("home-stretch", null);
        Activity joined = screen("/grouplist/chat");
        until(() -> shows(joined, "Home Stretch") && shows(joined, "メンバー 2人") && isMember("home-stretch"));

        // A chat posted through the bridge answers Unity with a payload containing code 0, and
        // reopening the group shows that chat.
        LobiChatBridge.postChatWithGroupExternalId("Chat", "OnPost", "c1", "home-stretch", "gate opens", null);
        until(() -> !UnityPlayer.messages.isEmpty());
        assertTrue(UnityPlayer.messages.get(0)[2].contains("\"code\":0"));
        LobiChat.openChatWithGroupExternalId("home-stretch", null);
        Activity chat = screen("/grouplist/chat");
        until(() -> shows(chat, me.getName() + ": gate opens"));
    }

    @Test
    public void peekShowsAGroupWithoutJoiningIt() throws Exception {
        // Peeking shows the group and its two members but leaves the user outside it.
        LobiChat.peekChatWithGroupExternalId("paddock");
        Activity chat = screen("/grouplist/chat");
        until(() -> shows(chat, "Paddock") && shows(chat, "メンバー 2人"));
        assertFalse(isMember("paddock"));
    }

    @Test
    public void oneOnOneOpensTheChatWithThatUserAndRepliesZero() throws Exception {
        // The bridge answers Unity with callbackId c2, code 0 and a null body, and the chat title
        // ends with " & Bob".
        LobiChatBridge.create1on1GroupWithUserExternalId("Chat", "On1on1", "c2", "bob");
        Activity chat = screen("/grouplist/chat");
        until(() -> shows(chat, " & Bob") && shows(chat, "メンバー 2人"));
        assertEquals("{\"callbackId\":\"c2\",\"code\":0,\"body\":null}", UnityPlayer.messages.get(0)[2]);
    }

    @Test
    public void messageBeforeTheTermsAsksForThemThenJoinsWithTheMessageReady() throws Exception {
        // A one-element array lets the anonymous receiver record the broadcast it gets.
        Intent[] accepted = new Intent[1];
        NakamapBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                accepted[0] = intent;
            }
        }, new IntentFilter(GroupListActivity.ON_ACCEPT_TERMS_OF_USE));
        // While the terms are not accepted, opening with a message shows a dialog, and the user is
        // not joined until its button is clicked.
        LobiChat.openChatWithGroupExternalIdWithMessage("paddock", "see you at the gate");
        Activity chat = screen("/grouplist/chat");
        View terms = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertFalse(isMember("paddock"));

        // Accepting joins the user, sends the acceptance broadcast, stores hasAcceptedTermsOfUse
        // and leaves the message waiting in the input.
        click(terms, "同意する");
        until(() -> isMember("paddock") && shows(chat, "Paddock") && accepted[0] != null);
        assertTrue(AccountDatastore.getValue("hasAcceptedTermsOfUse", false));
        assertEquals("see you at the gate", input(chat));
    }

    @Test
    public void messageAfterTheTermsOpensTheEditorOrTheGroupListForAnUnknownId() throws Exception {
        // Once the terms are accepted, a message opens the edit path after the root path, and the
        // user joins with the input filled in. An unknown external id opens the group list
        // instead, with an extra that marks an invalid id given without a name.
        AccountDatastore.setValue("hasAcceptedTermsOfUse", true);
        LobiChat.openChatWithGroupExternalIdWithMessage("paddock", "ready");
        Activity chat = screen("/grouplist/chat/edit");
        assertTrue(paths.contains("/"));
        until(() -> shows(chat, "Paddock"));
        assertEquals("ready", input(chat));
        assertTrue(isMember("paddock"));

        LobiChat.openChatWithGroupExternalIdWithMessage("nowhere", "hi");
        Activity list = screen("/grouplist");
        assertTrue(list.getIntent().getBooleanExtra("tried_to_open_invalid_group_exid_without_name", false));
    }

    @Test
    public void invitationUrlOpensTheInvitationScreenAndAnyOtherUrlAViewIntent() throws Exception {
        // An invitation URL returns true and opens the invitation screen, whose web view loads
        // that URL; any other URL returns false and starts a plain ACTION_VIEW intent for it.
        assertTrue(LobiChat.showInvitation("https://lobi.co/invite/abc"));
        Activity invitation = screen("/invitation");
        assertTrue(paths.contains("/"));
        WebView web = invitation.findViewById(R.id.lobi_invitation_web_view);
        assertEquals("https://lobi.co/invite/abc", shadowOf(web).getLastLoadedUrl());

        assertFalse(LobiChat.showInvitation("https://example.com/page"));
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.com/page", view.getDataString());
    }

    private void openAppLink(String link) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        // Sets the component that the package manager resolves for the link on the VIEW intent,
        // then builds and sets up AppLinkActivity with it.
        Robolectric.buildActivity(AppLinkActivity.class, intent.setComponent(intent.resolveActivity(app.getPackageManager()))).setup();
    }

    /**
     * Each app link brings OriginalActivity back with FLAG_ACTIVITY_REORDER_TO_FRONT; taking the
     * intent here means the next check reads the next one.
     */
    private void assertUnityBroughtToFront() {
        Intent front = shadowOf(app).getNextStartedActivity();
        assertEquals(OriginalActivity.class.getName(), front.getComponent().getClassName());
        assertTrue((front.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
    }

    @Test
    public void appLinkWaitsForTheListenerThenGoesStraightToIt() throws Exception {
        // With no listener, the link is held: Unity comes to the front but gets no message until a
        // listener is set, which then delivers the held link.
        LobiChat.setAppLinkListener(null);
        openAppLink("derbyimpactlobi://race?id=1");
        assertUnityBroughtToFront();
        assertTrue(UnityPlayer.messages.isEmpty());
        LobiChatBridge.setAppLinkListener("Links", "OnAppLink", null);
        assertEquals("derbyimpactlobi://race?id=1", UnityPlayer.messages.get(0)[2]);
        assertUnityBroughtToFront();

        // With a listener in place, a later link goes straight to it; setting the listener again
        // sends nothing more, so a link already delivered is not repeated.
        openAppLink("derbyimpactlobi://race?id=2");
        assertEquals("derbyimpactlobi://race?id=2", UnityPlayer.messages.get(1)[2]);
        assertUnityBroughtToFront();
        LobiChatBridge.setAppLinkListener("Links", "OnAppLink", null);
        assertEquals(2, UnityPlayer.messages.size());
    }
}
