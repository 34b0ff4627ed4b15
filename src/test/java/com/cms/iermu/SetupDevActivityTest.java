/*
 * Runs SetupDevActivity under Robolectric with HostWifi scripting the phone's Wi-Fi and StandIns
 * and Camera answering the network and the cameras. SystemClock.sleep is shadowed to take real
 * time. Each test starts the activity with intent extras, then waits on visible state such as the
 * scan text or the latest dialog's title and message. Most tests then drive the flow by clicking
 * dialog buttons. Results are checked on the saved Settings, the cloud list and the blocks the
 * Camera state records.
 */
package com.cms.iermu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cms.iermu.baidu.pcs.pcs;
import com.cms.iermu.cms.cmsNative;

import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.Camera;
import standin.StandIns;

/** C1-C5: camera setup as the host starts it, with the host's Wi-Fi scripted, on the stand-ins. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostWifi.RealSleep.class)
public class SetupDevActivityTest {
    /**
     * Each id is the MAC's 48 bits read as hex and written in decimal, as HostWifi does; it names
     * the access point "iermu" plus the id's last six digits, so 73588229205 gives iermu229205.
     */
    private static final String NEW_MAC = "a4:11:88:33:44:55", NEW_ID = "180395206460501";
    private static final String DOOR_MAC = "00:11:22:33:44:55", DOOR_ID = "73588229205";
    private static final String HALL_MAC = "00:1a:2b:3c:4d:5e", HALL_ID = "112394521950";
    /**
     * Set by start and used by every helper that resolves resources or views, so helpers fail
     * until a test has started the activity.
     */
    private SetupDevActivity a;

    @Before
    public void standIns() throws Exception {
        StandIns.start();
        Camera.load();
    }

    private SetupDevActivity start(String... extras) {
        Intent intent = new Intent();
        // Extras come as name and value pairs, so start("code", "c3003") puts code=c3003; an odd
        // count throws at extras[i + 1].
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        return a = Robolectric.buildActivity(SetupDevActivity.class, intent).setup().get();
    }

    private String str(String name) {
        // Looks strings up by resource name, so the assertions follow the app's resources and not
        // copied text.
        return a.getString(cmsUtils.getRes(a, name, "string"));
    }

    private <T extends View> T view(View root, String id) {
        return root.findViewById(cmsUtils.getRes(a, id, "id"));
    }

    private boolean shown(String id) {
        return view(a.getWindow().getDecorView(), id).getVisibility() == View.VISIBLE;
    }

    private String scanText() {
        return ((TextView) view(a.getWindow().getDecorView(), "textTipScan")).getText().toString();
    }

    private static Dialog last() {
        // The latest dialog shown anywhere in the process, which may belong to an earlier activity
        // or already be dismissed.
        return ShadowDialog.getLatestDialog();
    }

    private static String message(Dialog d) {
        return d == null ? "" : messages(d.getWindow().getDecorView());
    }

    /** A progress dialog has two message views, one of them empty. */
    private static String messages(View v) {
        // Collects the text of every android.R.id.message view in the tree; the empty one of a
        // progress dialog adds nothing, so the result equals the visible message.
        String s = v instanceof TextView && v.getId() == android.R.id.message ? ((TextView) v).getText().toString() : "";
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            s += messages(((ViewGroup) v).getChildAt(i));
        }
        return s;
    }

    private static String title(Dialog d) {
        // String.valueOf turns a missing title into "null", which never equals a real string
        // resource.
        return d == null ? "" : String.valueOf(shadowOf(d).getTitle());
    }

    private static <T extends View> T child(View v, Class<T> type) {
        // Depth-first search that checks v itself first and returns the first match, or null when
        // the tree has none.
        if (type.isInstance(v)) {
            return type.cast(v);
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T t = child(((ViewGroup) v).getChildAt(i), type);
            if (t != null) {
                return t;
            }
        }
        return null;
    }

    private static void ok(Dialog d) {
        ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the work the click posted, so the next last() sees any dialog it opened.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** After a find: names the camera, picks the home network, types the password and starts. */
    private Dialog addFoundCamera(String name, String password, String staticIp, boolean manual) {
        // The scan button opens the naming dialog, and a null name keeps the text already in it.
        view(a.getWindow().getDecorView(), "btnScanWifi").performClick();
        if (name != null) {
            child(last().getWindow().getDecorView(), EditText.class).setText(name);
        }
        // Confirming the name opens the network list.
        ok(last());
        ListView wifis = child(last().getWindow().getDecorView(), ListView.class);
        // Clicks the first row; the callers expect it to be the home network, whose password they
        // type.
        wifis.performItemClick(null, 0, 0);
        View pwd = last().getWindow().getDecorView();
        ((EditText) view(pwd, "et_ignore_wifi")).setText(password);
        ((CheckBox) view(pwd, "check_auto_mode")).setChecked(manual);
        // Only when an address is given is DHCP unchecked and the static address filled in.
        if (staticIp != null) {
            ((CheckBox) view(pwd, "check_dhcp")).setChecked(false);
            ((EditText) view(pwd, "cms_net_ip")).setText(staticIp);
        }
        // The password dialog is kept here because the click below may open a new dialog and
        // change last().
        Dialog d = last();
        ok(d);
        // Returns whichever dialog the start produced: progress, manual guide or address error.
        return last();
    }

    private static String text(byte[] b, int off, int len) {
        // Reads a fixed-width field and drops its NUL padding, so an unset field reads as "".
        return new String(b, off, len, StandardCharsets.UTF_8).replace("\0", "");
    }

    private static Settings saved() {
        // Reads the tokens and start screen the activity saved to the SharedPrefs preferences.
        return Settings.createFromSharedPreferences(
                RuntimeEnvironment.getApplication().getSharedPreferences("SharedPrefs", Context.MODE_PRIVATE));
    }

    private Class<?> next() {
        // Consumes the next started intent, so a second call sees the one after it or null.
        Intent i = shadowOf(a).getNextStartedActivity();
        return i == null ? null : shadowOf(i).getIntentClass();
    }

    @Test
    public void signInWithACodeSavesTheTokensAndTurnsToAddingWhenTheAccountHasNoCameras() throws Exception {
        HostWifi host = new HostWifi();
        // c3003 signs in to an account with no cameras, so the screen turns to adding one.
        start("code", "c3003");
        host.runUntil(() -> shown("btnScanWifi"));
        assertTrue(shown("btnHelp"));
        Settings s = saved();
        assertNotNull(s.getAccessToken());
        assertNotNull(s.getRefreshToken());
        // The saved start screen becomes MAIN_VIEW once sign-in succeeds.
        assertEquals(Settings.START_ACTIVITY.MAIN_VIEW, s.getStartActivity());
        assertEquals(str("guide_set_dev_tip1"), ((TextView) view(a.getWindow().getDecorView(), "textTip")).getText().toString());
    }

    @Test
    public void signInByTheAppSignatureGoesOnToMyCamerasWhenTheAccountHasSome() throws Exception {
        HostWifi host = new HostWifi();
        // Signing in with pcs reaches an account that already has cameras, so the activity
        // finishes and opens myCamActivity.
        start("code", "pcs");
        host.runUntil(a::isFinishing);
        assertEquals(myCamActivity.class, next());
        assertNotNull(saved().getAccessToken());
    }

    @Test
    public void aRefusedCodeOrNoNetworkShowsTheSignInError() throws Exception {
        HostWifi host = new HostWifi();
        start("code", "not-a-code");
        host.runUntil(() -> message(last()).equals(str("tip_get_dev_list_err")));
        assertEquals(str("tip_get_dev_list_err"), message(last()));
        assertEquals(null, saved().getAccessToken());
        // The old dialog would still carry the same message, so it is dismissed and the second
        // wait also requires a showing dialog.
        last().dismiss();
        // Offline mode is undone in finally so later tests get working services even if the wait
        // fails.
        StandIns.offline();
        try {
            start("code", "c3003");
            host.runUntil(() -> last().isShowing() && message(last()).equals(str("tip_get_dev_list_err")));
        } finally {
            StandIns.start();
        }
        assertEquals(str("tip_get_dev_list_err"), message(last()));
    }

    @Test
    public void addsANewCameraOverItsAccessPointWithAStaticAddress() throws Exception {
        HostWifi host = new HostWifi(NEW_MAC);
        start("code", "c3003");
        // The scan text shows the ID once the new camera's access point is found.
        host.runUntil(() -> scanText().equals("ID:" + NEW_ID));
        addFoundCamera("阳台", HostWifi.HOME_PWD, "192.168.1.50", false);
        // Once the parameters-ready message shows, the phone joins the camera's access point with
        // the password cmsNative.getIpcApPwd gives for "3".
        host.runUntil(() -> message(last()).equals(str("tip_ipc_param_data_ok")));
        host.joinCamera(NEW_MAC, cmsNative.getIpcApPwd("3"));
        shadowOf(Looper.getMainLooper()).idle();
        // Right after the join and one idle, the message is still the same; the rest of the setup
        // happens in the wait below.
        assertEquals(str("tip_ipc_param_data_ok"), message(last()));
        host.runUntil(() -> title(last()).equals(str("tip_dev_set_ok")));
        Dialog result = last();
        // The result message lists the name, the id and the token line, joined by single and
        // double newlines.
        assertEquals(str("tip_dev_set_desc") + "阳台\n" + str("cms_dev_id") + NEW_ID + "\n\n" + str("tip_ipc_set_token_ok"), message(result));

        Settings s = saved();
        // From the cloud list, cloud[0] is the camera's stream id and cloud[1] its name.
        String[] cloud = pcs.getMyCamStreamID(s.getAccessToken(), NEW_ID);
        assertEquals("阳台", cloud[1]);
        // Block 39 holds the access token in bytes 0-79, the refresh token in 80-159 and the
        // stream id in 160-191.
        byte[] tokens = Camera.block(NEW_ID, 39, false);
        assertEquals(s.getAccessToken(), text(tokens, 0, 80));
        assertEquals(s.getRefreshToken(), text(tokens, 80, 80));
        assertEquals(cloud[0], text(tokens, 160, 32));
        // The Wi-Fi block holds the SSID from byte 1 and the password from byte 65, 32 bytes each.
        byte[] wifi = Camera.wifi(NEW_ID);
        assertEquals(HostWifi.HOME, text(wifi, 1, 32));
        assertEquals(HostWifi.HOME_PWD, text(wifi, 65, 32));
        byte[] net = Camera.block(NEW_ID, 8, false);
        assertEquals(0, net[3]);
        assertEquals(50, net[7]);

        // Rejoining home must not replace the result dialog, which the assertSame below checks.
        host.join(HostWifi.HOME, "02:00:00:00:00:01", "192.168.1.23");
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(result, last());
        ok(result);
        // Confirming the result opens myCamActivity with the new id and stream id as extras.
        Intent mine = shadowOf(a).getNextStartedActivity();
        assertEquals(myCamActivity.class, shadowOf(mine).getIntentClass());
        assertEquals(NEW_ID, mine.getStringExtra("scan_dev"));
        assertEquals(cloud[0], mine.getStringExtra("scan_dev_streamid"));
    }

    @Test
    public void aCameraOfAnotherAccountIsRefusedAndNotWritten() throws Exception {
        HostWifi host = new HostWifi(DOOR_MAC);
        start("code", "c3003");
        host.runUntil(() -> scanText().equals("ID:" + DOOR_ID));
        // The door camera's id belongs to another account, so registration fails after the dialog
        // steps.
        addFoundCamera(null, HostWifi.HOME_PWD, null, false);
        host.runUntil(() -> title(last()).equals(str("tip_dev_set_fail")));
        assertEquals(str("tip_ipc_register_err_have"), message(last()));
        // An empty SSID shows no Wi-Fi settings were written to the refused camera.
        assertEquals("", text(Camera.wifi(DOOR_ID), 1, 32));
        // The wait also covers the setup's timer thread, which must end after the failure.
        host.runUntil(() -> !timerRunning());
        assertFalse(timerRunning());
    }

    private static boolean timerRunning() {
        // Scans every live thread for one whose class has the simple name TimeThread.
        return Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getClass().getSimpleName().equals("TimeThread"));
    }

    @Test
    public void thePasswordDialogRefusesAPasswordTooLongForTheCameraAndAnAddressWithAnEmptyPart() throws Exception {
        HostWifi host = new HostWifi(NEW_MAC);
        start("code", "c3003");
        host.runUntil(() -> scanText().equals("ID:" + NEW_ID));
        // The password is 40 characters long; the tip_pwd_err toast shows it is refused.
        addFoundCamera(null, "a-wpa-passphrase-of-forty-characters-ok!", null, false);
        assertEquals(str("tip_pwd_err"), ShadowToast.getTextOfLatestToast());
        // The same activity is driven again, this time with an address whose third part is empty.
        Dialog err = addFoundCamera(null, HostWifi.HOME_PWD, "192.168..50", false);
        assertEquals(str("cms_net_ip_err") + "\n", message(err));
    }

    @Test
    public void addsStepByStepWithThePasswordOfTheAccessPointOnTheClipboard() throws Exception {
        HostWifi host = new HostWifi(HALL_MAC);
        // add_new_dev=1 with the manual box checked turns setup into a three-step guide in one
        // dialog whose message changes.
        start("code", "c1001", "add_new_dev", "1");
        host.runUntil(() -> scanText().equals("ID:" + HALL_ID));
        Dialog manual = addFoundCamera(null, HostWifi.HOME_PWD, null, true);
        assertEquals(str("manual_set_dev_1"), message(manual));
        ok(manual);
        host.runUntil(() -> message(manual).equals(str("manual_set_dev_2")));
        ClipboardManager clip = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        // Step 2 places the access point password on the clipboard, and the phone joins with
        // exactly that text.
        String apPwd = clip.getPrimaryClip().getItemAt(0).getText().toString();
        assertEquals(cmsNative.getIpcApPwd("3"), apPwd);
        assertTrue(host.joinCamera(HALL_MAC, apPwd));
        ok(manual);
        host.runUntil(() -> message(manual).equals(str("manual_set_dev_3")));
        ok(manual);
        host.runUntil(() -> title(last()).equals(str("tip_dev_set_ok")));
        assertEquals("8b01e4c6a2", text(Camera.block(HALL_ID, 39, false), 160, 32));
        assertEquals(HostWifi.HOME, text(Camera.wifi(HALL_ID), 1, 32));
    }

    @Test
    public void resetsTheWifiOfTheNamedCameraOnly() throws Exception {
        HostWifi host = new HostWifi(HALL_MAC, DOOR_MAC);
        // reset_dev_wifi=1 names a single camera by deviceid and passes its stream_id, while two
        // cameras are in range.
        start("code", "c1001", "reset_dev_wifi", "1", "deviceid", DOOR_ID, "stream_id", "5f3a9c21d7");
        host.runUntil(() -> message(last()).startsWith(str("tip_find_dev") + DOOR_ID));
        ok(last());
        ListView wifis = child(last().getWindow().getDecorView(), ListView.class);
        // Exactly one network is expected in the list here.
        assertEquals(1, wifis.getCount());
        wifis.performItemClick(null, 0, 0);
        ((EditText) view(last().getWindow().getDecorView(), "et_ignore_wifi")).setText(HostWifi.HOME_PWD);
        ok(last());
        host.runUntil(() -> title(last()).equals(str("tip_dev_set_ok")));
        assertEquals(str("tip_ipc_set_token_ok"), message(last()));
        // The given stream id is written back unchanged, and only the named camera gets the new
        // password.
        assertEquals("5f3a9c21d7", text(Camera.block(DOOR_ID, 39, false), 160, 32));
        assertEquals(HostWifi.HOME_PWD, text(Camera.wifi(DOOR_ID), 65, 32));
        // The hall camera's empty SSID shows it was left untouched.
        assertEquals("", text(Camera.wifi(HALL_ID), 1, 32));
    }

    @Test
    public void helpExplainsAndBackLeavesForMyCameras() throws Exception {
        HostWifi host = new HostWifi();
        start("code", "c3003");
        // Waiting for the help button means the screen has finished signing in.
        host.runUntil(() -> shown("btnHelp"));
        view(a.getWindow().getDecorView(), "btnHelp").performClick();
        assertEquals(str("tip_dev_add_tip_dlg_title"), title(last()));
        assertEquals(str("tip_dev_add_tip"), message(last()));
        // Back finishes the activity and opens myCamActivity as the next screen.
        a.onBackPressed();
        assertTrue(a.isFinishing());
        assertEquals(myCamActivity.class, next());
    }
}
