/*
 * Runs the module's log function for each entry of the JSON array in the system property calls,
 * printing each call and its result; the server starts first, so functions.origin is set before
 * any call.
 */
package app.functions

import expo.modules.kotlin.modules.AppContext
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

// The start: the Expo host's part, calling log for each [name, params] in the property calls.
@RunWith(RobolectricTestRunner::class)
class Example {
  @Test
  fun run() {
    FunctionsServer.start()
    val module = FunctionsModule().apply { appContext = AppContext(RuntimeEnvironment.getApplication()) }
    val log = module.definition().asyncFunctions.getValue("log")
    val calls = JSONArray(System.getProperty("calls", "[]"))
    for (i in 0 until calls.length()) {
      val call = calls.getJSONArray(i)
      // A missing or non-object second element gives null params, so ["ping"] becomes log("ping",
      // null).
      val params = call.optJSONObject(1)?.let { p -> p.keys().asSequence().associateWith { p.get(it) } }
      println("log $call -> ${runBlocking { log(listOf(call.getString(0), params)) }}")
    }
  }
}
