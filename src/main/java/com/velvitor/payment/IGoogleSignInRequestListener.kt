/*
 * Callback for components that need a Google account to be requested.
 */
package com.velvitor.payment

interface IGoogleSignInRequestListener {
    fun onAccountRequestEvent()
}
