package com.altevan.consumer.zxing;

import android.graphics.Bitmap;
import android.os.Handler;

import com.google.zxing.Result;
import com.altevan.consumer.zxing.view.ViewfinderView;

/**
 * Methods a scanning screen provides to the decoding code.
 */
public interface QRCodeScan
{
	Handler getHandler();

	/**
	 * Receives each decoded result with the bitmap it was decoded from.
	 */
	void handleDecode(final Result rawResult, final Bitmap barcode);

	ViewfinderView getViewfinderView();

	void drawViewfinder();
}
