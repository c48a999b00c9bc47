package com.altevan.consumer.login;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.altevan.consumer.AppTest;
import com.altevan.consumer.R;
import com.altevan.consumer.home.HomeFragment;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class MainActivityTest extends AppTest {

    @Test
    public void startsOnHomeAndAsksLoginForCouponTab() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        RadioGroup tabs = (RadioGroup) main.findViewById(R.id.rg_rb_group);
        assertEquals(R.id.rb_home, tabs.getCheckedRadioButtonId());
        Fragment home = null;
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof HomeFragment) home = f;
            else assertTrue(f.isHidden());
        }
        assertFalse(home.isHidden());

        ((RadioButton) tabs.getChildAt(1)).performClick();
        Intent login = nextStarted(main);
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals("coupon", login.getStringExtra("flag"));
    }
}
