/*
 * Binds a list of ScopeCoupon shops into list rows, one row per shop. Each row shows a
 * Picasso-loaded shop image, name, address, scope name and distance, plus one inflated child per
 * activity and one per coupon. Coupon children past the first two stay hidden unless the row's
 * position is recorded in listPosition. A tap on the coupon-count label toggles that record and
 * calls notifyDataSetChanged, so getView rebinds every visible row. Tapping any coupon child goes
 * through the one shared MyOnclickListener, which starts CooperateShopActivity with that coupon's
 * cid as the "cid" extra.
 */
package com.altevan.consumer.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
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

public class ScopeCouponAdapter  extends BaseAdapter {
	private LayoutInflater inflater;
	private List<ScopeCoupon> list;
	private Context context;
	/**
	 * One listener instance serves every coupon child, so it must read the cid from the clicked
	 * view rather than hold it.
	 */
	private MyOnclickListener onclickListener;
	/**
	 * Positions of expanded rows, stored as decimal strings (row 3 is "3"); only the coupon-count
	 * label's click handler adds or removes entries.
	 */
	private List<String> listPosition;
	public ScopeCouponAdapter(Context context,List<ScopeCoupon> list) {
		this.inflater = LayoutInflater.from(context);
		this.list = list;
		this.context= context;
		this.listPosition = new ArrayList<String>();
		onclickListener = new MyOnclickListener();
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position as a boxed Integer, not the ScopeCoupon at that position.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// The holder is stored as the view's tag so that a recycled convertView can return it
		// without new findViewById lookups.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.adapter_scope_coupon,
					parent, false);
			holder = new ViewHolder();
			convertView.setTag(holder);
			holder.imgShop= (ImageView) convertView.findViewById(R.id.img_shop);
			holder.tvShopName = (TextView) convertView
					.findViewById(R.id.tv_shop_name);
			holder.tvShopAddress = (TextView) convertView
					.findViewById(R.id.tv_shop_address);
			holder.tvShopScopeName = (TextView) convertView
					.findViewById(R.id.tv_shop_scopename);
			holder.tvShopDistance = (TextView) convertView
					.findViewById(R.id.tv_shop_distance);
			holder.llShopActivity = (LinearLayout) convertView
					.findViewById(R.id.ll_shop_activity);
			holder.llCoupon= (LinearLayout) convertView
					.findViewById(R.id.ll_coupon);
			holder.tvShowCoupon= (TextView) convertView
					.findViewById(R.id.tv_show_coupon);
			holder.imgDown = (ImageView) convertView.findViewById(R.id.img_down);
			holder.horizontalSplitLine = (ImageView) convertView.findViewById(R.id.horizontal_split_line);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		ScopeCoupon sc = list.get(position);
		// The image path from the item is appended to a fixed base URL; the placeholder shows
		// while loading and the error image shows if loading fails.
		Picasso.with(context).load("http://upload.shop.example/"+sc.getUrl())
		.placeholder(R.mipmap.loading_place).error(R.mipmap.loading_error).into(holder.imgShop);
		
		holder.tvShopName.setText(sc.getShopname());
		holder.tvShopAddress.setText(sc.getAddress());
		holder.tvShopScopeName.setText(sc.getScopename());
		String strDistance = sc.getDistance();
		if (strDistance != null) {
			// The distance string is parsed as a number and divided by 1000 for the KM label, e.g.
			// "1534" gives 1.534, shown as "1.53KM"; a non-numeric string makes parseDouble throw.
			double distance = Double.parseDouble(strDistance);
			distance = distance / 1000;
			strDistance = String.format("%.2f", distance) + "KM";
			holder.tvShopDistance.setText(strDistance);
		}else{
			// Cleared explicitly because a recycled view may still show the previous shop's
			// distance.
			holder.tvShopDistance.setText("");
		}
		List<ActivityDetail> listActivity = sc.getActivity();
		// A recycled row still holds the previous shop's activity children, so they are removed
		// before new ones are added; without this, rows would pile up.
		holder.llShopActivity.removeAllViews();
		for (int i = 0; i < listActivity.size(); i++) {
			String strActivityName = listActivity.get(i).getActivityName();
			LinearLayout llView = (LinearLayout) inflater
					.inflate(
							R.layout.activity_home_cooperate_shop_activity,
							holder.llShopActivity, false);
			TextView tvActivityName = (TextView) llView
					.findViewById(R.id.tv_activity_name);
			tvActivityName.setText(strActivityName);
			holder.llShopActivity.addView(llView);
		}
		List<Coupon> couponList = sc.getCoupon();
		// Same reset for coupon children, for the same reason as the activity list.
		holder.llCoupon.removeAllViews();
		for (int i = 0; i < couponList.size(); i++) {
			Coupon coupon = couponList.get(i);
			LinearLayout llView = (LinearLayout) inflater
					.inflate(
							R.layout.adapter_scope_coupon_hint,
							holder.llCoupon, false);
			TextView tvCouponContent = (TextView) llView
					.findViewById(R.id.tv_coupon_content);
			tvCouponContent.setText(coupon.getCouponName());
			ImageView iconCoupon = (ImageView)llView
					.findViewById(R.id.icon_coupon);
			// MyOnclickListener later reads this cid back from the child's first child.
			iconCoupon.setTag(coupon.getCid());
			llView.setOnClickListener(onclickListener);
			// Coupons at index 0 and 1 stay visible and later ones are hidden, but the next check
			// re-shows them for an expanded row: 5 coupons show 2 collapsed and 5 expanded.
			if(i>=2){
				llView.setVisibility(View.GONE);
			}
			if(listPosition.contains(String.valueOf(position))){
				llView.setVisibility(View.VISIBLE);
			}
			holder.llCoupon.addView(llView);
		}
		// The count label and arrow appear only when there are more than two coupons, since with
		// two or fewer nothing is ever hidden.
		if(couponList.size()>2){
			holder.tvShowCoupon.setVisibility(View.VISIBLE);
			holder.imgDown.setVisibility(View.VISIBLE);
			holder.tvShowCoupon.setText(couponList.size()+"个优惠券");
		}else{
			holder.tvShowCoupon.setVisibility(View.GONE);
			holder.imgDown.setVisibility(View.GONE);
			holder.tvShowCoupon.setText("");
		}
		
		// Each row's arrow follows its own state: 360 degrees while collapsed, 180 while expanded.
		switch (listPosition.contains(String.valueOf(position)) ? 1 : 0) {
		case 0:
			holder.imgDown.setRotation(360);
			break;
		case 1:
			holder.imgDown.setRotation(180);
			break;
		}
		// The handler captures this bind's position, so a recycled label toggles the row it now
		// shows. notifyDataSetChanged then reruns getView, which reapplies coupon visibility and
		// arrow rotation.
		holder.tvShowCoupon.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String strPosition = String.valueOf(position);
				if(listPosition.contains(strPosition)){
					listPosition.remove(strPosition);
				}else{
					listPosition.add(strPosition);
				}
				notifyDataSetChanged();
			}
		});
		// The split line is hidden when either the activity list or the coupon list is empty, and
		// shown only when both have entries.
		if(listActivity!=null&&listActivity.size()==0){
			holder.horizontalSplitLine.setVisibility(View.GONE);
		}else if(couponList!=null&&couponList.size()==0){
			holder.horizontalSplitLine.setVisibility(View.GONE);
		}else {
			holder.horizontalSplitLine.setVisibility(View.VISIBLE);
		}
		return convertView;
	}

	/**
	 * Caches the row's child views between binds of a recycled view.
	 */
	class ViewHolder {
		ImageView imgShop;
		TextView tvShopName;
		TextView tvShopAddress;
		TextView tvShopScopeName;
		TextView tvShopDistance;
		 LinearLayout llShopActivity;
		 LinearLayout llCoupon;
		 TextView tvShowCoupon;
		 ImageView imgDown;
		 ImageView horizontalSplitLine;
	}
	
	 class MyOnclickListener implements OnClickListener{

	        @Override
	        public void onClick(View v) {
	            // The cast relies on this listener being attached only to coupon children inflated
	            // as LinearLayout.
	            LinearLayout ll = (LinearLayout)v;
	            // the coupon id is kept as the tag of the row's first child
	            String cid = (String) ll.getChildAt(0).getTag();
	            Intent intent = new Intent(context,CooperateShopActivity.class);
	            intent.putExtra("cid", cid);
	            context.startActivity(intent);
	        }
	    }

}
