/*
 * Tests the coupon_scanner plugin through DartSide. parseImage gets generated PNG files and must
 * answer the code and vibrate only when an image holds one. The scanner view is created as Flutter
 * would, through the platform_views channel, then resumed on its own method channel; a preview
 * frame with the same QR code must come back as onCaptured and stop the preview. Torch toggling,
 * dispose and a denied camera permission are checked on that same per-view channel.
 */
package cn.jalsabex.hoomimall

import android.Manifest
import android.content.pm.PackageManager
import android.hardware.Camera
import android.os.Vibrator
import android.view.ViewGroup
import cn.jalsabex.hoomimall.scanner.CouponScannerView
import com.google.zxing.BarcodeFormat
import com.google.zxing.common.BitMatrix
import com.google.zxing.qrcode.QRCodeWriter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class CouponScannerTest : AppTest() {
    private val plugin = "cn.jalsabex.hoomimall/coupon_scanner"
    /**
     * One 200x200 matrix feeds both the PNG files and the camera frame, so both must decode to
     * COUPON-42.
     */
    private val qr: BitMatrix = QRCodeWriter().encode("COUPON-42", BarcodeFormat.QR_CODE, 200, 200)

    private fun parseImage(path: String?) = dart.call(plugin, "parseImage", mapOf("path" to path)).also { reply -> await { reply.done } }

    /**
     * A 240x240 white image; with the code, the matrix is drawn black inside a 20-pixel white
     * border.
     */
    private fun png(withCode: Boolean) = File.createTempFile("coupon", ".png").also { file ->
        val image = BufferedImage(240, 240, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until 240) for (y in 0 until 240) {
            val black = withCode && x in 20 until 220 && y in 20 until 220 && qr[x - 20, y - 20]
            image.setRGB(x, y, if (black) 0 else 0xFFFFFF)
        }
        ImageIO.write(image, "png", file)
    }

    @Test
    fun parseImageAnswersTheCodeAndVibratesOrAnswersNull() {
        val vibrator = shadowOf(activity.application.getSystemService(Vibrator::class.java))
        // An image without a code and a path with no file both answer null and leave the vibrator
        // off.
        assertNull(parseImage(png(withCode = false).path).value)
        assertNull(parseImage("/no/such/coupon.png").value)
        assertFalse(vibrator.isVibrating)
        assertEquals("COUPON-42", parseImage(png(withCode = true).path).value)
        assertTrue(vibrator.isVibrating)
    }

    private fun createView(id: Int): String {
        // The view type is the plugin channel name plus _view; resume then goes to the view's own
        // channel, method_ followed by the id.
        dart.call("flutter/platform_views", "create", mapOf("id" to id, "viewType" to "$plugin" + "_view"))
        dart.call("$plugin/method_$id", "resume")
        return "$plugin/method_$id"
    }

    /**
     * Calls that the app made to Dart on one channel, as method and argument pairs.
     */
    private fun calls(channel: String) = dart.received.filter { it.first == channel }.map { it.second to it.third }

    @Test
    fun scannerViewCapturesAPreviewFrameAndTogglesTheTorch() {
        // With the permission granted first, resume opens the camera at once instead of asking.
        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
        val channel = createView(1)
        val content = activity.findViewById<ViewGroup>(android.R.id.content)!!
        // Finds the scanner by its place in the content layout: the first child of the second
        // child.
        val scanner = (content.getChildAt(1) as ViewGroup).getChildAt(0) as CouponScannerView
        val camera: Camera = ReflectionHelpers.getField(scanner, "camera")
        assertTrue(shadowOf(camera).isPreviewing)

        // NV21 640x480: the code in the luminance plane, grey chroma.
        val frame = ByteArray(640 * 480 * 3 / 2) { 128.toByte() }
        for (x in 0 until 640) for (y in 0 until 480) {
            // The code sits at x 220..419 and y 140..339, inside the decoded square of x 152..487
            // and y 72..407.
            frame[y * 640 + x] = if (x - 220 in 0 until 200 && y - 140 in 0 until 200 && qr[x - 220, y - 140]) 0 else 255.toByte()
        }
        shadowOf(camera).invokePreviewCallback(frame)
        await { calls(channel).isNotEmpty() }
        assertEquals(listOf("onCaptured" to "COUPON-42"), calls(channel))
        // After the capture the preview has stopped.
        assertFalse(shadowOf(camera).isPreviewing)

        // Called twice without arguments, the torch goes on and then off.
        dart.call(channel, "toggleTorchMode")
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.parameters.flashMode)
        dart.call(channel, "toggleTorchMode")
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.parameters.flashMode)
        assertTrue(dart.call(channel, "unknown").notImplemented)
        dart.call("flutter/platform_views", "dispose", mapOf("id" to 1))
        // Disposing the platform view releases the camera.
        assertTrue(shadowOf(camera).isReleased)
    }

    @Test
    fun scannerViewReportsADeniedCameraPermission() {
        // No permission is granted here, so resume asks for CAMERA instead of opening the camera.
        val channel = createView(2)
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
        // 3002 is the scanner view's request code; a denial reaches Dart as onPermissionDenied
        // with no arguments.
        activity.onRequestPermissionsResult(3002, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(listOf("onPermissionDenied" to null), calls(channel))
    }
}
