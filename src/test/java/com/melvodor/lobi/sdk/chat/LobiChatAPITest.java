/*
 * Exercises the static LobiChatAPI calls an app makes after LobiCore.setup, checking both what the
 * (code, data) callback reports and the state ChatServer keeps for groups, members, leaders, chats
 * and friends. call turns each call into a blocking one by completing a future from the callback,
 * and ok additionally requires code 0. The server's refusals arrive as statuses such as 400, 403
 * and 404. fetchGroupWithExternalId reports 101 instead, and with no signed-in user every call
 * reports 1 with an error field without sending a request. as switches the current user to another
 * ChatServer user, and tests set me back afterwards.
 */
package com.melvodor.lobi.sdk.chat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.melvodor.lobi.libnakamap.datastore.AccountDatastore;
import com.melvodor.lobi.libnakamap.value.StartupConfigValue;
import com.melvodor.lobi.libnakamap.value.UserValue;
import com.melvodor.lobi.sdk.LobiCore;
import com.melvodor.lobi.sdk.LobiCoreAPI;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.ChatServer;

/** LobiChatAPI as an app calls it after LobiCore setup, against the chat server replacement. */
@RunWith(RobolectricTestRunner.class)
public class LobiChatAPITest {
    /**
     * One callback invocation: its code and its JSON data, which can be null, as a failed fetch
     * shows.
     */
    record Result(int code, JSONObject data) {}

    /**
     * The user signed in by setup, kept so tests can restore it after switching with as and can
     * check memberships by its uid.
     */
    private UserValue me;

    @Before
    public void setUp() {
        ChatServer.start();
        LobiCore.setup(RuntimeEnvironment.getApplication());
        me = AccountDatastore.getCurrentUser();
    }

    /**
     * Hands the call a callback that completes the future on its first invocation, then waits up
     * to 10 seconds; a callback that never fires ends in TimeoutException.
     */
    private static Result call(Consumer<LobiCoreAPI.APICallback> call) throws Exception {
        CompletableFuture<Result> result = new CompletableFuture<>();
        call.accept((code, data) -> result.complete(new Result(code, data)));
        return result.get(10, TimeUnit.SECONDS);
    }

    private static Result ok(Consumer<LobiCoreAPI.APICallback> c) throws Exception {
        Result result = call(c);
        // The data's string form is the assertion message, so a wrong code shows the server's
        // answer; String.valueOf also copes with null data.
        assertEquals(String.valueOf(result.data()), 0, result.code());
        return result;
    }

    /**
     * Replaces the current user with a UserValue built from the stub user's uid, name and token,
     * so the calls that follow run as that user.
     */
    private static void as(String exId) {
        ChatServer.User user = ChatServer.user(exId);
        AccountDatastore.setCurrentUser(new UserValue(user.uid, user.name, "", user.token, false));
    }

    /**
     * Reads membership straight from the server's state rather than through the API.
     */
    private boolean isMember(String groupExId) {
        return ChatServer.group(groupExId).members.contains(me.getUid());
    }

    @Test
    public void setupSignsInANewUserAndKeepsIt() {
        // setup leaves a signed-in default user and a stored startupConfig; running setup a second
        // time keeps the same token rather than signing in anew.
        assertTrue(LobiCore.isSignedIn());
        assertTrue(me.isDefault());
        StartupConfigValue config = (StartupConfigValue) AccountDatastore.getValue("startupConfig");
        assertEquals("Derby Impact", config.getCoreConfig().game.appName);
        LobiCore.setup(RuntimeEnvironment.getApplication());
        assertEquals(me.getToken(), AccountDatastore.getCurrentUser().getToken());
    }

    @Test
    public void createUpdateFetchAndDeleteAGroup() throws Exception {
        // Joining an unknown external id with a name creates the group and makes the caller its
        // leader.
        JSONObject created = ok(cb -> LobiChatAPI.postGroupJoinWithExId("team-1", "Team", cb)).data();
        assertEquals("Team", created.getString("name"));
        assertEquals(me.getUid(), ChatServer.group("team-1").leader);

        ok(cb -> LobiChatAPI.updateGroupWithExternalId("team-1", "Team A", "Sprinters", cb));
        JSONObject fetched = ok(cb -> LobiChatAPI.fetchGroupWithExternalId("team-1", cb)).data();
        assertEquals("Team A", fetched.getString("name"));
        assertEquals("Sprinters", fetched.getString("description"));

        // After deletion the server no longer knows the external id.
        ok(cb -> LobiChatAPI.deleteGroupWithExternalId("team-1", cb));
        assertNull(ChatServer.group("team-1"));
    }

    @Test
    public void postChatsWithTextAndWithAnImage() throws Exception {
        // The user joins first, because a non-member's post is refused with 403, as
        // unknownExternalIdsAndNonMembersAreRefused shows.
        ok(cb -> LobiChatAPI.postGroupJoinWithExId("paddock", null, cb));
        ok(cb -> LobiChatAPI.postChatWithGroupExternalId("paddock", "Go!", null, cb));
        // The image is a temp file of arbitrary bytes; the test checks only that the URL in the
        // response serves exactly these bytes back.
        File image = File.createTempFile("chat", ".png");
        byte[] bytes = { (byte) 0x89, 'P', 'N', 'G', 0, 13, 10, (byte) 0xff };
        Files.write(image.toPath(), bytes);
        JSONObject chat = ok(cb -> LobiChatAPI.postChatWithGroupExternalId("paddock", "photo", image, cb))
                .data().getJSONObject("chat");

        // Chats are stored in posting order, and the image URL in the response equals the one the
        // server stored.
        List<ChatServer.Chat> chats = ChatServer.group("paddock").chats;
        assertEquals(Arrays.asList("Go!", "photo"), Arrays.asList(chats.get(0).message, chats.get(1).message));
        assertEquals(chats.get(1).image, chat.getString("image"));
        assertArrayEquals(bytes, new java.net.URL(chat.getString("image")).openStream().readAllBytes());
    }

    @Test
    public void joinWithInviteTokenThenLeave() throws Exception {
        // A wrong invite token answers 403 and leaves membership unchanged; the matching token
        // joins, and parting removes the user again.
        assertEquals(403, call(cb -> LobiChatAPI.joinGroupWithExternalId("stable-1", "guess", cb)).code());
        assertFalse(isMember("stable-1"));
        ok(cb -> LobiChatAPI.joinGroupWithExternalId("stable-1", "join-stable-1", cb));
        assertTrue(isMember("stable-1"));
        ok(cb -> LobiChatAPI.partGroupWithExternalId("stable-1", cb));
        assertFalse(isMember("stable-1"));
    }

    @Test
    public void leaderAddsMembersKicksAndHandsOver() throws Exception {
        // The creator is already a member, so adding two external ids gives three members.
        ok(cb -> LobiChatAPI.postGroupJoinWithExId("team-2", "Team", cb));
        ok(cb -> LobiChatAPI.addGroupMembersWithExternalIds("team-2", Arrays.asList("alice", "bob"), cb));
        ChatServer.Group group = ChatServer.group("team-2");
        assertEquals(3, group.members.size());

        // Kicking removes bob from the group, and handing over makes alice the leader; from then
        // on the caller's leader-only calls are refused.
        ok(cb -> LobiChatAPI.kickUserWithExternalId("team-2", "bob", cb));
        assertFalse(group.members.contains(ChatServer.user("bob").uid));
        ok(cb -> LobiChatAPI.changeLeaderWithExternalId("team-2", "alice", cb));
        assertEquals(ChatServer.user("alice").uid, group.leader);

        // no longer the leader
        assertEquals(403, call(cb -> LobiChatAPI.kickUserWithExternalId("team-2", "alice", cb)).code());
        assertEquals(403, call(cb -> LobiChatAPI.changeLeaderWithExternalId("team-2", "alice", cb)).code());
        assertEquals(403, call(cb -> LobiChatAPI.deleteGroupWithExternalId("team-2", cb)).code());
        // Only bob's kick changed membership, because the refused kick of alice did nothing: 3 - 1
        // members remain.
        assertEquals(3 - 1, group.members.size());
    }

    @Test
    public void addAndRemoveFriends() throws Exception {
        // Removing alice answers with the remaining friends, here bob alone; adding a list that
        // contains an unknown id answers 404.
        ok(cb -> LobiChatAPI.addFriendsWithExternalIds(Arrays.asList("alice", "bob"), cb));
        JSONObject left = ok(cb -> LobiChatAPI.removeFriendWithExternalId("alice", cb)).data();
        assertEquals(1, left.getJSONArray("users").length());
        assertEquals("bob", left.getJSONArray("users").getJSONObject(0).getString("ex_id"));
        assertEquals(404, call(cb -> LobiChatAPI.addFriendsWithExternalIds(Arrays.asList("bob", "nobody"), cb)).code());
    }

    @Test
    public void unreadCountsFollowOthersChats() throws Exception {
        // The user joins stable-1 with its invite token and joins paddock; then alice posts two
        // chats in stable-1 only, and me is restored before counting.
        ok(cb -> LobiChatAPI.joinGroupWithExternalId("stable-1", "join-stable-1", cb));
        ok(cb -> LobiChatAPI.postGroupJoinWithExId("paddock", null, cb));
        as("alice");
        ok(cb -> LobiChatAPI.postChatWithGroupExternalId("stable-1", "one", null, cb));
        ok(cb -> LobiChatAPI.postChatWithGroupExternalId("stable-1", "two", null, cb));
        AccountDatastore.setCurrentUser(me);

        // With no group given, the count is of groups with unread chats, here 1 (only stable-1).
        // With a group it is that group's unread chats: 2 for stable-1 and 0 for paddock.
        assertEquals(1, ok(LobiChatAPI::getUnreadGroupCount).data().getInt("count"));
        assertEquals(2, ok(cb -> LobiChatAPI.getUnreadGroupCount("stable-1", cb)).data().getInt("count"));
        assertEquals(0, ok(cb -> LobiChatAPI.getUnreadGroupCount("paddock", cb)).data().getInt("count"));
    }

    @Test
    public void unknownExternalIdsAndNonMembersAreRefused() throws Exception {
        // An unknown id with a null name is refused with 400, while with a name it creates a
        // group. Fetch answers 101 with null data, and part answers 404.
        assertEquals(400, call(cb -> LobiChatAPI.postGroupJoinWithExId("nowhere", null, cb)).code());
        Result fetched = call(cb -> LobiChatAPI.fetchGroupWithExternalId("nowhere", cb));
        assertEquals(101, fetched.code());
        assertNull(fetched.data());
        assertEquals(404, call(cb -> LobiChatAPI.partGroupWithExternalId("nowhere", cb)).code());

        // a private group the user is not in
        assertEquals(403, call(cb -> LobiChatAPI.postGroupJoinWithExId("stable-1", null, cb)).code());
        // A non-member can neither post, count unread chats nor fetch the group, and no chat
        // reaches the group's list.
        assertEquals(403, call(cb -> LobiChatAPI.postChatWithGroupExternalId("stable-1", "hi", null, cb)).code());
        assertEquals(403, call(cb -> LobiChatAPI.getUnreadGroupCount("stable-1", cb)).code());
        assertEquals(101, call(cb -> LobiChatAPI.fetchGroupWithExternalId("stable-1", cb)).code());
        assertTrue(ChatServer.group("stable-1").chats.isEmpty());
    }

    @Test
    public void withNoCurrentUserEachCallReportsAnErrorAndSendsNothing() throws Exception {
        // Clears the current user and the server's request counter. Each listed call must answer
        // code 1 with an error field, and the counter must stay 0, so every refusal happens before
        // any request is sent.
        AccountDatastore.setCurrentUser(null);
        ChatServer.requests.set(0);
        List<String> one = Collections.singletonList("alice");
        List<Consumer<LobiCoreAPI.APICallback>> calls = Arrays.asList(
                cb -> LobiChatAPI.postChatWithGroupExternalId("paddock", "hi", null, cb),
                cb -> LobiChatAPI.updateGroupWithExternalId("paddock", "n", "d", cb),
                cb -> LobiChatAPI.fetchGroupWithExternalId("paddock", cb),
                cb -> LobiChatAPI.postGroupJoinWithExId("paddock", "n", cb),
                cb -> LobiChatAPI.partGroupWithExternalId("paddock", cb),
                LobiChatAPI::getUnreadGroupCount,
                cb -> LobiChatAPI.getUnreadGroupCount("paddock", cb),
                cb -> LobiChatAPI.joinGroupWithExternalId("paddock", "t", cb),
                cb -> LobiChatAPI.addGroupMembersWithExternalIds("paddock", one, cb),
                cb -> LobiChatAPI.changeLeaderWithExternalId("paddock", "alice", cb),
                cb -> LobiChatAPI.kickUserWithExternalId("paddock", "alice", cb),
                cb -> LobiChatAPI.addFriendsWithExternalIds(one, cb),
                cb -> LobiChatAPI.removeFriendWithExternalId("alice", cb),
                cb -> LobiChatAPI.askUnlockStamp("trophy", cb),
                cb -> LobiChatAPI.unlockStamp("trophy", cb),
                cb -> LobiChatAPI.deleteGroupWithExternalId("paddock", cb));
        for (Consumer<LobiCoreAPI.APICallback> c : calls) {
            Result result = call(c);
            assertEquals(1, result.code());
            assertTrue(result.data().has("error"));
        }
        assertEquals(0, ChatServer.requests.get());
    }
}
