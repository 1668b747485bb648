/*
 * Drives the rewarded video plug-in through the calls Unity makes and checks two outputs: the
 * handler calls recorded by a reflective proxy listener, and the requests AdServer captured, above
 * all the event names posted to the log intake. Before each test the log dispatcher and the
 * captured requests are reset and OriginalActivity is set up. Each test then loads one or more
 * units, awaits the expected handler calls, and finally waits up to a second for the logged
 * events.
 */
package com.dorlero.android.unity.plugins;

import static jp.lorlevik.fluctsdk.AdSdkPartsTest.await;
import static jp.lorlevik.fluctsdk.AdSdkPartsTest.freshLogDispatcher;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixsafen.OriginalActivity;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.lorlevik.fluctsdk.LorlevikErrorCode;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.AdServer;

/** Rewarded video as Unity drives the plug-in, against the ad server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LorlevikRewardedVideoUnityPluginTest {
    /**
     * A copy-on-write list, because the proxy may add entries from another thread while the test
     * thread reads it inside await.
     */
    private final List<String> received = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        freshLogDispatcher();
        AdServer.start();
        // Requests persist between tests, and requests() and loggedEvents() scan the whole list,
        // so it is emptied before each test.
        AdServer.clear();
        // Setup makes this activity UnityPlayer.currentActivity, as OriginalActivityTest checks,
        // before any plug-in is made.
        Robolectric.buildActivity(OriginalActivity.class).setup();
    }

    /** The plug-in as Unity makes it, with a proxy for the C# listener that records each call. */
    private LorlevikRewardedVideoUnityPlugin plugin(String unit) {
        LorlevikRewardedVideoUnityListener listener = (LorlevikRewardedVideoUnityListener) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{LorlevikRewardedVideoUnityListener.class},
                (proxy, method, args) -> {
                    // Each entry is the handler name, the second argument and any third; a load
                    // failure for unit nounit with code c is recorded as "OnDidFailToLoadHandler
                    // nounit c".
                    received.add(method.getName() + " " + args[1] + (args.length > 2 ? " " + args[2] : ""));
                    return null;
                });
        return new LorlevikRewardedVideoUnityPlugin("g1", unit, "2019.4", "1.0", listener);
    }

    private static long requests(String path) {
        // Callers pass a trailing slash, as in "/track/maio/", so a unit's prefix does not also
        // match a longer name such as maioskip.
        return AdServer.REQUESTS.stream().filter(r -> r.path.startsWith(path)).count();
    }

    /** A network that is ready at once reports ready before its request_adnw is logged. */
    private static List<String> sorted(String events) {
        // An empty event string splits into one empty name, which never equals an expected list,
        // so the awaits keep polling until events arrive.
        String[] names = events.split(" ");
        Arrays.sort(names);
        return Arrays.asList(names);
    }

    /** The event names posted to the log intake for this unit, in order. */
    private static String loggedEvents(String unit) {
        StringBuilder events = new StringBuilder();
        // Locked because the server adds requests on its own thread while this loop iterates.
        synchronized (AdServer.REQUESTS) {
            for (AdServer.Request r : AdServer.REQUESTS) {
                if (r.method.equals("POST") && r.path.equals("/rv/a")) {
                    // The event field may come before or after the unit field; [^}]* keeps both in
                    // one JSON object, so {"e":"ready","U":"maio"} yields ready from group 1 and
                    // the closing quote stops "maio" from matching "maioskip".
                    Matcher m = Pattern.compile("\"e\":\"(\\w+)\"[^}]*\"U\":\"" + unit + "\"|\"U\":\"" + unit + "\"[^}]*\"e\":\"(\\w+)\"").matcher(r.body);
                    while (m.find()) {
                        events.append(events.length() == 0 ? "" : " ").append(m.group(1) != null ? m.group(1) : m.group(2));
                    }
                }
            }
        }
        return events.toString();
    }

    /** Load (twice: the second is ignored while the first runs), isAdLoaded, show, and the logs. */
    private void playsThrough(String unit) throws Exception {
        LorlevikRewardedVideoUnityPlugin rv = plugin(unit);
        rv.loadAd("g1", unit, "user1", 1, "2000-01-31", 26);
        rv.loadAd("g1", unit, "user1", 1, "2000-01-31", 26);
        await(() -> !received.isEmpty(), Duration.ofMillis(100));
        assertTrue(rv.isAdLoaded("g1", unit));
        rv.show("g1", unit);
        // Four handler calls and exactly one tracking request for this unit must both be seen.
        await(() -> received.size() == 4 && requests("/track/" + unit + "/") == 1, Duration.ofMillis(100));
        assertEquals(Arrays.asList("OnDidLoadHandler " + unit, "OnDidOpenHandler " + unit,
                "OnShouldRewardHandler " + unit, "OnDidCloseHandler " + unit), received);
        // A single ad request after two loadAd calls is what shows that the second load was
        // ignored.
        assertEquals(1, requests("/sdk/a/rv/"));
        String events = "request_lorlevik request_adnw ready start complete close";
        await(() -> sorted(loggedEvents(unit)).equals(sorted(events)), Duration.ofSeconds(1));
    }

    /**
     * Each of the four unit tests runs the same flow; only the unit name differs.
     */
    @Test
    public void appLovin() throws Exception {
        playsThrough("applovin");
    }

    @Test
    public void maio() throws Exception {
        playsThrough("maio");
    }

    @Test
    public void tapjoy() throws Exception {
        playsThrough("tapjoy");
    }

    @Test
    public void unityAds() throws Exception {
        playsThrough("unityads");
    }

    /** A video that the user skips closes without a reward, and no complete is logged. */
    @Test
    public void skippedVideoGivesNoReward() throws Exception {
        for (String unit : new String[]{"maioskip", "unityadsskip"}) {
            // Cleared per unit so each assertion covers only that unit's calls; the logs are not
            // cleared and are checked for both units after the loop.
            received.clear();
            LorlevikRewardedVideoUnityPlugin rv = plugin(unit);
            rv.loadAd("g1", unit, null, 0, null, 0);
            await(() -> !received.isEmpty(), Duration.ZERO);
            rv.show("g1", unit);
            await(() -> received.contains("OnDidCloseHandler " + unit), Duration.ZERO);
            assertEquals(Arrays.asList("OnDidLoadHandler " + unit, "OnDidOpenHandler " + unit,
                    "OnDidCloseHandler " + unit), received);
        }
        List<String> events = sorted("request_lorlevik request_adnw ready start close");
        await(() -> sorted(loggedEvents("maioskip")).equals(events)
                && sorted(loggedEvents("unityadsskip")).equals(events), Duration.ofSeconds(1));
    }

    /** Unity calls from its own thread: isAdLoaded right after the constructor, before the UI thread has run. */
    @Test
    public void isAdLoadedBeforeTheInstanceIsMade() throws Exception {
        // Both the constructor and isAdLoaded run on a new thread; get() rethrows any exception
        // from that thread, and false is expected as nothing was loaded.
        FutureTask<Boolean> early = new FutureTask<>(() -> plugin("maio").isAdLoaded("g1", "maio"));
        new Thread(early).start();
        assertFalse(early.get());
    }

    @Test
    public void failurePaths() throws Exception {
        LorlevikRewardedVideoUnityPlugin unknown = plugin("nounit");
        // Showing before any load must fail with NOT_READY; the load that follows fails with
        // NO_ADS and is logged only as no_content.
        unknown.show("g1", "nounit");
        unknown.loadAd("g1", "nounit", null, 0, null, 0);
        await(() -> received.size() == 2, Duration.ofMillis(100));
        assertEquals(Arrays.asList("OnDidFailToPlayHandler nounit " + LorlevikErrorCode.NOT_READY.getCode(),
                "OnDidFailToLoadHandler nounit " + LorlevikErrorCode.NO_ADS.getCode()), received);
        assertFalse(unknown.isAdLoaded("g1", "nounit"));

        received.clear();
        LorlevikRewardedVideoUnityPlugin fallthrough = plugin("fallthrough"); // AppLovin gets no fill, then maio
        fallthrough.loadAd("g1", "fallthrough", null, 0, null, 0);
        await(() -> !received.isEmpty(), Duration.ofMillis(100));
        assertEquals(Arrays.asList("OnDidLoadHandler fallthrough"), received);
        // The unit counts as loaded after the fallthrough, so the earlier no-fill does not stick.
        assertTrue(fallthrough.isAdLoaded("g1", "fallthrough"));

        received.clear();
        LorlevikRewardedVideoUnityPlugin nofill = plugin("nofill"); // the waterfall ends with no fill
        nofill.loadAd("g1", "nofill", null, 0, null, 0);
        await(() -> !received.isEmpty(), Duration.ofMillis(100));
        nofill.show("g1", "nofill");
        await(() -> received.size() == 2, Duration.ofMillis(100));
        assertEquals(Arrays.asList("OnDidFailToLoadHandler nofill " + LorlevikErrorCode.NO_ADS.getCode(),
                "OnDidFailToPlayHandler nofill " + LorlevikErrorCode.NOT_READY.getCode()), received);
        // The fallthrough log shows both networks requested, the first with failed_ready, the
        // second with ready.
        await(() -> sorted(loggedEvents("fallthrough")).equals(sorted("request_lorlevik request_adnw failed_ready request_adnw ready"))
                && loggedEvents("nounit").equals("no_content"), Duration.ofSeconds(1));
    }
}
