// Stand-in for Firebase's app core, served only from Google's own repository: apps kept by name,
// with the options that they were made with. Only what FunctionsService calls.
package com.google.firebase

import android.content.Context
import java.util.concurrent.ConcurrentHashMap

data class FirebaseOptions(val apiKey: String = "", val projectId: String = "", val applicationId: String = "") {
  class Builder {
    private var options = FirebaseOptions()

    fun setApiKey(value: String) = apply { options = options.copy(apiKey = value) }

    fun setProjectId(value: String) = apply { options = options.copy(projectId = value) }

    fun setApplicationId(value: String) = apply { options = options.copy(applicationId = value) }

    fun build() = options
  }
}

class FirebaseApp(val name: String, val options: FirebaseOptions) {
  companion object {
    private val apps = ConcurrentHashMap<String, FirebaseApp>()

    @JvmStatic
    fun getInstance(name: String) = apps[name] ?: throw IllegalStateException("FirebaseApp $name doesn't exist")

    /**
     * Replaces an app of the same name; Firebase throws instead.
     */
    @JvmStatic
    fun initializeApp(context: Context, options: FirebaseOptions, name: String) =
      FirebaseApp(name, options).also { apps[name] = it }
  }
}
