/*
 * Lists the user's messages of one kind, chosen by the "type" intent extra, and lets the user
 * open, select and delete them. onCreate wires the delete bar and toggle, binds the shared list to
 * MessageListAdapter, then fetches the list using uid, type and token from the "consumer"
 * preferences. The ProgressBar shows while each request runs. Tapping a row sends a detail request
 * and opens the shop or coupon screen, and the delete button joins the adapter's selected ids and
 * posts them. A "403" code from the list or delete call opens LoginActivity.
 */
package com.altevan.consumer.me;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.altevan.consumer.R;
import com.altevan.consumer.adapter.MessageListAdapter;
import com.altevan.consumer.base.BaseActivity;
import com.altevan.consumer.coupon.CouponDetailActivity;
import com.altevan.consumer.entity.Msg;
import com.altevan.consumer.home.ShopDetailActivity;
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

public class MessageListActivity extends BaseActivity {
    private ToggleButton tBtnDelete;

    private ListView lvMsg;
    private ProgressBar dialog;

    private LinearLayout llDelete;
    private SharedPreferences sp;
    /**
     * Read from the intent in onCreate. It selects which messages are fetched and, on tap, whether
     * "1" opens ShopDetailActivity or "2" opens CouponDetailActivity.
     */
    private String type;
    /**
     * Backing list shared with the adapter by reference. It is filled in the list callback and
     * read by position in the click handler, so a tapped position maps to the same entry the
     * adapter shows.
     */
    private List<Msg> list=new ArrayList<>();
    private MessageListAdapter adapter;
    /**
     * Set on each delete click from the adapter's current selection.
     */
    private List<String> strListIds;
    private Button btnDelete;
    private CheckBox cbAllDelete;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_me_message_list);
        // uid and token are read from this "consumer" file and fall back to an empty string.
        sp=getSharedPreferences("consumer",MODE_PRIVATE);
        type = getIntent().getStringExtra("type");
        dialog = (ProgressBar) findViewById(R.id.pb_loading);
        // Both init methods run before the adapter is created below. Their listeners touch adapter
        // only when the user toggles or taps, which happens after onCreate returns.
        initBottomDelete();
        initToggleBtnDelete();
        lvMsg = (ListView) findViewById(R.id.lv_msg);
         adapter=new MessageListAdapter(this,list);
        lvMsg.setAdapter(adapter);
        lvMsg.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The detail response and any error are ignored; the call is fired and the handler
                // goes on without waiting for it.
                HttpHelper.getInstance().service.messageDetail(list.get(position).getId(),sp.getString("token",""))
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Action1<String>() {
                            @Override
                            public void call(String s) {
                            }
                        }, new Action1<Throwable>() {
                            @Override
                            public void call(Throwable throwable) {
                            }
                        });
                // Hides the tapped row's status image at once, before any server reply.
                view.findViewById(R.id.img_status).setVisibility(View.INVISIBLE);
                // A type other than "1" or "2" matches no case, so the tap sends the request and
                // hides the status image but opens no screen.
                switch (type){
                    case "1"://进入商店详情
                        Intent intent = new Intent(MessageListActivity.this, ShopDetailActivity.class);
                        intent.putExtra("shopid",list.get(position).getShopid());
                        startActivity(intent);
                        break;
                    case "2"://进入优惠券的详情
                        Intent intentCoupon = new Intent(MessageListActivity.this,CouponDetailActivity.class);
                        intentCoupon.putExtra("cid",list.get(position).getCid());
                        startActivity(intentCoupon);
                        break;
                }
            }
        });
        // Same scheduler layout as the other requests: io for the call, the main thread for
        // doOnSubscribe and for both callbacks.
        HttpHelper.getInstance().service.messageList(sp.getString("uid",""),type,sp.getString("token",""))
                .subscribeOn(Schedulers.io())
                .doOnSubscribe(new Action0() {
                    @Override
                    public void call() {
                        dialog.setVisibility(View.VISIBLE);
                    }
                }).subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<String>() {
                    @Override
                    public void call(String s) {
                        dialog.setVisibility(View.GONE);
                        try {
                            JSONObject jsonObject=new JSONObject(s);
                            String code = jsonObject.optString("code");
                            if ("0".equals(code)){
                                Gson gson=new Gson();
                                // This local Type shadows the String field type inside this block
                                // only.
                                Type type=new TypeToken<ArrayList<Msg>>(){}.getType();
                                List<Msg> listMsg=gson.fromJson(jsonObject.optJSONArray("data").toString(),type);
                                // Adds to whatever the list already holds; the list starts empty,
                                // so after the first load it holds exactly the fetched messages.
                                list.addAll(listMsg);
                                adapter.notifyDataSetChanged();
                            }
                            else if ("403".equals(jsonObject.optString("code"))){
                                Intent intent=new Intent(MessageListActivity.this,LoginActivity.class);
                                startActivity(intent);
                            }
                            else {
                                // Any code other than "0" or "403" shows the server's "message"
                                // text.
                                Toast.makeText(MessageListActivity.this, jsonObject.optString("message"), Toast.LENGTH_SHORT).show();
                            }

                        } catch (JSONException e) {
                            // A reply that is not valid JSON is only logged; the loading bar has
                            // already been hidden above.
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

    /***
     * 底部的删除
     */
    private void initBottomDelete() {
        llDelete = (LinearLayout) findViewById(R.id.ll_delete);
        btnDelete = (Button) findViewById(R.id.btn_delete);
        btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                strListIds = adapter.getSelectedIds();
                if (strListIds.size() > 0) {
                    String ids = "";
                    for (int i = 0; i < strListIds.size(); i++) {
                        ids = ids +","+ strListIds.get(i);
                    }
                    // Each id is prefixed with a comma, so the string always starts with one; ids
                    // ["3","7"] give ",3,7" and substring(1) yields "3,7". The size check above
                    // ensures at least one id, so there is always a leading comma to drop.
                    ids=ids.substring(1,ids.length());
                    //传递到服务器
                    HttpHelper.getInstance().service.delMessage(ids,sp.getString("token","")).subscribeOn(Schedulers.io()).doOnSubscribe(new Action0() {
                        @Override
                        public void call() {
                            dialog.setVisibility(View.VISIBLE);
                        }
                    }).subscribeOn(AndroidSchedulers.mainThread())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new Action1<String>() {
                                @Override
                                public void call(String s) {
                                    dialog.setVisibility(View.GONE);
                                    try {
                                        JSONObject json = new JSONObject(s);
                                        // The server's message is shown whatever the code; only
                                        // "0" asks the adapter to update.
                                        Toast.makeText(MessageListActivity.this, json.optString("message"), Toast.LENGTH_SHORT).show();
                                        if("0".equals(json.optString("code"))){
                                            adapter.updateData();
                                        }else if ("403".equals(json.optString("code"))){
                                            Intent intent=new Intent(MessageListActivity.this,LoginActivity.class);
                                            startActivity(intent);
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
                            })
                    ;
                } else {
                    Toast.makeText(MessageListActivity.this, "请选择要删除消息", Toast.LENGTH_SHORT).show();
                }
            }
        });
        cbAllDelete = (CheckBox) findViewById(R.id.cb_all_delete);
        cbAllDelete.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Select-all is handed entirely to the adapter.
                adapter.setAllSelect(isChecked);
            }
        });
    }
    /**
     * 初始化ToggleButton
     */
    private void initToggleBtnDelete() {
        tBtnDelete = (ToggleButton) findViewById(R.id.t_btn_delete);
        tBtnDelete.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The adapter is told to show or hide selection, and the bottom bar llDelete
                    // follows the same checked state.
                    adapter.isShowDelete(isChecked);
                    if (isChecked) {
                        llDelete.setVisibility(View.VISIBLE);
                    } else {
                        llDelete.setVisibility(View.GONE);
                    }
            }
        });
    }
}
