/*
 * Tests the location picker: searching for a place, picking a suggestion, using the current
 * location, and the history the picker saves. Each pick must finish the activity with result code
 * 666 and store the street in preferences. The history is written by a worker thread, so tests
 * poll the database through saved() before they open the picker again. The first test also checks
 * that the home screen, started with request 555, reloads its shops for the new place.
 */
package com.altevan.consumer.home;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.altevan.consumer.AppTest;
import com.altevan.consumer.R;
import com.altevan.consumer.db.LocationDb;
import com.altevan.consumer.entity.HistoryLocation;
import com.altevan.consumer.login.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LocationTest extends AppTest {

    private static Callable<Boolean> rows(ListView list, int n) {
        // Unlike the home list, these lists are counted as they are; a pending layout would leave
        // getChildAt pointing at stale rows.
        return () -> list.getCount() == n && list.getChildCount() > 0 && !list.isLayoutRequested();
    }

    private static String text(ListView list, int position, int id) {
        return text(list.getChildAt(position), id);
    }

    private LocationActivity open() {
        LocationActivity a = Robolectric.buildActivity(LocationActivity.class).setup().get();
        idle();
        return a;
    }

    private LocationActivity search(String place) {
        // Tapping the location line shows the search box; setting its text starts the suggestion
        // lookup that callers wait for.
        LocationActivity a = open();
        a.findViewById(R.id.tv_location).performClick();
        ((EditText) a.findViewById(R.id.et_location)).setText(place);
        return a;
    }

    /** Waits for the history kept by the worker thread: n places, name the newest. */
    private static Callable<Boolean> saved(String name, int n) {
        return () -> {
            // A fresh LocationDb is opened and closed on each poll, so every check reads what the
            // worker thread has committed.
            LocationDb db = new LocationDb(RuntimeEnvironment.getApplication());
            List<HistoryLocation> kept = db.selectLocationRecord();
            db.close();
            return kept.size() == n && kept.get(0).getName().equals(name);
        };
    }

    private void picked(LocationActivity a, String street) {
        assertTrue(a.isFinishing());
        assertEquals(666, shadowOf(a).getResultCode());
        assertEquals(street, pref("street"));
    }

    @Test
    public void pickedSuggestionReloadsHomeForIt() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View home = null;
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof HomeFragment) home = f.getView();
        }
        ListView shops = (ListView) home.findViewById(R.id.lv_coupon);
        // Six shops plus the extra row.
        waitFor(rows(shops, 7));
        home.findViewById(R.id.ll_location).performClick();
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        // The support library packs the fragment index above the low 16 bits of the request code,
        // so only those bits are compared with 555.
        assertEquals(555, started.requestCode & 0xffff);

        LocationActivity location = Robolectric.buildActivity(LocationActivity.class, started.intent).setup().get();
        location.findViewById(R.id.tv_location).performClick();
        ((EditText) location.findViewById(R.id.et_location)).setText("天津站");
        ListView poi = (ListView) location.findViewById(R.id.lv_poi_location);
        waitFor(rows(poi, 1));
        poi.performItemClick(poi.getChildAt(0), 0, 0);
        picked(location, "天津站");
        // The coordinates stored are those of the picked suggestion, not the home fixture 117.2 /
        // 39.12.
        assertEquals("117.2107", pref("longitude"));
        assertEquals("39.1361", pref("latitude"));

        // Sending back result 666 is what makes the home fragment reload for the new place.
        shadowOf(main).receiveResult(started.intent, 666, null);
        assertEquals("天津站", text(home, R.id.tv_location));
        // from 天津站 the nearest shop is 欢唱KTV, not 洁衣坊 as from 南京路
        waitFor(() -> !shops.isLayoutRequested() && text(shops, 1, R.id.tv_shopname).equals("欢唱KTV"));
    }

    @Test
    public void historyShowsPlacesNewestFirstOnceEach() {
        LocationActivity a = search("北京");
        idle();
        // A place with no suggestion ends in a "not found" toast and nothing is picked.
        a.findViewById(R.id.ll_btn_search).performClick();
        assertEquals("对不起，找不到你所要去的地点", ShadowToast.getTextOfLatestToast());

        a = search("天津站");
        waitFor(rows((ListView) a.findViewById(R.id.lv_poi_location), 1));
        a.findViewById(R.id.ll_btn_search).performClick();
        picked(a, "天津站");
        waitFor(saved("天津站", 1));
        a = open();
        // This button picks the current location, whose street differs from the searched one.
        a.findViewById(R.id.ll_location).performClick();
        idle();
        picked(a, "南京路");
        waitFor(saved("南京路", 2));
        a = search("天津");
        // The broader query gives eight suggestions; searching takes the first one, so the first
        // place is picked again.
        waitFor(rows((ListView) a.findViewById(R.id.lv_poi_location), 8));
        a.findViewById(R.id.ll_btn_search).performClick();
        picked(a, "天津站");
        // Still two entries: the repeated place is moved to the front instead of being added a
        // second time.
        waitFor(saved("天津站", 2));

        a = open();
        ListView history = (ListView) a.findViewById(R.id.lv_location);
        // Two history entries plus the row at position 0.
        waitFor(rows(history, 3));
        assertEquals("天津站", text(history, 1, R.id.tv_name));
        assertEquals("南京路", text(history, 2, R.id.tv_name));
        history.performItemClick(history.getChildAt(2), 2, 2);
        picked(a, "南京路");
        // Picking from history also restores that place's stored longitude.
        assertEquals("117.2", pref("longitude"));
    }
}
