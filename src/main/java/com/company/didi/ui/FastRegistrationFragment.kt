/*
 * Collects a quick driver sign-up of phone, city and name, checks it, and on success sends it to
 * three places at once before moving to the registration screen. A click on the send button sets
 * or clears an error on each field's layout. Only when all three errors are null does it build a
 * DiDiDriver and start three concurrent jobs: a Telegram chat update, a Firebase write and a mail
 * message. A fourth coroutine awaits them and swaps in RegisterFragment, or restores the button if
 * one fails. Separate listeners recolor each field's label on edits and focus changes, and the
 * city field offers a dropdown of cities.
 */
package com.company.didi.ui

import android.content.Context
import android.os.Bundle
import android.telephony.PhoneNumberFormattingTextWatcher
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.company.didi.R
import com.company.didi.message.GmailMessage
import com.company.didi.message.MessageHandler
import com.company.didi.message.TelegramMessage
import com.company.didi.message.TelegramMessageHandler
import com.company.didi.model.DiDiDriver
import com.company.didi.network.Telegram
import com.company.didi.util.JSONParser
import com.company.didi.util.cities
import com.company.didi.util.countDigits
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.google.firebase.database.FirebaseDatabase
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The layout id passed to the Fragment constructor lets the base class inflate the view, so there
 * is no onCreateView and all wiring happens in onViewCreated.
 */
class FastRegistrationFragment : Fragment(R.layout.fragment_fast_registration) {


    companion object {
        fun newInstance() = FastRegistrationFragment()
    }

    /**
     * Registers every listener on the form's views and fills the city dropdown; all later
     * behaviour runs from these callbacks.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Captured once for the phone listeners below, while the name and city labels are looked
        // up again inside each callback.
        val fastPhoneTextView = requireView().findViewById<TextView>(R.id.fastPhoneTextView)

        // Inserts separators as digits are typed, which is why the submit path counts or filters
        // digits instead of using the raw text.
        requireView().findViewById<TextInputEditText>(R.id.fastPhone).addTextChangedListener(PhoneNumberFormattingTextWatcher())

        requireView().findViewById<Button>(R.id.sendFastForm).setOnClickListener {
            val fastPhoneLayout = requireView().findViewById<TextInputLayout>(R.id.fastPhoneLayout)
            val fastPhone = requireView().findViewById<TextInputEditText>(R.id.fastPhone).text.toString()
            // Exactly 11 digits are required whatever separators surround them: "+7 912 123-45-67"
            // passes, while the ten-digit "912 123 45 67" gets the error.
            fastPhoneLayout.error = if (fastPhone.trim().countDigits() != 11) {
                getString(R.string.phone_format_error)
            } else null


            val fastCityLayout = requireView().findViewById<TextInputLayout>(R.id.fastCityLayout)
            val fastCity = requireView().findViewById<AutoCompleteTextView>(R.id.fastCity).text.toString().trim()
            // Trimmed before the check, so a city made only of spaces counts as unfilled.
            fastCityLayout.error = if (fastCity == "") {
                "Незаполненное поле"
            } else null


            val fastNameLayout = requireView().findViewById<TextInputLayout>(R.id.fastNameLayout)
            // Kept untrimmed here; only the comparison and the driver built below use the trimmed
            // form.
            val fastName = requireView().findViewById<TextInputEditText>(R.id.fastName).text.toString()
            fastNameLayout.error = if (fastName.trim() == "") {
                "Незаполненное поле"
            } else null


            // Formats the phone as "<prefix>(<code>)<rest>", the prefix being 2 chars or 3 when it starts with '+'
            val normalizedPhoneFast: String
            // Indexes count characters, so the watcher's separators are dropped first:
            // "89121234567" becomes "89(121)234567" and "+7 912 123-45-67" becomes
            // "+79(121)234567". A null error means countDigits found 11, so this[0] exists.
            if (fastPhoneLayout.error == null) {
                var prefixLength = 2
                normalizedPhoneFast =
                    with(
                        requireView().findViewById<TextInputEditText>(R.id.fastPhone).text.toString().filter { it.isDigit() || it == '+' }
                    ) {
                        if (this[0] == '+') prefixLength = 3
                        this.substring(0, prefixLength) + "(" + this.substring(prefixLength, prefixLength + 3) + ")" + this.substring(prefixLength + 3)
                    }
            } else normalizedPhoneFast = ""

            // All three fields are checked on every click, so every error shows at once; this
            // reads back the errors set just above.
            if (requireView().findViewById<TextInputLayout>(R.id.fastPhoneLayout).error == null && requireView().findViewById<TextInputLayout>(R.id.fastCityLayout).error == null && requireView().findViewById<TextInputLayout>(R.id.fastNameLayout).error == null) {
                // Arguments are passed by position as trimmed city, normalized phone and trimmed
                // name.
                val driver =
                    DiDiDriver(requireView().findViewById<AutoCompleteTextView>(R.id.fastCity).text.toString().trim(), normalizedPhoneFast, requireView().findViewById<TextInputEditText>(R.id.fastName).text.toString().trim())

                Log.d("mytag", "driverToTelegram: " + driver.toTelegramString())
                Log.d("mytag", "driverToString: " + driver.toString())

                // Disabling the button blocks a second submission while the jobs run; only the
                // exception handler below enables it again.
                requireView().findViewById<Button>(R.id.sendFastForm).isEnabled = false
                requireView().findViewById<Button>(R.id.sendFastForm).text = "Ожидайте..."
                // async starts at once, so this job, the database job and the mail job run
                // concurrently on the IO dispatcher, all in the fragment's lifecycle scope.
                val telegramResponse = lifecycleScope.async {
                    withContext(Dispatchers.IO) {
                        // The same chat id is used to read the pinned message, to edit it and to
                        // post the form.
                        val chat = Telegram.getChat(-1001310436985L)
                        val message = JSONParser.parsePinnedMessage(chat)
                        try {
                            // If the pinned text is not a number, the exception is swallowed and
                            // requestNumber keeps the value the driver already had.
                            driver.requestNumber = message.text.toInt()
                        } catch (e: NumberFormatException) {
                        }
                        // Rewrites the pinned message with requestNumber as it stands after the
                        // parse; the edit finishes before the form is posted, since both run in
                        // order inside this job.
                        TelegramMessageHandler.editPinnedMessage(
                            TelegramMessage(text = driver.requestNumber.toString(), recipient = (-1001310436985L).toString(), id = message.id)
                        )
                        TelegramMessageHandler.send(
                            TelegramMessage(text = driver.toTelegramString(), recipient = (-1001310436985L).toString())
                        )
                    }
                }

                // setValue only starts the Firebase write, so this job ends without waiting for
                // it; a failed write is reported by the listener in saveToDatabase, not through
                // the awaits below.
                val databaseResponse = lifecycleScope.async {
                    withContext(Dispatchers.IO) {
                        saveToDatabase(driver)
                    }
                }

                val mailResponse = lifecycleScope.async {
                    withContext(Dispatchers.IO) {
                        val response = MessageHandler().send(GmailMessage(text = driver.toString(), recipient = "registration@mail.example", subject = "Новый водитель!"))
                        // Any reply other than the success text is shown to the user, but the job
                        // still ends normally, so navigation goes ahead.
                        if (response != "Удалось отправить форму") {
                            Snackbar.make(
                                requireView().findViewById(R.id.root),
                                response,
                                Snackbar.LENGTH_LONG
                            ).show()
                        }
                    }
                }

                // Navigation waits for all three jobs. If any of them throws, its await rethrows
                // and the fragment stays on this screen with the button enabled again.
                lifecycleScope.launch(CoroutineExceptionHandler { _, _ ->
                    requireView().findViewById<Button>(R.id.sendFastForm).isEnabled = true
                    // Restores the button's label so the user can retry.
                    requireView().findViewById<Button>(R.id.sendFastForm).text = "Отправить"
                    Snackbar.make(requireView().findViewById(R.id.root), "Не удалось отправить форму", Snackbar.LENGTH_LONG).show()
                }) {
                    telegramResponse.await()
                    databaseResponse.await()
                    mailResponse.await()
                    // Replaces the form in the activity's container and records the transaction on
                    // the back stack, so Back returns to the form.
                    parentFragmentManager.beginTransaction()
                        .replace(R.id.container, RegisterFragment.newInstance())
                        .addToBackStack(this::class.java.name).commit()
                }

            }

        }


        requireView().findViewById<TextInputEditText>(R.id.fastPhone).addTextChangedListener(object : TextWatcher {
            // Any change, including those made by the formatting watcher, turns the label to the
            // primary color.
            override fun afterTextChanged(editable: Editable?) {
                fastPhoneTextView.setTextColor(ContextCompat.getColor(requireContext(), R.color.colorPrimary))
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })

        requireView().findViewById<TextInputEditText>(R.id.fastPhone).setOnFocusChangeListener(object : View.OnFocusChangeListener {
            override fun onFocusChange(view: View?, hasFocus: Boolean) {
                // hasFocus is not checked, so both gaining and losing focus reset the label to its
                // default color until the next edit.
                fastPhoneTextView.setTextColor(ContextCompat.getColor(requireContext(), R.color.textView))
            }
        })






        // Same coloring pair as the phone field, but the name label is looked up on each event.
        requireView().findViewById<TextInputEditText>(R.id.fastName).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable?) {
                requireView().findViewById<TextView>(R.id.fastNameTextView).setTextColor(ContextCompat.getColor(requireContext(), R.color.colorPrimary))
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })

        requireView().findViewById<TextInputEditText>(R.id.fastName).setOnFocusChangeListener(object : View.OnFocusChangeListener {
            override fun onFocusChange(view: View?, hasFocus: Boolean) {
                requireView().findViewById<TextView>(R.id.fastNameTextView).setTextColor(ContextCompat.getColor(requireContext(), R.color.textView))
            }
        })




        // Picking a dropdown item replaces the text, so it also fires afterTextChanged and colors
        // the city label.
        requireView().findViewById<AutoCompleteTextView>(R.id.fastCity).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable?) {
                requireView().findViewById<TextView>(R.id.fastCityTextView).setTextColor(ContextCompat.getColor(requireContext(), R.color.colorPrimary))
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })

        requireView().findViewById<AutoCompleteTextView>(R.id.fastCity).setOnFocusChangeListener(object : View.OnFocusChangeListener {
            override fun onFocusChange(view: View?, hasFocus: Boolean) {
                requireView().findViewById<TextView>(R.id.fastCityTextView).setTextColor(ContextCompat.getColor(requireContext(), R.color.textView))
            }
        })

        requireView().findViewById<AutoCompleteTextView>(R.id.fastCity).onItemClickListener = object : AdapterView.OnItemClickListener{
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Choosing a city closes the soft keyboard, using the window token of the clicked
                // row.
                val imm = requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(view!!.applicationWindowToken, 0)
            }

        }






        // The list comes from the util package and fills the dropdown each time the view is
        // created.
        setCitiesAdapter(cities)

    }

    /**
     * Reaches the city field through its TextInputLayout; if that edit text is not an
     * AutoCompleteTextView, the safe cast yields null and no adapter is set.
     */
    private fun setCitiesAdapter(cities: List<String>) {
        val adapter =
            ArrayAdapter(
                requireContext(),
                R.layout.dropdown_item,
                cities
            )
        (requireView().findViewById<TextInputLayout>(R.id.fastCityLayout).editText as? AutoCompleteTextView)?.setAdapter(
            adapter
        )
    }

    /**
     * push creates a child with a new generated key under DriversWithDate, so every submit adds a
     * separate record instead of overwriting one.
     */
    fun saveToDatabase(driver: DiDiDriver) {
        FirebaseDatabase.getInstance("https://your-project-id.firebaseio.com/").getReference("DriversWithDate").push().setValue(driver)
            .addOnFailureListener {
                // The form may have moved on by now, so the snackbar goes to the activity's
                // container rather than this fragment's view.
                Snackbar.make(
                    requireActivity().findViewById(R.id.container),
                    "Не удалось отправить форму",
                    Snackbar.LENGTH_LONG
                ).show()
            }
    }



}
