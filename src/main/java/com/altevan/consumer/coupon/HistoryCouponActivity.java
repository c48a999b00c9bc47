/*
 * Shows the user's coupon history and deletes selected records from it. onCreate wires the
 * ListView to an adapter over one shared list, then fetches the history; the reply replaces the
 * list's contents and refreshes the adapter. The toggle switches the adapter into selection mode
 * and reveals the delete button, whose ids go to deleteCoupon as one comma-joined string. Both
 * requests show the progress bar on subscribe, hide it on every outcome, and pass failure codes to
 * answerFailure.
 */
package com.altevan.consumer.coupon;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.altevan.consumer.R;
import com.altevan.consumer.adapter.HistoryCouponAdapter;
import com.altevan.consumer.base.BaseActivity;
import com.altevan.consumer.entity.Coupon;
import com.altevan.consumer.login.LoginActivity;
import com.altevan.consumer.net.HttpHelper;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * Coupon history (from CouponFragment): used and expired coupons; the toggle shows the boxes and
 * the selected records are deleted in one batch.
 */
public class HistoryCouponActivity extends BaseActivity {

    private ProgressBar dialog;
    private Button btnDelete;
    private SharedPreferences sp;
    /**
     * The single list shared with the adapter; a refresh replaces its contents rather than the
     * object, so the adapter keeps seeing it.
     */
    private List<Coupon> list = new ArrayList<>();
    private HistoryCouponAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history_coupon);
        // The "consumer" preferences supply uid and token, which are read again for every request.
        sp = getSharedPreferences("consumer", MODE_PRIVATE);
        dialog = (ProgressBar) findViewById(R.id.pb_loading);
        ListView lvCoupon = (ListView) findViewById(R.id.lv_coupon);
        adapter = new HistoryCouponAdapter(this, list);
        lvCoupon.setAdapter(adapter);
        btnDelete = (Button) findViewById(R.id.btn_delete);
        btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The selected ids are joined with commas into one request, e.g. ids 12 and 15
                // become "12,15"; with none selected, only a toast asks the user to choose.
                List<String> ids = adapter.getSelectedIds();
                if (ids.size() > 0) {
                    deleteCoupon(TextUtils.join(",", ids));
                } else {
                    Toast.makeText(HistoryCouponActivity.this, "请选择要删除优惠券", Toast.LENGTH_SHORT).show();
                }
            }
        });
        ToggleButton tBtnDelete = (ToggleButton) findViewById(R.id.t_btn_delete);
        tBtnDelete.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The toggle drives both the adapter's selection mode and the delete button, so
                // the button is visible exactly while the toggle is checked.
                adapter.isShowDelete(isChecked);
                btnDelete.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            }
        });
        getHistoryCoupon();
    }

    private void getHistoryCoupon() {
        // search "2": the used and expired coupons.
        HttpHelper.getInstance().service.getCoupon(sp.getString("uid", ""), "3", "2", "1", "200", sp.getString("token", ""))
                .subscribeOn(Schedulers.io())
                .doOnSubscribe(new Action0() {
                    @Override
                    public void call() {
                        // This runs on the main thread because the later subscribeOn(mainThread)
                        // governs doOnSubscribe, while the earlier subscribeOn(io) still carries
                        // the request itself to the io scheduler.
                        dialog.setVisibility(View.VISIBLE);
                    }
                })
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<String>() {
                    @Override
                    public void call(String s) {
                        // The spinner is hidden first, so it is cleared on every reply, including
                        // failure codes and text that does not parse.
                        dialog.setVisibility(View.GONE);
                        try {
                            JSONObject jsonObject = new JSONObject(s);
                            String code = jsonObject.optString("code");
                            // Only code "0" counts as success; any other code goes to
                            // answerFailure.
                            if ("0".equals(code)) {
                                // TypeToken keeps the generic element type, which Gson needs to
                                // build Coupon objects instead of plain maps.
                                Type type = new TypeToken<ArrayList<Coupon>>(){}.getType();
                                List<Coupon> listCoupon = new Gson().fromJson(jsonObject.optJSONArray("data").toString(), type);
                                // Clearing before addAll replaces the old rows rather than
                                // appending to them.
                                list.clear();
                                list.addAll(listCoupon);
                                adapter.notifyDataSetChanged();
                            } else {
                                answerFailure(jsonObject);
                            }
                        } catch (JSONException e) {
                            // Text that is not JSON is only logged; the screen keeps its old rows.
                            e.printStackTrace();
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // A network or other error only hides the spinner; no message is shown.
                        dialog.setVisibility(View.GONE);
                    }
                });
    }

    private void deleteCoupon(String ids) {
        HttpHelper.getInstance().service.delCoupon(ids, sp.getString("token", ""))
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
                            if ("0".equals(jsonObject.optString("code"))) {
                                // After a successful delete, updating the rows is left to
                                // adapter.updateData(); the history is not fetched again.
                                adapter.updateData();
                            } else {
                                answerFailure(jsonObject);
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
    }

    /**
     * "403" opens the login screen; any other code shows the server's message.
     */
    private void answerFailure(JSONObject jsonObject) {
        if ("403".equals(jsonObject.optString("code"))) {
            startActivity(new Intent(this, LoginActivity.class));
        } else {
            Toast.makeText(this, jsonObject.optString("message"), Toast.LENGTH_SHORT).show();
        }
    }
}
