// Stand-in for Firebase's callable functions client, served only from Google's own repository. It
// does the client's work: POSTs {"data": data} as JSON to <origin>/<projectId>/<region>/<name>,
// where origin is the system property functions.origin, and hands back the answer's "result".
package com.google.firebase.functions

import com.google.android.gms.tasks.Task
import com.google.firebase.FirebaseApp
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

class FirebaseFunctions(private val app: FirebaseApp, private val region: String) {
  fun getHttpsCallable(name: String) =
    HttpsCallableReference("${System.getProperty("functions.origin")}/${app.options.projectId}/$region/$name")

  companion object {
    @JvmStatic fun getInstance(app: FirebaseApp, region: String) = FirebaseFunctions(app, region)
  }
}

class HttpsCallableResult(val data: Any?)

class HttpsCallableReference(private val url: String) {
  /**
   * Runs the request on the calling thread; the real client returns at once and completes later.
   */
  fun call(data: Map<String, Any?>): Task<HttpsCallableResult> =
    try {
      val connection = URL(url).openConnection() as HttpURLConnection
      connection.doOutput = true
      connection.setRequestProperty("Content-Type", "application/json")
      val body = JSONObject().put("data", JSONObject(data)).toString()
      connection.outputStream.use { it.write(body.toByteArray()) }
      val answer = JSONObject(connection.inputStream.use { it.readBytes().decodeToString() })
      Task(HttpsCallableResult(decode(answer.opt("result"))))
    } catch (e: Exception) {
      Task(null, e)
    }

  private fun decode(value: Any?): Any? =
    when (value) {
      is JSONObject -> value.keys().asSequence().associateWith { decode(value.get(it)) }
      is JSONArray -> (0 until value.length()).map { decode(value.get(it)) }
      JSONObject.NULL -> null
      else -> value
    }
}
