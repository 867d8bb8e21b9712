/*
 * Camera preview of the coupon scanner. Without the CAMERA permission, resumeScanning asks for it
 * and waits for the answer through the plugin binding; a denial goes to the PermissionListener.
 * While scanning, each preview frame's scan area is decoded with ZXing off the main thread, one
 * frame at a time, until the first text, which goes to the CaptureListener on the main thread.
 */
package cn.jalsabex.hoomimall.scanner;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;

import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.PluginRegistry;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The constructor adds this view as a permission listener on the binding; dispose removes it and
 * releases the camera, so dispose must run when the view goes away.
 */
@SuppressWarnings("deprecation")
public class CouponScannerView extends SurfaceView implements SurfaceHolder.Callback,
        Camera.PreviewCallback, PluginRegistry.RequestPermissionsResultListener {

    public interface CaptureListener {
        void onCapture(String text);
    }

    public interface PermissionListener {
        void onPermissionDenied();
    }

    private static final String TAG = "CouponScannerView";
    /**
     * Used to pick this view's own answer out of all permission results reaching the binding.
     */
    private static final int CAMERA_PERMISSION_REQUEST_CODE = 3002;
    private static final double DEFAULT_SCAN_AREA_SCALE = 0.7;

    private final Activity activity;
    private final ActivityPluginBinding binding;
    private final double scanAreaScale;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A single thread, together with the decoding flag, keeps at most one frame in decode at a
     * time.
     */
    private final ExecutorService decodeExecutor = Executors.newSingleThreadExecutor();
    /** Used on the decode thread only. */
    private final MultiFormatReader reader = new MultiFormatReader();
    private CaptureListener captureListener;
    private PermissionListener permissionListener;
    private Camera camera;
    /**
     * scanning and decoding are read and cleared on the main thread; the decode thread only runs
     * decodeFrame.
     */
    private boolean scanning;
    private boolean decoding;

    public CouponScannerView(@NonNull Context context, @NonNull Activity activity,
                             @NonNull ActivityPluginBinding binding, @Nullable Map<String, Object> params) {
        super(context);
        this.activity = activity;
        this.binding = binding;
        this.scanAreaScale = scanAreaScale(params);
        getHolder().addCallback(this);
        binding.addRequestPermissionsResultListener(this);
    }

    /** Share of the shorter side that the square scan area takes; the overlay reads it too. */
    static double scanAreaScale(@Nullable Map<String, Object> params) {
        Object value = params == null ? null : params.get("scanAreaScale");
        // A missing value or one that is not a Number gives 0.7.
        return value instanceof Number ? ((Number) value).doubleValue() : DEFAULT_SCAN_AREA_SCALE;
    }

    public void setCaptureListener(CaptureListener captureListener) {
        this.captureListener = captureListener;
    }

    public void setPermissionListener(PermissionListener permissionListener) {
        this.permissionListener = permissionListener;
    }

    /**
     * Without permission it asks and returns without setting scanning; a grant comes back through
     * onRequestPermissionsResult, which calls this method again.
     */
    public void resumeScanning() {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSION_REQUEST_CODE);
            return;
        }
        scanning = true;
        startPreview();
    }

    private void startPreview() {
        try {
            // The camera is opened once and kept through pause; only dispose releases it.
            if (camera == null) {
                camera = Camera.open();
            }
            camera.setPreviewDisplay(getHolder());
            camera.setPreviewCallback(this);
            camera.startPreview();
        } catch (IOException | RuntimeException e) {
            // scanning stays true after a failure, so surfaceCreated tries the preview again once
            // a surface exists.
            Log.w(TAG, "Unable to start the camera preview", e);
        }
    }

    /**
     * Stops frames and the preview but keeps the camera open for a later resumeScanning.
     */
    public void pause() {
        scanning = false;
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
        }
    }

    /**
     * Sets the torch to the given state rather than flipping it; before the camera is open it does
     * nothing.
     */
    public void toggleTorchMode(boolean on) {
        if (camera == null) {
            return;
        }
        Camera.Parameters parameters = camera.getParameters();
        parameters.setFlashMode(on ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
        camera.setParameters(parameters);
    }

    /**
     * pause first so no more frames are queued, then shutdownNow drops any waiting decode before
     * the camera is released and nulled.
     */
    public void dispose() {
        pause();
        binding.removeRequestPermissionsResultListener(this);
        decodeExecutor.shutdownNow();
        if (camera != null) {
            camera.release();
            camera = null;
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // Frames that arrive while a decode runs, after a capture, or without data are dropped.
        if (!scanning || decoding || data == null) {
            return;
        }
        decoding = true;
        // The preview size is read here, before the frame is handed to the decode thread.
        Camera.Size size = camera.getParameters().getPreviewSize();
        int width = size.width;
        int height = size.height;
        decodeExecutor.execute(() -> {
            String text = decodeFrame(data, width, height);
            mainHandler.post(() -> {
                // Cleared even when nothing was found, so the next frame can be decoded.
                decoding = false;
                // scanning is checked again because a pause may come during the decode; clearing
                // it before the listener delivers each capture once.
                if (text != null && scanning && captureListener != null) {
                    scanning = false;
                    captureListener.onCapture(text);
                }
            });
        });
    }

    private String decodeFrame(byte[] data, int width, int height) {
        // Crops the centred square: a 640x480 frame at scale 0.7 gives side 336, left 152, top 72.
        int side = (int) (Math.min(width, height) * scanAreaScale);
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height,
                (width - side) / 2, (height - side) / 2, side, side, false);
        try {
            return reader.decode(new BinaryBitmap(new HybridBinarizer(source)), CouponQrDecoder.HINTS).getText();
        } catch (ReaderException e) {
            return null;
        } finally {
            // The reader is reused for every frame, so it is reset after each attempt, found or
            // not.
            reader.reset();
        }
    }

    @Override
    public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Returning false leaves other request codes to the binding's other listeners.
        if (requestCode != CAMERA_PERMISSION_REQUEST_CODE) {
            return false;
        }
        // An empty grantResults, as from a cancelled request, counts as a denial.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            resumeScanning();
        } else if (permissionListener != null) {
            permissionListener.onPermissionDenied();
        }
        return true;
    }

    @Override
    public void surfaceCreated(@NonNull SurfaceHolder holder) {
        // The preview needs a surface: a resume that came before it starts the preview now.
        if (scanning) {
            startPreview();
        }
    }

    @Override
    public void surfaceChanged(@NonNull SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(@NonNull SurfaceHolder holder) {
        // The camera stays open and scanning is unchanged, so a new surface starts the preview
        // again through surfaceCreated.
        if (camera != null) {
            camera.stopPreview();
        }
    }
}
