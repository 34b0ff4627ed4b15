/*
 * Exercises MainActivity as the launcher starts it, with the app server classes from the standin
 * package answering its requests. The tests cover the guid kept in shared preferences, the marquee
 * and the two image carousels, the tiles that open FuctionActivity or PoiSearchList, the exit
 * dialog on back, the update offer with its download and install, and the toast on losing the
 * network. Before each test, @Before starts the standin servers and publishes version 1 "1.0",
 * which the update check reports as no update. Work done off the main thread is waited for with
 * UpdateManagerTest.until.
 */
package com.cylelor.hao.xjsya;

import static com.cylelor.hao.xjsya.UpdateManagerTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.Process;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cylelor.mps.xjsya.baidu.PoiSearchList;

import java.io.File;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import standin.AppServer;
import standin.StandIns;

/** A1-A5: the main screen, as the launcher starts it, against the stand-in app server. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Before
    public void standIns() throws Exception {
        StandIns.start();
        // Publishing the same version the app is taken to have keeps the update dialog away from
        // tests other than a4.
        AppServer.publish(1, "1.0", "");
    }

    private static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * True only when every page is an ImageView showing a 320-pixel-wide bitmap, so placeholders
     * make it false; a pager with no children counts as loaded.
     */
    private static boolean loaded(ViewPager pager) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            Object image = ((ImageView) pager.getChildAt(i)).getDrawable();
            if (!(image instanceof BitmapDrawable) || ((BitmapDrawable) image).getBitmap().getWidth() != 320) {
                return false;
            }
        }
        return true;
    }

    @Test
    public void a1MenuKeepsGuidShowsMarqueeAndTwoCarousels() throws Exception {
        MainActivity activity = start();
        String guid = activity.getSharedPreferences("xjguid", 0).getString("guid", "");
        // A fresh guid is minted on first start; 36 is the length of a UUID in its usual text
        // form.
        assertEquals(36, guid.length());
        assertEquals("        欢迎使用食药安：查询食品药品，关注饮食安全", ((TextView) activity.findViewById(R.id.title)).getText().toString());
        Fragment top = activity.getFragmentManager().findFragmentById(R.id.fragment_cycle_viewpager_content);
        Fragment ggw = activity.getFragmentManager().findFragmentById(R.id.idggw);
        ViewPager topPager = (ViewPager) top.getView().findViewById(R.id.viewPager);
        ViewPager ggwPager = (ViewPager) ggw.getView().findViewById(R.id.viewPager);
        // The top carousel has 3 indicator dots but 5 pages, and the second has 2 dots but 4
        // pages: each adds 2 pages, the copies used to wrap around.
        assertEquals(5, topPager.getAdapter().getCount());
        assertEquals(3, ((ViewGroup) top.getView().findViewById(R.id.layout_viewpager_indicator)).getChildCount());
        assertEquals(4, ggwPager.getAdapter().getCount());
        assertEquals(2, ((ViewGroup) ggw.getView().findViewById(R.id.layout_viewpager_indicator)).getChildCount());
        // The images are fetched off the main thread, so the test waits for both carousels before
        // timing their turns.
        until(() -> loaded(topPager) && loaded(ggwPager));
        int[][] pages = {{1, 2}, {1, 3}, {2, 3}, {2, 2}}; // at 2, 4, 5 and 6 s; the second wraps from its first's copy
        long[] steps = {2000, 2000, 1000, 1000};
        // idleFor moves the main looper's clock by each step, so the carousels' delayed posts
        // fire; the steps add up to 2, 4, 5 and 6 seconds.
        for (int i = 0; i < steps.length; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(steps[i]));
            assertEquals(pages[i][0], topPager.getCurrentItem());
            assertEquals(pages[i][1], ggwPager.getCurrentItem());
        }
        // A second start reads the same guid, so it is minted once and then kept.
        assertEquals(guid, start().getSharedPreferences("xjguid", 0).getString("guid", ""));
    }

    @Test
    public void a1AReplyTheServerRefusesToastsAndFinishes() throws Exception {
        // A guid stored before start is sent as it is; the server refuses it, so the activity
        // shows a failure toast and finishes.
        RuntimeEnvironment.getApplication().getSharedPreferences("xjguid", 0).edit().putString("guid", "never-minted").commit();
        MainActivity activity = start();
        assertEquals("失败", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void a1AReplyWithoutCarouselImagesStillShowsTheMenu() {
        // AppServer.carousel sets an entry and returns the old value; one carousel gets null, the
        // other an empty string, and the finally block puts both back for later tests.
        String top = AppServer.carousel("linkurl", null);
        String ggw = AppServer.carousel("linkurl2", "");
        try {
            MainActivity activity = start();
            assertEquals("        欢迎使用食药安：查询食品药品，关注饮食安全", ((TextView) activity.findViewById(R.id.title)).getText().toString());
            assertFalse(activity.isFinishing());
        } finally {
            AppServer.carousel("linkurl", top);
            AppServer.carousel("linkurl2", ggw);
        }
    }

    @Test
    public void a2EachTileOpensItsPage() throws Exception {
        MainActivity activity = start();
        // The two arrays run in parallel: each tile must start FuctionActivity with type "other"
        // and the page at the same index.
        int[] tiles = {R.id.idmsc, R.id.idzsp, R.id.idmclz, R.id.idbgt, R.id.idtzgg, R.id.idjkzs, R.id.idgnjs, R.id.idgrzx, R.id.idxjmore};
        String[] pages = {"zlcx.aspx?src=zlcx", "sy.aspx?src=ZhaoYao", "sy.aspx?src=camera", "sy.aspx?src=bgt", "tzgg.aspx?src=tzgg",
                "jkcs.aspx?src=jkcs", "About.aspx?src=about", "sy.aspx?src=grzx", "more.aspx?src=more"};
        for (int i = 0; i < tiles.length; i++) {
            activity.findViewById(tiles[i]).performClick();
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(FuctionActivity.class.getName(), intent.getComponent().getClassName());
            assertEquals("http://www.appserver.example:1626/mobileand/" + pages[i], intent.getStringExtra("url"));
            assertEquals("other", intent.getStringExtra("type"));
        }
        // This tile starts PoiSearchList with type 0 instead of a web page.
        activity.findViewById(R.id.idwydp).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(PoiSearchList.class.getName(), intent.getComponent().getClassName());
        assertEquals(0, intent.getIntExtra("type", -1));
    }

    @Test
    public void a3BackAsksToExitCancelStaysOkEnds() {
        MainActivity activity = start();
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getText(R.string.exit_confirm), shadowOf(dialog).getMessage());
        // The negative button closes the dialog and leaves the activity running; a second back and
        // the positive button finish it and kill the process.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void a4NewerVersionIsOfferedDownloadedAndInstalled() throws Exception {
        // A higher version code makes the check offer an update, with the version name and notes
        // in the message.
        AppServer.publish(2, "1.1", "修复若干问题");
        MainActivity activity = start();
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("发现新版本：1.1\n更新内容：修复若干问题\n是否现在更新？", shadowOf(offer).getMessage().toString());
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        // The install intent is started once the download ends, so waiting for it also means the
        // progress reached 100 and the dialog was dismissed.
        until(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(100, progress.getProgress());
        assertFalse(progress.isShowing());
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The downloaded file must have the same length as the package file the server serves.
        assertEquals(new File("target/xjsya.ap_").length(), new File(install.getData().getPath()).length());
    }

    @Test
    public void a5LosingTheNetworkIsTold() {
        MainActivity activity = start();
        // While a network is active the broadcast shows no toast; once the active network is null
        // the same broadcast shows the nonetwork text.
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, ShadowToast.shownToastCount());
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.nonetwork), ShadowToast.getTextOfLatestToast());
    }
}
