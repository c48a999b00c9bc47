package com.altevan.consumer.base;

import android.support.v7.app.AppCompatActivity;

import rx.Subscription;

/**
 * Base of the app's screens: an AppCompatActivity, so that screens can host support Fragments. A
 * screen may keep its running request in subscription, which is unsubscribed when it is destroyed.
 */
public class BaseActivity extends AppCompatActivity {

    protected Subscription subscription;

    @Override
    protected void onDestroy() {
        if (subscription != null && !subscription.isUnsubscribed()) {
            subscription.unsubscribe();
        }
        super.onDestroy();
    }
}
