/*
 * Exercises ShopDetailActivity against the test backend from AppTest: its shop header and coupon
 * lists, the buttons that start other screens, collecting the shop, using and sharing the user's
 * own coupons from a popup, and the toasts and login prompts for a logged-out user or a shop
 * without data. Most tests log in as user "1" before open builds the screen; the last one does
 * not, so actions needing a user start LoginActivity. open and started are static and
 * package-visible, and started turns each expected screen change into one assertion on the next
 * started intent.
 */
package com.altevan.consumer.home;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.altevan.consumer.AppTest;
import com.altevan.consumer.R;
import com.altevan.consumer.coupon.CouponDetailActivity;
import com.altevan.consumer.dialog.UsedDialog;
import com.altevan.consumer.login.LoginActivity;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// a screen tall enough to show the list's header and its first rows
@Config(qualifiers = "h900dp")
public class ShopDetailTest extends AppTest {

    /**
     * Builds the screen for the shop and idles so work queued during startup runs before the
     * caller looks at it.
     */
    static ShopDetailActivity open(String shopid) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShopDetailActivity.class).putExtra("shopid", shopid);
        ShopDetailActivity a = Robolectric.buildActivity(ShopDetailActivity.class, intent).setup().get();
        idle();
        return a;
    }

    /**
     * Fails unless the next started intent targets screen; when nothing was started, the null
     * intent fails with NullPointerException rather than an assertion message.
     */
    static Intent started(ShopDetailActivity a, Class<?> screen) {
        Intent i = nextStarted(a);
        assertEquals(screen.getName(), i.getComponent().getClassName());
        return i;
    }

    /**
     * Logged in as user "1", shop "1" shows its name, address, images and the activity's coupons,
     * and each control starts its own screen with the ids it needs.
     */
    @Test
    public void showsShopAndCouponListsAndOpensItsScreens() {
        login("1");
        ShopDetailActivity a = open("1");
        ListView lv = (ListView) a.findViewById(R.id.lv_coupon);
        waitForText(lv, R.id.tv_shop_name, "津味小馆");
        assertEquals("南开区鞍山西道66号", text(lv, R.id.tv_shop_address));
        // Two shop images give two pager pages and two dots.
        assertEquals(2, ((ViewPager) lv.findViewById(R.id.vp_img_container)).getAdapter().getCount());
        assertEquals(2, ((ViewGroup) lv.findViewById(R.id.ll_dot_container)).getChildCount());
        // The count of the user's coupons for this shop; using one drops it to 1 in the coupon
        // test below.
        waitForText(a.getWindow().getDecorView(), R.id.tv_show_number, "2");
        // header + the activity's coupons 2, 4, 6
        assertEquals(4, lv.getCount());
        // Position 1 is the first coupon after the header; a null view is enough for
        // performItemClick.
        lv.performItemClick(null, 1, 1);
        assertEquals("2", started(a, CouponDetailActivity.class).getStringExtra("cid"));

        // The own-shop tab lists 2 coupons, count 3 with the header, whose rows start nothing when
        // tapped; their more-shops link opens the cooperating shops for cid "1", and the other tab
        // brings the 3 coupons back.
        lv.findViewById(R.id.btn_own_shop).performClick();
        idle();
        assertEquals(3, lv.getCount());
        lv.performItemClick(null, 1, 1);
        assertNull(nextStarted(a));
        lv.getChildAt(1).findViewById(R.id.tv_more_shop).performClick();
        assertEquals("1", started(a, CooperateShopActivity.class).getStringExtra("cid"));
        lv.findViewById(R.id.btn_other_shop).performClick();
        assertEquals(4, lv.getCount());

        // Paying starts the bill screen for shop "1" with waiter "0".
        a.findViewById(R.id.ll_pay).performClick();
        Intent pay = started(a, PayBillOrderActivity.class);
        assertEquals("1", pay.getStringExtra("shopid"));
        assertEquals("0", pay.getStringExtra("waiterid"));
        a.findViewById(R.id.ll_scan).performClick();
        started(a, QRCodeScanActivity.class);

        // The call is placed only after the dialog's confirm, with the shop's number as a tel:
        // URI.
        lv.findViewById(R.id.tv_shop_call).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
        Intent call = nextStarted(a);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:022-27350001", call.getDataString());

        // The address opens the map app by its package, with the address Uri-encoded as the
        // keyword.
        lv.findViewById(R.id.tv_shop_address).performClick();
        Intent map = nextStarted(a);
        assertEquals("com.autonavi.minimap", map.getPackage());
        assertEquals("androidamap://poi?sourceApplication=softname&keywords=" + Uri.encode("南开区鞍山西道66号") + "&dev=0", map.getDataString());
        // From here the shadow only starts activities that resolve, and none is registered for the
        // map app, so the second tap fails to start and the screen answers with a toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        lv.findViewById(R.id.tv_shop_address).performClick();
        waitForToast("请先安装高德地图");

        // a pull shows the shop again as the backend now has it
        JsonObject shop = row(backend.shops, "id", "1");
        shop.addProperty("shopname", "津味小馆新店");
        // Renames the shop and replaces its second image in the backend's row before the pull.
        shop.getAsJsonArray("imgs").set(1, new JsonPrimitive("shop/1c.jpg"));
        pull(a.findViewById(R.id.pull_to_refresh));
        waitForText(lv, R.id.tv_shop_name, "津味小馆新店");
        ViewPager vp = (ViewPager) lv.findViewById(R.id.vp_img_container);
        // Idle so the pager builds its pages; each page's tag holds its image path.
        idle();
        assertEquals(2, vp.getAdapter().getCount());
        // The second page shows the new path and the dot count stays 2, so the refreshed header
        // replaces the old pages and dots rather than adding to them.
        assertEquals("shop/1.jpg", vp.getChildAt(0).getTag());
        assertEquals("shop/1c.jpg", vp.getChildAt(1).getTag());
        assertEquals(2, ((ViewGroup) lv.findViewById(R.id.ll_dot_container)).getChildCount());
    }

    /**
     * True when backend.collects holds a row for user "1" and the given shop id.
     */
    private static boolean collected(String sid) {
        for (JsonElement e : backend.collects) {
            JsonObject c = e.getAsJsonObject();
            if (c.get("uid").getAsString().equals("1") && c.get("sid").getAsString().equals(sid)) return true;
        }
        return false;
    }

    /**
     * User 1 starts with shop 1 collected, so the box is checked once the screen has asked; each
     * tap on ll_collection toggles it through the backend.
     */
    @Test
    public void collectsAndUncollects() {
        login("1");
        ShopDetailActivity a = open("1");
        View ll = a.findViewById(R.id.ll_collection);
        final CheckBox box = (CheckBox) ((ViewGroup) ll).getChildAt(0);
        waitFor(box::isChecked);
        // a failed request keeps the collection and hides the spinner
        backend.down = true;
        ll.performClick();
        // settle gives the failing request time to finish before the spinner and box are checked.
        settle(300);
        assertEquals(View.GONE, a.findViewById(R.id.pb_loading).getVisibility());
        assertTrue(box.isChecked());
        backend.down = false;
        ll.performClick();
        waitForToast("已取消");
        assertFalse(box.isChecked());
        assertFalse(collected("1"));
        ll.performClick();
        waitForToast("已收藏");
        assertTrue(box.isChecked());
        assertTrue(collected("1"));
        // the new collection's coid is the one taken off
        ll.performClick();
        waitFor(() -> !box.isChecked());
        assertFalse(collected("1"));
    }

    /**
     * The status of the backend's user-coupon row with this mid, such as "usable" or "used".
     */
    private static String status(String mid) {
        return row(backend.usercoupons, "mid", mid).get("status").getAsString();
    }

    /**
     * Uses the first row of the popup list: taps its use button, types code into the dialog and
     * confirms.
     */
    private static void use(ListView lv, String code) {
        lv.getChildAt(0).findViewById(R.id.btn_use).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.et_command)).setText(code);
        d.findViewById(R.id.btn_confirm).performClick();
    }

    /**
     * Taps the first row's share icon, confirms the dialog and returns the popup that follows, the
     * share menu.
     */
    private static PopupWindow share(ListView lv) {
        lv.getChildAt(0).findViewById(R.id.img_share).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
        idle();
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /**
     * The coupon popup lists the user's 2 coupons. A wrong code leaves both listed and coupon "1"
     * usable; the right one marks it used, drops the row, sets coupon_change to "1", lowers the
     * count shown to 1 and shows a UsedDialog.
     */
    @Test
    public void usesAndSharesMyCouponsForTheShop() {
        login("1");
        ShopDetailActivity a = open("1");
        View decor = a.getWindow().getDecorView();
        waitForText(decor, R.id.tv_show_number, "2");
        a.findViewById(R.id.ll_coupon_package).performClick();
        idle();
        PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(pop.isShowing());
        final ListView lv = (ListView) pop.getContentView().findViewById(R.id.lv_coupon_package);
        assertEquals(2, lv.getCount());

        use(lv, "860002");
        waitForToast("使用码错误");
        assertEquals(2, lv.getCount());
        assertEquals("usable", status("1"));
        use(lv, "860001");
        waitFor(() -> lv.getCount() == 1);
        assertEquals("used", status("1"));
        assertEquals("1", pref("coupon_change"));
        assertEquals("1", text(decor, R.id.tv_show_number));
        assertTrue(ShadowDialog.getLatestDialog() instanceof UsedDialog);

        // The wx entry closes the menu and starts nothing here; the copy entry puts a share link
        // on the clipboard carrying coupon id 2, user 1 and a numeric t.
        idle();
        PopupWindow menu = share(lv);
        menu.getContentView().findViewById(R.id.ll_wx).performClick();
        assertFalse(menu.isShowing());
        assertNull(nextStarted(a));
        share(lv).getContentView().findViewById(R.id.ll_copy).performClick();
        ClipboardManager cm = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        assertTrue(cm.getText().toString().matches("https://app\\.coupon-share\\.example/\\?m=Index&c=Index&a=index&id=2&uid=1&t=\\d+"));
    }

    /**
     * Logged out, on shop "6", which has no phone: the call toasts, the coupon package asks for
     * login with a toast, while pay, collection and a coupon's order link each start
     * LoginActivity.
     */
    @Test
    public void asksForLoginAndToastsWhatTheShopLacks() {
        ShopDetailActivity a = open("6");
        ListView lv = (ListView) a.findViewById(R.id.lv_coupon);
        waitForText(lv, R.id.tv_shop_name, "洁衣坊");
        lv.findViewById(R.id.tv_shop_call).performClick();
        waitForToast("店家太懒，没留下电话");
        a.findViewById(R.id.ll_coupon_package).performClick();
        waitForToast("请先登录");
        a.findViewById(R.id.ll_pay).performClick();
        started(a, LoginActivity.class);
        a.findViewById(R.id.ll_collection).performClick();
        started(a, LoginActivity.class);
        // Idle so the coupon rows are laid out before the first one is read.
        idle();
        lv.getChildAt(1).findViewById(R.id.tv_coupon_order).performClick();
        started(a, LoginActivity.class);
    }
}
