/*
 * Lists the user's available coupons, with pull-to-refresh, item taps that open
 * CouponDetailActivity, and a label that opens HistoryCouponActivity. Loading goes through
 * getCouponNoDialog into the shared observer, which replaces list and sets the "coupon_change"
 * preference flag to "0". Using a coupon sets that flag back to "1", and onHiddenChanged reads it
 * to decide whether showing the fragment triggers an auto-refresh. The adapter's use and share
 * buttons call into CouponCall, which opens a CommandDialog or a ShareHintDialog. A confirmed use
 * goes to CommandCall, which posts the request; a confirmed share goes to SharedCommandCall, which
 * toggles a popup for WeChat chat, WeChat Moments or clipboard sharing of a coupon link.
 */
package com.altevan.consumer.coupon;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.altevan.consumer.R;
import com.altevan.consumer.adapter.CouponAdapter;
import com.altevan.consumer.base.BaseFragment;
import com.altevan.consumer.dialog.CommandDialog;
import com.altevan.consumer.dialog.CouponHintDialog;
import com.altevan.consumer.dialog.ShareHintDialog;
import com.altevan.consumer.dialog.UsedDialog;
import com.altevan.consumer.entity.Coupon;
import com.altevan.consumer.login.LoginActivity;
import com.altevan.consumer.login.MainActivity;
import com.altevan.consumer.net.HttpHelper;
import com.altevan.consumer.util.Constant;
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

import org.json.JSONException;
import org.json.JSONObject;

import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class CouponFragment extends BaseFragment implements View.OnClickListener {

    private PtrFrameLayout mPtrFrameLayout;
    private ProgressBar dialog;
    private ListView lvCoupon;
    private TextView tvHistoryCoupon;
    private PopupWindow popupwindow;

    private MainActivity mActivity;
    private CouponAdapter adapter;
    private SharedPreferences sp;
    /**
     * These are the rows the adapter shows, and item clicks index into this list by position. It
     * is changed only on the main thread, each time followed by notifyDataSetChanged.
     */
    private ArrayList<Coupon> list = new ArrayList<>();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Expects the host to be MainActivity, whose sp field is read later for the user id.
        mActivity = (MainActivity) getActivity();
        sp = mActivity.getSharedPreferences("consumer", mActivity.MODE_PRIVATE);
        LocalDisplay.init(mActivity);
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_coupon, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        tvHistoryCoupon = (TextView) view.findViewById(R.id.tv_history_coupon);
        tvHistoryCoupon.setOnClickListener(this);

        dialog = (ProgressBar) view.findViewById(R.id.pb_loading);

        lvCoupon = (ListView) view.findViewById(R.id.lv_coupon);
        adapter = new CouponAdapter(mActivity, list, new CouponCall());
        lvCoupon.setAdapter(adapter);
        lvCoupon.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Opens the detail screen for the tapped coupon, passing its id plus its begin and
                // end times as extras.
                Coupon coupon = list.get(position);
                Intent intent = new Intent(mActivity, CouponDetailActivity.class);
                intent.putExtra("cid", coupon.getCid());
                intent.putExtra("starttime", coupon.getBegintime());
                intent.putExtra("endtime", coupon.getEndtime());
                startActivity(intent);
            }
        });

        //添加刷新功能
        StoreHouseHeader storeHouseHeader = new StoreHouseHeader(mActivity);
        storeHouseHeader.setPadding(0, LocalDisplay.dp2px(15), 0 , 0);
        storeHouseHeader.initWithString("COUPON");
        mPtrFrameLayout = (PtrFrameLayout) view.findViewById(R.id.pull_to_refresh);
        mPtrFrameLayout.setLoadingMinTime(1000);
        mPtrFrameLayout.setHeaderView(storeHouseHeader);
        mPtrFrameLayout.addPtrUIHandler(storeHouseHeader);
        mPtrFrameLayout.setPtrHandler(new PtrHandler() {

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // A refresh starts only when the list is scrolled to its top.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, lvCoupon, header);
            }

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // Empties the list before fetching so stale rows disappear while the header spins;
                // the observer refills it.
                list.clear();
                adapter.notifyDataSetChanged();
                getCouponNoDialog();
            }
        });
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // Runs when the fragment is shown or hidden, so the checks below repeat each time it
        // becomes visible again.
        super.onHiddenChanged(hidden);
        if (!hidden){
            // coupon_change defaults to "1", so a missing flag counts as changed and forces a
            // reload. With "0", the list reloads only when it is empty.
            String couponChange = sp.getString("coupon_change", "1");
            String firstLogin = sp.getString("first_login", "0");
            if ("1".equals(couponChange)){
                mPtrFrameLayout.autoRefresh();
            }else{
                if (list.size() == 0){
                    mPtrFrameLayout.autoRefresh();
                }
            }
            //判断是否第一次登陆，弹出优惠券提示框
            if ("1".equals(firstLogin)){
                CouponHintDialog couponHintDialog = new CouponHintDialog(mActivity, R.style.MyDialog);
                couponHintDialog.show();
                SharedPreferences.Editor editor = sp.edit();
                editor.putString("first_login", "0");
                editor.commit();
            }
        }
    }

    /**
     * Shared by every list load. onCompleted and onError both end the pull-to-refresh animation,
     * and onNext runs on the main thread because getCouponNoDialog uses observeOn.
     */
    private Observer<String> observer = new Observer<String>() {
        @Override
        public void onCompleted() {
            mPtrFrameLayout.refreshComplete();
        }

        @Override
        public void onError(Throwable e) {
            mPtrFrameLayout.refreshComplete();
        }

        @Override
        public void onNext(String s) {
            try {
                JSONObject jsonObject = new JSONObject(s);
                jsonObject.optString("code");
                // On code "0", Gson parses the "data" array into Coupon objects, which replace the
                // list wholesale.
                if ("0".equals(jsonObject.optString("code"))){
                    Gson gson = new Gson();
                    Type type = new TypeToken<ArrayList<Coupon>>(){}.getType();
                    ArrayList<Coupon> listCoupon = gson.fromJson(jsonObject.optJSONArray("data").toString(), type);
                    list.clear();
                    list.addAll(listCoupon);
                    adapter.notifyDataSetChanged();
                    //将可用优惠券状态显示改变
                    SharedPreferences.Editor editor = sp.edit();
                    editor.putString("coupon_change", "0");
                    editor.commit();
                }else if ("403".equals(jsonObject.optString("code"))){
                    Intent intent = new Intent(mActivity, LoginActivity.class);
                    startActivity(intent);
                }else{
                    Toast.makeText(mActivity, jsonObject.optString("message"),
                            Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    private void getCouponNoDialog() {
        // The uid comes from the host activity's preferences and the token from this fragment's.
        // The other arguments are fixed and sent unchanged on every load. No progress bar is shown
        // here; the refresh header is the only indicator.
        subscription = HttpHelper.getInstance().service.getCoupon(
                mActivity.sp.getString("uid", ""),
                "3",
                "1",
                "1",
                "200",
                sp.getString("token", ""))
                .subscribeOn(Schedulers.io())  // 指定 subscribe() 发生在 IO 线程
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }

    @Override
    public void onClick(View v) {
        // Only the history label is handled; any other id falls through and does nothing.
        switch (v.getId()){
            case R.id.tv_history_coupon:
                Intent intent = new Intent(mActivity, HistoryCouponActivity.class);
                startActivity(intent);
                break;
        }
    }

    /**
     * 确认使用优惠券
     */
    class CommandCall implements CommandDialog.MyCommandCall{
        @Override
        public void userCommand(EditText command, String cid, String id) {
            // Sends the command typed in the dialog together with the coupon's cid and id. Because
            // subscribeOn(mainThread) follows doOnSubscribe, the progress bar is shown on the main
            // thread while the request runs on IO.
            HttpHelper.getInstance().service.useCoupon(sp.getString("uid", ""), "3", command.getText().toString(), cid, id, sp.getString("token", ""))
                    .subscribeOn(Schedulers.io())  // 指定 subscribe() 发生在 IO 线程
                    .doOnSubscribe(new Action0() {
                        @Override
                        public void call() {
                            dialog.setVisibility(View.VISIBLE);
                        }
                    })
                    .subscribeOn(AndroidSchedulers.mainThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            new Action1<String>() {
                                @Override
                                public void call(String s) {
                                    dialog.setVisibility(View.GONE);
                                    try {
                                        JSONObject jsonObject = new JSONObject(s);
                                        if ("0".equals(jsonObject.optString("code"))){
                                            // On success the adapter updates the row for this id.
                                            // coupon_change becomes "1", so the next time the
                                            // fragment is shown the list reloads from the server.
                                            adapter.updateData(id);
                                            //将可用优惠券状态显示改变
                                            SharedPreferences.Editor editor = sp.edit();
                                            editor.putString("coupon_change", "1");
                                            editor.commit();
                                            //弹出提示框
                                            UsedDialog dialog = new UsedDialog(mActivity, R.style.MyDialog);
                                            dialog.show();
                                        }else if ("403".equals(jsonObject.optString("code"))){
                                            Intent intent = new Intent(mActivity, LoginActivity.class);
                                            startActivity(intent);
                                        }else{
                                            Toast.makeText(mActivity, jsonObject.optString("message"), Toast.LENGTH_SHORT).show();
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            },
                            new Action1<Throwable>() {
                                @Override
                                public void call(Throwable throwable) {
                                    // A failed request only hides the progress bar; no message is
                                    // shown.
                                    dialog.setVisibility(View.GONE);
                                }
                            }
                    );
        }
    }

    /**
     * 确认分享优惠券
     */
    class SharedCommandCall implements ShareHintDialog.MyCommandCall{
        @Override
        public void shareCommand(String mid) {
            // Works as a toggle: a confirmation while the popup is open only closes it. Otherwise
            // a new popup is built for this mid.
            if (popupwindow != null && popupwindow.isShowing()){
                popupwindow.dismiss();
            }else {
                initPopShareWindow(mid);
                // Offsetting by minus the list height moves the popup's top up to the list's top,
                // so it covers the list instead of dropping below it.
                popupwindow.showAsDropDown(lvCoupon,0, -lvCoupon.getHeight());
            }
        }
    }

    /**
     * 点击使用按钮
     */
    class CouponCall implements CouponAdapter.MyCouponCall{
        @Override
        public void useCoupon(String cid, String id){
            CommandDialog dialog = new CommandDialog(mActivity, R.style.MyDialog, new CommandCall(), cid, id);
            dialog.show();
        }
        @Override
        public void shareCoupon(String mid){
            ShareHintDialog dialog = new ShareHintDialog(mActivity, R.style.MyDialog,  mid,new SharedCommandCall());
            dialog.show();
        }
    }

    /**
     * 显示分享菜单
     */
    private void initPopShareWindow(final String mid) {
        View customView = mActivity.getLayoutInflater().inflate(R.layout.pop_share_menu, null, false);
        // Width matches the list. Height is the list height plus 50 dp scaled by SCREEN_DENSITY,
        // e.g. 1000 px + 50 × 2.0 = 1100 px on a density-2 screen.
        popupwindow = new PopupWindow(customView, lvCoupon.getWidth(), lvCoupon.getHeight() + (int)(50* LocalDisplay.SCREEN_DENSITY));
        // A touch that reaches the popup's background dismisses it and clears popupwindow, so the
        // next share builds a new one. Returning false leaves the event unconsumed.
        customView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (popupwindow != null && popupwindow.isShowing()){
                    popupwindow.dismiss();
                    popupwindow = null;
                }
                return false;
            }
        });
        // 监听微信分享
        customView.findViewById(R.id.ll_wx).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupwindow.dismiss();
                IWXAPI api = WXAPIFactory.createWXAPI(mActivity, Constant.WX_APP_ID);
                WXWebpageObject webpage = new WXWebpageObject();
                // The share link carries the coupon mid, the user's uid and the current time in
                // milliseconds as t. The Moments and copy handlers build the same link.
                webpage.webpageUrl = "https://app.coupon-app.example/?m=Index&c=Index&a=index&id="+mid+"&uid="+sp.getString("uid", "")+"&t="+System.currentTimeMillis();
                WXMediaMessage msg = new WXMediaMessage(webpage);
                msg.title = "小店优惠券，好友赠送";
                msg.description = "不拿白不拿，白拿谁不拿！！！";
                Bitmap thumb = BitmapFactory.decodeResource(getResources(), R.mipmap.logo_na);
                msg.thumbData = Util.bmpToByteArray(thumb, true);
                SendMessageToWX.Req req = new SendMessageToWX.Req();
                // The transaction is a per-send string made from the type and the current time.
                req.transaction = buildTransaction("webpage");
                req.message = msg;
                // WXSceneSession sends to a single chat. The Moments handler below differs only in
                // its scene.
                req.scene =  SendMessageToWX.Req.WXSceneSession;
                api.sendReq(req);
            }
        });
        // 监听朋友圈分享
        customView.findViewById(R.id.ll_friend).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupwindow.dismiss();
                IWXAPI api = WXAPIFactory.createWXAPI(mActivity, Constant.WX_APP_ID);
                WXWebpageObject webpage = new WXWebpageObject();
                webpage.webpageUrl = "https://app.coupon-app.example/?m=Index&c=Index&a=index&id="+mid+"&uid="+sp.getString("uid", "")+"&t="+System.currentTimeMillis();
                WXMediaMessage msg = new WXMediaMessage(webpage);
                msg.title = "小店优惠券，好友赠送";
                msg.description = "不拿白不拿，白拿谁不拿！！！";
                Bitmap thumb = BitmapFactory.decodeResource(getResources(), R.mipmap.logo_na);
                msg.thumbData = Util.bmpToByteArray(thumb, true);
                SendMessageToWX.Req req = new SendMessageToWX.Req();
                req.transaction = buildTransaction("webpage");
                req.message = msg;
                // WXSceneTimeline posts the same message to Moments.
                req.scene =  SendMessageToWX.Req.WXSceneTimeline;
                api.sendReq(req);
            }
        });
        // 点击复制
        customView.findViewById(R.id.ll_copy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClipboardManager cmb = (ClipboardManager) mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
                // Copies the link text to the clipboard, with its timestamp taken at click time.
                cmb.setText("https://app.coupon-app.example/?m=Index&c=Index&a=index&id="+mid+"&uid="+sp.getString("uid", "")+"&t="+System.currentTimeMillis());
                popupwindow.dismiss();
            }
        });
    }

    private String buildTransaction(final String type) {
        // Appends the current time in milliseconds to the type, e.g. "webpage" at 1500000000000
        // gives "webpage1500000000000". A null type yields only the timestamp.
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }
}
