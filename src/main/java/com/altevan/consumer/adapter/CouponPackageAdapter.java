/*
 * Binds package coupons to list rows and forwards use and share taps to a PcakageCouponCall. Each
 * bind writes the shop name, price, title and validity period. It also stores cid and mid in view
 * tags that the listeners read when tapped, so a recycled row reports the coupon it now shows.
 * updateData removes one coupon by mid and redraws the list.
 */
package com.altevan.consumer.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.altevan.consumer.R;
import com.altevan.consumer.entity.Coupon;

import java.text.SimpleDateFormat;
import java.util.List;

/**
 * 优惠券(套餐)列表
 *
 */
public class CouponPackageAdapter extends BaseAdapter {

    private LayoutInflater inflater;

    private List<Coupon> list;

    private PcakageCouponCall pcc;

    /**
     * The context is used only to build the inflater and is not kept.
     */
    public CouponPackageAdapter(Context context, List<Coupon> list,PcakageCouponCall pcc) {
        inflater = LayoutInflater.from(context);
        this.list = list;
        this.pcc = pcc;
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

    @Override
    public View getView(int i, View convertView, ViewGroup parent) {
        ViewHolder viewHolder ;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.adapter_coupon_package,parent,false);
            viewHolder = new ViewHolder();
            viewHolder.tvCouponTitle = (TextView) convertView.findViewById(R.id.tv_coupon_title);
            viewHolder.tvCouponPrice = (TextView) convertView.findViewById(R.id.tv_coupon_price);
            viewHolder.tvCouponDescribe = (TextView) convertView.findViewById(R.id.tv_coupon_describe);
            viewHolder.tvCouponDate = (TextView) convertView.findViewById(R.id.tv_coupon_date);
            viewHolder.btnUse = (TextView) convertView.findViewById(R.id.btn_use);
            viewHolder.imgShare = (LinearLayout) convertView.findViewById(R.id.img_share);

            convertView.setTag(viewHolder);
        }else{
            viewHolder = (ViewHolder) convertView.getTag();
        }

        Coupon coupon = list.get(i);

        viewHolder.tvCouponTitle.setText(coupon.getShopname());
        // The price follows the yuan sign directly, so 9.9 shows as ￥9.9.
        viewHolder.tvCouponPrice.setText("￥" + coupon.getPrice());
        viewHolder.tvCouponDescribe.setText(coupon.getTitle());

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd");
        // Start and end are seconds, turned into milliseconds by appending "000" before parsing,
        // and the two dates are joined with 至. An empty or non-numeric time makes parseLong throw.
        viewHolder.tvCouponDate.setText(sdf.format(Long.parseLong(coupon.getBegintime() + "000")) + "至" + sdf.format(Long.parseLong(coupon.getEndtime() + "000")));
        // Both ids sit on the button under separate keys, and the listener reads them back when
        // tapped, so a reused button reports this row's coupon.
        viewHolder.btnUse.setTag(R.id.coupon_cid,coupon.getCid());
        viewHolder.btnUse.setTag(R.id.coupon_mid,coupon.getMid());
        viewHolder.btnUse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pcc.useCoupon((String) v.getTag(R.id.coupon_cid),(String) v.getTag(R.id.coupon_mid));
            }
        });

        // The share area needs only the mid, which is kept in its plain tag.
        viewHolder.imgShare.setTag(coupon.getMid());
        viewHolder.imgShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pcc.shareCoupon((String) v.getTag());
            }
        });
        return convertView;
    }

    /**
     * Removes at most one coupon, the first whose mid matches, and then redraws even when nothing
     * matched. mid must be non-null because equals is called on it.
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


    /**
     * Caches a row's child views so that recycled rows skip the lookups.
     */
    class ViewHolder {
        TextView tvCouponTitle;
        TextView tvCouponPrice;
        TextView tvCouponDescribe;
        TextView tvCouponDate;
        TextView btnUse;
        LinearLayout imgShare;
    }


    /**
     * useCoupon receives both ids of the tapped coupon; shareCoupon receives only its mid.
     */
    public interface PcakageCouponCall {
        public void useCoupon(String cid,String mid);
        public void shareCoupon(String mid);
    }

}
