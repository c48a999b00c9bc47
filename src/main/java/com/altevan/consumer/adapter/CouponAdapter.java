/*
 * Binds commonly used coupons to list rows and passes button taps back to the owning screen
 * through MyCouponCall. getView fills the text fields and formats the validity period. It also
 * stores the coupon's ids in view tags and attaches listeners that read those tags at tap time, so
 * each tap reports the coupon currently shown in that row. Tapping the shop name opens
 * ShopDetailActivity with the shop id. updateData lets the caller drop one coupon by mid and
 * redraw the list.
 */
package com.altevan.consumer.adapter;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.altevan.consumer.R;
import com.altevan.consumer.entity.Coupon;
import com.altevan.consumer.home.ShopDetailActivity;

import java.text.SimpleDateFormat;
import java.util.List;

/**
 * 优惠券(常用)列表
 *
 */
public class CouponAdapter extends BaseAdapter {

    private LayoutInflater inflater;

    private Context context;

    private List<Coupon> list;

    /**
     * Receives the use and share taps; the adapter itself does nothing else with them.
     */
    private MyCouponCall mcc;

    public CouponAdapter(Context context, List<Coupon> list,MyCouponCall mcc) {
        inflater = LayoutInflater.from(context);
        this.list = list;
        this.mcc = mcc;
        this.context = context;
    }


    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * New rows are inflated and their holder is stored as the tag; recycled rows reuse that
     * holder.
     */
    @Override
    public View getView(int i, View convertView, ViewGroup parent) {
        ViewHolder vh;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.adapter_coupon,parent,false);
            vh = new ViewHolder();
            vh.tvShopCoupon = (TextView) convertView.findViewById(R.id.tv_shop_coupon);
            vh.tvCouponExplain = (TextView) convertView.findViewById(R.id.tv_coupon_explain);
            vh.tvPrice = (TextView) convertView.findViewById(R.id.tv_price);
            vh.tvTime = (TextView) convertView.findViewById(R.id.tv_time);
            vh.btnUse = (TextView) convertView.findViewById(R.id.btn_use);
            vh.imgShare = (LinearLayout) convertView.findViewById(R.id.img_share);
            vh.imgNewTime = (ImageView) convertView.findViewById(R.id.img_newtime);
            vh.llShopName = (LinearLayout) convertView.findViewById(R.id.ll_shop_name);
            convertView.setTag(vh);

        }else{
            vh = (ViewHolder) convertView.getTag();
        }

        Coupon coupon = list.get(i);
        Log.e("coupon", "" + coupon.toString());
        vh.tvShopCoupon.setText(coupon.getShopname() );
        vh.tvCouponExplain.setText(coupon.getDescribe());
        vh.tvPrice.setText("原价：￥" + coupon.getPrice());

        // A new formatter is built on every bind. The times are taken as seconds: appending "000"
        // to the string before parsing multiplies the value by 1000, so "1500000000" becomes
        // 1500000000000, the millisecond count that format expects. An empty or non-numeric time
        // makes parseLong throw.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd");
        vh.tvTime.setText(sdf.format(Long.parseLong(coupon.getBegintime() + "000"))
                + "-"
                + sdf.format(Long.parseLong(coupon.getEndtime() + "000")));
        // cid and mid are stored under separate resource-id keys on the same button, and the
        // listener reads both back when tapped. A recycled button therefore never reports the
        // coupon of its previous row.
        vh.btnUse.setTag(R.id.coupon_cid,coupon.getCid());
        vh.btnUse.setTag(R.id.coupon_mid,coupon.getMid());
        vh.btnUse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mcc.useCoupon((String) v.getTag(R.id.coupon_cid),(String) v.getTag(R.id.coupon_mid));
            }
        });

        // The share area carries only the mid, in its plain tag.
        vh.imgShare.setTag(coupon.getMid());
        vh.imgShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mcc.shareCoupon((String) v.getTag());
            }
        });

        // Only the exact string "1" shows the marker. Null or any other value hides it with
        // INVISIBLE, which keeps its space in the layout.
        if ("1".equals(coupon.getNewtime())) {
            vh.imgNewTime.setVisibility(View.VISIBLE);
        }else {
            vh.imgNewTime.setVisibility(View.INVISIBLE);
        }

        // The shop id travels in the tag as a String, and the detail screen receives it under the
        // extra key shopid.
        vh.llShopName.setTag(coupon.getShopid());
        vh.llShopName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, ShopDetailActivity.class);
                intent.putExtra("shopid",(String)v.getTag());
                context.startActivity(intent);
            }
        });

        return convertView;
    }

    /**
     * Removes at most one coupon, the first whose mid equals the argument, and then redraws. With
     * no match the list is left unchanged but is still refreshed. mid must be non-null, because
     * equals is called on it. The removal changes the caller's own list.
     */
    public void updateData(String mid) {
        for (int i = 0; i < list.size(); i++) {
            if (mid.equals(list.get(i).getMid())) {
                list.remove(i);
                break;
            }
        }
        notifyDataSetChanged();
    }

    class ViewHolder {
        TextView tvShopCoupon;
        TextView tvCouponExplain;
        TextView tvPrice;
        TextView tvTime;
        TextView btnUse;
        LinearLayout imgShare;
        ImageView imgNewTime;
        LinearLayout llShopName;
    }


    /**
     * Implemented by the screen that owns the list: useCoupon receives cid and mid, and
     * shareCoupon receives only mid.
     */
    public interface MyCouponCall {
        public void useCoupon(String cid,String mid);
        public void shareCoupon(String mid);
    }

}
