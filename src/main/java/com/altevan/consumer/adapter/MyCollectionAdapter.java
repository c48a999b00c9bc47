/*
 * Binds ScopeCoupon entries to list rows that show a shop image, name, address, scope name,
 * distance, activity titles and coupon lines. Two lists are shared by all rows: listPosition holds
 * the string positions of rows whose coupons are expanded, and strListIds holds the coid values of
 * checked rows. Tapping a row's coupon-count label toggles its expansion and rebinds the list, and
 * isShowDelete shows or hides every checkbox. getSelectedIds exposes the checked ids, and
 * updateData removes those entries from the backing list. Tapping a coupon line opens
 * CooperateShopActivity with that coupon's cid.
 */
package com.altevan.consumer.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.altevan.consumer.R;
import com.altevan.consumer.entity.ActivityDetail;
import com.altevan.consumer.entity.Coupon;
import com.altevan.consumer.entity.ScopeCoupon;
import com.altevan.consumer.home.CooperateShopActivity;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class MyCollectionAdapter extends BaseAdapter {
    /**
     * The constructor keeps the caller's list reference, so removals made by updateData are seen
     * by anyone else holding that list.
     */
    private List<ScopeCoupon> list;
    private Context context;
    private LayoutInflater inflater;
    /**
     * Keyed by row position written as a decimal string (row 3 is "3"), not by coid, so expansion
     * follows the index rather than the entry.
     */
    private List<String> listPosition;
    private boolean isShow = false;

    /**
     * One listener instance is shared by every coupon line; it finds the cid from the clicked
     * line's children rather than from a captured variable.
     */
    private MyOnclickListener onclickListener;
    /**
     * Holds coid values of checked rows; the checkbox listener checks contains before adding, so
     * each coid appears at most once.
     */
    private List<String> strListIds;

    public MyCollectionAdapter(Context context, List<ScopeCoupon> list) {
        this.inflater = LayoutInflater.from(context);
        this.list = list;
        this.context = context;
        listPosition = new ArrayList<>();
        onclickListener = new MyOnclickListener();
        strListIds = new ArrayList<>();
    }


    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position boxed as an Integer, not the ScopeCoupon at that position.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder viewHolder;
        // Views are inflated and looked up only for a new row; a recycled row reuses the holder
        // stored in its tag, so every field below must be reset on each bind.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.adapter_my_collection, parent, false);
            viewHolder = new ViewHolder();
            convertView.setTag(viewHolder);
            viewHolder.imgShop = (ImageView) convertView.findViewById(R.id.img_shop);
            viewHolder.tvShopName = (TextView) convertView.findViewById(R.id.tv_shop_name);
            viewHolder.tvShopAddress = (TextView) convertView.findViewById(R.id.tv_shop_address);
            viewHolder.tvShopScopeName = (TextView) convertView.findViewById(R.id.tv_shop_scopename);
            viewHolder.tvShopDistance = (TextView) convertView.findViewById(R.id.tv_shop_distance);
            viewHolder.llShopActivity = (LinearLayout) convertView.findViewById(R.id.ll_shop_activity);
            viewHolder.llCoupon = (LinearLayout) convertView.findViewById(R.id.ll_coupon);
            viewHolder.tvShowCoupon = (TextView) convertView.findViewById(R.id.tv_show_coupon);
            viewHolder.imgDown = (ImageView) convertView.findViewById(R.id.img_down);
            viewHolder.cbSelect = (CheckBox) convertView.findViewById(R.id.cb_select);
            viewHolder.horizontalSplitLine = (ImageView) convertView.findViewById(R.id.horizontal_split_line);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        ScopeCoupon sc = list.get(position);
        // The image URL is a fixed host prefix plus sc.getUrl(); Picasso shows the placeholder
        // while loading and the error image if the load fails.
        Picasso.with(context)
                .load("http://upload.images.example/" + sc.getUrl())
                .placeholder(R.mipmap.loading_place)
                .error(R.mipmap.loading_error)
                .into(viewHolder.imgShop);
        viewHolder.tvShopName.setText(sc.getShopname());
        viewHolder.tvShopAddress.setText(sc.getAddress());
        viewHolder.tvShopScopeName.setText(sc.getScopename());
        // The distance string is divided by 1000 and shown with two decimals, so "1530" becomes
        // 1.53 and displays "1.53KM". A string Double.parseDouble cannot read throws
        // NumberFormatException.
        if(sc.getDistance()!=null){
            double distance = Double.parseDouble(sc.getDistance()) / 1000;
            String strDistance = String.format("%.2f", distance) + "KM";
            viewHolder.tvShopDistance.setText(strDistance);
        } else {
            // Cleared explicitly so a recycled row does not keep the previous entry's distance.
            viewHolder.tvShopDistance.setText("");
        }
        List<ActivityDetail> listActivity = sc.getActivity();
        String strActivityName;
        // A recycled row still holds the previous entry's activity lines; without this the titles
        // would pile up on each rebind.
        viewHolder.llShopActivity.removeAllViews();
        for (int i = 0; i < listActivity.size(); i++) {
            strActivityName = listActivity.get(i).getTitle();
            LinearLayout llView = (LinearLayout) inflater.inflate(R.layout.activity_home_cooperate_shop_activity, viewHolder.llShopActivity, false);
            TextView textView = (TextView) llView.findViewById(R.id.tv_activity_name);
            textView.setText(strActivityName);
            viewHolder.llShopActivity.addView(llView);
        }
        TextView tvCoupon;
        ImageView iconCoupon;
        List<Coupon> couponList = sc.getCoupon();
        // The split line is hidden when the activity list or the coupon list is empty, and shown
        // in every other case.
        if(listActivity!=null&&listActivity.size()==0){
            viewHolder.horizontalSplitLine.setVisibility(View.GONE);
        }else if(couponList!=null&&couponList.size()==0){
            viewHolder.horizontalSplitLine.setVisibility(View.GONE);
        }else{
            viewHolder.horizontalSplitLine.setVisibility(View.VISIBLE);
        }

        // Cleared for the same reason as the activity container, since coupon lines are rebuilt on
        // every bind.
        viewHolder.llCoupon.removeAllViews();
        for (int i = 0; i < couponList.size(); i++) {
            Coupon coupon = couponList.get(i);
            LinearLayout llView = (LinearLayout) inflater.inflate(R.layout.adapter_scope_coupon_hint, viewHolder.llCoupon, false);
            tvCoupon = (TextView) llView.findViewById(R.id.tv_coupon_content);
            tvCoupon.setText(coupon.getCouponName());
            // MyOnclickListener reads the cid from child 0 of the clicked line, so this works
            // while icon_coupon is the first child of that layout.
            iconCoupon = (ImageView) llView.findViewById(R.id.icon_coupon);
            iconCoupon.setTag(coupon.getCid());
            llView.setOnClickListener(onclickListener);
            // Collapsed rows show only the coupons at index 0 and 1; an expanded row shows all of
            // them, so five coupons show two collapsed and five expanded.
            if (i >= 2) {
                llView.setVisibility(View.GONE);
            }
            if (listPosition.contains(String.valueOf(position))) {
                llView.setVisibility(View.VISIBLE);
            }
            viewHolder.llCoupon.addView(llView);
        }
        // The label and arrow appear only when there are more than two coupons to hide; the label
        // is the count followed by a fixed text, such as 5 and then the text.
        if (couponList.size() > 2) {
            viewHolder.tvShowCoupon.setVisibility(View.VISIBLE);
            viewHolder.imgDown.setVisibility(View.VISIBLE);
            viewHolder.tvShowCoupon.setText(couponList.size() + "个优惠券");
        } else {
            viewHolder.tvShowCoupon.setVisibility(View.GONE);
            viewHolder.imgDown.setVisibility(View.GONE);
            viewHolder.tvShowCoupon.setText("");
        }

        // Each row's arrow follows its own state. A rotation of 360 is the same as 0, the original
        // direction, and 180 flips it for an expanded row.
        switch (listPosition.contains(String.valueOf(position)) ? 1 : 0) {
            case 0:
                viewHolder.imgDown.setRotation(360);
                break;
            case 1:
                viewHolder.imgDown.setRotation(180);
                break;
        }

        // Toggles this position's expanded state. notifyDataSetChanged then rebinds every row with
        // the new visibility and arrow.
        viewHolder.tvShowCoupon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // position is the final parameter captured at bind time, so the listener toggles
                // the row this view was last bound to.
                String strPosition = String.valueOf(position);
                if (listPosition.contains(strPosition)) {
                    listPosition.remove(strPosition);
                } else {
                    listPosition.add(strPosition);
                }
                notifyDataSetChanged();
            }
        });

        // The listener left from the view's previous bind is dropped, so setting the box from
        // strListIds here does not change the selection.
        viewHolder.cbSelect.setOnCheckedChangeListener(null);
        // The checked state comes from strListIds by coid, so a recycled checkbox shows the right
        // state for its new entry.
        viewHolder.cbSelect.setChecked(strListIds.contains(sc.getCoid()));
        // The coid rides in the tag so the shared-style listener can read it from the button
        // instead of relying on captured row data.
        viewHolder.cbSelect.setTag(sc.getCoid());
        if (isShow) {
            viewHolder.cbSelect.setVisibility(View.VISIBLE);
        } else {
            viewHolder.cbSelect.setVisibility(View.GONE);
        }
        viewHolder.cbSelect.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                String strCoid = (String) ((CheckBox) buttonView).getTag();
                // Adding only when absent and removing only when present keeps strListIds free of
                // duplicates whatever order the events come in.
                if (isChecked) {
                    if (!strListIds.contains(strCoid)) {
                        strListIds.add(strCoid);
                    }
                } else {
                    if (strListIds.contains(strCoid)) {
                        strListIds.remove(strCoid);
                    }
                }
            }
        });
        return convertView;
    }

    /**
     * Casts the clicked view to the coupon line, takes the String tag of its first child as the
     * cid, and starts CooperateShopActivity with it under the "cid" extra.
     */
    class MyOnclickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            LinearLayout llView = (LinearLayout) v;
            String cid= (String)llView.getChildAt(0).getTag();
            Intent intent=new Intent(context, CooperateShopActivity.class);
            intent.putExtra("cid",cid);
            context.startActivity(intent);
        }
    }

    class ViewHolder {
        ImageView imgShop;
        ImageView imgDown;
        TextView tvShopName;
        TextView tvShopAddress;
        TextView tvShowCoupon;
        TextView tvShopScopeName;
        TextView tvShopDistance;
        LinearLayout llShopActivity;
        LinearLayout llCoupon;
        CheckBox cbSelect;
        ImageView horizontalSplitLine;
    }

    /**
     * 获取选择的Id
     *
     * @return 选中id集
     */
    public List<String> getSelectedIds() {
        // Returns the field itself, so the caller sees later checkbox changes and the clear done
        // by updateData.
        return strListIds;
    }


    /**
     * 是否显示checkBox
     *
     * @param isShow 是否显示
     */
    public void isShowDelete(boolean isShow) {
        // notifyDataSetChanged rebinds every visible row, which applies the new visibility to each
        // checkbox.
        this.isShow = isShow;
        notifyDataSetChanged();
    }

    /**
     * 更新数据
     */
    public void updateData(){
        // For each selected coid, removes the first list entry with that coid; break stops after
        // one match. With coids [a, b, c] and selection [c, a], c and then a are removed, leaving
        // [b].
        for (int i=0;i<strListIds.size();i++){
            String coid =strListIds.get(i);
            for (int j=0;j<list.size();j++){
                if(coid.equals(list.get(j).getCoid())){
                    list.remove(j);
                    break;
                }
            }
        }
        // Clearing the selection after removal means the removed coids do not stay checked for
        // later entries.
        strListIds.clear();
        notifyDataSetChanged();
    }
}
