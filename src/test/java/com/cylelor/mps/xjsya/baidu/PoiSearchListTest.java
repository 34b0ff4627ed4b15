package com.cylelor.mps.xjsya.baidu;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.baidu.mapapi.map.ItemizedOverlay;
import com.baidu.mapapi.map.MapView;
import com.cylelor.hao.xjsya.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A9: the places of a category near the current location, on the map. */
@RunWith(RobolectricTestRunner.class)
public class PoiSearchListTest {
    private static List<String> shown(MapView map) {
        List<String> titles = new ArrayList<>();
        ItemizedOverlay<?> overlay = map.getOverlays().get(0);
        for (int i = 0; i < overlay.size(); i++) {
            titles.add(overlay.getItem(i).getTitle());
        }
        return titles;
    }

    @Test
    public void theChosenCategoryIsShownAroundTheCurrentLocation() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PoiSearchList.class).putExtra("type", 0);
        PoiSearchList activity = Robolectric.buildActivity(PoiSearchList.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        MapView map = activity.findViewById(R.id.bmapsView);
        assertEquals(List.of("老街面馆", "湖畔小厨"), shown(map));
        assertEquals(View.GONE, activity.mPopView.getVisibility());

        activity.findViewById(R.id.hospital).performClick();
        assertEquals(List.of("示范市人民医院"), shown(map));
    }
}
