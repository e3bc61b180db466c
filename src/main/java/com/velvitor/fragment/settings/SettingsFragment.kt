/*
 * Shows and edits the current user's profile: a user id line, a nickname field and an avatar
 * holding the nickname's initials. When the view is created it fills these from local ChatContext
 * values, then replaces them with results from asynchronous calls: the public key hash outside
 * wallet mode, and the nickname stored under users/<userId>/nick in Firebase. On save, a query on
 * all users' nick fields checks that no other user holds the name before the value is written.
 * ChatContext and the avatar change only after the write succeeds.
 */
package com.velvitor.fragment.settings

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import com.example.security.crypto.DH
import com.example.security.service.PKIService
import com.example.security.service.receiver.PublicKeyReceiver
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.velvitor.VelviTorApplication
import com.velvitor.Mode
import com.velvitor.MyCircleImage
import com.velvitor.R
import com.talmeria.messenger.ChatContext
import com.talmeria.transport.FirebaseHelper

class SettingsFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_settings, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setHasOptionsMenu(true)
        // The username is the key of this user's record under "users", for both the read and the
        // uniqueness check below.
        val userId = ChatContext.getUsername(context!!)

        activity?.let {
            val mode = (it.application as VelviTorApplication).mode
            if (mode != Mode.WALLET) {
                // Outside wallet mode the SHA-256 of the public key is shown as the user id
                PKIService.getPublicKey(context!!, object : PublicKeyReceiver.Callback {
                    override fun onSuccess(publicKey: String) {
                        val userIdView = view?.findViewById<TextView>(R.id.user_id)
                        if (userIdView != null) {
                            userIdView.text = DH.getSha256(publicKey.toByteArray())
                        }
                    }

                    override fun onError(error: String) {
                    }
                })
            }
            // This runs in every mode, so the user id field first shows the plain username.
            // Outside wallet mode, the hash replaces it only if the key callback fires after this
            // line.
            val userIdView = requireView().findViewById<TextView>(R.id.user_id)
            if (userIdView != null) {
                userIdView.text = userId
            }
        }

        // The locally cached nickname is shown at once and may be replaced by the server value
        // read below.
        val nick = ChatContext.getNickname()
        requireView().findViewById<EditText>(R.id.profile_nick).setText(nick, TextView.BufferType.EDITABLE)
        setIcon(nick)

        val userRef = FirebaseHelper.getDatabase(context!!).child("users")
        userRef
            .child(userId)
            .child("nick")
            .addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onCancelled(databaseError: DatabaseError) {
                }

                // A missing or non-string value gives null and leaves the cached nickname in
                // place. view?. skips the update if the view was destroyed before the read
                // returned.
                override fun onDataChange(dataSnapshot: DataSnapshot) {
                    val nick = dataSnapshot.getValue(String::class.java)
                    if (nick != null) {
                        ChatContext.setNickname(nick)
                        view?.findViewById<EditText>(R.id.profile_nick)?.setText(nick, TextView.BufferType.EDITABLE)
                        setIcon(nick)
                    }
                }
            })

        requireView().findViewById<Button>(R.id.profile_save).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // The text is trimmed first, so " Ann " is both checked and saved as "Ann".
                val nick = requireView().findViewById<EditText>(R.id.profile_nick).text.trim().toString()
                // The nickname is saved only if no other user already has it
                userRef.orderByChild("nick").equalTo(nick)
                    .addListenerForSingleValueEvent(object : ValueEventListener {
                        override fun onCancelled(databaseError: DatabaseError) {
                            context?.let { Toast.makeText(it, databaseError.message, Toast.LENGTH_LONG).show() }
                        }

                        override fun onDataChange(dataSnapshot: DataSnapshot) {
                            // Every user record whose nick equals the entered text comes back
                            // here. Saving is refused if any of them has a key other than userId.
                            // Example: if user "u2" holds "Ann" and "u1" enters "Ann", an error
                            // toast is shown. If only u1's own record matches, the loop finds
                            // nothing and the write goes ahead.
                            val count = dataSnapshot.childrenCount
                            if (count != 0L) {
                                for (snapshot in dataSnapshot.children) {
                                    if (snapshot.key != userId) {
                                        context?.let { Toast.makeText(it, "Никнейм занят", Toast.LENGTH_LONG).show() }
                                        return
                                    }

                                }
                            }
                            // userRef and userId were captured when the view was created, so the
                            // write goes to the same record that was read.
                            userRef
                                .child(userId)
                                .child("nick")
                                .setValue(nick)
                                .addOnCompleteListener {
                                    // A failed write keeps the local nickname and shows the reason.
                                    if (!it.isSuccessful) {
                                        context?.let { c -> Toast.makeText(c, it.exception?.message, Toast.LENGTH_LONG).show() }
                                        return@addOnCompleteListener
                                    }
                                    context?.let { c -> Toast.makeText(c, "Никнейм сохранен", Toast.LENGTH_LONG).show() }
                                    ChatContext.setNickname(nick)
                                    setIcon(nick)
                                }

                        }

                    })
            }

        })
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // Clearing after super removes every item from the options menu while this fragment adds
        // the menu.
        menu.clear()
    }

    // Shows the initials of the first two words of the nickname in the avatar
    fun setIcon(nick: String?) {
        // With a split limit of 2, everything after the first space is one word. "anna maria lee"
        // becomes "ANNA" and "MARIA LEE", giving "AM". A leading space gives an empty first word,
        // which is skipped, so " ann" gives "A".
        val initials = StringBuilder()
        for(word in nick!!.uppercase().split(Regex(" "), 2)) {
            if (word.isNotEmpty()) initials.append(word[0])
        }
        // The result is set on the MyCircleImage's attrs. Nothing happens if the view or that
        // child is absent.
        view?.findViewById<MyCircleImage>(R.id.mfc_info_un)?.attrs?.text = initials.toString()
    }
}

// Support fragment 28 has no requireView().
private fun Fragment.requireView(): View = view ?: throw IllegalStateException("Fragment $this did not return a View from onCreateView()")
