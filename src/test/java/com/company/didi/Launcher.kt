package com.company.didi

import com.company.didi.ui.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The app's start (README): `mvn test -Dtest=Launcher` starts the Telegram stand-in, whose pin
 * holds -Dpin (0 by default), and launches MainActivity as Android would.
 */
@RunWith(RobolectricTestRunner::class)
class Launcher {

    @Test
    fun start() = StandIns(System.getProperty("pin", "0")).use {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val shown = activity.supportFragmentManager.findFragmentById(R.id.container)
        println("MainActivity started, showing ${shown?.javaClass?.simpleName}")
    }
}
