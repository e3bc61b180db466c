/*
 * A dialog fragment offering two actions, sending an address or sending coins, each reported to
 * the parent fragment through IOperationRequestDialogListener. The listener is picked up in
 * onAttach, and each button closes the dialog before calling it.
 */
package com.velvitor.fragment.messenger.dialog

import android.content.Context
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import com.velvitor.R

class OperationRequestDialog : BaseMFDialog() {

    /**
     * Assigned in onAttach only when the parent fragment implements the interface.
     */
    private lateinit var mListener: IOperationRequestDialogListener

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        return inflater.inflate(R.layout.mfc_msg_peration_request_tile, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Both buttons follow the same order: dismiss the dialog, then notify the parent.
        getView()!!.findViewById<Button>(R.id.btnAddress).setOnClickListener {
            dismiss()
            mListener.onSendAddressClick()
        }
        getView()!!.findViewById<Button>(R.id.btnCoin).setOnClickListener {
            dismiss()
            mListener.onSendCoinClick()
        }
    }

    override fun onAttach(context: Context?) {
        super.onAttach(context)

        // Only the parent fragment is checked, so a parent fragment that implements the interface
        // must host this dialog.
        parentFragment?.let {
            if (it is IOperationRequestDialogListener)
                mListener = it
        }
    }

    interface IOperationRequestDialogListener {
        fun onSendAddressClick()
        fun onSendCoinClick()
    }
}
