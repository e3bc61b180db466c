/*
 * Asks which coin an address string belongs to, from the candidates GenericUtils.getPossibleTypes
 * returns. The address is then built for the chosen coin type and passed to the nearest Listener
 * found by findListener.
 */
package com.lanravex.wallet.ui

import android.app.Dialog
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v7.app.AlertDialog

import com.velvitor.R
import com.lanravex.core.exceptions.AddressMalformedException
import com.lanravex.core.util.GenericUtils
import com.lanravex.core.wallet.AbstractAddress

/**
 * Lets the user pick the coin of an address that fits several.
 */
class SelectCoinTypeDialog : DialogFragment() {

    interface Listener {
        fun onAddressTypeSelected(selectedAddress: AbstractAddress)
    }

    companion object {
        private const val ARG_ADDRESS = "address"

        @JvmStatic
        fun getInstance(addressStr: String): SelectCoinTypeDialog = SelectCoinTypeDialog().apply {
            arguments = Bundle().apply { putString(ARG_ADDRESS, addressStr) }
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val address = arguments!!.getString(ARG_ADDRESS)
        // A malformed address gives an empty list, so the dialog shows only its title.
        val types = try {
            GenericUtils.getPossibleTypes(address)
        } catch (e: AddressMalformedException) {
            emptyList()
        }
        // which indexes types, the list the names were mapped from.
        return AlertDialog.Builder(activity!!)
                .setTitle(R.string.wallet_select_coin)
                .setItems(types.map { it.name }.toTypedArray()) { _, which ->
                    findListener<Listener>()?.onAddressTypeSelected(types[which].newAddress(address))
                }
                .create()
    }
}
