/*
 * Drives PlayActivity under Robolectric against StandIns, which is started once before the class
 * runs. Each test opens the activity with a share id and uk in the username and passwd extras. It
 * then polls in real time, idling the main looper, until the player status or the activity's
 * finishing state changes.
 */
package com.baidu.lightapp.plugin.videoplayer.demoapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.util.function.BooleanSupplier;

import com.baidu.lightapp.plugin.videoplayer.coreplayer.LivePlayerControl.PLAYER_STATUS;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import standin.StandIns;

/** A10: the shared camera live view asks the live-play endpoint for the share and plays it. */
@RunWith(RobolectricTestRunner.class)
public class PlayActivityTest {
    /**
     * Runs once for the class; the second test restarts StandIns in its finally block so the start
     * state holds for later tests.
     */
    @BeforeClass
    public static void standIns() throws Exception {
        StandIns.start();
    }

    private static ActivityController<PlayActivity> open(String shareid, String uk) {
        // The share id travels in the username extra and the uk in the passwd extra, which are the
        // extras PlayActivity reads.
        Intent intent = new Intent().putExtra("username", shareid).putExtra("passwd", uk);
        // setup takes the activity through create, start and resume before returning.
        return Robolectric.buildActivity(PlayActivity.class, intent).setup();
    }

    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // Waits at most 200 × 50 ms, about 10 s, and does not throw on timeout, so the assertions
        // after each call report a failure.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            // Real sleeping gives background threads time to answer, and the looper idle then runs
            // whatever they posted to the main thread.
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void liveSharePlaysTheReturnedStreamStopsWhenPausedAndPlaysAgainWhenResumed() throws Exception {
        ActivityController<PlayActivity> controller = open("s73588", "1001");
        PlayActivity activity = controller.get();
        // The stream starts asynchronously after setup, so the test waits for the status to reach
        // running.
        idleUntil(() -> activity.mCurPlayerStatus == PLAYER_STATUS.PLAYER_RUNNING);
        assertEquals(PLAYER_STATUS.PLAYER_RUNNING, activity.mCurPlayerStatus);
        assertFalse(activity.isFinishing());
        controller.pause();
        // The status is checked right after pause with no idling, so stopping must happen
        // synchronously inside onPause.
        assertEquals(PLAYER_STATUS.PLAYER_STOPPED, activity.playerctrl.playerstatus());
        controller.resume();
        // Resuming restarts playback asynchronously, so the test waits again for running.
        idleUntil(() -> activity.playerctrl.playerstatus() == PLAYER_STATUS.PLAYER_RUNNING);
        assertEquals(PLAYER_STATUS.PLAYER_RUNNING, activity.playerctrl.playerstatus());
    }

    @Test
    public void offlineClosedFaultyAndUnreachableSharesCloseWithTheirToast() throws Exception {
        // Each case holds the share id, the uk and the toast expected when the activity closes;
        // bad01 and idle01 both expect the same fault toast.
        String[][] cases = {
                {"off01", "2002", "摄像头离线,请稍后再试! "},
                {"s73588", "9999", "摄像头已关闭分享! "},
                {"bad01", "2002", "摄像头故障! "},
                {"idle01", "2002", "摄像头故障! "}};
        for (String[] c : cases) {
            PlayActivity activity = open(c[0], c[1]).get();
            // A refused share ends the activity, so the wait ends on finishing instead of on a
            // player status.
            idleUntil(activity::isFinishing);
            assertTrue(c[0], activity.isFinishing());
            // Only the latest toast is checked, so each case must show its own toast after the
            // previous case's one.
            assertEquals(c[2], ShadowToast.getTextOfLatestToast());
        }
        // With the services offline, the share that plays in the first test closes with the fault
        // toast instead.
        StandIns.offline();
        try {
            PlayActivity activity = open("s73588", "1001").get();
            idleUntil(activity::isFinishing);
            assertTrue(activity.isFinishing());
            assertEquals("摄像头故障! ", ShadowToast.getTextOfLatestToast());
        } finally {
            // Restoring in finally keeps later tests running even when an assertion above fails.
            StandIns.start();
        }
    }
}
