/*
 * Calls Firebase callable functions through a separately named FirebaseApp and skips repeat calls
 * that share a throttle key within five minutes. callThrottled derives the key, checks and records
 * a timestamp in SharedPreferences while holding a lock, and then hands off to callFunction.
 * callFunction gets FirebaseFunctions from getFirebaseFunctions, which creates the named app on
 * first use from the "firebase" node of ConfigManager's config. The throttle timestamps live in
 * preferences, so they are shared across service instances and outlast the process.
 */
package app.functions

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import app.core.AppInfo
import app.core.ConfigManager
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.functions.FirebaseFunctions
import kotlinx.coroutines.tasks.await

class FunctionsService(private val context: Context) {

  /**
   * Set on the first successful getFirebaseFunctions call and returned directly afterwards.
   */
  @Volatile private var functionsInstance: FirebaseFunctions? = null

  // Calls are throttled per endpoint and status code, not per function name.
  private fun buildThrottleKey(name: String, params: Map<String, Any?>?): String {
    // Without params the key is the function name; a non-String statusCode, such as a number,
    // becomes "unknown", so endpoint "/login" with statusCode "500" gives "/login_500".
    if (params == null) return name

    val apiEndpoint = params["apiEndpoint"] as? String ?: "unknown"
    val statusCode = params["statusCode"] as? String ?: "unknown"
    return "${apiEndpoint}_${statusCode}"
  }

  private fun getThrottlePrefs(): SharedPreferences =
    context.getSharedPreferences(PREF_THROTTLE, Context.MODE_PRIVATE)

  private fun isThrottled(name: String): Boolean {
    val prefs = getThrottlePrefs()
    val last = prefs.getLong("$KEY_PREFIX$name", 0L)
    val now = System.currentTimeMillis()
    // A missing entry reads as 0 and never throttles; a last call at 1,000,000 ms checked at
    // 1,200,000 ms gives 200,000 < 300,000, so it stays throttled until 1,300,000.
    val throttled = last > 0L && (now - last) < THROTTLE_MS
    if (throttled) {
      Log.d(TAG, "Throttled: $name was called recently")
    }
    return throttled
  }

  private fun recordCall(name: String) {
    val prefs = getThrottlePrefs()
    val now = System.currentTimeMillis()
    // apply() updates the in-memory map at once, so the next isThrottled sees this timestamp even
    // before the disk write finishes.
    prefs.edit().putLong("$KEY_PREFIX$name", now).apply()
    // Pruning on every record keeps stale keys for one-off endpoint/status pairs from piling up.
    pruneThrottleEntries()
  }

  // Drops throttle timestamps that are older than the throttle window.
  private fun pruneThrottleEntries() {
    val prefs = getThrottlePrefs()
    val now = System.currentTimeMillis()
    prefs.all.forEach { (key, value) ->
      if (key.startsWith(KEY_PREFIX) && value is Long && (now - value) > THROTTLE_MS) {
        prefs.edit().remove(key).apply()
      }
    }
  }

  suspend fun callFunction(name: String, params: Map<String, Any?>?): Any? {
    val functions = getFirebaseFunctions() ?: error("FirebaseFunctions is not initialized")
    // Null params are sent as an empty map; await() suspends until the task finishes and rethrows
    // its failure to the caller.
    val result = functions.getHttpsCallable(name).call(params ?: mapOf()).await()
    Log.d(TAG, "result: ${result.data}")
    return result.data
  }

  suspend fun callThrottled(name: String, params: Map<String, Any?>?): Any? {
    val throttleKey = buildThrottleKey(name, params)

    // The lock is on the companion, so the check and the record are atomic across all instances,
    // and the network call runs after the lock is released.
    synchronized(Companion) {
      if (isThrottled(throttleKey)) {
        Log.d(TAG, "Call throttled for: $throttleKey")
        // A throttled call resolves to null rather than throwing.
        return null
      }
      // The timestamp is recorded before the call, so a call that then fails still blocks its key
      // for the full window.
      recordCall(throttleKey)
    }
    Log.d(TAG, "functionName: $name params=$params")
    return callFunction(name, params)
  }

  /**
   * A null statusCode falls back to "unknown" in buildThrottleKey, so logApiCall("/users", null)
   * throttles under "/users_unknown".
   */
  suspend fun logApiCall(apiEndpoint: String?, statusCode: String?): Any? {
    return callThrottled(
      "apiLogService",
      mapOf(
        "device" to "app_device",
        "apiEndpoint" to (apiEndpoint ?: "unknown"),
        "statusCode" to statusCode,
        "shortName" to AppInfo.shortName(context),
      ),
    )
  }

  private data class FirebaseConfig(
    val apiKey: String,
    val projectId: String,
    val appId: String,
  )

  /**
   * optString returns "" for a missing field, so the isBlank check rejects both absent and empty
   * values.
   */
  private fun readFirebaseConfig(): FirebaseConfig? {
    val cfg = ConfigManager.get(context).config() ?: return null
    val node = cfg.optJSONObject("firebase") ?: return null
    val apiKey = node.optString("apiKey")
    val projectId = node.optString("projectId")
    val appId = node.optString("appId")
    if (apiKey.isBlank() || projectId.isBlank() || appId.isBlank()) return null
    return FirebaseConfig(apiKey, projectId, appId)
  }

  /**
   * getInstance throws IllegalStateException when no app has that name, which here means the app
   * still has to be created. Any other failure, including a missing config, is logged and turns
   * into null, so the next call tries again.
   */
  private fun getFirebaseFunctions(): FirebaseFunctions? {
    functionsInstance?.let {
      return it
    }
    return try {
      val app =
        try {
          FirebaseApp.getInstance(FIREBASE_APP_NAME)
        } catch (_: IllegalStateException) {
          null
        }
      val resolvedApp =
        if (app != null) {
          Log.d(TAG, "Using existing FunctionsApp")
          app
        } else {
          Log.d(TAG, "Initializing FunctionsApp, package=${context.packageName}")
          val cfg = readFirebaseConfig() ?: error("Firebase config not found in domain config")
          val result =
            FirebaseApp.initializeApp(
              context,
              FirebaseOptions.Builder()
                .setApiKey(cfg.apiKey)
                .setProjectId(cfg.projectId)
                .setApplicationId(cfg.appId)
                .build(),
              FIREBASE_APP_NAME,
            )
          Log.d(TAG, "initializeApp result=$result")
          result
        }
          ?: return null
      FirebaseFunctions.getInstance(resolvedApp, FUNCTION_REGION).also { functionsInstance = it }
    } catch (e: Exception) {
      Log.e(TAG, "getFirebaseFunctions failed", e)
      null
    }
  }

  companion object {
    private const val TAG = "FunctionsService"
    private const val FIREBASE_APP_NAME = "FunctionsApp"
    private const val FUNCTION_REGION = "asia-southeast1"
    private const val PREF_THROTTLE = "functions_throttle"
    private const val KEY_PREFIX = "throttle_"
    /**
     * 300000 ms is five minutes, the window used by both isThrottled and pruneThrottleEntries.
     */
    private const val THROTTLE_MS = 300000L
  }
}
