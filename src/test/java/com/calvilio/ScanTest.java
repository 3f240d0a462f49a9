/*
 * Feeds the scanner synthetic camera frames. frame paints a QR code into an NV21 buffer. scan
 * opens the scanner from home and passes one such frame to the camera's preview callback. The
 * tests check that a blank frame leaves the scanner open, that a payment link goes back to home as
 * an activity result and opens the summary, and that other text is refused. PaymentTest reuses
 * scan to reach its payment screens.
 */
package com.calvilio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

public class ScanTest extends AppTest {

    /** An NV21 preview frame of the camera's size showing text as a QR code, or blank for null. */
    static byte[] frame(Camera camera, String text) throws WriterException {
        Camera.Size size = camera.getParameters().getPreviewSize();
        int w = size.width, h = size.height, side = Math.min(w, h);
        // NV21 holds a full-size luma plane followed by chroma at a quarter of the size, so a
        // 640x480 preview needs 640 × 480 × 3 / 2 = 460800 bytes.
        byte[] frame = new byte[w * h * 3 / 2];
        // 128 is neutral chroma; only the luma plane is rewritten below, so the chroma stays grey.
        Arrays.fill(frame, (byte) 128);
        // The code is square, with side min(w, h), so it fits the frame; with no text there is no
        // code and the frame is all white.
        BitMatrix code = text == null ? null : new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // The code sits in the top-left square; luma outside it, or on light modules, is
                // 255, and dark modules are 0.
                boolean black = code != null && x < side && y < side && code.get(x, y);
                frame[y * w + x] = (byte) (black ? 0 : 255);
            }
        }
        return frame;
    }

    /** Opens the scanner from the home tab and shows it a QR code holding text. */
    static void scan(AppTest test, String text) throws WriterException {
        test.click(test.home(), R.id.tab_scan);
        // Uses the camera object that the capture activity opened, so the shadow's preview
        // callback reaches the app's decoder.
        Camera camera = test.top(CaptureActivity.class).camera;
        shadowOf(camera).invokePreviewCallback(frame(camera, text));
        // Settling lets the activity result reach home and start the next screen.
        test.host.settle();
    }

    @Test
    public void scannedBranchCodeOpensItsPaymentSummary() throws Exception {
        loginWithPin();
        click(home(), R.id.tab_scan);
        CaptureActivity capture = top(CaptureActivity.class);
        Camera camera = capture.camera;
        // A blank frame decodes to nothing, so the scanner keeps running.
        shadowOf(camera).invokePreviewCallback(frame(camera, null));
        assertFalse(capture.isFinishing());

        String code = "calvilio://payment?apps=branch-1";
        shadowOf(camera).invokePreviewCallback(frame(camera, code));
        // A decoded frame finishes the scanner with home's result code, carrying the raw text as
        // an extra.
        assertEquals(HomeActivity.QrActivityResultCode, shadowOf(capture).getResultCode());
        assertEquals(code, shadowOf(capture).getResultIntent().getStringExtra(HomeActivity.QrActivityScanResult));
        host.settle();

        PaymentSummaryActivity pay = top(PaymentSummaryActivity.class);
        // Home splits "branch-1" at the dash into a pay type and an id.
        assertEquals("branch", pay.getIntent().getStringExtra("pay_type"));
        assertEquals("1", pay.getIntent().getStringExtra("pay_id"));
        assertEquals("Golden Wok Kitchen - Central", text(pay, R.id.tv_merchant_name));
    }

    @Test
    public void aCodeWithoutAPaymentIsInvalid() throws Exception {
        HomeActivity home = loginWithPin();
        // Text that isn't a payment link is refused with a toast, and home stays on top.
        scan(this, "https://example.com/hello");
        top(HomeActivity.class);
        assertEquals(home.resources.getString(R.string.text_qr_invalid), ShadowToast.getTextOfLatestToast());
    }
}
