// Stand-in for Cloud Firestore (see LocalStore): each document is a JSON file under
// firestore/<collection>.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.LocalStore

class FirebaseFirestore private constructor() {

    fun collection(path: String) = CollectionReference(path)

    companion object {
        // Each call gives a new instance here, unlike Firebase, whose getInstance returns one
        // shared instance.
        @JvmStatic
        fun getInstance() = FirebaseFirestore()
    }
}

class CollectionReference internal constructor(private val path: String) {

    fun add(data: Any): Task<DocumentReference> = Tasks.call(LocalStore.executor) {
        DocumentReference("$path/${LocalStore.newKey()}").also {
            LocalStore.file("firestore/${it.path}.json").writeText(LocalStore.toJson(data).toString())
        }
    }
}

class DocumentReference internal constructor(val path: String)
