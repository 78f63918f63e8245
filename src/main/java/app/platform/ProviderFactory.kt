package app.platform

import app.providers.Provider

object ProviderFactory {
  // The platform's own Provider, which hands the value back unchanged.
  fun create(): Provider =
    object : Provider() {
      // Identity, so compute(7) gives 7, which ProviderTest compares against.
      override fun compute(value: Int) = value
    }
}
