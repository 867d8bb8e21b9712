/*
 * Stand-in for the CCB pay SDK (not served here): the pay style that the app asks for.
 */
package com.ccb.ccbnetpay.platform;

public class Platform {
    public enum PayStyle {
        APP_OR_H5_PAY
    }
}
