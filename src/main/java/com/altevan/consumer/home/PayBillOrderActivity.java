/*
 * Runs the pay-a-bill screen for one shop, taking the shop and waiter ids from the launching
 * Intent. onCreate loads the shop's name, scope and first activity's coupons into a list shown by
 * PayOrderAdapter, and the amount typed into the cash field sets how many coupons may be picked
 * through the adapter's canAddNum/onAddNum/onSubNum callbacks. On pay, the order and the picked
 * coupon counts are built into JSON, split into 70-character pieces, each RSA-encrypted and joined
 * with commas, then sent to confirmOrder. The decrypted reply starts either a WeChat PayReq or an
 * Alipay PayTask, and the Alipay result returns through mHandler, which checks the order status
 * using the order number kept in HttpHelper.ordersn.
 */
package com.altevan.consumer.home;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.google.gson.Gson;
import com.altevan.consumer.R;
import com.altevan.consumer.adapter.PayOrderAdapter;
import com.altevan.consumer.base.BaseActivity;
import com.altevan.consumer.coupon.CouponDetailActivity;
import com.altevan.consumer.entity.ActivityDetail;
import com.altevan.consumer.entity.Coupon;
import com.altevan.consumer.entity.PayOrderData;
import com.altevan.consumer.entity.PayResult;
import com.altevan.consumer.login.LoginActivity;
import com.altevan.consumer.login.MainActivity;
import com.altevan.consumer.net.HttpHelper;
import com.altevan.consumer.util.Rsa;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * Serves as its own click, text-change, adapter-count and list-item listener, so the typed amount,
 * the coupon picks and the pay button all share the fields below.
 */
public class PayBillOrderActivity extends BaseActivity implements View.OnClickListener, TextWatcher, PayOrderAdapter.MyNumCall, AdapterView.OnItemClickListener{
    private ListView lvCoupon;
    private ImageView imgDownMore;
    private LinearLayout llMore;
    private TextView tvShopName, tvEnableNum;
    private SharedPreferences sp;
    /**
     * The same list object is passed to the adapter, so it is refilled in place with clear and
     * addAll rather than replaced, keeping the adapter pointed at it.
     */
    private List<Coupon> list = new ArrayList<>();
    private PayOrderAdapter adapter;
    private EditText etPayCash;
    private RadioGroup rgPay;
    private RadioButton rbAliPay;
    private Button btnPay;
    public static final String RSA_PUBLIC = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDDI6d306Q8fIfCOaTXyiUeJHkrIvYISRcc73s3vF1ZT7XN8RNPwJxo8pWaJMmvyTn9N4HQ632qJBVHf8sxHi/fEsraprwCtzvzQETrNRwVxLO5jVmRGi60j8Ue1efIlzPXV9je9mkjzOmdssymZkh2QhUrCmZYI/FCEa3/cNMW0QIDAQAB";
    /**
     * aid, isactivity and activityName keep their defaults ("0", "0", "000") unless the shop reply
     * carries an activity; an empty amount means no coupon count is ever computed from the typed
     * total.
     */
    private String shopid, shopName, waiterid, aid = "0", isactivity = "0", isselect = "0", activityName = "000", amount = "", scopename;
    /**
     * Number of coupons the typed total allows; it is only recomputed when amount is set, and the
     * adapter callbacks subtract the current picks from it.
     */
    private int num = 0;
    /**
     * A ProgressBar in the layout, shown while a request runs and hidden when it ends either way.
     */
    ProgressBar dialog;
    private View payLine;
    /**
     * Message code that the Alipay worker thread posts to mHandler so the pay result is handled on
     * the main thread.
     */
    private static final int SDK_PAY_FLAG = 1;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_pay_bill);
        sp = getSharedPreferences("consumer", MODE_PRIVATE);
        llMore = (LinearLayout) findViewById(R.id.ll_more);
        llMore.setOnClickListener(this);
        rgPay = (RadioGroup) findViewById(R.id.rg_pay);
        rbAliPay = (RadioButton) findViewById(R.id.rb_ali_pay);
        payLine = findViewById(R.id.pay_line);
        lvCoupon = (ListView) findViewById(R.id.lv_coupon);
        lvCoupon.setOnItemClickListener(this);
        adapter = new PayOrderAdapter(this, list, this);
        lvCoupon.setAdapter(adapter);
        imgDownMore = (ImageView) findViewById(R.id.img_down_more);
        shopid = getIntent().getStringExtra("shopid");
        waiterid = getIntent().getStringExtra("waiterid");
        tvShopName = (TextView) findViewById(R.id.tv_shop_name);
        etPayCash = (EditText) findViewById(R.id.et_pay_cash);
        etPayCash.addTextChangedListener(this);
        tvEnableNum = (TextView) findViewById(R.id.tv_enable_num);
        btnPay = (Button) findViewById(R.id.btn_pay);
        btnPay.setOnClickListener(this);
        dialog = (ProgressBar) findViewById(R.id.pb_loading);
        // Fetches the shop's order activity with the saved token; an empty string is sent when no
        // token is stored.
        HttpHelper.getInstance().service.getOrderActivity(shopid, sp.getString("token", ""))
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
                        Log.e("PayBillOrder", "" + s);
                        dialog.setVisibility(View.GONE);
                        try {
                            JSONObject jsonObject = new JSONObject(s);
                            // A code of "0" is success; any other code only shows the server's
                            // message and leaves the defaults and empty list in place.
                            if ("0".equals(jsonObject.optString("code"))) {
                                Gson gson = new Gson();
                                PayOrderData pod = gson.fromJson(jsonObject.optJSONObject("data").toString(), PayOrderData.class);
                                shopName = pod.getShopname();
                                scopename = pod.getScope();
                                tvShopName.setText(shopName);
                                // Only the first activity is used; with none, isactivity stays "0"
                                // and the coupon list stays empty.
                                if (pod.getActivity() != null && pod.getActivity().size() != 0) {
                                    isactivity = "1";
                                    ActivityDetail ad = pod.getActivity().get(0);
                                    aid = ad.getAid();
                                    activityName = ad.getActivityName();
                                    // amount is the spend per coupon that onTextChanged divides
                                    // the typed total by.
                                    amount = ad.getAmount();
                                    List<Coupon> listCoupon = ad.getCoupon();
                                    list.clear();
                                    list.addAll(listCoupon);
                                    // Refresh the list after replacing its contents so the adapter
                                    // redraws with the new coupons.
                                    adapter.notifyDataSetChanged();
                                }

                            } else {
                                Toast.makeText(PayBillOrderActivity.this, jsonObject.optString("message"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // A failed request only hides the spinner; no message is shown and the
                        // fields keep their defaults.
                        dialog.setVisibility(View.GONE);
                    }
                });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_more:
                // Tapping the "more" row toggles the Alipay option and turns the arrow between 180
                // and 360 degrees, so it points down again when the option is hidden.
                if (rbAliPay.getVisibility() == View.GONE) {
                    rbAliPay.setVisibility(View.VISIBLE);
                    imgDownMore.setRotation(180);
                } else {
                    rbAliPay.setVisibility(View.GONE);
                    imgDownMore.setRotation(360);
                }
                // The divider line is toggled on its own, so it stays in step with the Alipay
                // option only as long as both start with matching visibility.
                if(payLine.getVisibility() == View.GONE){
                    payLine.setVisibility(View.VISIBLE);
                }else{
                    payLine.setVisibility(View.GONE);
                }
                break;
            case R.id.btn_pay:
                // An empty stored uid is taken as not logged in: the user is told to log in and
                // sent to LoginActivity, and no order is built.
                if (TextUtils.isEmpty(sp.getString("uid", ""))) {
                    Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent(this, LoginActivity.class);
                    startActivity(intent);
                } else {
                    // An empty amount field stops the order with a prompt to enter an amount; the
                    // value itself is sent as typed.
                    if (TextUtils.isEmpty(etPayCash.getText().toString())) {
                        Toast.makeText(this, "请输入金额", Toast.LENGTH_SHORT).show();
                    }else {
                        // The checked radio button picks the payment path; with neither button
                        // checked nothing happens.
                        switch (rgPay.getCheckedRadioButtonId()) {
                            case R.id.rb_wechat_pay://微信支付
                                JSONArray jsonArray = new JSONArray();
                                JSONObject jsonObject = new JSONObject();
                                try {
                                    // Reset first so a previous tap cannot leave it at "1"; it
                                    // becomes "1" when any coupon row has a nonzero pick.
                                    isselect = "0";
                                    for (int i = 0; i < adapter.getCount(); i++) {
                                        if (adapter.getSelectNum()[i] != 0) {
                                            isselect = "1";
                                        }
                                        // Each coupon row becomes one comma-joined string of cid,
                                        // shop id, picked count, stock number parsed as an int,
                                        // the shop scope and the price; rows with zero picks are
                                        // still sent.
                                        jsonArray.put(adapter.getList().get(i).getCid() + "," + adapter.getList().get(i).getShopid() + "," + adapter.getSelectNum()[i] + "," + Integer.parseInt(adapter.getList().get(i).getNumber()) + "," + scopename + "," + adapter.getList().get(i).getPrice());
                                    }
                                    jsonObject.put("apptype", "1");
                                    jsonObject.put("uid", sp.getString("uid", ""));
                                    jsonObject.put("sid", shopid);
                                    jsonObject.put("aid", aid);
                                    jsonObject.put("waiterid", waiterid);
                                    jsonObject.put("isactivity", isactivity);
                                    jsonObject.put("isselect", isselect);
                                    // paytype "2" marks the WeChat order here, against "1" in the
                                    // Alipay branch; the rest of the payload is built the same
                                    // way.
                                    jsonObject.put("paytype", "2");
                                    jsonObject.put("ordertotal", etPayCash.getText().toString());
                                    jsonObject.put("productname", shopName);
                                    jsonObject.put("productdetail", activityName);
                                    jsonObject.put("orderdetailarr", jsonArray);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                String strJSON = "";
                                // The JSON is cut into 70-character pieces, each piece encrypted
                                // on its own and followed by a comma, so a 150-character payload
                                // yields three ciphertexts.
                                List<String> strList = getDivLines(jsonObject.toString(), 70);
                                for (int i = 0; i < strList.size(); i++) {
                                    strJSON += Rsa.encryptByPublic(strList.get(i)) + ",";
                                }
                                Log.e("PayBillOrder", "" + strJSON);
                                // substring drops the trailing comma left by the loop, so the
                                // server receives the ciphertexts separated by single commas.
                                HttpHelper.getInstance().service.confirmOrder(strJSON.substring(0, strJSON.length() - 1), sp.getString("token", ""))
                                        .subscribeOn(Schedulers.io())
                                        .doOnSubscribe(new Action0() {
                                            @Override
                                            public void call() {
                                                dialog.setVisibility(View.VISIBLE);
                                            }
                                        })
                                        .observeOn(AndroidSchedulers.mainThread())
                                        .subscribe(new Action1<String>() {
                                            @Override
                                            public void call(String s) {
                                                dialog.setVisibility(View.GONE);
                                                try {
                                                    JSONObject result = new JSONObject(s);
                                                    if ("0".equals(result.optString("code"))) {
                                                        // The reply's data field mirrors the request:
                                                        // comma-separated encrypted pieces that are each
                                                        // decrypted with the public key and concatenated
                                                        // back into one JSON text.
                                                        String[] dataArray = result.optString("data").split(",");
                                                        String orderDetail = "";

                                                        for (int i = 0; i < dataArray.length; i++) {
                                                            orderDetail += Rsa.decryptByPublic(dataArray[i]);
                                                        }
                                                        JSONObject jsonPay = new JSONObject(orderDetail);
                                                        JSONObject payParam = jsonPay.optJSONObject("pay_param");
                                                        // The order number is stored in a static field on
                                                        // HttpHelper so that code outside this callback,
                                                        // such as mHandler's status check, can read it
                                                        // later.
                                                        HttpHelper.ordersn = jsonPay.getString("ordersn");
                                                        IWXAPI api = WXAPIFactory.createWXAPI(PayBillOrderActivity.this, "YOUR_WECHAT_APP_ID");
                                                        api.registerApp("YOUR_WECHAT_APP_ID");
                                                        if (api != null) {
                                                            // Every PayReq field is copied from the pay_param
                                                            // object; getString throws JSONException if any key
                                                            // is missing, which the catch below only logs, so no
                                                            // request is sent.
                                                            PayReq req = new PayReq();
                                                            req.appId = payParam.getString("appid");
                                                            req.partnerId = payParam.getString("partnerid");
                                                            req.prepayId = payParam.getString("prepayid");
                                                            req.nonceStr = payParam.getString("noncestr");
                                                            req.timeStamp = payParam.getString("timestamp");
                                                            req.packageValue = payParam.getString("package");
                                                            req.sign = payParam.getString("sign");
                                                            api.sendReq(req);
                                                        } else {
                                                            Toast.makeText(PayBillOrderActivity.this, "无法支付，请联系客服", Toast.LENGTH_SHORT).show();
                                                        }
                                                    }else if("403".equals(result.optString("code"))){
                                                        Intent intent = new Intent(PayBillOrderActivity.this, LoginActivity.class);
                                                        startActivity(intent);
                                                    }
                                                    else {
                                                        Toast.makeText(PayBillOrderActivity.this, result.optString("message"), Toast.LENGTH_SHORT).show();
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
                                break;
                            case R.id.rb_ali_pay://阿里支付
                                JSONArray jArray = new JSONArray();
                                JSONObject obj = new JSONObject();
                                try {
                                    isselect = "0";
                                    for (int i = 0; i < adapter.getCount(); i++) {
                                        if (adapter.getSelectNum()[i] != 0) {
                                            isselect = "1";
                                        }
                                        jArray.put(adapter.getList().get(i).getCid() + "," + adapter.getList().get(i).getShopid() + "," + adapter.getSelectNum()[i] + "," + Integer.parseInt(adapter.getList().get(i).getNumber()) + "," + scopename + "," + adapter.getList().get(i).getPrice());
                                    }
                                    obj.put("apptype", "1");
                                    obj.put("uid", sp.getString("uid", ""));
                                    obj.put("sid", shopid);
                                    obj.put("aid", aid);
                                    obj.put("waiterid", waiterid);
                                    obj.put("isactivity", isactivity);
                                    obj.put("isselect", isselect);
                                    obj.put("paytype", "1");
                                    obj.put("ordertotal", etPayCash.getText().toString());
                                    obj.put("productname", shopName);
                                    obj.put("productdetail", activityName);
                                    obj.put("orderdetailarr", jArray);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                String aliSJON = "";
                                List<String> payList = getDivLines(obj.toString(), 70);
                                for (int i = 0; i < payList.size(); i++) {
                                    aliSJON += Rsa.encryptByPublic(payList.get(i)) + ",";
                                }
                                Log.e("PayBillOrder", "" + aliSJON);
                                HttpHelper.getInstance().service.confirmOrder(aliSJON.substring(0, aliSJON.length() - 1), sp.getString("token", ""))
                                        .subscribeOn(Schedulers.io())
                                        .doOnSubscribe(new Action0() {
                                            @Override
                                            public void call() {
                                                dialog.setVisibility(View.VISIBLE);
                                            }
                                        })
                                        .observeOn(AndroidSchedulers.mainThread())
                                        .subscribe(new Action1<String>() {
                                            @Override
                                            public void call(String s) {
                                                dialog.setVisibility(View.GONE);
                                                try {
                                                    final JSONObject result = new JSONObject(s);
                                                    if ("0".equals(result.optString("code"))) {
                                                        String[] dataArray = result.optString("data").split(",");
                                                        String orderDetail = "";

                                                        for (int i = 0; i < dataArray.length; i++) {
                                                            orderDetail += Rsa.decryptByPublic(dataArray[i]);
                                                        }
                                                        JSONObject jsonPay = new JSONObject(orderDetail);
                                                        // Unlike the WeChat branch, pay_param is read here
                                                        // as a single string and handed unchanged to the
                                                        // Alipay SDK.
                                                        final String payInfo = jsonPay.getString("pay_param");
                                                        HttpHelper.ordersn = jsonPay.getString("ordersn");
                                                        // PayTask.pay blocks until the Alipay flow ends, so
                                                        // it runs on its own thread and posts the raw result
                                                        // back through mHandler instead of touching views.
                                                        Runnable payRunnable = new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                PayTask alipay = new PayTask(PayBillOrderActivity.this);
                                                                String result = alipay.pay(payInfo, true);
                                                                Message msg = new Message();
                                                                msg.what = SDK_PAY_FLAG;
                                                                msg.obj = result;
                                                                mHandler.sendMessage(msg);
                                                            }
                                                        };
                                                        Thread payThread = new Thread(payRunnable);
                                                        payThread.start();
                                                    }else if("403".equals(result.optString("code"))){
                                                        Intent intent = new Intent(PayBillOrderActivity.this, LoginActivity.class);
                                                        startActivity(intent);
                                                    }
                                                    else {
                                                        Toast.makeText(PayBillOrderActivity.this, result.optString("message"), Toast.LENGTH_SHORT).show();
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
                                break;
                        }
                    }

                }
                break;
        }
    }

    /**
     * Created in a field initializer, so it is bound to the thread that constructs the activity,
     * the main thread, and the toasts and network calls below start from there.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SDK_PAY_FLAG: {
                    PayResult payResult = new PayResult((String) msg.obj);
                    // Parses the raw SDK result before the status code is read from it.
                    payResult.getResult();
                    String resultStatus = payResult.getResultStatus();
                    // resultStatus 为“9000”则代表支付成功
                    if (TextUtils.equals(resultStatus, "9000")) {
                        // On success the server is asked for the status of the order saved in
                        // HttpHelper.ordersn, the number stored when confirmOrder replied.
                        HttpHelper.getInstance().service.orderStatus(HttpHelper.ordersn,sp.getString("token", ""))
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(new Action1<String>() {
                                    @Override
                                    public void call(String s) {
                                        try {
                                            JSONObject json = new JSONObject(s);
                                            if("0".equals(json.getString("code"))){
                                                // A status of "1" does nothing; any other status
                                                // marks coupon_change as "1" in preferences and
                                                // opens MainActivity on the coupon tab.
                                                if("1".equals(json.getJSONObject("data").getString("status"))){

                                                }else{
                                                    SharedPreferences.Editor editor = sp.edit();
                                                    editor.putString("coupon_change","1");
                                                    // commit writes synchronously, so the flag is stored
                                                    // before MainActivity starts and reads it.
                                                    editor.commit();
                                                    Intent intent = new Intent(PayBillOrderActivity.this,MainActivity.class);
                                                    intent.putExtra("show","coupon");
                                                    startActivity(intent);
                                                }
                                            }
                                            else{
                                                Toast.makeText(PayBillOrderActivity.this, json.getString("message"), Toast.LENGTH_SHORT).show();
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }, new Action1<Throwable>() {
                                    // A failed status request is ignored: no message and no
                                    // navigation.
                                    @Override
                                    public void call(Throwable throwable) {
                                    }
                                });

                    } else if (TextUtils.equals(resultStatus, "8000")) {
                        // Code "8000" is not treated as success or failure; the user is told the
                        // payment result is still being confirmed.
                        Toast.makeText(PayBillOrderActivity.this, "支付结果确认中", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(PayBillOrderActivity.this, "支付失败", Toast.LENGTH_SHORT).show();
                    }
                    break;
                }
                default:
                    break;
            }
        }
    };

    /**
     * Splits a string into consecutive pieces of the given length plus a shorter tail; an empty
     * string yields an empty list, and a zero length would fail on the modulo.
     */
    public List getDivLines(String inputString, int length) {
        List divList = new ArrayList();

        // For a 150-character input and length 70, remainder is 10 and number is 2, giving pieces
        // [0,70), [70,140) and [140,150).
        int remainder = inputString.length() % length;
        int number = (int) Math.floor(inputString.length() / length);
        String childStr;
        for (int i = 0; i < number; i++) {

            childStr = inputString.substring(i * length, (i + 1) * length);

            System.out.println(childStr);
            divList.add(childStr);
        }

        // The tail is added only when the length does not divide evenly, so a 140-character input
        // gives exactly two pieces and no empty one.
        if (remainder > 0) {
            String cStr = inputString.substring(number * length, inputString.length());
            divList.add(cStr);
        }
        return divList;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        try {
            // Clearing the field empties the label but leaves num at its last value.
            if (TextUtils.isEmpty(s)) {
                tvEnableNum.setText("");
            } else {
                if (!TextUtils.isEmpty(amount)) {
                    // The float quotient is truncated: typing 250 with an amount of 100 gives 2.5
                    // and num becomes 2; a non-numeric entry throws and drops into the catch
                    // below.
                    num = (int) (Float.parseFloat(String.valueOf(s)) / Float.parseFloat(amount));
                    Log.e("PayBillOrder", "---" + Double.parseDouble(String.valueOf(s)) + "----" + Double.parseDouble(amount));
                    tvEnableNum.setText("可选" + num + "张");
                }
            }
            // Any edit clears every coupon pick in the adapter's own count array, so picks made
            // under the old total cannot exceed the new allowance.
            int[] selectNum = adapter.getSelectNum();
            for (int i = 0; i < adapter.getSelectNum().length; i++) {
                selectNum[i] = 0;
            }
            adapter.notifyDataSetChanged();
        } catch (Exception e) {
            Toast.makeText(PayBillOrderActivity.this, "请输入数字", Toast.LENGTH_SHORT).show();
        }

    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public boolean canAddNum(int couponNum, int selected, int[] selectNum) {
        int enableNum = num;
        boolean canAdd = false;
        for (int i = 0; i < selectNum.length; i++) {
            enableNum -= selectNum[i];
        }
        if (enableNum > 0) {
            if (selected < couponNum) {
                canAdd = true;
            }
        } else {
            canAdd = false;
        }
        return canAdd;
    }

    @Override
    public void onAddNum(int couponNum, int[] selectNum) {
        int sumSelect = 0;
        for (int i = 0; i < selectNum.length; i++) {
            sumSelect += selectNum[i];
        }
        tvEnableNum.setText("可选" + (num - sumSelect) + "张");
    }

    @Override
    public void onSubNum(int couponNum, int[] selectNum) {
        int sumSelect = 0;
        for (int i = 0; i < selectNum.length; i++) {
            sumSelect += selectNum[i];
        }
        tvEnableNum.setText("可选" + (num - sumSelect) + "张");
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(this, CouponDetailActivity.class);
        intent.putExtra("cid", list.get(position).getCid());
        startActivity(intent);
    }
}
