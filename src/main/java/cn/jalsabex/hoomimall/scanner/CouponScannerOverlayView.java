/*
 * Drawn above the camera preview: dims everything around the square scan area and, while resumed,
 * moves a scan line down through it. scanLineColor (an ARGB int) sets the line's colour.
 */
package cn.jalsabex.hoomimall.scanner;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Map;

/**
 * Holds no camera; it only reads the same scanAreaScale as CouponScannerView so its square matches
 * the area that is decoded.
 */
public class CouponScannerOverlayView extends View {

    /**
     * Semi-transparent black laid over everything outside the square.
     */
    private static final int MASK_COLOR = 0x99000000;
    private static final int DEFAULT_SCAN_LINE_COLOR = 0xFF00C853;
    private static final long FRAME_DELAY_MS = 16;
    /**
     * With 16 ms between frames and a step of 0.01, the line crosses the square in 100 frames,
     * about 1.6 s plus drawing time.
     */
    private static final float LINE_STEP = 0.01f;

    private final double scanAreaScale;
    private final Paint maskPaint = new Paint();
    private final Paint linePaint = new Paint();
    /** Where the scan line is, from 0 (top of the scan area) to 1 (bottom). */
    private float lineProgress;
    private boolean running;

    public CouponScannerOverlayView(@NonNull Context context, @NonNull Activity activity,
                                    @Nullable Map<String, Object> params) {
        super(context);
        scanAreaScale = CouponScannerView.scanAreaScale(params);
        Object lineColor = params == null ? null : params.get("scanLineColor");
        maskPaint.setColor(MASK_COLOR);
        // Any Number is read with intValue, so a Long from the codec works; any other value falls
        // back to the default colour.
        linePaint.setColor(lineColor instanceof Number ? ((Number) lineColor).intValue() : DEFAULT_SCAN_LINE_COLOR);
        // Two density-independent pixels thick.
        linePaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
    }

    /**
     * The invalidate starts the loop: each onDraw posts the next one while running is true.
     */
    public void resume() {
        running = true;
        invalidate();
    }

    /**
     * Only clears the flag; the next onDraw draws once more and stops posting, leaving the line
     * where it is.
     */
    public void pause() {
        running = false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        // For a 1080x1920 view at scale 0.7: side 756, left 162, top 582, right 918, bottom 1338.
        int side = (int) (Math.min(width, height) * scanAreaScale);
        int left = (width - side) / 2;
        int top = (height - side) / 2;
        int right = left + side;
        int bottom = top + side;
        // Top and bottom bands take the full width; the side bands cover only the rows between top
        // and bottom, so no pixel is dimmed twice.
        canvas.drawRect(0, 0, width, top, maskPaint);
        canvas.drawRect(0, bottom, width, height, maskPaint);
        canvas.drawRect(0, top, left, bottom, maskPaint);
        canvas.drawRect(right, top, width, bottom, maskPaint);
        float lineY = top + side * lineProgress;
        canvas.drawLine(left, lineY, right, lineY, linePaint);
        if (running) {
            // Modulo wraps the line back to the top of the square after it passes the bottom.
            lineProgress = (lineProgress + LINE_STEP) % 1f;
            postInvalidateDelayed(FRAME_DELAY_MS);
        }
    }
}
