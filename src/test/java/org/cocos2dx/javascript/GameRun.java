package org.cocos2dx.javascript;

import com.torvonex.tracking.TestSupport;

import org.cocos2dx.javascript.track.EventConstants;
import org.cocos2dx.javascript.track.Tracker;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the game's tracking as its manifest does and plays the engine's part: one call of
 * Tracker.track with -Devent and -Dparams, printing the log. Its name keeps it out of the plain
 * test run; README gives the command.
 */
@RunWith(RobolectricTestRunner.class)
public class GameRun {
    @Test
    public void run() throws Exception {
        // Robolectric's log goes to standard output, so the run prints the FirebaseAnalytics
        // lines.
        ShadowLog.stream = System.out;
        // Without either property, GAME_ENTERED goes out with level 1 and mode story.
        Tracker.track(System.getProperty("event", EventConstants.GAME_ENTERED),
                System.getProperty("params", "{\"level\":1,\"mode\":\"story\"}"));
        TestSupport.drain();
    }
}
