/*
 * Shows a home screen that takes one location fix, stores its place name and coordinates in the
 * "consumer" preferences, and loads nearby and recommended places for them into a two-tab list.
 * Location results, pull-to-refresh and a return from the location picker all call getHomeData,
 * whose shared observer rebuilds the three lists and resets to the nearby tab. Rows open a shop
 * detail screen with an id chosen by the current tab, while tiles, search and the location bar
 * open other screens. Creation also checks for a newer version and can download one, launching the
 * installer only if its signatures match the installed app.
 */
package com.altevan.consumer.home;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.google.gson.Gson;
import com.altevan.consumer.R;
import com.altevan.consumer.adapter.PlaceAdapter;
import com.altevan.consumer.base.BaseFragment;
import com.altevan.consumer.entity.HistoryLocation;
import com.altevan.consumer.entity.HomeData;
import com.altevan.consumer.entity.Place;
import com.altevan.consumer.net.HttpHelper;
import com.altevan.consumer.util.Constant;
import com.altevan.consumer.util.LocalDisplay;
import com.altevan.consumer.view.ultraptr.header.StoreHouseHeader;
import com.altevan.consumer.view.ultraptr.ptr.PtrDefaultHandler;
import com.altevan.consumer.view.ultraptr.ptr.PtrFrameLayout;
import com.altevan.consumer.view.ultraptr.ptr.PtrHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * The fragment is its own location listener and the click listener for the location bar, search
 * box, both tabs and every category tile, so onLocationChanged and onClick both work on the views
 * looked up in onViewCreated.
 */
public class HomeFragment extends BaseFragment implements AMapLocationListener, View.OnClickListener {

    private Activity mActivity;
    private LinearLayout llLocation;
    private LinearLayout llFood;
    private LinearLayout llAmuse;
    private LinearLayout llIdle;
    private LinearLayout llFilm;
    private LinearLayout llLife;
    private LinearLayout llServe;
    private LinearLayout llShow;
    private LinearLayout llAdd;
    private ProgressBar pbLoading;
    private ListView lvPlaceCoupon;
    private TextView tvLocation;
    private TextView tvSearch;
    private PlaceAdapter adapter;
    /**
     * Copy of the latest response's nearby entries, kept so switching back to the nearby tab needs
     * no new request.
     */
    private ArrayList<HomeData> nearList = new ArrayList<>();
    private ArrayList<HomeData> recommendList = new ArrayList<>();
    /**
     * The one list handed to PlaceAdapter; it is only refilled in place with clear and addAll,
     * never reassigned, so the adapter keeps seeing it, and a row's list position minus one
     * indexes into it.
     */
    private ArrayList<HomeData> showList = new ArrayList<>();
    private Button btnNear;
    private Button btnRecommend;
    /**
     * Underline bars for the nearby and recommended tabs; tab switches and fresh data make one
     * visible and the other invisible.
     */
    private View line1;
    private View line2;

    private PtrFrameLayout mPtrFrameLayout;

    private AMapLocationClient locationClient = null;
    private AMapLocationClientOption locationOption = null;
    /**
     * The location callback writes street, longitude and latitude here, and getHomeData and
     * onActivityResult read them back.
     */
    private SharedPreferences sp;
    /**
     * 0 while the nearby tab is shown, 1 for recommended; the row click handler uses it to pick
     * which HomeData id becomes the "shopid" extra.
     */
    private int flag = 0;
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = getActivity();
        sp = mActivity.getSharedPreferences("consumer",Context.MODE_PRIVATE);
        // 获取定位信息
        locationClient = new AMapLocationClient(mActivity);
        locationOption = new AMapLocationClientOption();
        locationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Battery_Saving);
        locationClient.setLocationListener(this);
        // initOption must run before setLocationOption so the client is handed the one-shot,
        // no-cache, with-address settings before startLocation asks for a fix.
        initOption();
        locationClient.setLocationOption(locationOption);
        locationClient.startLocation();
        getVersion();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_home,container,false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // The header is added before setAdapter, as older platform versions require, and it
        // occupies list position 0.
        lvPlaceCoupon = (ListView) view.findViewById(R.id.lv_coupon);
        View header = LayoutInflater.from(mActivity).inflate(R.layout.fragment_home_header,lvPlaceCoupon,false);
        lvPlaceCoupon.addHeaderView(header);
        adapter = new PlaceAdapter(mActivity, showList);
        lvPlaceCoupon.setAdapter(adapter);
        lvPlaceCoupon.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the header view, so data rows start at 1; a tap at position 3
                // reads showList index 2.
                if(position >= 1){
                    HomeData hd = showList.get(position - 1);
                    Intent intent = new Intent(mActivity, ShopDetailActivity.class);
                    // On the nearby tab the entry's getId value is sent and on the recommended tab
                    // its getShopid value, so the two tabs take the shop id from different fields.
                    if(flag == 0){
                        intent.putExtra("shopid", hd.getId());
                    }else{
                        intent.putExtra("shopid", hd.getShopid());
                    }
                    startActivity(intent);
                }
            }
        });
        llLocation = (LinearLayout) view.findViewById(R.id.ll_location);
        llLocation.setOnClickListener(this);
        tvLocation = (TextView)view.findViewById(R.id.tv_location);
        tvSearch = (TextView) view.findViewById(R.id.tv_search);
        tvSearch.setOnClickListener(this);

        // The tab buttons and underlines live in the list header, so they are looked up on header
        // rather than on the fragment view.
        btnNear = (Button)header.findViewById(R.id.btn_near);
        btnNear.setOnClickListener(this);
        btnRecommend = (Button)header.findViewById(R.id.btn_recommend);
        btnRecommend.setOnClickListener(this);

        line1 = header.findViewById(R.id.line1);
        line2 = header.findViewById(R.id.line2);

        final RelativeLayout.LayoutParams lp1 = (RelativeLayout.LayoutParams)line1.getLayoutParams();
        final RelativeLayout.LayoutParams lp2 = (RelativeLayout.LayoutParams)line2.getLayoutParams();

        // A view's width is 0 until it has been laid out, so reading btnNear's width is deferred
        // to a posted runnable; it writes into the same LayoutParams objects that line1 and line2
        // hold, giving both underlines the button's width.
        btnNear.post(new Runnable() {
            @Override
            public void run() {
                lp1.width = btnNear.getWidth();
                lp2.width = btnNear.getWidth();
            }
        });
        line1.setLayoutParams(lp1);
        line2.setLayoutParams(lp2);
        llFood = (LinearLayout) view.findViewById(R.id.ll_food);
        llFood.setOnClickListener(this);
        llAmuse = (LinearLayout) view.findViewById(R.id.ll_amuse);
        llAmuse.setOnClickListener(this);
        llIdle = (LinearLayout) view.findViewById(R.id.ll_idle);
        llIdle.setOnClickListener(this);
        llFilm = (LinearLayout) view.findViewById(R.id.ll_film);
        llFilm.setOnClickListener(this);
        llShow = (LinearLayout) view.findViewById(R.id.ll_show);
        llShow.setOnClickListener(this);
        llLife = (LinearLayout) view.findViewById(R.id.ll_life);
        llLife.setOnClickListener(this);
        llServe = (LinearLayout) view.findViewById(R.id.ll_serve);
        llServe.setOnClickListener(this);
        llAdd = (LinearLayout) view.findViewById(R.id.ll_add);
        llAdd.setOnClickListener(this);

        pbLoading = (ProgressBar) view.findViewById(R.id.pb_loading);

        // Pull-to-refresh header that draws the given text, pushed down by 15 dp of top padding.
        StoreHouseHeader storeHouseHeader = new StoreHouseHeader(mActivity);
        storeHouseHeader.setPadding(0, LocalDisplay.dp2px(15), 0, 0);
        storeHouseHeader.initWithString("ALTEVAN");
        mPtrFrameLayout = (PtrFrameLayout) view.findViewById(R.id.pull_to_refresh);
        // Keeps the refresh header showing for at least 1000 ms even when the request returns
        // sooner.
        mPtrFrameLayout.setLoadingMinTime(1000);
        mPtrFrameLayout.setHeaderView(storeHouseHeader);
        mPtrFrameLayout.addPtrUIHandler(storeHouseHeader);
        mPtrFrameLayout.setPtrHandler(new PtrHandler() {
            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // A pull is allowed only when the list itself is scrolled to its top, so a
                // downward drag mid-list scrolls instead of refreshing.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, lvPlaceCoupon, header);

            }

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // The visible list is emptied before the request; refreshComplete comes later from
                // the shared observer, on completion or on error.
                showList.clear();
                adapter.notifyDataSetChanged();
                getHomeData();
            }
        });
    }

    @Override
    public void onLocationChanged(AMapLocation aMapLocation) {
        // A fix with error code 0 is a success; any other code only shows the location detail in a
        // toast and leaves the stored coordinates as they were.
        if (null != aMapLocation) {
            if (aMapLocation.getErrorCode() == 0) {
                //定位成功
                    pbLoading.setVisibility(View.VISIBLE);
                    tvLocation.setText(aMapLocation.getPoiName());
                    // The coordinates must be stored before getHomeData runs, because it reads
                    // longitude and latitude from sp rather than from this fix.
                    SharedPreferences.Editor editor = sp.edit();
                    String strStreet = aMapLocation.getPoiName();
                    String strLongitude = String.valueOf(aMapLocation.getLongitude());
                    String strLatitude = String.valueOf(aMapLocation.getLatitude());
                    editor.putString("street", strStreet);
                    editor.putString("longitude", strLongitude);
                    editor.putString("latitude", strLatitude);
                    editor.commit();
                    getHomeData();
                    HistoryLocation location = new HistoryLocation();
                    location.setName(strStreet);
                    location.setLongitude(strLongitude);
                    location.setLatitude(strLatitude);
            } else {
                Toast.makeText(mActivity, aMapLocation.getLocationDetail(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * 设置定位参数
     */
    private void initOption() {
        //获取一次定位结果：
        locationOption.setOnceLocation(true);
        //缓存机制默认开启，可以通过以下接口进行关闭。
        locationOption.setNeedAddress(true);
        // With caching off, startLocation has to produce a fresh fix instead of returning a cached
        // position.
        locationOption.setLocationCacheEnable(false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The client is released once and both fields nulled, so the null check makes any later
        // call here do nothing.
        if (null != locationClient) {
            /**
             * 如果AMapLocationClient是在当前Activity实例化的，
             * 在Activity的onDestroy中一定要执行AMapLocationClient的onDestroy
             */
            locationClient.onDestroy();
            locationClient = null;
            locationOption = null;
        }
    }

    @Override
    public void onClick(View v){
        // Each category tile opens ScopeCouponActivity with its own "scope" string, and two tiles
        // only show a not-yet-available toast.
        switch(v.getId()){
            case R.id.ll_location:
                Intent intent = new Intent(mActivity,LocationActivity.class);
                // The request code is matched in onActivityResult, where only
                // MAIN_LOCATION_RESPONSE triggers a reload.
                startActivityForResult(intent, Constant.MAIN_LOCATION_REQUEST);
                break;
            case R.id.tv_search:
                Intent i = new Intent(mActivity,SearchActivity.class);
                startActivity(i);
                break;
            case R.id.ll_food:
                Intent intent1 = new Intent(mActivity,ScopeCouponActivity.class);
                intent1.putExtra("scope","1");
                startActivity(intent1);
                break;
            case R.id.ll_amuse:
                Intent intent2 = new Intent(mActivity,ScopeCouponActivity.class);
                intent2.putExtra("scope","3");
                startActivity(intent2);
                break;
            case R.id.ll_idle:
                Intent intent3 = new Intent(mActivity,ScopeCouponActivity.class);
                intent3.putExtra("scope","2");
                startActivity(intent3);
                break;
            case R.id.ll_serve:
                Intent intent4 = new Intent(mActivity,ScopeCouponActivity.class);
                intent4.putExtra("scope","6");
                startActivity(intent4);
                break;
            case R.id.ll_show:
                Intent intent5 = new Intent(mActivity,ScopeCouponActivity.class);
                intent5.putExtra("scope","5");
                startActivity(intent5);
                break;
            case R.id.ll_film:
                Intent intent6 = new Intent(mActivity,ScopeCouponActivity.class);
                intent6.putExtra("scope","4");
                startActivity(intent6);
                break;
            case R.id.ll_add:
                Toast.makeText(mActivity, "该功能暂未开通，请您留意新版本", Toast.LENGTH_SHORT).show();
                break;
            case R.id.ll_life:
                Toast.makeText(mActivity, "该功能暂未开通，请您留意新版本", Toast.LENGTH_SHORT).show();
                break;
            case R.id.btn_near:
                // Tab switches work purely from the cached lists, with no request; flag changes
                // here so later row taps use the matching id field.
                flag = 0;
                showList.clear();
                showList.addAll(nearList);
                line1.setVisibility(View.VISIBLE);
                line2.setVisibility(View.INVISIBLE);
                adapter.notifyDataSetChanged();
                break;
            case R.id.btn_recommend:
                flag = 1;
                showList.clear();
                showList.addAll(recommendList);
                line1.setVisibility(View.INVISIBLE);
                line2.setVisibility(View.VISIBLE);
                adapter.notifyDataSetChanged();
                break;
            default:
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case Constant.MAIN_LOCATION_REQUEST:
                // Only MAIN_LOCATION_RESPONSE reloads, with the label taken from the "street"
                // value in sp; any other result leaves the label and list unchanged.
                if (resultCode == Constant.MAIN_LOCATION_RESPONSE) {
                    tvLocation.setText(sp.getString("street", ""));
                    pbLoading.setVisibility(View.VISIBLE);
                    getHomeData();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Requests data for the stored coordinates with "5000" as the third argument; before any fix
     * has been stored both coordinates go out as empty strings. The io subscribeOn sits closest to
     * the source so the request runs there, and observeOn hands results to the shared observer on
     * the main thread, where it may touch views. The Subscription is kept in the inherited
     * subscription field.
     */
    public void getHomeData() {
        subscription = HttpHelper.getInstance().service.getHomeData(sp.getString("longitude", ""), sp.getString("latitude", ""), "5000")
                .subscribeOn(Schedulers.io()).doOnSubscribe(new Action0() {
                    @Override
                    public void call() {
                    }
                }).subscribeOn(AndroidSchedulers.mainThread()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }
    /**
     * One observer serves every getHomeData call, from location results, refreshes and the
     * location picker alike, so each of them ends the pull-to-refresh and hides pbLoading the same
     * way.
     */
    private Observer<String> observer = new Observer<String>() {
        @Override
        public void onCompleted() {
            mPtrFrameLayout.refreshComplete();
            pbLoading.setVisibility(View.GONE);
        }
        @Override
        public void onError(Throwable e) {
            // On a request error nearList and recommendList keep their previous contents; only the
            // loading indicators are cleared.
            mPtrFrameLayout.refreshComplete();
            pbLoading.setVisibility(View.GONE);
        }
        @Override
        public void onNext(String s) {
            try {
                Gson gson = new Gson();
                JSONObject object = new JSONObject(s);
                // Code "0" marks success; for any other code the server's "message" is toasted and
                // the lists are left as they were.
                if ("0".equals(object.optString("code"))) {
                    Place place = gson.fromJson(object.optJSONObject("data").toString(), Place.class);
                    // All three lists are rebuilt from the latest response, and flag and the tab
                    // underline go back to nearby because showList is refilled from nearList.
                    nearList.clear();
                    recommendList.clear();
                    showList.clear();
                    nearList.addAll(place.getNear());
                    recommendList.addAll(place.getRecommend());
                    showList.addAll(nearList);
                    adapter.notifyDataSetChanged();
                    flag = 0;
                    line1.setVisibility(View.VISIBLE);
                    line2.setVisibility(View.INVISIBLE);
                } else {
                    Toast.makeText(mActivity, object.optString("message"), Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                // A malformed body is only logged; lists, flag and tab underlines are not touched.
                e.printStackTrace();
            }
        }
    };

    public void getVersion() {
        // Sends the installed version name and the literal "2"; when the reply's code is "0" the
        // "v" string from data is offered in the update dialog. Request errors go to an empty
        // handler, so a failed check shows nothing.
        String vertionName = getVersionName(mActivity);
        HttpHelper.getInstance().service.newVersion(vertionName, "2")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<String>() {
                    @Override
                    public void call(String s) {
                        try {
                            JSONObject jsonObject = new JSONObject(s);
                            if ("0".equals(jsonObject.getString("code"))) {
                                // A missing data object or "v" key is caught and logged here, so
                                // no dialog appears.
                                try {
                                    JSONObject data = jsonObject.getJSONObject("data");
                                    Log.e("zcj",data.toString());
                                    doNewVersionUpdate(mActivity, data.getString("v"),"");
                                }catch(Exception e){
                                    Log.e("zcj",e.toString());
                                }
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

    public void doNewVersionUpdate(Context context, String newVersionName,String url) {
        // Builds a message with the current and offered version names and shows a two-button
        // dialog. Download requires mounted external storage; otherwise a toast is shown and
        // nothing is fetched.
        String versionName = getVersionName(context);
        StringBuffer sb = new StringBuffer();
        sb.append("当前版本:");
        sb.append(versionName);
        sb.append(", 发现新版本:");
        sb.append(newVersionName);
        sb.append("\n是否更新?");
        Dialog dialog = new AlertDialog.Builder(context)
                .setTitle("软件更新")
                .setMessage(sb.toString())
                .setPositiveButton("下载", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (Environment.getExternalStorageState().equals(
                                Environment.MEDIA_MOUNTED)) {
                            // The body is written to disk inside map, on the io scheduler, and
                            // only the resulting Boolean reaches the main thread. doOnSubscribe
                            // runs when subscribe is called from this click handler, so pbLoading
                            // shows before the transfer starts.
                            HttpHelper.getInstance().downloadApk.download()
                                    .map(new Func1<ResponseBody, Boolean>() {
                                        @Override
                                        public Boolean call(ResponseBody body) {
                                            boolean writtenToDisk = writeResponseBodyToDisk(body);
                                            return writtenToDisk;
                                        }
                                    }).subscribeOn(Schedulers.io())
                                    .doOnSubscribe(new Action0() {
                                        @Override
                                        public void call() {
                                            pbLoading.setVisibility(View.VISIBLE);
                                        }
                                    })
                                    .observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<Boolean>() {
                                @Override
                                public void call(Boolean aBoolean) {
                                    pbLoading.setVisibility(View.GONE);
                                    // True only when writeResponseBodyToDisk saved the whole file
                                    // and isSignedAsInstalledApp accepted it, so the installer is
                                    // launched only for an archive that passed that check.
                                    if (aBoolean) {
                                        Intent intent = new Intent();
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        intent.setAction(android.content.Intent.ACTION_VIEW);
                                        // This path must match the file writeResponseBodyToDisk
                                        // writes, since the installer is pointed at it by name.
                                        File file = new File(Environment.getExternalStorageDirectory(), "nalemecustomer.apk");
                                        intent.setDataAndType(Uri.fromFile(file),
                                                "application/vnd.android.package-archive");
                                        // setFlags replaces the flags added above with the same
                                        // NEW_TASK value, which a start from outside an activity
                                        // context needs.
                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        mActivity.startActivity(intent);
                                    }
                                }
                            }, new Action1<Throwable>() {
                                @Override
                                public void call(Throwable throwable) {
                                    // A failed download only hides the progress bar; no message is
                                    // shown.
                                    pbLoading.setVisibility(View.GONE);
                                }
                            });
                        } else {
                            Toast.makeText(mActivity, "无SD卡", Toast.LENGTH_SHORT).show();
                        }
                    }
                }).setNegativeButton("以后再说", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();
                        dialog.dismiss();
                    }
                }).create();
        dialog.show();
    }

    private String getVersionName(Context context) {
        // The package is looked up by its fixed name; if that lookup fails the empty string is
        // returned and sent to the server as the current version.
        String verName = "";
        PackageManager packageManager = context.getPackageManager();
        try {
            PackageInfo packInfo = packageManager.getPackageInfo("com.altevan.consumer", 0);
            verName = packInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("error", e.getMessage());
        }
        return verName;
    }

    private boolean writeResponseBodyToDisk(ResponseBody body) {
        // Streams the body into the fixed file in external storage in 4096-byte chunks until read
        // returns -1, then checks its signatures. An IOException from reading or writing returns
        // false, and one thrown by the closes in finally is turned into false by the outer catch.
        try {
            File apkFile = new File(Environment.getExternalStorageDirectory(), "nalemecustomer.apk");
            InputStream inputStream = null;
            OutputStream outputStream = null;
            try {
                byte[] fileReader = new byte[4096];
                body.contentLength();
                long fileSizeDownloaded = 0;
                inputStream = body.byteStream();
                outputStream = new FileOutputStream(apkFile);
                while (true) {
                    int read = inputStream.read(fileReader);
                    if (read == -1) {
                        break;
                    }
                    outputStream.write(fileReader, 0, read);
                    fileSizeDownloaded += read;
                }
                outputStream.flush();
                outputStream.close();
                // Nulling after close keeps the finally block from closing the output stream a
                // second time.
                outputStream = null;
                // The signature check reads the complete, closed file, and a rejected archive is
                // deleted so it is not left in storage.
                if (!isSignedAsInstalledApp(apkFile)) {
                    apkFile.delete();
                    return false;
                }
                return true;
            } catch (IOException e) {
                return false;
            } finally {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }
            }
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Accepts the archive only if it parses, carries signatures, names the package
     * "com.altevan.consumer", and its signature array equals the installed app's element by element
     * and in order. Any missing piece or lookup failure returns false.
     */
    private boolean isSignedAsInstalledApp(File apkFile) {
        // Both lookups pass GET_SIGNATURES; without it the signatures fields come back null and
        // the check fails.
        PackageManager packageManager = mActivity.getPackageManager();
        PackageInfo archiveInfo = packageManager.getPackageArchiveInfo(apkFile.getAbsolutePath(), PackageManager.GET_SIGNATURES);
        if (archiveInfo == null || archiveInfo.signatures == null
                || !"com.altevan.consumer".equals(archiveInfo.packageName)) {
            return false;
        }
        try {
            PackageInfo installedInfo = packageManager.getPackageInfo("com.altevan.consumer", PackageManager.GET_SIGNATURES);
            // Arrays.equals compares Signature objects pairwise with their equals, so differing
            // length or order fails; one installed signature against two in the archive returns
            // false.
            return installedInfo.signatures != null && Arrays.equals(installedInfo.signatures, archiveInfo.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
