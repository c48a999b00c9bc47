/*
 * Feeds a ListView from a list of HistoryLocation entries, one row per entry with only its name
 * shown. The list is held by reference, not copied, so its owner edits it in place and then calls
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
import com.altevan.consumer.entity.HistoryLocation;

import java.util.List;

/**
 * Rows of LocationActivity's history of chosen places: each row shows the place name.
 */
public class HistoryLocationAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private List<HistoryLocation> list;

    public HistoryLocationAdapter(Context context, List<HistoryLocation> list) {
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
        // The row's position doubles as its id, so ids shift whenever entries are added or
        // removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as it is; only a null convertView inflates a new one, and the
        // name is rewritten every time.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.adapter_history_location, parent, false);
        }
        TextView tvName = (TextView) convertView.findViewById(R.id.tv_name);
        tvName.setText(list.get(position).getName());
        return convertView;
    }
}
