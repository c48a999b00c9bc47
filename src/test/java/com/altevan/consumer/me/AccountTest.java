/*
 * Tests the password-change screen and the collection list reached from the Me tab, against the
 * local backend whose tables and flags the tests read and change through backend. The password
 * tests fill ModifyLoginPwdActivity through change() and check the result twice: on the device
 * (toast text and the is_set preference) and on the server, by calling pwdLogin with the old and
 * new passwords. The collection test switches backend.down on around a load and a delete, to check
 * that failed requests leave the list as it was. It then deletes a ticked row after scrolling it
 * out of view.
 */
package com.altevan.consumer.me;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.altevan.consumer.AppTest;
import com.altevan.consumer.R;
import com.altevan.consumer.dialog.DeleteCouponDialog;
import com.altevan.consumer.home.ShopDetailActivity;
import com.altevan.consumer.login.LoginActivity;
import com.altevan.consumer.net.HttpHelper;
import com.google.gson.JsonObject;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AccountTest extends AppTest {

    /**
     * Sets all three fields before the click, because the click runs the screen's checks at once;
     * callers read the toast afterwards.
     */
    private static void change(ModifyLoginPwdActivity screen, String old, String pwd, String again) {
        ((EditText) screen.findViewById(R.id.et_old_pwd)).setText(old);
        ((EditText) screen.findViewById(R.id.et_pwd)).setText(pwd);
        ((EditText) screen.findViewById(R.id.et_pwd_two)).setText(again);
        screen.findViewById(R.id.btn_ok).performClick();
    }

    /**
     * Calls the login API directly and blocks for its first answer, then returns only the "code"
     * field of the JSON reply: "0" when the backend accepts the password and "1" when it rejects
     * it.
     */
    private static String pwdLoginCode(String password) throws Exception {
        String answer = HttpHelper.getInstance().service.pwdLogin("zhangsan", password, "3").toBlocking().first();
        return new JSONObject(answer).getString("code");
    }

    /**
     * Logs in first, because MeTest shows the Me tab's entries open LoginActivity while nobody is
     * logged in.
     */
    private ModifyLoginPwdActivity openModifyPwd() {
        login("1");
        return Robolectric.buildActivity(ModifyLoginPwdActivity.class, fromMeTab(R.id.tv_modify_pwd)).setup().get();
    }

    @Test
    public void changesTheLoginPassword() throws Exception {
        change(openModifyPwd(), "123456", "abc789", "abc789");
        waitForToast("密码修改成功");
        // is_set becomes "1" only after the server confirms the change, so this shows the screen
        // stored the server's result.
        assertEquals("1", pref("is_set"));
        // Both results are checked on the server: the new password now logs in with code "0", and
        // the old one is refused with "1".
        assertEquals("0", pwdLoginCode("abc789"));
        assertEquals("1", pwdLoginCode("123456"));
        // The access log holds each request's method and full URI with its query, so the new
        // password must have gone in a POST body and never in a URL.
        for (String request : backend.accessLog) {
            assertFalse(request, request.contains("abc789"));
        }
    }

    @Test
    public void passwordChecksAndWrongOldPassword() throws Exception {
        ModifyLoginPwdActivity screen = openModifyPwd();
        // This toast and the next are read without waiting, which shows the empty-field and
        // mismatch checks run in the app before any request is sent.
        change(screen, "", "abc789", "abc789");
        assertEquals("旧密码不能为空", ShadowToast.getTextOfLatestToast());
        change(screen, "123456", "abc789", "abc780");
        assertEquals("密码不一致，请重新输入", ShadowToast.getTextOfLatestToast());
        // A wrong old password passes the local checks, so the server's answer is what the toast
        // shows; then is_set stays unset and the original password still logs in.
        change(screen, "000000", "abc789", "abc789");
        waitForToast("旧密码错误");
        assertNull(pref("is_set"));
        assertEquals("0", pwdLoginCode("123456"));
    }

    @Test
    public void listsOpensAndDeletesCollection() {
        login("1");
        // With down set, every request answers 500; the only check is that the loading spinner is
        // hidden after the failure.
        backend.down = true;
        MyCollectionActivity offline = Robolectric.buildActivity(MyCollectionActivity.class, fromMeTab(R.id.tv_collection)).setup().get();
        waitFor(() -> offline.findViewById(R.id.pb_loading).getVisibility() == View.GONE);
        backend.down = false;
        // Copies collect 2 as coid 3 for shop 5, so the same user has three collects and a third
        // row exists to fill the ticked row's view after the scroll below.
        JsonObject third = row(backend.collects, "coid", "2").deepCopy();
        third.addProperty("coid", "3");
        third.addProperty("sid", "5");
        backend.collects.add(third);
        MyCollectionActivity screen = Robolectric.buildActivity(MyCollectionActivity.class, fromMeTab(R.id.tv_collection)).setup().get();
        ListView list = (ListView) screen.findViewById(R.id.lv_Collection);
        waitForRows(list, 3);
        // The shopid extra comes from the clicked row, so the first row must open shop "1".
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent shop = nextStarted(screen);
        assertEquals(ShopDetailActivity.class.getName(), shop.getComponent().getClassName());
        assertEquals("1", shop.getStringExtra("shopid"));

        screen.findViewById(R.id.tb_delete).performClick();
        idle();
        // Pressing delete with nothing ticked gives a toast and opens no dialog.
        screen.findViewById(R.id.btn_delete).performClick();
        assertEquals("请选择要删除优惠券", ShadowToast.getTextOfLatestToast());
        list.getChildAt(0).findViewById(R.id.cb_select).performClick();
        // A delete that fails on the server must keep all three rows after the spinner goes.
        backend.down = true;
        screen.findViewById(R.id.btn_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
        idle();
        waitFor(() -> screen.findViewById(R.id.pb_loading).getVisibility() == View.GONE);
        assertEquals(3, list.getAdapter().getCount());
        backend.down = false;
        // the ticked row scrolls away and its view shows the third entry
        list.scrollListBy(list.getChildAt(0).getHeight() + 1);
        // After the scroll, the visible first view now shows another entry, so only coid 1 must be
        // deleted; this proves the tick belongs to the entry and not to the reused view.
        screen.findViewById(R.id.btn_delete).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(confirm instanceof DeleteCouponDialog);
        confirm.findViewById(R.id.btn_confirm).performClick();
        waitForRows(list, 2);
        // The toast repeats the server's cancel message, and the backend checks show that only
        // coid 1 was removed.
        assertEquals("已取消收藏", ShadowToast.getTextOfLatestToast());
        assertNull(row(backend.collects, "coid", "1"));
        assertNotNull(row(backend.collects, "coid", "2"));
        assertNotNull(row(backend.collects, "coid", "3"));
    }

    @Test
    public void unknownTokenOpensLogin() {
        login("1");
        // Clearing the tokens makes the server answer 403 to the collection request, so the screen
        // must open LoginActivity; the start happens after the async answer, hence the wait.
        backend.tokens.clear();
        MyCollectionActivity screen = Robolectric.buildActivity(MyCollectionActivity.class, fromMeTab(R.id.tv_collection)).setup().get();
        waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        assertEquals(LoginActivity.class.getName(), nextStarted(screen).getComponent().getClassName());
    }
}
