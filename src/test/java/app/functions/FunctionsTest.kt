/*
 * Drives the module's log function and FunctionsService.logApiCall against a local functions
 * origin, checking the returned data, throttling and the expiry of functions_throttle preferences.
 */
package app.functions

import expo.modules.kotlin.modules.AppContext
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class FunctionsTest {
  /**
   * JUnit makes a new instance for each test, so every test sets functions.origin before its first
   * call.
   */
  private val app = RuntimeEnvironment.getApplication().also { FunctionsServer.start() }

  /**
   * The varargs become the argument list that the log function reads as [name, params].
   */
  private fun log(vararg args: Any?, context: AppContext = AppContext(app)) = runBlocking {
    FunctionsModule().also { it.appContext = context }.definition().asyncFunctions.getValue("log")(args.toList())
  }

  @Test
  fun logCallsTheFunctionAndThrottlesPerEndpointAndStatus() {
    val params = mapOf("apiEndpoint" to "/login", "statusCode" to "500")
    assertEquals(params, log("apiLogService", params))
    // The same endpoint and status under another name come back null, so this call counts as
    // throttled.
    assertNull(log("otherService", params))
    assertEquals(mapOf<String, Any?>(), log("ping", null))
    assertNull(log("ping", null))
    val error = runCatching { log("ping", null, context = AppContext(null)) }.exceptionOrNull()
    assertEquals("Context not available", error?.message)
  }

  @Test
  fun logApiCallSendsItsFieldsAndExpiresOldEntries() {
    app.applicationInfo.nonLocalizedLabel = "Shop"
    val prefs = app.getSharedPreferences("functions_throttle", 0)
    val now = System.currentTimeMillis()
    // At 300001 ms old, the unknown/404 entry no longer blocks sending, while the 900000 ms entry
    // is expected to be dropped.
    prefs.edit().putLong("throttle_unknown_404", now - 300001).putLong("throttle_old", now - 900000).commit()
    val sent = runBlocking { FunctionsService(app).logApiCall(null, "404") }
    assertEquals(mapOf("device" to "app_device", "apiEndpoint" to "unknown", "statusCode" to "404", "shortName" to "Shop"), sent)
    assertFalse(prefs.contains("throttle_old"))
  }
}
