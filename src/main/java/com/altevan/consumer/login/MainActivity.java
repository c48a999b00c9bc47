/*
 * Main screen with a bottom radio-button bar that switches among home, coupon, order and me pages
 * in one container. Home, coupon and me are built once, kept in a map and toggled by hide/show;
 * the order fragment is created anew each time it is chosen and removed when a cached page is
 * shown. The coupon and order tabs need a stored uid. Without one they open LoginActivity for a
 * result, and onActivityResult then selects the page and checks the matching button. Pressing back
 * twice within two seconds ends the process.
 */
package com.altevan.consumer.login;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.altevan.consumer.R;
import com.altevan.consumer.coupon.CouponFragment;
import com.altevan.consumer.home.HomeFragment;
import com.altevan.consumer.me.MeFragment;
import com.altevan.consumer.order.OrderFragment;
import com.altevan.consumer.util.Constant;

import java.util.HashMap;
import java.util.Map;

public class MainActivity extends AppCompatActivity {

    /**
     * Time of the last back press that only showed the exit hint. It starts at 0, so the first
     * press always shows the hint.
     */
    private long mExitTime;
    private RadioGroup mRadioGroup;
    /**
     * Holds only the most recent order fragment, which showFragment removes the next time a cached
     * page is shown.
     */
    private OrderFragment order;
    /**
     * Keys are home, coupon and me, and showFragment looks pages up by the same strings. A flag
     * other than these three or "order" finds no fragment.
     */
    private Map<String, Fragment> cache = new HashMap<>();
    public SharedPreferences sp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // A non-empty uid in this store is what the tab handler treats as logged in.
        sp = getSharedPreferences("consumer", MODE_PRIVATE);
        //预加载fragment
        cache.clear();
        cache.put("home", new HomeFragment());
        cache.put("coupon", new CouponFragment());
        cache.put("me", new MeFragment());
        // All three are added in one transaction and stay attached; the first showFragment call
        // hides the ones not selected. Fragments restored after a recreation are removed in the
        // same transaction, so they do not show under the new ones.
        FragmentTransaction tx = getSupportFragmentManager().beginTransaction();
        for (Fragment restored : getSupportFragmentManager().getFragments()) {
            tx.remove(restored);
        }
        tx.add(R.id.container, cache.get("home"));
        tx.add(R.id.container, cache.get("coupon"));
        tx.add(R.id.container, cache.get("me"));
        tx.commitAllowingStateLoss();
        mRadioGroup = (RadioGroup) findViewById(R.id.rg_rb_group);
        // The listener must be set before the first button is toggled below, because that toggle
        // fires it and is what shows home at startup.
        mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.rb_home:
                        showFragment("home");
                        break;
                    case R.id.rb_coupon:
                        if (TextUtils.isEmpty(sp.getString("uid", ""))) {
                            Intent intent = new Intent(MainActivity.this, LoginActivity.class);
                            intent.putExtra("flag","coupon");
                            startActivityForResult(intent, Constant.MAIN_COUPON_REQUEST);
                        } else {
                            showFragment("coupon");
                        }
                        break;
                    case R.id.rb_order:
                        if (TextUtils.isEmpty(sp.getString("uid",""))){
                            Intent intent = new Intent(MainActivity.this, LoginActivity.class);
                            intent.putExtra("flag","order");
                            startActivityForResult(intent,Constant.MAIN_ORDER_REQUEST);
                        }else {
                            showFragment("order");
                        }
                        break;
                    case R.id.rb_me:
                        showFragment("me");
                        break;
                }
            }
        });
        //默认选择首页
        ((RadioButton)mRadioGroup.getChildAt(0)).toggle();

    }

    /**
     * Each call hides all three cached pages first, so the page from the previous call is hidden
     * before the new one is shown.
     */
    private void showFragment(String flag) {
        FragmentTransaction tx = getSupportFragmentManager().beginTransaction();
        tx.hide(cache.get("home"));
        tx.hide(cache.get("coupon"));
        tx.hide(cache.get("me"));
        if ("order".equals(flag)) {
            //订单不缓存
            order = new OrderFragment();
            tx.add(R.id.container, order);
        } else {
            if (order != null) {
                tx.remove(order);
            }
            tx.show(cache.get(flag));
        }
        tx.commitAllowingStateLoss();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        // Only "coupon" and "home" act. Any other value, or no extra at all, leaves the current
        // page as it is.
        String show = intent.getStringExtra("show");
        if (show!=null){
            switch (show){
                case "coupon":
                    // The second child of the group is taken as the coupon button. Checking it
                    // also fires the tab listener, which shows coupon again when a uid is stored
                    // or opens login when none is.
                    showFragment("coupon");
                    ((RadioButton)mRadioGroup.getChildAt(1)).setChecked(true);
                    break;
                // Only the button is checked here and the tab listener does the switch. If home is
                // already checked the listener does not fire, so nothing changes.
                case "home":
                    ((RadioButton)mRadioGroup.getChildAt(0)).setChecked(true);
                    break;
            }
        }
    }

    /**
     * 处理登录页返回的结果
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode){
            // Any result other than MAIN_COUPON_RESPONSE falls back to home, so the checked tab
            // matches the visible fragment.
            case Constant.MAIN_COUPON_REQUEST://登录返回的结果
                if (resultCode==Constant.MAIN_COUPON_RESPONSE){
                    showFragment("coupon");
                    ((RadioButton)mRadioGroup.getChildAt(1)).setChecked(true);
                }else {
                    showFragment("home");
                    ((RadioButton)mRadioGroup.getChildAt(0)).setChecked(true);
                }
                break;
            case Constant.MAIN_ORDER_REQUEST:
                if (resultCode==Constant.MAIN_ORDER_RESPONSE){
                    // Index 3 is the fourth button, taken as the order tab. These index lookups
                    // follow the button order in the layout, so reordering the buttons changes
                    // which tab is checked.
                    showFragment("order");
                    ((RadioButton)mRadioGroup.getChildAt(3)).setChecked(true);
                }else {
                    showFragment("home");
                    ((RadioButton)mRadioGroup.getChildAt(0)).setChecked(true);
                }
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // For example, a press at time t shows the hint and stores t. A second press at t+1500
            // ms exits, while one at t+2500 ms shows the hint again and stores the new time.
            if ((System.currentTimeMillis() - mExitTime) > 2000) {
                Toast.makeText(this, "再按一次退出拿了么", Toast.LENGTH_SHORT).show();
                mExitTime = System.currentTimeMillis();
            } else {
                finish();
                // System.exit ends the whole process after finish, not just this activity.
                System.exit(0);
            }
            // Returning true keeps the default back handling from also closing the activity.
            return true;
        }
        // Other keys, such as volume, go on to the default handling.
        return super.onKeyDown(keyCode, event);
    }
}
