/*
 * Runs ListActivity against the SzyServer classes and checks the camera tree, live video and PTZ
 * control over the szy SDK. One test passes the login in the intent extras, expands the tree by
 * clicks, plays a camera and turns it; the other fills the login form by hand with a wrong
 * password. Each test builds the activity through start(), which keeps its controller so tearDown
 * can destroy it. Network replies arrive on other threads, so each step is awaited with idleUntil.
 */
package com.cylelor.hao.xjsya.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.cylelor.hao.xjsya.R;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.StandIns;
import standin.SzyServer;

/** A11: the camera list over the szy SDK, against the stand-in control and data servers. */
@RunWith(RobolectricTestRunner.class)
public class ListActivityTest {
    /**
     * Set by start(); tearDown uses it, so every test must call start().
     */
    private ActivityController<ListActivity> controller;

    @Before
    public void setUp() throws Exception {
        StandIns.start();
    }

    @After
    public void tearDown() {
        // Destroying the activity after each test lets its onDestroy run before the next test
        // starts.
        controller.destroy();
    }

    private ListActivity start(Intent intent) {
        controller = Robolectric.buildActivity(ListActivity.class, intent).setup();
        return controller.get();
    }

    private static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // Tries up to 400 times, 50 ms apart, about 20 s, because the SDK talks to the servers
        // from its own threads.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void logsInExpandsTheTreeAndPlaysACameraWithPtz() throws Exception {
        // With all four extras present, the activity logs in by itself instead of waiting for the
        // form.
        ListActivity activity = start(new Intent().putExtra("username", "demo").putExtra("passwd", "123456")
                .putExtra("ip", SzyServer.POOL_HOST).putExtra("port", String.valueOf(SzyServer.CONTROL_PORT)));
        ListView tree = activity.findViewById(R.id.tree_view);
        // After login the tree holds one node; each click on a closed node adds its two children,
        // giving 3 and then 5 rows.
        idleUntil(() -> tree.getCount() == 1);
        tree.performItemClick(null, 0, 0);
        idleUntil(() -> tree.getCount() == 3);
        tree.performItemClick(null, 1, 0);
        idleUntil(() -> tree.getCount() == 5);
        assertEquals("大门", ((szy.utility.NodeInfo) tree.getItemAtPosition(2)).getsNodeName());

        // Clicking a camera node starts playback; the first child of the play layout shows the
        // frames, 160 pixels wide.
        tree.performItemClick(null, 2, 0);
        ImageView video = (ImageView) ((LinearLayout) activity.findViewById(R.id.llayout_playview)).getChildAt(0);
        idleUntil(() -> video.getDrawable() != null);
        Bitmap frame = ((BitmapDrawable) video.getDrawable()).getBitmap();
        assertEquals(160, frame.getWidth());
        // SzyServer.ptz records the pan for camera C1; one press of the right button must raise it
        // by exactly 1.
        int pan = SzyServer.ptz.get("C1")[0];
        activity.findViewById(R.id.ptz_right).performClick();
        idleUntil(() -> SzyServer.ptz.get("C1")[0] == pan + 1);

        activity.findViewById(R.id.btn_back).performClick();
        // Back returns from the player to the tree with both levels still open.
        assertEquals(5, ((ListView) activity.findViewById(R.id.tree_view)).getCount());
    }

    @Test
    public void withoutExtrasTheFormAsksAndAWrongPasswordShowsTheError() throws Exception {
        // An intent without extras shows the login form, filled in below.
        ListActivity activity = start(new Intent());
        ((EditText) activity.findViewById(R.id.IPaddr)).setText(SzyServer.POOL_HOST);
        ((EditText) activity.findViewById(R.id.port)).setText(String.valueOf(SzyServer.CONTROL_PORT));
        ((EditText) activity.findViewById(R.id.username)).setText("demo");
        ((EditText) activity.findViewById(R.id.password)).setText("654321");
        activity.findViewById(R.id.btn_ok).performClick();
        TextView tips = activity.findViewById(R.id.text_tips);
        // The wrong password comes back as the login_mimabudui text in the tips view.
        idleUntil(() -> activity.getString(R.string.login_mimabudui).equals(tips.getText().toString()));
    }
}
