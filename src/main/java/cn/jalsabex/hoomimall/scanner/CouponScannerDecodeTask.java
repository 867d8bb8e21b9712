/*
 * Runs CouponQrDecoder.decodeQRCode off the main thread for one image path and hands the text back
 * to the plugin on the main thread.
 */
package cn.jalsabex.hoomimall.scanner;

import android.os.AsyncTask;

import io.flutter.embedding.engine.plugins.FlutterPlugin;

import java.lang.ref.WeakReference;

class CouponScannerDecodeTask extends AsyncTask<String, Integer, String> {

    /**
     * Weak so a pending decode does not keep a detached plugin alive; if the plugin has been
     * collected, the result is simply dropped.
     */
    private final WeakReference<CouponScannerPlugin> pluginRef;
    private final FlutterPlugin.FlutterPluginBinding flutterPluginBinding;
    private final String path;

    public CouponScannerDecodeTask(
            CouponScannerPlugin plugin,
            FlutterPlugin.FlutterPluginBinding flutterPluginBinding,
            String path) {
        this.pluginRef = new WeakReference<>(plugin);
        this.flutterPluginBinding = flutterPluginBinding;
        this.path = path;
    }

    /**
     * The varargs are ignored and the path captured in the constructor is decoded instead; a null
     * binding yields a null result.
     */
    @Override
    public String doInBackground(String... params) {
        if (flutterPluginBinding == null) {
            return null;
        }
        return CouponQrDecoder.decodeQRCode(flutterPluginBinding.getApplicationContext(), path);
    }

    @Override
    public void onPostExecute(String text) {
        CouponScannerPlugin plugin = pluginRef.get();
        if (plugin != null) {
            plugin.finishDecode(text);
        }
    }
}
