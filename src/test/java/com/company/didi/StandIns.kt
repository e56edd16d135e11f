package com.company.didi

import android.os.Looper
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import stubs.TelegramServer
import java.io.File
import java.nio.file.Files

/**
 * Starts the Telegram stand-in with the given pinned text and a fresh Firebase folder, and points
 * the app's settings at both, as the host does before it starts the app.
 */
class StandIns(pinnedText: String) : AutoCloseable {

    val telegram = TelegramServer(pinnedText)
    val firebaseDir: File = Files.createTempDirectory("didi-firebase").toFile()

    init {
        System.setProperty("didi.telegram.url", telegram.url)
        System.setProperty("didi.firebase.dir", firebaseDir.path)
    }

    /** The JSON records the Firebase stand-ins keep in one folder. */
    fun records(folder: String) = File(firebaseDir, folder).listFiles().orEmpty().map { JSONObject(it.readText()) }

    override fun close() {
        telegram.close()
        firebaseDir.deleteRecursively()
    }
}

/** Runs the main looper until the app's background work brings the condition about. */
fun waitUntil(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 30_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}
