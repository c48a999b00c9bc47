/*
 * Covers LoginActivity's code and password logins, its input checks, the sixty-second code
 * countdown and the agreement link, against the test backend from AppTest. Each test builds the
 * activity into the field login, which type, click and waitForFinish act on. click idles the main
 * looper after each tap so work posted by the tap runs before the next step. A login succeeds when
 * the activity finishes with uid and token saved in preferences and the token mapped to that uid
 * by the backend.
 */
package com.altevan.consumer.login;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.altevan.consumer.AppTest;
import com.altevan.consumer.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoginTest extends AppTest {

    private LoginActivity login;

    private void type(int id, String text) {
        ((EditText) login.findViewById(id)).setText(text);
    }

    private void click(int id) {
        login.findViewById(id).performClick();
        idle();
    }

    /**
     * Polls until the activity is finishing, which is how a successful login shows.
     */
    private void waitForFinish() {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return login.isFinishing();
            }
        });
    }

    /**
     * Tab 1 needs a login, so main starts LoginActivity; the code the backend issued for the phone
     * logs user "1" in, the activity finishes with result 222, and handing that result back to
     * main selects the coupon tab.
     */
    @Test
    public void smsLoginKeepsUserAndShowsCouponTab() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        RadioGroup tabs = (RadioGroup) main.findViewById(R.id.rg_rb_group);
        ((RadioButton) tabs.getChildAt(1)).performClick();
        Intent intent = nextStarted(main);
        login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();

        type(R.id.et_phone, "13800000001");
        click(R.id.btn_code);
        waitForToast("验证码已发送");
        type(R.id.et_code, backend.codes.get("13800000001"));
        click(R.id.btn_login);
        waitForFinish();
        assertEquals(222, shadowOf(login).getResultCode());
        assertEquals("1", pref("uid"));
        assertEquals("zhangsan", pref("username"));
        assertEquals("1", backend.tokens.get(pref("token")));

        shadowOf(main).receiveResult(intent, 222, null);
        idle();
        assertEquals(R.id.rb_coupon, tabs.getCheckedRadioButtonId());
    }

    /**
     * Checks run in order: an empty phone, then an empty code, and a 10-digit phone is refused on
     * the code request with the button left enabled; a wrong code keeps the screen open and saves
     * no uid.
     */
    @Test
    public void loginChecksInputAndShowsBackendMessage() {
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(R.id.btn_login);
        waitForToast("手机号不能为空");
        type(R.id.et_phone, "1380000000");
        click(R.id.btn_login);
        waitForToast("验证码不能为空");
        click(R.id.btn_code);
        waitForToast("手机号不合法");
        assertTrue(login.findViewById(R.id.btn_code).isEnabled());

        type(R.id.et_phone, "13800000001");
        type(R.id.et_code, "000000");
        click(R.id.btn_login);
        waitForToast("验证码错误");
        assertFalse(login.isFinishing());
        assertNull(pref("uid"));
    }

    /**
     * The button shows the seconds left: 59s at once, 29s after 30 more, and after 31 more, 61 in
     * all, its text is back and it is enabled.
     */
    @Test
    public void codeButtonCountsDownSixtySeconds() {
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Button code = (Button) login.findViewById(R.id.btn_code);
        type(R.id.et_phone, "13800000002");
        click(R.id.btn_code);
        assertFalse(code.isEnabled());
        assertEquals("59s", code.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals("29s", code.getText().toString());
        assertFalse(code.isEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertEquals("获取验证码", code.getText().toString());
        assertTrue(code.isEnabled());

        // a code request that fails on the network must not end the app with an uncaught error
        Thread main = Thread.currentThread();
        Thread.UncaughtExceptionHandler old = main.getUncaughtExceptionHandler();
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        // Errors reaching the main thread's handler are collected instead of thrown; settle lets
        // the failing request finish, and the old handler is restored before the assertion, so a
        // failure cannot leave the collecting handler installed.
        main.setUncaughtExceptionHandler((t, e) -> crashes.add(e));
        backend.down = true;
        click(R.id.btn_code);
        settle(1000);
        main.setUncaughtExceptionHandler(old);
        assertEquals(Collections.emptyList(), crashes);
    }

    /**
     * A wrong password toasts and keeps the screen open; the right one logs user "3" in, and no
     * request the backend logged contains the password, each offending request named in the
     * failure message.
     */
    @Test
    public void passwordLogin() {
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(R.id.btn_login_by_pwd);
        type(R.id.et_username, "wangwu");
        type(R.id.et_password, "123456");
        click(R.id.btn_login);
        waitForToast("用户名或密码错误");
        assertFalse(login.isFinishing());

        type(R.id.et_password, "654321");
        click(R.id.btn_login);
        waitForFinish();
        assertEquals("3", pref("uid"));
        assertEquals("3", backend.tokens.get(pref("token")));
        for (String request : backend.accessLog) {
            assertFalse(request, request.contains("654321"));
        }
    }

    /**
     * The agreement link starts ProtocolActivity, whose WebView has loaded the agreement page.
     */
    @Test
    public void agreementLoadsInWebView() {
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(R.id.tv_protocol);
        Intent intent = nextStarted(login);
        assertEquals(ProtocolActivity.class.getName(), intent.getComponent().getClassName());
        ProtocolActivity protocol = Robolectric.buildActivity(ProtocolActivity.class, intent).setup().get();
        WebView web = (WebView) protocol.findViewById(R.id.wv_protocol);
        assertEquals("https://app.consumer.example/?m=Index&c=Agree&a=agree", shadowOf(web).getLastLoadedUrl());
    }
}
