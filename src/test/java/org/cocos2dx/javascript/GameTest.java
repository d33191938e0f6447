/*
 * Runs the game's tracking under Robolectric as the app starts it, and checks which parameters
 * each scripted event carries. It reads them from the lines the FirebaseAnalytics stub logs. The
 * stub writes the event name and then " key=value" for each bundle entry in sorted key order, so
 * assertions search for space-bounded pairs. Each test calls drain before reading logs. Two
 * helpers send an install-referrer broadcast and clear the cached uuid by reflection.
 */
package org.cocos2dx.javascript;

import static com.torvonex.tracking.TestSupport.drain;
import static com.torvonex.tracking.TestSupport.logs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.cocos2dx.javascript.track.EventConstants;
import org.cocos2dx.javascript.track.Tracker;
import org.cocos2dx.javascript.track.UUIDUtil;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;

/** The game as its manifest starts it: App builds tracking, the scripts call Tracker.track. */
@RunWith(RobolectricTestRunner.class)
public class GameTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void scriptEventReachesFirebaseWithGlobalParams() throws Exception {
        Tracker.track(EventConstants.GAME_ENTERED, "{\"level\":3,\"mode\":\"hard\"}");
        Tracker.track(EventConstants.GAME_EXITED, "{}");
        drain();

        List<String> sent = logs("FirebaseAnalytics");
        String entered = sent.get(0);
        assertTrue(entered, entered.startsWith("gameEntered "));
        // The spaces on both sides keep " level=3 " from also matching a longer value such as
        // level=30.
        assertTrue(entered, entered.contains(" level=3 ") && entered.contains(" mode=hard "));
        assertTrue(entered, entered.contains(" packageName=" + app.getPackageName() + " "));
        // The uuid value is not known in advance, so it is matched by pattern and only has to be
        // non-blank.
        assertTrue(entered, entered.matches(".* uuid=\\S+.*"));
        assertTrue(entered, entered.contains(" osName=Android "));
        // The second event has empty params but is still expected to carry the global osName.
        assertTrue(sent.get(1), sent.get(1).contains(" osName=Android "));
    }

    @Test
    public void invalidJsonStillSendsTheEvent() throws Exception {
        // The params are malformed JSON, yet the event name alone is expected to be logged.
        Tracker.track(EventConstants.GAME_EXITED, "{not json");
        drain();
        assertTrue(logs("FirebaseAnalytics").get(0).startsWith("gameExited "));
    }

    @Test
    public void installReferrerGoesOnTheNextEvent() throws Exception {
        // The referrer is percent-encoded: it decodes to
        // utm_source=google&utm_medium=cpc&utm_campaign=spring, which the assertion expects split
        // into three parameters.
        referrer("utm_source%3Dgoogle%26utm_medium%3Dcpc%26utm_campaign%3Dspring");
        // A later empty referrer is expected not to erase the values taken from the first one.
        referrer("");
        Tracker.track(EventConstants.GAME_ENTERED, "{}");
        drain();

        String sent = logs("FirebaseAnalytics").get(0);
        assertTrue(sent, sent.contains(" utmSource=google ") && sent.contains(" utmMedium=cpc ")
                && sent.contains(" utmCampaign=spring "));
    }

    @Test
    public void uuidIsKeptInItsFile() throws Exception {
        forgetUuid();
        String uuid = UUIDUtil.getUUID(app);
        assertEquals(uuid, UUIDUtil.getUUID(app));
        // The id is expected in the file "uuid" under the files directory, stored as its bare
        // text.
        assertEquals(uuid, new String(Files.readAllBytes(new File(app.getFilesDir(), "uuid").toPath())));
        forgetUuid();
        // With the cached value cleared again, the same id has to come back from the file.
        assertEquals(uuid, UUIDUtil.getUUID(app));
    }

    private void referrer(String value) {
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", value));
        // Robolectric queues broadcast delivery on the main looper; idling it runs the receiver
        // before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void forgetUuid() throws Exception {
        Field uuid = UUIDUtil.class.getDeclaredField("uuid");
        uuid.setAccessible(true);
        // Both arguments are null because the field is static, so there is no instance, and
        // setting null clears the cached id.
        uuid.set(null, null);
    }
}
