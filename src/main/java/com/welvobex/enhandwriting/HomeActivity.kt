/*
 * Hosts HomeFragment and SettingFragment in one container and switches between them from the
 * bottom navigation bar, setting the title to match. Each selection replaces the container with a
 * new fragment instance, so fragment state is not kept across switches. onFragmentInteraction
 * exists only to satisfy both fragments' listener interfaces and does nothing.
 */
package com.welvobex.enhandwriting

import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.google.android.material.bottomnavigation.BottomNavigationView

class HomeActivity : AppCompatActivity(), HomeFragment.OnFragmentInteractionListener, SettingFragment.OnFragmentInteractionListener {
    override fun onFragmentInteraction(uri: Uri) {
        //you can leave it empty
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)
        // Elevation is only changed on API 21 and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            supportActionBar?.setElevation(0F);
        }
        // Always shows HomeFragment first; on recreation this replaces any fragment the system
        // restored.
        supportFragmentManager.beginTransaction().replace(R.id.fragment_container, HomeFragment())
            .commit()
        title = "字体"
        val navigation = findViewById<BottomNavigationView>(R.id.navigation)
        navigation.setOnNavigationItemSelectedListener(object : BottomNavigationView.OnNavigationItemSelectedListener {

            override fun onNavigationItemSelected(item: MenuItem): Boolean {
                when (item.itemId) {
                    R.id.action_font-> {
                        title = "字体"
                        supportFragmentManager.beginTransaction()
                            .replace(R.id.fragment_container, HomeFragment()).commit()
                    }
                    R.id.action_settings-> {
                        title = "设置"
                        supportFragmentManager.beginTransaction()
                            .replace(R.id.fragment_container, SettingFragment()).commit()
                    }
                }
                // Returning true marks the item as selected, even for ids neither branch handles.
                return true
            }
        })
    }
}
