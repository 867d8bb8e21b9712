/*
 * Another empty final class declaring no members; nothing in it runs.
 */
package cn.jalsabex.hoomimall.scanner;

public final class CouponScannerPlugin$$ExternalSyntheticApiModelOutline1 {
}
