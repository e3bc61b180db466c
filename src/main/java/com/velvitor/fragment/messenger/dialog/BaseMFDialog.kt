package com.velvitor.fragment.messenger.dialog

import android.os.Bundle
import android.support.v4.app.DialogFragment

/**
 * Common base of the messenger dialogs: a plain window without a title bar.
 */
open class BaseMFDialog : DialogFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(DialogFragment.STYLE_NO_TITLE, 0)
    }
}
