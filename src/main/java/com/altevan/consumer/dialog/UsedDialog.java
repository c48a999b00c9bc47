/*
 * Single-button notice dialog: its layout is set in the constructor, and the one confirm button
 * only dismisses it, with no callback to the caller.
 */
package com.altevan.consumer.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

import com.altevan.consumer.R;

/**
 * Says that the coupon has been used.
 */
public class UsedDialog extends Dialog {

    public UsedDialog(Context context, int theme) {
        super(context, theme);
        setContentView(R.layout.dialog_used);
        findViewById(R.id.btn_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
