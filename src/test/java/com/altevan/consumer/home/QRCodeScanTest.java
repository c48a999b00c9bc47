/*
 * Checks that the QR scanner, started from a shop's screen, reads codes from camera preview frames
 * and goes on to bill payment. The test builds raw NV21 frames and passes them through the shadow
 * camera's preview callback, as the device would. A frame with no code does nothing. A code
 * without a shop id gives an "invalid code" toast and keeps the scanner open. A code with a shop
 * id and a waiter id finishes the scanner and starts the bill payment screen with both ids.
 */
package com.altevan.consumer.home;

import android.content.Intent;
import android.hardware.Camera;

import com.altevan.consumer.AppTest;
import com.altevan.consumer.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class QRCodeScanTest extends AppTest {

    /** A 640x480 NV21 preview frame whose Y plane shows the QR code of text on white. */
    private static byte[] frame(String text) throws Exception {
        // NV21 holds a full-size Y plane and a half-size chroma plane: 640*480 = 307200 bytes plus
        // 153600, 460800 bytes in all.
        byte[] nv21 = new byte[640 * 480 * 3 / 2];
        // Filling every byte with 255 makes the Y plane white; the decoder reads luminance only.
        Arrays.fill(nv21, (byte) 255);
        if (text != null) {
            BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 400, 400);
            for (int y = 0; y < 400; y++) {
                for (int x = 0; x < 400; x++) {
                    // Only the Y plane is drawn into, at offsets 120 and 40, which centres the
                    // 400x400 code: (640 - 400) / 2 = 120, (480 - 400) / 2 = 40.
                    nv21[(y + 40) * 640 + x + 120] = m.get(x, y) ? 0 : (byte) 255;
                }
            }
        }
        return nv21;
    }

    @Test
    public void scansAShopCodeAndGoesOnToPay() throws Exception {
        ShopDetailActivity shop = ShopDetailTest.open("1");
        shop.findViewById(R.id.ll_scan).performClick();
        Intent intent = ShopDetailTest.started(shop, QRCodeScanActivity.class);
        final QRCodeScanActivity a = Robolectric.buildActivity(QRCodeScanActivity.class, intent).setup().get();
        // The activity's camera is read from its private field, so the frames reach the same
        // preview callback it registered.
        Camera camera = ReflectionHelpers.getField(a, "camera");
        // A blank frame holds no code, so it must trigger neither a toast nor a new screen.
        shadowOf(camera).invokePreviewCallback(frame(null));
        shadowOf(camera).invokePreviewCallback(frame("https://app.consumer.example/?waiterid=7"));
        waitForToast("无效的二维码");
        assertFalse(a.isFinishing());
        assertNull(nextStarted(a));

        shadowOf(camera).invokePreviewCallback(frame("https://app.consumer.example/?shopid=3&waiterid=7"));
        waitFor(a::isFinishing);
        Intent pay = nextStarted(a);
        assertEquals(PayBillOrderActivity.class.getName(), pay.getComponent().getClassName());
        assertEquals("3", pay.getStringExtra("shopid"));
        assertEquals("7", pay.getStringExtra("waiterid"));
    }
}
