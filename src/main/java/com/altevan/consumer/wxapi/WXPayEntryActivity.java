/*
 * Shows the outcome of a WeChat payment and offers a follow-up action. onCreate builds the result
 * screen with both buttons hidden and hands the launching intent to the WeChat API, which calls
 * back onResp. onNewIntent does the same for an intent delivered to an instance that is already
 * running. onResp either asks the server for the order status or shows the failure state directly,
 * switching which image, text and button are visible. The shared preferences supply the token for
 * the status request, and onClick writes the coupon flag to them.
 */
package com.altevan.consumer.wxapi;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.altevan.consumer.R;
import com.altevan.consumer.base.BaseActivity;
import com.altevan.consumer.login.MainActivity;
import com.altevan.consumer.net.HttpHelper;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.json.JSONException;
import org.json.JSONObject;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class WXPayEntryActivity extends BaseActivity implements
        IWXAPIEventHandler, View.OnClickListener {

    private Button btnCoupon, btnTel;
    private IWXAPI api;
    private ImageView imgTradeOK, imgTradeNO;
    private TextView tvTradeOK, tvTradeNO;
    private SharedPreferences sp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pay_result);
        // The same private "consumer" file supplies the token read in onResp and receives the flag
        // written in onClick.
        sp = getSharedPreferences("consumer", MODE_PRIVATE);
        btnCoupon = (Button) findViewById(R.id.btn_coupon);
        // Both buttons stay hidden until onResp picks one, so if no response arrives neither is
        // shown.
        btnCoupon.setVisibility(View.GONE);
        btnCoupon.setOnClickListener(this);
        btnTel = (Button) findViewById(R.id.btn_tel);
        btnTel.setVisibility(View.GONE);
        btnTel.setOnClickListener(this);
        imgTradeOK = (ImageView) findViewById(R.id.img_trade_ok);
        imgTradeNO = (ImageView) findViewById(R.id.img_trade_no);
        tvTradeOK = (TextView) findViewById(R.id.tv_trade_ok);
        tvTradeNO = (TextView) findViewById(R.id.tv_trade_no);

        // api must be set here before any handleIntent call, because onNewIntent uses this field.
        api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
        api.handleIntent(getIntent(), this);

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent makes later getIntent calls return the newest one rather
        // than the launch intent.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    /**
     * Requests sent from WeChat are ignored; only payment responses change the screen.
     */
    @Override
    public void onReq(BaseReq req) {

    }

    @Override
    public void onResp(BaseResp resp) {
        // Any non-zero errCode takes the else branch and shows failure without contacting the
        // server.
        if (resp.errCode == 0) {
            // Even when the SDK reports errCode 0, the status is read back from the server for
            // HttpHelper.ordersn. The request runs on io and the views are updated on the main
            // thread. A failed request shows failure, as the result is then unknown.
            subscription = HttpHelper.getInstance().service.orderStatus(HttpHelper.ordersn,sp.getString("token", ""))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1<String>() {
                        @Override
                        public void call(String s) {

                            try {
                                JSONObject jsonObject = new JSONObject(s);
                                // Only a body whose "code" is "0" is read for a status; any other
                                // code shows the server's "message" as a toast, and the views stay
                                // as they were.
                                if ("0".equals(jsonObject.getString("code"))) {
                                    // Only the status "1" selects the failure layout; every other
                                    // value, including an unexpected one, shows success with the
                                    // coupon button.
                                    if ("1".equals(jsonObject.getJSONObject("data").getString("status"))) {//支付失败
                                        imgTradeNO.setVisibility(View.VISIBLE);
                                        tvTradeNO.setVisibility(View.VISIBLE);
                                        imgTradeOK.setVisibility(View.INVISIBLE);
                                        tvTradeOK.setVisibility(View.INVISIBLE);
                                        btnCoupon.setVisibility(View.GONE);
                                        btnTel.setVisibility(View.VISIBLE);
                                    } else {
                                        imgTradeOK.setVisibility(View.VISIBLE);
                                        tvTradeOK.setVisibility(View.VISIBLE);
                                        imgTradeNO.setVisibility(View.INVISIBLE);
                                        tvTradeNO.setVisibility(View.INVISIBLE);
                                        btnCoupon.setVisibility(View.VISIBLE);
                                        btnTel.setVisibility(View.GONE);
                                    }
                                } else {
                                    Toast.makeText(WXPayEntryActivity.this, jsonObject.getString("message"), Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException e) {
                                // A body that cannot be parsed, for example one without a "data"
                                // object, leaves the views as onCreate set them, with both buttons
                                // gone.
                                e.printStackTrace();
                            }
                        }
                    }, new Action1<Throwable>() {
                        // Runs on the main thread when the request fails, for example on a network
                        // or HTTP error.
                        @Override
                        public void call(Throwable throwable) {
                            imgTradeNO.setVisibility(View.VISIBLE);
                            tvTradeNO.setVisibility(View.VISIBLE);
                            imgTradeOK.setVisibility(View.INVISIBLE);
                            tvTradeOK.setVisibility(View.INVISIBLE);
                            btnCoupon.setVisibility(View.GONE);
                            btnTel.setVisibility(View.VISIBLE);
                        }
                    });
        } else {
            // Same layout as the request-error path, with the call button offered instead of the
            // coupon button.
            imgTradeNO.setVisibility(View.VISIBLE);
            tvTradeNO.setVisibility(View.VISIBLE);
            imgTradeOK.setVisibility(View.INVISIBLE);
            tvTradeOK.setVisibility(View.INVISIBLE);
            btnCoupon.setVisibility(View.GONE);
            btnTel.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_coupon:
                // commit writes synchronously, so "coupon_change" is already "1" when MainActivity
                // starts and reads the preferences.
                SharedPreferences.Editor ed = sp.edit();
                ed.putString("coupon_change", "1");
                ed.commit();
                Intent intent = new Intent(this, MainActivity.class);
                // The "show" extra with value "coupon" is passed to MainActivity.
                intent.putExtra("show", "coupon");
                startActivity(intent);
                break;
            case R.id.btn_tel:
                // ACTION_CALL places the call directly rather than opening the dialer, which
                // Android allows only when the CALL_PHONE permission is granted.
                Intent intent1 = new Intent(Intent.ACTION_CALL, Uri.parse("tel:000-00000000"));
                startActivity(intent1);
                break;
        }
    }
}
