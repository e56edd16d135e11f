// Stand-in for Firebase's servers, which no registry here serves: the database, storage and
// Firestore replacements beside this file keep what the app gives them as files under the
// folder named by the "didi.firebase.dir" setting.
package com.google.firebase

import org.json.JSONObject
import java.io.File
import java.lang.reflect.Modifier
import java.util.UUID
import java.util.concurrent.Executors

internal object LocalStore {

    /** The writes run here; Task delivers their listeners on the main thread, as Firebase does. */
    val executor = Executors.newSingleThreadExecutor()

    fun file(path: String) = File(
        System.getProperty("didi.firebase.dir", File(System.getProperty("java.io.tmpdir"), "didi-firebase").path),
        path
    ).apply { parentFile?.mkdirs() }

    fun newKey() = UUID.randomUUID().toString()

    /** Turns an object into JSON through its getters, as Firebase reads its fields. */
    fun toJson(value: Any?): Any = when (value) {
        null -> JSONObject.NULL
        is String, is Number, is Boolean -> value
        else -> JSONObject(value.javaClass.methods
            .filter { it.name.startsWith("get") && it.name != "getClass" && it.parameterCount == 0 && !Modifier.isStatic(it.modifiers) }
            .associate { it.name.removePrefix("get").replaceFirstChar(Char::lowercaseChar) to toJson(it.invoke(value)) })
    }
}
