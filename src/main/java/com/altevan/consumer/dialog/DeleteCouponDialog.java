/*
 * Two-button confirmation dialog wired entirely in its constructor: confirm dismisses first and
 * then invokes the callback, while cancel only dismisses.
 */
package com.altevan.consumer.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

import com.altevan.consumer.R;

/**
 * Asks to confirm deleting the selected collected coupons; confirm calls deleteCoupon().
 */
public class DeleteCouponDialog extends Dialog {

    public interface MyDeleteCouponCall {
        void deleteCoupon();
    }

    public DeleteCouponDialog(Context context, int theme, final MyDeleteCouponCall call) {
        super(context, theme);
        // setContentView must come before the findViewById calls below, which search this layout
        // and would return null otherwise.
        setContentView(R.layout.dialog_delete_coupon);
        findViewById(R.id.btn_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing before the callback means the dialog is already closing when the
                // delete starts.
                dismiss();
                call.deleteCoupon();
            }
        });
        findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
