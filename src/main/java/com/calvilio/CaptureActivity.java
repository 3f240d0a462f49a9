/*
 * Opens the camera on every resume and releases it on every pause. Creating the preview surface
 * points the preview at that surface and starts it. Each preview frame then reaches
 * onPreviewFrame, which builds a luminance image from the frame bytes and tries one QR decode. The
 * first success ends the screen; a failed decode just waits for the next frame.
 */
package com.calvilio;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

/**
 * QR scanner: camera preview frames are decoded until one holds a QR code, whose text goes back
 * to HomeActivity.
 */
public class CaptureActivity extends BaseActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {

    Camera camera;
    SurfaceHolder holder;

    @Override
    protected int getLayoutResourceId() {
        return R.layout.activity_capture;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        holder = ((SurfaceView) findViewById(R.id.surface_view)).getHolder();
        holder.addCallback(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Camera.open throws a RuntimeException when the camera is busy or unavailable, and
            // the screen then toasts and closes instead of scanning.
            camera = Camera.open();
            camera.setPreviewCallback(this);
        } catch (RuntimeException e) {
            Toast.makeText(this, "" + resources.getString(R.string.text_camera_unavailable), Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (camera != null) {
            // The callback is cleared before stopping and releasing, so no frame is delivered to a
            // released camera.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            // Nulling the field makes a repeated onPause a no-op.
            camera = null;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        // surfaceCreated needs the camera opened in onResume; any exception here, a null camera
        // included, is logged rather than crashing.
        try {
            camera.setPreviewDisplay(surfaceHolder);
            camera.startPreview();
        } catch (Exception e) {
            log.logFirebaseCrashReport("CaptureActivity - startPreview", "" + e.getMessage());
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // The preview size is read from each frame's camera, so the luminance source matches the
        // frame's real width and height.
        Camera.Size size = camera.getParameters().getPreviewSize();
        try {
            // The default preview format (NV21) starts with a full width-by-height plane of
            // luminance bytes, which is all the source reads, from offset 0,0 and without
            // mirroring.
            Result result = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                    new PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0, size.width, size.height, false))));
            Intent intent = new Intent();
            intent.putExtra(HomeActivity.QrActivityScanResult, result.getText());
            // HomeActivity picks up the text under QrActivityScanResult when this result code
            // comes back.
            setResult(HomeActivity.QrActivityResultCode, intent);
            finish();
        } catch (Exception e) {
            // No QR code in this frame; the next one is tried.
        }
    }
}
