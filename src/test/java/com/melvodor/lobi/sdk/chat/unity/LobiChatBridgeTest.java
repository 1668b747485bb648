/*
 * Robolectric tests of LobiChatBridge against the ChatServer stub. Each call is made with a
 * GameObject name, a method name and a callback id, as Unity passes them. Replies arrive as
 * entries in UnityPlayer.messages, each holding a target, a method and a JSON text. reply waits
 * for the first entry that the call adds and checks its target, method and callback id; ok also
 * requires code 0. Both helpers are public and static, so the group list tests reuse them to set
 * up server state.
 */
package com.melvodor.lobi.sdk.chat.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.ChatServer;

/** LobiChatBridge's calls as Unity makes them, each answered to its GameObject and method. */
@RunWith(RobolectricTestRunner.class)
public class LobiChatBridgeTest {

    @Before
    public void setUp() {
        ChatServer.start();
        // Each test gets a fresh current activity and no earlier messages, so that reply's indexes
        // line up.
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        synchronized (UnityPlayer.messages) {
            UnityPlayer.messages.clear();
        }
    }

    /** Makes the call and returns its reply's JSON after checking the target and the callback id. */
    public static JSONObject reply(String callbackId, Runnable call) throws Exception {
        // The size before the call is the index where its reply will land.
        int before = UnityPlayer.messages.size();
        call.run();
        // Polls up to 200 times at 25 ms, about 5 seconds, since the reply can arrive after the
        // call returns.
        for (int i = 0; i < 200 && UnityPlayer.messages.size() == before; i++) {
            Thread.sleep(25);
        }
        // If nothing came in time, this index is out of range and the test fails here.
        String[] message = UnityPlayer.messages.get(before);
        assertEquals("Obj", message[0]);
        assertEquals("OnReply", message[1]);
        // The third part is the reply's JSON, which carries callbackId and code, and a body on
        // success.
        JSONObject json = new JSONObject(message[2]);
        assertEquals(callbackId, json.getString("callbackId"));
        return json;
    }

    public static JSONObject ok(String callbackId, Runnable call) throws Exception {
        JSONObject json = reply(callbackId, call);
        // The whole reply is the failure message, so a failing call shows its code and body.
        assertEquals(json.toString(), 0, json.getInt("code"));
        return json;
    }

    @Test
    public void eachCallRepliesWithItsCallbackIdAndCode() throws Exception {
        String o = "Obj", m = "OnReply";
        // The calls build on each other: team is made, renamed to Team X and read back before its
        // members change.
        ok("1", () -> LobiChatBridge.createGroupWithExternalId(o, m, "1", "team", "Team"));
        ok("2", () -> LobiChatBridge.createGroupWithExternalId(o, m, "2", "team2", "Team 2", 0, 10, 0));
        ok("3", () -> LobiChatBridge.createGroupWithGroupExId(o, m, "3", "paddock", "hi"));
        ok("4", () -> LobiChatBridge.updateGroupWithExternalId(o, m, "4", "team", "Team X", "desc"));
        assertEquals("Team X", ok("5", () -> LobiChatBridge.fetchGroupWithExternalId(o, m, "5", "team"))
                .getJSONObject("body").getString("name"));
        ok("6", () -> LobiChatBridge.addGroupMembersWithExternalIds(o, m, "6", "team", "alice,bob"));
        // alice and bob are added and bob is kicked, which leaves two members, checked below;
        // alice then becomes leader.
        ok("7", () -> LobiChatBridge.kickUserWithExternalId(o, m, "7", "team", "bob"));
        ok("8", () -> LobiChatBridge.changeLeaderWithExternalId(o, m, "8", "team", "alice"));
        ok("9", () -> LobiChatBridge.postChatWithGroupExternalId(o, m, "9", "team", "hello", null));
        // Without a group id the body carries a count; with one it echoes the group's external id.
        assertEquals(0, ok("10", () -> LobiChatBridge.getUnreadGroupCount(o, m, "10"))
                .getJSONObject("body").getInt("count"));
        assertEquals("team", ok("11", () -> LobiChatBridge.getUnreadGroupCount(o, m, "11", "team"))
                .getJSONObject("body").getString("group_ex_id"));
        // stable-1 is joined with its key, then left.
        ok("12", () -> LobiChatBridge.joinGroupWithExternalId(o, m, "12", "stable-1", "join-stable-1"));
        ok("13", () -> LobiChatBridge.partGroupWithExternalId(o, m, "13", "stable-1"));
        ok("14", () -> LobiChatBridge.deleteGroupWithExternalId(o, m, "14", "team2"));
        ok("15", () -> LobiChatBridge.addFriendsWithExternalIds(o, m, "15", "alice,bob"));
        ok("16", () -> LobiChatBridge.removeFriendWithExternalId(o, m, "16", "bob"));
        // The stamp reads as locked until unlockStamp runs, and as unlocked afterwards.
        assertFalse(ok("17", () -> LobiChatBridge.askUnlockStamp(o, m, "17", "trophy"))
                .getJSONObject("body").getBoolean("unlocked"));
        ok("18", () -> LobiChatBridge.unlockStamp(o, m, "18", "trophy"));
        assertTrue(ok("19", () -> LobiChatBridge.askUnlockStamp(o, m, "19", "trophy"))
                .getJSONObject("body").getBoolean("unlocked"));
        ok("20", () -> LobiChatBridge.create1on1GroupWithUserExternalId(o, m, "20", "carol"));

        ChatServer.Group team = ChatServer.group("team");
        assertEquals("Team X", team.name);
        assertEquals(2, team.members.size());
        assertEquals(ChatServer.user("alice").uid, team.leader);
        // The deleted team2 is gone from the server.
        assertEquals(null, ChatServer.group("team2"));
    }

    @Test
    public void failedCallsReplyWithTheErrorCodeAndReason() throws Exception {
        String o = "Obj", m = "OnReply";
        // Deleting paddock is refused with 403, and the first error names the leader.
        JSONObject notLeader = reply("1", () -> LobiChatBridge.deleteGroupWithExternalId(o, m, "1", "paddock"));
        assertEquals(403, notLeader.getInt("code"));
        assertTrue(notLeader.getJSONObject("body").getJSONArray("error").getString(0).contains("leader"));
        assertEquals(404, reply("2", () -> LobiChatBridge.partGroupWithExternalId(o, m, "2", "nowhere")).getInt("code"));
        assertEquals(403, reply("3", () -> LobiChatBridge.joinGroupWithExternalId(o, m, "3", "stable-1", "wrong")).getInt("code"));
        // An empty group name is refused with 400.
        assertEquals(400, reply("4", () -> LobiChatBridge.createGroupWithExternalId(o, m, "4", "new-one", "")).getInt("code"));
        JSONObject unknown = reply("5", () -> LobiChatBridge.fetchGroupWithExternalId(o, m, "5", "nowhere"));
        // Fetching an unknown group gives 101, with a null body; an unknown user for a one-to-one
        // group gives the same code.
        assertEquals(101, unknown.getInt("code"));
        assertTrue(unknown.isNull("body"));
        assertEquals(101, reply("6", () -> LobiChatBridge.create1on1GroupWithUserExternalId(o, m, "6", "nobody")).getInt("code"));
        assertEquals(404, reply("7", () -> LobiChatBridge.unlockStamp(o, m, "7", "no-stamp")).getInt("code"));
    }
}
