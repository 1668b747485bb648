/*
 * Checks the work OriginalActivity does when set up and when a push intent arrives, by inspecting
 * files, shared preferences, window flags and the messages recorded on UnityPlayer.
 */
package com.ixsafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.view.WindowManager;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class OriginalActivityTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void clearMessages() {
        // UnityPlayer.messages is static and collects across tests, so each test starts it empty.
        UnityPlayer.messages.clear();
    }

    private File cacheFile(File root) throws Exception {
        // The file sits two levels below UnityCache, so checking that its parent is gone shows
        // whole folders were removed, not just the file.
        File file = new File(root, "UnityCache/Shared/data.bin");
        file.getParentFile().mkdirs();
        file.createNewFile();
        return file;
    }

    @Test
    public void firstLaunchClearsTheOldUnityCacheOnce() throws Exception {
        File internal = cacheFile(app.getFilesDir());
        File external = cacheFile(app.getExternalFilesDir(null));

        OriginalActivity activity = Robolectric.buildActivity(OriginalActivity.class).setup().get();

        assertSame(activity, UnityPlayer.currentActivity);
        assertTrue(activity.getWindow().getDecorView().findViewById(android.R.id.content) != null);
        assertTrue(((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0) instanceof UnityPlayer);
        assertFalse(internal.getParentFile().exists());
        assertFalse(external.getParentFile().exists());
        // The preference value 1 records that the clear has run.
        assertEquals(1, app.getSharedPreferences("InitializePreference", Context.MODE_PRIVATE)
                .getInt("UNITY4_TO_5_TRANSLATE_CACHE_CLEAR", 0));
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED) != 0);

        // A cache made after that value is set survives a second launch, which shows the clear
        // runs once only.
        File kept = cacheFile(app.getFilesDir());
        Robolectric.buildActivity(OriginalActivity.class).setup();
        assertTrue(kept.exists());
    }

    @Test
    public void pushOpenSendsThePushIdToUnityOnce() {
        ActivityController<OriginalActivity> controller = Robolectric.buildActivity(OriginalActivity.class).setup();
        Intent push = new Intent(app, OriginalActivity.class)
                .putExtra("com.nifcloud.mbaas.PushId", "push-1")
                .putExtra("com.nifcloud.mbaas.RichUrl", "https://example.com/");

        // The second pause and resume carries no new intent; with the extras removed from the
        // current intent, as asserted below, the push id cannot be sent again.
        controller.pause().newIntent(push).resume();
        controller.pause().resume();

        assertEquals(1, UnityPlayer.messages.size());
        // Each message is target, method and argument, joined here with slashes.
        assertEquals("NCMBManager/onAnalyticsReceived/push-1", String.join("/", UnityPlayer.messages.get(0)));
        Intent intent = controller.get().getIntent();
        assertNull(intent.getStringExtra("com.nifcloud.mbaas.PushId"));
        assertNull(intent.getStringExtra("com.nifcloud.mbaas.RichUrl"));
    }
}
