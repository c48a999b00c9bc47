/*
 * Feeds a ListView from a list of keyword strings, one row per keyword. The list is held by
 * reference, so whoever owns it refreshes the rows with notifyDataSetChanged after changing it.
 */
package com.altevan.consumer.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.altevan.consumer.R;

import java.util.List;

/**
 * Rows of SearchActivity's keyword history. A row is a LinearLayout whose child 0 is the keyword's
 * TextView, which SearchActivity reads on a tap.
 */
public class SearchRecordAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private List<String> list;

    public SearchRecordAdapter(Context context, List<String> list) {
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
        // The position serves as the id, so ids are not stable when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows are recycled: only a null convertView inflates the layout, and the keyword text is
        // always reset.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.adapter_search_record, parent, false);
        }
        TextView tvKeyword = (TextView) convertView.findViewById(R.id.tv_keyword);
        tvKeyword.setText(list.get(position));
        return convertView;
    }
}
