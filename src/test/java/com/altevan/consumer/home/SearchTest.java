/*
 * Drives the keyword search screen and the category coupon screen against the test backend from
 * AppTest. It checks which shops each screen lists, how the scope, distance and activity filters
 * and paging change that list, and that searched keywords are kept in CouponDb newest first. Each
 * screen helper builds an activity and stores its coupon ListView in the field list, which shows,
 * popup, footer and loadsTwoPagesThenStops then read. Answers arrive asynchronously, so tests poll
 * with waitFor on conditions instead of asserting right after a tap. The list carries one header
 * and one footer around its data rows, so data row i sits at position i + 1.
 */
package com.altevan.consumer.home;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.altevan.consumer.AppTest;
import com.altevan.consumer.R;
import com.altevan.consumer.db.CouponDb;
import com.altevan.consumer.login.MainActivity;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SearchTest extends AppTest {

    /**
     * Set by the first search overload and by scope; the second search overload leaves it alone,
     * so a test that builds its own activity has to assign it before using the list helpers.
     */
    private ListView list;

    /**
     * Reaches a screen the way a user does: finds the attached HomeFragment's view, waits until a
     * longitude has been stored in preferences, clicks the view with the given id and returns the
     * intent that click started. If no HomeFragment is attached, home stays null and the click
     * throws NullPointerException.
     */
    private Intent fromHome(int id) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View home = null;
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof HomeFragment) home = f.getView();
        }
        waitFor(() -> pref("longitude") != null);
        home.findViewById(id).performClick();
        return nextStarted(main);
    }

    /**
     * Stores a fixed position in the "consumer" preferences; commit writes synchronously, so an
     * activity built right after reads it. Tests that open screens directly call this first
     * instead of going through the home screen.
     */
    private void located() {
        RuntimeEnvironment.getApplication().getSharedPreferences("consumer", Context.MODE_PRIVATE).edit()
                .putString("longitude", "117.2").putString("latitude", "39.12").commit();
    }

    /**
     * Builds the screen from the intent and idles so its startup work runs before the keyword is
     * typed and searched.
     */
    private SearchActivity search(Intent intent, String key) {
        SearchActivity a = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
        idle();
        list = (ListView) a.findViewById(R.id.lv_coupon);
        return search(a, key);
    }

    /**
     * Types the key and taps search without waiting for the answer; an empty key is refused with a
     * toast and leaves the results hidden.
     */
    private SearchActivity search(SearchActivity a, String key) {
        ((EditText) a.findViewById(R.id.et_search)).setText(key);
        a.findViewById(R.id.btn_search).performClick();
        return a;
    }

    /**
     * Unlike search, no keyword is entered and no idle follows: the screen loads from what the
     * intent carries, and callers poll for the rows.
     */
    private ScopeCouponActivity scope(Intent intent) {
        ScopeCouponActivity a = Robolectric.buildActivity(ScopeCouponActivity.class, intent).setup().get();
        list = (ListView) a.findViewById(R.id.lv_coupon);
        return a;
    }

    /** The shop names in the list's data, once the ListView shows as many rows. */
    private Callable<Boolean> shows(String names) {
        return () -> {
            // Each poll renders every data row through the wrapped adapter and joins the shop
            // names with commas, so "" means no rows, and two shops give "a,b" and need a ListView
            // count of 4 with header and footer. The count and pending-layout checks keep names
            // from being compared before the ListView has caught up with the adapter.
            ListAdapter rows = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
            StringBuilder b = new StringBuilder();
            for (int i = 0; i < rows.getCount(); i++) {
                b.append(i > 0 ? "," : "").append(name(rows.getView(i, null, list)));
            }
            return list.getCount() == rows.getCount() + 2 && !list.isLayoutRequested() && b.toString().equals(names);
        };
    }

    private static String name(View row) {
        return text(row, R.id.tv_shop_name);
    }

    /** Opens a filter popup from the list header and returns its content. */
    private View popup(int id) {
        // The header's filter tabs live inside the ListView, so they are found through it; the
        // popup is the shadow application's latest popup window.
        list.findViewById(id).performClick();
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    private static Callable<Boolean> kept(String keywords) {
        return () -> {
            // A fresh CouponDb per poll, closed before returning, so no handle outlives the check;
            // the stored keywords compare by their string form, such as "[海, 津]" with the newest
            // first.
            CouponDb db = new CouponDb(RuntimeEnvironment.getApplication());
            String kept = db.selectCouponName().toString();
            db.close();
            return kept.equals(keywords);
        };
    }

    /**
     * Appends n scope "1" shops whose id and name suffix come from the current shop count, so
     * repeated calls give distinct ids: if the backend already holds 8 shops, the first gets id
     * "108" and name "津8", the next "109" and "津9". Their longitudes step 0.0001 east of the
     * position located stores, so all lie close to it.
     */
    private static void addShops(String name, int n) {
        for (int i = 0; i < n; i++) {
            JsonObject shop = new JsonObject();
            shop.addProperty("id", String.valueOf(100 + backend.shops.size()));
            shop.addProperty("shopname", name + backend.shops.size());
            shop.addProperty("scope", "1");
            shop.addProperty("longitude", String.valueOf(117.2 + i * 0.0001));
            shop.addProperty("latitude", "39.12");
            backend.shops.add(shop);
        }
    }

    private String footer() {
        // The footer is the ListView's last position and renders as a TextView holding the
        // load-state text.
        return ((TextView) list.getAdapter().getView(list.getCount() - 1, null, list)).getText().toString();
    }

    /** 12 shops added to 2 make 14: page 1 shows 10, the end of the list loads page 2, then no more. */
    private void loadsTwoPagesThenStops(String last) {
        // 12 is the header, the first page of 10 rows and the footer.
        waitFor(() -> list.getCount() == 12 && !list.isLayoutRequested());
        // A full first page leaves the footer offering to load more on a tap.
        assertEquals("点击加载更多", footer());
        // a tap on a row still shown while a filter's refresh has emptied the list is taken safely
        popup(R.id.ll_distance).findViewById(R.id.rb_infinite).performClick();
        // A raw down and up at the same time over row 1 go through the ListView's own touch
        // handling, which performItemClick would bypass, while the refresh started by the filter
        // may already have dropped that row's data.
        long t = SystemClock.uptimeMillis();
        View row = list.getChildAt(1);
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, row.getTop() + 10, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, row.getTop() + 10, 0));
        // Once the refresh answers, the first page is back: header, 10 rows, footer.
        waitFor(() -> list.getCount() == 12 && !list.isLayoutRequested());
        // a page that fails is asked for again by a tap on the footer
        backend.down = true;
        // Scrolling to the last position is what asks for the next page; idle lets that failing
        // request run.
        list.setSelection(list.getCount() - 1);
        idle();
        waitFor(() -> "加载失败，点击重新加载".equals(footer()));
        backend.down = false;
        // Tapping the footer asks for the page again now that the backend answers.
        list.getAdapter().getView(list.getCount() - 1, null, list).performClick();
        // 16 is the header, all 14 rows and the footer.
        waitFor(() -> list.getCount() == 16 && !list.isLayoutRequested());
        // Position 14 is the last data row; each caller names the shop that should end up there.
        assertEquals(last, name(list.getAdapter().getView(14, null, list)));
        assertEquals("没有更多了", footer());
        // a third page would now have rows
        addShops("津", 10);
        // Scroll away and back to the end so the list gets a chance to ask for page 3; the count
        // stays 16, so once all 14 rows are loaded it asks no more even though the backend now
        // holds more. The second idle lets anything queued by the first run.
        list.setSelection(0);
        idle();
        list.setSelection(list.getCount() - 1);
        idle();
        idle();
        assertEquals(16, list.getCount());
    }

    /**
     * Search from the home screen: "津" lists two shops, tapping the first row (position 1, after
     * the header) opens its detail with shopid "1", and the keyword is stored, so a new search
     * screen built from the same intent shows it in the history list at child 1, with one other
     * item before it.
     */
    @Test
    public void keywordSearchListsShopsOpensOneAndKeepsKeyword() {
        Intent intent = fromHome(R.id.tv_search);
        assertEquals(SearchActivity.class.getName(), intent.getComponent().getClassName());
        SearchActivity a = search(intent, "津");
        waitFor(shows("津味小馆,津门剧场"));
        list.performItemClick(list.getChildAt(1), 1, 1);
        Intent shop = nextStarted(a);
        assertEquals(ShopDetailActivity.class.getName(), shop.getComponent().getClassName());
        assertEquals("1", shop.getStringExtra("shopid"));

        waitFor(kept("[津]"));
        a = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
        ListView record = (ListView) a.findViewById(R.id.lv_coupon_record);
        waitFor(() -> record.getCount() == 2 && !record.isLayoutRequested());
        assertEquals("津", text(record.getChildAt(1), R.id.tv_keyword));
    }

    /**
     * An empty key is refused; a repeated keyword moves to the front instead of appearing twice,
     * so 津, 海, 津 leave [津, 海]. A fresh screen lists both after one other item at position 0, the
     * older 海 at child 2; tapping it hides the history and runs that search again.
     */
    @Test
    public void keywordHistoryIsNewestFirstOnceEachAndRerunsOnTap() {
        located();
        SearchActivity a = search(new Intent(), "");
        assertEquals("关键字不能为空", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, a.findViewById(R.id.pull_to_refresh).getVisibility());
        search(a, "津");
        waitFor(kept("[津]"));
        search(a, "海");
        waitFor(kept("[海, 津]"));
        search(a, "津");
        waitFor(kept("[津, 海]"));

        a = Robolectric.buildActivity(SearchActivity.class).setup().get();
        list = (ListView) a.findViewById(R.id.lv_coupon);
        ListView record = (ListView) a.findViewById(R.id.lv_coupon_record);
        waitFor(() -> record.getCount() == 3 && !record.isLayoutRequested());
        assertEquals("海", text(record.getChildAt(2), R.id.tv_keyword));
        record.performItemClick(record.getChildAt(2), 2, 2);
        assertEquals(View.GONE, record.getVisibility());
        waitFor(shows("海河影城,滨海渔家"));
    }

    /**
     * Each filter narrows the same result: the leisure scope keeps only 津门剧场, the rb_one distance
     * leaves nothing, rb_five brings it back, and confirming the select popup with cb_set checked
     * empties it again.
     */
    @Test
    public void searchFiltersByScopeDistanceAndActivity() {
        located();
        search(new Intent(), "津");
        waitFor(shows("津味小馆,津门剧场"));
        popup(R.id.ll_scope).findViewById(R.id.rb_leisure).performClick();
        waitFor(shows("津门剧场"));
        popup(R.id.ll_distance).findViewById(R.id.rb_one).performClick();
        // the list is empty from the refresh's start: its answer comes before the next filter
        settle(300);
        waitFor(shows(""));
        // Reopened, the distance popup still has the earlier choice checked.
        View distance = popup(R.id.ll_distance);
        assertTrue(((RadioButton) distance.findViewById(R.id.rb_one)).isChecked());
        distance.findViewById(R.id.rb_five).performClick();
        waitFor(shows("津门剧场"));
        View select = popup(R.id.ll_select);
        ((CheckBox) select.findViewById(R.id.cb_set)).setChecked(true);
        select.findViewById(R.id.btn_ok).performClick();
        waitFor(shows(""));
    }

    /**
     * located runs first, as the shops addShops creates sit right next to its position.
     */
    @Test
    public void searchLoadsMorePagesUntilTotal() {
        located();
        addShops("津", 12);
        search(new Intent(), "津");
        loadsTwoPagesThenStops("津门剧场");
    }

    /**
     * The home screen's ll_amuse entry opens the category screen titled 娱乐 with a single shop,
     * whose row opens its detail with shopid "3".
     */
    @Test
    public void categoryListsItsShopsAndOpensOne() {
        Intent intent = fromHome(R.id.ll_amuse);
        assertEquals(ScopeCouponActivity.class.getName(), intent.getComponent().getClassName());
        Activity a = scope(intent);
        waitFor(shows("欢唱KTV"));
        assertEquals("娱乐", ((TextView) a.findViewById(R.id.tv_scopename)).getText().toString());
        list.performItemClick(list.getChildAt(1), 1, 1);
        Intent shop = nextStarted(a);
        assertEquals(ShopDetailActivity.class.getName(), shop.getComponent().getClassName());
        assertEquals("3", shop.getStringExtra("shopid"));
    }

    @Test
    public void categoryFiltersByDistanceScopeAndActivity() {
        located();
        // Adds three copies of coupon "1", one for shop "1" and two for shop "7", each with a new
        // cid taken from the coupon count; deepCopy keeps the original row unchanged.
        for (String shopid : new String[] {"1", "7", "7"}) {
            JsonObject coupon = row(backend.coupons, "cid", "1").deepCopy();
            coupon.addProperty("cid", String.valueOf(10 + backend.coupons.size()));
            coupon.addProperty("shopid", shopid);
            backend.coupons.add(coupon);
        }
        Activity a = scope(new Intent().putExtra("scope", "1"));
        waitFor(shows("津味小馆,滨海渔家"));
        // three coupons each: expanding the first shop turns its arrow, not the second's
        list.getChildAt(1).findViewById(R.id.tv_show_coupon).performClick();
        // Both arrows are read from freshly rendered views, so the first row's 180 against the
        // second's 360 shows the expanded state outlives the row views and belongs to that row
        // alone.
        assertEquals(180f, list.getAdapter().getView(1, null, list).findViewById(R.id.img_down).getRotation(), 0);
        assertEquals(360f, list.getAdapter().getView(2, null, list).findViewById(R.id.img_down).getRotation(), 0);
        // Distance rb_five keeps only 津味小馆; switching the scope to rb_idle lists 悠然茶社 and retitles
        // the screen 休闲; confirming with cb_set checked then empties the list.
        popup(R.id.ll_distance).findViewById(R.id.rb_five).performClick();
        waitFor(shows("津味小馆"));
        popup(R.id.ll_scope).findViewById(R.id.rb_idle).performClick();
        waitFor(shows("悠然茶社"));
        assertEquals("休闲", ((TextView) a.findViewById(R.id.tv_scopename)).getText().toString());
        View select = popup(R.id.ll_select);
        ((CheckBox) select.findViewById(R.id.cb_set)).setChecked(true);
        select.findViewById(R.id.btn_ok).performClick();
        waitFor(shows(""));
    }

    /**
     * The same paging as the search screen, over scope "1" shops, with 滨海渔家 as the last row.
     */
    @Test
    public void categoryLoadsMorePagesUntilTotal() {
        located();
        addShops("店", 12);
        scope(new Intent().putExtra("scope", "1"));
        loadsTwoPagesThenStops("滨海渔家");
    }
}
