/*
 * Checks that a VIEW intent with a custom-scheme URI resolves to ReceiveActivity, and that the
 * activity, once set up, starts UnityPlayerActivity, finishes itself, and records the scheme and
 * the uri query value in shared preferences.
 */
package jp.co.evbelio.customurlscheme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.ixsafen.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ReceiveActivityTest {
    @Test
    public void schemeIsStoredAndHandedToUnity() {
        Context app = RuntimeEnvironment.getApplication();
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("derbyimpact://open?uri=abc"));
        // The intent must resolve to ReceiveActivity before the activity is built from it.
        assertEquals(ReceiveActivity.class.getName(), view.resolveActivity(app.getPackageManager()).getClassName());

        ReceiveActivity activity = Robolectric.buildActivity(ReceiveActivity.class, view).setup().get();
        // Runs the main-looper tasks due in the next 10 ms, in case the hand-off is posted rather
        // than done in onCreate.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(UnityPlayerActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        // The scheme name is stored as an int key set to 1, and the uri parameter's value is
        // stored under "uri".
        assertEquals(1, SchemeSharedPreferenceAccesser.readFromSharedPreferenceInt("derbyimpact", 0));
        assertEquals("abc", SchemeSharedPreferenceAccesser.readFromSharedPreferenceString("uri", null));

        // After the delete, the read falls back to its default of null.
        SchemeSharedPreferenceAccesser.deleteFromSharedPreference("uri");
        assertNull(SchemeSharedPreferenceAccesser.readFromSharedPreferenceString("uri", null));
    }
}
