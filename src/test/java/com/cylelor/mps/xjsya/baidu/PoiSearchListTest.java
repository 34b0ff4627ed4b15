/*
 * Tests PoiSearchList, which places a category's points on a Baidu map around the current location
 * and shows a popup with details and a rating for the tapped one. The first test taps items
 * through the overlay's onTap, checks the popup's text, distance and a rating that arrives later
 * from the server, then opens the rating page and switches category. The second adds an OverItemT
 * overlay by hand and taps the map at its centre to open the popup and dial. Helpers read the
 * overlay titles, a TextView's text and the RatingBar value.
 */
package com.cylelor.mps.xjsya.baidu;

import static com.cylelor.hao.xjsya.UpdateManagerTest.until;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import com.baidu.mapapi.map.ItemizedOverlay;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.OverlayItem;
import com.baidu.mapapi.utils.DistanceUtil;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.cylelor.hao.xjsya.FuctionActivity;
import com.cylelor.hao.xjsya.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.StandIns;

/** A9: the places of a category near the current location; a tap shows the popup with the rating. */
@RunWith(RobolectricTestRunner.class)
public class PoiSearchListTest {
    /**
     * Reads the titles of the items in the first map overlay, in overlay order.
     */
    private static List<String> shown(MapView map) {
        List<String> titles = new ArrayList<>();
        ItemizedOverlay<?> overlay = map.getOverlays().get(0);
        for (int i = 0; i < overlay.size(); i++) {
            titles.add(overlay.getItem(i).getTitle());
        }
        return titles;
    }

    private static String text(PoiSearchList activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static float rating(PoiSearchList activity) {
        return ((RatingBar) activity.findViewById(R.id.small_ratingbar)).getRating();
    }

    @Test
    public void aTappedPlaceShowsItsPopupAndItsTitleOpensTheRatingPage() throws Exception {
        StandIns.start();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PoiSearchList.class).putExtra("type", 0);
        PoiSearchList activity = Robolectric.buildActivity(PoiSearchList.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        MapView map = activity.findViewById(R.id.bmapsView);
        // Places of type 0 appear as two items, and the popup stays hidden until one is tapped.
        assertEquals(List.of("老街面馆", "湖畔小厨"), shown(map));
        assertEquals(View.GONE, activity.mPopView.getVisibility());

        OverPoiT overlay = (OverPoiT) map.getOverlays().get(0);
        overlay.onTap(0);
        // The same fix the bridge reports as coordinates, scaled by a million for GeoPoint.
        GeoPoint here = new GeoPoint(30274150, 120155150); // the location stand-in's default fix
        // The distance is rounded to two decimals the way the popup shows it: 287.123 m gives
        // round(28712.3) = 28712, then 287.12.
        double metres = Math.round(DistanceUtil.getDistance(here, overlay.getItem(0).getPoint()) * 100) / 100.00;
        assertEquals(View.VISIBLE, activity.mPopView.getVisibility());
        assertEquals("老街面馆", text(activity, R.id.map_infoTitle));
        assertEquals("电话：0571-81234567", text(activity, R.id.map_infoPhone));
        assertEquals("地址：示范市中山路12号", text(activity, R.id.map_infoAddress));
        assertEquals("距离：" + metres + "m", text(activity, R.id.distance));
        assertEquals(2.5f, rating(activity), 0); // the tap does not wait for the rating server
        // The rating starts at 2.5 and changes once the server's reply arrives, so waiting for a
        // change waits for the reply.
        until(() -> rating(activity) != 2.5f);
        assertEquals(3.5f, rating(activity), 0);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.map_infoPhone_btn).getVisibility());

        // Tapping the title opens the rating page in FuctionActivity with type "dp", the place's
        // name, its qylx and the same rounded distance.
        activity.findViewById(R.id.map_infoTitle).performClick();
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(FuctionActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("dp", page.getStringExtra("type"));
        assertEquals("老街面馆", page.getStringExtra("name"));
        assertEquals(0, page.getIntExtra("qylx", -1));
        assertEquals(metres, page.getDoubleExtra("distance", 0), 0);

        // A place with no phone shows the no-phone text and hides the call button.
        overlay.onTap(1);
        assertEquals("电话：暂无", text(activity, R.id.map_infoPhone));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.map_infoPhone_btn).getVisibility());
        until(() -> rating(activity) != 2.5f);
        assertEquals(2f, rating(activity), 0);

        // With StandIns offline, the rating request fails; the finally block restarts StandIns so
        // later tests have a server.
        StandIns.offline(); // the rating server out of reach
        try {
            overlay.onTap(0);
            until(() -> rating(activity) != 2.5f);
        } finally {
            StandIns.start();
        }
        assertEquals("服务器异常，请稍后再试 ！", ShadowToast.getTextOfLatestToast());
        // The failure shows a server error toast and sets the rating to 0 rather than keeping the
        // previous place's value.
        assertEquals(0f, rating(activity), 0); // not the last place's 2

        // The hospital button replaces the items with that category's places.
        activity.findViewById(R.id.hospital).performClick();
        assertEquals(List.of("示范市人民医院"), shown(map));
    }

    @Test
    public void aMarkedItemTappedOnTheMapShowsItsPopupAndDialsItsPhone() {
        PoiSearchList activity = Robolectric.buildActivity(PoiSearchList.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        MapView map = activity.findViewById(R.id.bmapsView);
        OverItemT overlay = new OverItemT(null, map, activity);
        GeoPoint here = new GeoPoint(30274150, 120155150); // the map's centre: the location stand-in's default fix
        // The snippet packs phone and address separated by "%"; the popup shows the part before it
        // as the phone and the rest as the address.
        overlay.addItem(new OverlayItem(here, "老街面馆", "0571-81234567%示范市中山路12号"));
        map.getOverlays().clear();
        map.getOverlays().add(overlay);

        long now = SystemClock.uptimeMillis();
        // An ACTION_UP at the centre of the map lands on the item placed at the map's centre,
        // which opens the popup.
        map.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, map.getWidth() / 2f, map.getHeight() / 2f, 0));
        assertEquals(View.VISIBLE, activity.mPopView.getVisibility());
        assertEquals("老街面馆", text(activity, R.id.map_infoTitle));
        assertEquals("电话：0571-81234567", text(activity, R.id.map_infoPhone));
        assertEquals("地址：示范市中山路12号", text(activity, R.id.map_infoAddress));
        // The call button starts an intent whose data is a tel: URI built from the phone part of
        // the snippet.
        activity.findViewById(R.id.map_infoPhone_btn).performClick();
        assertEquals("tel:0571-81234567", shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
