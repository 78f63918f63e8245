package app.core

import android.content.Context

/**
 * loadLabel takes nonLocalizedLabel first, so the tests can set it directly.
 */
object AppInfo {
  // The app's short name: its label as the launcher shows it.
  fun shortName(context: Context): String =
    context.applicationInfo.loadLabel(context.packageManager).toString()
}
