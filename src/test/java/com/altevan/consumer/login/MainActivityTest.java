/*
 * Checks MainActivity's bottom tabs and exit: it starts on home, the coupon and order tabs send a
 * logged-out user to LoginActivity with a "flag" extra and switch by its result code, a new
 * intent's "show" extra picks a tab, recreation shows one tab, and back twice exits. Each check
 * reads both the checked radio button and the fragment that shown returns, so the two must agree.
 * Results from LoginActivity are fed back through the shadow's receiveResult with the same intent
 * that was started.
 */
package com.altevan.consumer.login;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.altevan.consumer.AppTest;
import com.altevan.consumer.R;
import com.altevan.consumer.coupon.CouponFragment;
import com.altevan.consumer.home.HomeFragment;
import com.altevan.consumer.order.OrderFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.security.Permission;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends AppTest {

    /** The one fragment shown in the container (the others are hidden). */
    private static Fragment shown(MainActivity main) {
        Fragment visible = null;
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (!f.isHidden()) {
                // Asserting nothing was found yet makes a second visible fragment fail the test;
                // with all hidden the result is null.
                assertEquals(null, visible);
                visible = f;
            }
        }
        return visible;
    }

    /**
     * Tab 1 starts login with flag "coupon"; a cancelled result puts the checked tab and the shown
     * fragment back on home. A recreated activity must again show exactly one fragment, home.
     */
    @Test
    public void startsOnHomeAndCancelledLoginReturnsHome() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        RadioGroup tabs = (RadioGroup) main.findViewById(R.id.rg_rb_group);
        assertEquals(R.id.rb_home, tabs.getCheckedRadioButtonId());
        assertTrue(shown(main) instanceof HomeFragment);

        ((RadioButton) tabs.getChildAt(1)).performClick();
        Intent login = nextStarted(main);
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals("coupon", login.getStringExtra("flag"));
        shadowOf(main).receiveResult(login, Activity.RESULT_CANCELED, null);
        idle();
        assertEquals(R.id.rb_home, tabs.getCheckedRadioButtonId());
        assertTrue(shown(main) instanceof HomeFragment);

        // recreated (rotation, process restore), it shows one tab again
        ActivityController<MainActivity> again = Robolectric.buildActivity(MainActivity.class).setup();
        again.recreate();
        idle();
        assertTrue(shown(again.get()) instanceof HomeFragment);
    }

    /**
     * Tab 3 starts login with flag "order"; a password login then finishes with result 444, and
     * passing that to main selects the order tab and its fragment.
     */
    @Test
    public void orderLoginAnswers444AndShowsOrderTab() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        RadioGroup tabs = (RadioGroup) main.findViewById(R.id.rg_rb_group);
        ((RadioButton) tabs.getChildAt(3)).performClick();
        Intent intent = nextStarted(main);
        assertEquals("order", intent.getStringExtra("flag"));

        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        login.findViewById(R.id.btn_login_by_pwd).performClick();
        idle();
        ((EditText) login.findViewById(R.id.et_username)).setText("zhangsan");
        ((EditText) login.findViewById(R.id.et_password)).setText("123456");
        login.findViewById(R.id.btn_login).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return login.isFinishing();
            }
        });
        assertEquals(444, shadowOf(login).getResultCode());

        shadowOf(main).receiveResult(intent, shadowOf(login).getResultCode(), null);
        idle();
        assertEquals(R.id.rb_order, tabs.getCheckedRadioButtonId());
        assertTrue(shown(main) instanceof OrderFragment);
    }

    /**
     * With a user logged in, each intent reaches the running activity through newIntent, and a
     * "show" of "coupon" or "home" selects that tab and its fragment.
     */
    @Test
    public void newIntentShowsCouponOrHomeTab() throws Exception {
        login("1");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        idle();
        // callers start MainActivity without flags, so only its launch mode brings the intent here
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, main.getPackageManager().getActivityInfo(main.getComponentName(), 0).launchMode);
        RadioGroup tabs = (RadioGroup) main.findViewById(R.id.rg_rb_group);
        controller.newIntent(new Intent(main, MainActivity.class).putExtra("show", "coupon"));
        idle();
        assertEquals(R.id.rb_coupon, tabs.getCheckedRadioButtonId());
        assertTrue(shown(main) instanceof CouponFragment);

        controller.newIntent(new Intent(main, MainActivity.class).putExtra("show", "home"));
        idle();
        assertEquals(R.id.rb_home, tabs.getCheckedRadioButtonId());
        assertTrue(shown(main) instanceof HomeFragment);
    }

    /**
     * The first back only toasts and keeps the activity; the second exits the process through
     * System.exit(0).
     */
    @Test
    public void backTwiceExits() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // other keys, such as volume, are left to the system
        assertFalse(main.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals("再按一次退出拿了么", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());

        SecurityManager old = System.getSecurityManager();
        // A security manager that allows every permission but turns System.exit into a
        // SecurityException carrying the status, so the exit can be asserted without ending the
        // test JVM; fail catches a second back that does not exit, and finally restores the old
        // manager.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
            fail("System.exit was not called");
        } catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
        } finally {
            System.setSecurityManager(old);
        }
        // finish was called as well as System.exit.
        assertTrue(main.isFinishing());
    }
}
