/*
 * Robolectric tests of the ad SDK's separate parts: VAST parsing with wrappers and errors, the
 * bitmap cache's byte bound, locale-independent number formatting, the event log's store-and-retry
 * through a database, video preloading into the cache store, and tracking beacons with error codes
 * and retries. Tests that touch the network first call serve, which routes two hosts to handle.
 * handle records every request in requests and answers with the inline VAST, an eight-byte video,
 * or an empty body carrying status. The static await polls a condition while driving the main
 * looper's clock, and NativeAdTest uses it too.
 */
package jp.lorlevik.fluctsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.os.Looper;
import android.util.LruCache;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import jp.lorlevik.fluctsdk.cache.CacheStore;
import jp.lorlevik.fluctsdk.log.DeviceInfo;
import jp.lorlevik.fluctsdk.log.LogEventDispatcher;
import jp.lorlevik.fluctsdk.log.RewardedVideoRequest;
import jp.lorlevik.fluctsdk.media.HttpResponse;
import jp.lorlevik.fluctsdk.media.TrackingSender;
import jp.lorlevik.fluctsdk.media.VideoPreloader;
import jp.lorlevik.fluctsdk.nativead.AdUnit;
import jp.lorlevik.fluctsdk.nativead.BitmapCache;
import jp.lorlevik.fluctsdk.nativead.ViewabilityUrls;
import jp.lorlevik.fluctsdk.vast.VastAdData;
import jp.lorlevik.fluctsdk.vast.VastError;
import jp.lorlevik.fluctsdk.vast.VastParser;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.StubServer;

/** The ad SDK's parts against small handlers on the hosts the SDK names. */
@RunWith(RobolectricTestRunner.class)
public class AdSdkPartsTest {
    /**
     * A minimal inline VAST 3.0 ad: one impression, a ten-second linear creative with a start
     * tracking event, click-through and click-tracking URLs, and one progressive mp4.
     * assertCreative checks the values parsed from it, and the wrapper and extension cases reuse
     * it.
     */
    private static final String INLINE = "<VAST version=\"3.0\"><Ad><InLine>"
            + "<Impression>https://logs.example/imp</Impression><Creatives><Creative><Linear>"
            + "<Duration>00:00:10</Duration>"
            + "<TrackingEvents><Tracking event=\"start\">https://logs.example/start</Tracking></TrackingEvents>"
            + "<VideoClicks><ClickThrough>https://cdn.example/landing</ClickThrough>"
            + "<ClickTracking>https://logs.example/click</ClickTracking></VideoClicks>"
            + "<MediaFiles><MediaFile delivery=\"progressive\" type=\"video/mp4\" width=\"640\" height=\"360\">"
            + "https://cdn.example/v.mp4</MediaFile></MediaFiles>"
            + "</Linear></Creative></Creatives></InLine></Ad></VAST>";

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Each request is stored as method, URI and body joined by spaces. handle appends while tests
     * read, hence a copy-on-write list.
     */
    private final List<String> requests = new CopyOnWriteArrayList<>();
    /**
     * Status for every path other than the VAST, the video and the missing file. It is volatile
     * because tests change it while the handler reads it.
     */
    private volatile int status = 200;

    /** Serves the inline VAST and a small video on cdn.example, and answers logs.example. */
    private void serve() {
        // One handler answers both hosts, so requests holds the traffic to either.
        StubServer.register(this::handle, "cdn.example", "logs.example");
    }

    private void handle(HttpExchange exchange) throws IOException {
        // The body is read before answering; with an empty body a record ends in a space, as in
        // "GET /error?code=300 ".
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + body);
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/inline.xml")) {
            StubServer.send(exchange, 200, "application/xml", INLINE);
        } else if (path.equals("/v.mp4")) {
            // Eight bytes, the length the preload test expects of the cached file.
            StubServer.send(exchange, 200, "video/mp4", new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
        } else {
            // /missing.xml always gets 404 whatever status is, which the unreachable-wrapper case
            // relies on.
            StubServer.send(exchange, path.equals("/missing.xml") ? 404 : status, "text/plain", "");
        }
    }

    /** Runs the main looper (and its clock, by step) until done holds. */
    public static void await(BooleanSupplier done, Duration step) throws InterruptedException {
        // Each pass checks done, then advances the main looper by step and runs what is due, then
        // sleeps 20 ms so background threads can progress. After 500 passes, about ten seconds of
        // sleep plus the simulated steps, it fails. With Duration.ZERO only tasks already due are
        // run and the clock stays put.
        for (int i = 0; !done.getAsBoolean(); i++) {
            if (i == 500) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(step);
            Thread.sleep(20);
        }
    }

    /** Drops the process-wide dispatcher, so the next one is made for this test's app. */
    public static void freshLogDispatcher() throws ReflectiveOperationException {
        // Both fields are private statics, so they are cleared through reflection; getInstance
        // then builds both again.
        for (String name : new String[]{"instance", "mainHandler"}) {
            Field field = LogEventDispatcher.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    /**
     * Collects the parser's callback. onAdFailed sets both fields, so a failure also leaves the
     * partial data.
     */
    private static class Result implements VastParser.AdListener {
        VastAdData data;
        VastError error;

        @Override
        public void onAdLoaded(VastAdData data) {
            this.data = data;
        }

        @Override
        public void onAdFailed(VastAdData data, VastError error) {
            this.data = data;
            this.error = error;
        }
    }

    /**
     * Uses a new parser and listener per call. The result may come from a background fetch posted
     * to the main looper, so await runs pending tasks until either callback has fired.
     */
    private Result parse(String vast) throws InterruptedException {
        Result result = new Result();
        VastParser parser = new VastParser();
        parser.setListener(result);
        parser.parse(vast);
        await(() -> result.data != null || result.error != null, Duration.ZERO);
        return result;
    }

    @Test
    public void inlineAndWrapperParseToTheCreative() throws Exception {
        serve();
        assertCreative(parse(INLINE).data);
        // The wrapper's tag URI points at the served inline document, so the parser must fetch it
        // and serve has to run first.
        VastAdData wrapped = parse("<VAST version=\"3.0\"><Ad><Wrapper>"
                + "<Impression>https://logs.example/wrapper-imp</Impression>"
                + "<VASTAdTagURI>https://cdn.example/inline.xml</VASTAdTagURI></Wrapper></Ad></VAST>").data;
        assertCreative(wrapped);
        // impressionUrls holds the Impression URLs: the inline document's, then the wrapper's.
        assertEquals(List.of("https://logs.example/imp", "https://logs.example/wrapper-imp"), wrapped.impressionUrls);
        // Inserts a CreativeExtensions block before Linear whose Tracking has no event attribute;
        // the creative must still parse as before.
        VastAdData extended = parse(INLINE.replace("<Creative><Linear>", "<Creative><CreativeExtensions><CreativeExtension>"
                + "<Tracking>https://logs.example/ext</Tracking></CreativeExtension></CreativeExtensions><Linear>")).data;
        assertCreative(extended);
        assertNull(extended.getCreativeViewUrl()); // a Tracking with no event is no creativeView
    }

    private static void assertCreative(VastAdData data) {
        assertEquals(VastError.VastErrorCode.VAST_ERROR_NO_ERROR, data.errorCode);
        assertEquals("https://cdn.example/v.mp4", data.getPlayableVideoFile().url);
        assertEquals("https://cdn.example/landing", data.getClickThroughUrl());
        assertEquals(List.of("https://logs.example/click"), data.getClickTrackingUrls());
        assertEquals(List.of("https://logs.example/start"), data.getTrackingUrls("start"));
    }

    @Test
    public void noAdAndUnreachableWrapperReportTheirCodes() throws Exception {
        serve();
        // An empty VAST element, with no Ad, fails with code 1. A wrapper whose tag URI answers
        // 404 fails with 300.
        assertEquals(1, parse("<VAST version=\"3.0\"></VAST>").error.errorCode.code);
        assertEquals(300, parse("<VAST version=\"3.0\"><Ad><Wrapper>"
                + "<VASTAdTagURI>https://cdn.example/missing.xml</VASTAdTagURI></Wrapper></Ad></VAST>")
                .error.errorCode.code);
    }

    @Test
    public void bitmapCacheIsBoundedByBytes() {
        LruCache<String, Bitmap> cache = BitmapCache.getCache(app);
        // ARGB_8888 takes 4 bytes a pixel, so side squared times 4 is more than half of maxSize.
        // For maxSize 8,000,000, side is 1001 and each bitmap is 4,008,004 bytes. If the cache
        // counts bytes, the second put must evict the first.
        int side = (int) Math.sqrt(cache.maxSize() / 8.0) + 1; // ARGB_8888: over half the cache each
        cache.put("first", Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888));
        cache.put("second", Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888));
        assertNull(cache.get("first"));
        // Removes the remaining large bitmap from the cache that getCache returns, so it does not
        // hold memory after the test.
        cache.remove("second");
    }

    @Test
    @Config(qualifiers = "de-rDE")
    public void inviewRatioIsWrittenWithAPointInEveryLocale() throws Exception {
        Method withInviewRatio = ViewabilityUrls.class.getDeclaredMethod("withInviewRatio", List.class, float.class);
        withInviewRatio.setAccessible(true);
        assertEquals(List.of("https://logs.example/v?r=0.5"),
                withInviewRatio.invoke(null, List.of("https://logs.example/v?r=${inview_ratio}"), 0.5f));
    }

    @Test
    public void eventLogIsStoredPostedAndDeletedOn200() throws Exception {
        serve();
        // Set before dispatching so the first post fails and the event stays stored.
        status = 500;
        freshLogDispatcher();
        // A rewarded-video START event for unit g1/u1, built with device info and handed to the
        // fresh dispatcher.
        LogEventDispatcher.getInstance(app).dispatch(new RewardedVideoRequest(RewardedVideoRequest.RewardedEvent.START)
                .withAdUnit(new AdUnit("g1", "u1")).withDeviceInfo(new DeviceInfo(app)).build());
        // The event is written to the database before any post; rows returns -1 until the file and
        // table exist.
        await(() -> rows() == 1, Duration.ZERO);
        // Large steps let any delayed send come due quickly.
        await(() -> !requests.isEmpty(), Duration.ofSeconds(20));
        status = 200;
        // Once the handler answers 200, the next send succeeds and the row is deleted.
        await(() -> rows() == 0, Duration.ofSeconds(20));
        assertTrue(requests.size() >= 2); // kept after the 500, sent again, deleted after the 200
        for (String request : requests) {
            assertTrue(request, request.startsWith("POST /rv/a "));
            // The body is a JSON array. Each post must carry exactly the one stored event, with e
            // set to start and G set to the group id g1.
            JSONArray events = new JSONArray(request.substring("POST /rv/a ".length()));
            assertEquals(1, events.length());
            assertEquals("start", events.getJSONObject(0).getString("e"));
            assertEquals("g1", events.getJSONObject(0).getString("G"));
        }
    }

    /**
     * Counts stored events by reading the database directly, read-only so the test never creates
     * the file or the table itself.
     */
    private long rows() {
        File file = app.getDatabasePath("lorlevikSDK.db");
        if (!file.exists()) {
            return -1;
        }
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY)) {
            return DatabaseUtils.queryNumEntries(db, "log_events");
        } catch (SQLiteException e) {
            return -1; // the table is being made
        }
    }

    @Test
    public void preloadedVideoIsCachedAndASecondLoadIsAHit() throws Exception {
        serve();
        // Both loads share one store, so the second must find the first download.
        CacheStore cache = new CacheStore(app);
        String[] paths = new String[2];
        for (int i = 0; i < 2; i++) {
            // n copies i because the callback and the lambda need an effectively final index.
            int n = i;
            new VideoPreloader().load("https://cdn.example/v.mp4", cache, new VideoPreloader.DownloadCallback() {
                @Override
                public void onSuccess(String path) {
                    paths[n] = path;
                }

                @Override
                public void onError(Exception error) {
                    paths[n] = error.toString();
                }
            });
            // Each load is awaited before the next starts, so the second cannot race the first
            // download.
            await(() -> paths[n] != null, Duration.ZERO);
        }
        assertEquals(paths[0], paths[1]);
        assertEquals(8, new File(paths[0]).length());
        // A single GET shows the second load was served from the cache.
        assertEquals(1, requests.size());
    }

    @Test
    public void downloadCutShortLeavesNothingCached() throws Exception {
        CacheStore cache = new CacheStore(app);
        cache.open();
        // Three zero bytes, then a read that throws, as from a connection dropped mid-download.
        InputStream cut = new SequenceInputStream(new ByteArrayInputStream(new byte[3]), new InputStream() {
            @Override
            public int read() throws IOException {
                throw new IOException("connection reset");
            }
        });
        try {
            cache.put("https://cdn.example/cut.mp4", cut);
            // fail throws an AssertionError, which the catch for IOException does not swallow.
            fail();
        } catch (IOException expected) {
            // After the failed put, no partial file is reported for the URL.
            assertNull(cache.getFilePath("https://cdn.example/cut.mp4"));
        }
    }

    @Test
    public void trackingBeaconCarriesTheErrorCode() throws Exception {
        serve();
        HttpResponse[] done = new HttpResponse[1];
        TrackingSender sender = new TrackingSender();
        // The listener keeps the last response; the error argument is ignored here.
        sender.setListener((response, error) -> done[0] = response);
        List<String> urls = List.of("https://logs.example/error?code=[ERRORCODE]");
        // A NO_ERROR code sends no beacon; the wrapper error replaces [ERRORCODE] with 300.
        sender.trackUrls(new VastError(VastError.VastErrorCode.VAST_ERROR_NO_ERROR), urls, new DeviceInfo(app));
        sender.trackUrls(new VastError(VastError.VastErrorCode.VAST_ERROR_GENERAL_WRAPPER_ERROR), urls, new DeviceInfo(app));
        // handle records the request before answering, so once a response arrives the list is
        // complete.
        await(() -> done[0] != null, Duration.ZERO);
        assertEquals(200, done[0].getStatusCode());
        assertEquals(List.of("GET /error?code=300 "), requests); // no beacon for "no error"
    }

    @Test
    public void failedBeaconIsRetriedAfterOtherBeaconsOfTheSameSender() throws Exception {
        serve();
        List<HttpResponse> done = new CopyOnWriteArrayList<>();
        TrackingSender sender = new TrackingSender();
        sender.setListener((response, error) -> done.add(response));
        // Three beacons under a 200 status, each answered once.
        for (int i = 0; i < 3; i++) {
            sender.track("https://logs.example/imp" + i);
        }
        await(() -> done.size() == 3, Duration.ZERO);
        status = 500;
        sender.track("https://logs.example/late");
        // Steps of one second let delayed retries come due. The listener fires once for the late
        // URL, after its last attempt.
        await(() -> done.size() == 4, Duration.ofSeconds(1));
        assertEquals(3, requests.stream().filter(r -> r.startsWith("GET /late ")).count()); // two retries
    }
}
