/*
 * Exercises the app's coupon screens, the coupon tab of MainActivity and HistoryCouponActivity,
 * against the backend started by AppTest. Each test checks both what the screens show and what the
 * backend's usercoupons table holds afterwards. Each test logs in user 1, opens the screen, waits
 * for list rows and acts through clicks and dialogs. It then asserts on rows, toasts, dialogs,
 * started intents, preferences and backend status.
 */
package com.altevan.consumer.coupon;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.altevan.consumer.AppTest;
import com.altevan.consumer.R;
import com.altevan.consumer.dialog.CouponHintDialog;
import com.altevan.consumer.dialog.ShareHintDialog;
import com.altevan.consumer.dialog.UsedDialog;
import com.altevan.consumer.home.ShopDetailActivity;
import com.altevan.consumer.login.LoginActivity;
import com.altevan.consumer.login.MainActivity;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CouponTest extends AppTest {

    private MainActivity main;

    /**
     * Clicks the radio button at that index and lets the looper run. It then returns the view of
     * the CouponFragment now in the fragment manager; index 1 is the coupon tab.
     */
    private View showTab(int index) {
        ((RadioButton) ((RadioGroup) main.findViewById(R.id.rg_rb_group)).getChildAt(index)).performClick();
        idle();
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof CouponFragment) return f.getView();
        }
        throw new AssertionError("no CouponFragment");
    }

    private ListView openCoupons() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return (ListView) showTab(1).findViewById(R.id.lv_coupon);
    }

    /**
     * Opens the code dialog from the row's use button, types the code and confirms; the dialog is
     * returned while the answer is still on its way.
     */
    private static Dialog enterCode(View row, String code) {
        row.findViewById(R.id.btn_use).performClick();
        Dialog command = ShadowDialog.getLatestDialog();
        ((EditText) command.findViewById(R.id.et_command)).setText(code);
        command.findViewById(R.id.btn_confirm).performClick();
        return command;
    }

    /**
     * Status of the backend record whose mid matches.
     */
    private static String status(String mid) {
        return row(backend.usercoupons, "mid", mid).get("status").getAsString();
    }

    @Test
    public void listsUsesSharesAndOpensMyCoupons() {
        login("1");
        ListView list = openCoupons();
        waitForRows(list, 3);
        assertEquals("0", pref("coupon_change"));

        // Code 860001 is accepted for the first row. The row leaves the list, the used dialog
        // shows, coupon_change turns to 1 and the backend record becomes used.
        enterCode(list.getChildAt(0), "860001");
        waitForRows(list, 2);
        assertTrue(ShadowDialog.getLatestDialog() instanceof UsedDialog);
        assertEquals("1", pref("coupon_change"));
        assertEquals("used", status("1"));

        // After the removal the list holds two rows. Sharing row 1 goes through the hint dialog
        // and the popup's copy entry, which puts a link with id, uid and a numeric time on the
        // clipboard.
        list.getChildAt(1).findViewById(R.id.img_share).performClick();
        Dialog hint = ShadowDialog.getLatestDialog();
        assertTrue(hint instanceof ShareHintDialog);
        hint.findViewById(R.id.btn_confirm).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.ll_copy).performClick();
        ClipboardManager clip = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        assertTrue(clip.getText().toString().matches(
                "https://app\\.coupon-app\\.example/\\?m=Index&c=Index&a=index&id=3&uid=1&t=\\d+"));

        // The same row opens coupon details with cid 2 and, through its shop name, the shop with
        // shopid 2.
        list.performItemClick(list.getChildAt(1), 1, 1);
        Intent detail = nextStarted(main);
        assertEquals(CouponDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("2", detail.getStringExtra("cid"));
        list.getChildAt(1).findViewById(R.id.ll_shop_name).performClick();
        Intent shop = nextStarted(main);
        assertEquals(ShopDetailActivity.class.getName(), shop.getComponent().getClassName());
        assertEquals("2", shop.getStringExtra("shopid"));
    }

    @Test
    public void wrongCodeToastsAndKeepsTheCoupon() {
        login("1");
        ListView list = openCoupons();
        waitForRows(list, 3);
        // A rejected code only toasts: three rows stay and the backend record stays usable.
        enterCode(list.getChildAt(0), "860002");
        waitForToast("使用码错误");
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("usable", status("1"));
    }

    @Test
    public void firstLoginHintShowsOnce() {
        login("1");
        // With first_login at 1, the coupon tab shows the hint and sets the preference to 0, so
        // leaving the tab and coming back shows no second dialog.
        RuntimeEnvironment.getApplication().getSharedPreferences("consumer", 0).edit().putString("first_login", "1").commit();
        openCoupons();
        Dialog hint = ShadowDialog.getLatestDialog();
        assertTrue(hint instanceof CouponHintDialog);
        assertTrue(hint.isShowing());
        assertEquals("0", pref("first_login"));
        hint.findViewById(R.id.btn_confirm).performClick();
        showTab(0);
        showTab(1);
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void unknownTokenOpensLogin() {
        login("1");
        // With its token gone the backend no longer knows the user, and the screen starts
        // LoginActivity.
        backend.tokens.clear();
        openCoupons();
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals(LoginActivity.class.getName(), nextStarted(main).getComponent().getClassName());
    }

    @Test
    public void historyListsAndDeletesRecords() {
        login("1");
        // A copy of record 4 under mid 7 gives the history three rows.
        JsonObject third = row(backend.usercoupons, "mid", "4").deepCopy();
        third.addProperty("mid", "7");
        backend.usercoupons.add(third);
        openCoupons();
        main.findViewById(R.id.tv_history_coupon).performClick();
        HistoryCouponActivity history = Robolectric.buildActivity(HistoryCouponActivity.class, nextStarted(main)).setup().get();
        ListView list = (ListView) history.findViewById(R.id.lv_coupon);
        waitForRows(list, 3);
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.cb_select).getVisibility());

        // The delete toggle shows each row's checkbox; deleting with none ticked only toasts.
        history.findViewById(R.id.t_btn_delete).performClick();
        idle();
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.cb_select).getVisibility());
        history.findViewById(R.id.btn_delete).performClick();
        assertEquals("请选择要删除优惠券", ShadowToast.getTextOfLatestToast());

        list.getChildAt(0).findViewById(R.id.cb_select).performClick();
        // the ticked row scrolls away and its view shows the third record
        list.scrollListBy(list.getChildAt(0).getHeight() + 1);
        history.findViewById(R.id.btn_delete).performClick();
        // The ticked record 4 is deleted while 5 and 7 stay. Record 7 keeps the status copied from
        // 4, even though its row now reuses the ticked view.
        waitForRows(list, 2);
        assertNull(row(backend.usercoupons, "mid", "4"));
        assertEquals("expired", status("5"));
        assertEquals("used", status("7"));
    }
}
