package com.altevan.consumer.base;

import android.support.v4.app.Fragment;

import rx.Subscription;

/**
 * Base of the app's tab fragments. A fragment keeps its running request in subscription, which is
 * unsubscribed when the fragment is destroyed.
 */
public class BaseFragment extends Fragment {

    protected Subscription subscription;

    @Override
    public void onDestroy() {
        if (subscription != null && !subscription.isUnsubscribed()) {
            subscription.unsubscribe();
        }
        super.onDestroy();
    }
}
