/*
 * Turns a scanned QR code into a bill payment. The camera previews into the SurfaceView, and each
 * armed preview frame goes to a single worker thread that runs the ZXing QR reader on it. The
 * worker posts DECODE_SUCCEEDED with the Result and a thumbnail, or DECODE_FAILED, to a
 * main-thread Handler. A failure re-arms the one-shot preview callback so the next frame is tried,
 * and a success goes to handleDecode. The camera exists only between onResume and onPause. The
 * preview starts once both the camera and the surface exist, whichever of them comes second.
 */
package com.altevan.consumer.home;

import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.altevan.consumer.R;
import com.altevan.consumer.base.BaseActivity;
import com.altevan.consumer.zxing.QRCodeScan;
import com.altevan.consumer.zxing.view.ViewfinderView;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Scans a shop's QR code (from ShopDetailActivity) and opens PayBillOrderActivity with its
 * shopid and waiterid. The camera previews into a SurfaceView; one preview frame at a time is
 * decoded on a worker thread, and a result comes back to the main thread through getHandler().
 */
public class QRCodeScanActivity extends BaseActivity implements QRCodeScan, SurfaceHolder.Callback, Camera.PreviewCallback {

    /**
     * Message "what" codes between the decode worker and the handler; only the fact that they
     * differ matters.
     */
    private static final int DECODE_SUCCEEDED = 1;
    private static final int DECODE_FAILED = 2;

    private ViewfinderView viewfinderView;
    private SurfaceHolder surfaceHolder;
    /**
     * Records whether the preview surface exists, because surfaceCreated and onResume can arrive
     * in either order.
     */
    private boolean hasSurface;
    private Camera camera;
    /**
     * Read from the camera in onResume and used by the worker as the frame's width and height.
     */
    private Camera.Size previewSize;
    /**
     * A single worker thread, so frames are decoded one after another and never in parallel; it is
     * shut down in onDestroy.
     */
    private ExecutorService decodeExecutor = Executors.newSingleThreadExecutor();

    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // After onPause the camera is gone and a late result is dropped.
            if (camera == null) {
                return;
            }
            if (msg.what == DECODE_SUCCEEDED) {
                handleDecode((Result) msg.obj, (Bitmap) msg.getData().getParcelable("barcode"));
            } else {
                // On DECODE_FAILED the one-shot callback is armed again, so exactly one more frame
                // is delivered; this keeps at most one frame in flight.
                camera.setOneShotPreviewCallback(QRCodeScanActivity.this);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qrcode_scan);
        viewfinderView = (ViewfinderView) findViewById(R.id.viewfinder_view);
        surfaceHolder = ((SurfaceView) findViewById(R.id.sv_preview)).getHolder();
        surfaceHolder.addCallback(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Camera.open() opens the first back-facing camera, and does so anew on every resume
        // because onPause releases it; the 90-degree orientation rotates only the on-screen
        // preview, not the bytes passed to onPreviewFrame.
        camera = Camera.open();
        camera.setDisplayOrientation(90);
        previewSize = camera.getParameters().getPreviewSize();
        // Armed before the preview starts, so the first preview frame is delivered for decoding.
        camera.setOneShotPreviewCallback(this);
        // If the surface doesn't exist yet, surfaceCreated starts the preview instead.
        if (hasSurface) {
            startPreview();
        }
        drawViewfinder();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The callback is cleared before stop and release so that no frame arrives for a released
        // camera; nulling the field makes the handler drop late results.
        camera.setPreviewCallback(null);
        camera.stopPreview();
        camera.release();
        camera = null;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // shutdownNow drops queued frames and interrupts a running decode; a result that still
        // gets posted finds camera null, since onPause has already run.
        decodeExecutor.shutdownNow();
    }

    private void startPreview() {
        try {
            // Binding the display can fail with IOException; the failure is only logged and the
            // screen then shows no preview.
            camera.setPreviewDisplay(surfaceHolder);
            camera.startPreview();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        hasSurface = true;
        // Starts the preview only when onResume has already opened the camera; otherwise onResume
        // starts it.
        if (camera != null) {
            startPreview();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The preview itself is stopped in onPause; this flag only makes the next onResume wait
        // for surfaceCreated.
        hasSurface = false;
    }

    /**
     * Decodes one NV21 preview frame off the main thread; the result, or the failure, goes back
     * through getHandler().
     */
    @Override
    public void onPreviewFrame(final byte[] data, Camera camera) {
        // Captured now so that the task uses the size of the frame it was given.
        final int width = previewSize.width;
        final int height = previewSize.height;
        decodeExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Uses the full frame, uncropped and not mirrored; PlanarYUVLuminanceSource reads
                // only the first width*height bytes, which are the Y plane of NV21.
                PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
                try {
                    // ReaderException covers no code found as well as checksum and format errors;
                    // each of them becomes DECODE_FAILED, so scanning goes on.
                    Result result = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source)));
                    // The thumbnail is a downscaled greyscale bitmap; it travels in the message's
                    // Bundle because obj already holds the Result.
                    Bitmap barcode = Bitmap.createBitmap(source.renderThumbnail(), source.getThumbnailWidth(),
                            source.getThumbnailHeight(), Bitmap.Config.ARGB_8888);
                    Message message = getHandler().obtainMessage(DECODE_SUCCEEDED, result);
                    message.getData().putParcelable("barcode", barcode);
                    message.sendToTarget();
                } catch (ReaderException e) {
                    getHandler().sendEmptyMessage(DECODE_FAILED);
                }
            }
        });
    }

    @Override
    public Handler getHandler() {
        return handler;
    }

    /**
     * A shop's code carries shopid and waiterid as query parameters, e.g.
     * https://app.consumer.example/?shopid=3&waiterid=7. A code without shopid is refused and
     * scanning goes on.
     */
    @Override
    public void handleDecode(Result rawResult, Bitmap barcode) {
        Uri uri = Uri.parse(rawResult.getText());
        // getQueryParameter throws on an opaque URI such as mailto:x, so such text is treated as
        // having no shopid.
        String shopid = uri.isHierarchical() ? uri.getQueryParameter("shopid") : null;
        if (TextUtils.isEmpty(shopid)) {
            Toast.makeText(this, "无效的二维码", Toast.LENGTH_SHORT).show();
            // Re-arms the one-shot callback, because after a decoded frame no further frame is
            // delivered otherwise.
            camera.setOneShotPreviewCallback(this);
            return;
        }
        String waiterid = uri.getQueryParameter("waiterid");
        Intent intent = new Intent(this, PayBillOrderActivity.class);
        intent.putExtra("shopid", shopid);
        intent.putExtra("waiterid", TextUtils.isEmpty(waiterid) ? "0" : waiterid);
        startActivity(intent);
        // Finishing keeps back from the payment screen from returning to the scanner; onPause then
        // releases the camera.
        finish();
    }

    @Override
    public ViewfinderView getViewfinderView() {
        return viewfinderView;
    }

    @Override
    public void drawViewfinder() {
        viewfinderView.drawViewfinder();
    }
}
