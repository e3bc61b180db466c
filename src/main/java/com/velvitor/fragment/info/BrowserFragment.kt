/*
 * Static info page: inflates the shared text layout, fills it with the info_text string and
 * reports the INFO navigation state on each resume.
 */
package com.velvitor.fragment.info

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.velvitor.R
import com.velvitor.navigation.NavigationState

/**
 * The info tab: the app's information page.
 */
class BrowserFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_text, container, false)
        view.findViewById<TextView>(R.id.text_content).setText(R.string.info_text)
        return view
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so returning from another screen restores INFO.
        NavigationState.putState(NavigationState.State.INFO)
    }
}
