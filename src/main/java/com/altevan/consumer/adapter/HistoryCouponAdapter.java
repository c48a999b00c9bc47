/*
 * Binds past coupons to list rows, each with a checkbox for multi-selection. Ticking a box adds
 * the row's mid to strListIds and unticking removes it. The boxes show only after
 * isShowDelete(true). A caller reads the selection through getSelectedIds, then calls updateData,
 * which removes the same coupons from the adapter's list and clears the selection.
 */
package com.altevan.consumer.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.altevan.consumer.R;
import com.altevan.consumer.entity.Coupon;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class HistoryCouponAdapter extends BaseAdapter {

    /**
     * Holder of the row being bound. It is replaced on every getView call, so it refers to the
     * right row only within that call.
     */
    private ViewHolder vh = null;

    private LayoutInflater inflater;
    private List<Coupon> list;
    /**
     * Holds the mids of ticked coupons without duplicates. This list, not the checkboxes, is the
     * selection; every bind sets the box from it.
     */
    private List<String> strListIds;
    /**
     * Whether the checkboxes are visible; set by isShowDelete. Hiding the boxes keeps the
     * selection.
     */
    private boolean isShow = false;

    public HistoryCouponAdapter(Context context, List<Coupon> list){
        inflater = LayoutInflater.from(context);
        this.list = list;
        strListIds = new ArrayList<>();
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
     * New rows are inflated and tagged with their holder; recycled rows take the holder from the
     * tag.
     */
    @Override
    public View getView(int i, View convertView, ViewGroup parent) {

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.adapter_history_coupon, parent, false);
            vh = new ViewHolder();
            vh.tvShopCoupon = (TextView) convertView.findViewById(R.id.tv_shop_coupon);
            vh.tvCouponExplain = (TextView) convertView.findViewById(R.id.tv_coupon_explain);
            vh.tvPrice = (TextView) convertView.findViewById(R.id.tv_price);
            vh.tvTime = (TextView) convertView.findViewById(R.id.tv_time);
            vh.btnUse = (TextView) convertView.findViewById(R.id.btn_use);
            vh.imgShare = (ImageView) convertView.findViewById(R.id.img_share);
            vh.cbSelect = (CheckBox) convertView.findViewById(R.id.cb_select);
            convertView.setTag(vh);

        }else{
            vh = (ViewHolder) convertView.getTag();
        }

        Coupon coupon = list.get(i);
        vh.tvShopCoupon.setText(coupon.getShopname());
        vh.tvCouponExplain.setText(coupon.getDescribe());
        vh.tvPrice.setText("原价：￥" + coupon.getPrice());
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd");
        // Times are seconds: appending "000" before parsing turns "1500000000" into 1500000000000
        // milliseconds. An empty or non-numeric time makes parseLong throw.
        vh.tvTime.setText(sdf.format(Long.parseLong(coupon.getBegintime() + "000")) + "-" + sdf.format(Long.parseLong(coupon.getEndtime() + "000")));
        // The listener left from the view's previous row is dropped before the box is set from
        // the selection, and the tag carries this row's mid for the new listener.
        vh.cbSelect.setOnCheckedChangeListener(null);
        vh.cbSelect.setChecked(strListIds.contains(coupon.getMid()));
        vh.cbSelect.setTag(coupon.getMid());
        // A hidden box is GONE, so it takes no space, but its checked state is still set from the
        // selection above.
        if (isShow) {
            vh.cbSelect.setVisibility(View.VISIBLE);
        }else {
            vh.cbSelect.setVisibility(View.GONE);
        }

        // The listener reads the mid from the tag rather than holding the coupon, and it keeps the
        // list free of duplicates. Ticking an id already held, or unticking one not held, changes
        // nothing.
        vh.cbSelect.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                String strMid = (String) ((CheckBox) buttonView).getTag();
                if (isChecked) {
                    if (!strListIds.contains(strMid)) {
                        strListIds.add(strMid);
                    }
                }else {
                    if (strListIds.contains(strMid)) {
                        strListIds.remove(strMid);
                    }
                }
            }
        });

        return convertView;
    }

    /**
     * Returns the field itself, not a copy, so the caller sees later ticks and its own changes
     * alter the selection.
     */
    public List<String> getSelectedIds() {
        return strListIds;
    }

    /**
     * For each selected mid, removes the first coupon with that mid; for example, selection [a, c]
     * over coupons a, b, c leaves only b. A mid that is no longer in the list is skipped. The
     * selection is then emptied so no stale ids remain, and the list redraws.
     */
    public void updateData() {
        for (int i = 0; i < strListIds.size(); i++) {
            String mid = strListIds.get(i);
            for (int j = 0; j < list.size(); j++) {
                if (mid.equals(list.get(j).getMid())) {
                    list.remove(j);
                    break;
                }
            }
        }

        strListIds.clear();
        notifyDataSetChanged();
    }

    /**
     * Shows or hides the boxes on every drawn row by redrawing; the selection is left as it is.
     */
    public void isShowDelete(boolean isShow) {
        this.isShow = isShow;
        notifyDataSetChanged();
    }

    class ViewHolder {

        TextView tvShopCoupon;
        TextView tvCouponExplain;
        TextView tvPrice;
        TextView tvTime;
        TextView btnUse;
        ImageView imgShare;
        CheckBox cbSelect;
    }

}
