package com.altevan.consumer.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.EditText;

import com.altevan.consumer.R;

/**
 * Asks for the code that the shop gives; confirm hands the code field to the caller with the
 * coupon's cid and id.
 */
public class CommandDialog extends Dialog {

    public interface MyCommandCall {
        void userCommand(EditText command, String cid, String id);
    }

    public CommandDialog(Context context, int theme, final MyCommandCall call, final String cid, final String id) {
        super(context, theme);
        setContentView(R.layout.dialog_command);
        final EditText etCommand = (EditText) findViewById(R.id.et_command);
        findViewById(R.id.btn_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                call.userCommand(etCommand, cid, id);
                dismiss();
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
