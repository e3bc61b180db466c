/*
 * Shows a terms screen until the user accepts it once, keeping that choice as a boolean in the
 * default shared preferences. If the stored value is already true, onCreate starts
 * ApplicationActivity and finishes. Otherwise Next is enabled only while the box is checked, and
 * pressing it saves acceptance before moving on.
 */
package com.velvitor

import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.preference.PreferenceManager
import android.support.v7.app.AppCompatActivity
import android.widget.Button
import android.widget.CheckBox

class TermsActivity : AppCompatActivity() {

    private lateinit var prefs: SharedPreferences

    private val PREFS_KEY_TERMS_ACCEPTED = "velvitor_terms_accepted"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        prefs = PreferenceManager.getDefaultSharedPreferences(this)

        // finish does not end onCreate, so the layout below is still set before the activity
        // closes.
        if (getTermsAccepted()) {
            launchNextActivity()
            finish()
        }

        setContentView(R.layout.mfc_terms)
        findViewById<CheckBox>(R.id.agreeCheckBox).setOnClickListener {
            findViewById<Button>(R.id.termsNextButton).isEnabled = findViewById<CheckBox>(R.id.agreeCheckBox).isChecked
        }

        findViewById<Button>(R.id.termsNextButton).setOnClickListener {
            // The checkbox is checked again on click, so the preference is written only while it
            // is ticked.
            if (findViewById<CheckBox>(R.id.agreeCheckBox).isChecked) {
                setTermAccepted(true)
                launchNextActivity()
                finish()
            }
        }
        findViewById<Button>(R.id.termsCancelButton).setOnClickListener {
            finish()
        }
    }

    private fun getTermsAccepted(): Boolean {
        return prefs.getBoolean(PREFS_KEY_TERMS_ACCEPTED, false)
    }

    private fun setTermAccepted(isTermsAccepted: Boolean) {
        // apply updates the in-memory value at once, so a read right after it already sees true.
        prefs.edit().putBoolean(PREFS_KEY_TERMS_ACCEPTED, isTermsAccepted).apply()
    }


    private fun launchNextActivity() {
        val intent = Intent(this, ApplicationActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(intent)
    }
}
