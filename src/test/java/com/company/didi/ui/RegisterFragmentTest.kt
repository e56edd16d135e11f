package com.company.didi.ui

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import com.company.didi.R
import com.company.didi.StandIns
import com.company.didi.waitUntil
import com.google.android.material.textfield.TextInputLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.awt.image.BufferedImage
import java.io.File
import java.nio.file.Files
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class RegisterFragmentTest {

    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    /**
     * The four photo slots, in the order the loop below answers them: camera, single gallery pick,
     * then clip data twice.
     */
    private val slots = listOf(R.id.addPassport, R.id.addFront, R.id.addBack, R.id.addSelfie)

    /**
     * Writes an 8×8 black RGB PNG into the file and returns that file.
     */
    private fun picture(file: File) = file.also { ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", it) }

    private fun type(id: Int, text: String) = activity.findViewById<EditText>(id).setText(text)

    @Test
    fun checksTheFormThenSendsTheRequestWithThePhotosAndShowsTheResult() = StandIns("7").use { standIns ->
        // The quick form hands on to the document form like this.
        activity.supportFragmentManager.beginTransaction().replace(R.id.container, RegisterFragment.newInstance()).commitNow()
        // Sending with nothing filled in must only set the errors below.
        activity.findViewById<View>(R.id.aggregatorSend).performClick()
        for (id in listOf(R.id.passportLayout, R.id.frontLayout, R.id.backLayout, R.id.selfieLayout)) {
            assertEquals(activity.getString(R.string.photo_not_selected), activity.findViewById<TextInputLayout>(id).error)
        }
        assertEquals(activity.getString(R.string.phone_format_error), activity.findViewById<TextInputLayout>(R.id.fivePhoneLayout).error)
        assertEquals(activity.getString(R.string.error_empty_field), activity.findViewById<TextView>(R.id.edittext_register_city).error)
        assertEquals(activity.getString(R.string.error_empty_field), activity.findViewById<TextView>(R.id.edittext_register_name).error)

        // Registers a camera app for ACTION_IMAGE_CAPTURE, so the chooser gets a camera intent as
        // its one initial intent.
        val camera = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "camera.app"; name = "camera.app.Capture" } }
        shadowOf(activity.packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera)
        val gallery = Files.createTempDirectory("gallery").toFile()
        slots.forEachIndexed { i, slot ->
            activity.findViewById<View>(slot).performClick()
            // Each slot click starts a chooser for a result. Its EXTRA_INTENT is a gallery pick,
            // and its initial intent is the camera.
            val chooser = shadowOf(activity).nextStartedActivityForResult.intent
            assertEquals(Intent.ACTION_PICK, chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.action)
            val cameraIntent = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!!.single() as Intent
            // Slot 0 answers with no intent, as a camera does. Slot 1 answers with data, and slots
            // 2 and 3 with clipData.
            val result = if (i == 0) {
                // The camera writes through the address it is given, as another app would.
                val output = cameraIntent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
                // The camera output is a content URI, written here through the content resolver.
                assertEquals("content", output.scheme)
                activity.contentResolver.openOutputStream(output)!!.use { it.write(picture(File(gallery, "camera.png")).readBytes()) }
                // A null result means the photo has to be read from the EXTRA_OUTPUT address.
                null
            } else if (i == 1) {
                // A single gallery pick arrives as the intent's data.
                Intent().setData(Uri.fromFile(picture(File(gallery, "$i.png"))))
            } else {
                // A clip with one raw URI and an empty label, as a multi-select gallery returns.
                Intent().apply { clipData = ClipData.newRawUri("", Uri.fromFile(picture(File(gallery, "$i.png")))) }
            }
            shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, result)
            // Once a photo is chosen, the slot button switches to the ic_remove drawable.
            assertEquals(R.drawable.ic_remove, shadowOf(activity.findViewById<ImageButton>(slot).drawable).createdFromResId)
        }
        // The passport field shows the passportPhotoSelected text instead of a file name.
        assertEquals(activity.getString(R.string.passportPhotoSelected), activity.findViewById<EditText>(R.id.passport).text.toString())

        type(R.id.fivePhone, "+79121234567")
        type(R.id.edittext_register_city, "Казань")
        type(R.id.edittext_register_name, "Иван")
        type(R.id.additional, "нет")
        val progressBar = activity.findViewById<View>(R.id.progress_bar)
        activity.findViewById<View>(R.id.aggregatorSend).performClick()
        waitUntil { activity.supportFragmentManager.findFragmentById(R.id.container) is ResultFragment }
        // The result fragment's root view is a TextView.
        val result = activity.supportFragmentManager.findFragmentById(R.id.container)!!.requireView() as TextView
        assertTrue(result.text.startsWith("Заявка отправлена"))

        // The pin "7" is raised to "8".
        assertEquals("8", standIns.telegram.pinned.getString("text"))
        // messages[0] is the pin that TelegramServer posts in its constructor, and messages[1] is
        // the request text. Every later entry is one photo of the media group.
        val messages = standIns.telegram.messages
        // The phone is sent as "89(121)234567", while the storage folder below keeps it as
        // formatted on screen.
        assertTrue(messages[1].getString("text").contains("Телефон: 89(121)234567 \n  Город: Казань"))
        assertTrue(messages[1].getString("text").endsWith("Уже оставляли заявку: нет"))
        // Uploads go to storage/<city>/<phone as shown in the field>, one file for each of the
        // four photos.
        val stored = File(standIns.firebaseDir, "storage/Казань/+7 912 123-45-67").listFiles()!!.map { Uri.fromFile(it).toString() }
        assertEquals(4, stored.size)
        assertEquals(stored.toSet(), messages.drop(2).map { it.getJSONArray("photo").getJSONObject(0).getString("file_id") }.toSet())
        // The progress bar, looked up before sending, still reports VISIBLE once the result is
        // shown.
        assertEquals(View.VISIBLE, progressBar.visibility)
        // The document form writes to another database host than the quick form, and the driver
        // record keeps the additional field.
        assertEquals("нет", standIns.records("database/registration-db.example/DriversWithDate").single().getString("additional"))
        val mail = standIns.records("firestore/mail").single()
        // The document form's mail goes to a different address than the quick form's.
        assertEquals("drivers@mail.example", mail.getString("to"))
        assertTrue(mail.getJSONObject("message").getString("text").endsWith("Уже оставляли заявку: нет"))
    }
}
