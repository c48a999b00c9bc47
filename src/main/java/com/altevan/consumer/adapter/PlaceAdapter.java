/*
 * Binds HomeData entries to rows showing distance, shop name, an image and one line per coupon.
 * Each coupon line has two tap targets: the coupon name opens CouponDetailActivity and the
 * cooperate text opens CooperateShopActivity, both given the coupon's cid under the "cid" extra. A
 * row with more than two coupons shows only the first two until its count label is tapped;
 * expanded positions are kept as strings in listPosition, and each toggle rebinds the whole list.
 */
package com.altevan.consumer.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.altevan.consumer.R;
import com.altevan.consumer.coupon.CouponDetailActivity;
import com.altevan.consumer.entity.Coupon;
import com.altevan.consumer.entity.HomeData;
import com.altevan.consumer.home.CooperateShopActivity;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class PlaceAdapter extends BaseAdapter {
    private List<HomeData> list;
    private Context context;
    private LayoutInflater inflater;
    /**
     * Positions of expanded rows as decimal strings, shared by every row and changed only by the
     * count label's listener.
     */
    private List<String> listPosition;

    /**
     * The two listeners are created once and shared by all coupon lines; each reads the cid from
     * the tag of the view that was tapped.
     */
    private CoopearteListener coopearteListener;
    private CouponDetailListener couponDetailListener;

    public PlaceAdapter(Context context, List<HomeData> list) {
        this.list = list;
        this.inflater = LayoutInflater.from(context);
        this.context = context;
        listPosition = new ArrayList<>();
        coopearteListener = new CoopearteListener();
        couponDetailListener = new CouponDetailListener();
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position boxed as an Integer, not the HomeData entry.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder vh;
        // A new row inflates its views once and caches them in the holder; a recycled row reads
        // the holder back from its tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.adapter_place, parent, false);
            vh = new ViewHolder();
            vh.tvDistance = (TextView) convertView.findViewById(R.id.tv_distance);
            vh.tvShopname = (TextView) convertView.findViewById(R.id.tv_shopname);
            vh.imgCoupon = (ImageView) convertView.findViewById(R.id.img_coupon);
            vh.llCoupon = (LinearLayout) convertView.findViewById(R.id.ll_coupon);
            vh.tvShowCoupon = (TextView) convertView.findViewById(R.id.tv_show_coupon);
            vh.imgDown = (ImageView) convertView.findViewById(R.id.img_down);
            convertView.setTag(vh);
        } else {
            vh = (ViewHolder) convertView.getTag();
        }
        HomeData hd = list.get(position);
        String distance = hd.getDistance();
        // The value is divided by 1000 and printed with two decimals, so "250" becomes 0.25 and
        // shows "0.25KM"; a null distance clears the text left by a recycled row.
        if (distance != null) {
            double sd = Double.parseDouble(hd.getDistance()) / 1000;
            distance = String.format("%.2f", sd) + "KM";
            vh.tvDistance.setText(distance);
        } else {
            vh.tvDistance.setText("");
        }
        vh.tvShopname.setText(hd.getShopname());
        // fit() makes Picasso resize the image to the ImageView's size; the URL is a fixed host
        // prefix plus hd.getUrl().
        Picasso.with(context)
                .load("http://upload.images.example/" + hd.getUrl())
                .placeholder(R.mipmap.loading_place)
                .error(R.mipmap.loading_error)
                .fit()
                .into(vh.imgCoupon);
        Coupon coupon;
        TextView tvCouponContent;
        TextView tvCouponCooperate;
        LinearLayout llView;
        List<Coupon> couponShowList = hd.getCoupon();
        // Removes the previous entry's coupon lines from a recycled row so they do not accumulate.
        vh.llCoupon.removeAllViews();
        for (int i = 0; i < couponShowList.size(); i++) {
            coupon = couponShowList.get(i);
            llView = (LinearLayout) inflater.inflate(R.layout.adapter_place_coupon, vh.llCoupon, false);
            tvCouponContent = (TextView) llView.findViewById(R.id.tv_coupon_content);
            tvCouponCooperate = (TextView) llView.findViewById(R.id.tv_coupon_cooperate);
            tvCouponContent.setText(coupon.getCouponName());
            // Both tap targets carry the same cid in their own tags, which the matching listener
            // reads.
            tvCouponContent.setTag(coupon.getCid());
            tvCouponContent.setOnClickListener(couponDetailListener);
            tvCouponCooperate.setTag(coupon.getCid());
            tvCouponCooperate.setOnClickListener(coopearteListener);
            // Only the coupons at index 0 and 1 stay visible while the row is collapsed; an
            // expanded row overrides this and shows every line.
            if (i >= 2) {
                llView.setVisibility(View.GONE);
            }
            if (listPosition.contains(String.valueOf(position))) {
                llView.setVisibility(View.VISIBLE);
            }
            vh.llCoupon.addView(llView);
        }
        // The label and arrow appear only when some coupons are hidden, with the label showing the
        // total count followed by a fixed text.
        if (couponShowList.size() > 2) {
            vh.tvShowCoupon.setVisibility(View.VISIBLE);
            vh.imgDown.setVisibility(View.VISIBLE);
            vh.tvShowCoupon.setText(couponShowList.size() + "个优惠券");
        } else {
            vh.tvShowCoupon.setVisibility(View.GONE);
            vh.imgDown.setVisibility(View.GONE);
            vh.tvShowCoupon.setText("");
        }

        // Each row's arrow follows its own state. A rotation of 360 is the original direction, and
        // 180 flips it for an expanded row.
        switch (listPosition.contains(String.valueOf(position)) ? 1 : 0) {
            case 0:
                vh.imgDown.setRotation(360);
                break;
            case 1:
                vh.imgDown.setRotation(180);
                break;
        }

        // Adds or removes this row's position in listPosition and rebinds, which redraws the
        // coupon visibility, label and arrow rotation for that row.
        vh.tvShowCoupon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String strPosition = String.valueOf(position);
                if (listPosition.contains(strPosition)) {
                    listPosition.remove(strPosition);
                } else {
                    listPosition.add(strPosition);
                }
                notifyDataSetChanged();
            }
        });

        return convertView;
    }

    class CoopearteListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // The tag was set to the coupon's cid when the line was bound, and it is passed on as
            // the "cid" extra.
            String cid = (String) v.getTag();
            Intent intent = new Intent(context, CooperateShopActivity.class);
            intent.putExtra("cid", cid);
            context.startActivity(intent);
        }
    }

    class CouponDetailListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Reads the cid from the coupon name's tag and opens the coupon detail screen with it.
            String cid = (String) v.getTag();
            Intent intent = new Intent(context, CouponDetailActivity.class);
            intent.putExtra("cid", cid);
            context.startActivity(intent);
        }
    }

    class ViewHolder {
        private TextView tvDistance;
        private TextView tvShopname;
        private ImageView imgCoupon;
        private ImageView imgDown;
        private TextView tvShowCoupon;
        private LinearLayout llCoupon;
    }

}
