/*
 * Lists the shops of one category, passed in as the "scope" intent extra, page by page from the
 * search service, with pull-to-refresh, automatic load-more and three drop-down filters in the
 * list header. Pull-to-refresh is the one path that starts over: it resets page to 1, empties the
 * list and cancels the pending request before fetching again, and every filter change goes through
 * it via autoRefresh. Load-more increments page and fetches the next page, which getScopeCoupon
 * appends to the list the adapter shares. The filters live in the scope, coupon, activity and
 * distance fields and are read on each request. The first load comes from an autoRefresh posted
 * while the screen is set up, and a tap on a row opens that shop's detail screen.
 */
package com.altevan.consumer.home;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.altevan.consumer.R;
import com.altevan.consumer.adapter.ScopeCouponAdapter;
import com.altevan.consumer.base.BaseActivity;
import com.altevan.consumer.entity.ScopeCoupon;
import com.altevan.consumer.entity.ScopeCouponData;
import com.altevan.consumer.net.HttpHelper;
import com.altevan.consumer.util.LocalDisplay;
import com.altevan.consumer.view.ultraptr.header.StoreHouseHeader;
import com.altevan.consumer.view.ultraptr.loadmore.LoadMoreContainer;
import com.altevan.consumer.view.ultraptr.loadmore.LoadMoreHandler;
import com.altevan.consumer.view.ultraptr.loadmore.LoadMoreListViewContainer;
import com.altevan.consumer.view.ultraptr.ptr.PtrDefaultHandler;
import com.altevan.consumer.view.ultraptr.ptr.PtrFrameLayout;
import com.altevan.consumer.view.ultraptr.ptr.PtrHandler;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * Serves both as the row click listener of the list and as the click listener of the three filter
 * tabs in the list header.
 */
public class ScopeCouponActivity extends BaseActivity implements AdapterView.OnItemClickListener, View.OnClickListener {

    private TextView tvScopeName;
    private ListView lvCoupon;
    private View header;
    private LinearLayout llScope;
    private LinearLayout llSelect;
    private LinearLayout llDistance;
    /**
     * Each popup is rebuilt every time it opens, and is set to null when a touch on its background
     * closes it, so both null and not showing mean closed.
     */
    private PopupWindow popwindowScope;
    private PopupWindow popwindowDistance;
    private PopupWindow popwindowSelect;
    /**
     * Owned here and handed to the adapter as the same instance, so changes appear on screen only
     * after notifyDataSetChanged.
     */
    private List<ScopeCoupon> list = new ArrayList<>();
    private ScopeCouponAdapter adapter;
    private String scope;
    private String coupon = "0";//是否有优惠券，0代表无优惠券包括没有也显示；1代表有优惠券
    private String activity = "0";//是否有活动，0代表不筛选有活动；1代表有活动
    private String distance = "0";//距离，0:无限制，1：1km，3:3km，5：5km
    private SharedPreferences sp;
    private TextView tvSelectScopename;
    private PtrFrameLayout mPtrFrameLayout;
    private LoadMoreListViewContainer mLoadMoreListViewContainer;
    /**
     * 1-based number of the last page requested. Failures decrement it, so after a failed first
     * page it is 0 and the next load-more asks for page 1 again.
     */
    private int page = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_scope_coupon);
        // Longitude and latitude are read from here on every request; when absent, empty strings
        // are sent.
        sp = getSharedPreferences("consumer", MODE_PRIVATE);
        // The extra must be present: setTitleForActivity and initPopScopeWindow switch on scope,
        // and a switch on a null String throws NullPointerException.
        scope = getIntent().getStringExtra("scope");
        tvScopeName = (TextView) findViewById(R.id.tv_scopename);
        lvCoupon = (ListView) findViewById(R.id.lv_coupon);
        adapter = new ScopeCouponAdapter(this, list);
        lvCoupon.setAdapter(adapter);
        header = LayoutInflater.from(this).inflate(R.layout.activity_home_scope_coupon_header, null);
        // Must be found before setTitleForActivity runs, because that method writes to this view.
        tvSelectScopename = (TextView) header.findViewById(R.id.tv_select_scopename);
        setTitleForActivity(scope);
        llScope = (LinearLayout) header.findViewById(R.id.ll_scope);
        llScope.setOnClickListener(this);
        llDistance = (LinearLayout) header.findViewById(R.id.ll_distance);
        llDistance.setOnClickListener(this);
        llSelect = (LinearLayout) header.findViewById(R.id.ll_select);
        llSelect.setOnClickListener(this);
        // The header takes list position 0, so row i of list sits at position i + 1, as
        // onItemClick assumes.
        lvCoupon.addHeaderView(header);
        lvCoupon.setOnItemClickListener(this);
        // pullToRefresh posts the first autoRefresh, which loads page 1; loadMore only wires the
        // handler for later pages.
        pullToRefresh();
        loadMore();
    }

    /**
     * Sets the container to ask for the next page without a tap and adds its default footer; the
     * handler raises page before fetching, and getScopeCoupon lowers it again if the request
     * fails.
     */
    private void loadMore() {
        mLoadMoreListViewContainer = (LoadMoreListViewContainer) findViewById(R.id.load_more);
        mLoadMoreListViewContainer.setAutoLoadMore(true);
        mLoadMoreListViewContainer.useDefaultFooter();
        mLoadMoreListViewContainer.setLoadMoreHandler(new LoadMoreHandler() {
            @Override
            public void onLoadMore(LoadMoreContainer loadMoreContainer) {
                page++;
                getScopeCoupon();
            }
        });
    }

    /**
     * Installs the animated pull-down header and the refresh handler. The local header here is
     * that refresh header, not the list header field of the same name.
     */
    private void pullToRefresh() {
        StoreHouseHeader header = new StoreHouseHeader(this);
        header.setPadding(0, LocalDisplay.dp2px(15), 0, 0);
        header.initWithString("ALTEVAN");
        mPtrFrameLayout = (PtrFrameLayout) findViewById(R.id.pull_to_refresh);
        // Both times are in milliseconds: the refresh indicator stays for at least one second and
        // takes one second to close.
        mPtrFrameLayout.setDurationToCloseHeader(1000);
        mPtrFrameLayout.setLoadingMinTime(1000);
        mPtrFrameLayout.setHeaderView(header);
        mPtrFrameLayout.addPtrUIHandler(header);
        // Posting delays autoRefresh until the view is laid out; it then runs onRefreshBegin,
        // which performs the first load.
        mPtrFrameLayout.post(new Runnable() {
            @Override
            public void run() {
                mPtrFrameLayout.autoRefresh();
            }
        });
        mPtrFrameLayout.setPtrHandler(new PtrHandler() {
            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // A pull is allowed only when lvCoupon is scrolled to its top, checked on the list
                // itself rather than on the content argument.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, lvCoupon, header);
            }

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // A refresh always restarts at page 1 with an emptied list, so rows from an
                // earlier filter or page are never mixed in: a load still running is dropped.
                // Every filter change goes through autoRefresh to get this reset.
                page = 1;
                list.clear();
                adapter.notifyDataSetChanged();
                if (subscription != null) {
                    subscription.unsubscribe();
                }
                getScopeCoupon();
            }
        });
    }

    /**
     * Sets the top title and the header tab label for category codes 1 to 6; any other code leaves
     * both unchanged.
     */
    private void setTitleForActivity(String scope) {
        switch (scope) {
            case "1":
                tvScopeName.setText("餐饮");
                tvSelectScopename.setText("餐饮");
                break;
            case "2":
                tvScopeName.setText("休闲");
                tvSelectScopename.setText("休闲");
                break;
            case "3":
                tvScopeName.setText("娱乐");
                tvSelectScopename.setText("娱乐");
                break;
            case "4":
                tvScopeName.setText("电影");
                tvSelectScopename.setText("电影");
                break;
            case "5":
                tvScopeName.setText("演出赛事");
                tvSelectScopename.setText("演出");
                break;
            case "6":
                tvScopeName.setText("生活服务");
                tvSelectScopename.setText("生活");
                break;
        }
    }

    /**
     * Requests the current page with 10 rows, the stored location and the current filters on the
     * io scheduler, and handles the reply on the main thread. The subscription is kept so that a
     * refresh can cancel it.
     */
    private void getScopeCoupon() {
        subscription = HttpHelper.getInstance().service.search(sp.getString("longitude", ""), sp.getString("latitude", ""), String.valueOf(page), "10", scope, coupon, activity, distance, "", "0")
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<String>() {
                    @Override
                    public void call(String s) {
                        Log.e("ScopeCouponActivity", s);
                        // The refresh header is closed before parsing, so it closes whatever the
                        // outcome.
                        mPtrFrameLayout.refreshComplete();
                        try {
                            JSONObject jsonObject = new JSONObject(s);
                            // Only code "0" counts as success; data is then mapped onto
                            // ScopeCouponData and its info rows are appended after the rows
                            // already shown.
                            if ("0".equals(jsonObject.optString("code"))) {
                                Gson gson = new Gson();
                                ScopeCouponData scd = gson.fromJson(jsonObject.optJSONObject("data").toString(), ScopeCouponData.class);
                                list.addAll(scd.getInfo());
                                // The page count is the total divided by the page size of 10,
                                // rounded up, so total must be numeric text. Example: total 23
                                // gives ceil(2.3) = 3, so pages 1 and 2 report more to load and
                                // page 3 reports the end; total 0 gives 0 pages, and page 1
                                // reports the end.
                                if (page < Math.ceil(Double.parseDouble(scd.getTotal()) / 10)) {
                                    mLoadMoreListViewContainer.loadMoreFinish(false, true);
                                } else if (page >= Math.ceil(Double.parseDouble(scd.getTotal()) / 10)) {
                                    mLoadMoreListViewContainer.loadMoreFinish(false, false);
                                }
                            } else {
                                // The message is shown as sent; the page is not counted as loaded,
                                // and a tap on the footer asks for it again.
                                Toast.makeText(ScopeCouponActivity.this, jsonObject.optString("message"), Toast.LENGTH_SHORT).show();
                                page--;
                                mLoadMoreListViewContainer.loadMoreError(0, jsonObject.optString("message"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // A reply that is not valid JSON is handled like an error code: page
                            // goes back, so the same page is requested next time.
                            page--;
                            mLoadMoreListViewContainer.loadMoreError(0, e.toString());
                        }
                        // Runs on every outcome, so the list shows both the appended rows and an
                        // earlier clear.
                        adapter.notifyDataSetChanged();
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // On a network error the list is not touched. After a refresh that emptied
                        // it, the list shows no rows. The page is not counted as loaded, and a tap
                        // on the footer asks for it again.
                        adapter.notifyDataSetChanged();
                        mPtrFrameLayout.refreshComplete();
                        page--;
                        mLoadMoreListViewContainer.loadMoreError(0, throwable.toString());
                    }
                });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Position 0 is the header view and is ignored; any other position maps to list index
        // position - 1.
        if (position >= 1) {
            ScopeCoupon sc = list.get(position - 1);
            Intent intent = new Intent(this, ShopDetailActivity.class);
            // The detail screen gets only the shop id, under the "shopid" extra.
            intent.putExtra("shopid", sc.getId());
            startActivity(intent);
        }
    }

    /**
     * Builds the coupon and activity filter popup, preset from the current values. Changes apply
     * only on OK; closing it by a touch on the background keeps the old values.
     */
    public void initPopSelectWindow() {

        View customView = getLayoutInflater().inflate(R.layout.pop_select_menu, null, false);
        // As wide as the list and as tall as the list minus its header, so it covers the rows but
        // leaves the filter tabs visible.
        popwindowSelect = new PopupWindow(customView, lvCoupon.getWidth(), lvCoupon.getHeight() - header.getHeight());

        // A touch that reaches the popup's root view rather than one of its controls closes it and
        // clears the field; returning false lets the event carry on.
        customView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (popwindowSelect != null && popwindowSelect.isShowing()) {
                    popwindowSelect.dismiss();
                    popwindowSelect = null;
                }
                return false;
            }
        });
        final CheckBox cbCoupon = (CheckBox) customView.findViewById(R.id.cb_coupon);
        final CheckBox cbSet = (CheckBox) customView.findViewById(R.id.cb_set);
        if ("1".equals(coupon)) {
            cbCoupon.setChecked(true);
        } else {
            cbCoupon.setChecked(false);
        }
        if ("1".equals(activity)) {
            cbSet.setChecked(true);
        } else {
            cbSet.setChecked(false);
        }
        customView.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // dismiss here does not null the field; onClick checks isShowing as well, so a
                // dismissed popup still counts as closed.
                popwindowSelect.dismiss();
                if (cbCoupon.isChecked()) {
                    coupon = "1";
                } else {
                    coupon = "0";
                }
                if (cbSet.isChecked()) {
                    activity = "1";
                } else {
                    activity = "0";
                }
                // autoRefresh runs onRefreshBegin, which restarts at page 1 with the new filter
                // values.
                mPtrFrameLayout.autoRefresh();
            }
        });
    }

    /**
     * Builds the distance popup with the current distance preselected; a choice applies at once
     * and refreshes the list.
     */
    public void initPopDistanceWindow() {

        View customView = getLayoutInflater().inflate(R.layout.pop_distance_menu, null, false);
        popwindowDistance = new PopupWindow(customView, lvCoupon.getWidth(), lvCoupon.getHeight() - header.getHeight());

        customView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (popwindowDistance != null && popwindowDistance.isShowing()) {
                    popwindowDistance.dismiss();
                    popwindowDistance = null;
                }
                return false;
            }
        });
        RadioButton rbOne = (RadioButton) customView.findViewById(R.id.rb_one);//1km
        RadioButton rbThree = (RadioButton) customView.findViewById(R.id.rb_three);//3km
        RadioButton rbFive = (RadioButton) customView.findViewById(R.id.rb_five);//5km
        RadioButton rbInfinite = (RadioButton) customView.findViewById(R.id.rb_infinite);//无限里

        // distance only ever holds 0, 1, 3 or 5 in this class, so one button is always checked
        // here.
        switch (distance) {
            case "1":
                rbOne.setChecked(true);
                break;
            case "3":
                rbThree.setChecked(true);
                break;
            case "5":
                rbFive.setChecked(true);
                break;
            case "0":
                rbInfinite.setChecked(true);
                break;
        }
        rbOne.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popwindowDistance.dismiss();
                distance = "1";
                mPtrFrameLayout.autoRefresh();
            }
        });
        rbThree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popwindowDistance.dismiss();
                distance = "3";
                mPtrFrameLayout.autoRefresh();
            }
        });
        rbFive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popwindowDistance.dismiss();
                distance = "5";
                mPtrFrameLayout.autoRefresh();
            }
        });
        rbInfinite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popwindowDistance.dismiss();
                distance = "0";
                mPtrFrameLayout.autoRefresh();
            }
        });
    }

    /**
     * Builds the category popup with the current scope preselected; picking a category updates
     * both labels and refreshes the list.
     */
    public void initPopScopeWindow() {
        View customView = getLayoutInflater().inflate(R.layout.pop_scope_menu, null, false);
        // The option with id rb_all is hidden, so only codes 1 to 6 can be chosen.
        customView.findViewById(R.id.rb_all).setVisibility(View.GONE);
        popwindowScope = new PopupWindow(customView, lvCoupon.getWidth(), lvCoupon.getHeight() - header.getHeight());

        customView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (popwindowScope != null && popwindowScope.isShowing()) {
                    popwindowScope.dismiss();
                    popwindowScope = null;
                }
                return false;
            }
        });
        RadioButton rbRestaurant = (RadioButton) customView.findViewById(R.id.rb_restaurant);
        RadioButton rbIdle = (RadioButton) customView.findViewById(R.id.rb_idle);
        RadioButton rbAmuse = (RadioButton) customView.findViewById(R.id.rb_amuse);
        RadioButton rbFilm = (RadioButton) customView.findViewById(R.id.rb_film);
        RadioButton rbLeisure = (RadioButton) customView.findViewById(R.id.rb_leisure);
        RadioButton rbLife = (RadioButton) customView.findViewById(R.id.rb_life);

        // A code outside 1 to 6 from the intent extra leaves no button checked.
        switch (scope) {
            case "1":
                rbRestaurant.setChecked(true);
                break;
            case "2":
                rbIdle.setChecked(true);
                break;
            case "3":
                rbAmuse.setChecked(true);
                break;
            case "4":
                rbFilm.setChecked(true);
                break;
            case "5":
                rbLeisure.setChecked(true);
                break;
            case "6":
                rbLife.setChecked(true);
                break;
        }
        rbRestaurant.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popwindowScope.dismiss();
                scope = "1";
                tvScopeName.setText("餐饮");
                tvSelectScopename.setText("餐饮");
                mPtrFrameLayout.autoRefresh();
            }
        });
        rbIdle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popwindowScope.dismiss();
                scope = "2";
                tvScopeName.setText("休闲");
                tvSelectScopename.setText("休闲");
                mPtrFrameLayout.autoRefresh();
            }
        });
        rbAmuse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popwindowScope.dismiss();
                scope = "3";
                tvScopeName.setText("娱乐");
                tvSelectScopename.setText("娱乐");
                mPtrFrameLayout.autoRefresh();
            }
        });
        rbFilm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popwindowScope.dismiss();
                scope = "4";
                tvScopeName.setText("电影");
                tvSelectScopename.setText("电影");
                mPtrFrameLayout.autoRefresh();
            }
        });
        rbLeisure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popwindowScope.dismiss();
                scope = "5";
                // For codes 5 and 6 this popup writes the short label to both views, whereas
                // setTitleForActivity gives the title view a longer one.
                tvScopeName.setText("演出");
                tvSelectScopename.setText("演出");
                mPtrFrameLayout.autoRefresh();
            }
        });
        rbLife.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popwindowScope.dismiss();
                scope = "6";
                tvScopeName.setText("生活");
                tvSelectScopename.setText("生活");
                mPtrFrameLayout.autoRefresh();
            }
        });
    }

    /**
     * Each filter tab first closes the other two popups, then toggles its own: it closes it if
     * showing, or else builds a fresh one and shows it.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_scope:
                if (popwindowDistance != null && popwindowDistance.isShowing()) {
                    popwindowDistance.dismiss();
                }
                if (popwindowSelect != null && popwindowSelect.isShowing()) {
                    popwindowSelect.dismiss();
                }
                if (popwindowScope != null && popwindowScope.isShowing()) {
                    popwindowScope.dismiss();
                } else {
                    initPopScopeWindow();
                    // The y offset moves the popup from below the list up to just under the
                    // header. Example: a 1200 px list with a 200 px header gives an offset of
                    // -1000, and the 1000 px tall popup fills the list below the header.
                    popwindowScope.showAsDropDown(lvCoupon, 0, -lvCoupon.getHeight() + header.getHeight());
                }
                break;
            case R.id.ll_distance:
                if (popwindowScope != null && popwindowScope.isShowing()) {
                    popwindowScope.dismiss();
                }
                if (popwindowSelect != null && popwindowSelect.isShowing()) {
                    popwindowSelect.dismiss();
                }
                if (popwindowDistance != null && popwindowDistance.isShowing()) {
                    popwindowDistance.dismiss();
                } else {
                    initPopDistanceWindow();
                    popwindowDistance.showAsDropDown(lvCoupon, 0, -lvCoupon.getHeight() + header.getHeight());
                }
                break;
            case R.id.ll_select:
                if (popwindowScope != null && popwindowScope.isShowing()) {
                    popwindowScope.dismiss();
                }
                if (popwindowDistance != null && popwindowDistance.isShowing()) {
                    popwindowDistance.dismiss();
                }
                if (popwindowSelect != null && popwindowSelect.isShowing()) {
                    popwindowSelect.dismiss();
                } else {
                    initPopSelectWindow();
                    popwindowSelect.showAsDropDown(lvCoupon, 0, -lvCoupon.getHeight() + header.getHeight());
                }
                break;
        }
    }

}
