/*
 * Dialog that displays a phone number and, on confirm, closes and hands that same number to the
 * caller's Dial callback; cancel just closes. All of the wiring is done in the constructor.
 */
package com.altevan.consumer.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.altevan.consumer.R;

/**
 * Shows the shop's phone number; confirm asks the caller to dial it.
 */
public class PhoneDialog extends Dialog {

    public interface Dial {
        void dialPhone(String tel);
    }

    /**
     * The argument order differs from the other dialogs here: the callback comes before the theme.
     */
    public PhoneDialog(Context context, final Dial dial, int theme, final String tel) {
        super(context, theme);
        setContentView(R.layout.dialog_phone);
        ((TextView) findViewById(R.id.tv_phone)).setText(tel);
        findViewById(R.id.btn_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                dial.dialPhone(tel);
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
