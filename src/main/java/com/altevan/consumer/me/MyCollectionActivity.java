/*
 * Shows the user's saved collection entries, opens a shop on tap, and deletes selected entries
 * after a confirmation dialog. onCreate finds the ProgressBar and preferences, wires the toggle
 * and delete button, binds the list to MyCollectionAdapter, then calls getMyCollection. The delete
 * button stores the adapter's selected ids in strListIds and opens DeleteCouponDialog. The
 * dialog's MyDeleteCoupon callback joins those ids and posts them with operateCollect. Both
 * requests read uid and token from the "consumer" preferences, show the ProgressBar while running,
 * and open LoginActivity on a "403" code.
 */
package com.altevan.consumer.me;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.altevan.consumer.R;
import com.altevan.consumer.adapter.MyCollectionAdapter;
import com.altevan.consumer.base.BaseActivity;
import com.altevan.consumer.dialog.DeleteCouponDialog;
import com.altevan.consumer.entity.ScopeCoupon;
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

/***
 * 个人中心 > 我的收藏
 */
public class MyCollectionActivity extends BaseActivity {

    private ListView lvCollection;
    private MyCollectionAdapter adapter;
    /**
     * Shared with the adapter by reference; replaced in getMyCollection and indexed by position on
     * tap.
     */
    private List<ScopeCoupon> list = new ArrayList<>();
    private ToggleButton tbDelete;
    private Button btnDelete;
    /**
     * Written when the delete button is clicked and read later by MyDeleteCoupon, so the dialog
     * deletes the selection as it stood at click time.
     */
    private List<String> strListIds;
    private SharedPreferences sp;

    private ProgressBar pbLoading;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_me_collection);
        pbLoading = (ProgressBar) findViewById(R.id.pb_loading);
        sp=getSharedPreferences("consumer",MODE_PRIVATE);
        // initToggleButton and initBtnDelete run before initListView creates the adapter. Their
        // listeners touch adapter only on user input after onCreate. getMyCollection runs last,
        // once the adapter exists to be notified.
        initToggleButton();
        initBtnDelete();
        initListView();
        getMyCollection();
    }

    private void initListView() {
        lvCollection = (ListView) findViewById(R.id.lv_Collection);
        adapter = new MyCollectionAdapter(MyCollectionActivity.this, list);
        lvCollection.setAdapter(adapter);
        lvCollection.setOnItemClickListener(new AdapterView.OnItemClickListener() {//跳转到商家详情页面
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(MyCollectionActivity.this, ShopDetailActivity.class);
                // Passes the entry's sid as the "shopid" extra.
                intent.putExtra("shopid",list.get(position).getSid());
                startActivity(intent);
            }
        });
    }

    private void initBtnDelete() {
        btnDelete = (Button) findViewById(R.id.btn_delete);
        btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                strListIds = adapter.getSelectedIds();
                // An empty selection shows a toast and opens no dialog.
                if (strListIds.size() > 0) {
                    //弹出对话框提示，确定之后传递到服务器
                    DeleteCouponDialog dialog = new DeleteCouponDialog(
                            MyCollectionActivity.this, R.style.MyDialog, new MyDeleteCoupon());
                    // No request is sent here; deletion happens only if the dialog calls back into
                    // MyDeleteCoupon.
                    dialog.show();
                } else {
                    Toast.makeText(MyCollectionActivity.this, "请选择要删除优惠券", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /***
     * ToggleButton
     */
    private void initToggleButton() {
        tbDelete = (ToggleButton) findViewById(R.id.tb_delete);
        tbDelete.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The toggle drives both the adapter's selection display and the delete button's
                // visibility.
                adapter.isShowDelete(isChecked);
                if (isChecked) {
                    btnDelete.setVisibility(View.VISIBLE);
                } else {
                    btnDelete.setVisibility(View.GONE);
                }
            }
        });
    }
    /**
     * 获取我的收藏信息
     */
    private void getMyCollection() {
        // Sends uid, the fixed "1" and "50" arguments, the latitude and longitude saved in the
        // preferences (empty strings when absent) and the token.
        HttpHelper.getInstance().service.myCollect(sp.getString("uid", ""),"1","50",sp.getString("latitude",""),sp.getString("longitude",""),sp.getString("token",""))
                .subscribeOn(Schedulers.io())
                .doOnSubscribe(new Action0() {
                    @Override
                    public void call() {
                        pbLoading.setVisibility(View.VISIBLE);
                    }
                }).subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<String>() {
                    @Override
                    public void call(String s) {
                        pbLoading.setVisibility(View.GONE);
                        try {
                            JSONObject jsonObject=new JSONObject(s);
                            jsonObject.optString("code");
                            if ("0".equals(jsonObject.optString("code"))){
                                Gson gson=new Gson();
                                Type type=new TypeToken<ArrayList<ScopeCoupon>>(){}.getType();
                                ArrayList<ScopeCoupon> listScopeCoupon=gson.fromJson(jsonObject.optJSONArray("data").toString(),type);
                                // Clears before adding, so a repeated fetch replaces the list
                                // rather than appending to it.
                                list.clear();
                                list.addAll(listScopeCoupon);
                                adapter.notifyDataSetChanged();
                            }
                            else if ("403".equals(jsonObject.optString("code"))){
                                Intent intent=new Intent(MyCollectionActivity.this,LoginActivity.class);
                                startActivity(intent);
                            }
                            else {
                                Toast.makeText(MyCollectionActivity.this, jsonObject.optString("message"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        pbLoading.setVisibility(View.GONE);
                    }
                });
    }

    /***
     * 删除优惠券的对话框的接口回调
     */
    class MyDeleteCoupon implements DeleteCouponDialog.MyDeleteCouponCall{

        /**
         * Called by the dialog on confirm. It relies on strListIds having been set non-empty by
         * the delete button click.
         */
        @Override
        public void deleteCoupon() {
            String ids = "";
            for (int i = 0; i < strListIds.size(); i++) {
                ids = ids +","+ strListIds.get(i);
            }
            // ids ["12","15"] become ",12,15" and then "12,15". The click handler opens the dialog
            // only when at least one id is selected, so there is always a leading comma to drop.
            // The joined ids go to operateCollect with an empty second argument and "2".
            ids=ids.substring(1,ids.length());
            //传递到服务器
            HttpHelper.getInstance().service.operateCollect(sp.getString(("uid"),""),"",ids,"2",sp.getString("token",""))
                    .subscribeOn(Schedulers.io())
                    .doOnSubscribe(new Action0() {
                        @Override
                        public void call() {
                            pbLoading.setVisibility(View.VISIBLE);
                        }
                    }).subscribeOn(AndroidSchedulers.mainThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1<String>() {
                        @Override
                        public void call(String s) {
                            pbLoading.setVisibility(View.GONE);
                            try {
                                JSONObject json = new JSONObject(s);
                                // Shown for every reply that parses, whatever its code.
                                Toast.makeText(MyCollectionActivity.this, json.optString("message"), Toast.LENGTH_SHORT).show();
                                if("0".equals(json.optString("code"))){
                                    // On "0" the adapter is asked to update; the collection is not
                                    // fetched again.
                                    adapter.updateData();
                                }else if ("403".equals(json.optString("code"))){
                                    Intent intent=new Intent(MyCollectionActivity.this,LoginActivity.class);
                                    startActivity(intent);
                                }
                            } catch (JSONException e) {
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
        }
    }
}
