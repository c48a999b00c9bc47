/*
 * Lets the user change the login password. The button handler reads the three fields, validates
 * them, checks the network, and then posts uid, the old password, the new password and its
 * confirmation with the saved token. The ProgressBar shows during the call. A "0" code records
 * "is_set" = "1" in the "consumer" preferences, and the server's message is shown as a toast.
 */
package com.altevan.consumer.me;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.altevan.consumer.R;
import com.altevan.consumer.base.BaseActivity;
import com.altevan.consumer.net.HttpHelper;

import org.json.JSONException;
import org.json.JSONObject;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/***
 * 个人中心 > 修改登录密码
 */
public class ModifyLoginPwdActivity extends BaseActivity {

    private ProgressBar pbLoading;

    private EditText etOldPwd;

    private EditText etPwd;

    private EditText etPwdTwo;

    private Button btnOk;

    private TextView tvTitle;
    private SharedPreferences sp;

    private String uid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_me_modify_login_pwd);

        pbLoading = (ProgressBar) findViewById(R.id.pb_loading);
        etOldPwd = (EditText) findViewById(R.id.et_old_pwd);
        etPwd = (EditText) findViewById(R.id.et_pwd);
        etPwdTwo = (EditText) findViewById(R.id.et_pwd_two);
        // uid is read once here, so a login change made while this screen is open is not picked
        // up.
        sp=getSharedPreferences("consumer",MODE_PRIVATE);
        uid = sp.getString("uid","");
        btnOk = (Button) findViewById(R.id.btn_ok);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String strOldPwd = etOldPwd.getText().toString();
                String strPwd = etPwd.getText().toString();
                String strPwdTwo = etPwdTwo.getText().toString();

                // The checks run in order: the old and the new password must not be empty, then the
                // two new entries must match, then the network must be available. The request is
                // sent only when all of them pass.
                if (TextUtils.isEmpty(strOldPwd)){
                    Toast.makeText(ModifyLoginPwdActivity.this, "旧密码不能为空", Toast.LENGTH_SHORT).show();
                }else if (TextUtils.isEmpty(strPwd)){
                    Toast.makeText(ModifyLoginPwdActivity.this, "新密码不能为空", Toast.LENGTH_SHORT).show();
                }else if (strPwd.equals(strPwdTwo)){
                    if(HttpHelper.checkNet(ModifyLoginPwdActivity.this)) {
                        //发送请求，修改密码
                        HttpHelper.getInstance().service.updatePass(uid, "3",strOldPwd,strPwd,strPwdTwo,sp.getString("token",""))
                                .subscribeOn(Schedulers.io())
                                .doOnSubscribe(new Action0() {
                                    @Override
                                    public void call() {
                                        pbLoading.setVisibility(View.VISIBLE);
                                    }
                                })
                                .subscribeOn(AndroidSchedulers.mainThread())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(new Action1<String>() {
                                    @Override
                                    public void call(String s) {
                                        pbLoading.setVisibility(View.GONE);
                                        JSONObject json = null;
                                        try {
                                            json = new JSONObject(s);
                                            // getString, unlike optString, throws JSONException
                                            // when "code" is missing. That jumps to the catch, so
                                            // no toast appears in that case.
                                            if ("0".equals(json.getString("code"))){
                                                SharedPreferences.Editor editor = sp.edit();
                                                editor.putString("is_set","1");
                                                // commit writes the preference synchronously on the
                                                // main thread before the toast is shown.
                                                editor.commit();
                                            }
                                            // Shown for every reply that parses and has a code,
                                            // whether or not the change succeeded.
                                            Toast.makeText(ModifyLoginPwdActivity.this, json.optString("message"), Toast.LENGTH_SHORT).show();

                                        } catch (JSONException e) {
                                            //解析异常
                                            e.printStackTrace();
                                        }
                                    }
                                }, new Action1<Throwable>() {
                                    @Override
                                    public void call(Throwable throwable) {
                                        // An error only hides the bar; no message is shown.
                                        pbLoading.setVisibility(View.GONE);
                                    }
                                });
                    }else {
                            Toast.makeText(ModifyLoginPwdActivity.this, "网络不可用", Toast.LENGTH_SHORT).show();
                    }
                }else{
                    Toast.makeText(ModifyLoginPwdActivity.this, "密码不一致，请重新输入", Toast.LENGTH_SHORT).show();
                }
            }
        });

    }
}
