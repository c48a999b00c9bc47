/*
 * Shows the detail screen for one coupon. The coupon id arrives as the "cid" intent extra.
 * getCouponDetail fetches the detail off the main thread, then fills the shop header, title,
 * price, description, validity range and an image pager on the main thread. The same fetch runs
 * once from onCreate behind the progress bar and again on each pull-to-refresh; the result handler
 * and the error handler both end the refresh and hide the bar. listImg feeds the pager adapter and
 * is rebuilt in step with the row of dot indicators, and onPageSelected moves the highlight to the
 * dot of the visible page.
 */
package com.altevan.consumer.coupon;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.altevan.consumer.R;
import com.altevan.consumer.adapter.ImgPagerAdapter;
import com.altevan.consumer.base.BaseActivity;
import com.altevan.consumer.net.HttpHelper;
import com.altevan.consumer.util.LocalDisplay;
import com.altevan.consumer.view.custome.RoundImageView;
import com.altevan.consumer.view.ultraptr.header.StoreHouseHeader;
import com.altevan.consumer.view.ultraptr.ptr.PtrDefaultHandler;
import com.altevan.consumer.view.ultraptr.ptr.PtrFrameLayout;
import com.altevan.consumer.view.ultraptr.ptr.PtrHandler;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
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
 * Registers itself as the pager's page-change listener so the dot highlight follows swipes.
 */
public class CouponDetailActivity extends BaseActivity implements ViewPager.OnPageChangeListener{

    private PtrFrameLayout mPtrFrameLayout;
    private ScrollView scrollView;
    private ProgressBar dialog;

    private RoundImageView imgShop;
    private TextView tvShopName;
    private TextView tvShopAddress;
    private TextView tvTitle;
    private TextView tvPrice;
    private TextView tvDescribe;
    private TextView tvDate;
    private ViewPager vpImgContainer;
    private LinearLayout llDotContainer;

    private SharedPreferences sp;
    private String cid;
    private ImgPagerAdapter adapter;
    /**
     * Passed to ImgPagerAdapter at creation. Each load changes it in place and then calls
     * notifyDataSetChanged.
     */
    private List<View> listImg = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coupon_detail);

        sp = getSharedPreferences("consumer", MODE_PRIVATE);
        scrollView = (ScrollView) findViewById(R.id.scrollview);
        dialog = (ProgressBar) findViewById(R.id.pb_loading);

        imgShop = (RoundImageView) findViewById(R.id.img_shop);
        tvShopName = (TextView) findViewById(R.id.tv_shop_name);
        tvShopAddress = (TextView) findViewById(R.id.tv_shop_address);
        tvTitle = (TextView) findViewById(R.id.tv_title);
        tvPrice = (TextView) findViewById(R.id.tv_price);
        tvDescribe = (TextView) findViewById(R.id.tv_describe);
        tvDate = (TextView) findViewById(R.id.tv_date);

        //初始化viewpager
        vpImgContainer = (ViewPager) findViewById(R.id.vp_img_container);
        adapter = new ImgPagerAdapter(this, listImg);
        vpImgContainer.setAdapter(adapter);
        vpImgContainer.addOnPageChangeListener(this);
        llDotContainer = (LinearLayout) findViewById(R.id.ll_dot_container);

        // Every detail request uses this coupon id. If the extra is absent it is null and goes to
        // couponDetail as-is.
        cid = getIntent().getStringExtra("cid");

        // The progress bar is shown for the first load only; pull-to-refresh relies on its header
        // instead. Both response handlers hide the bar.
        dialog.setVisibility(View.VISIBLE);
        getCouponDetail();

        //添加刷新功能
        StoreHouseHeader storeHouseHeader = new StoreHouseHeader(this);
        storeHouseHeader.setPadding(0, LocalDisplay.dp2px(15), 0 , 0);
        storeHouseHeader.initWithString("COUPON");

        mPtrFrameLayout = (PtrFrameLayout) findViewById(R.id.pull_to_refresh);
        // Keeps the refresh header visible for at least 1000 ms, even when the response arrives
        // sooner.
        mPtrFrameLayout.setLoadingMinTime(1000);
        mPtrFrameLayout.setHeaderView(storeHouseHeader);
        mPtrFrameLayout.addPtrUIHandler(storeHouseHeader);
        mPtrFrameLayout.setPtrHandler(new PtrHandler() {

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // Checks the scroll view rather than the content argument, so a pull starts a
                // refresh only when the scroll view is already at its top.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, scrollView, header);
            }

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                getCouponDetail();
            }
        });
    }

    private void getCouponDetail() {
        // The request subscribes on the IO scheduler. Because subscribeOn(mainThread) follows
        // doOnSubscribe, that hook runs on the main thread. observeOn then delivers both callbacks
        // on the main thread so they can touch views.
        HttpHelper.getInstance().service.couponDetail(cid)
                .subscribeOn(Schedulers.io())  // 指定 subscribe() 发生在 IO 线程
                .doOnSubscribe(new Action0() {
                    @Override
                    public void call() {

                    }
                })
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        new Action1<String>() {
                            @Override
                            public void call(String s) {
                                // Ends the refresh and hides the progress bar before parsing, so
                                // the loading UI settles even when the body reports an error code.
                                mPtrFrameLayout.refreshComplete();
                                dialog.setVisibility(View.GONE);
                                try {
                                    JSONObject jsonObject = new JSONObject(s);
                                    jsonObject.optString("code");
                                    // Only code "0" fills the screen. Any other code shows the
                                    // server's message as a toast and leaves the current content
                                    // as it is.
                                    if ("0".equals(jsonObject.optString("code"))){
                                        JSONObject jsonData = jsonObject.optJSONObject("data");
                                        //设置门店信息
                                        Picasso.with(CouponDetailActivity.this)
                                                .load("http://upload.coupon-app.example/"+jsonData.optString("shopimg"))
                                                .placeholder(R.mipmap.loading_place)
                                                .error(R.mipmap.loading_error)
                                                .fit()
                                                .into(imgShop);
                                        tvShopName.setText(jsonData.optString("shopname"));
                                        tvShopAddress.setText(jsonData.optString("address"));
                                        //设置优惠券信息
                                        tvTitle.setText(jsonData.optString("title"));
                                        // Shows the raw price string with a yen sign in front,
                                        // e.g. "9.9" becomes "￥9.9".
                                        tvPrice.setText("￥"+jsonData.optString("price"));
                                        tvDescribe.setText(jsonData.optString("describe"));
                                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd");
                                        // begintime and endtime are read as seconds; appending
                                        // "000" turns them into milliseconds for SimpleDateFormat,
                                        // e.g. "1500000000" becomes 1500000000000. The two dates
                                        // are joined as yyyy.MM.dd-yyyy.MM.dd. getString throws
                                        // JSONException when a key is missing, and the catch below
                                        // only logs it.
                                        tvDate.setText(
                                                sdf.format(Long.parseLong(jsonData.getString("begintime")+"000")) +
                                                "-" +
                                                sdf.format(Long.parseLong(jsonData.getString("endtime")+"000"))
                                        );
                                        JSONArray jsonImg =  jsonData.optJSONArray("imgs");

                                        // Empties the pages and notifies the adapter before
                                        // refilling, so a refresh does not mix the previous images
                                        // with the new ones. The dot row is emptied for the same
                                        // reason.
                                        listImg.clear();
                                        adapter.notifyDataSetChanged();
                                        llDotContainer.removeAllViews();
                                        for (int i = 0 ; i < jsonImg.length() ; i++){
                                            // Each page view carries its image URL only as its
                                            // view tag. One dot is inflated per image, and every
                                            // dot starts in the unselected state.
                                            final String url = jsonImg.optJSONObject(i).optString("url");
                                            final View viewImg = LayoutInflater.from(CouponDetailActivity.this).inflate(R.layout.activity_coupon_detail_imageview, null);
                                            viewImg.setTag(url);
                                            listImg.add(viewImg);
                                            //初始化每一个圆点
                                            View viewDot = LayoutInflater.from(CouponDetailActivity.this).inflate(R.layout.activity_coupon_detail_dot,llDotContainer,false);
                                            viewDot.setBackgroundResource(R.mipmap.icon_spot_o);
                                            llDotContainer.addView(viewDot);
                                        }

                                        //设置默认底部第一个为小黑点
                                        if (llDotContainer.getChildCount() > 0){
                                            ((ImageView)llDotContainer.getChildAt(0)).setBackgroundResource(R.mipmap.icon_spot);
                                        }
                                        // This second notify tells the pager about the pages just
                                        // added.
                                        adapter.notifyDataSetChanged();
                                    }else{
                                        Toast.makeText(CouponDetailActivity.this, jsonObject.optString("message"),
                                                Toast.LENGTH_SHORT).show();
                                    }
                                } catch (JSONException e) {
                                    // Parse failures are only logged; the progress bar and refresh
                                    // state were already cleared above.
                                    e.printStackTrace();
                                }
                            }
                        },
                        new Action1<Throwable>() {
                            @Override
                            public void call(Throwable throwable) {
                                // A failed request only resets the loading UI. No message is
                                // shown, and the previous content stays on screen.
                                mPtrFrameLayout.refreshComplete();
                                dialog.setVisibility(View.GONE);
                            }
                        }
                );
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {   //页面切换时切换小圆点
        // Resets every dot to unselected, then highlights the dot whose index equals the selected
        // page. Dot i and page i were created in the same loop iteration, so the indices line up.
        for (int i = 0;i<llDotContainer.getChildCount();i++){
            (llDotContainer.getChildAt(i)).setBackgroundResource(R.mipmap.icon_spot_o);
        }
        (llDotContainer.getChildAt(position)).setBackgroundResource(R.mipmap.icon_spot);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }
}
