/*
 * Runs a keyword search for shops and coupons. It first shows past keywords and, once a search is
 * made, a paged result list that can be filtered. A keyword comes from the text box or a tapped
 * history row; typed keywords are saved through CouponDb on a worker thread, and the history is
 * read on another thread and applied on the UI thread. getSearchResult loads page 1 under a
 * spinner, while pull-to-refresh and load-more go through getSearchResultNoDialog, which appends
 * pages and rolls page back on failure. The fields scope, coupon, activity and distance hold the
 * shared filter state; each popup rewrites one or two of them and then calls autoRefresh, which
 * reloads from page 1 with strSearch.
 */
package com.altevan.consumer.home;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.altevan.consumer.R;
import com.altevan.consumer.adapter.ScopeCouponAdapter;
import com.altevan.consumer.adapter.SearchRecordAdapter;
import com.altevan.consumer.base.BaseActivity;
import com.altevan.consumer.db.CouponDb;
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
import rx.functions.Action0;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class SearchActivity extends BaseActivity implements View.OnClickListener {
    private Button btnSearch;
    private ListView lvCoupon;
    private ListView lvCouponRecord;
    private SearchRecordAdapter recordAdapter;
    private EditText etSearch;
    /**
     * Current result page, starting at 1. It is raised before each load-more request and lowered
     * again when that request fails, so after a failure it names the last page that was appended.
     */
    private int page = 1;
    private PtrFrameLayout mPtrFrameLayout;
    private LoadMoreListViewContainer mLoadMoreListViewContainer;
    private ProgressBar dialog;
    /**
     * Supplies the longitude and latitude sent with every search; both fall back to an empty
     * string when unset.
     */
    private SharedPreferences sp;
    private List<String> listRecord = new ArrayList<>();//搜索历史记录列表
    /**
     * Keyword of the last search made. Refresh and load-more reuse it, so filter changes apply to
     * this keyword, not to whatever the text box now holds.
     */
    private String strSearch;
    private CouponDb db;
    /**
     * Header for the history list. It is inflated in onCreate but attached by mHandler only after
     * records have been loaded.
     */
    private View recordHeader;
    private mHandler mHandler = new mHandler();

    // 有历史记录时在主线程为记录列表添加头部
    class mHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Each message adds the header once; onCreate sends at most one message.
            lvCouponRecord.addHeaderView(recordHeader);
        }
    }

    private ScopeCouponAdapter couponAdapter;
    /**
     * Backs couponAdapter. The filter-bar header shifts list positions by one, so row position n
     * shows listCoupon.get(n - 1).
     */
    private List<ScopeCoupon> listCoupon = new ArrayList<>();
    /**
     * Filter bar holding the scope, distance and select buttons. The popups subtract its height so
     * that they cover only the list area below it.
     */
    private View header;
    private PopupWindow popwindowScope;
    private PopupWindow popwindowDistance;
    private PopupWindow popwindowSelect;
    private String scope = "0";// (0、不限，1、餐饮零售，2、闲置交易,3、休闲娱乐,4、影视,5、休闲生活,6、生活服务)
    private String coupon = "0";//是否有优惠券0、不限，1、有优惠券,
    private String activity = "0";//是否有活动0、不限，1、有活动
    private String distance = "0";//范围 （0、不限,1、1km,3、3km,5、5km）

    private LinearLayout llScope;
    private LinearLayout llDistance;
    private LinearLayout llSelect;//筛选;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_search);
        // Spinner that only getSearchResult shows; refresh and load-more use the pull header and
        // footer instead.
        dialog = (ProgressBar) findViewById(R.id.pb_loading);
        sp = getSharedPreferences("consumer", MODE_PRIVATE);
        db = new CouponDb(this);
        btnSearch = (Button) findViewById(R.id.btn_search);
        btnSearch.setOnClickListener(this);
        etSearch = (EditText) findViewById(R.id.et_search);

        lvCouponRecord = (ListView) findViewById(R.id.lv_coupon_record);
        recordAdapter = new SearchRecordAdapter(SearchActivity.this, listRecord);
        lvCouponRecord.setAdapter(recordAdapter);
        lvCouponRecord.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Reads the keyword from the tapped row's first child, so each row must be a
                // LinearLayout whose first child is a TextView. Reading from the view avoids the
                // position offset that the history header adds.
                String s = ((TextView) ((LinearLayout) view).getChildAt(0)).getText().toString();
                // Stored so that later refreshes and pages use this keyword. A tapped history
                // keyword is not written to the database again.
                strSearch = s;
                // Swaps the history list out for the results area before the request starts.
                mPtrFrameLayout.setVisibility(View.VISIBLE);
                lvCouponRecord.setVisibility(View.GONE);
                // Hides the soft keyboard attached to the search box.
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(etSearch.getWindowToken(), 0);
                getSearchResult(scope, coupon, activity, distance, s);
            }
        });
        recordHeader = LayoutInflater.from(this).inflate(R.layout.activity_home_search_record_header, null);

        Thread thread = new Thread() {
            @Override
            public void run() {
                super.run();
                // Database read kept off the main thread; the list backs the adapter, so it is
                // only changed on the UI thread. The header is only requested when at least one
                // record exists.
                final List<String> records = db.selectCouponName();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        listRecord.addAll(records);
                        if (listRecord.size() > 0) {
                            mHandler.sendEmptyMessage(0);
                        }
                        recordAdapter.notifyDataSetChanged();
                    }
                });
            }
        };
        thread.start();
        lvCoupon = (ListView) findViewById(R.id.lv_coupon);
        couponAdapter = new ScopeCouponAdapter(SearchActivity.this, listCoupon);
        lvCoupon.setAdapter(couponAdapter);
        header = LayoutInflater.from(this).inflate(R.layout.activity_home_scope_coupon_header, null);
        // Adding the filter bar as a list header makes it scroll with the results, and it makes
        // every row position one higher than that row's index in listCoupon.
        lvCoupon.addHeaderView(header);
        lvCoupon.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the filter header and opens nothing. For example, position 3 opens
                // the shop at listCoupon.get(2).
                if (position >= 1) {
                    Intent intent = new Intent(SearchActivity.this, ShopDetailActivity.class);
                    // The shop id goes to ShopDetailActivity under the key "shopid".
                    intent.putExtra("shopid", listCoupon.get(position - 1).getId());
                    startActivity(intent);
                }
            }
        });
        llScope = (LinearLayout) header.findViewById(R.id.ll_scope);
        llScope.setOnClickListener(this);
        llDistance = (LinearLayout) header.findViewById(R.id.ll_distance);
        llDistance.setOnClickListener(this);
        llSelect = (LinearLayout) header.findViewById(R.id.ll_select);
        llSelect.setOnClickListener(this);
        //-------------------下拉刷新-----------------------
        initRefreshAndLoad();
        // The results area stays hidden until a search is made, so only the history list is
        // visible at first.
        mPtrFrameLayout.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_scope:
                // The three filter popups exclude each other. Opening one first dismisses the
                // other two, and tapping the same button again closes its own popup.
                if (popwindowDistance != null && popwindowDistance.isShowing()) {
                    popwindowDistance.dismiss();
                }
                if (popwindowSelect != null && popwindowSelect.isShowing()) {
                    popwindowSelect.dismiss();
                }
                if (popwindowScope != null && popwindowScope.isShowing()) {
                    popwindowScope.dismiss();
                } else {
                    // A new popup is built on each opening, so its checked state reflects the
                    // current filter values.
                    initPopScopeWindow();
                    // The negative y offset moves the popup up from the list's bottom edge to just
                    // below the header. With a 1000 px list and a 100 px header, it is shown at
                    // offset -900.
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
            case R.id.btn_search:
                // An empty keyword is refused with a toast; text made only of spaces is accepted
                // and searched.
                strSearch = etSearch.getText().toString();
                if (!"".equals(strSearch)) {
                    // The keyword is saved on a worker thread so the database write does not run
                    // in the click handler. listRecord is not updated, so the history shown here
                    // does not change until the next onCreate.
                    Thread thread = new Thread() {
                        @Override
                        public void run() {
                            super.run();
                            db.insertCouponName(strSearch);
                        }
                    };
                    thread.start();
                    mPtrFrameLayout.setVisibility(View.VISIBLE);
                    lvCouponRecord.setVisibility(View.GONE);
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(etSearch.getWindowToken(), 0);
                    // Unlike a history tap, this path also records the keyword before searching.
                    getSearchResult(scope, coupon, activity, distance, strSearch);
                } else {
                    Toast.makeText(this, "关键字不能为空", Toast.LENGTH_SHORT).show();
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

    //下拉刷新
    private void initRefreshAndLoad() {
        // This local header shadows the filter-bar field of the same name, so inside this method
        // header means the pull-to-refresh animation view.
        final StoreHouseHeader header = new StoreHouseHeader(this);
        header.setPadding(0, LocalDisplay.dp2px(15), 0, 0);
        header.initWithString("ALTEVAN");
        mPtrFrameLayout = (PtrFrameLayout) findViewById(R.id.pull_to_refresh);
        // Keeps the refresh indicator showing for at least 1000 ms, even when the response arrives
        // sooner.
        mPtrFrameLayout.setLoadingMinTime(1000);
        mPtrFrameLayout.setHeaderView(header);
        // Registers the header for refresh UI callbacks, so its animation follows the pull and
        // refresh states.
        mPtrFrameLayout.addPtrUIHandler(header);
        mPtrFrameLayout.setPtrHandler(new PtrHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // Every pull or autoRefresh restarts at page 1 and empties the list before the
                // request; a load still running is dropped.
                page = 1;
                listCoupon.clear();
                couponAdapter.notifyDataSetChanged();
                if (subscription != null) {
                    subscription.unsubscribe();
                }
                getSearchResultNoDialog(scope, coupon, activity, distance, strSearch);
            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // A refresh may start only when lvCoupon is scrolled to the top; pulling in the
                // middle of the list scrolls it instead.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, lvCoupon, header);
            }
        });

        //load more container
        mLoadMoreListViewContainer = (LoadMoreListViewContainer) findViewById(R.id.load_more);
        // Load-more fires on its own when the list is scrolled to its end, without a tap on the
        // footer.
        mLoadMoreListViewContainer.setAutoLoadMore(true);
        mLoadMoreListViewContainer.useDefaultFooter();
        mLoadMoreListViewContainer.setLoadMoreHandler(new LoadMoreHandler() {
            @Override
            public void onLoadMore(LoadMoreContainer loadMoreContainer) {
                // The page is raised before the request. A failed request rolls it back.
                page++;
                getSearchResultNoDialog(scope, coupon, activity, distance, strSearch);
            }
        });
    }

    //------------------------搜索结果--------------------------
    private void getSearchResultNoDialog(String scope, String coupon, String activity, String distance, String key) {
        // Requests the page held in the field page, at 10 rows each, and appends the rows. The
        // caller sets page beforehand: reset to 1 on refresh, raised on load-more. The
        // subscription is kept so that a new refresh can cancel this request.
        subscription = HttpHelper.getInstance().service
                .search(sp.getString("longitude", ""), sp.getString("latitude", ""), page + "", "10", scope, coupon, activity, distance, key, "1")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<String>() {
                    @Override
                    public void call(String s) {
                        // The refresh indicator is stopped first, whatever the response contains.
                        mPtrFrameLayout.refreshComplete();
                        JSONObject jsonObject;
                        try {
                            jsonObject = new JSONObject(s);
                            // A code of "0" means success. Any other code shows the server message
                            // and is treated as a failed page.
                            if ("0".equals(jsonObject.optString("code"))) {
                                Gson gson = new Gson();
                                ScopeCouponData scd = gson.fromJson(jsonObject.optJSONObject("data").toString(), ScopeCouponData.class);
                                listCoupon.addAll(scd.getInfo());
                                // Pages are counted as total / 10 rounded up. A total of "25"
                                // gives 3, so after pages 1 and 2 the footer allows more, and
                                // after page 3 it reports no more. A total of "0" gives 0 and ends
                                // paging at once.
                                if (page < Math.ceil(Double.parseDouble(scd.getTotal()) / 10)) {
                                    mLoadMoreListViewContainer.loadMoreFinish(false, true);
                                } else if (page >= Math.ceil(Double.parseDouble(scd.getTotal()) / 10)) {
                                    mLoadMoreListViewContainer.loadMoreFinish(false, false);

                                }
                            } else {
                                Toast.makeText(SearchActivity.this, jsonObject.optString("message"), Toast.LENGTH_SHORT).show();
                                // Rolls back the page raised by onLoadMore, so the next load-more
                                // asks for the same page again. After a failed refresh, page drops
                                // from 1 to 0 and the next load-more asks for page 1.
                                page--;
                                mLoadMoreListViewContainer.loadMoreError(0, jsonObject.optString("message"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            page--;
                            mLoadMoreListViewContainer.loadMoreError(0, e.toString());
                        }
                        // The adapter is notified in every case, including after a refresh emptied
                        // the list and the request then failed.
                        couponAdapter.notifyDataSetChanged();
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // Transport errors are handled like a bad response: the indicator stops,
                        // the page rolls back and the footer shows the error text.
                        couponAdapter.notifyDataSetChanged();
                        mPtrFrameLayout.refreshComplete();
                        page--;
                        mLoadMoreListViewContainer.loadMoreError(0, throwable.toString());
                    }
                });
    }

    private void getSearchResult(String scope, String coupon, String activity, String distance, String key) {
        // 新的搜索从第一页开始
        page = 1;
        // Replaces the result list with page 1 while the spinner shows. Unlike
        // getSearchResultNoDialog, it does not store its subscription. An error code or a failure
        // leaves the previous rows in place.
        HttpHelper.getInstance().service
                .search(sp.getString("longitude", ""), sp.getString("latitude", ""), page + "", "10", scope, coupon, activity, distance, key, "1")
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
                        JSONObject jsonObject;
                        try {
                            jsonObject = new JSONObject(s);
                            if ("0".equals(jsonObject.optString("code"))) {
                                Gson gson = new Gson();
                                ScopeCouponData scd = gson.fromJson(jsonObject.optJSONObject("data").toString(), ScopeCouponData.class);
                                // Clearing only on success keeps the old results visible when the
                                // new search fails.
                                listCoupon.clear();
                                listCoupon.addAll(scd.getInfo());
                                couponAdapter.notifyDataSetChanged();
                                // Here page is 1, so load-more is enabled only when the total
                                // exceeds 10. For example, "11" gives 2 pages and "10" gives 1.
                                if (page < Math.ceil(Double.parseDouble(scd.getTotal()) / 10)) {
                                    mLoadMoreListViewContainer.loadMoreFinish(false, true);
                                } else if (page >= Math.ceil(Double.parseDouble(scd.getTotal()) / 10)) {
                                    mLoadMoreListViewContainer.loadMoreFinish(false, false);

                                }
                            } else {
                                // page is not rolled back on this path, because a new search
                                // always stays at page 1.
                                Toast.makeText(SearchActivity.this, jsonObject.optString("message"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            // A malformed body is only logged. The spinner is already hidden and
                            // the list is left unchanged.
                            e.printStackTrace();
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // A failure only hides the spinner and shows no message.
                        dialog.setVisibility(View.GONE);
                    }
                });
    }


    /**
     * Builds the coupon and activity filter popup. Its check boxes start from the current coupon
     * and activity values, and OK writes both back before a refresh.
     */
    public void initPopSelectWindow() {
//将布局转换为view对象
        View customView = getLayoutInflater().inflate(R.layout.pop_select_menu, null, false);
//创建一个pop窗口
        popwindowSelect = new PopupWindow(customView, lvCoupon.getWidth(), lvCoupon.getHeight() - header.getHeight());
        // A touch that no child control handles reaches this listener, dismisses the popup and
        // clears the field. The next opening then builds a new popup. Returning false leaves the
        // event unconsumed.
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
        //默认选中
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
                //点击后的处理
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
                // autoRefresh runs onRefreshBegin, which resets to page 1, clears the list and
                // reloads with the new flags.
                mPtrFrameLayout.autoRefresh();
            }
        });
    }

    /**
     * Builds the distance popup. The radio button matching the current distance starts checked,
     * and each button stores its own radius and refreshes.
     */
    public void initPopDistanceWindow() {
//将布局转换为view对象
        View customView = getLayoutInflater().inflate(R.layout.pop_distance_menu, null, false);
//创建一个pop窗口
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
        RadioButton rb_one = (RadioButton) customView.findViewById(R.id.rb_one);
        RadioButton rb_three = (RadioButton) customView.findViewById(R.id.rb_three);
        RadioButton rb_five = (RadioButton) customView.findViewById(R.id.rb_five);
        RadioButton rb_infinite = (RadioButton) customView.findViewById(R.id.rb_infinite);

        // A value other than "0", "1", "3" or "5" leaves every button unchecked.
        switch (distance) {
            case "1":
                rb_one.setChecked(true);
                break;
            case "3":
                rb_three.setChecked(true);
                break;
            case "5":
                rb_five.setChecked(true);
                break;
            case "0":
                rb_infinite.setChecked(true);
                break;
        }

        // Each choice dismisses the popup, stores the new radius and calls autoRefresh, which
        // reloads the results from page 1.
        rb_one.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popwindowDistance.dismiss();
                distance = "1";
                mPtrFrameLayout.autoRefresh();
            }
        });
        rb_three.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popwindowDistance.dismiss();
                distance = "3";
                mPtrFrameLayout.autoRefresh();
            }
        });
        rb_five.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popwindowDistance.dismiss();
                distance = "5";
                mPtrFrameLayout.autoRefresh();
            }
        });
        rb_infinite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popwindowDistance.dismiss();
                distance = "0";
                mPtrFrameLayout.autoRefresh();
            }
        });
    }

    /**
     * Builds the category popup, with one radio button for each scope value "1" to "6". Choosing
     * one stores that value and refreshes the results.
     */
    public void initPopScopeWindow() {
//将布局转换为view对象
        View customView = getLayoutInflater().inflate(R.layout.pop_scope_menu, null, false);
//创建一个pop窗口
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
        RadioButton rb_restaurant = (RadioButton) customView.findViewById(R.id.rb_restaurant);
        RadioButton rb_idle = (RadioButton) customView.findViewById(R.id.rb_idle);
        RadioButton rb_amuse = (RadioButton) customView.findViewById(R.id.rb_amuse);
        RadioButton rb_film = (RadioButton) customView.findViewById(R.id.rb_film);
        RadioButton rb_leisure = (RadioButton) customView.findViewById(R.id.rb_leisure);
        RadioButton rb_life = (RadioButton) customView.findViewById(R.id.rb_life);

        // No button stands for "0", so when the category is unrestricted, nothing starts checked.
        switch (scope) {
            case "1":
                rb_restaurant.setChecked(true);
                break;
            case "2":
                rb_idle.setChecked(true);
                break;
            case "3":
                rb_amuse.setChecked(true);
                break;
            case "4":
                rb_film.setChecked(true);
                break;
            case "5":
                rb_leisure.setChecked(true);
                break;
            case "6":
                rb_life.setChecked(true);
                break;
        }

        // Each category handler follows the same order: dismiss the popup, store the value, then
        // let autoRefresh reload from page 1.
        rb_restaurant.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popwindowScope.dismiss();
                scope = "1";
                mPtrFrameLayout.autoRefresh();
            }
        });
        rb_idle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popwindowScope.dismiss();
                scope = "2";
                mPtrFrameLayout.autoRefresh();
            }
        });
        rb_amuse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popwindowScope.dismiss();
                scope = "3";
                mPtrFrameLayout.autoRefresh();
            }
        });
        rb_film.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popwindowScope.dismiss();
                scope = "4";
                mPtrFrameLayout.autoRefresh();
            }
        });
        rb_leisure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popwindowScope.dismiss();
                scope = "5";
                mPtrFrameLayout.autoRefresh();
            }
        });
        rb_life.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popwindowScope.dismiss();
                scope = "6";
                mPtrFrameLayout.autoRefresh();
            }
        });
    }

}
