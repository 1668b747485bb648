/*
 * Robolectric tests that load native ads through NativeAdExample from the AdServer in stubs, and
 * check rendering, beacons, clicks and error codes. setUp gives each test a fresh log dispatcher,
 * an emptied request record, a new visible activity and an activity that accepts https links, so
 * clicks can be read back as started intents. Beacons are read from the server's request record
 * under /track/<unit>/, and await drives the main looper while the SDK works on other threads.
 * Video tests also feed ShadowMediaPlayer the cached file's info and hand the player a surface by
 * hand.
 */
package jp.lorlevik.fluctsdk;

import static jp.lorlevik.fluctsdk.AdSdkPartsTest.await;
import static jp.lorlevik.fluctsdk.AdSdkPartsTest.freshLogDispatcher;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import jp.lorlevik.fluctsdk.example.NativeAdExample;
import jp.lorlevik.fluctsdk.nativead.VideoAdView;
import jp.lorlevik.fluctsdk.nativead.VideoPlayerView;
import jp.lorlevik.fluctsdk.nativead.ViewabilityObserver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import stubs.AdServer;

/** Native ads through NativeAdRouter, from the example, against the ad server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class NativeAdTest {
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        // Clears the shared log dispatcher so its events go to this test's app.
        freshLogDispatcher();
        AdServer.start();
        // Empties the request record so beacons counts only this test's traffic.
        AdServer.clear();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true); // as on a device
        // Registers an activity for https VIEW intents in the default category, so link clicks
        // resolve to an activity and the shadow records the started intent.
        ComponentName browser = new ComponentName("com.example.browser", "com.example.browser.Browser");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("https");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(browser, filter);
    }

    /** The paths of the requests that reached the stand-in for this unit's beacons. */
    private static List<String> beacons(String unit) {
        List<String> paths = new ArrayList<>();
        // Iterates under the list's lock so requests added meanwhile cannot disturb the loop.
        synchronized (AdServer.REQUESTS) {
            for (AdServer.Request r : AdServer.REQUESTS) {
                if (r.path.startsWith("/track/" + unit + "/")) {
                    // Keeps the rest of the path; for example, /track/image/imp becomes imp.
                    paths.add(r.path.substring(("/track/" + unit + "/").length()));
                }
            }
        }
        return paths;
    }

    /** The screen draws a frame, as a device's does while it shows the ad. */
    private boolean frame() {
        // Invalidating asks for a new draw on the next looper run, which fires pre-draw listeners
        // such as the viewability checks. Returning true lets it sit first in an && condition so
        // it runs on each poll.
        activity.getWindow().getDecorView().invalidate();
        return true;
    }

    private Intent nextStarted() {
        return shadowOf(activity).getNextStartedActivity();
    }

    private static boolean loaded(ImageView view) {
        // An image view holds a BitmapDrawable only once its image has been fetched and set.
        return view.getDrawable() instanceof BitmapDrawable;
    }

    @Test
    public void imageAdIsRenderedCountsItsImpressionAndOpensItsLinks() throws Exception {
        // true binds a title view, giving the binder the SDK accepts.
        NativeAdExample ex = new NativeAdExample(activity, true);
        ex.load("image");
        await(() -> ex.content != null || ex.error != null, Duration.ZERO);
        assertEquals("Ad image", ex.content.getTitle());
        assertEquals("Advertiser", ex.content.getAdvertiserName());
        TextView title = activity.findViewById(ex.title);
        assertEquals("Ad image", title.getText().toString());
        assertEquals("A image ad", ((TextView) activity.findViewById(ex.description)).getText().toString());
        assertEquals("Open", ((TextView) activity.findViewById(ex.button)).getText().toString());
        assertEquals("Product", ((TextView) activity.findViewById(ex.product)).getText().toString());
        assertEquals("Advertiser", ((TextView) activity.findViewById(ex.advertiser)).getText().toString());
        ImageView icon = activity.findViewById(ex.icon);
        ImageView adchoice = activity.findViewById(ex.adchoice);
        // The main image is the media view's first child, added by the SDK when it renders.
        ImageView main = (ImageView) ((ViewGroup) activity.findViewById(ex.media)).getChildAt(0);
        // The icon, AdChoices and main images arrive separately, so all three are awaited.
        await(() -> loaded(icon) && loaded(adchoice) && loaded(main), Duration.ZERO);

        // Steps of 100 ms let viewability timers run until both the impression and the vendor
        // impression beacons arrive.
        await(() -> beacons("image").size() == 2, Duration.ofMillis(100));
        assertTrue(beacons("image").containsAll(List.of("imp", "vendor-imp")));

        // Clicking the title opens the landing page in the registered browser and counts one
        // start.
        title.performClick();
        assertEquals("https://sb.adserver.example/landing/image", nextStarted().getDataString());
        assertEquals(1, ex.started);
        // The AdChoices icon opens the opt-out page instead.
        adchoice.performClick();
        assertEquals("https://sb.adserver.example/optout", nextStarted().getDataString());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // no second impression
        // The real sleep gives any background beacon time to reach the server before the count is
        // checked.
        Thread.sleep(300);
        assertEquals(2, beacons("image").size());
        // Runs the callback posted after the impression beacon was answered.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ex.completed); // once, on the answered impression beacon
        ex.destroy();
        // destroy leaves the slot empty.
        assertEquals(0, ex.slot.getChildCount());
    }

    @Test
    public void secondLoadWhileTheFirstRunsLoadsOneAd() throws Exception {
        NativeAdExample ex = new NativeAdExample(activity, true);
        ex.load("image");
        // A second loadAd on the same router before the first ends.
        ex.router.loadAd(null); // the first request still runs
        await(() -> ex.content != null, Duration.ZERO);
        // Allows time for a second ad to arrive, if one were fetched, before idle delivers its
        // callback.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ex.loaded);
        ex.destroy();
    }

    /** The texture view's surface becomes available, as a hardware layer makes it on a device. */
    private static void showSurface(VideoPlayerView player) throws ReflectiveOperationException {
        SurfaceTexture surface = new SurfaceTexture(0);
        Field available = TextureView.class.getDeclaredField("mSurface"); // no hardware layer here
        available.setAccessible(true);
        // Setting the private mSurface field makes the view count as having a surface;
        // onSurfaceTextureAvailable then sets up playback at 640x360.
        available.set(player, surface);
        player.onSurfaceTextureAvailable(surface, 640, 360);
    }

    @Test
    public void videoAdsInlineAndWrappedPlayWithTheirBeaconsAndEndCard() throws Exception {
        // Each pair is the unit to load and the path segment its beacons use; the wrapper unit's
        // beacons appear under wrapped.
        for (String[] unit : new String[][]{{"video", "video"}, {"wrapper", "wrapped"}}) {
            NativeAdExample ex = new NativeAdExample(activity, true);
            ex.load(unit[0]);
            await(() -> ex.content != null || ex.error != null, Duration.ZERO);
            VideoAdView adView = (VideoAdView) ex.content.getVideoView();
            assertEquals(ex.slot.findViewById(ex.media), adView.getParent());
            // The preload puts exactly one file in the SDK's cache directory.
            File[] cached = new File(activity.getCacheDir(), "lorlevik-cache").listFiles();
            assertEquals(1, cached.length); // the video, preloaded
            // Gives the cached file, keyed by its canonical path, a 4000 ms duration and no
            // preparation delay in ShadowMediaPlayer.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cached[0].getCanonicalPath()), new ShadowMediaPlayer.MediaInfo(4000, 0));
            showSurface(adView.getVideoView());
            List<String> events = List.of("start", "firstQuartile", "midpoint", "thirdQuartile", "complete");
            // frame runs on every poll, so drawing and progress keep advancing until all five
            // quartile events have reached the server.
            await(() -> frame() && beacons(unit[1]).containsAll(events), Duration.ofMillis(100));
            // The end card shows after playback completes.
            await(adView::getEndcardVisible, Duration.ofMillis(100));
            adView.getEndcardImageView().performClick();
            assertEquals("https://sb.adserver.example/landing/" + unit[1] + "-endcard", nextStarted().getDataString());
            ex.destroy();
        }
    }

    @Test
    public void videoPlayerKeepsTheSoundChosenEarlyAndStartsAfreshAfterAnUnreadableFile() throws Exception {
        NativeAdExample ex = new NativeAdExample(activity, true);
        ex.load("video");
        await(() -> ex.content != null || ex.error != null, Duration.ZERO);
        VideoPlayerView player = ((VideoAdView) ex.content.getVideoView()).getVideoView();
        File video = new File(activity.getCacheDir(), "lorlevik-cache").listFiles()[0];
        DataSource source = DataSource.toDataSource(video.getCanonicalPath());
        // Set before showSurface, so no media player exists yet to receive it.
        player.setSoundState(VideoPlayerView.SoundState.ON_FULL); // before there is a media player
        // The first attempt to open the cached file throws.
        ShadowMediaPlayer.addException(source, new IOException("not readable"));
        showSurface(player);
        // Asserted without await: the failure is reported while the surface is handed over.
        assertEquals(LorlevikErrorCode.LOAD_FAILED, ex.error.getErrorCode());
        // Clears the added exception and the other static shadow state.
        ShadowMediaPlayer.resetStaticState(); // readable now
        ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(4000, 0));
        List<ShadowMediaPlayer> made = new ArrayList<>();
        // Records each media player made from here on.
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> made.add(shadow));
        showSurface(player);
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one new player is made for the second surface.
        assertEquals(1, made.size());
        assertEquals(4000, player.getDuration());
        // A left volume of 1.0 shows the early ON_FULL choice reached the new player.
        assertEquals(1.0f, made.get(0).getLeftVolume(), 0f);
        ex.destroy();
    }

    @Test
    public void clearedViewabilityObserverLeavesNoPreDrawListener() throws Exception {
        View view = new View(activity);
        activity.addContentView(view, new ViewGroup.LayoutParams(100, 100));
        // The view was added to the content view, so both share this tree; the count is taken
        // before the observer exists.
        ViewTreeObserver tree = activity.findViewById(android.R.id.content).getViewTreeObserver();
        int before = preDrawListeners(tree);
        // The observer is made and cleared at once, so any pre-draw listener it added must be
        // gone.
        new ViewabilityObserver(view, new ViewabilityObserver.RatioThresholds(0.5f, 0.5f), position -> { }).clear();
        assertEquals(before, preDrawListeners(tree));
    }

    private static int preDrawListeners(ViewTreeObserver tree) throws ReflectiveOperationException {
        // Reads the private listener list by reflection; a tree that never had a listener leaves
        // the field null, counted as zero.
        Field field = ViewTreeObserver.class.getDeclaredField("mOnPreDrawListeners");
        field.setAccessible(true);
        Object listeners = field.get(tree);
        if (listeners == null) {
            return 0;
        }
        // The list's class is not public API, so size is called by reflection too.
        Method size = listeners.getClass().getDeclaredMethod("size");
        size.setAccessible(true);
        return (int) size.invoke(listeners);
    }

    @Test
    public void binderWithoutTitleIsABadRequest() throws Exception {
        // false leaves TITLE unbound; the error is set by the time load returns, with no await.
        NativeAdExample ex = new NativeAdExample(activity, false);
        ex.load("image");
        assertEquals(LorlevikErrorCode.BAD_REQUEST, ex.error.getErrorCode());
    }

    @Test
    public void unknownUnitHasNoAds() throws Exception {
        NativeAdExample ex = new NativeAdExample(activity, true);
        ex.load("unknown");
        // An unknown unit ends in an error with NO_ADS.
        await(() -> ex.error != null, Duration.ZERO);
        assertEquals(LorlevikErrorCode.NO_ADS, ex.error.getErrorCode());
    }

    @Test
    public void vastWithoutPlayableFileFiresItsErrorUrl() throws Exception {
        NativeAdExample ex = new NativeAdExample(activity, true);
        ex.load("nomedia");
        await(() -> ex.error != null, Duration.ZERO);
        // The error beacon may arrive after the error callback, so it is awaited separately.
        await(() -> !beacons("nomedia").isEmpty(), Duration.ZERO);
        // There is only one beacon, the error URL with code 403, and the load fails with
        // WRONG_CONFIGURATION.
        assertEquals(List.of("error?code=403"), beacons("nomedia"));
        assertEquals(LorlevikErrorCode.WRONG_CONFIGURATION, ex.error.getErrorCode());
    }
}
