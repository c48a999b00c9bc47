/*
 * Pays for coupons by WeChat and Alipay on the two payment screens and checks the orders the fake
 * backend records. One screen buys coupons of a single offer; the other pays a bill with a shop's
 * activity coupons. The amount entered limits how many coupons can be selected, and so does each
 * coupon's stock. Each payment creates a backend order, and the test compares its ordersn with the
 * HttpHelper.ordersn the app decrypted. The WeChat result screen is then opened with error codes
 * and order states to check which views it shows.
 */
package com.altevan.consumer.home;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;

import com.altevan.consumer.AppTest;
import com.altevan.consumer.R;
import com.altevan.consumer.login.LoginActivity;
import com.altevan.consumer.login.MainActivity;
import com.altevan.consumer.net.HttpHelper;
import com.altevan.consumer.wxapi.WXPayEntryActivity;
import com.google.gson.JsonObject;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@Config(qualifiers = "h900dp")
public class PayTest extends AppTest {

    @Before
    public void forgetOrder() {
        // ordersn is static and outlives a test, so it is cleared to keep a previous test's order
        // from matching lastOrder().
        HttpHelper.ordersn = null;
        login("1");
    }

    private static void click(View root, int id) {
        // Clearing toasts first means a later waitForToast can only succeed on a toast raised by
        // this click.
        ShadowToast.reset();
        root.findViewById(id).performClick();
        idle();
    }

    private static Intent waitStarted(final Activity a, Class<?> screen) {
        final Intent[] i = new Intent[1];
        // The one-slot array lets the lambda keep the intent it polled, since a lambda can only
        // capture effectively final locals.
        waitFor(() -> (i[0] = nextStarted(a)) != null);
        assertEquals(screen.getName(), i[0].getComponent().getClassName());
        return i[0];
    }

    /** The order the backend kept last, checked against the ordersn that the app decrypted. */
    private static JsonObject lastOrder(int count) {
        // The count is the backend's total, so the first payment in a test is checked as 2.
        assertEquals(count, backend.orders.size());
        JsonObject o = backend.orders.get(count - 1).getAsJsonObject();
        assertEquals(o.get("ordersn").getAsString(), HttpHelper.ordersn);
        assertEquals("1", o.get("uid").getAsString());
        return o;
    }

    private static WXPayEntryActivity payResult(Intent intent) {
        return Robolectric.buildActivity(WXPayEntryActivity.class, intent).setup().get();
    }

    @Test
    public void buysCouponsOfOneOfferByWeChat() {
        ShopDetailActivity shop = ShopDetailTest.open("1");
        final ListView list = (ListView) shop.findViewById(R.id.lv_coupon);
        waitFor(() -> list.getCount() == 4);
        list.getChildAt(1).findViewById(R.id.tv_coupon_order).performClick();
        Intent intent = ShopDetailTest.started(shop, PayBillCouponActivity.class);
        assertEquals("2", intent.getStringExtra("cid"));
        assertEquals("0", intent.getStringExtra("waiterid"));
        PayBillCouponActivity a = Robolectric.buildActivity(PayBillCouponActivity.class, intent).setup().get();
        View root = a.getWindow().getDecorView();
        waitForText(root, R.id.tv_number, "剩余30张券");
        assertEquals("津味小馆", text(root, R.id.tv_shop_title));
        assertEquals("悠然茶社", text(root, R.id.tv_shop_name));
        // the offer gives one coupon per 50
        ((EditText) a.findViewById(R.id.et_pay_cash)).setText("120");
        assertEquals("可选2张", text(root, R.id.tv_enable_num));
        click(root, R.id.tv_add);
        click(root, R.id.tv_add);
        click(root, R.id.tv_add);
        // The third add goes past the two the amount allows.
        waitForToast("不能再加了");
        assertEquals("2", text(root, R.id.tv_select_num));
        assertEquals("可选0张", text(root, R.id.tv_enable_num));

        click(root, R.id.btn_pay);
        Intent wx = waitStarted(a, WXPayEntryActivity.class);
        JsonObject o = lastOrder(2);
        assertEquals("120", o.get("ordertotal").getAsString());
        assertEquals("1", o.get("aid").getAsString());
        assertEquals("2", o.get("paytype").getAsString());
        // The order detail row is compared as the exact JSON string the backend received.
        assertEquals("[\"2,2,2,30,1,25\"]", o.get("orderdetailarr").toString());

        // the WeChat stand-in answers -2: cancelled
        assertEquals(-2, wx.getIntExtra(WXAPIFactory.EXTRA_ERR_CODE, 0));
        // A cancelled payment shows the failure image and the call button, and hides the coupon
        // button.
        View fail = payResult(wx).getWindow().getDecorView();
        assertEquals(View.VISIBLE, fail.findViewById(R.id.img_trade_no).getVisibility());
        assertEquals(View.VISIBLE, fail.findViewById(R.id.btn_tel).getVisibility());
        assertEquals(View.GONE, fail.findViewById(R.id.btn_coupon).getVisibility());

        Intent ok = new Intent(RuntimeEnvironment.getApplication(), WXPayEntryActivity.class).putExtra(WXAPIFactory.EXTRA_ERR_CODE, 0);
        final View unpaid = payResult(ok).getWindow().getDecorView();
        // With code 0 the screen asks the backend for the order's status; the order is still
        // unpaid here, so the failure image appears after the answer.
        waitFor(() -> unpaid.findViewById(R.id.img_trade_no).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, unpaid.findViewById(R.id.btn_coupon).getVisibility());
        // the status request fails: the screen still shows the failure and the call button
        backend.down = true;
        final View unknown = payResult(ok).getWindow().getDecorView();
        waitFor(() -> unknown.findViewById(R.id.btn_tel).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, unknown.findViewById(R.id.img_trade_no).getVisibility());
        backend.down = false;
        // Status "2" is the value on which the screen shows success, the coupon button and the
        // success image.
        o.addProperty("status", "2");
        WXPayEntryActivity paid = payResult(ok);
        final View done = paid.getWindow().getDecorView();
        waitFor(() -> done.findViewById(R.id.btn_coupon).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, done.findViewById(R.id.img_trade_ok).getVisibility());
        assertEquals(View.INVISIBLE, done.findViewById(R.id.img_trade_no).getVisibility());
        click(done, R.id.btn_coupon);
        Intent main = waitStarted(paid, MainActivity.class);
        assertEquals("coupon", main.getStringExtra("show"));
        // The coupon tab is opened on the main screen, and a preference flag is set for it.
        assertEquals("1", pref("coupon_change"));
    }

    private static void add(ListView lv, int row) {
        ShadowToast.reset();
        lv.getChildAt(row).findViewById(R.id.tv_add).performClick();
        idle();
    }

    private static String selected(ListView lv, int row) {
        return text(lv.getChildAt(row), R.id.tv_select_num);
    }

    @Test
    public void paysABillWithTheShopsActivityCoupons() {
        ShopDetailActivity shop = ShopDetailTest.open("6");
        waitForText(shop.getWindow().getDecorView(), R.id.tv_shop_name, "洁衣坊");
        shop.findViewById(R.id.ll_pay).performClick();
        PayBillOrderActivity a = Robolectric.buildActivity(PayBillOrderActivity.class, ShopDetailTest.started(shop, PayBillOrderActivity.class)).setup().get();
        View root = a.getWindow().getDecorView();
        final ListView lv = (ListView) a.findViewById(R.id.lv_coupon);
        waitFor(() -> lv.getCount() == 2);
        idle();
        assertEquals("洁衣坊", text(root, R.id.tv_shop_name));
        assertEquals("剩余2张券", text(lv.getChildAt(1), R.id.tv_number));
        // activity 3: one coupon per 30; row 0 coupon 1 (50 left), row 1 coupon 8 (2 left)
        ((EditText) a.findViewById(R.id.et_pay_cash)).setText("90");
        assertEquals("可选3张", text(root, R.id.tv_enable_num));
        add(lv, 1);
        add(lv, 1);
        add(lv, 1);
        waitForToast("不能加了");
        assertEquals("2", selected(lv, 1));
        assertEquals("可选1张", text(root, R.id.tv_enable_num));
        add(lv, 0);
        add(lv, 0);
        waitForToast("不能加了");
        assertEquals("1", selected(lv, 0));
        assertEquals("可选0张", text(root, R.id.tv_enable_num));

        click(root, R.id.btn_pay);
        waitStarted(a, WXPayEntryActivity.class);
        JsonObject o = lastOrder(2);
        assertEquals("90", o.get("ordertotal").getAsString());
        assertEquals("3", o.get("aid").getAsString());
        // One detail string per selected row, in list order.
        assertEquals("[\"1,1,1,50,6,20\",\"8,1,2,2,6,12\"]", o.get("orderdetailarr").toString());

        click(root, R.id.ll_more);
        ((RadioButton) a.findViewById(R.id.rb_ali_pay)).setChecked(true);
        click(root, R.id.btn_pay);
        // The Alipay attempt still records a third order, with paytype 1, but it shows a failure
        // toast and starts no screen.
        waitForToast("支付失败");
        assertEquals("1", lastOrder(3).get("paytype").getAsString());
        assertNull(nextStarted(a));
    }

    @Test
    public void checksTheAmountTheStockAndTheAnswers() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PayBillCouponActivity.class)
                .putExtra("shopid", "1").putExtra("cid", "8").putExtra("waiterid", "0");
        PayBillCouponActivity a = Robolectric.buildActivity(PayBillCouponActivity.class, intent).setup().get();
        View root = a.getWindow().getDecorView();
        EditText cash = (EditText) a.findViewById(R.id.et_pay_cash);
        waitForText(root, R.id.tv_number, "剩余2张券");
        click(root, R.id.btn_pay);
        // Paying with an empty amount, subtracting at zero and paying 0 each raise their own
        // toast.
        waitForToast("请输入金额");
        click(root, R.id.tv_sub);
        waitForToast("不能再减了");
        cash.setText("0");
        click(root, R.id.btn_pay);
        waitForToast("请输入正确的金额");

        // one coupon per 20, but only 2 left
        cash.setText("100");
        // 100 / 20 gives 5 by amount, but the stock of 2 stops the third add.
        assertEquals("可选5张", text(root, R.id.tv_enable_num));
        click(root, R.id.tv_add);
        click(root, R.id.tv_add);
        click(root, R.id.tv_add);
        waitForToast("不能再加了");
        assertEquals("2", text(root, R.id.tv_select_num));

        ((RadioButton) a.findViewById(R.id.rb_ali_pay)).setChecked(true);
        click(root, R.id.btn_pay);
        waitForToast("支付失败");
        JsonObject o = lastOrder(2);
        assertEquals("1", o.get("paytype").getAsString());
        assertEquals("[\"8,1,2,2,1,12\"]", o.get("orderdetailarr").toString());

        // With no valid tokens, the next pay request sends the user to the login screen.
        backend.tokens.clear();
        click(root, R.id.btn_pay);
        waitStarted(a, LoginActivity.class);
    }
}
