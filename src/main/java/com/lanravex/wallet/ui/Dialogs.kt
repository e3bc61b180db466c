package com.lanravex.wallet.ui

import android.support.v4.app.DialogFragment
import android.support.v4.app.FragmentManager

object Dialogs {
    /** Closes the dialog shown under the tag, if any, even after the state was saved. */
    @JvmStatic
    fun dismissAllowingStateLoss(fm: FragmentManager, tag: String) {
        (fm.findFragmentByTag(tag) as? DialogFragment)?.dismissAllowingStateLoss()
    }
}
