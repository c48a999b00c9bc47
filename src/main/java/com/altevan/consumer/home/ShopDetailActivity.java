/*
 * Shows one shop's detail page: a header with an image pager and dot indicator, the shop's name,
 * address and phone, and a coupon list that switches between activity coupons and the shop's own
 * coupons, plus a bottom bar for pay, scan, favourite and a coupon package popup. onCreate wires
 * the views, always calls getShopDetail, and calls getMyCoupon only when a uid is stored in the
 * "consumer" preferences. Pull-to-refresh clears the shared lists before calling getShopDetail
 * again, because that method appends to them. Requests go through the RxJava service of HttpHelper
 * and their results update fields on the main thread. The coupon package popup shows couponList
 * through CouponPackageAdapter, whose callbacks open a command dialog to use a coupon or a share
 * hint dialog that leads to the share popup.
 */
package com.altevan.consumer.home;

import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.altevan.consumer.R;
import com.altevan.consumer.adapter.CouponPackageAdapter;
import com.altevan.consumer.adapter.ImgPagerAdapter;
import com.altevan.consumer.adapter.ShopCouponAdapter;
import com.altevan.consumer.base.BaseActivity;
import com.altevan.consumer.coupon.CouponDetailActivity;
import com.altevan.consumer.dialog.CommandDialog;
import com.altevan.consumer.dialog.PhoneDialog;
import com.altevan.consumer.dialog.ShareHintDialog;
import com.altevan.consumer.dialog.UsedDialog;
import com.altevan.consumer.entity.ActivityDetail;
import com.altevan.consumer.entity.Coupon;
import com.altevan.consumer.entity.Img;
import com.altevan.consumer.entity.Shop;
import com.altevan.consumer.entity.ShopDetail;
import com.altevan.consumer.login.LoginActivity;
import com.altevan.consumer.net.HttpHelper;
import com.altevan.consumer.util.LocalDisplay;
import com.altevan.consumer.util.Util;
import com.altevan.consumer.view.ultraptr.header.StoreHouseHeader;
import com.altevan.consumer.view.ultraptr.ptr.PtrDefaultHandler;
import com.altevan.consumer.view.ultraptr.ptr.PtrFrameLayout;
import com.altevan.consumer.view.ultraptr.ptr.PtrHandler;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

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
 * Acts as the pager listener for the dot indicator, the click listener for header and bottom bar
 * views, and the OtherCoupon callback through which ShopCouponAdapter reports a buy request via
 * byOrder.
 */
public class ShopDetailActivity extends BaseActivity implements ViewPager.OnPageChangeListener, View.OnClickListener, ShopCouponAdapter.OtherCoupon {
    private ViewPager vpImgContainer;
    /**
     * Page views shared by reference with imgAdapter; getShopDetail appends one view per shop
     * image and the refresh handler clears it.
     */
    private List<View> listImg = new ArrayList<>();
    private LinearLayout llDotContainer;
    private TextView btnOwnShop, btnOtherShop;
    private ImgPagerAdapter imgAdapter;
    private ListView lvCoupon;
    /**
     * Favourite record id, taken from the shop detail or from a successful favourite request;
     * delCollectionCoupon sends nothing while it is empty.
     */
    private String coid;
    private ShopDetail shopDetail;
    private List<Coupon> listOther = new ArrayList<>();
    private List<Coupon> listOwn = new ArrayList<>();
    /**
     * Backing list of couponAdapter; it always holds a copy of either listOther or listOwn, never
     * both, so switching tabs only clears and refills it.
     */
    private List<Coupon> list = new ArrayList<>();
    private RelativeLayout rlTitle;
    private TextView tvShopName, tvShopAddress, tvShopCall;
    private ShopCouponAdapter couponAdapter;
    private LinearLayout llPay, llScan, llCollection, llShare, llCouponPackage;
    private TextView tvShowNumber;
    private LinearLayout llBottomPart;
    private PopupWindow popupwindow;
    private SharedPreferences sp;
    private String shopid;
    private PtrFrameLayout mPtrFrameLayout;
    /**
     * True while list shows listOther; the item click listener opens coupon details only in that
     * state, and it starts true to match setFlag(true) below.
     */
    private boolean jumpActivity = true;
    private ProgressBar pbLoading;
    private PopupWindow popCouponPackage;
    private ListView lvCouponPackage;
    /**
     * Progress bar inside the coupon package popup; it stays null until initPopCouponPackage first
     * builds the popup, and CommandCall uses it.
     */
    private ProgressBar dialog;
    /**
     * Backing list of CouponPackageAdapter, filled by getMyCoupon; because the adapter keeps this
     * same list, data that arrives before the popup exists is still shown once it is built.
     */
    private List<Coupon> couponList = new ArrayList<>();
    private CouponPackageAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_shop_detail);
        // Every login check in this class treats a non-empty "uid" in these preferences as logged
        // in.
        sp = getSharedPreferences("consumer", MODE_PRIVATE);
        shopid = getIntent().getStringExtra("shopid");
        pbLoading = (ProgressBar) findViewById(R.id.pb_loading);
        // The header is inflated without a parent and added to lvCoupon as a header view, which
        // shifts every list position by one.
        View header = LayoutInflater.from(this).inflate(R.layout.activity_home_shop_detail_header, null);

        vpImgContainer = (ViewPager) header.findViewById(R.id.vp_img_container);
        imgAdapter = new ImgPagerAdapter(this, listImg);
        vpImgContainer.setAdapter(imgAdapter);
        vpImgContainer.addOnPageChangeListener(this);
        llDotContainer = (LinearLayout) header.findViewById(R.id.ll_dot_container);
        btnOwnShop = (TextView) header.findViewById(R.id.btn_own_shop);
        btnOwnShop.setOnClickListener(this);
        btnOtherShop = (TextView) header.findViewById(R.id.btn_other_shop);
        btnOtherShop.setOnClickListener(this);
        tvShopName = (TextView) header.findViewById(R.id.tv_shop_name);
        tvShopAddress = (TextView) header.findViewById(R.id.tv_shop_address);
        tvShopAddress.setOnClickListener(this);
        tvShopCall = (TextView) header.findViewById(R.id.tv_shop_call);
        tvShopCall.setOnClickListener(this);
        tvShowNumber = (TextView) findViewById(R.id.tv_show_number);
        lvCoupon = (ListView) findViewById(R.id.lv_coupon);
        lvCoupon.addHeaderView(header);
        couponAdapter = new ShopCouponAdapter(this, list, this);
        // Starts in the activity coupon mode so the adapter flag agrees with jumpActivity being
        // true.
        couponAdapter.setFlag(true);
        lvCoupon.setAdapter(couponAdapter);

        lvCoupon.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Position 0 is the header, so item i maps to list.get(i - 1); for example a tap
                // on position 3 opens the coupon at index 2. Taps are ignored on the own-coupon
                // tab.
                if (jumpActivity && i >= 1) {
                    Intent intent = new Intent(ShopDetailActivity.this, CouponDetailActivity.class);
                    // position 0 is the list header
                    intent.putExtra("cid", list.get(i - 1).getCid());
                    startActivity(intent);
                }

            }
        });

        llPay = (LinearLayout) findViewById(R.id.ll_pay);
        llPay.setOnClickListener(this);
        llScan = (LinearLayout) findViewById(R.id.ll_scan);
        llScan.setOnClickListener(this);
        llCollection = (LinearLayout) findViewById(R.id.ll_collection);
        llCollection.setOnClickListener(this);
        llShare = (LinearLayout) findViewById(R.id.ll_share);
        llShare.setOnClickListener(this);
        llCouponPackage = (LinearLayout) findViewById(R.id.ll_coupon_package);
        llCouponPackage.setOnClickListener(this);

        /*For PopupWindow*/
        rlTitle = (RelativeLayout) findViewById(R.id.rl_title);
        llBottomPart = (LinearLayout) findViewById(R.id.ll_bottom_part);
        getShopDetail();
        // The coupon count badge and the package list need a user, so they are fetched only when
        // logged in.
        if (!TextUtils.isEmpty(sp.getString("uid", ""))) {
            getMyCoupon();
        }

        StoreHouseHeader storeHouseHeader = new StoreHouseHeader(this);
        storeHouseHeader.setPadding(0, LocalDisplay.dp2px(15), 0, 0);
        storeHouseHeader.initWithString("COUPON");

        mPtrFrameLayout = (PtrFrameLayout) findViewById(R.id.pull_to_refresh);
        // Keeps the refresh header visible for at least 1000 ms even when the response comes back
        // sooner.
        mPtrFrameLayout.setLoadingMinTime(1000);
        mPtrFrameLayout.setHeaderView(storeHouseHeader);
        mPtrFrameLayout.addPtrUIHandler(storeHouseHeader);
        mPtrFrameLayout.setPtrHandler(new PtrHandler() {
            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // Refresh may start only when the coupon list is scrolled to its top, so the pull
                // gesture does not fight normal scrolling.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, lvCoupon, header);
            }

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {

                // getShopDetail appends images, dots and coupons to these lists; clearing them
                // first keeps a refresh from duplicating every entry. getMyCoupon is not run again
                // here, so couponList and the badge keep their values.
                list.clear();
                couponAdapter.notifyDataSetChanged();
                listOther.clear();
                listOwn.clear();
                listImg.clear();
                imgAdapter.notifyDataSetChanged();
                llDotContainer.removeAllViews();
                getShopDetail();
            }
        });
    }

    //获取我的所有优惠券
    private void getMyCoupon() {
        // Loads the user's coupons for this shop; on success it sets the total on the badge and
        // replaces couponList, on code 403 it opens the login screen, and on other codes it shows
        // the server message.
        HttpHelper.getInstance().service.myCoupon(sp.getString("uid", ""), shopid
                , "1", "1000", sp.getString("token", ""))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<String>() {
                    @Override
                    public void call(String s) {
                        Log.e("ShopDetail", "++++++" + s);
                        try {
                            JSONObject jsonObject = new JSONObject(s);
                            if ("0".equals(jsonObject.optString("code"))) {
                                // The data field is parsed again from its string form, so it works
                                // whether the server sends it as an object or as a JSON string.
                                JSONObject data = new JSONObject(jsonObject.optString("data"));
                                String total = data.optString("total");
                                tvShowNumber.setVisibility(View.VISIBLE);
                                tvShowNumber.setText(total);
                                data.getJSONArray("coupon");
                                Gson gson = new Gson();
                                Type type = new TypeToken<ArrayList<Coupon>>() {
                                }.getType();
                                // Gson maps the coupon array to Coupon objects; a missing array
                                // throws JSONException, which is only printed, so the badge keeps
                                // the total already set.
                                ArrayList<Coupon> listCoupon = gson.fromJson(data.getJSONArray("coupon").toString(), type);
                                couponList.clear();
                                couponList.addAll(listCoupon);
                                // The package adapter exists only after the popup has been opened
                                // once; until then the new data waits in couponList.
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            } else if ("403".equals(jsonObject.optString("code"))) {
                                Intent intent = new Intent(ShopDetailActivity.this, LoginActivity.class);
                                startActivity(intent);
                            } else {
                                Toast.makeText(ShopDetailActivity.this, jsonObject.optString("message"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                    }
                });
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Resets every dot to the inactive image, then marks the selected page; this relies on
        // getShopDetail adding exactly one dot for each page.
        for (int i = 0; i < llDotContainer.getChildCount(); i++) {
            llDotContainer.getChildAt(i).setBackgroundResource(R.mipmap.icon_spot_o);
        }
        llDotContainer.getChildAt(position).setBackgroundResource(R.mipmap.icon_spot);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_shop_address:
                // Uses the address text already shown in the header as the search keyword,
                // URL-encoded so spaces and non-ASCII characters survive in the URI.
                String strLocation = tvShopAddress.getText().toString();
                if (!TextUtils.isEmpty(strLocation)) {
                    try {
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        Uri uri = Uri.parse("androidamap://poi?sourceApplication=softname&" + "keywords=" + Uri.encode(strLocation) + "&dev=0");
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.setData(uri);
                        // The intent is bound to one map package; when that app is missing
                        // startActivity throws, and the catch turns that into a toast.
                        intent.setPackage("com.autonavi.minimap");
                        startActivity(intent);
                    } catch (Exception e) {
                        Toast.makeText(this, "请先安装高德地图", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(this, "店家太懒，没留下地址", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.ll_coupon_package:
                // The package button works only when logged in; an empty couponList triggers a new
                // fetch, while the popup opens at once and fills in when the response arrives.
                if (!TextUtils.isEmpty(sp.getString("uid", ""))) {
                    if (couponList.size() == 0) {
                        getMyCoupon();
                    }
                    // The same button toggles the popup: a tap while it is showing closes it.
                    if (popCouponPackage != null && popCouponPackage.isShowing()) {
                        popCouponPackage.dismiss();
                    } else {
                        initPopCouponPackage();
                    }
                } else {
                    Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.ll_pay:
                if (!TextUtils.isEmpty(sp.getString("uid", ""))) {
                    Intent intent = new Intent(ShopDetailActivity.this, PayBillOrderActivity.class);
                    intent.putExtra("shopid", shopid);
                    // A waiter id of "0" is passed when payment starts from the shop page and not
                    // from a scanned waiter code.
                    intent.putExtra("waiterid", "0");
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(ShopDetailActivity.this, LoginActivity.class);
                    startActivity(intent);
                }
                break;

            case R.id.ll_scan:
                Intent intent = new Intent(ShopDetailActivity.this, QRCodeScanActivity.class);
                startActivity(intent);
                break;

            case R.id.ll_collection:
                // The CheckBox is the first child of llCollection and reflects the favourite
                // state; a checked box sends a removal request, and an unchecked one sends an add
                // request only when a uid is stored.
                if (((CheckBox) llCollection.getChildAt(0)).isChecked()) {
                    delCollectionCoupon();
                } else {
                    if (!TextUtils.isEmpty(sp.getString("uid", ""))) {
                        //收藏该商户
                        addCollectionCoupon();
                    } else {
                        Intent intent2 = new Intent(ShopDetailActivity.this, LoginActivity.class);
                        startActivity(intent2);
                    }

                }

                break;

            case R.id.tv_shop_call:

                String strCall = tvShopCall.getText().toString();
                if (!TextUtils.isEmpty(strCall)) {
                    // The number is confirmed in PhoneDialog, and DialTel places the call once the
                    // user accepts.
                    PhoneDialog dialog = new PhoneDialog(ShopDetailActivity.this, new DialTel(), R.style.MyDialog, strCall);
                    dialog.show();
                } else {
                    Toast.makeText(ShopDetailActivity.this, "店家太懒，没留下电话", Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.btn_other_shop:
                // Shows activity coupons: list is refilled from listOther, item taps open details
                // again, and the chosen tab is highlighted in blue while the other turns dark
                // grey.
                jumpActivity = true;
                list.clear();
                list.addAll(listOther);
                couponAdapter.setFlag(true);
                couponAdapter.notifyDataSetChanged();
                btnOtherShop.setTextColor(Color.parseColor("#3d85fd"));
                btnOwnShop.setTextColor(Color.parseColor("#333333"));
                break;

            case R.id.btn_own_shop:
                // Shows the shop's own coupons, with item taps disabled through jumpActivity and
                // the adapter switched to its own-coupon mode by setFlag(false).
                jumpActivity = false;
                list.clear();
                list.addAll(listOwn);
                couponAdapter.setFlag(false);
                couponAdapter.notifyDataSetChanged();
                btnOtherShop.setTextColor(Color.parseColor("#333333"));
                btnOwnShop.setTextColor(Color.parseColor("#3d85fd"));
                break;

            default:
                break;
        }
    }

    /*显示优惠券包*/
    private void initPopCouponPackage() {
        // The popup is built once and reused, so its size is fixed from the view sizes at the
        // first open; on later opens only showAsDropDown runs.
        if (popCouponPackage == null) {
            View customView = getLayoutInflater().inflate(R.layout.pop_coupon_package, null, false);
            // Matches the title bar width and covers the coupon list plus the bottom bar, with one
            // extra pixel of height.
            popCouponPackage = new PopupWindow(customView, rlTitle.getWidth(), lvCoupon.getHeight() + llBottomPart.getHeight() + 1);
            popCouponPackage.setAnimationStyle(R.style.coupon_package_pop_style);
            dialog = (ProgressBar) customView.findViewById(R.id.pb_dialog);
            lvCouponPackage = (ListView) customView.findViewById(R.id.lv_coupon_package);
            adapter = new CouponPackageAdapter(this, couponList, new CouponPackageCall());
            lvCouponPackage.setAdapter(adapter);
            lvCouponPackage.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    Intent intent = new Intent(ShopDetailActivity.this, CouponDetailActivity.class);
                    // The package list has no header view, so the tapped position indexes
                    // couponList directly.
                    intent.putExtra("cid", couponList.get(i).getCid());
                    startActivity(intent);
                }
            });
        }
        // Anchored below the title bar with no offset, so it covers the content area under it.
        popCouponPackage.showAsDropDown(rlTitle, 0, 0);
    }

    /*显示分享popwindow*/
    private void initPopShareWindow(final String mid) {
        // Builds a new share popup on every call and stores it in popupwindow, replacing any
        // earlier one; it does not show it, because SharedCommandCall does that.
        View customView = getLayoutInflater().inflate(R.layout.pop_share_menu, null, false);
        // The extra height is 44 dp turned into pixels with the screen density; at density 3 that
        // adds 132 px.
        popupwindow = new PopupWindow(customView, lvCoupon.getWidth(), lvCoupon.getHeight() + (int) (44 * LocalDisplay.SCREEN_DENSITY));

        customView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // A touch that reaches the popup's root view closes it and clears the field, and
                // returning false leaves the event unconsumed. Clearing the field lets
                // SharedCommandCall build a fresh popup next time.
                if (popupwindow != null && popupwindow.isShowing()) {

                    popupwindow.dismiss();
                    popupwindow = null;
                }
                return false;
            }
        });
        customView.findViewById(R.id.ll_wx).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes the menu first, then sends a web page link to a single WeChat chat; the
                // link carries the shared coupon id, the current uid and the current time in
                // milliseconds.
                popupwindow.dismiss();
                IWXAPI api = WXAPIFactory.createWXAPI(ShopDetailActivity.this, "YOUR_WECHAT_APP_ID");
                WXWebpageObject webpage = new WXWebpageObject();
                webpage.webpageUrl = "https://app.coupon-share.example/?m=Index&c=Index&a=index&id=" + mid + "&uid=" + sp.getString("uid", "") + "&t="
                        + System.currentTimeMillis();
                WXMediaMessage msg = new WXMediaMessage(webpage);
                msg.title = "省钱吧优惠券，好友赠送";
                msg.description = "不拿白不拿，白拿谁不拿！！！";

                // The app logo is decoded and turned into the thumbnail bytes that the WeChat SDK
                // sends with the link.
                msg.thumbData = Util.bmpToByteArray(BitmapFactory.decodeResource(getResources(), R.mipmap.logo_na), true);

                SendMessageToWX.Req req = new SendMessageToWX.Req();
                // Each request gets its own transaction string from the current time, so a later
                // SDK response can be matched to it.
                req.transaction = buildTransaction("webpage");
                req.message = msg;
                // The session scene sends to one chat, while the timeline handler below uses the
                // same message with the timeline scene.
                req.scene = SendMessageToWX.Req.WXSceneSession;
                api.sendReq(req);
            }
        });
        customView.findViewById(R.id.ll_friend).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupwindow.dismiss();

                IWXAPI api = WXAPIFactory.createWXAPI(ShopDetailActivity.this, "YOUR_WECHAT_APP_ID");
                WXWebpageObject webpage = new WXWebpageObject();
                webpage.webpageUrl = "https://app.coupon-share.example/?m=Index&c=Index&a=index&id=" + mid + "&uid=" + sp.getString("uid", "") + "&t=" + System.currentTimeMillis();
                WXMediaMessage msg = new WXMediaMessage(webpage);
                msg.title = "省钱吧优惠券，好友赠送";
                msg.description = "不拿白不拿，白拿谁不拿！！！";

                Bitmap thumb = BitmapFactory.decodeResource(getResources(), R.mipmap.logo_na);
                msg.thumbData = Util.bmpToByteArray(thumb, true);

                SendMessageToWX.Req req = new SendMessageToWX.Req();
                req.transaction = buildTransaction("webpage");
                req.message = msg;
                // Posts to the user's WeChat timeline instead of a single chat.
                req.scene = SendMessageToWX.Req.WXSceneTimeline;
                api.sendReq(req);
            }
        });
        customView.findViewById(R.id.ll_copy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ClipboardManager cmb = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                // Copies the same share link to the clipboard, with a fresh timestamp, before
                // closing the menu.
                cmb.setText("https://app.coupon-share.example/?m=Index&c=Index&a=index&id=" + mid + "&uid=" + sp.getString("uid", "") + "&t="
                        + System.currentTimeMillis());

                popupwindow.dismiss();
            }
        });
    }

    private String buildTransaction(final String type) {
        // Adds the current time in milliseconds to the type; with type "webpage" and a time of
        // 1234 the result is "webpage1234", and a null type gives just "1234".
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    private void addCollectionCoupon() {
        // Adds a favourite with the shop id and an empty record id, using operation "1"; the
        // remove request below sends the record id with an empty shop id and operation "2".
        HttpHelper.getInstance().service.operateCollect(sp.getString("uid", ""), shopid, "", "1", sp.getString("token", ""))
                .subscribeOn(Schedulers.io())
                .doOnSubscribe(new Action0() {
                    @Override
                    public void call() {
                        pbLoading.setVisibility(View.VISIBLE);
                    }
                })
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<String>() {
                    @Override
                    public void call(String s) {
                        pbLoading.setVisibility(View.GONE);
                        try {
                            JSONObject json = new JSONObject(s);
                            if ("0".equals(json.getString("code"))) {
                                // Keeps the new record id so a later unfavourite can name it; on
                                // any other code only the progress bar is hidden.
                                coid = json.getJSONObject("data").getString("coid");
                                ((CheckBox) llCollection.getChildAt(0)).setChecked(true);
                                Toast.makeText(ShopDetailActivity.this, "已收藏", Toast.LENGTH_SHORT).show();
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

    private void delCollectionCoupon() {
        // Without a record id no removal can be sent, so the box is kept checked and no request is
        // made.
        if (TextUtils.isEmpty(coid)) {
            ((CheckBox) llCollection.getChildAt(0)).setChecked(true);
        } else {
            HttpHelper.getInstance().service.operateCollect(sp.getString("uid", ""), "", coid, "2", sp.getString("token", ""))
                    .subscribeOn(Schedulers.io())
                    .doOnSubscribe(new Action0() {
                        @Override
                        public void call() {
                            pbLoading.setVisibility(View.VISIBLE);
                        }
                    })
                    .subscribeOn(AndroidSchedulers.mainThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1<String>() {
                        @Override
                        public void call(String s) {
                            pbLoading.setVisibility(View.GONE);
                            try {
                                JSONObject jsonObject = new JSONObject(s);
                                // Code 0 unchecks the box; code 403 opens the login screen; any
                                // other code only hides the progress bar.
                                if ("0".equals(jsonObject.optString("code"))) {
                                    ((CheckBox) llCollection.getChildAt(0)).setChecked(false);
                                    Toast.makeText(ShopDetailActivity.this, "已取消", Toast.LENGTH_SHORT).show();
                                } else if ("403".equals(jsonObject.optString("code"))) {
                                    //需要登录
                                    Intent intent = new Intent(ShopDetailActivity.this, LoginActivity.class);
                                    startActivity(intent);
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
    }

    //获取商家详情
    private void getShopDetail() {
        // Sends the stored longitude and latitude with the shop id; uid falls back to "0" here and
        // not to the empty string used elsewhere, so the call also runs when no one is logged in.
        HttpHelper.getInstance().service.getShopDetail(sp.getString("longitude", ""), sp.getString("latitude", ""), shopid
                , sp.getString("uid", "0"), sp.getString("token", ""))
                .subscribeOn(Schedulers.io())
                .doOnSubscribe(new Action0() {
                    @Override
                    public void call() {
                        pbLoading.setVisibility(View.VISIBLE);
                    }
                })
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<String>() {
                    @Override
                    public void call(String s) {
                        Log.e("ShopDetail", "" + s);
                        // refreshComplete runs on every response and on errors, which ends the
                        // pull-to-refresh state whether or not a pull started this load.
                        mPtrFrameLayout.refreshComplete();
                        pbLoading.setVisibility(View.GONE);
                        try {
                            JSONObject jsonObject = new JSONObject(s);
                            if ("0".equals(jsonObject.optString("code"))) {
                                JSONObject jsonData = jsonObject.optJSONObject("data");
                                Gson gson = new Gson();
                                shopDetail = gson.fromJson(jsonData.toString(), ShopDetail.class);

                                Shop shop = shopDetail.getShop();
                                List<Img> imgList = shop.getImgs();
                                // The server reports the favourite state as the string "1"; any
                                // other value leaves the box unchecked.
                                if ("1".equals(shop.getIs_collect())) {
                                    ((CheckBox) llCollection.getChildAt(0)).setChecked(true);
                                } else {
                                    ((CheckBox) llCollection.getChildAt(0)).setChecked(false);
                                }
                                coid = shop.getCoid();
                                // Each image gives one page view tagged with its URL for
                                // imgAdapter, and one inactive dot, so pages and dots stay paired
                                // for onPageSelected.
                                for (int i = 0; i < imgList.size(); i++) {
                                    Img img = imgList.get(i);
                                    String url = img.getUrl();
                                    View viewImg = LayoutInflater.from(ShopDetailActivity.this).inflate(R.layout.activity_coupon_detail_imageview, null);
                                    viewImg.setTag(url);
                                    listImg.add(viewImg);

                                    // Inflating with the container as parent but without attaching
                                    // gives the dot its layout params; addView then attaches it.
                                    View viewDot = LayoutInflater.from(ShopDetailActivity.this).inflate(R.layout.activity_coupon_detail_dot, llDotContainer, false);
                                    viewDot.setBackgroundResource(R.mipmap.icon_spot_o);
                                    llDotContainer.addView(viewDot);
                                }
                                if (llDotContainer.getChildCount() > 0) {
                                    // The first dot is highlighted because the pager starts on
                                    // page 0; the cast relies on the dot layout's root being an
                                    // ImageView.
                                    ImageView iv = (ImageView) llDotContainer.getChildAt(0);
                                    iv.setBackgroundResource(R.mipmap.icon_spot);
                                }
                                imgAdapter.notifyDataSetChanged();


                                tvShopName.setText(shop.getShopname());
                                tvShopAddress.setText(shop.getAddress());
                                tvShopCall.setText(shop.getMobile());
                                //数据解析提取出来
                                List<ActivityDetail> listActivity = shopDetail.getActivity();
                                // Coupons from all activities are flattened into one list; for
                                // example two activities with 2 and 3 coupons give listOther 5
                                // entries.
                                for (int i = 0; i < listActivity.size(); i++) {
                                    ActivityDetail ad = listActivity.get(i);
                                    List<Coupon> listCouponShow = ad.getCoupon();
                                    for (int j = 0; j < listCouponShow.size(); j++) {
                                        listOther.add(listCouponShow.get(j));
                                    }
                                }

                                listOwn.addAll(shopDetail.getSelfcoupon());

                                // Opens the activity tab when it has coupons, otherwise the own
                                // tab when that has any; for example 0 activity coupons and 2 own
                                // coupons selects the own tab. When both are empty, list and tab
                                // colours are left unchanged.
                                if (listOther.size() != 0) {
                                    jumpActivity = true;
                                    btnOtherShop.setTextColor(Color.parseColor("#3d85fd"));
                                    btnOwnShop.setTextColor(Color.parseColor("#333333"));
                                    list.clear();
                                    list.addAll(listOther);
                                    couponAdapter.setFlag(true);
                                    couponAdapter.notifyDataSetChanged();
                                } else if (listOwn.size() != 0) {
                                    jumpActivity = false;
                                    btnOtherShop.setTextColor(Color.parseColor("#333333"));
                                    btnOwnShop.setTextColor(Color.parseColor("#3d85fd"));
                                    list.clear();
                                    list.addAll(listOwn);
                                    couponAdapter.setFlag(false);
                                    couponAdapter.notifyDataSetChanged();
                                }
                            } else {
                                Toast.makeText(ShopDetailActivity.this, jsonObject.optString("message"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        mPtrFrameLayout.refreshComplete();
                        pbLoading.setVisibility(View.GONE);
                    }
                });
    }

    @Override
    public void byOrder(String cid) {
        if (!TextUtils.isEmpty(sp.getString("uid", ""))) {
            Intent intent = new Intent(ShopDetailActivity.this, PayBillCouponActivity.class);
            intent.putExtra("shopid", shopid);
            intent.putExtra("cid", cid);
            intent.putExtra("waiterid", "0");
            startActivity(intent);
        } else {
            Intent intent2 = new Intent(ShopDetailActivity.this, LoginActivity.class);
            startActivity(intent2);
        }
    }

    /**
     * Receives the command typed in CommandDialog and asks the server to use coupon cid, record
     * id, with mode "3"; the dialog field is the progress bar of the package popup, which exists
     * because this dialog is only opened from that popup's adapter.
     */
    class CommandCall implements CommandDialog.MyCommandCall {

        @Override
        public void userCommand(EditText command, final String cid, final String id) {

            HttpHelper.getInstance().service.useCoupon(sp.getString("uid", ""), "3", command.getText().toString(), cid, id, sp.getString("token", ""))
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
                                    // The adapter drops the used record, and the coupon_change
                                    // flag is written with commit so it is on disk before the next
                                    // screen reads it.
                                    adapter.updateData(id);
                                    SharedPreferences.Editor editor = sp.edit();
                                    editor.putString("coupon_change", "1");
                                    editor.commit();
                                    // The badge now shows the adapter's remaining count and hides
                                    // at zero; for example using one of 3 coupons shows 2.
                                    if (adapter.getCount() != 0) {
                                        tvShowNumber.setText("" + adapter.getCount());
                                        tvShowNumber.setVisibility(View.VISIBLE);
                                    } else {
                                        tvShowNumber.setVisibility(View.GONE);
                                    }

                                    // This local dialog hides the progress bar field of the same
                                    // name inside this block.
                                    UsedDialog dialog = new UsedDialog(ShopDetailActivity.this, R.style.MyDialog);
                                    dialog.show();
                                } else if ("403".equals(jsonObject.optString("code"))) {
                                    //需要登录
                                    Intent intent = new Intent(ShopDetailActivity.this, LoginActivity.class);
                                    startActivity(intent);
                                } else {
                                    Toast.makeText(ShopDetailActivity.this, jsonObject.optString("message"), Toast.LENGTH_SHORT).show();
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
    }

    /**
     * Toggles the share menu for one coupon: an open menu is closed, otherwise a new one is built
     * and shown.
     */
    class SharedCommandCall implements ShareHintDialog.MyCommandCall {

        @Override
        public void shareCommand(final String mid) {
            if (popupwindow != null && popupwindow.isShowing()) {
                popupwindow.dismiss();
            } else {
                initPopShareWindow(mid);
                // The negative offset of the list height lifts the popup from below the list to
                // the list's top, so it covers the list and, with its 44 dp extra, the area
                // beneath.
                popupwindow.showAsDropDown(lvCoupon, 0, -lvCoupon.getHeight());
            }
        }
    }

    class DialTel implements PhoneDialog.Dial {

        @Override
        public void dialPhone(String strTel) {
            // ACTION_CALL dials at once without the dialer screen, which needs the CALL_PHONE
            // permission at run time.
            Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + strTel));
            startActivity(intent);
        }
    }

    /**
     * Links the package adapter's buttons to the dialogs: a use request opens CommandDialog
     * answered by CommandCall, and a share request opens ShareHintDialog answered by
     * SharedCommandCall.
     */
    class CouponPackageCall implements CouponPackageAdapter.PcakageCouponCall {

        @Override
        public void useCoupon(String cid, String id) {
            CommandDialog dialog = new CommandDialog(ShopDetailActivity.this, R.style.MyDialog, new CommandCall(), cid, id);
            dialog.show();
        }

        @Override
        public void shareCoupon(final String mid) {
            ShareHintDialog dialog = new ShareHintDialog(ShopDetailActivity.this, R.style.MyDialog, mid, new SharedCommandCall());
            dialog.show();

        }
    }
}
