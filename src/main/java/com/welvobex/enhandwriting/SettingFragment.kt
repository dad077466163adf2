package com.welvobex.enhandwriting

import android.net.Uri
import android.os.Bundle
import androidx.preference.PreferenceFragmentCompat

/**
 * The settings tab: font size and the text and guide-line opacities, stored in the default shared
 * preferences under the keys that the copybook pages read.
 */
class SettingFragment : PreferenceFragmentCompat() {

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.settings, rootKey)
    }

    interface OnFragmentInteractionListener {
        fun onFragmentInteraction(uri: Uri)
    }
}
