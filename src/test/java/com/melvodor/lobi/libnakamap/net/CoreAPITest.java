/*
 * Drives CoreAPI and APISync calls against the stub ChatServer, checking the group list, the
 * public category tree, search, group details, refused access and what DefaultAPICallback does to
 * dialogs. Each test starts ChatServer and then runs LobiCore.setup, so AccountDatastore holds a
 * current user whose token params puts in every request. Asynchronous CoreAPI calls become
 * blocking through await, which completes a future from the callback; APISync calls return their
 * result directly. Error statuses come back as Integer values, so tests compare them with int
 * literals through assertEquals.
 */
package com.melvodor.lobi.libnakamap.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;

import com.melvodor.lobi.libnakamap.collection.Pair;
import com.melvodor.lobi.libnakamap.datastore.AccountDatastore;
import com.melvodor.lobi.libnakamap.value.GroupDetailValue;
import com.melvodor.lobi.libnakamap.value.GroupInterface;
import com.melvodor.lobi.libnakamap.value.PublicCategoryValue;
import com.melvodor.lobi.sdk.LobiCore;
import com.melvodor.lobi.sdk.net.NakamapApi;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.ChatServer;

/** The server calls behind the group list, community and chat screens, as those screens make them. */
@RunWith(RobolectricTestRunner.class)
public class CoreAPITest {
    /**
     * Runs before each test: ChatServer.start first, then LobiCore.setup with the Robolectric
     * application; params relies on the current user that setup leaves in AccountDatastore.
     */
    @Before
    public void setUp() {
        ChatServer.start();
        LobiCore.setup(RuntimeEnvironment.getApplication());
    }

    /**
     * Builds a request map from alternating key and value arguments plus the current user's token.
     * For example, params("uid", "x") gives {token=<current token>, uid=x}. An odd number of
     * arguments makes keysAndValues[i + 1] throw ArrayIndexOutOfBoundsException, and a repeated
     * key, token included, keeps the later value.
     */
    private static Map<String, String> params(String... keysAndValues) {
        Map<String, String> params = new HashMap<>();
        params.put("token", AccountDatastore.getCurrentUser().getToken());
        for (int i = 0; i < keysAndValues.length; i += 2) params.put(keysAndValues[i], keysAndValues[i + 1]);
        return params;
    }

    /** The response, or the error status as an Integer. */
    private static <T> Object await(BiConsumer<Map<String, String>, CoreAPI.DefaultAPICallback<T>> call,
            Map<String, String> params) throws Exception {
        CompletableFuture<Object> result = new CompletableFuture<>();
        // Each of the three callback methods completes the same future, so whichever fires first
        // decides the result and later calls have no effect.
        call.accept(params, new CoreAPI.DefaultAPICallback<T>(null) {
            @Override
            public void onResponse(T response) {
                result.complete(response);
            }

            @Override
            public void onError(int statusCode, String description) {
                // The status is boxed as an Integer, so assertEquals(403, await(...)) compares two
                // Integer objects.
                result.complete(statusCode);
            }

            @Override
            public void onError(Throwable e) {
                // A thrown failure reaches get as an ExecutionException and fails the test.
                result.completeExceptionally(e);
            }
        });
        // Waits up to 10 seconds; a callback that never fires ends in TimeoutException.
        return result.get(10, TimeUnit.SECONDS);
    }

    @Test
    public void groupListHoldsTheUsersPrivateGroupsFirst() throws Exception {
        // Joins the paddock group by its uid and joins "team" by external id with a name, so the
        // user belongs to one group of each kind before the list is read.
        APIRes.GetGroup paddock = (APIRes.GetGroup) await(CoreAPI::getGroupWithExIdV2, params("group_ex_id", "paddock"));
        await(CoreAPI::postGroupJoinWithGroupUidV2, params("uid", paddock.group.getUid()));
        await(CoreAPI::postGroupJoinWithExId, params("group_ex_id", "team", "name", "Team"));

        // On page 1 with count 20, the first category has type private and holds Team, and the
        // second holds Paddock; on page 2 the first category has no groups.
        APIRes.GetGroups groups = APISync.getGroupsV3(params("count", "20", "page", "1"));
        assertEquals("private", groups.categories.get(0).getType());
        assertEquals("Team", groups.categories.get(0).getGroupDetails().get(0).getName());
        assertEquals("Paddock", groups.categories.get(1).getGroupDetails().get(0).getName());
        assertTrue(APISync.getGroupsV3(params("count", "20", "page", "2")).categories.get(0).getGroupDetails().isEmpty());
    }

    @Test
    public void communityTreeSearchAndOpeningAGroup() throws Exception {
        // Without a category parameter the root of the tree comes back; its items are (kind,
        // value) pairs, and the kind "category" carries a PublicCategoryValue as the value.
        PublicCategoryValue root = ((APIRes.GetPublicGroupsTree) await(CoreAPI::getPublicGroupsTree, params())).publicCategory;
        assertEquals("root", root.getType());
        assertEquals("Paddock", root.getTopics().get(0).getGroups().get(0).getName());
        Pair<String, GroupInterface> racing = root.getItems().get(0);
        assertEquals("category", racing.first);
        PublicCategoryValue child = (PublicCategoryValue) racing.second;
        assertTrue(child.hasPrize());
        assertEquals("group", child.getItems().get(0).first);

        // Asking for the racing category directly gives its two items and a next page of "-1".
        PublicCategoryValue loaded = ((APIRes.GetPublicGroupsTree) await(CoreAPI::getPublicGroupsTree,
                params("category", "racing"))).publicCategory;
        assertEquals("-1", loaded.getNextPage());
        assertEquals(2, loaded.getItems().size());

        // The query "TACTICS" matches exactly one group, Home Stretch, whose uid is then used to
        // open it.
        List<GroupDetailValue> found = ((APIRes.GetPublicGroupsSearch) await(CoreAPI::getPublicGroupsSearch,
                params("q", "TACTICS"))).groupDetails;
        assertEquals("Home Stretch", found.get(0).getName());
        assertEquals(1, found.size());

        // getGroup and getGroupV2 both accept the uid found by search; the V2 call with
        // members_count exposes join conditions whose type is "free".
        APIRes.GetGroup group = (APIRes.GetGroup) await(CoreAPI::getGroup, params("uid", found.get(0).getUid()));
        assertEquals("thanks.lobi.co", group.group.getStreamHost());
        assertEquals("free", APISync.getGroupV2(params("uid", found.get(0).getUid(), "members_count", "1"))
                .group.getJoinConditions().getString("type"));
    }

    @Test
    public void privateGroupsStayClosedToOthers() throws Exception {
        // stable-1 is a group the current user is not in: joining it and reading it both answer
        // 403, while an unknown category answers 404.
        String uid = ChatServer.group("stable-1").uid;
        assertEquals(403, await(CoreAPI::postGroupJoinWithGroupUidV2, params("uid", uid)));
        assertEquals(403, await(CoreAPI::getGroup, params("uid", uid)));
        assertEquals(404, await(CoreAPI::getPublicGroupsTree, params("category", "nothing")));
    }

    @Test
    public void oneOnOneGroupIsMadeOnceAndOpens() throws Exception {
        // Both 1-on-1 requests for the same external id go out before either result is awaited;
        // they must resolve to the same uid, and that group counts two users.
        CompletableFuture<String> first = new CompletableFuture<>();
        CompletableFuture<String> second = new CompletableFuture<>();
        NakamapApi.create1on1GroupWithUserExternalId("bob", (code, data) -> first.complete(data.optString("uid")));
        NakamapApi.create1on1GroupWithUserExternalId("bob", (code, data) -> second.complete(data.optString("uid")));
        String uid = first.get(10, TimeUnit.SECONDS);
        assertEquals(uid, second.get(10, TimeUnit.SECONDS));
        assertEquals(2, ((APIRes.GetGroup) await(CoreAPI::getGroup, params("uid", uid))).groupJson.getInt("total_users"));
    }

    @Test
    public void defaultCallbackDismissesTheProgressAndShowsErrorsOnAnActivity() throws Exception {
        // Builds a resumed Activity to give the callback, and shows a progress dialog on it before
        // the call.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Dialog progress = new Dialog(activity);
        progress.show();
        CompletableFuture<Void> done = new CompletableFuture<>();
        CoreAPI.DefaultAPICallback<APIRes.GetGroup> callback = new CoreAPI.DefaultAPICallback<APIRes.GetGroup>(activity) {
            @Override
            public void onResponse(APIRes.GetGroup response) {
                // Both overrides call super first, so DefaultAPICallback's own handling runs
                // before the test is released.
                super.onResponse(response);
                done.complete(null);
            }

            @Override
            public void onError(int statusCode, String description) {
                super.onError(statusCode, description);
                done.complete(null);
            }
        };
        callback.setProgress(progress);
        CoreAPI.getGroup(params("uid", ChatServer.group("paddock").uid), callback);
        done.get(10, TimeUnit.SECONDS);
        // Idling the main looper runs whatever the callback posted to the UI thread; after a
        // successful response the progress dialog is no longer showing.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(progress.isShowing());

        CompletableFuture<Void> failed = new CompletableFuture<>();
        // An unknown uid fails on the server, and the default error handling leaves an alert
        // dialog on the activity with the message "no such group".
        CoreAPI.getGroup(params("uid", "nothing"), new CoreAPI.DefaultAPICallback<APIRes.GetGroup>(activity) {
            @Override
            public void onError(int statusCode, String description) {
                super.onError(statusCode, description);
                failed.complete(null);
            }
        });
        failed.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("no such group", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
