/*
 * Collects a registration form with four photo slots (passport, front, back, selfie), a phone
 * number, a city, a name and extra notes, and sends it to several back ends at once. Each add
 * button records its slot and opens a chooser offering camera apps and gallery pickers.
 * onActivityResult then stores the chosen address in allUri and marks the matching field as
 * filled, so one pick must finish before the next starts. The send button runs saveClient, which
 * validates the form and formats the phone. It then runs jobs for Telegram, the realtime database,
 * mail and image uploads together, and once all finish it sends the photos as one media group and
 * opens ResultFragment.
 */
package com.company.didi.ui

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.telephony.PhoneNumberFormattingTextWatcher
import android.view.View
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.ImageButton
import android.widget.ProgressBar
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.company.didi.R
import com.company.didi.message.GmailMessage
import com.company.didi.message.MessageHandler
import com.company.didi.message.TelegramMessage
import com.company.didi.message.TelegramMessageHandler
import com.company.didi.model.DiDiDriver
import com.company.didi.model.DiDiDriverWithPhoto
import com.company.didi.network.Telegram
import com.company.didi.util.ImageProcessor
import com.company.didi.util.JSONParser
import com.company.didi.util.cities
import com.company.didi.util.countDigits
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.UploadTask
import com.pengrad.telegrambot.TelegramBot
import com.pengrad.telegrambot.model.request.InputMediaPhoto
import com.pengrad.telegrambot.request.SendMediaGroup
import java.io.File
import java.util.ArrayList
import java.util.UUID
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class RegisterFragment : Fragment(R.layout.fragment_register) {

    companion object {
        const val REQUEST_STORAGE_PERMISSION = 355

        private const val PICK_IMAGE_REQUEST = 112
        private const val EXTERNAL_STORAGE_REQUEST = 113
        private const val BUFFER = 6144

        private const val EXCEPTION_OUTPUT_STREAM = "Failed to get output stream."
        private const val EXCEPTION_NULL_BITMAP = "Bitmap is null"
        private const val EXCEPTION_MEDIA_STORE_RECORD = "Failed to create new MediaStore record"
        private const val EXCEPTION_SAVE_BITMAP = "Failed to save bitmap."

        fun newInstance() = RegisterFragment()
    }

    /**
     * Id of the add button that opened the last chooser; showPhotoSelected matches it to decide
     * which field to mark.
     */
    private var currentViewId = 0
    /**
     * File prepared by the last chooseImageIntent; it exists only after a camera app has written
     * to it, which is how onActivityResult tells a camera shot from a gallery pick.
     */
    private var photo: File? = null
    private val allPath = mutableListOf<String>()
    private val allPhoto = mutableListOf<File>()
    private var imageUri: Uri? = null
    private var imagePath: String? = null
    /**
     * Slot in allUri for the next result: 0 passport, 1 front, 2 back, 3 selfie. The click
     * handlers set it after opening the chooser, which works because the result only arrives later
     * through onActivityResult.
     */
    private var currentUriIndex = 0
    private var downloadUrl = ""
    /**
     * One image address per slot, starting as Uri.EMPTY; saveClient uploads all four in index
     * order.
     */
    internal var allUri = Array(4) { Uri.EMPTY }
    /**
     * Download URL per slot, written by uploadImage and read when the photos are sent as one media
     * group.
     */
    internal var imageURLs = Array(4) { "" }

    /**
     * Each view is looked up anew on every access through requireView, so these may only be read
     * while the fragment's view exists.
     */
    private val root: View get() = requireView().findViewById(R.id.root)
    private val passportLayout: TextInputLayout get() = requireView().findViewById(R.id.passportLayout)
    private val passport: TextInputEditText get() = requireView().findViewById(R.id.passport)
    private val addPassport: ImageButton get() = requireView().findViewById(R.id.addPassport)
    private val frontLayout: TextInputLayout get() = requireView().findViewById(R.id.frontLayout)
    private val front: TextInputEditText get() = requireView().findViewById(R.id.front)
    private val addFront: ImageButton get() = requireView().findViewById(R.id.addFront)
    private val backLayout: TextInputLayout get() = requireView().findViewById(R.id.backLayout)
    private val back: TextInputEditText get() = requireView().findViewById(R.id.back)
    private val addBack: ImageButton get() = requireView().findViewById(R.id.addBack)
    private val selfieLayout: TextInputLayout get() = requireView().findViewById(R.id.selfieLayout)
    private val selfie: TextInputEditText get() = requireView().findViewById(R.id.selfie)
    private val addSelfie: ImageButton get() = requireView().findViewById(R.id.addSelfie)
    private val fivePhoneLayout: TextInputLayout get() = requireView().findViewById(R.id.fivePhoneLayout)
    private val fivePhone: TextInputEditText get() = requireView().findViewById(R.id.fivePhone)
    private val layout_register_city: TextInputLayout get() = requireView().findViewById(R.id.layout_register_city)
    private val edittext_register_city: AutoCompleteTextView get() = requireView().findViewById(R.id.edittext_register_city)
    private val edittext_register_name: TextInputEditText get() = requireView().findViewById(R.id.edittext_register_name)
    private val additional: TextInputEditText get() = requireView().findViewById(R.id.additional)
    private val aggregatorSend: Button get() = requireView().findViewById(R.id.aggregatorSend)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The watcher inserts spaces and signs as the user types, which is why saveClient filters
        // the text before slicing it.
        fivePhone.addTextChangedListener(PhoneNumberFormattingTextWatcher())

        // All four add buttons follow the same steps; only the slot index and the id differ.
        addPassport.setOnClickListener {
            currentViewId = addPassport.id
            chooseImageIntent()
            currentUriIndex = 0
        }

        addFront.setOnClickListener {
            currentViewId = addFront.id
            chooseImageIntent()
            currentUriIndex = 1
        }

        addBack.setOnClickListener {
            currentViewId = addBack.id
            chooseImageIntent()
            currentUriIndex = 2
        }

        addSelfie.setOnClickListener {
            currentViewId = addSelfie.id
            chooseImageIntent()
            currentUriIndex = 3
        }


        // saveClient is not suspending; it starts its own jobs and returns at once.
        aggregatorSend.setOnClickListener {
            viewLifecycleOwner.lifecycleScope.launch {
                saveClient()
            }
        }

        setCitiesAdapter(cities)
    }

    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        super.onActivityResult(requestCode, resultCode, data)

        // Cancelled pickers and any other request code leave the slots unchanged.
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                PICK_IMAGE_REQUEST -> {
                    // Camera branch: the prepared file now exists, so its file provider address
                    // fills the slot.
                    if (photo != null && photo!!.exists()) {
                        allUri[currentUriIndex] = imageUri!!
                        allPath.add(imagePath!!)
                        showPhotoSelected()

                    } else {
                        // Every picked item is written to the same slot, so with several images
                        // the last one wins. The path list still grows once per item. A single
                        // pick arrives as the intent's data instead of clip data.
                        data?.clipData?.let {
                            for (i in 0 until it.itemCount) {
                                val uri = it.getItemAt(i).uri
                                allUri[currentUriIndex] = uri
                                allPath.add(imagePath!!)
                            }
                            showPhotoSelected()
                        } ?: data?.data?.let {
                            allUri[currentUriIndex] = it
                            allPath.add(imagePath!!)
                            showPhotoSelected()
                        }
                    }
                }
            }
        }
    }

    /**
     * Fills the read-only field for the chosen slot and swaps the button icon; checkFilledFields
     * later takes that non-empty text as proof the photo was picked.
     */
    private fun showPhotoSelected() {
        when (currentViewId) {
            addPassport.id -> {
                passport.setText(getString(R.string.passportPhotoSelected))
                addPassport.setImageResource(R.drawable.ic_remove)
            }
            addFront.id -> {
                front.setText("Фото прав выбрано")
                addFront.setImageResource(R.drawable.ic_remove)
            }
            addBack.id -> {
                back.setText("Фото прав выбрано")
                addBack.setImageResource(R.drawable.ic_remove)
            }
            addSelfie.id -> {
                selfie.setText("Селфи с В/У выбрано")
                addSelfie.setImageResource(R.drawable.ic_remove)
            }
        }
    }


    /*Закончена логика выбора фото*/

    private fun checkFilledFields(): Boolean {
        // Every check runs rather than stopping at the first, so each bad field gets its own
        // error; the result is true only if all pass.
        var checked = true
        val errorText = getString(R.string.photo_not_selected)

        // check photos checked
        if (passport.text!!.trim().isEmpty()) {
            passportLayout.error = errorText
            checked = false
        }
        if (front.text!!.trim().isEmpty()) {
            frontLayout.error = errorText
            checked = false
        }
        if (back.text!!.trim().isEmpty()) {
            backLayout.error = errorText
            checked = false
        }
        if (selfie.text!!.trim().isEmpty()) {
            selfieLayout.error = errorText
            checked = false
        }

        // check phone, city and name
        if (fivePhone.text!!.trim().toString().countDigits() != 11) {
            // The phone passes only when countDigits on the trimmed text gives exactly 11.
            fivePhoneLayout.error = getString(R.string.phone_format_error)
            checked = false
        }
        // The city field has no layout error here, so the error is set on the AutoCompleteTextView
        // itself.
        if (edittext_register_city.text.trim().isEmpty()) {
            edittext_register_city.error = getString(R.string.error_empty_field)
            checked = false
        }
        if (edittext_register_name.text!!.trim().isEmpty()) {
            edittext_register_name.error = getString(R.string.error_empty_field)
            checked = false
        }

        return checked
    }


    /**
     * Validates, then starts four jobs in lifecycleScope plus a fifth that waits for them all.
     */
    internal fun saveClient() {
        if (!checkFilledFields()) return // check all fields are filled
        val phone = fivePhone.text.toString().trim()
        // Indices count characters, so the watcher's spaces, dashes and brackets are dropped first.
        // Example: "+7 999 123-45-67" becomes "+79(991)234567", and "89991234567" becomes
        // "89(991)234567". checkFilledFields has already required 11 digits, so digits[0] exists.
        val digits = phone.filter { it.isDigit() || it == '+' }
        val phoneToTelegram =
            digits.substring(0, if (digits[0] == '+') 3 else 2) + "(" +  // phone body with format
                    digits.substring(
                        if (digits[0] == '+') 3 else 2,
                        if (digits[0] == '+') 6 else 5
                    ) + ")" +
                    digits.substring(if (digits[0] == '+') 6 else 5)

        val city = edittext_register_city.text.toString()
        // The button stays disabled until the error handler below re-enables it; on success the
        // screen is replaced instead.
        aggregatorSend.isEnabled = false
        val driver = DiDiDriverWithPhoto(
            city,
            phoneToTelegram,
            edittext_register_name.text.toString().trim(),
            additional.text.toString().trim()
        )
        aggregatorSend.text = "Ожидайте..."


        // Reads the chat's pinned message, takes its text as the request number and writes the
        // driver's number back into that pinned message. It then posts the driver's text to the
        // same chat.
        val telegramResponse = lifecycleScope.async {
            withContext(Dispatchers.IO) {
                val answer = Telegram.getChat(-1001310436985L)

                val pinnedMessage = JSONParser.parsePinnedMessage(answer)

                try {
                    // A pinned text that isn't a whole number leaves the driver's own request
                    // number in place.
                    driver.requestNumber = pinnedMessage.text.toInt()
                } catch (e: NumberFormatException) {

                }

                // update a regNum
                TelegramMessageHandler.editPinnedMessage(
                    TelegramMessage(
                        text = driver.requestNumber.toString(),
                        recipient = (-1001310436985L).toString(),
                        id = pinnedMessage.id
                    )
                )

                TelegramMessageHandler.send(
                    TelegramMessage(
                        text = driver.toTelegramString(),
                        recipient = (-1001310436985L).toString()
                    )
                )


            }

        }

        // saveToDatabase only queues the write, so this job can finish before the database
        // answers; a failed write is reported by its own listener, not through await.
        val databaseResponse = lifecycleScope.async {
            withContext(Dispatchers.IO) {
                saveToDatabase(driver)
            }
        }

        val mailResponse = lifecycleScope.async {
            withContext(Dispatchers.IO) {
                // send form by mail
                val answer = MessageHandler().send(
                    GmailMessage(
                        text = driver.toString(),
                        recipient = "drivers@mail.example",
                        subject = "Новый водитель!"
                    )

                )
                // Any reply other than this success text is shown to the user, and the job still
                // completes normally.
                if (answer != "Удалось отправить форму") {
                    Snackbar.make(root, answer, Snackbar.LENGTH_LONG).show()
                }
            }
        }

        // upload images
        val imageResponse = lifecycleScope.async {
            withContext(Dispatchers.IO) {
                // The uploads run one after another, since each uploadImage suspends until its
                // listeners resume it.
                allUri.forEachIndexed { i, it ->
                    uploadImage(it, phone, city, i)
                }
            }
        }


        // A failed job or photo send leaves the form on screen, ready to send again.
        lifecycleScope.launch(CoroutineExceptionHandler { _, _ ->
            aggregatorSend.isEnabled = true
            aggregatorSend.text = "Отправить заявку"
            Snackbar.make(root, "Не удалось отправить форму", Snackbar.LENGTH_LONG).show()
        }) {
            // wait for all other process
            telegramResponse.await()
            // lifecycleScope runs on a supervisor job, so one failing job doesn't cancel the
            // others. Its await rethrows the exception here, and the handler above takes over.
            databaseResponse.await()
            mailResponse.await()
            imageResponse.await()


            // This runs only after every await has returned, so imageURLs holds what the uploads
            // stored. After the group is sent, ResultFragment replaces this screen, with a
            // back-stack entry named after this class.
            withContext(Dispatchers.IO) {
                val group = SendMediaGroup(
                    -1001310436985L,
                    InputMediaPhoto(imageURLs[0]),
                    InputMediaPhoto(imageURLs[1]),
                    InputMediaPhoto(imageURLs[2]),
                    InputMediaPhoto(imageURLs[3])
                )
                // send photos
                TelegramBot.Builder(Telegram.TOKEN).apiUrl(Telegram.apiUrl).build().execute(
                    group
                )


                parentFragmentManager.beginTransaction()
                    .replace(R.id.container, ResultFragment.newInstance())
                    .addToBackStack(javaClass.name)
                    .commit()
            }
        }
    }


    /**
     * Prepares a new file in the images folder of the app's external files directory. It then
     * opens a chooser whose main entry is the gallery picker, with each camera app listed as an
     * extra entry.
     */
    private fun chooseImageIntent() {
        val path =
            requireContext().getExternalFilesDir(null).toString() + File.separator + "images" + File.separator
        val folder = File(path)
        // mkdirs does nothing when the folder already exists.
        folder.mkdirs()

        val uuid = UUID.randomUUID()
        // A random name on every call means earlier shots are not overwritten; each prepared file
        // is also added to allPhoto.
        photo = File(folder, uuid.toString())
        allPhoto.add(photo!!)
        // Camera apps can't write through a file address into this app's folder, so they get the
        // file provider's address and a grant to write to it.
        imageUri = FileProvider.getUriForFile(requireContext(), requireContext().packageName + ".fileprovider", photo!!)
        imagePath = photo!!.absolutePath

        val intentList = ArrayList<Intent>()
        val cameraIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)

        // One explicit camera intent per installed camera app, each told to write into the
        // prepared file and allowed to.
        requireContext().packageManager.queryIntentActivities(
            cameraIntent,
            0
        ).forEach {
            val packageName = it.activityInfo.packageName
            requireContext().grantUriPermission(packageName, imageUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            // The copy keeps ACTION_IMAGE_CAPTURE, and the component and package pin it to this
            // one camera app.
            val intent = Intent(cameraIntent).apply {
                component = ComponentName(
                    it.activityInfo.packageName,
                    it.activityInfo.name
                )
                `package` = packageName
                putExtra(MediaStore.EXTRA_OUTPUT, imageUri)
                putExtra("isCamera", true)
            }

            intentList.add(intent)
        }

        val galleryIntent = Intent(Intent.ACTION_PICK).apply {
            type = "image/*"
            // Multiple selection is requested only from KitKat on; onActivityResult handles both
            // clip data and a single data address.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
            }
        }

        val intentSelection = Intent.createChooser(galleryIntent, "Выберите приложение")
        // The camera intents are shown next to the gallery apps in the same chooser.
        intentSelection.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentList.toTypedArray())
        startActivityForResult(intentSelection, PICK_IMAGE_REQUEST)
    }


    /**
     * Suspends until the Firebase upload of one slot ends either way, which lets the caller run
     * the four uploads in sequence.
     */
    internal suspend fun uploadImage(
        filePath: Uri,
        phoneText: String,
        city: String,
        indexOfUri: Int
    ) = suspendCoroutine<Unit> { continuation ->
        val bar = view?.findViewById<ProgressBar>(R.id.progress_bar)

        val fileName = UUID.randomUUID().toString()
        val storageReference = FirebaseStorage.getInstance().reference
        // The object path is city, then the trimmed phone text as typed, then a random name, so
        // repeated submissions get separate objects.
        val fileReference = storageReference.child("$city/$phoneText/$fileName")


        // Decodes the full image through the content resolver and passes it to
        // ImageProcessor.compressImage with 5_120; the bytes it returns are what putBytes uploads.
        val bitmap = MediaStore.Images.Media.getBitmap(requireContext().contentResolver, filePath)
        val compressedImage = ImageProcessor.compressImage(bitmap, 5_120)


        // Resume only once the download URL is stored, so imageURLs[indexOfUri] is set before the
        // awaiting job moves on. If the URL can't be fetched, resume too and keep the slot's URL.
        val successListener = OnSuccessListener<UploadTask.TaskSnapshot> { _ ->
            fileReference.downloadUrl.addOnSuccessListener { uri ->
                imageURLs[indexOfUri] = uri.toString()
                continuation.resume(Unit)
            }.addOnFailureListener { continuation.resume(Unit) }
        }

        // A failed upload resumes without touching imageURLs, so the media group later uses the
        // slot's earlier value.
        val failureListener = OnFailureListener {
            continuation.resume(Unit)
        }

        fileReference.putBytes(compressedImage)
            .addOnSuccessListener(successListener)
            .addOnFailureListener(failureListener)
            .addOnProgressListener {
                bar?.visibility = View.VISIBLE
                // Progress covers the whole set. With four slots each gets 25 percent, so slot 2
                // halfway through gives 2*100/4 + 25*0.5 = 62.5, shown as 62.
                val percentPerFile = 100.0 / allUri.size

                val progress =
                    (indexOfUri * 100.0 / allUri.size) +
                            (percentPerFile * it.bytesTransferred / it.totalByteCount)

                // Animated progress is only available from API 24; older versions set the value
                // directly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    bar?.setProgress(progress.toInt(), true)
                } else {
                    bar?.progress = progress.toInt()
                }
            }
    }



    /**
     * Attaches the city list as drop-down suggestions, but only when the layout's edit text is an
     * AutoCompleteTextView.
     */
    private fun setCitiesAdapter(cities: List<String>) {
        val adapter = ArrayAdapter(requireContext(), R.layout.dropdown_item, cities)
        layout_register_city.editText.let {
            if (it is AutoCompleteTextView) {
                it.setAdapter(adapter)
            }
        }
    }


    /**
     * Adds the driver under a new push key in DriversWithDate, so entries never replace each
     * other. The call returns as soon as the write is queued.
     */
    internal fun saveToDatabase(driver: DiDiDriver) {
        FirebaseDatabase
            .getInstance("https://registration-db.example/").getReference("DriversWithDate")
            .push()
            .setValue(driver)
            .addOnFailureListener {
                // The form may have moved on to the result screen by now, so the snackbar goes
                // to the activity's container rather than this fragment's view.
                Snackbar.make(
                    requireActivity().findViewById(R.id.container),
                    "Не удалось отправить форму",
                    Snackbar.LENGTH_LONG
                ).show()
            }
    }
}
