package com.altevan.consumer.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.altevan.consumer.R;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * Image pager of the coupon and shop detail screens. Each page is one of the given ImageViews; its
 * tag is the image's URL, or a path on the upload host, which is loaded into it.
 */
public class ImgPagerAdapter extends PagerAdapter {
    private Context context;
    private List<View> list;

    public ImgPagerAdapter(Context context, List<View> list) {
        this.context = context;
        this.list = list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = list.get(position);
        String url = (String) view.getTag();
        // A path is relative to the upload host, as for the shop image on CouponDetailActivity.
        if (url != null && !url.startsWith("http")) {
            url = "http://upload.coupon-app.example/" + url;
        }
        Picasso.with(context).load(url)
                .placeholder(R.mipmap.loading_place)
                .error(R.mipmap.loading_error)
                .into((ImageView) view);
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    /**
     * The callers refill the list with new views, so every old page is dropped on
     * notifyDataSetChanged.
     */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }
}
