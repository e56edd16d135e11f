// Stand-in for Firebase Storage (see LocalStore): each upload is a file under storage/<path>, and
// its download URL is that file's URI.
package com.google.firebase.storage

import android.net.Uri
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.LocalStore

class FirebaseStorage private constructor() {

    val reference get() = StorageReference("")

    companion object {
        @JvmStatic
        fun getInstance() = FirebaseStorage()
    }
}

class StorageReference internal constructor(private val path: String) {

    private val file get() = LocalStore.file("storage/$path")

    fun child(pathString: String) = StorageReference(if (path.isEmpty()) pathString else "$path/$pathString")

    fun putBytes(bytes: ByteArray) = UploadTask(Tasks.call(LocalStore.executor) {
        file.writeBytes(bytes)
        UploadTask.TaskSnapshot(bytes.size.toLong(), bytes.size.toLong())
    })

    /**
     * A URI is given even if nothing was uploaded to this path, whereas Firebase's download URL
     * task fails for an object that doesn't exist.
     */
    val downloadUrl: Task<Uri> get() = Tasks.forResult(Uri.fromFile(file))
}

/** Reports its progress once, when all the bytes are stored. */
class UploadTask internal constructor(private val task: Task<TaskSnapshot>) {

    class TaskSnapshot(val bytesTransferred: Long, val totalByteCount: Long)

    fun addOnSuccessListener(listener: OnSuccessListener<in TaskSnapshot>) = apply { task.addOnSuccessListener(listener) }

    fun addOnFailureListener(listener: OnFailureListener) = apply { task.addOnFailureListener(listener) }

    fun addOnProgressListener(listener: OnProgressListener<TaskSnapshot>) = apply {
        task.addOnSuccessListener { listener.onProgress(it) }
    }
}

fun interface OnProgressListener<T> {
    fun onProgress(snapshot: T)
}
