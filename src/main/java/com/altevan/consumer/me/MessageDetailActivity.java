/*
 * Loads one message by the "messageid" intent extra and shows the server's raw response string in
 * the content TextView. The request carries the "token" saved in the "consumer" preferences. A
 * ProgressDialog is shown while it runs and is dismissed on both success and error; an error has
 * no other effect.
 */
package com.altevan.consumer.me;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.TextView;

import com.altevan.consumer.R;
import com.altevan.consumer.base.BaseActivity;
import com.altevan.consumer.net.HttpHelper;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class MessageDetailActivity extends BaseActivity {
    private TextView tvContnet;
    private ProgressDialog dialog;
    private SharedPreferences sp;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_me_msg_detail);
        sp=getSharedPreferences("consumer",MODE_PRIVATE);
        dialog=new ProgressDialog(this);
        String messageid = getIntent().getStringExtra("messageid");
        tvContnet = (TextView) findViewById(R.id.tv_content);
        // The first subscribeOn(io) runs the request off the main thread. The later
        // subscribeOn(mainThread) is the one that governs doOnSubscribe, so dialog.show() runs on
        // the UI thread.
        HttpHelper.getInstance().service.messageDetail(messageid,sp.getString("token",""))
                .subscribeOn(Schedulers.io())
                .doOnSubscribe(new Action0() {
                    @Override
                    public void call() {
                        dialog.show();
                    }
                }).subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<String>() {
                    @Override
                    public void call(String s) {
                        tvContnet.setText(s);
                        dialog.dismiss();
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        dialog.dismiss();
                    }
                });
    }
}
