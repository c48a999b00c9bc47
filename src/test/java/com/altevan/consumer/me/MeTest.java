/*
 * Drives MainActivity's bottom tabs and checks the Me and Order fragments. showTab clicks a tab
 * button and finds the shown fragment's view, and clickAndNext reads the intent started from it.
 * The Me test checks every entry first while logged out and then after login. The order tests
 * check a loaded row and a stale token.
 */
package com.altevan.consumer.me;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.altevan.consumer.AppTest;
import com.altevan.consumer.R;
import com.altevan.consumer.login.LoginActivity;
import com.altevan.consumer.login.MainActivity;
import com.altevan.consumer.order.OrderFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;

public class MeTest extends AppTest {

    private MainActivity main;

    /**
     * Finds the first fragment of the given type in the support fragment manager and returns its
     * view; it fails with AssertionError when the tab did not add one. idle() runs first, so the
     * fragment transaction has finished before the search.
     */
    private View showTab(int index, Class<?> type) {
        RadioGroup tabs = (RadioGroup) main.findViewById(R.id.rg_rb_group);
        ((RadioButton) tabs.getChildAt(index)).performClick();
        idle();
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return f.getView();
        }
        throw new AssertionError("no " + type);
    }

    /**
     * Fragments start activities through their host, so the started intent is read from main.
     */
    private Intent clickAndNext(View me, int id) {
        me.findViewById(id).performClick();
        return nextStarted(main);
    }

    @Test
    public void meTabShowsUserAndOpensEntries() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View me = showTab(2, MeFragment.class);
        assertEquals("登录", text(me, R.id.tv_username));
        // While logged out, each of these five entries must lead to LoginActivity and not to its
        // own screen.
        for (int id : new int[]{R.id.tv_username, R.id.tv_shop_msg, R.id.tv_coupon_msg, R.id.tv_collection, R.id.tv_modify_pwd}) {
            assertEquals(LoginActivity.class.getName(), clickAndNext(me, id).getComponent().getClassName());
        }

        login("1");
        // commit() writes at once, so the name is stored before the tab is shown again.
        RuntimeEnvironment.getApplication().getSharedPreferences("consumer", 0).edit().putString("username", "zhangsan").commit();
        // Switching away and back makes MeFragment read the login state again; the same me view is
        // then checked, so the test relies on the fragment keeping its view across tab switches.
        showTab(0, MeFragment.class);
        showTab(2, MeFragment.class);
        assertEquals("zhangsan", text(me, R.id.tv_username));
        Intent shop = clickAndNext(me, R.id.tv_shop_msg);
        assertEquals(MessageListActivity.class.getName(), shop.getComponent().getClassName());
        // Both message entries open MessageListActivity; only the type extra, "1" for shop and "2"
        // for coupon, tells them apart.
        assertEquals("1", shop.getStringExtra("type"));
        assertEquals("2", clickAndNext(me, R.id.tv_coupon_msg).getStringExtra("type"));
        assertEquals(MyCollectionActivity.class.getName(), clickAndNext(me, R.id.tv_collection).getComponent().getClassName());
        assertEquals(ModifyLoginPwdActivity.class.getName(), clickAndNext(me, R.id.tv_modify_pwd).getComponent().getClassName());
    }

    @Test
    public void orderTabListsOrders() {
        // The login must come before MainActivity is built, or the order tab loads without a
        // token.
        login("1");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        final View order = showTab(3, OrderFragment.class);
        final ListView list = (ListView) order.findViewById(R.id.lv_order);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter().getCount() == 1;
            }
        });
        // Builds the first row through the adapter, so the check does not depend on the list
        // having laid out its children.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("津味小馆", text(row, R.id.tv_shop_name));
        assertEquals("￥120", text(row, R.id.tv_amount));
        assertEquals("已支付", text(row, R.id.tv_status));
    }

    @Test
    public void orderTabWithStaleTokenOpensLogin() {
        login("1");
        // The token is cleared after login, so the order list request is refused and the app must
        // send the user to LoginActivity.
        backend.tokens.clear();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        showTab(3, OrderFragment.class);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                Intent next = nextStarted(main);
                return next != null && LoginActivity.class.getName().equals(next.getComponent().getClassName());
            }
        });
    }
}
