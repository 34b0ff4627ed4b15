/*
 * Drives the camViewBaidu live view under Robolectric against StandIns and the Camera blocks. Each
 * test signs in, opens the view for a camera id through an Intent, picks a position in the view's
 * menu dialog, fills the AlertDialog that follows and presses its positive button. Results arrive
 * asynchronously, so checks poll with until() rather than asserting at once. dialog() waits for
 * the next shown non-progress dialog that is not last, and then stores it in last, so chained
 * calls return successive dialogs. find() searches a dialog's or view's tree by class and text,
 * which locates fields by the value they currently show.
 */
package com.cms.iermu.cms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.baidu.lightapp.plugin.videoplayer.coreplayer.LivePlayerControl.PLAYER_STATUS;
import com.cms.iermu.baidu.pcs.pcs;
import com.cms.iermu.baidu.pcsErr;
import com.cms.iermu.baidu.push.AlarmActivity;
import com.cms.iermu.cmsUtils;
import com.cms.iermu.ui.XListView;
import com.cylelor.hao.xjsya.R;
import com.evvaNix.WebCamViewer.database.AlminfoRow;
import com.evvaNix.WebCamViewer.database.WebCamCamerasDb;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.Camera;

/** C7-C12, C15: the live view of one of my cameras and the settings in its menu, on the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class camViewBaiduTest {
    private static final String DOOR = "73588229205";
    private String token;
    /**
     * Set by open() and destroyed in close(). A test that opens a second camera destroys the first
     * controller itself.
     */
    private ActivityController<camViewBaidu> controller;
    private camViewBaidu view;
    /**
     * The dialog dialog() must skip: the menu dialog after menu(), or the dialog dialog() returned
     * last.
     */
    private Dialog last;

    @Before
    public void signIn() throws Exception {
        standin.StandIns.start();
        Camera.load();
        token = pcs.getTokenFromPCS(new pcsErr(-1, ""))[0];
    }

    @After
    public void close() {
        controller.destroy();
    }

    private void open(String devID) {
        // The stream id is empty; the signed-in token goes with the camera id.
        Intent intent = new Intent().putExtra("deviceid", devID).putExtra("stream_id", "")
                .putExtra("description", "cam").putExtra("access_token", token);
        controller = Robolectric.buildActivity(camViewBaidu.class, intent).setup();
        view = controller.get();
        // The menu button is enabled once the view is ready, and menu() clicks that button.
        until(() -> view.m_btnMenu.isEnabled());
    }

    /**
     * Each of up to 300 rounds runs the main looper and advances Robolectric's clock 10 ms, so
     * delayed messages fire. It also sleeps 10 ms of real time so background threads progress. The
     * final assert fails the test if the condition never held.
     */
    private static void until(BooleanSupplier done) {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            SystemClock.sleep(10);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue(done.getAsBoolean());
    }

    private void menu(int which) {
        // which is the item's position in the menu list; last becomes the menu dialog so dialog()
        // skips it.
        view.m_btnMenu.performClick();
        view.m_dlgMenu.getListView().performItemClick(null, which, which);
        last = view.m_dlgMenu;
    }

    /** The next dialog that shows, progress dialogs aside. */
    private AlertDialog dialog() {
        until(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            shadowOf(Looper.getMainLooper()).idle();
            // ProgressDialog is an AlertDialog subclass, so it would otherwise be taken for the
            // next dialog while a save runs.
            return d != last && d.isShowing() && !(d instanceof ProgressDialog);
        });
        return (AlertDialog) (last = ShadowDialog.getLatestDialog());
    }

    private static void ok(AlertDialog d) {
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** The first view of cls under root whose text is text (any text for null). */
    private static <T extends View> T find(Object root, Class<T> cls, String text) {
        // The search is depth-first in child order and returns the first match. With non-null
        // text, the match is cast to TextView, so cls must be a TextView type.
        View v = root instanceof Dialog ? ((Dialog) root).getWindow().getDecorView() : (View) root;
        if (cls.isInstance(v) && (text == null || ((TextView) v).getText().toString().equals(text))) {
            return cls.cast(v);
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T found = find(((ViewGroup) v).getChildAt(i), cls, text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static byte[] stored(int sub) {
        // Flag true reads the copy the tests call committed; flag false reads the working copy,
        // which the reboot test shows being reset.
        return Camera.block(DOOR, sub, true);
    }

    private static int be16(byte[] b, int off) {
        // Big-endian unsigned 16 bits: bytes 0x01, 0x2C give 300 and 0x9C, 0x40 give 40000.
        return ((b[off] & 0xFF) << 8) | (b[off + 1] & 0xFF);
    }

    @Test
    public void liveViewPlaysTheCameraAndClosesOnCmdRetClose() {
        open(DOOR);
        until(() -> view.m_playerStatus == PLAYER_STATUS.PLAYER_RUNNING);
        // Once the player runs, sending CMD_RET_CLOSE to the view's handler must finish the
        // activity.
        view.h_cam.sendEmptyMessage(camViewBaidu.CMD_RET_CLOSE);
        until(view::isFinishing);
    }

    @Test
    public void codecBitrateAndAudioAreWrittenAndCommitted() {
        open(DOOR);
        menu(0);
        AlertDialog d = dialog();
        // "400" is the bitrate shown now. Committing puts 300 in bytes 10 and 11 of block 5 and
        // clears byte 13.
        find(d, EditText.class, "400").setText("300");
        find(d, CheckBox.class, "声音").setChecked(false);
        ok(d);
        until(() -> be16(stored(5), 10) == 300 && stored(5)[13] == 0);
    }

    @Test
    public void streamLimitIsWrittenFromTheCodecDialog() {
        open(DOOR);
        menu(0);
        find(dialog(), Button.class, "限速").performClick();
        AlertDialog d = dialog();
        find(d, EditText.class, "1000").setText("1500");
        ok(d);
        // The limit is committed as a 4-byte int at offset 0 of block 49.
        until(() -> cmsUtils.ByteArrayToint(stored(49), 0) == 1500);
    }

    @Test
    public void videoDirectionIsConfirmedAndLeavesRecordingAlone() {
        open(DOOR);
        menu(0);
        find(dialog(), Button.class, "画面翻转").performClick();
        AlertDialog d = dialog();
        find(d, RadioButton.class, "旋转180°").setChecked(true);
        ok(d);
        // A second confirmation dialog must be accepted before byte 2 of block 43 is written. Byte
        // 3, which the recording test switches, stays 0.
        ok(dialog());
        until(() -> stored(43)[2] == 1);
        assertEquals(0, stored(43)[3]);
    }

    @Test
    public void statusLedIsSwitchedAlone() {
        open(DOOR);
        menu(1);
        AlertDialog d = dialog();
        find(d, CheckBox.class, "指示灯亮").setChecked(false);
        ok(d);
        until(() -> stored(43)[1] == 1);
        // Only byte 1 of block 43 changes; byte 2, the direction, stays 0.
        assertEquals(0, stored(43)[2]);
    }

    @Test
    public void recordingIsSwitchedAfterConfirming() {
        open(DOOR);
        menu(2);
        AlertDialog d = dialog();
        find(d, RadioButton.class, "关").setChecked(true);
        ok(d);
        // The choice only takes effect after the confirming dialog.
        ok(dialog());
        until(() -> stored(43)[3] == 1);
    }

    @Test
    public void powerOffIsConfirmedAndClosesTheView() {
        open(DOOR);
        menu(3);
        AlertDialog d = dialog();
        find(d, RadioButton.class, "关机").setChecked(true);
        ok(d);
        // Choose, confirm, then accept one more dialog; the view then finishes and byte 2 of block
        // 40 is 3.
        ok(dialog());
        ok(dialog());
        until(view::isFinishing);
        assertEquals(3, stored(40)[2]);
    }

    @Test
    public void rebootAsksFirstThenDropsWhatWasNotCommitted() {
        open(DOOR);
        // Puts 256 ({0, 0, 1, 0} as an int) into the working block 49, without committing it.
        Camera.command(DOOR, cmsUtils.getUserCmdJSON((byte) 75, (byte) 49, new byte[] {0, 0, 1, 0}));
        menu(3);
        find(dialog(), Button.class, "重启").performClick();
        AlertDialog ask = dialog();
        // While the reboot question is up, the uncommitted 256 is still there, so nothing happens
        // before OK.
        assertEquals(256, cmsUtils.ByteArrayToint(Camera.block(DOOR, 49, false), 0));
        ok(ask);
        // After the reboot the working value returns to the committed 1000.
        until(() -> cmsUtils.ByteArrayToint(Camera.block(DOOR, 49, false), 0) == 1000);
        until(() -> "摄像机正在重启，请稍候".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void infraredModeIsWritten() {
        open(DOOR);
        menu(4);
        AlertDialog d = dialog();
        find(d, RadioButton.class, "室外").setChecked(true);
        find(d, RadioButton.class, "常开").setChecked(true);
        ok(d);
        // The two radio choices together are written as 5 at byte 4 of block 41.
        until(() -> stored(41)[4] == 5);
    }

    @Test
    public void firmwareUpdateStartsAfterConfirming() {
        open(DOOR);
        menu(5);
        ok(dialog());
        assertEquals("正在升级，完成后摄像机自动重启", shadowOf(dialog()).getMessage().toString());
        // Byte 0 of working block 47 is already 2 when the message dialog is up.
        assertEquals(2, Camera.block(DOOR, 47, false)[0]);
    }

    @Test
    public void emailAlarmAccountAndSmtpPortAreWritten() {
        open(DOOR);
        menu(6);
        AlertDialog d = dialog();
        ((EditText) d.findViewById(R.id.cms_email_to)).setText("boss@example.com");
        ok(d);
        // Block 12 holds the recipient at bytes 32 to 63; the server name at bytes 96 to 127 is
        // kept.
        until(() -> new String(stored(12), 32, 32).trim().equals("boss@example.com"));
        assertEquals("smtp.example.com", new String(stored(12), 96, 32).trim());
        menu(7);
        d = dialog();
        find(d, EditText.class, "25").setText("465");
        ok(d);
        // The mail port from menu item 7 is written as 16 bits at offset 0 of block 50.
        until(() -> be16(stored(50), 0) == 465);
    }

    @Test
    public void typedNumbersAreDecimalPortsGoAbove32767AndAnEmptyFieldIsRefusedOrKept() {
        // Sets byte 177 of block 12 to 25 before the view opens, so the mail port at offset 176
        // starts at 25.
        byte[] mail = Arrays.copyOf(stored(12), 178);
        mail[177] = 25;
        Camera.command(DOOR, cmsUtils.getUserCmdJSON((byte) 75, (byte) 12, mail));
        open(DOOR);
        menu(0);
        AlertDialog d = dialog();
        // "0300" must be read as decimal 300, not octal.
        find(d, EditText.class, "400").setText("0300");
        ok(d);
        until(() -> be16(stored(5), 10) == 300 && "保存成功".equals(ShadowToast.getTextOfLatestToast()));
        menu(0);
        find(dialog(), Button.class, "限速").performClick();
        d = dialog();
        // An empty limit is refused with the range toast, and nothing is written.
        find(d, EditText.class, "1000").setText("");
        ok(d);
        until(() -> "限速范围为50到2000kb".equals(ShadowToast.getTextOfLatestToast()));
        menu(7);
        d = dialog();
        // 40000 needs the full unsigned 16 bits; a signed short would go negative.
        find(d, EditText.class, "25").setText("40000");
        ok(d);
        until(() -> be16(stored(50), 0) == 40000);
        menu(6);
        d = dialog();
        ((EditText) d.findViewById(R.id.cms_mail_port)).setText("");
        ((EditText) d.findViewById(R.id.cms_email_to)).setText("boss@example.com");
        ok(d);
        until(() -> new String(stored(12), 32, 32).trim().equals("boss@example.com"));
        assertEquals(25, be16(stored(12), 176));
        menu(7);
        // The port dialog reads back 40000, so the stored value is read as unsigned.
        assertTrue(find(dialog(), EditText.class, "40000") != null);
    }

    @Test
    public void aSaveOrAnUpdateWithTheChannelDownEndsWithTheConnectionError() throws Exception {
        open(DOOR);
        menu(5);
        // Both dialogs are opened while the channel is up and accepted only after it goes down.
        AlertDialog update = dialog();
        menu(6);
        AlertDialog mail = dialog();
        standin.StandIns.offline();
        try {
            // Releases the view's camera connection so the next save must reconnect and fail.
            view.m_cam.release();
            ok(mail);
            // A failed save toasts the connection error and clears cmsMenu.m_cmsConnDlg.
            until(() -> "连接摄像机失败".equals(ShadowToast.getTextOfLatestToast()) && cmsMenu.m_cmsConnDlg == null);
            ok(update);
            assertEquals("连接摄像机失败", shadowOf(dialog()).getMessage().toString());
            assertNull(cmsMenu.m_cmsConnDlg);
        } finally {
            // Restarts StandIns so the activity can be torn down in close().
            standin.StandIns.start();
        }
    }

    @Test
    public void fluencyIsSetOnTheLiveStream() {
        open(DOOR);
        menu(10);
        dialog().getListView().performItemClick(null, 1, 1);
        // Item 1 of the fluency list writes 200 at bytes 2 and 3 of working block 45.
        until(() -> be16(Camera.block(DOOR, 45, false), 2) == 200);
        until(() -> "保存成功".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void alarmPushBindsThePhoneRegistersItOnTheCameraAndSetsSensitivity() throws Exception {
        // A fixed device id is set before the view opens.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        open(DOOR);
        // The first press only starts binding: it toasts that the channel is opening and saves
        // user_id to the default preferences.
        menu(8);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(view);
        until(() -> sp.contains("user_id"));
        assertEquals("正在开启报警通道，请稍后再试", ShadowToast.getTextOfLatestToast());
        for (boolean on : new boolean[] {true, false}) {
            menu(8);
            AlertDialog d = dialog();
            assertEquals("报警通道正常", ((TextView) d.findViewById(R.id.tv_alarm_ch_status)).getText().toString());
            CheckBox ck = d.findViewById(R.id.enableAlmOn);
            // The checkbox shows the state left by the previous round, starting unchecked.
            assertEquals(!on, ck.isChecked());
            ck.setChecked(on);
            ok(d);
            // Byte 0 of block 43 is 0x81 when on and 0 when off.
            until(() -> stored(43)[0] == (on ? (byte) 0x81 : 0));
            // Query 72/7 lists the phone registration: byte 3 is its flag, with user_id at bytes
            // 36 to 67 and channel_id at bytes 68 to 99.
            byte[] list = cmsUtils.hexStringToBytes(new JSONObject(Camera.command(DOOR,
                    cmsUtils.getUserCmdJSON((byte) 72, (byte) 7, null))).getString("params"));
            assertEquals(on ? 1 : 0, list[3]);
            if (on) {
                assertEquals(sp.getString("user_id", ""), new String(list, 36, 32).trim());
                assertEquals(sp.getString("channel_id", ""), new String(list, 68, 32).trim());
            }
        }
        menu(8);
        find(dialog(), Button.class, "移动侦测").performClick();
        AlertDialog d = dialog();
        find(d, Spinner.class, null).setSelection(4);
        // Running the looper lets the spinner's selection listener fire before OK.
        shadowOf(Looper.getMainLooper()).idle();
        ok(d);
        // Spinner position 4 is written to byte 6 of block 16.
        until(() -> stored(16)[6] == 4);
    }

    @Test
    public void alarmHistoryListsThisCameraDeletesAfterConfirmingAndOpensAnAlarm() {
        WebCamCamerasDb db = new WebCamCamerasDb(RuntimeEnvironment.getApplication());
        db.open();
        String[][] alarms = {{DOOR, "2024-01-01 10:00"}, {DOOR, "2024-01-02 11:00"}, {"112394521950", "2024-01-02 12:00"},
                {DOOR, "2024-01-03 13:00"}};
        // Four rows are inserted, three of them for DOOR, so the dialog for DOOR lists three.
        for (String[] a : alarms) {
            AlminfoRow row = new AlminfoRow();
            row.natid = a[0];
            row.dvr_name = "门口";
            row.alm_time = a[1];
            db.insertRow(row.createContentValues(), WebCamCamerasDb.TABLE_ALM_INFO);
        }
        open(DOOR);
        menu(9);
        AlertDialog d = dialog();
        ListView list = d.findViewById(R.id.lstAlminfo);
        assertEquals(3, list.getAdapter().getCount());
        ((CheckBox) list.getChildAt(1).findViewById(R.id.ck_sel)).setChecked(true);
        d.findViewById(R.id.btnDelIMSI).performClick();
        AlertDialog ask = dialog();
        // The rows are still all in the database until the question is accepted.
        assertEquals(4, db.fetchAllAlminfoRow().size());
        ok(ask);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, list.getAdapter().getCount());
        // Deleting the second DOOR row leaves the 13:00 row at index 1, both in the database and
        // in the list clicked next.
        assertEquals("2024-01-03 13:00", db.fetchAlminfoRowByNatID(DOOR).get(1).alm_time);
        list.performItemClick(list.getChildAt(1), 1, 1);
        Intent started = shadowOf(view).getNextStartedActivity();
        // The started Intent opens AlarmActivity, which shows the time of the clicked alarm.
        AlarmActivity alarm = Robolectric.buildActivity(AlarmActivity.class, started).setup().get();
        assertTrue(((TextView) ((ViewGroup) alarm.findViewById(android.R.id.content)).getChildAt(0)).getText()
                .toString().contains("报警时间：2024-01-03 13:00"));
    }

    @Test
    public void shareIsCreatedAndCancelledAfterConfirmingAndACameraIsRemoved() {
        String living = "112394521950";
        open(living);
        // Each pair is the value m_strShare must reach and the radio label that selects it; every
        // choice needs a confirming OK.
        for (String[] share : new String[][] {{"1", "公开分享"}, {"0", "不分享"}}) {
            menu(11);
            AlertDialog d = dialog();
            find(d, RadioButton.class, share[1]).setChecked(true);
            ok(d);
            ok(dialog());
            until(() -> share[0].equals(view.m_strShare));
        }
        // The first controller is destroyed before open() replaces it.
        controller.destroy();
        pcs.registerDev("20015998343999", token, "临时");
        open("20015998343999");
        // Menu item 12 removes the camera from the account, finishes the view, and the stream
        // lookup for it is then null.
        menu(12);
        until(view::isFinishing);
        assertNull(pcs.getMyCamStreamID(token, "20015998343999"));
    }

    @Test
    public void myClipsAreListedAndPullingDownRefreshesThem() {
        open(DOOR);
        menu(13);
        // The clip list lives in a popup window rather than in a dialog.
        XListView list = find(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(),
                XListView.class, null);
        // The adapter is wrapped in a HeaderViewListAdapter once the clips have loaded.
        until(() -> list.getAdapter() instanceof HeaderViewListAdapter);
        cmsMenu.ItemAdapter clips = (cmsMenu.ItemAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        assertEquals("门口-1.mp4", clips.m_strMenu[0]);
        assertTrue(pcs.startClip(token, DOOR, 1700005000, 1700005600, "拉新", new pcsErr(-1, "")));
        long t = SystemClock.uptimeMillis();
        // A 590-pixel downward drag is the pull-down that triggers a refresh.
        list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, 600, 0));
        list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 600, 0));
        // clips is the adapter from before the refresh, so its count is the old count, and the new
        // adapter holds one more clip.
        until(() -> ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount() == clips.getCount() + 1);
    }

    @Test
    public void deviceInfoShowsTheVersionAndTheIdOfAMacWithAHighThirdByte() {
        String id = "180395206460501";
        // The MAC's third byte, 0x88, has its high bit set, and both the MAC and the block read by
        // sub-command 3 give the same id.
        assertEquals(id, cmsMenu.getDevIDByMac("a4:11:88:33:44:55"));
        assertEquals(id, cmsMenu.getDevID(Camera.block(id, 3, true)));
        open(id);
        menu(14);
        String text = shadowOf(dialog()).getMessage().toString();
        // The device info message carries the version, the build date, the MAC and the id, each on
        // its own line.
        assertTrue(text, text.contains("软件版本：2.105\n生成日期：2015-6-15\n"));
        assertTrue(text, text.contains("MAC地址：a4:11:88:33:44:55\n设备ID：" + id + "\n"));
    }
}
