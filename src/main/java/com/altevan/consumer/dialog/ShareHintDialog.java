/*
 * Hint dialog for sharing: confirm closes it and passes the mid given at construction to the
 * callback, while cancel only closes. Its MyCommandCall is a separate type from CommandDialog's
 * interface of the same name.
 */
package com.altevan.consumer.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

import com.altevan.consumer.R;

/**
 * Says how sharing a coupon works; confirm asks the caller to share the coupon mid.
 */
public class ShareHintDialog extends Dialog {

    public interface MyCommandCall {
        void shareCommand(String mid);
    }

    public ShareHintDialog(Context context, int theme, final String mid, final MyCommandCall call) {
        super(context, theme);
        setContentView(R.layout.dialog_share_hint);
        findViewById(R.id.btn_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed before the callback runs, so the share step starts with
                // it already closing.
                dismiss();
                call.shareCommand(mid);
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
