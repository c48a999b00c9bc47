/*
 * Shows the string passed in the launching Intent's "cid" extra in one text view; if the extra is
 * missing, getStringExtra returns null.
 */
package com.altevan.consumer.home;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.altevan.consumer.R;

public class SellerActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_seller);
        TextView tvSeller= (TextView) findViewById(R.id.tv_seller);
        tvSeller.setText(getIntent().getStringExtra("cid"));
    }
}
