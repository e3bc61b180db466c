/*
 * The payment route chosen for a purchase flow: GOOGLE or FIX.
 */
package com.velvitor.payment

enum class PurchaseType {
    GOOGLE, FIX
}
