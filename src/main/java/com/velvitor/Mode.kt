/*
 * Lists the application modes, which are stored by name in preferences and start at INIT.
 */
package com.velvitor

enum class Mode {
    INIT,
    SIMPLE,
    WALLET,
}
