package com.mivador.acsysmobile;

import android.content.Intent;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

/**
 * Shows the camera preview and decodes its frames. The first barcode found goes back to the caller
 * with RESULT_OK in the PinMainFragment.SCANRESULT extra, and the activity finishes.
 */
public class ScanBarCodeActivity extends BaseActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {
    private Camera camera;
    private Camera.Size previewSize;
    private SurfaceHolder surfaceHolder;
    private boolean hasSurface;
    private final MultiFormatReader reader = new MultiFormatReader();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scan_barcode_layout);
        SurfaceView previewView = (SurfaceView) findViewById(R.id.preview_view);
        surfaceHolder = previewView.getHolder();
        surfaceHolder.addCallback(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // After a pause the surface may still be there, so surfaceCreated will not come again.
        if (hasSurface) {
            openCamera(surfaceHolder);
        }
    }

    @Override
    protected void onPause() {
        releaseCamera();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        releaseCamera();
        super.onDestroy();
    }

    private void openCamera(SurfaceHolder holder) {
        if (camera != null) {
            return;
        }
        try {
            camera = Camera.open();
            if (camera == null) {
                // No back-facing camera.
                return;
            }
            previewSize = camera.getParameters().getPreviewSize();
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                camera.setDisplayOrientation(90);
            }
            camera.setPreviewDisplay(holder);
            camera.setPreviewCallback(this);
            camera.startPreview();
        } catch (Exception e) {
            // The camera is in use or cannot be opened; nothing is scanned.
            e.printStackTrace();
            releaseCamera();
        }
    }

    private void releaseCamera() {
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        hasSurface = true;
        openCamera(holder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        hasSurface = false;
    }

    /**
     * Preview frames are NV21, so the first width * height bytes are the luminance plane.
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (data == null || previewSize == null) {
            return;
        }
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, previewSize.width, previewSize.height,
                0, 0, previewSize.width, previewSize.height, false);
        Result result;
        try {
            result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (ReaderException e) {
            // No barcode in this frame; wait for the next one.
            return;
        } finally {
            reader.reset();
        }
        releaseCamera();
        Intent intent = new Intent();
        intent.putExtra(PinMainFragment.SCANRESULT, result.getText());
        setResult(RESULT_OK, intent);
        finish();
    }
}
