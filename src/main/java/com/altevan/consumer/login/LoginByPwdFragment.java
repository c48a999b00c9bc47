/*
 * Takes the name and password, checks them locally and checks for a network, then posts pwdLogin
 * and reads the answer on the main thread. A "0" code maps "data" into User with Gson and hands it
 * to LoginActivity.loginSuccess; any other code shows the server's message. The spinner is shown
 * when the request is subscribed, and it is hidden on both success and error.
 */
package com.altevan.consumer.login;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.gson.Gson;
import com.altevan.consumer.R;
import com.altevan.consumer.entity.User;
import com.altevan.consumer.net.HttpHelper;

import org.json.JSONException;
import org.json.JSONObject;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * Login with phone or user name and password. On success the host LoginActivity keeps the user
 * and answers its caller, as for the SMS code login.
 */
public class LoginByPwdFragment extends Fragment {

    private EditText etName;
    private EditText etPwd;
    private ProgressBar dialog;
    private LoginActivity loginActivity;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast requires the host to be LoginActivity; any other host throws ClassCastException
        // here.
        loginActivity = (LoginActivity) context;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_login_by_pwd, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        etName = (EditText) view.findViewById(R.id.et_username);
        etPwd = (EditText) view.findViewById(R.id.et_password);
        dialog = (ProgressBar) view.findViewById(R.id.pb_loading);
        Button btnLogin = (Button) view.findViewById(R.id.btn_login);
        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });
    }

    private void login() {
        String strName = etName.getText().toString();
        String strPwd = etPwd.getText().toString();
        // Checks run in order and stop at the first that fails: empty name, then empty password,
        // then no network; a request is sent only when all of them pass.
        if (TextUtils.isEmpty(strName)) {
            Toast.makeText(loginActivity, "手机号或用户名不能为空", Toast.LENGTH_SHORT).show();
        } else if (TextUtils.isEmpty(strPwd)) {
            Toast.makeText(loginActivity, "密码不能为空", Toast.LENGTH_SHORT).show();
        } else if (!HttpHelper.checkNet(loginActivity)) {
            Toast.makeText(loginActivity, "网络不可用", Toast.LENGTH_SHORT).show();
        } else {
            // The first subscribeOn puts the network call on an io thread; the later
            // subscribeOn(mainThread) is the one nearest doOnSubscribe, so the spinner is shown on
            // the main thread.
            HttpHelper.getInstance().service.pwdLogin(strName, strPwd, "3")
                    .subscribeOn(Schedulers.io())
                    .doOnSubscribe(new Action0() {
                        @Override
                        public void call() {
                            dialog.setVisibility(View.VISIBLE);
                        }
                    })
                    .subscribeOn(AndroidSchedulers.mainThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1<String>() {
                        @Override
                        public void call(String s) {
                            // Hidden before parsing, so the spinner goes away whatever code comes
                            // back.
                            dialog.setVisibility(View.GONE);
                            try {
                                JSONObject jsonObject = new JSONObject(s);
                                if ("0".equals(jsonObject.optString("code"))) {
                                    // Gson fills User by field name, e.g. uid and token;
                                    // loginSuccess stores them and finishes the activity.
                                    User user = new Gson().fromJson(jsonObject.optJSONObject("data").toString(), User.class);
                                    loginActivity.loginSuccess(user);
                                } else {
                                    Toast.makeText(loginActivity, jsonObject.optString("message"), Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException e) {
                                // A body that doesn't parse is only logged; the spinner is already
                                // hidden and no message is shown.
                                e.printStackTrace();
                            }
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            // On a network or HTTP failure only the spinner is hidden, and no
                            // toast is shown.
                            dialog.setVisibility(View.GONE);
                        }
                    });
        }
    }
}
