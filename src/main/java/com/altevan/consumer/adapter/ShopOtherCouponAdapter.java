/*
 * Binds coupons into a single row layout showing shop name, coupon name and original price. Each
 * row's order button passes that coupon's cid to the OtherCoupon callback supplied at
 * construction.
 */
package com.altevan.consumer.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.altevan.consumer.R;
import com.altevan.consumer.entity.Coupon;

import java.util.List;

public class ShopOtherCouponAdapter  extends BaseAdapter{
	private LayoutInflater inflater;
	private List<Coupon> list;
	private OtherCoupon oc;
	public ShopOtherCouponAdapter(Context context,List<Coupon> list,OtherCoupon oc) {
		this.inflater = LayoutInflater.from(context);
		this.list = list;
		this.oc = oc;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself, not the Coupon at that position.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// A new row is inflated only when no recycled view is supplied; the holder is kept as the
		// tag so that a reused row skips the lookups.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.adapter_shop_other_coupon,
					null);
			holder = new ViewHolder();
			holder.tvShopName = (TextView) convertView.findViewById(R.id.tv_shop_name);
			holder.tvCouponName = (TextView) convertView.findViewById(R.id.tv_coupon_name);
			holder.tvCouponCash = (TextView) convertView.findViewById(R.id.tv_coupon_cash);
			holder.tvCouponOrder = (TextView) convertView.findViewById(R.id.tv_coupon_order);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final Coupon coupon = list.get(position);
		holder.tvShopName.setText(coupon.getShopname());
		holder.tvCouponName.setText(coupon.getCouponName());
		holder.tvCouponCash.setText("商品原价  ￥"+coupon.getPrice());
		// A new listener is set on every bind so that a recycled button reports the cid of the
		// coupon now shown, not the one it was first built for.
		holder.tvCouponOrder.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				oc.byOrder(coupon.getCid());
			}
		});
		return convertView;
	}

	/**
	 * Implemented by the host to act on the cid of the tapped order button.
	 */
	public interface OtherCoupon{
		void byOrder(String cid);
	}
	
	class ViewHolder {
		TextView tvShopName;
		TextView tvCouponName;
		TextView tvCouponCash;
		TextView tvCouponOrder;
	}

}
