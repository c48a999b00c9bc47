/*
 * Tests the message list and the message detail screen against the local backend. The shop-message
 * test adds rows to backend.messages and follows one message through read, single delete, a failed
 * select-all delete and a successful one. Each step is checked on the screen and in the server's
 * table. The other tests cover the coupon-message link, a stale token and the detail text.
 */
package com.altevan.consumer.me;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.altevan.consumer.AppTest;
import com.altevan.consumer.R;
import com.altevan.consumer.coupon.CouponDetailActivity;
import com.altevan.consumer.home.ShopDetailActivity;
import com.altevan.consumer.login.LoginActivity;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class MessageTest extends AppTest {

    /**
     * Reads a message's status from the server's table; opening a message's detail is the only
     * backend step that sets it to "1".
     */
    private static String status(String id) {
        return row(backend.messages, "id", id).get("status").getAsString();
    }

    @Test
    public void listsOpensAndDeletesShopMessages() {
        login("1");
        // Adds four copies of message 2 with ids 6 to 9, so the list has 2 + 4 = 6 rows and can
        // scroll.
        for (int id = 6; id <= 9; id++) {
            JsonObject more = row(backend.messages, "id", "2").deepCopy();
            more.addProperty("id", String.valueOf(id));
            backend.messages.add(more);
        }
        // Marks message 2 unread, so its row, the second one, shows the unread mark before the
        // click.
        row(backend.messages, "id", "2").addProperty("status", "0");
        MessageListActivity screen = Robolectric.buildActivity(MessageListActivity.class, fromMeTab(R.id.tv_shop_msg)).setup().get();
        ListView list = (ListView) screen.findViewById(R.id.lv_msg);
        waitForRows(list, 6);
        View second = list.getChildAt(1);
        assertEquals(View.VISIBLE, second.findViewById(R.id.img_status).getVisibility());
        list.performItemClick(second, 1, 1);
        // The mark goes away as soon as the row is clicked, with no wait, and the first row keeps
        // its own mark.
        assertEquals(View.INVISIBLE, second.findViewById(R.id.img_status).getVisibility());
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.img_status).getVisibility());
        Intent shop = nextStarted(screen);
        assertEquals(ShopDetailActivity.class.getName(), shop.getComponent().getClassName());
        assertEquals("3", shop.getStringExtra("shopid"));
        // The server marks the message read only when its detail is fetched, so this waits for
        // that background request.
        waitFor(() -> "1".equals(status("2")));

        screen.findViewById(R.id.t_btn_delete).performClick();
        screen.findViewById(R.id.btn_delete).performClick();
        assertEquals("请选择要删除消息", ShadowToast.getTextOfLatestToast());
        list.getChildAt(0).findViewById(R.id.cb_select).performClick();
        // the ticked row scrolls away and its view shows a later message
        list.scrollListBy(list.getChildAt(0).getHeight() + 1);
        // Unlike collections, deleting messages sends the request with no confirm dialog.
        screen.findViewById(R.id.btn_delete).performClick();
        waitForRows(list, 5);
        assertNull(row(backend.messages, "id", "1"));
        // select all takes the rows off the screen too
        screen.findViewById(R.id.cb_all_delete).performClick();
        idle();
        backend.down = true;
        // This select-all delete fails on the server, so all five rows must stay.
        screen.findViewById(R.id.btn_delete).performClick();
        idle();
        waitFor(() -> screen.findViewById(R.id.pb_loading).getVisibility() == View.GONE);
        assertEquals(5, list.getAdapter().getCount());
        backend.down = false;
        screen.findViewById(R.id.btn_delete).performClick();
        waitForRows(list, 0);
        assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
        // Ids 1, 2 and 9 are gone, while message 3, which is not in this list, remains; select-all
        // therefore deletes only the listed messages.
        assertNull(row(backend.messages, "id", "1"));
        assertNull(row(backend.messages, "id", "2"));
        assertNull(row(backend.messages, "id", "9"));
        assertNotNull(row(backend.messages, "id", "3"));
    }

    @Test
    public void couponMessageOpensTheCoupon() {
        login("1");
        MessageListActivity screen = Robolectric.buildActivity(MessageListActivity.class, fromMeTab(R.id.tv_coupon_msg)).setup().get();
        ListView list = (ListView) screen.findViewById(R.id.lv_msg);
        waitForRows(list, 2);
        // The second coupon message carries cid "2", and the coupon screen receives it as the cid
        // extra.
        list.performItemClick(list.getChildAt(1), 1, 1);
        Intent coupon = nextStarted(screen);
        assertEquals(CouponDetailActivity.class.getName(), coupon.getComponent().getClassName());
        assertEquals("2", coupon.getStringExtra("cid"));
    }

    @Test
    public void unknownTokenOpensLogin() {
        login("1");
        backend.tokens.clear();
        MessageListActivity screen = Robolectric.buildActivity(MessageListActivity.class, fromMeTab(R.id.tv_shop_msg)).setup().get();
        waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        assertEquals(LoginActivity.class.getName(), nextStarted(screen).getComponent().getClassName());
    }

    @Test
    public void detailShowsTheMessageText() {
        login("1");
        // Opens the detail screen directly with a messageid extra, with no list in between.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MessageDetailActivity.class).putExtra("messageid", "3");
        MessageDetailActivity screen = Robolectric.buildActivity(MessageDetailActivity.class, intent).setup().get();
        // The backend answers the detail call with the bare content text, and the screen must show
        // it as received.
        waitForText(screen.getWindow().getDecorView(), R.id.tv_content, "您获得了一张津味小馆20元代金券");
    }
}
