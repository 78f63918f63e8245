package app.core

import android.content.Context
import org.json.JSONObject

class ConfigManager private constructor(private val context: Context) {
  // The domain config that ships with the app as config.json; null where there is none.
  fun config(): JSONObject? =
    context.classLoader.getResourceAsStream(CONFIG_FILE)?.use {
      // Read as UTF-8; malformed JSON throws JSONException rather than giving null.
      JSONObject(it.readBytes().decodeToString())
    }

  companion object {
    private const val CONFIG_FILE = "config.json"

    /**
     * A new instance per call; nothing is cached.
     */
    fun get(context: Context) = ConfigManager(context)
  }
}
