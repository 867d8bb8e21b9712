/*
 * Plain RelativeLayout subclass that only forwards its context; the platform view adds the scanner
 * first and the overlay second.
 */
package cn.jalsabex.hoomimall.scanner;

import android.content.Context;
import android.widget.RelativeLayout;

// A `Container View` is used as the parent of Coupon Scanner view and the overlay view,
// so the overlay view is stacked above the Coupon Scanner view.
public class CouponScannerContainerView extends RelativeLayout {

    public CouponScannerContainerView(Context context) {
        super(context);
    }
}
