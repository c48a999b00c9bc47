/*
 * Starts the main activity, finds the home fragment and checks its coupon list against the fake
 * backend. The tests cover five things: the stored location, the near and recommend lists, taps
 * that start the shop, coupon, cooperation and category screens, pull-to-refresh, and the update
 * dialog. They share the fields main, home and list, which startHome() fills, so every test calls
 * it first. Rows are read by list position, and position 0 is a row that is not a shop.
 */
package com.altevan.consumer.home;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;

import com.altevan.consumer.AppTest;
import com.altevan.consumer.R;
import com.altevan.consumer.coupon.CouponDetailActivity;
import com.altevan.consumer.login.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class HomeTest extends AppTest {

    private MainActivity main;
    private View home;
    private ListView list;

    private void startHome() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            // The fragment manager may hold other fragments too, so only the home fragment's view
            // is kept.
            if (f instanceof HomeFragment) home = f.getView();
        }
        list = (ListView) home.findViewById(R.id.lv_coupon);
        waitFor(rows(6));
    }

    private Callable<Boolean> rows(int n) {
        // Counts n + 1 because of the extra row at position 0, as the count of 1 after a refresh
        // shows. Checking the child count and that no layout is pending makes sure rows can be
        // read by getChildAt.
        return () -> list.getCount() == n + 1 && list.getChildCount() > 1 && !list.isLayoutRequested();
    }

    private String rowText(int position, int id) {
        // Child views are indexed from the first visible row, so the list position is shifted by
        // getFirstVisiblePosition().
        return text(list.getChildAt(position - list.getFirstVisiblePosition()), id);
    }

    @Test
    public void locatesListsNearShopsAndOpensShopCouponAndCooperation() {
        startHome();
        assertEquals("南京路", text(home, R.id.tv_location));
        assertEquals("117.2", pref("longitude"));
        assertEquals("39.12", pref("latitude"));
        assertEquals("洁衣坊", rowText(1, R.id.tv_shopname));
        assertEquals("0.14KM", rowText(1, R.id.tv_distance));
        assertEquals("洗衣8折券", rowText(1, R.id.tv_coupon_content));

        // Position 1 is the first shop, the nearest one, id 6.
        list.performItemClick(list.getChildAt(1), 1, 1);
        Intent shop = nextStarted(main);
        assertEquals(ShopDetailActivity.class.getName(), shop.getComponent().getClassName());
        assertEquals("6", shop.getStringExtra("shopid"));

        View row = list.getChildAt(1);
        row.findViewById(R.id.tv_coupon_content).performClick();
        Intent coupon = nextStarted(main);
        assertEquals(CouponDetailActivity.class.getName(), coupon.getComponent().getClassName());
        assertEquals("6", coupon.getStringExtra("cid"));
        row.findViewById(R.id.tv_coupon_cooperate).performClick();
        Intent cooperate = nextStarted(main);
        assertEquals(CooperateShopActivity.class.getName(), cooperate.getComponent().getClassName());
        assertEquals("6", cooperate.getStringExtra("cid"));
    }

    @Test
    public void recommendListSendsShopidAndCategoriesSendScope() {
        startHome();
        home.findViewById(R.id.btn_recommend).performClick();
        waitFor(rows(3));
        assertEquals("津味小馆", rowText(1, R.id.tv_shopname));
        list.performItemClick(list.getChildAt(1), 1, 1);
        assertEquals("1", nextStarted(main).getStringExtra("shopid"));
        home.findViewById(R.id.btn_near).performClick();
        waitFor(rows(6));
        assertEquals("洁衣坊", rowText(1, R.id.tv_shopname));

        int[] ids = {R.id.ll_food, R.id.ll_idle, R.id.ll_amuse, R.id.ll_film, R.id.ll_show, R.id.ll_serve};
        // Each of the six category tiles starts the scope screen with scope i + 1, so the first
        // tile sends "1" and the sixth sends "6".
        for (int i = 0; i < ids.length; i++) {
            home.findViewById(ids[i]).performClick();
            Intent scope = nextStarted(main);
            assertEquals(ScopeCouponActivity.class.getName(), scope.getComponent().getClassName());
            assertEquals(String.valueOf(i + 1), scope.getStringExtra("scope"));
        }
        home.findViewById(R.id.ll_life).performClick();
        // The seventh tile starts nothing and only shows a "not yet available" toast.
        assertEquals("该功能暂未开通，请您留意新版本", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pullToRefreshClearsAndReloadsNearList() {
        startHome();
        home.findViewById(R.id.btn_recommend).performClick();
        // Dropping the sixth backend shop leaves five, so the reloaded list shows a different
        // first shop, id 1.
        backend.shops.remove(5);
        pull(home.findViewById(R.id.pull_to_refresh));
        // Straight after the pull, only the extra row is left, which shows the list was cleared
        // before it reloads.
        assertEquals(1, list.getCount());
        waitFor(rows(5));
        assertEquals("津味小馆", rowText(1, R.id.tv_shopname));
        list.performItemClick(list.getChildAt(1), 1, 1);
        assertEquals("1", nextStarted(main).getStringExtra("shopid"));
    }

    @Test
    public void newVersionDialogDownloadsAndDropsUnsignedApk() throws Exception {
        // The backend reports 1.1 while the app reports 1.0, which brings up the update dialog.
        backend.version = "1.1";
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File apk = new File(Environment.getExternalStorageDirectory(), "nalemecustomer.apk");
        apk.getParentFile().mkdirs();
        // An empty file is placed where the download goes, so its later absence can only come from
        // the app.
        new FileOutputStream(apk).close();
        startHome();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("软件更新", shadowOf(dialog).getTitle().toString());
        assertEquals("当前版本:1.0, 发现新版本:1.1\n是否更新?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        View loading = home.findViewById(R.id.pb_loading);
        // the stale file is only gone if the download overwrote it and the signature check removed it
        waitFor(() -> !apk.exists() && loading.getVisibility() == View.GONE);
        // No install screen is started once the file has been dropped.
        assertNull(nextStarted(main));
    }
}
