/*
 * Shows a fixed information text with a single visible button, which reports the DISAGREE state to
 * NavigationState; the code here never navigates itself.
 */
package com.velvitor.fragment.messenger

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import com.velvitor.R
import com.velvitor.navigation.NavigationState

/**
 * The messenger's information screen. Disagreeing returns to the home screen.
 */
class MessengerInfoFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_text, container, false)
        view.findViewById<TextView>(R.id.text_content).setText(R.string.messenger_info_text)
        val disagree = view.findViewById<Button>(R.id.text_button)
        disagree.setText(R.string.messenger_info_disagree)
        disagree.visibility = View.VISIBLE
        // Only the state is recorded. Whatever reacts to NavigationState decides the screen that
        // follows.
        disagree.setOnClickListener { NavigationState.putState(NavigationState.State.DISAGREE) }
        return view
    }
}
