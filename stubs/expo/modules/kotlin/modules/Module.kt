// Stand-in for Expo's module API, which ships only as source inside an Expo app's Gradle build,
// with React Native and native code. It keeps a module's name and its async functions by name, so
// that a host can call one with its arguments; only what FunctionsModule uses.
package expo.modules.kotlin.modules

import android.content.Context

class AppContext(val reactContext: Context?)

abstract class Module {
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinitionBuilder
}

class ModuleDefinitionBuilder {
  var name = ""
  val asyncFunctions = mutableMapOf<String, suspend (List<Any?>) -> Any?>()

  fun Name(value: String) {
    name = value
  }

  fun AsyncFunction(name: String) = AsyncFunctionBuilder(this, name)
}

class AsyncFunctionBuilder(private val module: ModuleDefinitionBuilder, private val name: String) {
  @Suppress("UNCHECKED_CAST")
  infix fun <P0, P1, R> Coroutine(body: suspend (P0, P1) -> R) {
    // Unchecked casts here; Expo converts and checks each argument.
    module.asyncFunctions[name] = { args -> body(args[0] as P0, args[1] as P1) }
  }
}

fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit) = ModuleDefinitionBuilder().apply(block)
