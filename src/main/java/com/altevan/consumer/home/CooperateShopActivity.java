/*
 * Loads, for the cid passed in the intent, one coupon and a list of shops, and shows the coupon in
 * a header above the shop list. getCooperateShop fetches with the stored longitude and latitude,
 * then fills list with every returned shop and selectList with the rows the adapter displays. Two
 * popups, built after layout to match the list's size, offer scope and distance choices. onClick
 * stores the chosen radio id in scopeId or distanceId, and selectLocalData rebuilds selectList
 * from list. Pull-to-refresh reruns the fetch, and any stored filter is applied again to the fresh
 * data.
 */
package com.altevan.consumer.home;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.altevan.consumer.R;
import com.altevan.consumer.adapter.CooperateShopAdapter;
import com.altevan.consumer.base.BaseActivity;
import com.altevan.consumer.coupon.CouponDetailActivity;
import com.altevan.consumer.entity.CooperateShop;
import com.altevan.consumer.entity.CooperateShopData;
import com.altevan.consumer.entity.Coupon;
import com.altevan.consumer.net.HttpHelper;
import com.altevan.consumer.util.LocalDisplay;
import com.altevan.consumer.view.ultraptr.header.StoreHouseHeader;
import com.altevan.consumer.view.ultraptr.ptr.PtrDefaultHandler;
import com.altevan.consumer.view.ultraptr.ptr.PtrFrameLayout;
import com.altevan.consumer.view.ultraptr.ptr.PtrHandler;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * 合作商家
 */
public class CooperateShopActivity extends BaseActivity implements View.OnClickListener {

    private ListView lvShop;
    private LinearLayout llCoupon, llDistance, llScope;
    private CooperateShopAdapter adapter;
    private ProgressBar dialog;
    /**
     * Preferences file "consumer"; each fetch reads longitude and latitude from it and sends empty
     * strings when they are absent.
     */
    private SharedPreferences sp;
    /**
     * Read from the launching intent and null if that extra is missing; it is sent with every
     * fetch and forwarded to the coupon detail screen.
     */
    private String cid;
    /**
     * Every shop from the last successful response; filtering reads from it and never changes it.
     */
    private List<CooperateShop> list = new ArrayList<CooperateShop>();
    /**
     * The rows on screen, handed to the adapter at creation; it is only changed in place (clear,
     * then add) followed by notifyDataSetChanged, and list positions index into it.
     */
    private List<CooperateShop> selectList = new ArrayList<CooperateShop>();

    //距离
    private RadioGroup rgDistance;
    private RadioButton rbOne, rbThree, rbFive, rbInfinite;
    private PopupWindow popwindowDistance;
    /**
     * Id of the chosen distance radio button; the default rb_infinite gives the loosest bound in
     * selectLocalData.
     */
    private int distanceId = R.id.rb_infinite;

    //范围
    private RadioGroup rgScope;
    private RadioButton rbRestaurant, rbIdle, rbAmuse, rbFilm, rbLeisure, rbLife, rbAll;
    private PopupWindow popwindowScope;
    /**
     * Id of the chosen scope radio button; with the default rb_all the scope name is not compared.
     */
    private int scopeId = R.id.rb_all;
    private TextView tvShopName, tvCouponPrice, tvCouponContent, tvCouponTime;

    /**
     * Assigned only after a response with code "0", so it is null before then; onClick checks for
     * that.
     */
    private Coupon coupon;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before LocalDisplay.dp2px is used for the header padding below.
        LocalDisplay.init(this);
        setContentView(R.layout.activity_home_cooperate_shop);
        cid = getIntent().getStringExtra("cid");
        sp = CooperateShopActivity.this.getSharedPreferences("consumer", MODE_PRIVATE);
        dialog = (ProgressBar) findViewById(R.id.pb_loading);
        lvShop = (ListView) findViewById(R.id.lv_shop);
        llCoupon = (LinearLayout) findViewById(R.id.ll_coupon);
        llCoupon.setOnClickListener(this);
        adapter = new CooperateShopAdapter(CooperateShopActivity.this, selectList);
        lvShop.setAdapter(adapter);

        tvShopName = (TextView) findViewById(R.id.tv_shop_name);
        tvCouponPrice = (TextView) findViewById(R.id.tv_coupon_price);
        tvCouponContent = (TextView) findViewById(R.id.tv_coupon_content);
        tvCouponTime = (TextView) findViewById(R.id.tv_coupon_time);


        lvShop.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                Intent intent = new Intent(CooperateShopActivity.this, ShopDetailActivity.class);
                // position comes from selectList, so a row kept by a filter opens the shop
                // actually shown there.
                intent.putExtra("shopid", selectList.get(position).getShopid());
                startActivity(intent);
            }
        });

        llScope = (LinearLayout) findViewById(R.id.ll_scope);
        llScope.setOnClickListener(this);
        llDistance = (LinearLayout) findViewById(R.id.ll_distance);
        llDistance.setOnClickListener(this);

        // The spinner stays visible until one of the two fetch callbacks hides it.
        dialog.setVisibility(View.VISIBLE);
        getCooperateShop();

        ViewTreeObserver vto = lvShop.getViewTreeObserver();
        // lvShop has no width or height before layout, so the popups are built here with its
        // measured size. The listener stays registered, so each later layout pass builds new
        // popups and replaces both fields; that is why onClick checks the stored ids again before
        // showing one.
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                initPopScopeWindow();
                initPopDistanceWindow();
            }
        });

        //下拉刷新
        final StoreHouseHeader storeHouseHeader = new StoreHouseHeader(this);
        storeHouseHeader.setPadding(0, LocalDisplay.dp2px(15), 0, 0);
        storeHouseHeader.initWithString("ALTEVAN");
        mPtrFrameLayout = (PtrFrameLayout) findViewById(R.id.pull_to_refresh);
        mPtrFrameLayout.setLoadingMinTime(1000);
        mPtrFrameLayout.setHeaderView(storeHouseHeader);
        mPtrFrameLayout.addPtrUIHandler(storeHouseHeader);
        mPtrFrameLayout.setPtrHandler(new PtrHandler() {
            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // A pull may start only when lvShop can no longer scroll up.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, lvShop, header);
            }

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // A pull runs the same fetch; both callbacks call refreshComplete, which ends the
                // pull on success or failure.
                getCooperateShop();
            }
        });
    }

    /**
     * Used by the fetch callbacks as well as by onCreate.
     */
    private PtrFrameLayout mPtrFrameLayout;

    private void getCooperateShop() {

        // The observeOn below delivers both callbacks on the main thread, which lets them touch
        // views directly.
        subscription = HttpHelper.getInstance().service.getCooperation(sp.getString("longitude", ""), sp.getString("latitude", ""), cid)
                .subscribeOn(Schedulers.io())
                .doOnSubscribe(new Action0() {
                    @Override
                    public void call() {
                    }
                })
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<String>() {
                    @Override
                    public void call(String s) {
                        Log.e("zcj", s + "");
                        // Ending the refresh and hiding the spinner before parsing resets both
                        // even when the code is not "0" or the body fails to parse.
                        mPtrFrameLayout.refreshComplete();
                        dialog.setVisibility(View.GONE);
                        try {
                            JSONObject jsonObject = new JSONObject(s);
                            // A code of "0" marks success; any other value shows the server's
                            // message instead.
                            if ("0".equals(jsonObject.optString("code"))) {
                                JSONObject jsonData = jsonObject.optJSONObject("data");
                                Gson gson = new Gson();
                                // Gson maps the data object's coupon and shop keys onto the fields
                                // of the same names.
                                CooperateShopData csd = gson.fromJson(jsonData.toString(), CooperateShopData.class);
                                coupon = csd.getCoupon();
                                tvShopName.setText(coupon.getShopname());
                                tvCouponPrice.setText("￥" + coupon.getPrice());
                                tvCouponContent.setText(coupon.getTitle());
                                SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd");
                                // Begin and end times arrive as seconds; adding "000" turns them
                                // into milliseconds before formatting, so "1500000000" is parsed
                                // as 1500000000000.
                                tvCouponTime.setText(sdf.format(Long.parseLong(coupon.getBegintime() + "000")) + "-" + sdf.format(Long.parseLong(coupon.getEndtime() + "000")));

                                // Both lists restart from the full response; a stored scopeId
                                // or distanceId is applied to it again.
                                list.clear();
                                list.addAll(csd.getShop());
                                selectList.clear();
                                selectList.addAll(csd.getShop());
                                adapter.notifyDataSetChanged();
                                // With both filters at their defaults, selectList already equals
                                // list, so filtering is skipped.
                                if (scopeId != R.id.rb_all || distanceId != R.id.rb_infinite) {
                                    selectLocalData();
                                }
                            } else {
                                Toast.makeText(CooperateShopActivity.this, jsonObject.optString("message"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            // Only new JSONObject(s) can throw JSONException here, and that
                            // happens before the header or lists are touched, so a malformed body
                            // leaves the previous screen as it was.
                            e.printStackTrace();
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // A failed request leaves the lists and header unchanged; it only ends the
                        // refresh and hides the spinner.
                        mPtrFrameLayout.refreshComplete();
                        dialog.setVisibility(View.GONE);
                    }
                });
    }

    @Override
    public void onClick(View v) {
        // Handles the coupon header, the two filter bars and every radio button in both popups,
        // because each one registers this activity as its listener.
        switch (v.getId()) {
            case R.id.ll_coupon:
                // coupon is set only by a successful load; the detail needs only cid.
                Intent intent = new Intent(this, CouponDetailActivity.class);
                intent.putExtra("cid", cid);
                if (coupon != null) {
                    intent.putExtra("starttime", coupon.getBegintime());
                    intent.putExtra("endtime", coupon.getEndtime());
                }
                startActivity(intent);
                break;
            case R.id.ll_scope://范围
                // Opening one popup closes the other, so at most one is shown at a time.
                if (popwindowDistance != null && popwindowDistance.isShowing()) {
                    popwindowDistance.dismiss();
                }
                // A second tap on the same bar closes its popup instead of reopening it.
                if (popwindowScope != null && popwindowScope.isShowing()) {
                    popwindowScope.dismiss();
                } else {
                    // The field is null before the first layout pass and after a touch has
                    // dismissed the popup, so the tap then does nothing.
                    if (popwindowScope != null) {
                        // A freshly built popup has its default checks, so the stored choice is
                        // re-checked before the popup is shown.
                        switch (scopeId) {
                            case R.id.rb_restaurant:
                                rbRestaurant.setChecked(true);
                                break;
                            case R.id.rb_idle:
                                rbIdle.setChecked(true);
                                break;
                            case R.id.rb_amuse:
                                rbAmuse.setChecked(true);
                                break;
                            case R.id.rb_film:
                                rbFilm.setChecked(true);
                                break;
                            case R.id.rb_leisure:
                                rbLeisure.setChecked(true);
                                break;
                            case R.id.rb_life:
                                rbLife.setChecked(true);
                                break;
                            case R.id.rb_all:
                                rbAll.setChecked(true);
                                break;
                        }
                        // Anchored below lvShop and shifted up by its height, the popup (sized to
                        // lvShop) lies exactly over the list.
                        popwindowScope.showAsDropDown(lvShop, 0, -lvShop.getHeight());
                    }
                }
                break;
            case R.id.ll_distance:
                if (popwindowScope != null && popwindowScope.isShowing()) {
                    popwindowScope.dismiss();
                }
                if (popwindowDistance != null && popwindowDistance.isShowing()) {
                    popwindowDistance.dismiss();
                } else {
                    if (popwindowDistance != null) {
                        switch (distanceId) {
                            case R.id.rb_one:
                                rbOne.setChecked(true);
                                break;
                            case R.id.rb_three:
                                rbThree.setChecked(true);
                                break;
                            case R.id.rb_five:
                                rbFive.setChecked(true);
                                break;
                            case R.id.rb_infinite:
                                rbInfinite.setChecked(true);
                                break;
                        }
                        popwindowDistance.showAsDropDown(lvShop, 0, -lvShop.getHeight());
                    }
                }
                break;
            // Each radio click stores its id and refilters at once; selectLocalData also closes
            // the open popup.
            case R.id.rb_one:
                distanceId = R.id.rb_one;
                selectLocalData();
                break;
            case R.id.rb_three:
                distanceId = R.id.rb_three;
                selectLocalData();
                break;
            case R.id.rb_five:
                distanceId = R.id.rb_five;
                selectLocalData();
                break;
            case R.id.rb_infinite:
                distanceId = R.id.rb_infinite;
                selectLocalData();
                break;
            case R.id.rb_restaurant:
                scopeId = R.id.rb_restaurant;
                selectLocalData();
                break;
            case R.id.rb_idle:
                scopeId = R.id.rb_idle;
                selectLocalData();
                break;
            case R.id.rb_amuse:
                scopeId = R.id.rb_amuse;
                selectLocalData();
                break;
            case R.id.rb_film:
                scopeId = R.id.rb_film;
                selectLocalData();
                break;
            case R.id.rb_leisure:
                scopeId = R.id.rb_leisure;
                selectLocalData();
                break;
            case R.id.rb_life:
                scopeId = R.id.rb_life;
                selectLocalData();
                break;
            case R.id.rb_all:
                scopeId = R.id.rb_all;
                selectLocalData();
                break;
        }

    }

    private void selectLocalData() {
        // These labels are compared with CooperateShop.getScopename() using equals, so they must
        // match the server's text exactly.
        String scopename = "";
        switch (scopeId) {
            case R.id.rb_restaurant:
                scopename = "餐饮";
                break;
            case R.id.rb_idle:
                scopename = "休闲";
                break;
            case R.id.rb_amuse:
                scopename = "娱乐";
                break;
            case R.id.rb_film:
                scopename = "电影";
                break;
            case R.id.rb_leisure:
                scopename = "演出赛事";
                break;
            case R.id.rb_life:
                scopename = "生活服务";
                break;
            case R.id.rb_all:
                scopename = "全部";
                break;
        }
        // Each of the four distance ids sets this value; 0 would be left only for an id outside
        // them.
        int distance = 0;
        switch (distanceId) {
            case R.id.rb_one:
                distance = 1;
                break;
            case R.id.rb_three:
                distance = 3;
                break;
            case R.id.rb_five:
                distance = 5;
                break;
            case R.id.rb_infinite:
                // The widest choice is still a numeric bound: a shop whose distance is above 1000
                // is dropped even here.
                distance = 1000;
                break;
        }
        // Rebuilt from scratch on each call, so filters never stack. For example, a shop at "2.5"
        // is kept under rb_three or rb_five but dropped under rb_one.
        selectList.clear();
        for (CooperateShop cs : list) {
            Log.e("zcj",cs.toString()+"");
            if (scopeId == R.id.rb_all) {
                // Each shop's distance must be a numeric string, since Double.parseDouble throws
                // NumberFormatException otherwise.
                if (Double.parseDouble(cs.getDistance()) <= distance) {
                    selectList.add(cs);
                }
            } else {
                // For any specific scope, a shop must pass the distance bound and have an
                // identical scope name.
                if (Double.parseDouble(cs.getDistance()) <= distance && scopename.equals(cs.getScopename())) {
                    selectList.add(cs);
                }
            }
        }
        adapter.notifyDataSetChanged();
        // Closing the popups after refiltering makes a single radio tap both apply the choice and
        // hide the menu.
        if (popwindowDistance != null && popwindowDistance.isShowing()) {
            popwindowDistance.dismiss();
        }
        if (popwindowScope != null && popwindowScope.isShowing()) {
            popwindowScope.dismiss();
        }
    }

    /**
     * 距离范围
     */
    public void initPopDistanceWindow() {

        View customView = getLayoutInflater().inflate(R.layout.pop_distance_menu, null, false);
        // Takes lvShop's current size, so it must run after layout; called earlier, the popup
        // would be zero by zero.
        popwindowDistance = new PopupWindow(customView, lvShop.getWidth(), lvShop.getHeight());

        // Touches that no radio button takes reach this listener, so tapping an empty part of the
        // menu dismisses it.
        customView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (popwindowDistance != null && popwindowDistance.isShowing()) {
                    popwindowDistance.dismiss();
                    // Nulling the field makes ll_distance taps do nothing until a later layout
                    // pass builds a new popup.
                    popwindowDistance = null;
                }
                return false;
            }
        });

        rgDistance = (RadioGroup) customView.findViewById(R.id.rg_distance);
        rbOne = (RadioButton) customView.findViewById(R.id.rb_one);
        // Clicks come back to onClick, which stores distanceId and filters.
        rbOne.setOnClickListener(this);
        rbThree = (RadioButton) customView.findViewById(R.id.rb_three);
        rbThree.setOnClickListener(this);
        rbFive = (RadioButton) customView.findViewById(R.id.rb_five);
        rbFive.setOnClickListener(this);
        rbInfinite = (RadioButton) customView.findViewById(R.id.rb_infinite);
        rbInfinite.setOnClickListener(this);

    }

    /**
     * 经营范围
     */
    public void initPopScopeWindow() {
        View customView = getLayoutInflater().inflate(R.layout.pop_scope_menu, null, false);
        // Sized to lvShop for the same reason as the distance popup.
        popwindowScope = new PopupWindow(customView, lvShop.getWidth(), lvShop.getHeight());
        customView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (popwindowScope != null && popwindowScope.isShowing()) {
                    popwindowScope.dismiss();
                    // As with the distance popup, ll_scope taps do nothing until a new popup is
                    // built.
                    popwindowScope = null;
                }
                return false;
            }
        });
        rgScope = (RadioGroup) customView.findViewById(R.id.rg_scope);

        rbRestaurant = (RadioButton) customView.findViewById(R.id.rb_restaurant);
        // Each scope button routes through onClick, which stores scopeId and calls
        // selectLocalData.
        rbRestaurant.setOnClickListener(this);
        rbIdle = (RadioButton) customView.findViewById(R.id.rb_idle);
        rbIdle.setOnClickListener(this);
        rbAmuse = (RadioButton) customView.findViewById(R.id.rb_amuse);
        rbAmuse.setOnClickListener(this);
        rbFilm = (RadioButton) customView.findViewById(R.id.rb_film);
        rbFilm.setOnClickListener(this);
        rbLeisure = (RadioButton) customView.findViewById(R.id.rb_leisure);
        rbLeisure.setOnClickListener(this);
        rbLife = (RadioButton) customView.findViewById(R.id.rb_life);
        rbLife.setOnClickListener(this);
        rbAll = (RadioButton) customView.findViewById(R.id.rb_all);
        rbAll.setOnClickListener(this);

    }
}
