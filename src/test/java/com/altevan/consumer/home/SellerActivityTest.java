/*
 * Checks that SellerActivity shows the "cid" extra it was started with as the text of tv_seller.
 */
package com.altevan.consumer.home;

import android.content.Intent;
import android.widget.TextView;

import com.altevan.consumer.AppTest;
import com.altevan.consumer.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

public class SellerActivityTest extends AppTest {

    @Test
    public void showsCouponId() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SellerActivity.class).putExtra("cid", "3");
        // setup takes the activity through create, start and resume, so the text is in place when
        // get returns.
        SellerActivity seller = Robolectric.buildActivity(SellerActivity.class, intent).setup().get();
        assertEquals("3", ((TextView) seller.findViewById(R.id.tv_seller)).getText().toString());
    }
}
