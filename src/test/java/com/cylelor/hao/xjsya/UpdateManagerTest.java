/*
 * Covers two UpdateManager outcomes through its callback rather than through the main screen: a
 * check that finds no newer version and a download that fails. The nested Reports class records
 * what the callbacks pass, and the static until helper, shared with other tests, runs the main
 * looper until a condition holds. The server publishes version 1 "1.0", which the check answers
 * with no update.
 */
package com.cylelor.hao.xjsya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.AppServer;
import standin.StandIns;

/** The rules of the update check (A4) that the main screen does not show: same version, failed download. */
@RunWith(RobolectricTestRunner.class)
public class UpdateManagerTest {
    /** Runs the main looper until done holds (the app's worker threads post to it). */
    public static void until(BooleanSupplier done) throws InterruptedException {
        // Tries up to 400 times, 25 ms apart, about 10 s, idling the looper each time; the final
        // assert turns a timeout into a failure.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertTrue(done.getAsBoolean());
    }

    /** What UpdateManager reports to its caller. */
    static class Reports implements UpdateManager.UpdateCallback {
        /**
         * Both fields stay null until their callback runs, which is how a test tells "not yet"
         * from false.
         */
        Boolean hasUpdate;
        Boolean success;

        public void downloadProgressChanged(int progress) {}

        public void downloadCompleted(Boolean success, CharSequence errorMsg) {
            this.success = success;
        }

        public void downloadCanceled() {}

        public void checkUpdateCompleted(Boolean hasUpdate, CharSequence version, CharSequence updateInfo) {
            this.hasUpdate = hasUpdate;
        }
    }

    @Test
    public void sameVersionOffersNothingAndAFailedDownloadOffersARetry() throws Exception {
        StandIns.start();
        AppServer.publish(1, "1.0", "");
        Context app = RuntimeEnvironment.getApplication();
        Reports reports = new Reports();
        // checkUpdate works off the main thread, so the result is awaited with until.
        new UpdateManager(app, reports).checkUpdate();
        until(() -> reports.hasUpdate != null);
        assertFalse(reports.hasUpdate);
        // A new UpdateManager is used, so nothing from the check above carries over to it.
        new UpdateManager(app, reports).downloadPackage(); // no version checked: nothing to fetch
        until(() -> reports.success != null);
        assertFalse(reports.success);
        // A failed download also shows an alert offering to try again, with the failure message
        // and retry button text checked here.
        AlertDialog retry = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getText(R.string.dialog_downfailed_msg), shadowOf(retry).getMessage());
        assertEquals(app.getText(R.string.dialog_downfailed_btndown), retry.getButton(DialogInterface.BUTTON_POSITIVE).getText());
    }
}
