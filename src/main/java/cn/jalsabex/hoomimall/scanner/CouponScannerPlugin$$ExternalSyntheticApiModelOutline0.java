/*
 * Empty final class in the scanner package, with no fields or methods.
 */
package cn.jalsabex.hoomimall.scanner;

public final class CouponScannerPlugin$$ExternalSyntheticApiModelOutline0 {
}
