/*
 * Lists Coupon entries with plus and minus buttons that choose how many of each coupon to use. The
 * per-row counts live in selectNum, indexed by position, and getCount resizes that array to the
 * list size whenever the two differ. The host passes a MyNumCall that decides whether an increase
 * is allowed and is told after every plus or minus tap, receiving the coupon's remaining number
 * and the live array. getSelectNum and getList hand back the live array and list.
 */
package com.altevan.consumer.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.altevan.consumer.R;
import com.altevan.consumer.entity.Coupon;

import java.util.List;

public class PayOrderAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private List<Coupon> list;
    /**
     * Starts empty so the first getCount call allocates one slot per coupon.
     */
    private int[] selectNum = new int[]{};
    private Context context;
    private MyNumCall mnc;

    public PayOrderAdapter(Context context, List<Coupon> list, MyNumCall mnc) {
        this.inflater = LayoutInflater.from(context);
        this.list = list;
        this.mnc = mnc;
        this.context = context;
    }


    /**
     * The couponNum value is the coupon's remaining number, and selected is the row's count as of
     * its last bind. Each method also receives the live selectNum array.
     */
    public interface MyNumCall {
        boolean canAddNum(int couponNum, int selected,int[] selectNum);
        /**
         * Called after every plus tap, including taps the canAddNum check refused.
         */
        void onAddNum(int couponNum ,int[] selectNum);
        /**
         * Called after every minus tap, including taps made when the count was already zero.
         */
        void onSubNum(int couponNum,int[] selectNum);
    }

    @Override
    public int getCount() {
        // A size change allocates a fresh array, so every count resets to zero; growing from 3 to
        // 4 coupons loses the three earlier counts, while a list of the same size keeps them.
        if (selectNum.length != list.size()) {
            selectNum = new int[list.size()];
            for (int i = 0; i < list.size(); i++) {
                selectNum[i] = 0;
            }
        }
        return list.size();
    }

    public List<Coupon> getList() {
        return list;
    }

    /**
     * Returns the field itself, so callers read and can change the counts the rows display.
     */
    public int[] getSelectNum() {
        return selectNum;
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
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.adapter_pay_order, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.tvShopName = (TextView) convertView.findViewById(R.id.tv_shop_name);
            viewHolder.tvDescribe = (TextView) convertView.findViewById(R.id.tv_describe);
            viewHolder.tvNumber = (TextView) convertView.findViewById(R.id.tv_number);
            viewHolder.tvPrice = (TextView) convertView.findViewById(R.id.tv_price);
            viewHolder.tvAdd = (TextView) convertView.findViewById(R.id.tv_add);
            viewHolder.tvSub = (TextView) convertView.findViewById(R.id.tv_sub);
            viewHolder.tvSelectNum = (TextView) convertView.findViewById(R.id.tv_select_num);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        Coupon coupon = list.get(position);
        viewHolder.tvShopName.setText(coupon.getSendshopname());
        viewHolder.tvDescribe.setText(coupon.getDescribe());
        viewHolder.tvNumber.setText("剩余" + coupon.getNumber() + "张券");
        viewHolder.tvPrice.setText("原价：  ￥" + coupon.getPrice());
        // Relies on getCount having sized selectNum to the list before rows are bound.
        viewHolder.tvSelectNum.setText(String.valueOf(selectNum[position]));

        // The coupon number is cast back to String and parsed in the listener, and the selected
        // count is a snapshot from this bind; each accepted tap rebinds the list, which refreshes
        // the snapshot.
        viewHolder.tvAdd.setTag(R.id.coupon_num, coupon.getNumber());
        viewHolder.tvAdd.setTag(R.id.select_num, selectNum[position]);
        viewHolder.tvAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int couponNum = Integer.parseInt((String) v.getTag(R.id.coupon_num));
                int selected = (Integer) v.getTag(R.id.select_num);
                // The host alone decides whether another coupon can be added; when refused, a
                // short toast is shown and the count stays.
                if (mnc.canAddNum(couponNum, selected,selectNum)) {
                    selectNum[position]++;
                    notifyDataSetChanged();
                } else {
                    Toast.makeText(context, "不能加了", Toast.LENGTH_SHORT).show();
                }
                mnc.onAddNum(couponNum, selectNum);
            }
        });
        viewHolder.tvSub.setTag(R.id.coupon_num, coupon.getNumber());
        viewHolder.tvSub.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int couponNum = Integer.parseInt((String) v.getTag(R.id.coupon_num));
                // The count never goes below zero; a tap at zero only shows a toast.
                if (selectNum[position] > 0) {
                    selectNum[position]--;
                    notifyDataSetChanged();
                } else {
                    Toast.makeText(context, "不能减了", Toast.LENGTH_SHORT).show();
                }
                mnc.onSubNum(couponNum, selectNum);
            }
        });
        return convertView;
    }

    class ViewHolder {
        TextView tvShopName;
        TextView tvDescribe;
        TextView tvNumber;
        TextView tvPrice;
        TextView tvAdd;
        TextView tvSub;
        TextView tvSelectNum;
    }
}
