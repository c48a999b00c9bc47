package com.altevan.consumer.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

import com.altevan.consumer.R;

/**
 * First-login hint on how a coupon is used: show it to the shop, then type the code the shop gives.
 */
public class CouponHintDialog extends Dialog {

    public CouponHintDialog(Context context, int theme) {
        super(context, theme);
        setContentView(R.layout.dialog_coupon_hint);
        findViewById(R.id.btn_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
