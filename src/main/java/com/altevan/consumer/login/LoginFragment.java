/*
 * Phone-and-code login screen hosted inside LoginActivity. Tapping the code button checks the
 * phone number, starts a 60-second countdown that locks the button, and asks the server for a
 * verification code. Tapping login sends phone and code, and on a success code hands the parsed
 * User back to the host through loginSuccess. A third button swaps in LoginByPwdFragment in the
 * same container, and the protocol text opens ProtocolActivity. Requests run on an io thread and
 * deliver their results on the main thread, where all view work happens.
 */
package com.altevan.consumer.login;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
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

public class LoginFragment extends Fragment implements View.OnClickListener {

    private Button btnLogin;
    private Button btnLoginByPwd;
    private EditText etPhone;
    private EditText etCode;
    /**
     * Set in onAttach and used as the Context for every toast, network check and screen launch, so
     * the fragment only works while attached.
     */
    private LoginActivity loginActivity;
    private ProgressBar dialog;
    private Button btnCode;

    private TextView tvProtocol;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException if any activity other than LoginActivity hosts this
        // fragment.
        loginActivity= (LoginActivity) context;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_login, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        btnLogin = (Button) view.findViewById(R.id.btn_login);
        btnLogin.setOnClickListener(this);
        btnLoginByPwd = (Button) view.findViewById(R.id.btn_login_by_pwd);
        btnLoginByPwd.setOnClickListener(this);
        btnCode = (Button)view.findViewById(R.id.btn_code);
        btnCode.setOnClickListener(this);
        etPhone = (EditText) view.findViewById(R.id.et_phone);
        etCode = (EditText) view.findViewById(R.id.et_code);
        dialog = (ProgressBar) view.findViewById(R.id.pb_loading);

        view.findViewById(R.id.tv_protocol).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });


        tvProtocol = (TextView) view.findViewById(R.id.tv_protocol);
        // protocol_hint is read as HTML, so markup in the string resource renders as styled text.
        tvProtocol.setText(Html.fromHtml(getResources().getString(R.string.protocol_hint)));
        tvProtocol.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(loginActivity, ProtocolActivity.class);
                startActivity(intent);
            }
        });


    }

    /**
     * Counts 60 000 ms in 1 000 ms steps. It is created with the fragment rather than the view and
     * is started only from the click handler, by which time btnCode is bound.
     */
    private CountDownTimer timer=new CountDownTimer(60*1000,1000) {
        @Override
        public void onTick(long millisUntilFinished) {
            // Integer division drops the remainder, so 42 700 ms left shows as 42s.
            btnCode.setText(millisUntilFinished/1000+"s");
        }

        @Override
        public void onFinish() {
            // Re-enables the button that the click handler disabled and restores its label.
            btnCode.setEnabled(true);
            btnCode.setText("获取验证码");
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the ticks so onTick and onFinish no longer touch btnCode after the fragment is
        // destroyed.
        timer.cancel();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_code:
                String strPhone1 = etPhone.getText().toString();
                // Only the length is checked, so any 11 characters pass. Input of 10 or 12
                // characters shows the invalid-number toast without starting the timer.
                if (strPhone1.length()==11){
                    // The countdown starts and the button locks before the network check, so even
                    // with no network the user waits the full 60 seconds before trying again.
                    timer.start();
                    btnCode.setEnabled(false);
                    if (HttpHelper.checkNet(loginActivity)){
                        HttpHelper.getInstance().service.getCheckCode(strPhone1,"9")
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(new Action1<String>() {
                                    @Override
                                    public void call(String s) {
                                        try {
                                            JSONObject jsonObject = new JSONObject(s);
                                            // The server's message is shown whatever the outcome;
                                            // a body that is not JSON is only logged.
                                            Toast.makeText(loginActivity, jsonObject.optString("message"), Toast.LENGTH_SHORT).show();
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }, new Action1<Throwable>() {
                                    @Override
                                    public void call(Throwable throwable) {
                                        // A network failure shows no message; the countdown runs on.
                                    }
                                });
                    }else {
                        Toast.makeText(loginActivity, "网络不可用", Toast.LENGTH_SHORT).show();
                    }
                }else {
                    Toast.makeText(loginActivity, "手机号不合法", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.btn_login:
                String strPhone = etPhone.getText().toString();
                String strCode = etCode.getText().toString();
                // Both fields must be non-empty. The phone is checked first, so with both empty
                // only the phone toast shows; unlike the code request, the phone length is not
                // checked here.
                if (TextUtils.isEmpty(strPhone)){
                    Toast.makeText(loginActivity, "手机号不能为空", Toast.LENGTH_SHORT).show();
                }else if (TextUtils.isEmpty(strCode)){
                    Toast.makeText(loginActivity, "验证码不能为空", Toast.LENGTH_SHORT).show();
                }else {
                    if (HttpHelper.checkNet(loginActivity)){
                        HttpHelper.getInstance().service.login(strPhone,strCode,"3")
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
                                        // The progress bar is hidden both here and in the error
                                        // callback, so it goes away whether the request succeeds
                                        // or fails.
                                        dialog.setVisibility(View.GONE);
                                        try {
                                            JSONObject jsonObject = new JSONObject(s);
                                            // A code of "0" counts as success. Any other code, or
                                            // a missing one, shows the server's message instead.
                                            if ("0".equals(jsonObject.optString("code"))){
                                                Gson gson=new Gson();
                                                // The data object is turned back into text so Gson
                                                // can map it onto User.
                                                User user = gson.fromJson(jsonObject.optJSONObject("data").toString(), User.class);
                                                loginActivity.loginSuccess(user);
                                            }else {
                                                Toast.makeText(loginActivity, jsonObject.optString("message"), Toast.LENGTH_SHORT).show();
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }, new Action1<Throwable>() {
                                    @Override
                                    public void call(Throwable throwable) {
                                        dialog.setVisibility(View.GONE);
                                    }
                                });
                    }else {
                        Toast.makeText(loginActivity, "网络不可用", Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            case R.id.btn_login_by_pwd:
                // addToBackStack lets the back key return to this fragment.
                // commitAllowingStateLoss lets the commit go through even after the activity has
                // saved its state, in which case the swap may be lost if the activity is
                // recreated.
                getFragmentManager().beginTransaction()
                        .addToBackStack(null)
                        .replace(R.id.fragment_container,new LoginByPwdFragment())
                        .commitAllowingStateLoss();
                break;
        }
    }
}
