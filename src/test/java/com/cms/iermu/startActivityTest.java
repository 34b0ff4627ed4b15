/*
 * Checks where startActivity sends the user, based on the Settings saved in the "SharedPrefs"
 * preferences. It also checks that myCamActivity lists the signed-in account's cameras and opens
 * camViewBaidu for a tapped row. entry() builds startActivity, requires it to finish at once and
 * returns the Intent it started, so the target class can be compared after each change to the
 * saved settings.
 */
package com.cms.iermu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;

import com.cms.iermu.baidu.pcs.pcs;
import com.cms.iermu.baidu.pcsErr;
import com.cms.iermu.cms.camViewBaidu;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandIns;

/** C6: the module's entry goes where the saved settings say; my cameras lists the account's cameras. */
@RunWith(RobolectricTestRunner.class)
public class startActivityTest {
    private static SharedPreferences prefs() {
        // Same preferences file for Settings to read and write, so a save here changes what
        // startActivity reads next.
        return RuntimeEnvironment.getApplication().getSharedPreferences("SharedPrefs", Context.MODE_PRIVATE);
    }

    private static Intent entry() {
        startActivity a = Robolectric.buildActivity(startActivity.class).setup().get();
        assertTrue(a.isFinishing());
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void entrySignsInUntilATokenForMyCamerasIsSaved() {
        Intent next = entry();
        // With nothing saved, the user is sent to SetupDevActivity with code "pcs".
        assertEquals(SetupDevActivity.class, shadowOf(next).getIntentClass());
        assertEquals("pcs", next.getStringExtra("code"));
        Settings s = Settings.createFromSharedPreferences(prefs());
        s.setAccessToken("token");
        s.saveToSharedPreferences(prefs());
        // A saved token alone still leads to setup; only START_ACTIVITY.MAIN_VIEW routes to
        // myCamActivity.
        assertEquals(SetupDevActivity.class, shadowOf(entry()).getIntentClass());
        s.setStartActivity(Settings.START_ACTIVITY.MAIN_VIEW);
        s.saveToSharedPreferences(prefs());
        assertEquals(myCamActivity.class, shadowOf(entry()).getIntentClass());
    }

    @Test
    public void myCamerasListsTheCamerasOnlineOrNotAndOpensOne() throws Exception {
        StandIns.start();
        Settings s = Settings.createFromSharedPreferences(prefs());
        // A real sign-in token is saved before myCamActivity is built, so it loads this account's
        // cameras.
        s.setAccessToken(pcs.getTokenFromPCS(new pcsErr(-1, ""))[0]);
        s.saveToSharedPreferences(prefs());
        myCamActivity m = Robolectric.buildActivity(myCamActivity.class).setup().get();
        // The list is the first child of the content view, and its adapter is set once loading
        // ends, polled for up to 200 rounds of 50 ms.
        ListView list = (ListView) ((ViewGroup) m.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < 200 && list.getAdapter() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            rows.add(list.getItemAtPosition(i).toString());
        }
        // Rows are compared by toString, where each name carries its status; a matching "客厅" row
        // must carry "(离线)", and none may start with "录像机".
        int door = rows.indexOf("门口 (在线)");
        assertTrue(rows.toString(), door >= 0);
        assertTrue(rows.toString(), rows.stream().anyMatch(r -> r.matches("客厅.* \\(离线\\)")));
        assertFalse(rows.toString(), rows.stream().anyMatch(r -> r.startsWith("录像机")));
        shadowOf(list).performItemClick(door);
        Intent live = shadowOf(m).getNextStartedActivity();
        assertEquals(camViewBaidu.class, shadowOf(live).getIntentClass());
        // The tapped row passes its camera id and the saved token to the live view.
        assertEquals("73588229205", live.getStringExtra("deviceid"));
        assertEquals(s.getAccessToken(), live.getStringExtra("access_token"));
    }
}
