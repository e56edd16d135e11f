package com.company.didi.ui

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.company.didi.R

class MainActivity : AppCompatActivity(R.layout.activity_main) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // On a re-creation the fragment manager restores the form that was shown.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.container, FastRegistrationFragment.newInstance())
                .commit()
        }
    }
}
