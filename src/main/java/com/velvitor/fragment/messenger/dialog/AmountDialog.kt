/*
 * Dialog that reads one text field and hands the trimmed text to the parent fragment. The parent
 * is found when the dialog attaches and must implement IAmountDialogListener. OK with a blank
 * field does nothing, and the dialog stays open.
 */
package com.velvitor.fragment.messenger.dialog

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText

import com.velvitor.R

/**
 * Asks for the amount of an address request; the answer goes to the parent fragment.
 */
class AmountDialog : BaseMFDialog() {

    private var mListener: IAmountDialogListener? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.messenger_amount_dialog, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<Button>(R.id.amount_ok).setOnClickListener {
            val amount = view.findViewById<EditText>(R.id.amount_value).text.toString().trim()
            // Input that is blank after trimming, such as "  ", is ignored, so the listener never
            // gets an empty value.
            if (amount.isNotEmpty()) {
                // The dialog is dismissed before the listener runs, so the listener may open
                // another dialog without this one still showing.
                dismiss()
                mListener?.onAmountDialogPositiveClick(amount)
            }
        }
        view.findViewById<Button>(R.id.amount_cancel).setOnClickListener {
            dismiss()
            mListener?.onAmountDialogNegativeClick()
        }
    }

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        // The safe cast leaves mListener null when the parent fragment is missing or does not
        // implement the interface. Both buttons then only dismiss the dialog.
        mListener = parentFragment as? IAmountDialogListener
    }

    interface IAmountDialogListener {
        fun onAmountDialogPositiveClick(ref: String)
        fun onAmountDialogNegativeClick()
    }
}
