/*
 * Binds a list of CooperateShop entries to list rows, one row per shop, caching a view holder in
 * each row's tag so that reused rows skip the findViewById lookups. getView loads the shop image
 * through Picasso, fills the text fields, and rebuilds a strip of activity names from the shop's
 * activity list on every bind. The adapter keeps a reference to the caller's list rather than a
 * copy, so edits the caller makes to that list are what later binds read.
 */
package com.altevan.consumer.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.altevan.consumer.R;
import com.altevan.consumer.entity.ActivityDetail;
import com.altevan.consumer.entity.CooperateShop;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * 合作商家列表
 *
 */
public class CooperateShopAdapter extends BaseAdapter {

    private LayoutInflater inflater;

    private Context context;

    private List<CooperateShop> list;

    /**
     * The inflater is built once from the context, because every row inflation and every activity
     * entry goes through it.
     */
    public CooperateShopAdapter(Context context, List<CooperateShop> list) {
        this.context = context;
        this.list = list;
        inflater = LayoutInflater.from(context);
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
     * A null convertView means a new row: it is inflated without being attached to the parent, its
     * child views are looked up once and stored as the tag. A recycled row takes its holder back
     * from that tag.
     */
    @Override
    public View getView(int i, View convertView, ViewGroup parent) {
        ViewHolder viewHolder ;
        if (convertView == null) {
            viewHolder = new ViewHolder();

            convertView = inflater.inflate(R.layout.adapter_cooperate_shop,parent,false);

            viewHolder.imgShop = (ImageView) convertView.findViewById(R.id.img_shop);
            viewHolder.tvShopName = (TextView) convertView.findViewById(R.id.tv_shop_name);
            viewHolder.tvShopAddress = (TextView) convertView.findViewById(R.id.tv_shop_address);
            viewHolder.tvShopScopeName = (TextView) convertView.findViewById(R.id.tv_shop_scopename);
            viewHolder.tvShopDistance = (TextView) convertView.findViewById(R.id.tv_shop_distance);
            viewHolder.llShopActivity = (LinearLayout) convertView.findViewById(R.id.ll_shop_activity);

            convertView.setTag(viewHolder);
        }else{
            viewHolder = (ViewHolder) convertView.getTag();
        }

        CooperateShop cs = list.get(i);

        // The image address is a fixed prefix joined with the shop's img value. The same mipmap
        // image shows while the image loads and again if the load fails.
        Picasso.with(context).load("https://images.example/" + cs.getImg()).placeholder(R.mipmap.test).error(R.mipmap.test).into(viewHolder.imgShop);
        viewHolder.tvShopName.setText(cs.getShopname());
        viewHolder.tvShopAddress.setText(cs.getAddress());
        viewHolder.tvShopScopeName.setText(cs.getScopename());
        // The distance is shown as its string form followed by KM, so 1.5 becomes "1.5KM".
        viewHolder.tvShopDistance.setText(cs.getDistance() + "KM");

        List<ActivityDetail> listActivity = cs.getActivity();
        // The strip is cleared first because a recycled row still holds the activity views of the
        // shop it showed before, and without this the entries would pile up. The activity list
        // must be non-null, because its size is read directly.
        viewHolder.llShopActivity.removeAllViews();
        for (int n = 0; n < listActivity.size(); n++) {
            String strActivityName = listActivity.get(n).getActivityName();

            // Each entry is inflated with the strip as parent, which supplies its layout params,
            // but it is not attached; it is added explicitly below. A shop with three activities
            // therefore ends with three child views.
            LinearLayout llView = (LinearLayout) inflater.inflate(R.layout.activity_home_cooperate_shop_activity, viewHolder.llShopActivity, false);
            TextView tvActivityName = (TextView) llView.findViewById(R.id.tv_activity_name);
            tvActivityName.setText(strActivityName);
            viewHolder.llShopActivity.addView(llView);
        }

        return convertView;
    }

    /**
     * Caches a row's child views so that binding a recycled row needs no lookups.
     */
    class ViewHolder {
        ImageView imgShop;
        TextView tvShopName;
        TextView tvShopAddress;
        TextView tvShopScopeName;
        TextView tvShopDistance;
        LinearLayout llShopActivity;
    }

}
