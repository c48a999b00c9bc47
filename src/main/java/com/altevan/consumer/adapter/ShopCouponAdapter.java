/*
 * Shows a coupon list in one of two layouts, and the flag picks the same layout for every row.
 * OTHER, the default while flag is true, shows shop, coupon name and original price, and its order
 * button passes the coupon's cid to the OtherCoupon callback. OWN shows a validity range built
 * from begin and end times, the price, and a link that opens CooperateShopActivity with the cid.
 * getViewTypeCount reports two types, so the list recycles each layout separately, and getView
 * casts the tag to the holder class that matches the type.
 */
package com.altevan.consumer.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.altevan.consumer.R;
import com.altevan.consumer.entity.Coupon;
import com.altevan.consumer.home.CooperateShopActivity;

import java.text.SimpleDateFormat;
import java.util.List;

public class ShopCouponAdapter  extends BaseAdapter{
	private LayoutInflater inflater;
	private List<Coupon> list;
	private OtherCoupon oc;
	private boolean flag = true;
	final  int OTHER=0;
	final int OWN=1; 
	private  Context context;
	/**
	 * Switches the layout for all rows; the method does not call notifyDataSetChanged, so visible
	 * rows change only when the list next rebinds.
	 */
	public void setFlag(boolean flag){
		this.flag = flag;		
	}
	public ShopCouponAdapter(Context context,List<Coupon> list,OtherCoupon oc) {
		this.inflater = LayoutInflater.from(context);
		this.list = list;
		this.context = context;
		this.oc = oc;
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
	public int getItemViewType(int position) {
		// The position is ignored, so every row gets the same type.
		if(flag)
			return OTHER;
		else
			return OWN;
	}
	
	@Override
	public int getViewTypeCount() {
		// Must stay 2 because the type values OTHER=0 and OWN=1 have to fall within 0 to count-1.
		return 2;
	}
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		OtherViewHolder otherHolder = null;
		OwnViewHolder ownHolder = null;
		// Because the type count is declared, a recycled convertView comes from the pool of this
		// same type, so the casts at the getTag calls match.
		int type = getItemViewType(position);
		if(convertView==null){
			switch (type) {
			case OTHER:
				convertView = inflater.inflate(R.layout.adapter_shop_other_coupon, null);
				otherHolder = new OtherViewHolder();
				otherHolder.tvShopName = (TextView) convertView.findViewById(R.id.tv_shop_name);
				otherHolder.tvCouponName = (TextView) convertView.findViewById(R.id.tv_coupon_name);
				otherHolder.tvCouponCash = (TextView) convertView.findViewById(R.id.tv_coupon_cash);
				otherHolder.tvCouponOrder = (TextView) convertView.findViewById(R.id.tv_coupon_order);
				convertView.setTag(otherHolder);
				break;
			case OWN:
				convertView = inflater.inflate(R.layout.adapter_shop_own_coupon, null);
				ownHolder = new OwnViewHolder();
				ownHolder.tvShopName = (TextView) convertView.findViewById(R.id.tv_shop_name);
				ownHolder.tvCouponName = (TextView) convertView.findViewById(R.id.tv_coupon_name);
				ownHolder.tvValidDate = (TextView) convertView.findViewById(R.id.tv_coupon_date);
				ownHolder.tvMoreShop= (TextView) convertView.findViewById(R.id.tv_more_shop);
				ownHolder.tvCouponCash= (TextView) convertView.findViewById(R.id.tv_coupon_cash);
				convertView.setTag(ownHolder);
				break;
			}
		}else{
			switch (type) {
			case OTHER:
				otherHolder =  (OtherViewHolder) convertView.getTag();
				break;
			case OWN:
				ownHolder = (OwnViewHolder) convertView.getTag();
				break;
			}

		}
		final Coupon coupon = list.get(position);
		switch (type) {
		case OTHER:
			otherHolder.tvShopName.setText(coupon.getShopname());
			otherHolder.tvCouponName.setText(coupon.getCouponName());
			otherHolder.tvCouponCash.setText("商品原价  ￥"+coupon.getPrice());
			// A fresh listener per bind captures this row's coupon, so a recycled button orders
			// the coupon it currently shows.
			otherHolder.tvCouponOrder.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					oc.byOrder(coupon.getCid());
				}
			});
			break;
		case OWN:
			ownHolder.tvShopName.setText(coupon.getShopname());
			ownHolder.tvCouponName.setText(coupon.getCouponName());
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd");
			// begin/end times are in seconds; append "000" to get milliseconds
			ownHolder.tvValidDate.setText("有效期："+sdf.format(Long.parseLong(coupon.getBegintime()+"000"))+"-"+sdf.format(Long.parseLong(coupon.getEndtime()+"000")));
			ownHolder.tvCouponCash.setText("￥"+coupon.getPrice());
			// The cid sits on the view's tag so the click handler reads the coupon this row
			// currently shows.
			ownHolder.tvMoreShop.setTag(coupon.getCid());
			ownHolder.tvMoreShop.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					String cid = (String) v.getTag();
					Intent intent = new Intent(context,CooperateShopActivity.class);
					intent.putExtra("cid", cid);
					context.startActivity(intent);
				}
			});
			break;
		}
		return convertView;
	}

	/**
	 * Lets the host receive the cid of the coupon whose order button was tapped.
	 */
	public interface OtherCoupon{
		void byOrder(String cid);
	}
	
	class OtherViewHolder {
		TextView tvShopName;
		TextView tvCouponName;
		TextView tvCouponCash;
		TextView tvCouponOrder;
	}
	
	class OwnViewHolder {
		TextView tvShopName;
		TextView tvCouponName;
		TextView tvValidDate;
		TextView tvMoreShop;
		TextView tvCouponCash;
	}

}
