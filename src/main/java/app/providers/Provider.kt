/*
 * Declares an abstract integer computation whose companion acts as a default provider, forwarding
 * compute to one instance created by ProviderFactory.create() when the companion initializes.
 */
package app.providers

import java.io.Serializable
import app.platform.ProviderFactory

abstract class Provider {
    companion object DefaultProvider : Provider(), Serializable {
        private val DEFAULT_INSTANCE: Provider = ProviderFactory.create()

        @JvmStatic
        fun getInstance(): Provider = DEFAULT_INSTANCE

        // Delegates to the platform-provided instance.
        override fun compute(value: Int): Int = getInstance().compute(value)
    }

    abstract fun compute(value: Int): Int
}
