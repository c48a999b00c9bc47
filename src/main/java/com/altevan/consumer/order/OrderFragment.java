/*
 * Loads the user's orders once, when its view is created, by calling myOrder with the uid and
 * token stored in the "consumer" preferences. On a "0" answer each order in "data" becomes a row
 * map, and the SimpleAdapter binds its four keys to the row's TextViews, replacing the previous
 * rows. A "403" opens LoginActivity and any other code shows the server's message. The request's
 * subscription is kept in the inherited subscription field.
 */
package com.altevan.consumer.order;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.altevan.consumer.R;
import com.altevan.consumer.base.BaseFragment;
import com.altevan.consumer.login.LoginActivity;
import com.altevan.consumer.net.HttpHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * The "order" tab (MainActivity makes it anew each time): the user's orders from myOrder, each
 * row with shop, amount, time and whether it is paid.
 */
public class OrderFragment extends BaseFragment {

    private Activity mActivity;
    private ProgressBar dialog;
    private SimpleAdapter adapter;
    /**
     * The adapter holds this same list, so it is cleared and refilled in place and then
     * notifyDataSetChanged is called; replacing the list object would detach it from the adapter.
     */
    private List<Map<String, String>> list = new ArrayList<>();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity, used as the Context for preferences, the adapter, intents and toasts.
        mActivity = getActivity();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_order, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        dialog = (ProgressBar) view.findViewById(R.id.pb_loading);
        ListView lvOrder = (ListView) view.findViewById(R.id.lv_order);
        // Keys map to views by position: shopname to tv_shop_name, amount to tv_amount, time to
        // tv_time, status to tv_status.
        adapter = new SimpleAdapter(mActivity, list, R.layout.adapter_order,
                new String[]{"shopname", "amount", "time", "status"},
                new int[]{R.id.tv_shop_name, R.id.tv_amount, R.id.tv_time, R.id.tv_status});
        lvOrder.setAdapter(adapter);
        // Called only here, so the orders are fetched once per created view.
        getOrder();
    }

    private void getOrder() {
        SharedPreferences sp = mActivity.getSharedPreferences("consumer", Context.MODE_PRIVATE);
        // A missing uid or token is sent as an empty string; the second subscribeOn makes
        // doOnSubscribe show the spinner on the main thread while the call runs on io.
        subscription = HttpHelper.getInstance().service.myOrder(sp.getString("uid", ""), sp.getString("token", ""))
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
                        dialog.setVisibility(View.GONE);
                        try {
                            JSONObject jsonObject = new JSONObject(s);
                            String code = jsonObject.optString("code");
                            if ("0".equals(code)) {
                                // Each order: shopname, ordertotal, addtime (unix seconds) and
                                // status ("1" unpaid, as orderStatus reports it).
                                JSONArray data = jsonObject.optJSONArray("data");
                                // One formatter per answer; SimpleDateFormat uses the device's
                                // default time zone and locale.
                                SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd HH:mm");
                                // Cleared only on a "0" answer, so any other outcome keeps the old
                                // rows.
                                list.clear();
                                for (int i = 0; i < data.length(); i++) {
                                    JSONObject order = data.optJSONObject(i);
                                    Map<String, String> map = new HashMap<>();
                                    map.put("shopname", order.optString("shopname"));
                                    // ordertotal is shown as given after the yuan sign, e.g.
                                    // "12.50" becomes ￥12.50.
                                    map.put("amount", "￥" + order.optString("ordertotal"));
                                    // Seconds become milliseconds by appending three zeros to the
                                    // text, e.g. "1500000000" becomes 1500000000000.
                                    map.put("time", sdf.format(Long.parseLong(order.optString("addtime") + "000")));
                                    // Any status other than "1", a missing one included, shows as
                                    // paid.
                                    map.put("status", "1".equals(order.optString("status")) ? "未支付" : "已支付");
                                    list.add(map);
                                }
                                adapter.notifyDataSetChanged();
                            } else if ("403".equals(code)) {
                                // Opened without the "flag" extra, so LoginActivity sets no
                                // particular result.
                                Intent intent = new Intent(mActivity, LoginActivity.class);
                                startActivity(intent);
                            } else {
                                Toast.makeText(mActivity, jsonObject.optString("message"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            // A body that doesn't parse is only logged; the spinner is already
                            // hidden.
                            e.printStackTrace();
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // On failure the old rows stay and no message is shown.
                        dialog.setVisibility(View.GONE);
                    }
                });
    }
}
