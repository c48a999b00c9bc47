/*
 * Lets a user pay a bill at a shop by WeChat or Alipay while choosing how many coupons from one
 * coupon activity to use. On start it loads the coupon's details from the server into fields and
 * views. Typing an amount works out how many coupons that amount allows, and the add and subtract
 * controls move the chosen count within that limit. Pressing pay builds an order JSON, encrypts it
 * in RSA chunks, sends it to confirmOrder, decrypts the reply and hands its pay parameters to the
 * chosen payment SDK. Alipay's outcome comes back through mHandler, which checks the order on the
 * server using the order number kept in HttpHelper.ordersn.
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.altevan.consumer.R;
import com.altevan.consumer.base.BaseActivity;
import com.altevan.consumer.coupon.CouponDetailActivity;
import com.altevan.consumer.entity.PayResult;
import com.altevan.consumer.login.LoginActivity;
import com.altevan.consumer.login.MainActivity;
import com.altevan.consumer.net.HttpHelper;
import com.altevan.consumer.util.Constant;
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
 * Serves as its own click listener for the coupon row, the pay button and the add and subtract
 * controls, and as the text watcher of the cash field, so all user input arrives through onClick
 * and onTextChanged.
 */
public class PayBillCouponActivity extends BaseActivity implements View.OnClickListener, TextWatcher {

    /**
     * Message code that the Alipay worker thread puts on its result message; mHandler only acts on
     * messages carrying this value.
     */
    private static final int SDK_PAY_FLAG = 1;

    public static final String RSA_PUBLIC = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCnxj/9qwVfgoUh/y2W89L6BkRAFljhNhgPdyPuBV64bfQNN1PjbCzkIM6qRdKBoLPXmKKMiFYnkd6rAoprih3/PrQEB/VsW8OoM8fxn67UDYuyBTqA23MML9q1+ilIZwBC2AQ2UBVOrFXfFl75p6/B5KsiNG9zpgmLCUYuLkxpLQIDAQAB";

    private EditText etPayCash;
    private RadioGroup rgPay;
    private Button btnPay;

    private LinearLayout llCoupon;
    private TextView tvShopTitle, tvNumber, tvPrice, tvSub, tvSelectNum, tvAdd, tvEnableNum;

    private SharedPreferences sp;
    /**
     * shopid, cid and waiterid come from the launching intent; amount, shopname, sendShopid, aid,
     * price, activityName and scopename are filled by takeSingleCoupon; isselect is set again on
     * each pay press. Until the coupon request succeeds, the server-filled fields keep their
     * initial values, and amount stays null.
     */
    private String shopid, cid, amount, shopname, sendShopid, aid = "", waiterid, activityName = "", scopename = "", isselect = "0";
    /**
     * num is how many coupons the typed total allows, couponNum the remaining stock from the
     * server, resultNum the smaller of the two, selectNum the count the user chose, and enableNum
     * the count shown as still selectable.
     */
    private int num = 0, couponNum = 0, resultNum = 0, enableNum = 0, selectNum = 0;
    private String price;
    private TextView tvDescribe;
    private TextView tvShopName;
    private ProgressBar dialog;

    /**
     * Views and listeners must be bound before takeSingleCoupon runs, because its main-thread
     * callbacks write straight into tvShopTitle, tvNumber, tvPrice and the other labels.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_home_pay_bill_coupon);

        // The "consumer" preferences supply the uid and token sent with every request here, and
        // they receive the coupon_change flag after a confirmed Alipay payment.
        sp = getSharedPreferences("consumer", MODE_PRIVATE);
        dialog = (ProgressBar) findViewById(R.id.pb_loading);

        Intent intent1 = getIntent();
        shopid = intent1.getStringExtra("shopid");
        cid = intent1.getStringExtra("cid");
        waiterid = intent1.getStringExtra("waiterid");

        etPayCash = (EditText) findViewById(R.id.et_pay_cash);
        etPayCash.addTextChangedListener(this);
        rgPay = (RadioGroup) findViewById(R.id.rg_pay);
        btnPay = (Button) findViewById(R.id.btn_pay);
        btnPay.setOnClickListener(this);
        tvShopTitle = (TextView) findViewById(R.id.tv_shop_title);

        tvShopName = (TextView) findViewById(R.id.tv_shop_name);
        tvDescribe = (TextView) findViewById(R.id.tv_describe);


        llCoupon = (LinearLayout) findViewById(R.id.ll_coupon);
        llCoupon.setOnClickListener(this);
        tvNumber = (TextView) findViewById(R.id.tv_number);
        tvPrice = (TextView) findViewById(R.id.tv_price);
        tvEnableNum = (TextView) findViewById(R.id.tv_enable_num);

        tvAdd = (TextView) findViewById(R.id.tv_add);
        tvAdd.setOnClickListener(this);
        tvSub = (TextView) findViewById(R.id.tv_sub);
        tvSub.setOnClickListener(this);
        tvSelectNum = (TextView) findViewById(R.id.tv_select_num);

        takeSingleCoupon();
    }

    /**
     * Fetches the coupon for cid at shopid. The spinner is shown when the subscription starts and
     * hidden in both the success and error callbacks. Results are handled on the main thread so
     * the views can be updated directly.
     */
    private void takeSingleCoupon() {
        HttpHelper.getInstance().service.takeSingleCoupon(cid, shopid, sp.getString("token", ""))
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
                        Log.e("paylog", "" + s);

                        dialog.setVisibility(View.GONE);

                        try {
                            JSONObject jsonObject = new JSONObject(s);
                            // Code "0" means success. Any other code shows the server's message
                            // and leaves the fields as they were.
                            if ("0".equals(jsonObject.optString("code"))) {
                                // Each getString throws JSONException when a key is missing. The
                                // catch below only prints it, so fields read before the missing
                                // key keep their new values and later ones keep their old values.
                                JSONObject jsonObject1 = jsonObject.getJSONObject("data");
                                amount = jsonObject1.getString("amount");
                                shopname = jsonObject1.getString("shopname");
                                tvShopTitle.setText(shopname);
                                aid = jsonObject1.getString("aid");
                                price = jsonObject1.getString("price");
                                activityName = jsonObject1.getString("activityName");
                                scopename = jsonObject1.getString("scope");
                                tvShopName.setText(jsonObject1.getString("sendshopname"));
                                tvDescribe.setText(jsonObject1.getString("describe"));
                                // The count arrives as a string. Once parsed, couponNum is the
                                // upper bound that tv_add lets selectNum reach.
                                couponNum = Integer.parseInt(jsonObject1.getString("number"));
                                tvNumber.setText("剩余" + couponNum + "张券");
                                tvPrice.setText("原价：  ￥" + price);

                                // sendShopid comes from the coupon data and is kept separate from
                                // the intent's shopid; the order sends shopid as sid and
                                // sendShopid inside orderdetailarr.
                                sendShopid = jsonObject1.getString("shopid");
                            } else {
                                Toast.makeText(PayBillCouponActivity.this, jsonObject.optString("message"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // On a network or parse error the spinner is hidden with no message, and
                        // the fields keep their defaults.
                        dialog.setVisibility(View.GONE);
                    }
                });
    }

    @Override
    public void onClick(View v) {
        // The coupon row opens the detail screen for the same cid. The pay button places an order.
        // tv_sub and tv_add change the chosen coupon count.
        switch (v.getId()) {
            case R.id.ll_coupon:
                Intent intent = new Intent(PayBillCouponActivity.this, CouponDetailActivity.class);
                intent.putExtra("cid", cid);
                startActivity(intent);
                break;
            case R.id.btn_pay:
                // An empty stored uid counts as logged out. The user is sent to LoginActivity, and
                // no order is built.
                if (TextUtils.isEmpty(sp.getString("uid", ""))) {
                    Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show();
                    intent = new Intent(this, LoginActivity.class);
                    startActivity(intent);
                    return;
                }
                // Only emptiness is checked here. The text goes into ordertotal exactly as typed.
                if (TextUtils.isEmpty(etPayCash.getText().toString())) {
                    Toast.makeText(this, "请输入金额", Toast.LENGTH_SHORT).show();
                    return;
                }
                // If neither payment button is checked, no case matches and the press does
                // nothing.
                switch (rgPay.getCheckedRadioButtonId()) {
                    case R.id.rb_wechat_pay:
                        JSONArray jsonArray = new JSONArray();
                        JSONObject jsonObject = new JSONObject();
                        try {
                            // isselect becomes "1" whenever at least one coupon is chosen,
                            // otherwise "0".
                            isselect = "0";
                            if (selectNum != 0) {
                                isselect = "1";
                            }
                            jsonObject.put("apptype", "1");
                            jsonObject.put("uid", sp.getString("uid", ""));
                            jsonObject.put("sid", shopid);
                            jsonObject.put("aid", aid);
                            jsonObject.put("waiterid", waiterid);
                            jsonObject.put("isactivity", "1");
                            jsonObject.put("isselect", isselect);
                            // This branch sends paytype "2"; the Alipay branch builds the same
                            // fields with paytype "1".
                            jsonObject.put("paytype", "2");
                            jsonObject.put("ordertotal", etPayCash.getText().toString());
                            jsonObject.put("productname", shopname);
                            jsonObject.put("productdetail", activityName);
                            // The detail is a single array entry of six comma-joined values. For
                            // example, cid "12", sendShopid "5", selectNum 2, couponNum 10, scope
                            // "all" and price "30" give "12,5,2,10,all,30".
                            jsonArray.put(cid + "," + sendShopid + "," + selectNum + "," + couponNum + "," + scopename + "," + price);
                            jsonObject.put("orderdetailarr", jsonArray);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        Log.e("paylog", "" + jsonObject.toString());
                        String strJSON = "";
                        // the order JSON is RSA-encrypted in chunks of 70 characters, joined by commas
                        List<String> strList = getDivLines(jsonObject.toString(), 70);
                        for (int i = 0; i < strList.size(); i++) {
                            strJSON += Rsa.encryptByPublic(strList.get(i)) + ",";
                        }

                        // The loop leaves a trailing comma after the last encrypted chunk, and
                        // substring drops that one character before sending.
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

                                                // On success the data field holds comma-separated
                                                // encrypted chunks. Each is decrypted with the
                                                // public key and the pieces are joined in order back
                                                // into one JSON text holding pay_param and ordersn.
                                                String split[] = result.optString("data").split(",");
                                                String orderDetail = "";
                                                for (int i = 0; i < split.length; i++) {
                                                    orderDetail += Rsa.decryptByPublic(split[i]);
                                                }
                                                JSONObject jsonPay = new JSONObject(orderDetail);
                                                JSONObject payParam = jsonPay.optJSONObject("pay_param");
                                                // The order number goes into the static
                                                // HttpHelper.ordersn, where other code such as
                                                // mHandler's status check reads it after payment.
                                                HttpHelper.ordersn = jsonPay.getString("ordersn");

                                                // Each pay press creates and registers a new API
                                                // instance with Constant.WX_APP_ID. The PayReq
                                                // fields are copied one to one from the pay_param
                                                // object, and sendReq hands the request to WeChat.
                                                // No WeChat payment result is handled in this class.
                                                IWXAPI api = WXAPIFactory.createWXAPI(PayBillCouponActivity.this, Constant.WX_APP_ID);
                                                api.registerApp(Constant.WX_APP_ID);
                                                if (api != null) {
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
                                                    Toast.makeText(PayBillCouponActivity.this, "无法支付，请联系客服", Toast.LENGTH_SHORT).show();
                                                }
                                            } else if ("403".equals(result.optString("code"))) {
                                                Intent intent = new Intent(PayBillCouponActivity.this, LoginActivity.class);
                                                startActivity(intent);
                                            } else {
                                                Toast.makeText(PayBillCouponActivity.this, result.optString("message"), Toast.LENGTH_SHORT).show();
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
                    case R.id.rb_ali_pay:
                        // Builds the same order as the WeChat branch except for paytype, then
                        // encrypts and sends it the same way.
                        jsonArray = new JSONArray();
                        jsonObject = new JSONObject();
                        try {
                            isselect = "0";
                            if (selectNum != 0) {
                                isselect = "1";
                            }
                            jsonObject.put("apptype", "1");
                            jsonObject.put("uid", sp.getString("uid", ""));
                            jsonObject.put("sid", shopid);
                            jsonObject.put("aid", aid);
                            jsonObject.put("waiterid", waiterid);
                            jsonObject.put("isactivity", "1");
                            jsonObject.put("isselect", isselect);
                            jsonObject.put("paytype", "1");
                            jsonObject.put("ordertotal", etPayCash.getText().toString());
                            jsonObject.put("productname", shopname);
                            jsonObject.put("productdetail", activityName);
                            jsonArray.put(cid + "," + sendShopid + "," + selectNum + "," + couponNum + "," + scopename + "," + price);
                            jsonObject.put("orderdetailarr", jsonArray);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        strJSON = "";
                        strList = getDivLines(jsonObject.toString(), 70);
                        for (int i = 0; i < strList.size(); i++) {
                            strJSON += Rsa.encryptByPublic(strList.get(i)) + ",";
                        }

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
                                        Log.e("paylog", "" + s);
                                        dialog.setVisibility(View.GONE);
                                        try {
                                            JSONObject result = new JSONObject(s);
                                            if ("0".equals(result.optString("code"))) {

                                                String split[] = result.optString("data").split(",");
                                                String orderDetail = "";
                                                for (int i = 0; i < split.length; i++) {
                                                    orderDetail += Rsa.decryptByPublic(split[i]);
                                                }
                                                JSONObject jsonPay = new JSONObject(orderDetail);
                                                // Here pay_param is read as a string, the order
                                                // string that PayTask takes, while the WeChat branch
                                                // reads it as an object of separate fields.
                                                final String payInfo = jsonPay.getString("pay_param");
                                                HttpHelper.ordersn = jsonPay.getString("ordersn");
                                                // PayTask.pay blocks until the Alipay flow ends, so
                                                // it runs on a new thread. Its raw result is posted
                                                // to mHandler as an SDK_PAY_FLAG message so that the
                                                // result is handled on the main thread.
                                                Runnable payRunnable = new Runnable() {

                                                    @Override
                                                    public void run() {
                                                        PayTask alipay = new PayTask(PayBillCouponActivity.this);
                                                        String result = alipay.pay(payInfo, true);

                                                        Message msg = new Message();
                                                        msg.what = SDK_PAY_FLAG;
                                                        msg.obj = result;
                                                        mHandler.sendMessage(msg);
                                                    }
                                                };

                                                Thread payThread = new Thread(payRunnable);
                                                payThread.start();
                                            } else if ("403".equals(result.optString("code"))) {
                                                Intent intent = new Intent(PayBillCouponActivity.this, LoginActivity.class);
                                                startActivity(intent);
                                            } else {
                                                Toast.makeText(PayBillCouponActivity.this, result.optString("message"), Toast.LENGTH_SHORT).show();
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
                break;
            case R.id.tv_sub:
                // Stepping down keeps selectNum at or above zero. enableNum rises by the same
                // step, so selectNum plus enableNum stays equal to the count set by onTextChanged.
                if (selectNum > 0) {
                    selectNum--;
                    tvSelectNum.setText(String.valueOf(selectNum));
                    enableNum++;
                    tvEnableNum.setText("可选" + enableNum + "张");
                } else {
                    Toast.makeText(this, "不能再减了", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.tv_add:
                // resultNum is the smaller of num and couponNum. For example, num 3 and couponNum
                // 2 give resultNum 2: selectNum can go 0 to 1 to 2 while enableNum shows 3, 2, 1,
                // and a third press shows the limit toast.
                if (num < couponNum) {
                    resultNum = num;
                } else {
                    resultNum = couponNum;
                }
                if (selectNum < resultNum) {
                    selectNum++;
                    tvSelectNum.setText(String.valueOf(selectNum));
                    enableNum--;
                    tvEnableNum.setText("可选" + enableNum + "张");
                } else {
                    Toast.makeText(this, "不能再加了", Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    /**
     * Splits inputString into consecutive pieces of length characters, with any shorter remainder
     * as the last piece. For example, 150 characters with length 70 gives pieces of 70, 70 and 10
     * characters. An empty string gives an empty list. A length of zero would throw
     * ArithmeticException on the modulo.
     */
    public List getDivLines(String inputString, int length) {
        List divList = new ArrayList();
        int remainder;
        int number;
        String childStr;
        remainder = inputString.length() % length;
        // number is the count of full pieces. Integer division already drops the remainder, so the
        // floor call changes nothing.
        number = (int) Math.floor(inputString.length() / length);
        String cStr;
        for (int index = 0; index < number; index++) {
            childStr = inputString.substring(index * length, (index + 1) * length);
            // Each full piece is also printed to standard output; the remainder piece is not.
            System.out.println(childStr);
            divList.add(childStr);
        }
        if (remainder > 0) {
            // Only runs when characters are left over after the full pieces, and takes everything
            // from the end of the last full piece.
            cStr = inputString.substring(number * length, inputString.length());
            divList.add(cStr);
        }
        return divList;
    }

    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, the main
     * thread, so handleMessage can touch views and show toasts.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SDK_PAY_FLAG: {
                    // PayResult parses the raw string returned by PayTask.pay, which the worker
                    // thread passed as msg.obj.
                    PayResult payResult = new PayResult((String) msg.obj);
                    // 支付宝返回此次支付结果及加签，建议对支付宝签名信息拿签约时支付宝提供的公钥做验签
                    payResult.getResult();

                    String resultStatus = payResult.getResultStatus();

                    // 判断resultStatus 为9000则代表支付成功
                    if (TextUtils.equals(resultStatus, "9000")) {
                        // 该笔订单是否真实支付成功，需要依赖服务端的异步通知。
                        HttpHelper.getInstance().service.orderStatus(HttpHelper.ordersn, sp.getString("token", ""))
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(new Action1<String>() {
                                    @Override
                                    public void call(String s) {
                                        try {
                                            JSONObject json = new JSONObject(s);
                                            if ("0".equals(json.getString("code"))) {
                                                // Any status other than "1" sets coupon_change to
                                                // "1" and opens MainActivity with show=coupon.
                                                // Status "1" does nothing visible, and a non-zero
                                                // code shows the server's message.
                                                if (!"1".equals(json.getJSONObject("data").getString("status"))) {
                                                    SharedPreferences.Editor editor = sp.edit();
                                                    editor.putString("coupon_change", "1");
                                                    // commit writes synchronously, so the flag is stored
                                                    // before MainActivity is started.
                                                    editor.commit();
                                                    Intent intent = new Intent(PayBillCouponActivity.this, MainActivity.class);
                                                    intent.putExtra("show", "coupon");
                                                    startActivity(intent);
                                                }
                                            } else {
                                                Toast.makeText(PayBillCouponActivity.this, json.getString("message"), Toast.LENGTH_SHORT).show();

                                            }

                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }, new Action1<Throwable>() {
                                    // Errors from the status query are swallowed, and the user
                                    // gets no message.
                                    @Override
                                    public void call(Throwable throwable) {

                                    }
                                });
                    } else {
                        // 判断resultStatus 为非“9000”则代表可能支付失败
                        // “8000”代表支付结果因为支付渠道原因或者系统原因还在等待支付结果确认，最终交易是否成功以服务端异步通知为准（小概率状态）
                        if (TextUtils.equals(resultStatus, "8000")) {
                            // Only "9000" leads to the server status check. "8000" and every other
                            // status just show a toast and leave the order number in
                            // HttpHelper.ordersn.
                            Toast.makeText(PayBillCouponActivity.this, "支付结果确认中", Toast.LENGTH_SHORT).show();

                        } else {
                            // 其他值就可以判断为支付失败，包括用户主动取消支付，或者系统返回的错误
                            Toast.makeText(PayBillCouponActivity.this, "支付失败", Toast.LENGTH_SHORT).show();

                        }
                    }
                    break;
                }
                default:
                    break;
            }
        }
    };

    /**
     * Required by TextWatcher. The coupon count is worked out in onTextChanged instead.
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    /**
     * Works out how many coupons the typed total allows by dividing it by the coupon's amount and
     * dropping the fraction. For example, "95" with amount "30" gives 3.17, cast to 3, and both
     * num and enableNum become 3. Until the coupon request fills amount, nothing is computed. Text
     * that is not a number shows a toast. An empty field clears the label but keeps the earlier
     * num and enableNum.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        try {
            if (TextUtils.isEmpty(s)) {
                tvEnableNum.setText("");
            } else {
                if (!TextUtils.isEmpty(amount)) {
                    num = (int) (Float.parseFloat(String.valueOf(s)) / Float.parseFloat(amount));
                    enableNum = num;
                    tvEnableNum.setText("可选" + num + "张");
                }
            }
        } catch (Exception e) {
            Toast.makeText(this, "请输入数字", Toast.LENGTH_SHORT).show();
        }
        // Every edit, valid or not, resets the chosen count to zero, so a selection never outlives
        // the total it was made against.
        selectNum = 0;
        tvSelectNum.setText(String.valueOf(selectNum));
    }

    /**
     * Required by TextWatcher and does nothing. All work happens in onTextChanged.
     */
    @Override
    public void afterTextChanged(Editable s) {

    }
}
