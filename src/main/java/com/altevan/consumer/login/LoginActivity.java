package com.altevan.consumer.login;

import android.content.SharedPreferences;
import android.os.Bundle;

import com.altevan.consumer.R;
import com.altevan.consumer.base.BaseActivity;
import com.altevan.consumer.entity.User;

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
     * the "flag" extra (222 for "coupon", 444 for "order") and finishes.
     */
    public void loginSuccess(User user) {
        SharedPreferences.Editor editor = getSharedPreferences("consumer", MODE_PRIVATE).edit();
        editor.putString("uid", user.getUid());
        editor.putString("usercode", user.getUsercode());
        editor.putString("username", user.getUsername());
        editor.putString("is_set", user.getIs_set());
        editor.putString("first_login", user.getFirst_login());
        editor.putString("token", user.getToken());
        editor.commit();
        String flag = getIntent().getStringExtra("flag");
        if (flag != null) {
            switch (flag) {
                case "coupon":
                    setResult(222);
                    break;
                case "order":
                    setResult(444);
                    break;
            }
        }
        finish();
    }
}
