// Stand-in for Firebase Realtime Database (see LocalStore): each value is a JSON file under
// database/<host of the database>/<path>.
package com.google.firebase.database

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.LocalStore
import java.net.URI

class FirebaseDatabase private constructor(private val host: String) {

    fun getReference(path: String) = DatabaseReference("$host/$path")

    companion object {
        @JvmStatic
        fun getInstance(url: String) = FirebaseDatabase(URI(url).host)
    }
}

class DatabaseReference internal constructor(private val path: String) {

    fun push() = DatabaseReference("$path/${LocalStore.newKey()}")

    fun setValue(value: Any?): Task<Void> = Tasks.call(LocalStore.executor) {
        LocalStore.file("database/$path.json").writeText(LocalStore.toJson(value).toString())
        null
    }
}
