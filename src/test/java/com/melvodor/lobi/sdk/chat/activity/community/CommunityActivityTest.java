/*
 * Robolectric tests of the community screens, run against the ChatServer stub and entered from the
 * game banner. setUp reaches the root screen by tapping the bound banner. Every helper then works
 * on the single field top. open consumes the next started intent, checks its class, builds that
 * activity and stores it in top, while shows, click and rows search top's whole window. Loads
 * finish only after the server answers, so the tests wait through AdSdkPartsTest.await. chat waits
 * for the intent that a group tap starts, then consumes it.
 */
package com.melvodor.lobi.sdk.chat.activity.community;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.ixsafen.Start;
import com.melvodor.lobi.libnakamap.components.PathRouter;
import com.melvodor.lobi.libnakamap.datastore.AccountDatastore;
import com.melvodor.lobi.libnakamap.utils.IntentUtils;
import com.melvodor.lobi.libnakamap.value.StartupConfigValue;
import com.melvodor.lobi.sdk.LobiCore;
import com.melvodor.lobi.sdk.activity.ad.AdBaseActivity;
import com.melvodor.lobi.sdk.chat.R;
import com.melvodor.lobi.sdk.view.GamePageBannerView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import jp.lorlevik.fluctsdk.AdSdkPartsTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.ChatServer;

/** The community tree, its search and the prize groups, from the game banner, against the chat server replacement. */
@RunWith(RobolectricTestRunner.class)
public class CommunityActivityTest {
    /**
     * The activity every helper searches and taps; open replaces it, and a test may set it back to
     * an earlier screen that is still open.
     */
    private Activity top;

    @Before
    public void setUp() throws Exception {
        // Windows in touch mode, as a phone's are: a list then keeps no selected row to lay out at.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        // The server stub starts first, before LobiCore is set up and before the stored startup
        // config is read below.
        ChatServer.start();
        LobiCore.setup(RuntimeEnvironment.getApplication());
        // A name stands for the chat screen, so that its start is seen.
        Field screens = PathRouter.class.getDeclaredField("SCREENS");
        // SCREENS is static, so it is read with a null owner, and it is made accessible by
        // reflection; the entry added stays in that shared map.
        screens.setAccessible(true);
        ((Map<String, String>) screens.get(null)).put("/grouplist/chat", "chat.Screen");
        // The game banner, bound from the startup config that came with the sign-in, opens the community.
        StartupConfigValue.CoreConfig.Game game = ((StartupConfigValue) AccountDatastore.getValue("startupConfig")).getCoreConfig().game;
        GamePageBannerView banner = new GamePageBannerView(RuntimeEnvironment.getApplication());
        // Binding has to succeed before the tap, and this assertion stops setUp if it does not.
        assertTrue(banner.bindBanner(game.uid, game.icon, game.appName));
        banner.findViewById(R.id.lobi_game_page_banner_tap_content).performClick();
        // The tap must have started CommunityActivity, or open fails; the root screen gets the
        // category id derbyimpact.
        assertEquals("derbyimpact", open(CommunityActivity.class).getString(CommunityActivity.EXTRA_CATEGORY_ID));
        // Each test begins only once the root tree shows Racing.
        await("Racing");
    }

    /** Starts the screen that was started last, which must be of this class; gives its extras. */
    private Bundle open(Class<? extends Activity> type) {
        // Takes the intent off the application's queue of started activities, so a later open or
        // chat sees the next one; if nothing was started this is null and the next line throws.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // setup drives the activity through create, start and resume with the intent and its
        // extras.
        top = Robolectric.buildActivity(type, intent).setup().get();
        return intent.getExtras();
    }

    private void await(BooleanSupplier condition) throws InterruptedException {
        AdSdkPartsTest.await(condition, Duration.ofMillis(20));
    }

    private void await(String text) throws InterruptedException {
        await(() -> shows(text));
    }

    private boolean shows(String text) {
        // The decor view holds the whole window, so titles and header buttons count as well as
        // list rows.
        return Start.find(top.getWindow().getDecorView(), text) != null;
    }

    private void click(String text) throws InterruptedException {
        // The text is awaited first, so a tap never runs before the text has loaded.
        await(text);
        assertTrue(Start.click(top.getWindow().getDecorView(), text));
        // Idling the main looper runs what the tap posted, such as starting a screen, before the
        // caller looks for it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int rows() {
        // Counts the adapter of the first ListView in the window, so rows that are not laid out
        // count too.
        return Start.first(top.getWindow().getDecorView(), ListView.class).getAdapter().getCount();
    }

    /** The started chat's extras. */
    private Bundle chat() throws InterruptedException {
        // peek leaves the intent queued; only once one is there does the next line take it.
        await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getExtras();
    }

    @Test
    public void treeShowsTopicsCategoriesPrizeHeaderAndGoesBack() throws Exception {
        assertTrue(shows("Pick of the week") && shows("Paddock") && shows("Community"));
        click("Racing");
        await("Home Stretch");
        // The Racing screen shows its groups together with the prize groups header.
        assertTrue(shows(top.getString(R.string.lobi_prize_groups)));
        click(top.getString(R.string.lobi_back));
        await("Pick of the week");
        assertTrue(shows("Community"));
    }

    @Test
    public void aFailedLoadBacksOutOfItsEmptyScreenOnly() throws Exception {
        // Kept because opening the linked category replaces top.
        Activity root = top;
        // A link with category=events opens a second community screen above the root.
        IntentUtils.startPublicGroupsTree(root, Uri.parse("derbyimpact://community?category=events"));
        open(CommunityActivity.class);
        await("News");
        // The server forgets the user, as on a restart: every load fails from here on.
        ChatServer.reset();
        // Back from a linked category loads its parent: that failing closes the screen, no reload.
        click(top.getString(R.string.lobi_back));
        await(top::isFinishing);
        // A child category failing goes back to the category it was opened from.
        top = root;
        // The list is flung to its end first, so that Official can be found.
        Start.first(top.getWindow().getDecorView(), ListView.class).fling(20000);
        click("Official");
        await("Racing");
        // The root stays open and keeps its header after its child fails to load.
        assertTrue(!top.isFinishing() && shows("Community"));
    }

    @Test
    public void scrollingToTheEndLoadsTheNextPage() throws Exception {
        click("Breeding");
        // After Breeding the adapter holds 10 + 1 rows; a fling to the end loads more until it
        // holds 12 + 1, and a further fling must bring Fillies into view.
        await(() -> rows() == 10 + 1);
        Start.first(top.getWindow().getDecorView(), ListView.class).fling(20000);
        await(() -> rows() == 12 + 1);
        Start.first(top.getWindow().getDecorView(), ListView.class).fling(20000);
        await("Fillies");
    }

    @Test
    public void groupTapOpensItsChatWithTheCategory() throws Exception {
        click("Racing");
        click("Home Stretch");
        Bundle chat = chat();
        assertEquals("/grouplist/chat", chat.getString("path"));
        // The chat gets the group's server uid, the Public type and the id of the category it was
        // tapped in.
        assertEquals(ChatServer.group("home-stretch").uid, chat.getString("gid"));
        assertEquals("Public", chat.getString("type"));
        assertEquals("racing", chat.getString("EXTRA_CATEGORY_ID"));
    }

    @Test
    public void searchFindsGroupsByNameWithinTheCategoryAndOpensOne() throws Exception {
        click("Racing");
        click(top.getString(R.string.lobi_search));
        // The search screen receives the category's id, racing, under the key gid.
        assertEquals("racing", open(SearchCommunityActivity.class).getString("gid"));
        EditText field = Start.first(top.getWindow().getDecorView(), EditText.class);
        field.setText("stretch");
        // stretch matches one group and a text that matches none empties the list, so the results
        // follow each change of the field.
        await(() -> rows() == 1);
        field.setText("nothing like it");
        await(() -> rows() == 0);
        field.setText("stretch");
        click("Home Stretch");
        Bundle chat = chat();
        assertEquals(ChatServer.group("home-stretch").uid, chat.getString("gid"));
        // Unlike a tap in the tree, a chat opened from search carries no category id.
        assertNull(chat.getString("EXTRA_CATEGORY_ID"));
    }

    @Test
    public void authorizedRootButtonOpensThePrizeGroups() throws Exception {
        Start.first(top.getWindow().getDecorView(), ListView.class).fling(20000);
        click("Official");
        await("Events");
        // Inside Official, the prize groups button opens AdBaseActivity on its prize groups path.
        click(top.getString(R.string.lobi_show_prize_groups));
        assertEquals(AdBaseActivity.PATH_PRIZE_GROUPS, open(AdBaseActivity.class).getString("path"));
        // The list settles at 1 + 2 rows; Paddock is among them, while News and Studbook are not.
        await(() -> rows() == 1 + 2);
        assertTrue(shows("Paddock") && !shows("News") && !shows("Studbook"));
        click("Paddock");
        // A chat opened from the prize groups still carries the category id racing.
        assertEquals("racing", chat().getString("EXTRA_CATEGORY_ID"));
    }
}
