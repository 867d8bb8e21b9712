/*
 * Wraps the content of the bank's H5 pay activity in a vertical layout with a native white header
 * (a centred title plus a close button that finishes the activity). The original content children
 * are moved into a container that fills the space below the header and a divider. It then keeps
 * injecting HIDE_BANK_RETURN into the first WebView found. The script hides the page's own small
 * top-left back control on the bank's hosts, so only the native button can leave the page. The
 * injection loop runs on the main looper, starts when the layout is attached and stops on detach,
 * finishing or destruction.
 */
package cn.jalsabex.hoomimall

import android.app.Activity
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.ccb.ccbnetpay.activity.CcbH5PayActivity
import kotlin.math.roundToInt

internal object CcbH5Navigation {
  private const val HEADER_TAG = "jalsabex_ccb_cashier_header"
  private const val RETURN_TAG = "jalsabex_ccb_cashier_return"

  fun attach(activity: Activity) {
    // Any other activity is left untouched, so callers can pass every activity through here.
    if (activity !is CcbH5PayActivity) return

    val root = activity.findViewById<FrameLayout>(android.R.id.content) ?: return
    // The header tag marks an already wrapped layout, so repeated calls never add a second header.
    if (root.findViewWithTag<View>(HEADER_TAG) != null) return

    // This returns before any view is moved, so a call made before the page exists changes
    // nothing, and a later call can still wrap it.
    val webView = findWebView(root) ?: return
    val density = activity.resources.displayMetrics.density
    // The children are copied out before removeAllViews empties root, then re-added in the same
    // order, which keeps their drawing order.
    val originalChildren = (0 until root.childCount).map { root.getChildAt(it) }
    root.removeAllViews()

    val content =
      LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
      }

    val header =
      FrameLayout(activity).apply {
        tag = HEADER_TAG
        setBackgroundColor(Color.WHITE)
      }

    val title =
      TextView(activity).apply {
        text = "建行支付"
        textSize = 17f
        setTextColor(Color.rgb(45, 45, 45))
        gravity = Gravity.CENTER
      }
    header.addView(title, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))

    val returnButton =
      TextView(activity).apply {
        tag = RETURN_TAG
        text = "‹"
        textSize = 30f
        setTextColor(Color.rgb(45, 45, 45))
        gravity = Gravity.CENTER
        contentDescription = "关闭建行支付，返回商城"
        isClickable = true
        isFocusable = true
        setOnClickListener {
          // Disabling on the first tap stops further taps from calling finish again while the
          // activity closes.
          isEnabled = false
          activity.finish()
        }
      }
    // The button sits 50dp wide at the start edge on top of the full-width title, so the title
    // stays centred across the whole header.
    header.addView(
      returnButton,
      FrameLayout.LayoutParams(dp(density, 50), MATCH_PARENT, Gravity.START),
    )

    // Example: at density 2.75, 50dp is 137.5 and rounds to 138 px.
    val headerHeight = dp(density, 50)
    content.addView(header, LinearLayout.LayoutParams(MATCH_PARENT, headerHeight))
    content.addView(
      View(activity).apply {
        setBackgroundColor(Color.rgb(235, 235, 235))
      },
      LinearLayout.LayoutParams(MATCH_PARENT, dp(density, 1)),
    )

    val pageContainer = FrameLayout(activity)
    originalChildren.forEach { child ->
      pageContainer.addView(child, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
    }
    // Height 0 with weight 1 gives the page all the height left after the 50dp header and the 1dp
    // divider.
    content.addView(pageContainer, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
    root.addView(content, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))

    // Re-inject the hiding script every 500 ms while the page is attached, since the bank page can navigate.
    val handler = Handler(Looper.getMainLooper())
    val hideReturn = object : Runnable {
      override fun run() {
        // Returning without reposting ends the loop for good on finish or destroy; on detach it is
        // restarted by the attach listener.
        if (activity.isFinishing || activity.isDestroyed || !content.isAttachedToWindow) return
        // The script exits early if the host is not the bank's or its observer already exists, so
        // repeats on one document cost little. A new document after navigation gets the observer
        // installed again. Inside the script, a matched element is hidden only if its box lies
        // near the top-left (width up to 128, height up to 100, top 0–100, left 0–80). It is also
        // tagged, so each element is handled only once.
        webView.evaluateJavascript(HIDE_BANK_RETURN, null)
        handler.postDelayed(this, 500)
      }
    }
    // Removing callbacks on detach keeps a detached view from leaving a runnable that reposts
    // itself every 500 ms.
    content.addOnAttachStateChangeListener(
      object : View.OnAttachStateChangeListener {
        override fun onViewAttachedToWindow(v: View) {
          handler.post(hideReturn)
        }

        override fun onViewDetachedFromWindow(v: View) {
          handler.removeCallbacks(hideReturn)
        }
      },
    )
    // The listener only sees later attach events, so a layout that is already attached must start
    // the loop here.
    if (content.isAttachedToWindow) handler.post(hideReturn)
  }

  private fun dp(density: Float, value: Int): Int = (value * density).roundToInt()

  /**
   * Depth-first search in child order; the first WebView found wins, and null is returned if the
   * tree has none.
   */
  private fun findWebView(view: View): WebView? {
    if (view is WebView) return view
    if (view is ViewGroup) {
      for (index in 0 until view.childCount) {
        findWebView(view.getChildAt(index))?.let { return it }
      }
    }
    return null
  }

  // Hides the bank page's own back/return control in the top-left corner on ccb.com.cn pages.
  internal val HIDE_BANK_RETURN =
    """(function() {
  var host = location.hostname.toLowerCase();
  if (host !== 'ccb.com.cn' && !host.endsWith('.ccb.com.cn')) { return; }
  if (window.__jalsabexBankReturnObserver) { return; }
  function hideBack() {
    document.querySelectorAll('a,button,[onclick],[role="button"],img,input[type="image"],[class*="back"],[class*="Back"],[id*="back"],[id*="Back"],[class*="return"],[id*="return"]').forEach(function(el) {
      if (el.dataset.jalsabexReturnHidden) { return; }
      var info = ['id','class','aria-label','title','alt','src','href','onclick'].map(function(key) {
        return el.getAttribute(key) || '';
      }).join(' ');
      var label = (el.textContent || '').trim();
      var isBack = /(?:(?:^|[\s/_-])(?:back|return)(?:[\s/_.-]|$)|\bback\b|goback|go_back|backicon|back-icon|icon-back|returnicon|icon-return|\breturn\b|arrow-left|left-arrow|leftarrow|backbtn|back-btn|backbutton|btnback|fanhui|history\.(?:back|go)|返回|后退)/i.test(info)
        || /^(返回|后退|返回上页|返回上一页)$/.test(label);
      if (!isBack) { return; }
      var target = el.closest('a,button,[onclick],[role="button"]') || el;
      if (target.dataset.jalsabexReturnHidden) { return; }
      var box = target.getBoundingClientRect();
      if (box.width <= 0 || box.height <= 0 || box.width > 128 || box.height > 100
          || box.top < 0 || box.top > 100 || box.left < 0 || box.left > 80) { return; }
      target.dataset.jalsabexReturnHidden = '1';
      target.style.setProperty('visibility', 'hidden', 'important');
      target.style.setProperty('pointer-events', 'none', 'important');
    });
  }
  hideBack();
  window.__jalsabexBankReturnObserver = new MutationObserver(hideBack);
  window.__jalsabexBankReturnObserver.observe(document.documentElement, {childList:true,subtree:true,attributes:true});
})();"""
}
