/*
 * A dialog fragment for adding, editing or deleting a messenger contact made of a nickname and a
 * wallet address. When its arguments carry a UserInfo under "userInfo", the fields are prefilled
 * and a delete button replaces cancel. The save button either searches the "users" node by
 * nickname to fill in the wallet, or checks the typed wallet with GenericUtils.getPossibleTypes
 * and hands a new UserInfo to the parent fragment's NoticeDialogListener. The database reference
 * is set in onStart, while the click handlers set in onViewCreated read it only when a button is
 * pressed.
 */
package com.velvitor.fragment.messenger.dialog

import android.content.Context
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v7.app.AlertDialog
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.ValueEventListener
import com.velvitor.R
import com.talmeria.transport.FirebaseHelper
import com.talmeria.messenger.user.UserInfo
import com.lanravex.core.util.GenericUtils

/* класс для контактов в мессенджере */
class ContactDialog : BaseMFDialog() {
    /**
     * Reference to the "users" child of the database; it is set in onStart only when an activity
     * is attached, and the nickname search reads it.
     */
    private lateinit var users: DatabaseReference

    /**
     * Parent fragment that receives saved and deleted contacts; onAttach assigns it only if the
     * parent implements NoticeDialogListener.
     */
    private lateinit var mListener: NoticeDialogListener

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ):
            View? {

        return inflater.inflate(R.layout.mfc_msg_new_contact_tile, container, false)
    }

    override fun onStart() {
        super.onStart()
        val act = activity
        if (act != null) {
            // Uses the attached activity's application context; without an activity this field is
            // left unset.
            users = FirebaseHelper.getDatabase(act.applicationContext).child("users")
        }
        // Stretches the window to the full screen width and fits its height to the content.
        dialog.window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Cancel is shown for a new contact; edit mode below hides it again and shows delete
        // instead.
        getView()!!.findViewById<Button>(R.id.btn_cancel).visibility = View.VISIBLE

        //режим редактирования контакта
        arguments?.getParcelable<UserInfo>("userInfo")?.let {
            // Edit mode prefills both fields from the passed contact and switches the buttons so
            // delete is offered instead of cancel.
            getView()!!.findViewById<EditText>(R.id.contact_wallet).setText(it.wallet, TextView.BufferType.EDITABLE)
            getView()!!.findViewById<EditText>(R.id.contact_name).setText(it.name, TextView.BufferType.EDITABLE)
            getView()!!.findViewById<Button>(R.id.btn_delete).visibility = View.VISIBLE
            getView()!!.findViewById<Button>(R.id.btn_cancel).visibility = View.GONE
            getView()!!.findViewById<Button>(R.id.btn_save).setText("Сохранить")
        }

        // The save button's label follows the wallet field: an empty wallet means the button will
        // search by nickname, otherwise it saves.
        getView()!!.findViewById<EditText>(R.id.contact_wallet).addTextChangedListener(
            object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {}
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(
                    s: CharSequence?,
                    start: Int,
                    before: Int,
                    count: Int
                ) {
                    // For example, clearing the wallet of an edited contact relabels the button
                    // from save back to search.
                    if (s.toString().isEmpty()) {
                        getView()!!.findViewById<Button>(R.id.btn_save).setText("Найти")
                    } else getView()!!.findViewById<Button>(R.id.btn_save).setText("Сохранить")
                }
            }
        )

        // The click picks one of these paths in order: nickname search, missing nickname, missing
        // wallet, then validate and save.
        getView()!!.findViewById<Button>(R.id.btn_save)?.setOnClickListener {
            val name = getView()!!.findViewById<EditText>(R.id.contact_name).text.toString()
            val wallet = getView()!!.findViewById<EditText>(R.id.contact_wallet).text.toString()
            //режим поиска по нику
            if (name.isNotEmpty() && wallet.isBlank())
                // Search mode runs a one-shot query for users whose "nick" child equals the typed
                // name. It tests isBlank, not isEmpty, so a wallet of only spaces still starts a
                // search.
                users.orderByChild("nick").equalTo(name).addListenerForSingleValueEvent(object : ValueEventListener {
                    // Exactly one match fills in the wallet; both zero and two or more matches end
                    // in the not-found alert, so duplicate nicknames are not resolved here.
                    override fun onDataChange(snap: DataSnapshot) {
                        //если поиск дал 1 результат
                        if (snap.childrenCount == 1L) {
                            // The wallet field gets the child's key, so keys under "users" serve
                            // as wallet addresses here.
                            // A dialog closed before the result arrives has no view left to fill.
                            snap.children.map { child ->
                                //заполняем кошелек в диалоге контакта
                                getView()?.findViewById<EditText>(R.id.contact_wallet)
                                    ?.setText(child.key, TextView.BufferType.EDITABLE)
                                getView()?.findViewById<Button>(R.id.btn_save)?.setText("Сохранить")
                            }
                        }//иначе выводим ошибку
                        else {
                            // activity is null once the dialog is detached, and then no alert is
                            // shown.
                            activity?.let {
                                val builder = AlertDialog.Builder(it).apply {
                                    setTitle("Поиск контакта")
                                        .setMessage("Контакт не найден")
                                        .setIcon(R.drawable.icon)
                                        .setCancelable(true)
                                        .setNegativeButton("Ok"
                                        ) { dialog, _ -> dialog.cancel() }
                                }
                                builder.create().show()

                            }
                        }
                    }

                    override fun onCancelled(databaseError: DatabaseError) {
                        // Query failures are reported as a long toast carrying the database
                        // error's message.
                        activity?.let { Toast.makeText(it, databaseError.message, Toast.LENGTH_LONG).show() }
                    }
                })
            // ошибка валидации
            else if (name.isEmpty()) {
                // Reached with an empty nickname whatever the wallet holds, because the search
                // branch needs a nonempty name.
                Toast.makeText(activity, "Никнейм не задан", Toast.LENGTH_LONG).show()
            } else if (wallet.isEmpty())
                Toast.makeText(activity, "Кошелек не задан", Toast.LENGTH_LONG).show()
            // проверяем адрес и сохраняем
            else try {
                // Used only as a validator: its result is discarded, and any exception it throws
                // rejects the wallet and shows the error alert below.
                GenericUtils.getPossibleTypes(wallet)
                // The listener gets a fresh UserInfo built from the typed values, not the argument
                // object, and the dialog closes only after this call returns.
                mListener.onDialogPositiveClick(this@ContactDialog, UserInfo().setName(name).setWallet(wallet))
                dismiss()
            } catch (e: Exception) {
                activity?.let {
                    val builder = AlertDialog.Builder(it).apply {
                        setTitle("Ошибка")
                            .setMessage("Введенный адрес не является адресом MFC")
                            .setIcon(R.drawable.icon)
                            .setCancelable(true)
                            .setNegativeButton("Ok"
                            ) { dialog, _ -> dialog.cancel() }
                    }
                    builder.create().show()
                }
            }


        }
        getView()!!.findViewById<Button>(R.id.btn_cancel)?.setOnClickListener {
            dismiss()
        }
        // Delete first asks for confirmation; the contact handed on is rebuilt from the current
        // field contents, so edits typed before deleting are included.
        getView()!!.findViewById<Button>(R.id.btn_delete)?.setOnClickListener {
            activity?.let {
                val builder = AlertDialog.Builder(it).apply {
                    setTitle("Удаление контакта")
                        .setMessage("Вы действительно хотите удалить этот контакт?")
                        .setIcon(R.drawable.icon)
                        .setCancelable(true)
                        .setPositiveButton("Удалить"
                        ) { dialog, _ ->
                            dialog.cancel()
                            mListener.onDialogDeleteClick(this@ContactDialog,
                                UserInfo().apply {
                                    setName(getView()!!.findViewById<EditText>(R.id.contact_name).text.toString())
                                    setWallet(getView()!!.findViewById<EditText>(R.id.contact_wallet).text.toString())
                                })
                            dismiss()
                        }
                        .setNegativeButton("Отмена"
                        ) { dialog, _ -> dialog.cancel() }
                }
                builder.create().show()
            }
        }
    }

    override fun onAttach(context: Context?) {
        super.onAttach(context)

        // Only the parent fragment is checked, not the host activity, so callbacks reach a
        // listener only when a parent fragment that implements the interface hosts this dialog.
        parentFragment?.let {
            if (it is NoticeDialogListener)
                mListener = it
        }
    }

    /**
     * Callbacks through which the parent receives the contact to save or delete; both also pass
     * this dialog.
     */
    interface NoticeDialogListener {
        fun onDialogPositiveClick(dialog: DialogFragment, user: UserInfo)
        fun onDialogDeleteClick(dialog: DialogFragment, user: UserInfo)
    }

}
