package com.altevan.consumer.login;

import android.content.SharedPreferences;
import android.os.Bundle;

import com.altevan.consumer.R;
import com.altevan.consumer.base.BaseActivity;
import com.altevan.consumer.entity.User;
import com.altevan.consumer.util.Constant;

/**
 * Login host. Shows LoginFragment (SMS code) in fragment_container; LoginFragment swaps in
 * LoginByPwdFragment. Started for a result by MainActivity with the "flag" extra, or plainly
 * after a "403".
 */
public class LoginActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, new LoginFragment())
                    .commit();
        }
    }

    /**
     * Keeps the logged-in user in the "consumer" preferences, answers MainActivity's request by
     * the "flag" extra and finishes. Both login fragments end here.
     */
    public void loginSuccess(User user) {
        // MainActivity reads "uid" from this same "consumer" file to decide whether the user is
        // signed in, so file name and key must stay in step.
        SharedPreferences.Editor editor = getSharedPreferences("consumer", MODE_PRIVATE).edit();
        editor.putString("uid", user.getUid());
        editor.putString("usercode", user.getUsercode());
        editor.putString("username", user.getUsername());
        editor.putString("is_set", user.getIs_set());
        editor.putString("first_login", user.getFirst_login());
        editor.putString("token", user.getToken());
        // commit() writes synchronously, so the values are on disk before the activity finishes.
        editor.commit();
        // Result codes pair with MainActivity: MAIN_COUPON_RESPONSE answers its request
        // MAIN_COUPON_REQUEST (coupon), MAIN_ORDER_RESPONSE answers MAIN_ORDER_REQUEST (order). A
        // missing or other flag leaves the default result, and MainActivity then shows home.
        String flag = getIntent().getStringExtra("flag");
        if (flag != null) {
            switch (flag) {
                case "coupon":
                    setResult(Constant.MAIN_COUPON_RESPONSE);
                    break;
                case "order":
                    setResult(Constant.MAIN_ORDER_RESPONSE);
                    break;
            }
        }
        finish();
    }
}
