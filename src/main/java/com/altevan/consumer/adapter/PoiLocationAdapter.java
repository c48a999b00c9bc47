/*
 * Feeds a ListView from a list of PoiLocation entries, one row per entry showing the name and the
 * address. The list is kept by reference, not copied, so its owner refills it and then calls
 * notifyDataSetChanged.
 */
package com.altevan.consumer.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.altevan.consumer.R;
import com.altevan.consumer.entity.PoiLocation;

import java.util.List;

/**
 * Rows of LocationActivity's place suggestions: each row shows the name and the address.
 */
public class PoiLocationAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private List<PoiLocation> list;

    public PoiLocationAdapter(Context context, List<PoiLocation> list) {
        this.inflater = LayoutInflater.from(context);
        this.list = list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions and are not stable across list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A null convertView inflates a fresh row; otherwise the recycled one is reused, and both
        // text fields are overwritten so no old values remain.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.adapter_poi_location, parent, false);
        }
        PoiLocation location = list.get(position);
        ((TextView) convertView.findViewById(R.id.tv_name)).setText(location.getName());
        ((TextView) convertView.findViewById(R.id.tv_address)).setText(location.getAddress());
        return convertView;
    }
}
