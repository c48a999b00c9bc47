/*
 * Shows the service agreement page in a WebView, with a progress dialog covering the load.
 */
package com.altevan.consumer.login;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.altevan.consumer.R;
import com.altevan.consumer.base.BaseActivity;

public class ProtocolActivity extends BaseActivity {
    WebView wvProtocol;
    ProgressDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_protocol);
        dialog = new ProgressDialog(this);
        wvProtocol = (WebView) findViewById(R.id.wv_protocol);
        wvProtocol.loadUrl("https://app.consumer.example/?m=Index&c=Agree&a=agree");
        wvProtocol.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Each progress update below 100 calls show, which does nothing while the dialog
                // is already showing; reaching 100 dismisses it.
                if (newProgress==100){
                    dialog.dismiss();
                }else {
                    dialog.show();
                }
            }
        });
    }
}
