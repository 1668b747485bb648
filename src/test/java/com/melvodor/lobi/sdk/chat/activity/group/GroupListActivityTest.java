/*
 * Robolectric tests of GroupListActivity, opened the way Unity opens it: through LobiChatBridge
 * calls against the ChatServer stub. Each test asks the bridge to present the list, then open
 * builds whichever activity was started last from its intent. pages and page read the activity's
 * pager adapter, and title reads the action bar. Views are read and tapped by their visible text.
 * texts and find walk the view tree depth first and skip any subtree that is not visible, and
 * click climbs from the found view to something that handles a tap. Group setup goes through
 * LobiChatBridgeTest.ok, which waits for the bridge's reply to Unity.
 */
package com.melvodor.lobi.sdk.chat.activity.group;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.TextView;

import com.melvodor.lobi.libnakamap.chatlists.FriendListFragment;
import com.melvodor.lobi.libnakamap.components.PathRouter;
import com.melvodor.lobi.libnakamap.components.SearchBox;
import com.melvodor.lobi.libnakamap.datastore.AccountDatastore;
import com.melvodor.lobi.libnakamap.utils.NakamapBroadcastManager;
import com.melvodor.lobi.sdk.chat.LobiChat;
import com.melvodor.lobi.sdk.chat.R;
import com.melvodor.lobi.sdk.chat.activity.ChatProfileActivity;
import com.melvodor.lobi.sdk.chat.activity.community.PublicGroupListFragment;
import com.melvodor.lobi.sdk.chat.unity.LobiChatBridge;
import com.melvodor.lobi.sdk.chat.unity.LobiChatBridgeTest;
import com.melvodor.lobi.sdk.utils.UnityUtils;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import jp.lorlevik.fluctsdk.AdSdkPartsTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import stubs.ChatServer;

/** The group list screen and its pages, as Unity opens them through LobiChatBridge (on a tall screen, so that every row is laid out). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class GroupListActivityTest {

    @Before
    @SuppressWarnings("unchecked")
    public void setUp() throws Exception {
        ChatServer.start();
        // A plain built activity fills UnityPlayer.currentActivity, and earlier messages are
        // cleared so that indexes into messages start at zero in each test.
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.messages.clear();
        UnityUtils.checkSetup();
        // Cleared so that a game profile tap finds no listener until a test sets one.
        LobiChat.setGameProfileListener(null);
        // A plain activity stands for the chat screen, to catch the path's extras.
        Field screens = PathRouter.class.getDeclaredField("SCREENS");
        screens.setAccessible(true);
        ((Map<String, String>) screens.get(null)).put("/grouplist/chat", Activity.class.getName());
    }

    static Intent started() {
        // Consumes the next started intent; it is null when nothing was started, and the tap test
        // on the empty private page relies on that.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @SuppressWarnings("unchecked")
    static <T extends Activity> T open() throws Exception {
        Intent intent = started();
        // The class is loaded from the intent's component name and cast to whatever type the
        // caller assigns, so a wrong expectation fails with a ClassCastException at the call site.
        return Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
    }

    static void waitFor(BooleanSupplier condition) throws Exception {
        AdSdkPartsTest.await(condition, Duration.ofMillis(50));
    }

    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // A hidden view hides its whole subtree, so nothing below it is collected.
        if (view.getVisibility() != View.VISIBLE) return texts;
        // Empty texts are left out, so offsets into the list count only the words shown.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) texts.add(((TextView) view).getText().toString());
        // Children are visited in child order, which lets a test compare two rows' positions by
        // their indexes.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }

    /** Taps the view showing the text: its clickable holder, or its row in a list. */
    static void click(View root, String text) {
        // Climbs from the matched view through its parents and stops at the first one that can
        // take the tap.
        for (View v = find(root, text); v != null; v = (View) v.getParent()) {
            // A holder with a click listener wins over a list row if it is reached first on the
            // way up.
            if (v.hasOnClickListeners()) {
                v.performClick();
                return;
            }
            // A list row is tapped through its list, with the row's position, the way an item tap
            // reaches the list's item listener.
            if (v.getParent() instanceof AbsListView) {
                AbsListView list = (AbsListView) v.getParent();
                list.performItemClick(v, list.getPositionForView(v), 0);
                return;
            }
        }
        // Reached when find returns null or when no view on the way up can take the tap.
        throw new AssertionError("nothing to tap shows " + text);
    }

    static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        // contentEquals compares the shown CharSequence with the text exactly, case included.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            // The first match in depth-first order is returned, so a text shown twice resolves to
            // the earlier one.
            if (found != null) return found;
        }
        return null;
    }

    static Class<?>[] pages(GroupListActivity activity) {
        Class<?>[] pages = new Class<?>[activity.mAdapter.getCount()];
        // One entry per pager position, so the array follows the pages' order.
        for (int i = 0; i < pages.length; i++) pages[i] = activity.mAdapter.getFragment(i).getClass();
        return pages;
    }

    static String title(GroupListActivity activity) {
        // The title is the first non-empty visible text in the action bar.
        return texts(activity.findViewById(R.id.lobi_action_bar)).get(0);
    }

    static View page(GroupListActivity activity, int position) {
        // Null until the fragment has created its view.
        return activity.mAdapter.getFragment(position).getView();
    }

    @Test
    public void pagesFollowTheEnableFlagsAndTabsSwitchThem() throws Exception {
        LobiChatBridge.presentGroupList();
        GroupListActivity both = open();
        assertArrayEquals(new Class<?>[] {PrivateGroupListFragment.class, PublicGroupListFragment.class, FriendListFragment.class}, pages(both));
        // The private page has no group: a tap on its empty view, beside the button, opens nothing.
        click(page(both, 0), "参加している非公開グループはありません");
        // The tap reached a handler, yet no screen was started.
        assertNull(started());
        click(both.findViewById(R.id.lobi_fixed_tab_three_tab), "友達");
        // The friends tab selects pager position 2, and the action bar title follows the selected
        // page.
        assertEquals(2, both.mViewPager.getCurrentItem());
        assertEquals("友達リスト", title(both));
        click(both.findViewById(R.id.lobi_fixed_tab_three_tab), "非公開");
        assertEquals("非公開グループ", title(both));
        // An account change makes the pages anew, and they are the ones shown.
        NakamapBroadcastManager.getInstance(both).sendBroadcast(new Intent("com.melvodor.lobi.libnakamap.activity.group.ON_ACCOUNT_CHANGE"));
        // The broadcast is handled when the main looper idles, so the pages are checked after
        // that.
        shadowOf(Looper.getMainLooper()).idle();
        // Every position has a view again after the pages are rebuilt.
        assertTrue(page(both, 0) != null && page(both, 1) != null && page(both, 2) != null);

        // The flag set here holds for the next presentGroupList; setUp does not touch it.
        LobiChatBridge.setPublicChatEnable(false);
        LobiChatBridge.presentGroupList();
        GroupListActivity privateOnly = open();
        assertArrayEquals(new Class<?>[] {PrivateGroupListFragment.class, FriendListFragment.class}, pages(privateOnly));
        // The public page is dropped, and the view that marks it disabled is shown instead.
        assertEquals(View.VISIBLE, privateOnly.findViewById(R.id.lobi_fixed_tab_public_disable).getVisibility());

        // Public is turned back on first, so that only private is off for the last case.
        LobiChatBridge.setPublicChatEnable(true);
        LobiChatBridge.setPrivateChatEnable(false);
        LobiChatBridge.presentGroupList();
        assertArrayEquals(new Class<?>[] {PublicGroupListFragment.class, FriendListFragment.class}, pages(open()));
    }

    @Test
    public void privatePageListsRefreshesOpensAndCreatesGroups() throws Exception {
        LobiChatBridgeTest.ok("1", () -> LobiChatBridge.createGroupWithExternalId("Obj", "OnReply", "1", "team-a", "Team A"));
        LobiChatBridgeTest.ok("2", () -> LobiChatBridge.createGroupWithExternalId("Obj", "OnReply", "2", "team-b", "Team B"));
        // Team B gets a post after both groups exist.
        LobiChatBridgeTest.ok("3", () -> LobiChatBridge.postChatWithGroupExternalId("Obj", "OnReply", "3", "team-b", "hi", null));
        LobiChatBridge.presentGroupListWithGroupListType(1);
        GroupListActivity activity = open();
        View page = page(activity, 0);
        waitFor(() -> texts(page).contains("Team A"));
        List<String> texts = texts(page);
        // Team B, which got the last post, is listed above Team A.
        assertTrue(texts.indexOf("Team B") < texts.indexOf("Team A"));
        // Two texts after Team A's name the row reads 1; empty texts are not counted in that
        // offset.
        assertEquals("1", texts.get(texts.indexOf("Team A") + 2));

        // Made on the server meanwhile, then a pull down: the list reloads, with no progress dialog.
        LobiChatBridgeTest.ok("4", () -> LobiChatBridge.createGroupWithExternalId("Obj", "OnReply", "4", "team-c", "Team C"));
        // The dialogs shown so far, to show that the pull-down adds none.
        int dialogs = ShadowDialog.getShownDialogs().size();
        AbsListView list = page.findViewById(R.id.lobi_group_list);
        long now = SystemClock.uptimeMillis();
        // A press at the top, a drag of 1000 pixels down and a release, all at one time, make the
        // pull-down gesture.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 0, 1000, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 1000, 0));
        waitFor(() -> texts(page).contains("Team C"));
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());

        click(page, "Team B");
        Intent chat = started();
        assertEquals("/grouplist/chat", chat.getStringExtra("path"));
        // The tap on a group row starts the chat path with that group's server uid.
        assertEquals(ChatServer.group("team-b").uid, chat.getStringExtra("gid"));

        click(page, "グループを作成");
        // The create button starts CreateGroupActivity, which is built here from its intent.
        CreateGroupActivity create = open();
        ((EditText) create.findViewById(R.id.lobi_create_group_name)).setText("Stable Two");
        click(create.getWindow().getDecorView(), "作成");
        // Creating ends that screen, and the new group then shows on the private page, which is
        // still open.
        waitFor(create::isFinishing);
        waitFor(() -> texts(page).contains("Stable Two"));
    }

    @Test
    public void publicPageListsTheJoinedPublicGroups() throws Exception {
        LobiChatBridgeTest.ok("1", () -> LobiChatBridge.createGroupWithExternalId("Obj", "OnReply", "1", "paddock", "Paddock"));
        LobiChatBridgeTest.ok("2", () -> LobiChatBridge.createGroupWithExternalId("Obj", "OnReply", "2", "team", "Team"));
        LobiChatBridge.presentGroupList();
        GroupListActivity activity = open();
        // Without a list type, the list opens with the public page's title.
        assertEquals("公開グループ", title(activity));
        View page = page(activity, 1);
        waitFor(() -> texts(page).contains("Paddock"));
        // Team and Home Stretch are both on the server, yet neither is listed; only Paddock is.
        assertFalse(texts(page).contains("Team"));
        assertFalse(texts(page).contains("Home Stretch"));
        click(page, "Paddock");
        Intent chat = started();
        assertEquals(ChatServer.group("paddock").uid, chat.getStringExtra("gid"));
        // A public group's chat gets the Public type.
        assertEquals("Public", chat.getStringExtra("type"));

        // Once a public group is joined, the private page can be asked for.
        LobiChatBridge.presentGroupListWithGroupListType(1);
        GroupListActivity privateFirst = open();
        // Type 1 opens on position 0, the private page.
        assertEquals(0, privateFirst.mViewPager.getCurrentItem());
        assertEquals("非公開グループ", title(privateFirst));
    }

    @Test
    public void friendsFoundOnARefreshHideTheNoFriendsView() throws Exception {
        LobiChatBridge.setFriendsList("dave");
        LobiChatBridge.presentGroupList();
        GroupListActivity activity = open();
        View tabs = activity.findViewById(R.id.lobi_fixed_tab_three_tab);
        click(tabs, "友達");
        View page = page(activity, 2);
        // With only dave set, the page shows its no-friends text.
        waitFor(() -> texts(page).contains("友達はいません"));
        // A minute on, a friend is set and the page is selected again.
        LobiChatBridge.setFriendsList("alice");
        Field loadedAt = FriendListFragment.class.getDeclaredField("lastLoadedAt");
        loadedAt.setAccessible(true);
        // Moving lastLoadedAt to the epoch makes the last load look old, so selecting the page
        // again reloads it.
        loadedAt.set(activity.mAdapter.getFragment(2), new Date(0));
        // Leaving for another tab and coming back selects the friends page again.
        click(tabs, "非公開");
        click(tabs, "友達");
        waitFor(() -> texts(page).contains("Alice"));
        assertFalse(texts(page).contains("友達はいません"));
    }

    @Test
    public void friendsPageOpensSettingsFiltersAndOpensProfilesWhoseGameProfileReachesTheListener() throws Exception {
        LobiChatBridge.setFriendsList("alice,bob");
        LobiChatBridge.presentGroupList();
        GroupListActivity activity = open();
        click(activity.findViewById(R.id.lobi_fixed_tab_three_tab), "友達");
        View page = page(activity, 2);
        waitFor(() -> texts(page).containsAll(Arrays.asList("Alice", "Bob")));
        // The settings button on the friends page opens a screen that shows the current user's
        // name.
        page.findViewById(R.id.lobi_chat_friend_list_item_setting).performClick();
        assertTrue(texts(open().getWindow().getDecorView()).contains(AccountDatastore.getCurrentUser().getName()));

        EditText search = ((SearchBox) page.findViewById(R.id.lobi_chat_friends_search_box)).getEditText();
        // ALI still matches Alice, so the filter ignores case.
        search.setText("ALI");
        waitFor(() -> !texts(page).contains("Bob"));
        assertTrue(texts(page).contains("Alice"));
        search.setText("zzz");
        // A text that matches nobody shows the no-match text, and clearing the field brings every
        // friend back.
        waitFor(() -> texts(page).contains("該当する友達はいません"));
        search.setText("");
        waitFor(() -> texts(page).contains("Bob"));

        // No listener yet: the id waits for one.
        click(page, "Alice");
        ChatProfileActivity profile = open();
        assertTrue(texts(profile.getWindow().getDecorView()).contains("Alice"));
        click(profile.getWindow().getDecorView(), "ゲームプロフィール");
        assertTrue(UnityPlayer.messages.isEmpty());
        LobiChatBridge.setGameProfileListener("Obj", "OnProfile");
        // Setting the listener delivers the waiting id straight away, as the first message.
        assertArrayEquals(new String[] {"Obj", "OnProfile", "alice"}, UnityPlayer.messages.get(0));

        click(page, "Bob");
        ChatProfileActivity bob = open();
        click(bob.getWindow().getDecorView(), "ゲームプロフィール");
        // With the listener set, Bob's id goes out at once as the second message, and his profile
        // screen finishes.
        assertArrayEquals(new String[] {"Obj", "OnProfile", "bob"}, UnityPlayer.messages.get(1));
        assertTrue(bob.isFinishing());
    }
}
