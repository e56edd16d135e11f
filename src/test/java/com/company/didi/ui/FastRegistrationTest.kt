/*
 * Drives the quick registration form that MainActivity opens, under Robolectric. Each test gets a
 * fresh activity. Tests that send start StandIns, so the Telegram calls reach the local server and
 * the Firebase writes become JSON files. waitUntil then runs the main looper until the background
 * work either replaces the form with RegisterFragment or re-enables the button. The tests check
 * the field errors, the pinned counter, the Telegram text, the database record, the mail document,
 * the city suggestions and the label colours.
 */
package com.company.didi.ui

import android.content.Context
import android.view.inputmethod.InputMethodManager
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.company.didi.R
import com.company.didi.StandIns
import com.company.didi.util.cities
import com.company.didi.waitUntil
import com.google.android.material.textfield.TextInputLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FastRegistrationTest {

    /**
     * The activity is built with the test instance, before StandIns sets the settings. This still
     * works because Telegram.apiUrl and LocalStore.file read the settings on every call.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val send = activity.findViewById<Button>(R.id.sendFastForm)

    private fun fill(phone: String, city: String, name: String) {
        // Cleared first, as the formatting watcher stops after separators are deleted.
        activity.findViewById<EditText>(R.id.fastPhone).run { setText(""); setText(phone) }
        activity.findViewById<EditText>(R.id.fastCity).setText(city)
        activity.findViewById<EditText>(R.id.fastName).setText(name)
    }

    private fun error(id: Int) = activity.findViewById<TextInputLayout>(id).error

    private fun shown() = activity.supportFragmentManager.findFragmentById(R.id.container)

    @Test
    fun checksTheFormThenSendsTheRequestEverywhereAndOpensTheDocumentForm() = StandIns("41").use { standIns ->
        fill("8912123456", " ", "")
        send.performClick()
        assertEquals(activity.getString(R.string.phone_format_error), error(R.id.fastPhoneLayout))
        assertEquals("Незаполненное поле", error(R.id.fastCityLayout))
        assertEquals("Незаполненное поле", error(R.id.fastNameLayout))
        // Failed checks send nothing, and the quick form stays shown.
        assertTrue(shown() is FastRegistrationFragment)

        fill("+79121234567", cities[0], "Иван")
        // The formatting watcher turns "+79121234567" into "+7 912 123-45-67" as it is typed.
        assertEquals("+7 912 123-45-67", activity.findViewById<EditText>(R.id.fastPhone).text.toString())
        send.performClick()
        assertEquals(null, error(R.id.fastPhoneLayout))
        // While the request runs, the button shows the waiting text and is disabled, so it can't
        // be sent twice.
        assertEquals("Ожидайте...", send.text)
        assertFalse(send.isEnabled)
        waitUntil { shown() is RegisterFragment }

        assertEquals("42", standIns.telegram.pinned.getString("text"))
        assertEquals(
            "№ 42 \n Водитель: \n  Телефон: 89(121)234567 \n  Город: Москва \n  Имя: Иван \n ",
            standIns.telegram.messages.last().getString("text")
        )
        // The path is database/<host of the database URL>/DriversWithDate. single() asserts that
        // exactly one driver was pushed.
        val driver = standIns.records("database/your-project-id.firebaseio.com/DriversWithDate").single()
        assertEquals(listOf("Москва", "89(121)234567", "Иван"), listOf(driver["city"], driver["phone"], driver["name"]))
        // Saved beside the Telegram job, so the number is the one the driver had at that moment.
        assertTrue(driver.has("requestNumber") && driver.getString("date").isNotEmpty())
        val mail = standIns.records("firestore/mail").single()
        assertEquals("registration@mail.example", mail.getString("to"))
        assertEquals("Новый водитель!", mail.getJSONObject("message").getString("subject"))
        assertEquals("Водитель: \n   Телефон: 89(121)234567\n   Город: Москва\n   Имя: Иван", mail.getJSONObject("message").getString("text"))
    }

    @Test
    fun aPinThatIsNoNumberLeavesTheDriversOwnNumber() = StandIns("заявки").use { standIns ->
        fill("89121234567", "Казань", "Иван")
        send.performClick()
        waitUntil { shown() is RegisterFragment }
        assertEquals("0", standIns.telegram.pinned.getString("text"))
        assertTrue(standIns.telegram.messages.last().getString("text").startsWith("№ 0 "))
    }

    @Test
    fun aFailedRequestLeavesTheFormReadyToSendAgain() = StandIns("41").use { standIns ->
        standIns.telegram.close()
        fill("89121234567", "Казань", "Иван")
        send.performClick()
        // The button is enabled again once the failure has been handled.
        waitUntil { send.isEnabled }
        // The button text goes back from the waiting text to "Отправить".
        assertEquals("Отправить", send.text)
        assertTrue(shown() is FastRegistrationFragment)
    }

    @Test
    fun citiesAreSuggestedAndLabelsFollowTypingAndFocus() {
        val city = activity.findViewById<AutoCompleteTextView>(R.id.fastCity)
        // The city field suggests exactly the cities list, in its order.
        assertEquals(cities, (0 until city.adapter.count).map { city.adapter.getItem(it) })
        val keyboard = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        keyboard.showSoftInput(city, 0)
        city.onItemClickListener.onItemClick(null, city, 0, 0)
        // Picking a suggestion hides the soft keyboard that was shown just before.
        assertFalse(shadowOf(keyboard).isSoftInputVisible)

        val label = activity.findViewById<TextView>(R.id.fastNameTextView)
        activity.findViewById<EditText>(R.id.fastName).setText("И")
        // Typing into the name field turns its label colorPrimary.
        assertEquals(ContextCompat.getColor(activity, R.color.colorPrimary), label.currentTextColor)
        activity.findViewById<EditText>(R.id.fastName).requestFocus()
        // Focusing the field sets the label back to the textView colour.
        assertEquals(ContextCompat.getColor(activity, R.color.textView), label.currentTextColor)
    }
}
