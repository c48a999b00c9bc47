/*
 * Drives the cooperating-shops screen and the coupon detail screen through Robolectric, against
 * the fake backend and helpers that AppTest supplies. Each test first writes a fixed location into
 * the "consumer" preferences, so the shop distances and filters are measured from one known point.
 * The first test follows the path from a shop's coupon list to the cooperating shops, then checks
 * three cases: item taps, a pull on a list scrolled to the bottom, and a coupon tap while the
 * backend is down. The second test steps the scope and distance popups and checks the row count
 * after each choice. The third test checks the coupon's text and its image pager with its dots.
 */
package com.altevan.consumer.home;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.altevan.consumer.AppTest;
import com.altevan.consumer.R;
import com.altevan.consumer.coupon.CouponDetailActivity;
import com.google.gson.JsonArray;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@Config(qualifiers = "h900dp")
public class CooperateShopTest extends AppTest {

    // the fix that the home tab keeps after locating
    private static void located() {
        // commit() rather than apply() writes the values before the activity starts, so its first
        // request already uses this point.
        RuntimeEnvironment.getApplication().getSharedPreferences("consumer", Context.MODE_PRIVATE).edit()
                .putString("longitude", "117.2").putString("latitude", "39.12").commit();
    }

    private CooperateShopActivity open(String cid) {
        located();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CooperateShopActivity.class).putExtra("cid", cid);
        // Runs the activity through create, start and resume so that its list begins loading at
        // once.
        CooperateShopActivity a = Robolectric.buildActivity(CooperateShopActivity.class, intent).setup().get();
        final ListView lv = (ListView) a.findViewById(R.id.lv_shop);
        // The default coupon has three cooperating shops, so three rows mean the first load has
        // finished; idle() then lets the rows lay out before callers read child views.
        waitFor(() -> lv.getCount() == 3);
        idle();
        return a;
    }

    private static void choose(CooperateShopActivity a, int menu, int choice) {
        a.findViewById(menu).performClick();
        // The choices live in a popup window rather than in the activity, so they are found
        // through the latest popup the shadow application recorded.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(choice).performClick();
        idle();
    }

    @Test
    public void showsTheCouponAndTheShopsThatTakeIt() {
        located();
        ShopDetailActivity shop = ShopDetailTest.open("1");
        ListView list = (ListView) shop.findViewById(R.id.lv_coupon);
        waitFor(() -> list.getCount() == 4);
        list.findViewById(R.id.btn_own_shop).performClick();
        idle();
        list.getChildAt(1).findViewById(R.id.tv_more_shop).performClick();
        // The intent fired by the "more shops" tap is fed straight into a new activity, so that
        // screen gets exactly the extras the shop screen sent.
        CooperateShopActivity a = Robolectric.buildActivity(CooperateShopActivity.class, nextStarted(shop)).setup().get();
        ListView lv = (ListView) a.findViewById(R.id.lv_shop);
        waitForText(a.findViewById(R.id.ll_coupon), R.id.tv_shop_name, "津味小馆");
        assertEquals("￥20", text(a.findViewById(R.id.ll_coupon), R.id.tv_coupon_price));
        assertEquals("津味小馆20元代金券", text(a.findViewById(R.id.ll_coupon), R.id.tv_coupon_content));
        assertEquals(3, lv.getCount());
        idle();
        // Child views exist only once the list has laid out, hence the idle() just before.
        assertEquals("悠然茶社", text(lv.getChildAt(2), R.id.tv_shop_name));
        a.findViewById(R.id.ll_coupon).performClick();
        Intent detail = nextStarted(a);
        assertEquals(CouponDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("1", detail.getStringExtra("cid"));
        // A null view is enough, since only the position is used to pick the shop; row 0 is the
        // nearest shop, id 6.
        lv.performItemClick(null, 0, 0);
        assertEquals("6", nextStarted(a).getStringExtra("shopid"));

        // a drag down on the list scrolled down scrolls it and starts no refresh
        JsonArray shops = row(backend.coupons, "cid", "1").getAsJsonArray("shops");
        // Eight more ids make 3 + 8 = 11 shops, more than the h900dp screen shows, so the list can
        // scroll.
        for (String id : "3,4,5,7,3,4,5,7".split(",")) shops.add(id);
        a = Robolectric.buildActivity(CooperateShopActivity.class, a.getIntent()).setup().get();
        ListView all = (ListView) a.findViewById(R.id.lv_shop);
        waitFor(() -> all.getCount() == 11);
        // Selecting the last row scrolls the list to its bottom, so the drag that follows happens
        // on a list that is not at its top.
        all.setSelection(10);
        idle();
        // The backend's name for shop 6 is changed before the pull, so a reload would show the new
        // name in row 0 and the assertion below would fail.
        row(backend.shops, "id", "6").addProperty("shopname", "洁衣坊新店");
        pull(a.findViewById(R.id.pull_to_refresh));
        settle(300);
        // The row is built from the adapter rather than read as a child, because row 0 is scrolled
        // out of view.
        assertEquals("洁衣坊", text(all.getAdapter().getView(0, null, all), R.id.tv_shop_name));

        // before the coupon has loaded, a tap opens its detail all the same
        backend.down = true;
        // The same intent is reused so the coupon id is unchanged while every request fails.
        a = Robolectric.buildActivity(CooperateShopActivity.class, a.getIntent()).setup().get();
        settle(300);
        a.findViewById(R.id.ll_coupon).performClick();
        // The id comes from the launch intent, not from loaded coupon data.
        assertEquals("1", nextStarted(a).getStringExtra("cid"));
    }

    @Test
    public void filtersTheShopsByScopeAndDistance() {
        CooperateShopActivity a = open("1");
        ListView lv = (ListView) a.findViewById(R.id.lv_shop);
        // shops 6 (0.14 km, 生活服务), 1 (0.55 km, 餐饮), 2 (1.03 km, 休闲)
        choose(a, R.id.ll_distance, R.id.rb_one);
        assertEquals(2, lv.getCount());
        choose(a, R.id.ll_scope, R.id.rb_restaurant);
        assertEquals(1, lv.getCount());
        assertEquals("津味小馆", text(lv.getChildAt(0), R.id.tv_shop_name));
        choose(a, R.id.ll_scope, R.id.rb_idle);
        assertEquals(0, lv.getCount());
        choose(a, R.id.ll_distance, R.id.rb_three);
        assertEquals(1, lv.getCount());
        lv.performItemClick(null, 0, 0);
        assertEquals("2", nextStarted(a).getStringExtra("shopid"));
        choose(a, R.id.ll_scope, R.id.rb_all);
        assertEquals(3, lv.getCount());
    }

    @Test
    public void couponDetailShowsTheCouponWithItsImages() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CouponDetailActivity.class).putExtra("cid", "1");
        CouponDetailActivity a = Robolectric.buildActivity(CouponDetailActivity.class, intent).setup().get();
        View root = a.getWindow().getDecorView();
        waitForText(root, R.id.tv_title, "津味小馆20元代金券");
        assertEquals("￥20", text(root, R.id.tv_price));
        assertEquals("满100元可用，每桌限用一张", text(root, R.id.tv_describe));
        assertEquals("津味小馆", text(root, R.id.tv_shop_name));
        assertEquals("南开区鞍山西道66号", text(root, R.id.tv_shop_address));
        ViewPager pager = (ViewPager) a.findViewById(R.id.vp_img_container);
        ViewGroup dots = (ViewGroup) a.findViewById(R.id.ll_dot_container);
        // Two pages and two dots show that the pager and the dot row are built from the same image
        // list.
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(2, dots.getChildCount());
        pager.setCurrentItem(1);
        // After moving to page 1, the two dots have swapped drawables: dot 0 shows icon_spot_o and
        // dot 1 shows icon_spot.
        assertEquals(R.mipmap.icon_spot_o, shadowOf(dots.getChildAt(0).getBackground()).getCreatedFromResId());
        assertEquals(R.mipmap.icon_spot, shadowOf(dots.getChildAt(1).getBackground()).getCreatedFromResId());
    }
}
