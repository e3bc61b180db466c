/*
 * Wraps Google Sign-In in one client configured to request an ID token, the email and the account
 * id. It adds helpers to start the sign-in screen, sign out and read the current account.
 */
package com.velvitor.payment

import android.app.Activity
import android.content.Context
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions

class GoogleSignInManager(private val context: Context) {

    private val signInClient: GoogleSignInClient

    init {
        val signInOptions = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken("YOUR_WEB_CLIENT_ID.apps.googleusercontent.com")
                .requestEmail()
                .requestId()
                .build()
        signInClient = GoogleSignIn.getClient(context, signInOptions)
    }

    val signedIn: GoogleSignInAccount?
        get() {
            // Looked up fresh on each access; it is null when no account is signed in.
            return GoogleSignIn.getLastSignedInAccount(context)
        }

    fun signIn(activity: Activity, requestCode: Int) {
        val signInIntent = signInClient.signInIntent
        // The outcome returns to the activity's onActivityResult under requestCode.
        activity.startActivityForResult(signInIntent, requestCode)
    }

    fun signOut() {
        signInClient.signOut()
    }

}
