/*
 * Exposes an async "log" function to JavaScript that builds a FunctionsService from the React
 * context and runs its throttled Firebase callable with the given name and params.
 */
package app.functions

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class FunctionsModule : Module() {
    override fun definition() = ModuleDefinition {
        Name("Functions")

        AsyncFunction("log") Coroutine {
                name: String,
                params: Map<String, Any?>? ->
            val context = appContext.reactContext ?: error("Context not available")
            FunctionsService(context).callThrottled(name, params)
        }
    }
}
